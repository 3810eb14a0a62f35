/*
 * Drives the contact tab of MainActivity over two stored contacts, one synced and one not. It
 * checks row names and check marks, search filtering by identity or email regardless of case, a
 * tap opening the profile with that row's uid, and deleting through the long-press menu and its
 * confirm dialog. A second test lowers the version number stored in the database file and checks
 * that reopening keeps the stored contact.
 */
package com.velrania.mobinetwork2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.DaoMaster;
import com.velrania.mobinetwork2.dao.DaoWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ContactListFragmentTest extends AppTestBase {

    @Test
    public void listsSearchesOpensAndDeletesContacts() throws Exception {
        dao.addEntity("Contact", contact("G-1", "Ada Lovelace", "ada@analytical.example", "2026-12-01 10:00:00"));
        dao.addEntity("Contact", contact("G-2", "Charles Babbage", "cb@engines.example", null));
        MainActivity main = startMain();
        // Selecting tab 1 moves the pager, and idling the main looper lets it create the contact
        // fragment.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        ContactListFragment fragment = page(main, ContactListFragment.class);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.contactList);

        assertEquals(2, list.getCount());
        assertEquals("Ada Lovelace", ((TextView) row(list, 0).findViewById(R.id.contact_list_name)).getText().toString());
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.contact_list_status_imageView)).getDrawable());
        assertNull(((ImageView) row(list, 1).findViewById(R.id.contact_list_status_imageView)).getDrawable());

        EditText search = (EditText) fragment.getView().findViewById(R.id.contactList_search_bar);
        search.setText("lovelace");
        // Filtering completes later on the looper, hence await rather than a direct assert.
        // "lovelace" matches an identity; "CB@ENGINES" matches an email in another case.
        await(() -> list.getCount() == 1 && ((Contact) list.getItemAtPosition(0)).getUid().equals("G-1"));
        search.setText("CB@ENGINES");
        await(() -> list.getCount() == 1 && ((Contact) list.getItemAtPosition(0)).getUid().equals("G-2"));
        search.setText("");
        await(() -> list.getCount() == 2);

        // Position 1 is the unsynced contact, so the started intent carries uid G-2.
        list.performItemClick(row(list, 1), 1, 1);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("G-2", profile.getStringExtra("uid"));

        // The menu item targets row 0. Nothing is deleted until the dialog's positive button is
        // clicked and the looper has run.
        fragment.onContextItemSelected(contextItem(R.id.option_delete, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("G-2", ((Contact) list.getItemAtPosition(0)).getUid());
        assertEquals(1, dao.countEntitites("Contact"));
        assertEquals("Contact deleted", lastToast());
    }

    @Test
    public void contactsOutliveASchemaUpgrade() throws Exception {
        dao.addEntity("Contact", contact("G-1", "Ada Lovelace", null, null));
        // Opens the same file directly and sets its user_version one below SCHEMA_VERSION, so the
        // next open through an SQLiteOpenHelper sees an older version and upgrades it.
        SQLiteDatabase older = SQLiteDatabase.openDatabase(app.getDatabasePath("mobinetwork-db").getPath(), null, 0);
        older.setVersion(DaoMaster.SCHEMA_VERSION - 1);
        older.close();
        // Dropping the cached wrapper makes getInstance open the database again.
        setStatic(DaoWrapper.class, "instance", null);

        assertEquals(1, DaoWrapper.getInstance(app).countEntitites("Contact"));
    }

    static android.view.View row(ListView list, int position) {
        // Builds the row view fresh from the adapter instead of reading the ListView's children,
        // which need not have been laid out.
        return list.getAdapter().getView(position, null, list);
    }
}
