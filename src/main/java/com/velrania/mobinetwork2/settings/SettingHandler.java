/*
 * Reports that configuration is finished; both arguments null mean success.
 */
package com.velrania.mobinetwork2.settings;

import org.json.JSONException;

public interface SettingHandler {
    void onCompletion(JSONException error, String errorMessage);
}
