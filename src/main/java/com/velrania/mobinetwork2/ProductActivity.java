/*
 * Shows the stored products as a sorted, swipe-to-refresh list and lets the user add, rename or
 * delete them. Each change comes from a text-input dialog or a context menu, is written through
 * DaoWrapper and is followed by refreshAdapter, which reloads every product and rebuilds the
 * adapter; onResume runs it too. Pulling the list down fetches products with ProductsDownloader
 * when the device is online and an access token is stored, and each path stops the refresh
 * spinner.
 */
package com.velrania.mobinetwork2;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrania.mobinetwork2.dao.ContactProduct;
import com.velrania.mobinetwork2.dao.ContactProductDao;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.dao.Product;
import com.velrania.mobinetwork2.dao.ProductDao;
import com.velrania.mobinetwork2.managers.ToastManager;
import com.velrania.mobinetwork2.product.ProductsDownloader;
import com.velrania.mobinetwork2.product.ProductsDownloaderListener;
import com.velrania.mobinetwork2.settings.Settings;
import com.velrania.mobinetwork2.tools.TextInputAlertDialog;
import com.velrania.mobinetwork2.tools.TextInputAlertDialogListener;
import com.velrania.mobinetwork2.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProductActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	private ListView productListView;
	private SwipeRefreshLayout refreshLayout;
	
	/**
	 * Never updated in place: refreshAdapter builds a new adapter from a fresh query each time.
	 */
	private ArrayAdapter<Product> productAdapter;
	
	private DaoWrapper daoWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//If portrait only, set portrait orientation
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.product_list);
		// The shared DaoWrapper must be set before onResume calls refreshAdapter, which reads
		// through it.
		daoWrapper = DaoWrapper.getInstance(this);

		productListView = (ListView) findViewById(R.id.productList);
		productListView.setFastScrollAlwaysVisible(true);
		productListView.setClickable(true);
		registerForContextMenu(productListView);
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.product_list_swipe_layout);
		refreshLayout.setOnRefreshListener(this);
		
		//Footer View
		View footerView = getLayoutInflater().inflate(R.layout.product_list_footer, null);
		// Added once, before any adapter is set; refreshAdapter later swaps adapters while the
		// footer stays. Passing false keeps the footer from being selectable.
		productListView.addFooterView(footerView, null, false);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.products, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.ic_action_product:
			// No initial text is passed, so the dialog opens empty; the list is rebuilt right
			// after the add attempt, whether or not a product was stored.
			TextInputAlertDialog.showTextInputAlertDialog(this, getResources().getString(R.string.add_product), getResources().getString(R.string.add_product_message), null, getResources().getString(R.string.product_hint), new TextInputAlertDialogListener() {
				@Override
				public void onValidateTextInput(String text) {
					addProduct(text);
					refreshAdapter();
				}
			});

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_product, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = info.position;
		final Product previousProd;

		// Read through the ListView with the position from the context menu info, and kept final
		// so the dialog callback below can still use it.
		previousProd = (Product) productListView.getItemAtPosition(position);

		switch (item.getItemId()) {

		case R.id.option_edit:
			TextInputAlertDialog.showTextInputAlertDialog(this, getResources().getString(R.string.update_product), getResources().getString(R.string.add_product_message), previousProd.getName(), getResources().getString(R.string.product_hint), new TextInputAlertDialogListener() {
				@Override
				public void onValidateTextInput(String text) {
					updateProduct(previousProd, text);
					refreshAdapter();
				}
			});
			return true;

		case R.id.option_delete:
			// Links in ContactProduct that point to this product's id are deleted first, so none
			// is left referring to a deleted product.
			@SuppressWarnings("unchecked")
			ArrayList<ContactProduct> contactProductList = (ArrayList<ContactProduct>) daoWrapper.findAll("ContactProduct", ContactProductDao.Properties.ProductID.eq(previousProd.getId()));
			for (ContactProduct cp : contactProductList) {
				daoWrapper.deleteEntity("ContactProduct", cp);
			}
			daoWrapper.deleteEntity("Product", previousProd);
			refreshAdapter();
			return true;

		default:
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads from storage each time the activity comes to the front, so products changed
		// while it was hidden show up.
		refreshAdapter();
	}

	@SuppressWarnings("unchecked")
	private void refreshAdapter() {
		final ArrayList<Product> products = (ArrayList<Product>) daoWrapper.findAll("Product");

		//Tri alphabétique
		Collections.sort(products, new Comparator<Product>() {
			@Override
			public int compare(Product p1, Product p2) {
				// String.compareTo is case-sensitive, so capitals sort first: "Zinc" comes before
				// "apple".
				return p1.getName().compareTo(p2.getName());
			}
		});


		TextView emptyTextView = (TextView) findViewById(R.id.noProductInProductList);
		// With no products, the list is hidden and the empty-state text is shown in its place.
		if (products.size() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
			productListView.setVisibility(View.GONE);
		} else {
			emptyTextView.setVisibility(View.GONE);
			productListView.setVisibility(View.VISIBLE);
		}

		productAdapter = new ArrayAdapter<Product>(this, android.R.layout.simple_list_item_1, products);
		productListView.setAdapter(productAdapter);
	}

	private void addProduct(String name) {
		// Names must be unique: if a product with exactly this name exists, nothing is added and
		// the call returns silently.
		Product sameNameProduct = (Product) daoWrapper.findOne("Product",ProductDao.Properties.Name.eq(name));

		if (sameNameProduct == null) {
			Product prod = new Product();
			prod.setName(name);
			daoWrapper.addEntity("Product", prod);
		} else {
			return;
		}
	}

	private void updateProduct(Product prod, String newName) {
		Product sameNameProduct = (Product) daoWrapper.findOne("Product", ProductDao.Properties.Name.eq(newName));

		// Renames only when the new name is unused and differs from the current one; renaming
		// "Tea" to "Tea", or to an existing "Coffee", changes nothing.
		if (sameNameProduct == null && !(prod.getName().equals(newName))) {
			prod.setName(newName);
			// The same Product object, still carrying its id, goes back to addEntity with the new
			// name.
			daoWrapper.addEntity("Product", prod);
			return;
		}
	}

	@Override
	public void onRefresh() {

		// With no network or no stored access token, nothing is downloaded and the spinner is
		// stopped at once.
		if (Tools.isOnline() && Settings.getAccessToken(getApplicationContext()) != null) {
			ProductsDownloader.downloadAllProducts(getApplicationContext(),
					new ProductsDownloaderListener() {
				@Override
				public void productsDownloaderDidFinishDownloading() {
					// The spinner stops on success and on failure; only success reloads the list,
					// while failure keeps the current list and shows the message.
					refreshLayout.setRefreshing(false);
					refreshAdapter();
				}

				@Override
				public void productsDownloaderDidFailDownloading(
						String message) {
					refreshLayout.setRefreshing(false);
					ToastManager.toastError(message);
				}
			});
		} else {
			refreshLayout.setRefreshing(false);
		}
	}
}
