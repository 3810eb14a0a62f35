package com.velrania.mobinetwork2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.velrania.mobinetwork2.dao.ContactProduct;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.dao.Product;
import com.velrania.mobinetwork2.dao.ProductDao;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProductActivityTest extends AppTestBase {

    ProductActivity products;

    ListView list() {
        return (ListView) products.findViewById(R.id.productList);
    }

    /** The text that the list's row at this position shows. */
    String rowText(int position) {
        return ((TextView) list().getAdapter().getView(position, null, list())).getText().toString();
    }

    Product named(DaoWrapper daoWrapper, String name) {
        return (Product) daoWrapper.findOne("Product", ProductDao.Properties.Name.eq(name));
    }

    /** Holds a finger on the row and tells whether the long-press menu came up. */
    boolean longPressOffersMenu(int row) throws Exception {
        View child = list().getChildAt(row);
        long now = SystemClock.uptimeMillis();
        float y = child.getTop() + child.getHeight() / 2f;
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 20, y, 0));
        Window window = products.getWindow();
        Field menu = window.getClass().getDeclaredField("mContextMenu");
        menu.setAccessible(true);
        boolean shown = menu.get(window) != null;
        menu.set(window, null);
        return shown;
    }

    void add(String name) {
        shadowOf(products).clickMenuItem(R.id.ic_action_product);
        answerDialog(name);
    }

    @Test
    public void addsRenamesAndDeletesProducts() throws Exception {
        products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        add("Visitor app");
        add("Badge printer");
        add("Visitor app");
        assertEquals(2, dao.countEntitites("Product"));
        assertEquals("Badge printer", ((Product) list().getItemAtPosition(0)).getName());
        assertEquals("Badge printer", rowText(0));
        assertTrue(longPressOffersMenu(0));
        assertFalse(longPressOffersMenu(2));

        products.onContextItemSelected(contextItem(R.id.option_edit, 1));
        answerDialog("Lead app");
        assertEquals("Lead app", rowText(1));
        setStatic(DaoWrapper.class, "instance", null);
        DaoWrapper reopened = DaoWrapper.getInstance(app);
        assertNotNull(named(reopened, "Lead app"));
        assertNull(named(reopened, "Visitor app"));

        ContactProduct link = new ContactProduct(null, 1L, named(reopened, "Badge printer").getId());
        reopened.addEntity("ContactProduct", link);
        products.onContextItemSelected(contextItem(R.id.option_delete, 0));
        assertNull(named(reopened, "Badge printer"));
        assertEquals(0, reopened.countEntitites("ContactProduct"));
        assertEquals(1, list().getCount() - list().getFooterViewsCount());
    }
}
