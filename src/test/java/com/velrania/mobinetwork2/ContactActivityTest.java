/*
 * Opens the contact profile for a stored contact with uid G-1, next to two stored products. The
 * contact has an email and a synced date, but no company, phone or address. Every check reads the
 * contact back from the database by uid, so it sees what the activity wrote rather than the test's
 * own object. The tests cover rows hidden for empty fields, the being-edited flag and its clearing
 * on pause, the note saved as it is typed, the rating shown only when its preference is on, and
 * product links toggled by tapping.
 */
package com.velrania.mobinetwork2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.ContactDao;
import com.velrania.mobinetwork2.dao.Product;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ContactActivityTest extends AppTestBase {

    Contact contact;

    @Before
    public void storeContactAndProducts() {
        // The synced date is set here so that the tests can check that edits clear it.
        contact = contact("G-1", "Ada Lovelace", "ada@analytical.example", "2026-12-01 10:00:00");
        dao.addEntity("Contact", contact);
        for (String name : new String[]{"Visitor app", "Badge printer"}) {
            Product product = new Product();
            product.setName(name);
            dao.addEntity("Product", product);
        }
    }

    ActivityController<ContactActivity> opened() {
        // The profile to open is chosen by the "uid" extra.
        Intent intent = new Intent(app, ContactActivity.class).putExtra("uid", "G-1");
        return Robolectric.buildActivity(ContactActivity.class, intent).setup();
    }

    ContactActivity open() {
        return opened().get();
    }

    Contact stored() {
        return (Contact) dao.findOne("Contact", ContactDao.Properties.Uid.eq("G-1"));
    }

    @Test
    public void showsTheSetFieldsAndStoresTheTypedNote() {
        ContactActivity profile = open();

        assertEquals("Ada Lovelace", ((TextView) profile.findViewById(R.id.contact_identity)).getText().toString());
        assertEquals("ada@analytical.example", ((TextView) profile.findViewById(R.id.contact_email)).getText().toString());
        // Each field sits inside a parent row, and it is that parent's visibility that shows or
        // hides the field.
        assertEquals(View.VISIBLE, ((View) profile.findViewById(R.id.contact_email).getParent()).getVisibility());
        for (int missing : new int[]{R.id.contact_entreprise, R.id.contact_phoneNumber, R.id.contact_address}) {
            assertEquals(View.GONE, ((View) profile.findViewById(missing).getParent()).getVisibility());
        }
        // Opening the profile alone sets beingEdited on the stored row.
        assertEquals(true, stored().getBeingEdited());

        ((EditText) profile.findViewById(R.id.note)).setText("Wants a demo");
        // The note is stored as soon as the text changes, and the stored synced date becomes null,
        // so the contact list then shows the contact without a check.
        assertEquals("Wants a demo", stored().getNote());
        assertNull(stored().getSyncedDate());
    }

    @Test
    public void ratingShowsOnlyWhenSwitchedOnAndIsStored() {
        assertEquals(View.GONE, open().findViewById(R.id.contact_rating_seekbar).getVisibility());

        // Written before a second profile is opened; the first was opened with the preference
        // unset and kept the bar hidden.
        app.getSharedPreferences("MobiNetworkPreferences", 0).edit().putBoolean("rating_activated_key", true).commit();
        ActivityController<ContactActivity> controller = opened();
        SeekBar rating = (SeekBar) controller.get().findViewById(R.id.contact_rating_seekbar);
        assertEquals(View.VISIBLE, rating.getVisibility());
        rating.setProgress(4);
        // setProgress does not call onStopTrackingTouch, so the test calls it. Progress 4 then
        // shows "4 / 5", and rate 4 is stored.
        shadowOf(rating).getOnSeekBarChangeListener().onStopTrackingTouch(rating);
        assertEquals("4 / 5", ((TextView) controller.get().findViewById(R.id.rating_value_textview)).getText().toString());
        assertEquals(Integer.valueOf(4), stored().getRate());

        // Pausing the activity clears beingEdited.
        controller.pause();
        assertEquals(false, stored().getBeingEdited());
    }

    @Test
    public void tappingAProductLinksAndUnlinksIt() {
        ListView products = (ListView) open().findViewById(R.id.products2);
        // Position 1 holds the second product added.
        assertEquals("Badge printer", ((Product) products.getItemAtPosition(1)).getName());

        // The first tap on position 1 creates one ContactProduct link: only that row gets a check,
        // and the synced date stays null.
        products.performItemClick(null, 1, 0);
        assertEquals(1, dao.countEntitites("ContactProduct"));
        assertNotNull(statusOf(products, 1).getDrawable());
        assertNull(statusOf(products, 2).getDrawable());
        assertNull(stored().getSyncedDate());

        products.performItemClick(null, 1, 0);
        assertEquals(0, dao.countEntitites("ContactProduct"));
        assertNull(statusOf(products, 1).getDrawable());
    }

    static ImageView statusOf(ListView products, int position) {
        // A row is built fresh through the adapter, which queries the link again as
        // ProductListAdapter.getView does.
        return (ImageView) products.getAdapter().getView(position, null, products).findViewById(R.id.product_list_status_imageView);
    }
}
