package com.velrania.mobinetwork2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.velrania.mobinetwork2.contact.ContactSync;
import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.ContactDao;
import com.velrania.mobinetwork2.dao.ContactProduct;
import com.velrania.mobinetwork2.dao.Product;
import com.velrania.mobinetwork2.scanner.BarcodeScannerActivity;
import com.velrania.mobinetwork2.settings.Settings;
import com.velrania.mobinetwork2.tools.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingFragmentTest extends AppTestBase {

    MainActivity main;
    SharedPreferences preferences;

    @Before
    public void openSettings() throws Exception {
        preferences = app.getSharedPreferences("MobiNetworkPreferences", 0);
        main = startMain();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        await(Tools::isOnline);
    }

    void storeContacts(int count) {
        Product product = new Product(null, "Lead scanner");
        dao.addEntity("Product", product);
        for (int i = 0; i < count; i++) {
            Contact contact = contact("G-" + i, "Guest " + i, null, null);
            contact.setNote("note " + i);
            contact.setRate(i % 6);
            contact.setAuthor("Sam");
            dao.addEntity("Contact", contact);
            if (i % 2 == 0) {
                dao.addEntity("ContactProduct", new ContactProduct(null, contact.getId(), product.getId()));
            }
        }
    }

    View view(int id) {
        return main.findViewById(id);
    }

    long unsynced() {
        return dao.findAll("Contact", ContactDao.Properties.SyncedDate.isNull()).size();
    }

    @Test
    public void sendDataUploadsEveryContactInBatches() throws Exception {
        // A server of this test's own, whose printed leads the test reads
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", "18081")
                .redirectErrorStream(true).start();
        List<String> printed = new CopyOnWriteArrayList<>();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        new Thread(() -> output.lines().forEach(printed::add)).start();
        String baseUrl = System.getProperty("mobinetwork.baseUrl");
        try {
            await(() -> printed.size() > 0);
            System.setProperty("mobinetwork.baseUrl", "http://127.0.0.1:18081/api/v1");
            Settings.setConfigFromJson(app, CONFIG, (error, message) -> { });
            storeContacts(120);
            Contact edited = contact("G-edited", "Being edited", null, null);
            edited.setBeingEdited(true);
            dao.addEntity("Contact", edited);

            view(R.id.send_data).performClick();
            await(() -> "Contacts synced".equals(lastToast()) && printed.size() == 121);

            List<String> leads = printed.stream().filter(line -> line.startsWith("lead for event 42: "))
                    .map(line -> line.substring(19)).collect(Collectors.toList());
            assertEquals(120, leads.size());
            assertEquals(1, unsynced());
            assertEquals(View.VISIBLE, view(R.id.send_data).getVisibility());
            assertEquals(View.GONE, view(R.id.syncProgress).getVisibility());
            JSONObject lead = new JSONObject(leads.get(0));
            assertEquals("Guest 0", lead.getString("identity"));
            assertEquals("note 0", lead.getString("note"));
            assertEquals(0, lead.getInt("rate"));
            assertEquals("Sam", lead.getString("author"));
            assertEquals("Lead scanner", lead.getJSONArray("products").getString(0));
            assertEquals(5, new JSONObject(leads.get(119)).getInt("rate"));
            assertEquals(0, new JSONObject(leads.get(119)).getJSONArray("products").length());
        } finally {
            System.setProperty("mobinetwork.baseUrl", baseUrl);
            server.destroy();
        }
    }

    @Test
    public void sendDataReportsWhatStopsIt() throws Exception {
        storeContacts(3);
        view(R.id.send_data).performClick();
        assertEquals("Device not configured: scan the configuration code", lastToast());

        Settings.setConfigFromJson(app, CONFIG.replace("tok-42", "tok-unknown"), (error, message) -> { });
        view(R.id.send_data).performClick();
        await(() -> "unknown event or access token".equals(lastToast()));
        assertEquals(3, unsynced());
        assertEquals(View.VISIBLE, view(R.id.send_data).getVisibility());

        stopConnectivityChecks();
        view(R.id.send_data).performClick();
        assertEquals("An internet connection is required", lastToast());
        assertEquals(3, unsynced());
    }

    @Test
    public void sendDataStopsWhenTheScreenCloses() throws Exception {
        Settings.setConfigFromJson(app, CONFIG, (error, message) -> { });
        storeContacts(51);
        ActivityController<MainActivity> closing = Robolectric.buildActivity(MainActivity.class).setup();
        closing.get().getActionBar().selectTab(closing.get().getActionBar().getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        closing.get().findViewById(R.id.send_data).performClick();
        closing.pause().stop().destroy();

        await(() -> !ContactSync.isPerformingSync);
        assertEquals(1, unsynced());
    }

    @Test
    public void authorNameAndRatingSwitch() {
        Button author = (Button) view(R.id.author_button);
        assertEquals("Author name", author.getText().toString());
        author.performClick();
        answerDialog("Sam");
        author.performClick();
        answerDialog("");
        assertEquals("Sam", preferences.getString("author", null));
        assertEquals("Sam", author.getText().toString());

        Button rating = (Button) view(R.id.rating_button);
        rating.performClick();
        assertEquals("Turn rating off", rating.getText().toString());
        assertTrue(preferences.getBoolean("rating_activated_key", false));
        rating.performClick();
        assertEquals("Turn rating on", rating.getText().toString());
    }

    @Test
    public void resetConfigurationOnlyWithDelete() throws Exception {
        Settings.setConfigFromJson(app, CONFIG, (error, message) -> { });
        storeContacts(2);

        view(R.id.reset_config).performClick();
        answerDialog("reset");
        assertEquals("tok-42", Settings.getAccessToken(app));
        assertEquals(2, dao.countEntitites("Contact"));

        view(R.id.reset_config).performClick();
        answerDialog("DELETE");
        assertNull(Settings.getAccessToken(app));
        assertNull(Settings.getUserName(app));
        assertEquals(0, dao.countEntitites("Contact") + dao.countEntitites("Product") + dao.countEntitites("ContactProduct"));
        assertEquals(View.VISIBLE, view(R.id.alert_settings_fragment).getVisibility());

        // The scan and contact pages were reloaded, each with one set of receivers
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, receivers("configuration_deleted"));
        assertEquals(1, receivers("update_contact_list_adapter"));
        assertEquals(1, receivers(BarcodeScannerActivity.BarcodeContentNotification));
    }
}
