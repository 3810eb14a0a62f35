/*
 * Shows one contact's profile as a header view above a list of all products, loading the contact
 * from the "uid" extra of the launching intent and writing every edit straight back through the
 * DAO wrapper. The note listener, the rating listener and product row clicks each change the
 * contact, clear its synced date and pass it to addEntity. onResume flags the contact as being
 * edited, rebuilds the name-sorted product adapter and checks the rows linked to the contact;
 * onPause clears the flag. The header sits at list position 0, so product rows are offset by one
 * in both directions.
 */
package com.velrania.mobinetwork2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.velrania.mobinetwork2.adapter.ProductListAdapter;
import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.ContactDao;
import com.velrania.mobinetwork2.dao.ContactProduct;
import com.velrania.mobinetwork2.dao.ContactProductDao;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.dao.Product;
import com.velrania.mobinetwork2.managers.ToastManager;
import com.velrania.mobinetwork2.managers.VibratorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactActivity extends Activity {

	/* Attributes */
	Contact contact;
	private TextView identity;
	private TextView entreprise;
	private TextView phoneNumber;
	private TextView email;	
	private TextView address;
	TextView note;
	TextView ratingHeader;
	TextView ratingValueTextview;
	DaoWrapper daoWrapper;
	ProductListAdapter productAdapter;
	ListView productsListView;
	SeekBar ratingSeekbar;
	
	/* constante(s) */
	static Integer kRatingMaxValue = 5; 
	/**
	 * Preference key read in onResume from the MobiNetworkPreferences file; when the key is absent
	 * the rating controls are hidden.
	 */
	static String kRatingActivatedKey = "rating_activated_key";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lock the screen in portrait mode when the resources require it
		if(getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.contact_profile);
		
		// Inflated without a parent because it is added to the list as a header view later; its
		// widgets are looked up on this view, not on the activity layout.
		View profileHeader = getLayoutInflater().inflate(R.layout.contact_profile_header, null);
		
		ToastManager.init(getApplicationContext(),  getWindow().getDecorView().findViewById(android.R.id.content));		
		
		// Init VibratorManager
		VibratorManager.init(getApplicationContext());
        
		daoWrapper = DaoWrapper.getInstance(this.getApplicationContext());
        // The intent must carry a "uid" extra, since getExtras() and getString are used without a
        // null check.
        contact = (Contact) daoWrapper.findOne("Contact", ContactDao.Properties.Uid.eq(
        		getIntent().getExtras().getString("uid")));
                
        if (contact == null) {
        	// Return to contact fragment.
        	NavUtils.navigateUpFromSameTask(this);
        	// navigateUpFromSameTask finishes this activity, so returning here stops setup before
        	// any view field is assigned.
        	return;
        }
        
		identity = (TextView) profileHeader.findViewById(R.id.contact_identity);
		entreprise = (TextView) profileHeader.findViewById(R.id.contact_entreprise);
		phoneNumber = (TextView) profileHeader.findViewById(R.id.contact_phoneNumber);
		email = (TextView) profileHeader.findViewById(R.id.contact_email);	
		address = (TextView) profileHeader.findViewById(R.id.contact_address);
		
		TableRow tableRow;
		
		identity.setText(contact.getIdentity());
		// Each optional field hides its whole table row when null instead of showing an empty
		// label; an empty string still shows the row.
		if (contact.getEntreprise() == null) {
			tableRow = (TableRow) entreprise.getParent();
			tableRow.setVisibility(View.GONE);
		}
		else {
			entreprise.setText(contact.getEntreprise());
		}
		
		if (contact.getPhoneNumber() == null) {
			tableRow = (TableRow) phoneNumber.getParent();
			tableRow.setVisibility(View.GONE);	
		}
		else {
			phoneNumber.setText(contact.getPhoneNumber());
		}
		
		if (contact.getEmail() == null) {
			tableRow = (TableRow) email.getParent();
			tableRow.setVisibility(View.GONE);	
		}
		else {
			email.setText(contact.getEmail());
		}
		
		if (contact.getAddress() == null) {
			tableRow = (TableRow) address.getParent();
			tableRow.setVisibility(View.GONE);	
		}
		else {
			address.setText(contact.getAddress());
		}
		
		// Image name derived from the contact uid
		String imageName = contact.getUid();
		if (imageName.subSequence(0, 1).equals("0")) {
			imageName = "s" + imageName.substring(1);
		}
		
		// Init note
		note = (TextView) profileHeader.findViewById(R.id.note);
		note.setText(contact.getNote());
		
		// afterTextChanged fires after every edit, so the contact is saved on each character
		// typed, not once when editing ends.
		note.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// update note 
				contact.setNote(note.getText().toString());
				// Clearing the synced date marks the contact as changed since its last sync; every
				// write in this class does this except the being-edited flag in onResume and
				// onPause.
				contact.setSyncedDate(null);
				daoWrapper.addEntity("Contact", contact);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		/** Rating **/
		ratingHeader = (TextView)profileHeader.findViewById(R.id.txtHeaderRating);
		ratingValueTextview = (TextView)profileHeader.findViewById(R.id.rating_value_textview);
		ratingSeekbar = (SeekBar)profileHeader.findViewById(R.id.contact_rating_seekbar);
		
		// Init seekbar progress
		Integer progress = 0;
		// A null rate is replaced by 0 and saved at once, so the stored contact has a rate from
		// its first visit to this screen.
		if(contact.getRate() != null){
			progress = contact.getRate();
		}
		else{
			contact.setRate(progress);
			contact.setSyncedDate(null);
			daoWrapper.addEntity("Contact",contact);
		}
		// Progress is set before the maximum; SeekBar clamps progress to its current max, which
		// starts at 100, so a stored rate up to 5 is kept, and the label reads like "3 / 5".
		ratingSeekbar.setProgress(progress);
		ratingSeekbar.setMax(kRatingMaxValue);
		ratingValueTextview.setText(progress + " / " + ratingSeekbar.getMax());
		
		ratingSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
		
			// The rate is saved only when the finger lifts, while onProgressChanged keeps the
			// label current during the drag.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				contact.setRate(seekBar.getProgress());
				contact.setSyncedDate(null);
				daoWrapper.addEntity("Contact",contact);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// update rating label
				ratingValueTextview.setText(seekBar.getProgress() + " / " + seekBar.getMax());
			}
		});
		
		productsListView = (ListView)findViewById(R.id.products2);
		productsListView.addHeaderView(profileHeader);
		
		// This product list only decides whether the empty message is shown; the adapter itself is
		// built in onResume.
		ArrayList<Product> productsList = (ArrayList) daoWrapper.findAll("Product");
		TextView noProductTextView = (TextView) findViewById(R.id.noProductTextView);
		
		if(productsList.size() == 0){
			noProductTextView.setVisibility(View.VISIBLE);
		}
		else{
			noProductTextView.setVisibility(View.GONE);
		}
		
		registerForContextMenu(productsListView);
		
		productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				    
			    // Position 0 is the profile header, so the adapter index is position minus one; a
			    // tap on position 3 reads product index 2.
			    Product product = (Product)productAdapter.getItem(position - 1);
			    ContactProduct contactProduct = (ContactProduct) daoWrapper.findOne("ContactProduct", 
			    		ContactProductDao.Properties.ContactID.eq(contact.getId()), 
			    		ContactProductDao.Properties.ProductID.eq(product.getId()));
			    // Toggles the link: a missing ContactProduct for this contact and product is
			    // created and an existing one is deleted, so each click flips the product's
			    // selection.
			    if (contactProduct == null) {
			    	contactProduct = new ContactProduct();
			    	contactProduct.setContactID(contact.getId());
			    	contactProduct.setProductID(product.getId());
			    	daoWrapper.addEntity("ContactProduct", contactProduct);
			    }
			    else {
			    	daoWrapper.deleteEntity("ContactProduct", contactProduct);
			    }
			    contact.setSyncedDate(null);
			    daoWrapper.addEntity("Contact",contact);
			    productAdapter.notifyDataSetChanged();
			}
		});
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Set while the screen is in front and cleared in onPause; this flag is saved without
		// clearing the synced date.
		contact.setBeingEdited(true);
		daoWrapper.addEntity("Contact", contact);
		
		/** Rating **/
		boolean showRating = getSharedPreferences("MobiNetworkPreferences", Context.MODE_PRIVATE).getBoolean(kRatingActivatedKey, false);
		setVisibilityForRating(showRating);
		
		productsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ArrayList<Product> products = (ArrayList) daoWrapper.findAll("Product");
		// Sorted by name before the adapter is built, so adapter index i and the loop below refer
		// to the same product; compareTo is case-sensitive, so "apple" sorts after "Zinc".
		Collections.sort(products, new Comparator< Product >(){ 
		    public int compare(Product p1, Product p2) {
		        return p1.getName().compareTo(p2.getName());
		    }
		});
		
		productAdapter = new ProductListAdapter(this, products, contact);
		
		productsListView.setAdapter(productAdapter);
		
	    ArrayList<ContactProduct> selectedProducts = (ArrayList) daoWrapper.findAll("ContactProduct", ContactProductDao.Properties.ContactID.eq(contact.getId()));
	    // For each product, every link of this contact is scanned; row i + 1 is set because the
	    // header holds row 0.
	    for (int i = 0; i < products.size(); i++) {
	    	Product product = products.get(i);
	    	boolean isChecked = false;
	    	for (ContactProduct contactProduct : selectedProducts) {
	    		if (contactProduct.getProductID().equals(product.getId())) {
	    			isChecked = true;
	    		}
	    	}
	    	if (isChecked) {
	    		productsListView.setItemChecked(i + 1, true);
	    	}
	    	else {
	    		productsListView.setItemChecked(i + 1, false);
	    	}
	    }
	    productAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		contact.setBeingEdited(false);
		daoWrapper.addEntity("Contact", contact);
		super.onPause();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contacts, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button.
		case android.R.id.home:
			// Up only finishes, returning to whatever started this activity, unlike the
			// missing-contact case, which navigates up to the parent.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * GONE rather than INVISIBLE, so the rating controls take no space when the preference is off.
	 */
	private void setVisibilityForRating(boolean visible){
		int visibility = View.VISIBLE;
		
		if(!visible){
			visibility = View.GONE;
		}
		ratingHeader.setVisibility(visibility);
		ratingValueTextview.setVisibility(visibility);
		ratingSeekbar.setVisibility(visibility);
	}
	
}
