package com.velrania.mobinetwork2.contact;

/**
 * Receives the outcome of ContactSync.sync.
 */
public interface ContactSyncListener {
    void contactSyncDidFinishSyncing();
    void contactSyncDidFail(String errorMessage);
}
