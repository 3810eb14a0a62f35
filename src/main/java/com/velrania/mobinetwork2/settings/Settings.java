/*
 * Keeps the device's event configuration: access token, event id, user display name, online flag,
 * and the QR-code ciphering key and IV. Each value lives in one private SharedPreferences file and
 * is mirrored in a static field. Getters load the field from preferences on first use, and setters
 * write both the field and the file. Configuration arrives as a JSON string through
 * setConfigFromJson. When activation is required, that method first calls the license-activation
 * endpoint with an HMAC-SHA256 signature and stores the returned key and IV before saving the
 * rest. The caller learns the outcome only through the SettingHandler.
 */
package com.velrania.mobinetwork2.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrania.mobinetwork2.network.JsonResponseHandler;
import com.velrania.mobinetwork2.network.RestClient;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

    // Mobinetwork's event signature
    private static final String signingAlgo = "HmacSHA256";
    private static final String signingSecret = "SIGNING_SECRET_PLACEHOLDER";

    private static final String sharedPreferencesName = "MobiNetworkPreferences";
    /**
     * These names serve twice: as preference keys, and as field names read from the configuration
     * JSON and the activation response. requireActivationKey is read only from JSON.
     */
    private static final String accessTokenKey = "accessToken";
    private static final String eventIdKey = "eventId";
    private static final String userNameKey = "userDisplayName";
    private static final String eventIsOnlineKey = "ONLINE";
    private static final String qrCodeCipheringKeyKey = "qr_code_ciphering_key";
    private static final String qrCodeCipheringIvKey = "qr_code_ciphering_iv";
    private static final String requireActivationKey = "requireActivation";

    /**
     * Process-wide caches in which null means not yet loaded, so a value stored as null is read
     * from preferences again on every get.
     */
    private static String accessToken;
    private static String eventId;
    private static String userName;
    private static String eventIsOnline;
    private static String qrCodeCipheringKey;
    private static String qrCodeCipheringIv;

    private Settings() { }

    public static String getAccessToken(Context context) {
        // After setAccessToken, the cached value is returned without touching preferences.
        if (accessToken == null) {
            SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
            accessToken = prefs.getString(Settings.accessTokenKey, null);
        }
        return accessToken;
    }

    public static void setAccessToken(Context context, String newAccessToken) {
        Settings.accessToken = newAccessToken;
        SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(Settings.accessTokenKey, newAccessToken);
        // apply writes to disk asynchronously, but the static field is updated first, so getters
        // in this process see the new value at once.
        edit.apply();
    }

    public static String getUserName(Context context) {
        if (Settings.userName == null) {
            SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
            Settings.userName = prefs.getString(Settings.userNameKey, null);
        }
        return Settings.userName;
    }

    public static void setUserName(Context context, String newUserName) {
        Settings.userName = newUserName;
        SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(Settings.userNameKey, newUserName);
        edit.apply();
    }

    public static Boolean isSetUserName(Context context) {
        return Settings.getUserName(context) != null;
    }

    public static String getEventIsOnline(Context context) {
        if (Settings.eventIsOnline == null) {
            SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
            eventIsOnline = prefs.getString(Settings.eventIsOnlineKey, null);
        }
        return Settings.eventIsOnline;
    }

    public static void setEventIsOnline(Context context, String eventIsOnline) {
        Settings.eventIsOnline = eventIsOnline;
        SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(Settings.eventIsOnlineKey, eventIsOnline);
        edit.apply();
    }

    /**
     * Online only when the stored string is exactly "true". Null, "false" and "TRUE" all read as
     * offline.
     */
    public static boolean isEventOnline(Context context) {
        String eventIsOnline = Settings.getEventIsOnline(context);
        return eventIsOnline != null && eventIsOnline.equals("true");
    }

    public static void setEventId(Context context, String newEventId) {
        Settings.eventId = newEventId;
        SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(Settings.eventIdKey, Settings.eventId);
        edit.apply();
    }

    public static String getEventId(Context context) {
        if (Settings.eventId == null) {
            SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
            Settings.eventId = prefs.getString(Settings.eventIdKey, null);
        }
        return Settings.eventId;
    }

    public static void setQrCodeCipheringKey(Context context, String newQrCodeCipheringKey) {
        Settings.qrCodeCipheringKey = newQrCodeCipheringKey;
        SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(Settings.qrCodeCipheringKeyKey, newQrCodeCipheringKey);
        edit.apply();
    }

    public static String getQrCodeCipheringKey(Context context) {
        if (Settings.qrCodeCipheringKey == null) {
            SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
            Settings.qrCodeCipheringKey = prefs.getString(Settings.qrCodeCipheringKeyKey, null);
        }
        return Settings.qrCodeCipheringKey;
    }

    public static void setQrCodeCipheringIv(Context context, String newQrCodeCipheringIv) {
        Settings.qrCodeCipheringIv = newQrCodeCipheringIv;
        SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(Settings.qrCodeCipheringIvKey, newQrCodeCipheringIv);
        edit.apply();
    }

    public static String getQrCodeCipheringIv(Context context) {
        if (Settings.qrCodeCipheringIv == null) {
            SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
            Settings.qrCodeCipheringIv = prefs.getString(Settings.qrCodeCipheringIvKey, null);
        }
        return Settings.qrCodeCipheringIv;
    }

    /**
     * Parses the configuration, which must contain a boolean requireActivation field. Parse errors
     * go to the handler as its first argument instead of being thrown.
     */
    public static void setConfigFromJson(final Context context, String stringJson, final SettingHandler handler) {
        try {
            final JSONObject settings = new JSONObject(stringJson);
            Boolean activationRequired = settings.getBoolean(Settings.requireActivationKey);
            // With activation, this method returns at once and the handler is called later from
            // the response. The configuration is applied only after a successful response whose
            // key and IV both parse.
            if (activationRequired) {
                String path = "events/" + settings.getString(Settings.eventIdKey) + "/exhibitors/" + settings.getString(Settings.accessTokenKey) + "/activate_license.json";
                // Request body example: {"signature":"<64 hex chars>"}, holding the HMAC computed
                // in licenseActivationSignature.
                JSONObject postData = new JSONObject("{\"signature\":\"" + Settings.licenseActivationSignature(settings) + "\"}");
                RestClient restClient = new RestClient(context);
                restClient.startUnauthRequest("PUT", path, postData, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, Object response) {
                        try {
                            // Key and IV are stored before applyConfig, so a response missing
                            // either field leaves the token and event id unsaved and reports the
                            // JSONException.
                            Settings.storeQrCodeCipheringKeyAndIv(context, (JSONObject) response);
                            Settings.applyConfig(context, settings);
                            handler.onCompletion(null, null);
                        } catch (JSONException e) {
                            handler.onCompletion(e, null);
                        }
                    }

                    @Override
                    public void onFaillure(int statusCode, Header[] headers, Object response) {
                        // A server failure reports a message with no exception, and the previous
                        // configuration stays in place.
                        handler.onCompletion(null, "unable to activate license");
                    }
                });
                return;
            }
            // Without activation, the settings are saved and the handler is called synchronously,
            // before this method returns.
            Settings.applyConfig(context, settings);
            handler.onCompletion(null, null);
        } catch (JSONException e) {
            handler.onCompletion(e, null);
        }
    }

    /**
     * Signs the access token with HMAC-SHA256, keyed by the signing secret followed by the event
     * id. Returns the 32-byte MAC as 64 lowercase hex characters.
     */
    private static String licenseActivationSignature(JSONObject settings) throws JSONException {
        String msg = settings.getString(Settings.accessTokenKey);
        String secret = Settings.signingSecret + settings.getString(Settings.eventIdKey);

        try {
            Mac sha256_HMAC = Mac.getInstance(Settings.signingAlgo);
            // getBytes uses the platform default charset, which on Android is UTF-8.
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), Settings.signingAlgo);
            sha256_HMAC.init(secret_key);

            byte[] signature = sha256_HMAC.doFinal(msg.getBytes());
            StringBuilder hash = new StringBuilder(signature.length * 2);
            for (byte b : signature) {
                // %02x formats a byte as its unsigned value, so -1 becomes ff and 10 becomes 0a.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            return "";
        }
    }

    private static void storeQrCodeCipheringKeyAndIv(Context context, JSONObject response) throws JSONException {
        Settings.setQrCodeCipheringKey(context, response.getString(qrCodeCipheringKeyKey));
        Settings.setQrCodeCipheringIv(context, response.getString(qrCodeCipheringIvKey));
    }

    /**
     * The fields are assigned first, and then each setter writes the same value again and persists
     * it. All four fields are required. If one is missing, the exception comes after earlier
     * fields are already cached but before anything is persisted.
     */
    private static void applyConfig(Context context, JSONObject settings) throws JSONException {
        Settings.accessToken = settings.getString(Settings.accessTokenKey);
        Settings.userName = settings.getString(Settings.userNameKey);
        Settings.eventIsOnline = settings.getString(Settings.eventIsOnlineKey);
        Settings.eventId = settings.getString(Settings.eventIdKey);

        Settings.setAccessToken(context, Settings.accessToken);
        Settings.setUserName(context, Settings.userName);
        Settings.setEventIsOnline(context, Settings.eventIsOnline);
        Settings.setEventId(context, Settings.eventId);
    }

    public static boolean isDeviceConfigured(Context context) {
        // A device counts as configured when it has an access token, whether cached or stored.
        return Settings.getAccessToken(context) != null;
    }

    /**
     * Clears the token, name and event id, so isDeviceConfigured becomes false, and stores the
     * online flag as "false" instead of null. The ciphering key and IV are left as they are.
     */
    public static void resetConfiguration(Context context) {
        Settings.setUserName(context, null);
        Settings.setAccessToken(context, null);
        Settings.setEventId(context, null);
        Settings.setEventIsOnline(context, "false");
        SharedPreferences prefs = context.getSharedPreferences(Settings.sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("author");
        edit.apply();
    }
}
