/*
 * Started service that retries contact upload in the background every 30 seconds. Each tick runs
 * on a Timer thread: when offline or while ContactSync.isPerformingSync is set, it waits again.
 * Otherwise it sends one batch from SettingFragment.getContactsToSync, with the service itself as
 * listener. The next tick is scheduled either directly or from the success or failure callback.
 */
package com.velrania.mobinetwork2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velrania.mobinetwork2.contact.ContactSync;
import com.velrania.mobinetwork2.contact.ContactSyncListener;
import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.managers.ToastManager;
import com.velrania.mobinetwork2.tools.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service implements ContactSyncListener {

    /**
     * Stops a repeated start command from starting a second timer chain on the same instance.
     */
    private boolean isRunning = false;
    private static final String MESSAGE_TYPE_ERROR = "message_type_error";

    public SyncService() {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isRunning) return super.onStartCommand(intent, flags, startId);

        isRunning = true;

        relaunchSyncTask();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a new task for every tick because a TimerTask can be scheduled only once. self holds
     * the service, since this inside the task refers to the task.
     */
    private TimerTask syncTask() {
        final SyncService self = this;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!Tools.isOnline() || ContactSync.isPerformingSync) {
                    relaunchSyncTask();
                    return;
                }

                ArrayList<Contact> contactsToSync = SettingFragment.getContactsToSync(getApplicationContext());

                if (contactsToSync.size() > 0) {
                    ContactSync sync = new ContactSync(getApplicationContext());

                    sync.setContactsToSync(contactsToSync);

                    // Raised before the sync starts so SettingFragment's upload path holds back
                    // until a callback clears the flag.
                    ContactSync.isPerformingSync = true;

                    sync.sync(self);
                }
                else {
                    relaunchSyncTask();
                }
            }
        };

        return task;
    }

    private void relaunchSyncTask() {
        Date nextSync = new Date();
        // 30 * 1000 ms puts the next tick 30 seconds from now, scheduled on a new Timer.
        nextSync.setTime(nextSync.getTime() + (30 * 1000));
        Timer timer = new Timer();
        timer.schedule(syncTask(), nextSync);
    }

    @Override
    public void contactSyncDidFinishSyncing() {
        ContactSync.isPerformingSync = false;
        relaunchSyncTask();
    }

    private void displayToastMessage(String messageBody, String messageType) {
        if (messageType.equals(MESSAGE_TYPE_ERROR)) {
            ToastManager.toastError(messageBody);
        }
        else {
            ToastManager.toastSuccess(messageBody);
        }
    }

    @Override
    public void contactSyncDidFail(String errorMessage) {
        // Failure is handled like success: the flag clears and another attempt follows in 30
        // seconds; errorMessage is not shown.
        ContactSync.isPerformingSync = false;
        relaunchSyncTask();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
