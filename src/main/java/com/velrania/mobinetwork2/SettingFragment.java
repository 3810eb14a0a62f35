/*
 * Settings screen fragment: it shows the app version and wires buttons that upload unsynced
 * contacts, open the product list, set an author name, toggle a rating flag and reset the whole
 * configuration. The author name and rating flag live in the "MobiNetworkPreferences"
 * SharedPreferences, which onCreateView must open before any click handler or
 * configureRatingButton reads them. Uploads run in batches chosen by getContactsToSync, which
 * SyncService also calls. Both sides coordinate through the static ContactSync.isPerformingSync
 * flag. onResume and setMenuVisibility refresh the send button and the unconfigured-device alert
 * each time the page is shown.
 */
package com.velrania.mobinetwork2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrania.mobinetwork2.contact.ContactSync;
import com.velrania.mobinetwork2.contact.ContactSyncListener;
import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.ContactDao;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.managers.ToastManager;
import com.velrania.mobinetwork2.settings.Settings;
import com.velrania.mobinetwork2.tools.TextInputAlertDialog;
import com.velrania.mobinetwork2.tools.TextInputAlertDialogListener;
import com.velrania.mobinetwork2.tools.Tools;

import java.io.File;
import java.util.ArrayList;

public class SettingFragment extends Fragment {

    /**
     * Batch size for uploads: with 120 sendable contacts, getContactsToSync returns the first 50,
     * and later calls can pick the next 50 and then the last 20 only once earlier ones leave the
     * unsynced set.
     */
    private static final int PAGE = 50;
    /**
     * SharedPreferences key of the rating toggle; a missing entry means off, since every read here
     * defaults to false.
     */
    static String kRatingActivatedKey = "rating_activated_key";

    private DaoWrapper daoWrapper;
    ProgressBar progressBar;
    Button resetConfigButton;
    Button sendButton;
    TextView sendButtonDescription;
    Button productList;
    Button authorButton;
    Button ratingButton;
    SharedPreferences sharedPreferences;
    private LinearLayout alertLayout;


    public SettingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.sharedPreferences = this.getActivity().getSharedPreferences("MobiNetworkPreferences", Context.MODE_PRIVATE);

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // Shared DAO singleton; onViewAppears treats a null field as the view not having been
        // created yet.
        this.daoWrapper = DaoWrapper.getInstance(getActivity().getApplicationContext());

        TextView version = (TextView) view.findViewById(R.id.version);
        // A blank PackageInfo keeps packageInfo non-null if the lookup throws, so the version text
        // below can still be built, then with a null versionName.
        PackageInfo packageInfo = new PackageInfo();
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText(getResources().getString(R.string.version) + " " + packageInfo.versionName);

        this.progressBar = (ProgressBar) view.findViewById(R.id.syncProgress);
        this.resetConfigButton = (Button) view.findViewById(R.id.reset_config);
        this.resetConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetConfiguration();
            }
        });
        this.sendButton = (Button) view.findViewById(R.id.send_data);
        this.sendButtonDescription = (TextView) view.findViewById(R.id.send_data_description);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: connectivity, then device configuration, each with an
                // error toast, and finally a silent return while any sync, from this screen or
                // SyncService, is under way.
                if (!Tools.isOnline()) {
                    ToastManager.toastError(getString(R.string.internet_required));
                    return;
                }

                if (!Settings.isDeviceConfigured(getActivity().getApplicationContext())) {
                    ToastManager.toastError(getString(R.string.device_not_configured));
                    return;
                }

                if (ContactSync.isPerformingSync) {
                    return;
                }

                uploadContacts();
            }
        });
        this.productList = (Button) view.findViewById(R.id.product_list);
        this.productList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProductList();
            }
        });

        this.authorButton = (Button) view.findViewById(R.id.author_button);
        this.authorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorButtonClicked();
            }
        });
        // An absent key reads as "", so an author that was never set falls back to the
        // R.string.author label.
        String authorName = sharedPreferences.getString("author", "");
        if (authorName != null && !authorName.equals("")) {
            this.authorButton.setText(authorName);
        } else {
            this.authorButton.setText(R.string.author);
        }

        ratingButton = (Button) view.findViewById(R.id.rating_button);
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingButtonClicked();
            }
        });
        // Sets the initial label from the stored flag, which is why it must come after the
        // preferences lookup above.
        configureRatingButton();

        // ToastManager is given the activity's content view here, before any click can reach the
        // toast calls in this class.
        ToastManager.init(getActivity().getApplicationContext(), this.getActivity().getWindow().getDecorView().findViewById(android.R.id.content));

        // Warning panel shown by onResume and resetConfiguration when no user is configured.
        this.alertLayout = (LinearLayout) view.findViewById(R.id.alert_settings_fragment);

        return view;
    }

    /**
     * Uploads unsynced contacts one batch at a time. The success callback calls this again until
     * none remain. The flag is raised first so SyncService and the send button back off. Every
     * terminal path, nothing left, failure or the screen gone, lowers it again.
     */
    private void uploadContacts() {
        ContactSync.isPerformingSync = true;

        // This emptiness test counts the contacts that getContactsToSync can send: no SyncedDate
        // and not being edited.
        ArrayList<Contact> contacts = (ArrayList<Contact>) this.daoWrapper.findAll("Contact", ContactDao.Properties.SyncedDate.isNull(), ContactDao.Properties.BeingEdited.eq(false));

        // After the last batch, the recursive call lands here, restores the send button and
        // reports success; a tap with nothing sendable lands here straight away.
        if (contacts.size() == 0) {
            ContactSync.isPerformingSync = false;

            sendButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            ToastManager.toastSuccess(getActivity().getApplicationContext().getString(R.string.contacts_synced));
            return;
        }


        // A fresh ContactSync per batch, loaded with up to PAGE contacts from the same query as
        // the emptiness test above.
        ContactSync sync = new ContactSync(getActivity().getApplicationContext());

        ArrayList<Contact> contactsToSync = getContactsToSync(getActivity());

        sync.setContactsToSync(contactsToSync);

        // The button is swapped for the spinner while a batch is in flight, so it can't be tapped
        // again.
        sendButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        sync.sync(new ContactSyncListener() {

            @Override
            public void contactSyncDidFinishSyncing() {
                // Keep uploading batch by batch until no unsynced contact is left, while the
                // screen is still attached; otherwise SyncService sends the rest
                if (isAdded()) {
                    uploadContacts();
                } else {
                    ContactSync.isPerformingSync = false;
                }
            }

            @Override
            public void contactSyncDidFail(String errorMessage) {
                // A failure ends the batch loop: the button comes back, the error is toasted and
                // the flag drops, so a later tap or SyncService can try again.
                sendButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                ToastManager.toastError(errorMessage);

                ContactSync.isPerformingSync = false;
            }
        });

    }

    /**
     * Asks for confirmation before deleting every Contact row; the Cancel handler does nothing,
     * and the dialog simply closes.
     */
    private void clearContacts() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(R.string.clear_data, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                daoWrapper.clearEntity(DaoWrapper.EntityName.Contact);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setMessage(R.string.clear_data_desc)
                .setTitle(R.string.clear_data_title);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Deletes path recursively, children first, because File.delete cannot remove a non-empty
     * directory. Child results are ignored, and the return value is that of deleting path itself,
     * false when it doesn't exist. If listFiles gives null, as for a plain file, it returns true
     * at once and leaves path in place.
     */
    private boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Shows the send button and its description only when some contact lacks a SyncedDate and no
     * sync is running; this count includes contacts still being edited.
     */
    private void onViewAppears() {
        // setMenuVisibility can fire before onCreateView has set daoWrapper and the views; this
        // guard skips that call.
        if (this.daoWrapper == null) {
            return;
        }
        ArrayList<Contact> contacts = (ArrayList<Contact>) this.daoWrapper.findAll("Contact", ContactDao.Properties.SyncedDate.isNull());
        if (contacts.size() == 0 || ContactSync.isPerformingSync) {
            sendButton.setVisibility(View.GONE);
            sendButtonDescription.setVisibility(View.GONE);
        }
        else {
            sendButton.setVisibility(View.VISIBLE);
            sendButtonDescription.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            onViewAppears();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onViewAppears();
        // A null or empty user name counts as an unconfigured device and shows the alert.
        String currentUserName = Settings.getUserName(this.getActivity().getApplicationContext());
        boolean isDeviceConfigured = currentUserName!=null && currentUserName.length()!=0;
        if (isDeviceConfigured){
            alertLayout.setVisibility(View.GONE);
        }
        else {
            alertLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.setting, menu);
    }
    /**
     * Static so SyncService shares the same batching rule. Returns the first PAGE contacts, in
     * findAll's order, that have no SyncedDate and are not being edited; an empty list means there
     * is nothing to send.
     */
    public static ArrayList<Contact> getContactsToSync(Context context) {
        DaoWrapper daoWrapper = DaoWrapper.getInstance(context);

        ArrayList<Contact> contacts = (ArrayList<Contact>) daoWrapper.findAll("Contact", ContactDao.Properties.SyncedDate.isNull(), ContactDao.Properties.BeingEdited.eq(false));

        ArrayList<Contact> contactsToSync = new ArrayList<>();

        // At most PAGE contacts are sent per batch
        for (int i = 0; i < PAGE && i < contacts.size(); i++) {
            contactsToSync.add(contacts.get(i));
        }

        return contactsToSync;
    }

    private void showProductList() {
        Intent intent = new Intent(getActivity().getApplicationContext(), ProductActivity.class);

        // Launches ProductActivity for a result with request code 0.
        startActivityForResult(intent, 0);
    }

    private void authorButtonClicked() {
        // The stored author, null when unset, is passed as the dialog's initial value; a confirmed
        // entry goes to setAuthorName.
        String authorName = sharedPreferences.getString("author", null);

        TextInputAlertDialog.showTextInputAlertDialog(this.getActivity(), this.getResources().getString(R.string.set_author_title), this.getResources().getString(R.string.set_author_message), authorName, this.getResources().getString(R.string.set_author_title), new
                TextInputAlertDialogListener() {
                    @Override
                    public void onValidateTextInput(String textInput) {
                        setAuthorName(textInput);
                    }
                }
        );
    }

    private void ratingButtonClicked() {
        // Flips the stored flag. apply() updates the in-memory preferences at once and writes to
        // disk later, so configureRatingButton already reads the new value.
        Boolean isActivated = sharedPreferences.getBoolean(kRatingActivatedKey, false);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(kRatingActivatedKey,!isActivated);
        editor.apply();
        configureRatingButton();
    }

    private void configureRatingButton() {
        int title;
        Boolean isActivated = sharedPreferences.getBoolean(kRatingActivatedKey, false);
        // The label names the action the next tap takes: with the flag on, it offers deactivation.
        if (isActivated) {
            title = R.string.deactivateRatingCellTitle;
        }
        else {
            title = R.string.activateRatingCellTitle;
        }
        ratingButton.setText(title);
    }

    private void setAuthorName(String authorName) {
        // Null or empty input leaves both the stored name and the label unchanged.
        if (authorName == null || authorName.equals(""))
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("author", authorName);
        editor.apply();

        this.authorButton.setText(authorName);
    }

    /**
     * Destructive reset behind a typed confirmation: it empties the Contact, Product and
     * ContactProduct tables, restores the author label, resets Settings, marks the action bar as
     * unconfigured and notifies in-app listeners.
     */
    private void resetConfiguration() {
        TextInputAlertDialog.showTextInputAlertDialog(this.getActivity(), this.getResources().getString(R.string.reset_config), this.getResources().getString(R.string.reset_config_desc), null, null, new TextInputAlertDialogListener() {
            @Override
            public void onValidateTextInput(String textInput) {
                // The user must type "DELETE" to confirm the reset
                if (!textInput.equals("DELETE"))
                    return;

                daoWrapper.clearEntity(DaoWrapper.EntityName.Contact);
                daoWrapper.clearEntity(DaoWrapper.EntityName.Product);
                daoWrapper.clearEntity(DaoWrapper.EntityName.ContactProduct);

                authorButton.setText(R.string.author);

                Settings.resetConfiguration(SettingFragment.this.getActivity().getApplicationContext());

                // The subtitle reuses the not-configured message, so the action bar matches the
                // state after the reset.
                getActivity().getActionBar().setSubtitle(R.string.device_not_configured);

                // A local broadcast reaches only receivers registered in this app's process for
                // the "configuration_deleted" action.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("configuration_deleted"));
                // Shows the warning at once rather than waiting for the next onResume.
                alertLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
