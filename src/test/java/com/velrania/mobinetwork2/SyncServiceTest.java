package com.velrania.mobinetwork2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.ContactDao;
import com.velrania.mobinetwork2.settings.Settings;
import com.velrania.mobinetwork2.tools.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Its timer keeps running after the test, so this class runs last (surefire's alphabetical order).
 */
public class SyncServiceTest extends AppTestBase {

    Contact stored(String uid) {
        return (Contact) dao.findOne("Contact", ContactDao.Properties.Uid.eq(uid));
    }

    @Test
    public void uploadsPendingContactsOnItsOwnAndSkipsThoseBeingEdited() throws Exception {
        // The server refuses the first run's unknown token; the service tries again 30 s later
        Settings.setConfigFromJson(app, CONFIG.replace("tok-42", "tok-unknown"), (error, message) -> { });
        dao.addEntity("Contact", contact("G-1", "Ada Lovelace", null, null));
        Contact edited = contact("G-2", "Charles Babbage", null, null);
        edited.setBeingEdited(true);
        dao.addEntity("Contact", edited);

        MainActivity main = startMain();
        await(Tools::isOnline);
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
        Thread.sleep(40_000);
        assertNull(stored("G-1").getSyncedDate());
        Settings.setConfigFromJson(app, CONFIG, (error, message) -> { });

        await(() -> stored("G-1").getSyncedDate() != null);
        assertNull(stored("G-2").getSyncedDate());
    }
}
