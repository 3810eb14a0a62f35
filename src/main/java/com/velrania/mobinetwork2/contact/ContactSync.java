/*
 * Builds one JSON body with a "leads" array from the contacts passed to setContactsToSync, adding
 * to each lead the names of the products linked to it. It POSTs the body to the event's leads
 * path, which is built from the stored event id and access token. On success, every contact in the
 * batch gets the same synced timestamp and is stored again, a local broadcast asks the contact
 * list to refresh, and only then is the listener told. On a JSON error or a server failure, only
 * the listener hears of it, with a message.
 */
package com.velrania.mobinetwork2.contact;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.ContactProduct;
import com.velrania.mobinetwork2.dao.ContactProductDao;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.dao.Product;
import com.velrania.mobinetwork2.dao.ProductDao;
import com.velrania.mobinetwork2.network.JsonResponseHandler;
import com.velrania.mobinetwork2.network.RestClient;
import com.velrania.mobinetwork2.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one batch of contacts to the event server as leads, then marks them synced.
 */
public class ContactSync {

    /**
     * Raised while a batch is uploading, by SettingFragment and SyncService alike.
     */
    public static boolean isPerformingSync = false;

    private Context context;
    private DaoWrapper daoWrapper;
    /**
     * Defaults to an empty list, so calling sync without setContactsToSync posts an empty leads
     * array.
     */
    private ArrayList<Contact> contactsToSync = new ArrayList<>();

    public ContactSync(Context context) {
        this.context = context;
        this.daoWrapper = DaoWrapper.getInstance(context);
    }

    /**
     * The list is kept by reference and read again when the response arrives, so changing it in
     * between changes which contacts get marked synced.
     */
    public void setContactsToSync(ArrayList<Contact> contactsToSync) {
        this.contactsToSync = contactsToSync;
    }

    public void sync(final ContactSyncListener listener) {
        JSONObject body = new JSONObject();
        try {
            JSONArray leads = new JSONArray();
            for (Contact contact : contactsToSync) {
                leads.put(toLead(contact));
            }
            body.put("leads", leads);
        } catch (JSONException e) {
            listener.contactSyncDidFail(e.getLocalizedMessage());
            return;
        }

        // The access token is part of the path, and the request is sent unauthenticated. With
        // event id 42 and token tok-42, the path is events/42/exhibitors/tok-42/leads.json.
        String path = "events/" + Settings.getEventId(context) + "/exhibitors/" + Settings.getAccessToken(context) + "/leads.json";
        new RestClient(context).startUnauthRequest("POST", path, body, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, Object response) {
                // One timestamp is shared by the whole batch. Locale.US keeps the digits of the
                // "yyyy-MM-dd HH:mm:ss" text in ASCII whatever the device locale.
                String syncedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                for (Contact contact : contactsToSync) {
                    contact.setSyncedDate(syncedDate);
                    // The contact is stored again with its date; ContactListAdapter shows a check
                    // for any contact whose synced date is non-null.
                    daoWrapper.addEntity("Contact", contact);
                }
                // The broadcast goes out before the listener callback, so the list refresh is
                // already queued when the caller hears of success.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_contact_list_adapter"));
                listener.contactSyncDidFinishSyncing();
            }

            @Override
            public void onFaillure(int statusCode, Header[] headers, Object response) {
                // The server's "error" text first, else the failure's own message
                String message = response.toString();
                if (response instanceof JSONObject) {
                    JSONObject error = (JSONObject) response;
                    message = error.optString("error", error.optString("Exception", message));
                }
                listener.contactSyncDidFail(message);
            }
        });
    }

    private JSONObject toLead(Contact contact) throws JSONException {
        JSONArray products = new JSONArray();
        // Links whose product row is no longer found are skipped, so the products array can be
        // shorter than the number of links.
        List<Object> links = daoWrapper.findAll("ContactProduct", ContactProductDao.Properties.ContactID.eq(contact.getId()));
        for (Object link : links) {
            Product product = (Product) daoWrapper.findOne("Product", ProductDao.Properties.Id.eq(((ContactProduct) link).getProductID()));
            if (product != null) {
                products.put(product.getName());
            }
        }
        // org.json's put removes the key when the value is null, so fields a contact lacks are
        // left out of its lead rather than sent as null.
        return new JSONObject()
                .put("uid", contact.getUid())
                .put("identity", contact.getIdentity())
                .put("phoneNumber", contact.getPhoneNumber())
                .put("email", contact.getEmail())
                .put("entreprise", contact.getEntreprise())
                .put("address", contact.getAddress())
                .put("note", contact.getNote())
                .put("rate", contact.getRate())
                .put("author", contact.getAuthor())
                .put("products", products);
    }
}
