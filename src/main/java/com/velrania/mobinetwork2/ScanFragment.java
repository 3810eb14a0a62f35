/*
 * Runs the scanning screen. It starts a barcode scanner in single or continuous mode and receives
 * the scanned text either as an activity result or as a local broadcast, then routes it by
 * content. JSON text is treated as a device configuration: it may wipe local tables and settings
 * after a typed confirmation, stores the new configuration and then refreshes products. Any other
 * text is treated as a contact code, decrypted first when prefixed, then stored locally and/or
 * checked against the server depending on the event mode, before the contact screen opens. The DAO
 * wrapper and preferences are assigned in onCreateView, which must run before the scan handlers
 * and the author prompt use them.
 */
package com.velrania.mobinetwork2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.ContactDao;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.exception.InvalidContactException;
import com.velrania.mobinetwork2.managers.ToastManager;
import com.velrania.mobinetwork2.managers.VibratorManager;
import com.velrania.mobinetwork2.network.JsonResponseHandler;
import com.velrania.mobinetwork2.network.RestClient;
import com.velrania.mobinetwork2.product.ProductsDownloader;
import com.velrania.mobinetwork2.product.ProductsDownloaderListener;
import com.velrania.mobinetwork2.scanner.BarcodeScannerActivity;
import com.velrania.mobinetwork2.settings.SettingHandler;
import com.velrania.mobinetwork2.settings.Settings;
import com.velrania.mobinetwork2.tools.TextInputAlertDialog;
import com.velrania.mobinetwork2.tools.TextInputAlertDialogListener;
import com.velrania.mobinetwork2.tools.Tools;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scan fragment used to load scanner and realize associated actions.
 */
public class ScanFragment extends Fragment {

    /**
     * Request code for both the single-scan scanner and the contact screen, so a return from
     * either one arrives in the same branch of onActivityResult.
     */
    private static final int scannerRequest = 0;
    private DaoWrapper daoWrapper;
    private SharedPreferences sharedPreferences;
    /**
     * Set by launchScanner before displayScanner reads it. handleScanContact also reads it in the
     * offline-event path, where it stops the profile from opening during continuous scanning.
     */
    private boolean isContinuousScan;
    /**
     * Action broadcast locally by handleScanConfig as soon as a configuration code is read.
     */
    public final static String StopScannerNotification = "com.velrania.mobinetwork.StopScanner";
    private TextView nbContactTextView;
    private TextView alertTextView;
    private TextView appNameTextView;
    /**
     * Marks an encrypted contact code. It is stripped before Base64 decoding, so "E:abc" is
     * deciphered from "abc".
     */
    private static final String encPrefix = "E:";
    /**
     * Kept in a field so onDestroyView can unregister the same instance that onCreateView created.
     */
    private BroadcastReceiver configurationDeletedReceiver;


    /**
     * In continuous mode the scanner is started without requesting a result, so scanned text
     * reaches this fragment through this receiver. The intent action and the extra key are the
     * same constant.
     */
    private BroadcastReceiver contactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the content extra is ignored silently.
            String content = (String) intent.getExtras().get(BarcodeScannerActivity.BarcodeContentNotification);
            if (content == null) {
                return;
            }
            handleScanContent(content);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        final Button launchScannerButton = (Button) view.findViewById(R.id.scanButton);

        // Private preferences file holding the "author" value, which is stamped on each scanned
        // contact.
        sharedPreferences = getActivity().getSharedPreferences("MobiNetworkPreferences", Context.MODE_PRIVATE);

        daoWrapper = DaoWrapper.getInstance(getActivity().getApplicationContext());

        // Registered here and unregistered in onDestroyView, so broadcast scans are handled only
        // while the view exists.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(contactReceiver, new IntentFilter(BarcodeScannerActivity.BarcodeContentNotification));

        launchScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScanner(false);
            }
        });

        final Button continuousScanButton = (Button) view.findViewById(R.id.continuousScanButton);
        continuousScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScanner(true);
            }
        });

        nbContactTextView = (TextView) view.findViewById(R.id.nbContactTextView);
        alertTextView = (TextView) view.findViewById(R.id.alert_scan_fragment);
        appNameTextView = (TextView) view.findViewById(R.id.app_name_text_view);

        final ScanFragment self = this;
        // Detaching and then attaching the fragment rebuilds its view. onDestroyView drops both
        // receivers and onCreateView registers fresh ones, so labels and margins reflect the
        // cleared configuration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(configurationDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reload the scan fragment
                getFragmentManager().beginTransaction().detach(self).attach(self).commit();
            }
        }, new IntentFilter("configuration_deleted"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both receivers are registered again when the view is created again
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(configurationDeletedReceiver);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // setMenuVisibility can run before onCreateView, when daoWrapper is still null, which is
        // why it is checked before the count query.
        if (menuVisible) {
            // Refresh nbContactTextView text
            if (daoWrapper != null) {
                long nbContact = this.daoWrapper.countEntitites("Contact");
                // Both 0 and 1 take the singular label, while 2 or more take the plural one, e.g.
                // "5 " followed by the multi-contact string.
                if (nbContact <= 1) {
                    nbContactTextView.setText(String.valueOf(nbContact) + " " + getString(R.string.oneContactTextView));
                } else {
                    nbContactTextView.setText(String.valueOf(nbContact) + " " + getString(R.string.multiContactTextView));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh nbContactTextView text
        long nbContact = this.daoWrapper.countEntitites("Contact");
        if (nbContact <= 1) {
            nbContactTextView.setText(String.valueOf(nbContact) + " " + getString(R.string.oneContactTextView));
        } else {
            nbContactTextView.setText(String.valueOf(nbContact) + " " + getString(R.string.multiContactTextView));
        }

        String userName = Settings.getUserName(getActivity().getApplicationContext());
        // With no user name the alert is shown and the text views are pushed down to make room,
        // e.g. the count's top margin goes from 90 to 120.
        if (userName == null || userName.length() == 0) {
            alertTextView.setVisibility(View.VISIBLE);
            MainActivity.setMargins(appNameTextView, 10, 40, 10, 0);
            MainActivity.setMargins(nbContactTextView, 0, 120, 0, 0);
        } else {
            alertTextView.setVisibility(View.GONE);
            MainActivity.setMargins(appNameTextView, 10, 10, 10, 0);
            MainActivity.setMargins(nbContactTextView, 0, 90, 0, 0);
        }
    }

    //called when BarcodeScannerActivity has returned a result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A return from the contact screen also lands here because it shares the scanner's request
        // code.
        switch (requestCode) {
            case scannerRequest:
                // handle scan result
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                String content = (String) intent.getExtras().get(BarcodeScannerActivity.BarcodeContentNotification);
                if (content == null) {
                    return;
                }
                handleScanContent(content);
                break;
        }
    }

    private void handleScanContent(String content) {
        // Any text that parses as JSON is treated as configuration. Everything else, including
        // "E:"-prefixed codes, goes down the contact path.
        if (Tools.isJSON(content)) {
            handleScanConfig(content);
        } else {
            handleScanContact(content);
        }
    }

    private void handleScanConfig(final String content) {

        // Sent before parsing, so the stop notice goes out even when the JSON turns out to be
        // invalid.
        Intent intent = new Intent(StopScannerNotification);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

        try {
            JSONObject jSONObject = new JSONObject(content);
            final String accessToken = jSONObject.getString("accessToken");

            // Confirmation is asked only when a different token is already stored. A first
            // configuration, or a rescan with the same token, applies the new config directly.
            if (Settings.getAccessToken(getActivity().getApplicationContext()) != null && !Settings.getAccessToken(getActivity().getApplicationContext()).equals(accessToken)) {

                // show dialog pour valider la suppression de la bdd

                TextInputAlertDialog.showTextInputAlertDialog(getActivity(), getResources().getString(R.string.change_config_title), getResources().getString(R.string.change_config_desc), null, null, new TextInputAlertDialogListener() {
                    @Override
                    public void onValidateTextInput(String inputText) {
                        // The check is exact and case-sensitive. Any other input keeps the
                        // existing data and settings, and the scanned config is not applied.
                        if (inputText.equals("DELETE")) {
                            DaoWrapper daoWrapper = DaoWrapper.getInstance(getActivity().getApplicationContext());
                            // clear all tables
                            daoWrapper.clearEntity(DaoWrapper.EntityName.Contact);
                            daoWrapper.clearEntity(DaoWrapper.EntityName.Product);
                            daoWrapper.clearEntity(DaoWrapper.EntityName.ContactProduct);

                            // clear settings
                            Settings.resetConfiguration(getActivity().getApplicationContext());

                            setupConfig(content);
                        }

                    }
                });


            } else {
                setupConfig(content);
            }

        } catch (JSONException e) {
            VibratorManager.vibrateError();
            ToastManager.toastError(getString(R.string.error_while_scanning_settings));
        }
    }

    /**
     * Store config from JSON & download all products
     *
     * @param content Scanned content from Json string.
     */
    private void setupConfig(String content) {

        Settings.setConfigFromJson(getActivity(), content, new SettingHandler() {
            @Override
            public void onCompletion(JSONException e, String accessToken) {
                // Success requires both a null exception and a null token from the handler. Any
                // other combination shows the same settings error.
                if (e != null || accessToken != null) {
                    VibratorManager.vibrateError();
                    ToastManager.toastError(getString(R.string.error_while_scanning_settings));
                } else {
                    finalizeConfigSetup();
                }
            }
        });
    }

    /**
     * Download Products and toast confirmation of configuration.
     */
    private void finalizeConfigSetup() {
        VibratorManager.vibrateSuccess();

        // Update username in actionbar
        ActionBar actionBar = getActivity().getActionBar();
        // The action bar subtitle shows the user name from the newly stored configuration and is
        // cleared when that name is empty.
        String userName = Settings.getUserName(getActivity().getApplicationContext());
        if (userName != null && userName.length() != 0) {
            actionBar.setSubtitle(userName);
        } else {
            actionBar.setSubtitle(null);
        }

        ToastManager.toastSuccess(getString(R.string.device_configured));

        // Download last versions of products
        if (!Tools.isOnline()) {
            return;
        }
        // Both listener outcomes leave the UI unchanged, so a failed download gives the user no
        // feedback.
        ProductsDownloader.downloadAllProducts(getActivity().getApplicationContext(), new ProductsDownloaderListener() {
            @Override
            public void productsDownloaderDidFailDownloading(String errorDescription) {

                // Considere this error as a standard one, we continue silently

            }

            @Override
            public void productsDownloaderDidFinishDownloading() {
                // Do nothing
            }
        });

    }

    /**
     * Decipher QR Code content if needed
     *
     * @param content QRCode content
     */
    private String decipherQRCodeIfNeeded(String content) {

        // Check if data has to be deciphered
        if (!content.startsWith(ScanFragment.encPrefix)) {
            return content;
        }

        // Extract encoded data
        String encodedData = content.substring(ScanFragment.encPrefix.length());

        // Extract key & IV to decipher content properly
        String key = Settings.getQrCodeCipheringKey(getContext());
        String iv = Settings.getQrCodeCipheringIv(getContext());
        // Null here means no key or IV has been configured, and handleScanContact turns it into
        // the decipher error toast.
        if (key == null || iv == null) {
            return null;
        }
        byte[] key_bytes = Base64.decode(key, Base64.DEFAULT);
        byte[] iv_bytes = Base64.decode(iv, Base64.DEFAULT);
        byte[] encoded_bytes = Base64.decode(encodedData, Base64.DEFAULT);

        // If the decoded key length is not one AES accepts, cipher.init throws
        // InvalidKeyException, which is caught below and yields null.
        SecretKeySpec skeySpec = new SecretKeySpec(key_bytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv_bytes);

        try {
            // Try to decipher the content
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            // A wrong key or IV usually fails here with BadPaddingException, which also ends in a
            // null result.
            byte[] deciphered = cipher.doFinal(encoded_bytes);
            // The bytes are turned into text with the platform default charset.
            return new String(deciphered);
        } catch (NoSuchAlgorithmException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | NoSuchPaddingException e) {
            // Return null if error occur
            return null;
        }
    }

    /**
     * Decode QR Code and handle it in order to open new user activity if needed.
     *
     * @param content QRCode scanned value
     */
    private void handleScanContact(String content) {

        String qrCodeContent = decipherQRCodeIfNeeded(content);

        if (qrCodeContent == null) {
            ToastManager.toastError(getString(R.string.unable_to_decipher_qr_code));
            VibratorManager.vibrateError();
            return;
        }

        try {
            // Instantiate new contact from scanned data.
            Contact contact = new Contact();
            // Malformed data raises InvalidContactException or IllegalArgumentException, and both
            // are reported below as an invalid code.
            contact.setupWithData(qrCodeContent);
            // Mark contact as taken by self user.
            contact.setAuthor(sharedPreferences.getString("author", ""));

            // There are three paths. An online event with network asks the server; an online event
            // without network stores the contact locally and opens it; an offline event stores it
            // locally and opens it unless scanning continuously.
            if (Settings.isEventOnline(getActivity().getApplicationContext())) {
                if (!Tools.isOnline()) {
                    // try to get contant from local list
                    Contact localContact = (Contact) daoWrapper.findOne("Contact", ContactDao.Properties.Uid.eq(contact.getUid()));

                    // A contact is inserted only when its uid is new. An existing record is left
                    // as it is, not updated with the scanned data.
                    if (localContact == null) {
                        // add object to the contact table
                        daoWrapper.addEntity("Contact", contact);
                    }
                    // In this branch the profile opens even during continuous scanning.
                    loadContactProfile(contact);

                } else {
                    handleScanContactOnlineMode(contact);
                }
            } else {

                // try to get contant from local list
                Contact localContact = (Contact) daoWrapper.findOne("Contact", ContactDao.Properties.Uid.eq(contact.getUid()));

                if (localContact == null) {
                    // add object to the contact table
                    daoWrapper.addEntity("Contact", contact);
                }

                if (!isContinuousScan) {
                    loadContactProfile(contact);
                }

            }


        } catch (InvalidContactException | IllegalArgumentException e) {
            ToastManager.toastError(getString(R.string.invalid_code));
            VibratorManager.vibrateError();
        }
    }


    /**
     * Function use to handle excution on online mode
     *
     * @param contact wished contact
     */
    private void handleScanContactOnlineMode(Contact contact) {
        // Relative path built from the scanned uid, e.g. uid 42 gives "lead_guests/42.json".
        String url = "lead_guests/" + contact.getUid() + ".json";

        RestClient restClient = new RestClient(getActivity().getApplication());
        // The stored access token is sent under the parameter name "access_token".
        restClient.setTokenParamName("access_token");
        restClient.setAuthToken(Settings.getAccessToken(getActivity().getApplicationContext()));

        restClient.startRequest("GET", url, null, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, Object response) {
                JSONObject json = (JSONObject) response;
                Contact guest = new Contact();

                try {
                    // An "error" key means the guest is not part of the event (info toast). No
                    // error plus a "uid" stores the guest and opens it. Neither key means an
                    // invalid code.
                    if (!json.has("error")) {

                        if (json.has("uid")) {
                            // contact belong to the event
                            guest.setupContactFromJson(json);


                            // try to get contant from local list
                            Contact localContact = (Contact) daoWrapper.findOne("Contact", ContactDao.Properties.Uid.eq(guest.getUid()));

                            if (localContact == null) {
                                // add object to the contact table
                                daoWrapper.addEntity("Contact", guest);
                            }


                            // The profile opens here regardless of continuous mode.
                            loadContactProfile(guest);
                        } else {
                            // response holds no contact data
                            //toast error
                            ToastManager.toastError(getString(R.string.invalid_code));
                            VibratorManager.vibrateError();
                        }

                    } else {
                        // guest doesn't belong to the event
                        ToastManager.toastInfo(getString(R.string.guest_no_belong_to_event_alert));
                        VibratorManager.vibrateInfo();
                    }

                } catch (InvalidContactException e) {
                    //toast error
                    ToastManager.toastError(getString(R.string.invalid_code));
                    VibratorManager.vibrateError();
                }

            }

            @Override
            public void onFaillure(int statusCode, Header[] headers, Object errorResponse) {
                ToastManager.toastError(errorResponse.toString());
                VibratorManager.vibrateError();
            }

        });

    }


    /**
     * Display contact profile from a UID.
     *
     * @param contact the contact selected.
     */
    private void loadContactProfile(Contact contact) {
        // Only the uid travels in the intent. Every caller has already inserted the contact, or
        // found it present, before this runs.
        Intent intent = new Intent(getActivity().getApplicationContext(), ContactActivity.class);
        intent.putExtra("uid", contact.getUid());
        // The screen's result returns through onActivityResult under the scanner request code.
        startActivityForResult(intent, scannerRequest);

    }

    /**
     * Launch scanner for single or continuous scan.
     *
     * @param isContinuousScan true if continuous scan enabled. Standard scan otherwise.
     */
    private void launchScanner(boolean isContinuousScan) {

        // Stored in the field because displayScanner may run later, after the author dialog is
        // answered.
        this.isContinuousScan = isContinuousScan;


        final String authorName = sharedPreferences.getString("author", "");

        // Without an author a prompt is shown. The scanner starts only after setAuthorName
        // receives a non-empty name.
        if (authorName == null || authorName.equals("")) {

            TextInputAlertDialog.showTextInputAlertDialog(getActivity(), getResources().getString(R.string.set_author_title), getResources().getString(R.string.set_author_message), null, getResources().getString(R.string.set_author_title), new TextInputAlertDialogListener() {
                @Override
                public void onValidateTextInput(String inputText) {
                    setAuthorName(inputText);
                }
            });

            return;
        }

        displayScanner();
    }

    /**
     * Store user entered value for author name and launch scanner.
     *
     * @param authorName the value entered for author name.
     */
    private void setAuthorName(String authorName) {
        // Empty input does nothing and the scanner does not start, so the user has to press a scan
        // button again.
        if (authorName == null || authorName.equals("")) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("author", authorName);
        // apply writes to disk in the background, but the in-memory preferences are updated at
        // once, so the next getString("author") sees the new value.
        editor.apply();

        displayScanner();
    }

    /**
     * Display Scanner activity to scan QRCodes.
     */
    private void displayScanner() {

        Intent i = new Intent(getActivity(), BarcodeScannerActivity.class);
        Bundle scanBundle = new Bundle();

        // Continuous mode starts the scanner without a result, so codes come in through
        // contactReceiver. Single mode expects one result in onActivityResult.
        if (isContinuousScan) {
            scanBundle.putBoolean("isContinuousScan", true);
            i.putExtras(scanBundle);
            startActivity(i);
        } else {
            scanBundle.putBoolean("isContinuousScan", false);
            i.putExtras(scanBundle);
            startActivityForResult(i, scannerRequest);
        }
    }
}
