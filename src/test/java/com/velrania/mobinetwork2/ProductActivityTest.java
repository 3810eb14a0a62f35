package com.velrania.mobinetwork2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.velrania.mobinetwork2.dao.ContactProduct;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.dao.Product;
import com.velrania.mobinetwork2.dao.ProductDao;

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
