/*
 * Runs the jobs that reach the event server answering from stubs/: the connectivity check,
 * scanning a configuration code, the product download, the guest lookup for online events, and
 * pull-to-refresh of the product list. Before each test, MainActivity is started with an author
 * preference set, and the test waits until Tools reports being online. Answers arrive
 * asynchronously, so checks that depend on them go through await. The count of three products and
 * the guest's details are what that server returns.
 */
package com.velrania.mobinetwork2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.ContactDao;
import com.velrania.mobinetwork2.dao.ContactProduct;
import com.velrania.mobinetwork2.dao.Product;
import com.velrania.mobinetwork2.settings.Settings;
import com.velrania.mobinetwork2.tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The jobs that talk to the event server, against its stand-in in stubs/. */
public class EventServerTest extends AppTestBase {

    MainActivity main;

    @Before
    public void startOnline() throws Exception {
        // The author preference is set here so that the token-change test can see it cleared.
        app.getSharedPreferences("MobiNetworkPreferences", 0).edit().putString("author", "Sam").commit();
        main = startMain();
        // Waits for the first connectivity check, started by MainActivity, to report online.
        await(Tools::isOnline);
    }

    Intent scan(String content) {
        return ScanFragmentTest.singleScan(main, content);
    }

    @Test
    public void connectivityCheckAnswersOnline() throws Exception {
        // Resetting to offline lets the test see the state go from false to true after a new
        // start.
        restartConnectivityChecks();
        assertTrue(!Tools.isOnline());
        startMain();
        await(Tools::isOnline);
    }

    @Test
    public void configurationIsStoredAndTheEventsProductsDownloaded() throws Exception {
        // One scan stores the token, event id and display name, shows the name as the action-bar
        // subtitle, and then downloads the event's three products in the background.
        scan(CONFIG);

        assertEquals("Device configured", lastToast());
        assertEquals("tok-42", Settings.getAccessToken(app));
        assertEquals("42", Settings.getEventId(app));
        assertEquals("Booth 12", main.getActionBar().getSubtitle());
        await(() -> dao.countEntitites("Product") == 3);
    }

    @Test
    public void activationIsRefusedAndAConfigurationWithoutTokenIsAnError() throws Exception {
        // With requireActivation true, the configuration is refused and neither the token nor the
        // ciphering key is stored; the error toast arrives asynchronously, hence await.
        scan(CONFIG.replace("\"requireActivation\": false", "\"requireActivation\": true"));
        await(() -> "Error while scanning the settings".equals(lastToast()));
        assertNull(Settings.getAccessToken(app));
        assertNull(Settings.getQrCodeCipheringKey(app));

        scan(CONFIG);
        // A configuration without accessToken is an error and keeps the earlier settings, so the
        // user name stays Booth 12 rather than Booth 13.
        scan(CONFIG.replace("\"accessToken\": \"tok-42\",", "").replace("Booth 12", "Booth 13"));
        assertEquals("Error while scanning the settings", lastToast());
        assertEquals("Booth 12", Settings.getUserName(app));
    }

    @Test
    public void anotherTokenWipesTheDataOnlyWhenDeleteIsTyped() throws Exception {
        scan(CONFIG);
        await(() -> dao.countEntitites("Product") == 3);
        Contact contact = contact("G-1", "Ada Lovelace", null, null);
        dao.addEntity("Contact", contact);
        dao.addEntity("ContactProduct", new ContactProduct(null, contact.getId(), 1L));
        String other = CONFIG.replace("tok-42", "tok-42-b").replace("Booth 12", "Booth 14");

        // A different token asks for a typed confirmation. Lowercase "delete" is not accepted, so
        // the old token and the contact remain.
        scan(other);
        answerDialog("delete");
        assertEquals("tok-42", Settings.getAccessToken(app));
        assertEquals(1, dao.countEntitites("Contact"));

        scan(other);
        // "DELETE" removes every contact and link, stores the new settings and clears the author
        // preference.
        answerDialog("DELETE");
        assertEquals(0, dao.countEntitites("Contact"));
        assertEquals(0, dao.countEntitites("ContactProduct"));
        assertEquals("tok-42-b", Settings.getAccessToken(app));
        assertEquals("Booth 14", Settings.getUserName(app));
        assertEquals("", app.getSharedPreferences("MobiNetworkPreferences", 0).getString("author", ""));
    }

    @Test
    public void onlineEventLooksTheGuestUp() throws Exception {
        // With ONLINE "true", the activity started after configuring is taken off the queue, so
        // the next read returns the profile intent from the guest scan.
        scan(CONFIG.replace("\"ONLINE\": \"false\"", "\"ONLINE\": \"true\""));
        shadowOf(main).getNextStartedActivity();

        // The scanned card carries only a short name and the UID. The stored identity and phone
        // number come from the server lookup, and an unknown UID such as G-7001 only shows a toast
        // and stores nothing.
        scan("BEGIN:VCARD\nFN:Ada\nUID:G-1001\nEND:VCARD");
        Intent[] profile = new Intent[1];
        await(() -> (profile[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals("G-1001", profile[0].getStringExtra("uid"));
        Contact guest = (Contact) dao.findOne("Contact", ContactDao.Properties.Uid.eq("G-1001"));
        assertEquals("Ada Lovelace", guest.getIdentity());
        assertEquals("+44 20 7946 0001", guest.getPhoneNumber());

        scan("BEGIN:VCARD\nFN:Grace\nUID:G-7001\nEND:VCARD");
        await(() -> "This guest does not belong to the event".equals(lastToast()));
        assertEquals(1, dao.countEntitites("Contact"));
    }

    @Test
    public void pullToRefreshAddsTheEventsProductsOnce() throws Exception {
        // The settings are stored directly, without a scan, and the callback ignores the result.
        Settings.setConfigFromJson(app, CONFIG, (error, message) -> { });
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        ListView list = (ListView) products.findViewById(R.id.productList);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) products.findViewById(R.id.product_list_swipe_layout);
        // Two pulls must still leave three products, so a second refresh adds no duplicates;
        // footer rows are excluded from the count.
        for (int pull = 0; pull < 2; pull++) {
            swipe.setRefreshing(true);
            products.onRefresh();
            await(() -> !swipe.isRefreshing());
            assertEquals(3, list.getCount() - list.getFooterViewsCount());
        }
        assertEquals(3, dao.countEntitites("Product"));
        // The list's first product is Badge printer.
        assertEquals("Badge printer", ((Product) list.getItemAtPosition(0)).getName());
    }
}
