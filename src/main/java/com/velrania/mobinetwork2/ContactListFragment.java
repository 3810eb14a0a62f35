/*
 * Lists all stored contacts in a tab, narrows them by text typed in the search bar, and opens
 * ContactActivity for a tapped or context-menu-chosen contact by passing its uid. The contact list
 * and its adapter are rebuilt from the DAO wrapper in onResume and whenever the menu becomes
 * visible, so edits made on the profile screen show on return. The scan action needs an author
 * name in shared preferences; without one a dialog asks for it, saves it and then starts the
 * scanner. Two local broadcasts are registered with the view: one refreshes the adapter, the other
 * rebuilds the fragment.
 */
package com.velrania.mobinetwork2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrania.mobinetwork2.adapter.ContactListAdapter;
import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.managers.ToastManager;
import com.velrania.mobinetwork2.scanner.BarcodeScannerActivity;
import com.velrania.mobinetwork2.settings.Settings;
import com.velrania.mobinetwork2.tools.TextInputAlertDialog;
import com.velrania.mobinetwork2.tools.TextInputAlertDialogListener;

import java.util.ArrayList;
import java.util.List;

/** Contact fragment: tab 1 **/
public class ContactListFragment extends Fragment {

	/** Constants **/
	private final static int scannerRequest = 0;
	
	/** Attributes **/
	private ListView contactListView;
	/**
	 * Replaced, not updated, by each reload and each filter result; listeners read this field, so
	 * they act on the adapter currently shown.
	 */
	private ContactListAdapter contactsAdapter;
	private DaoWrapper daoWrapper;
	/**
	 * Full list from the last reload; the filter always searches this list rather than the shown
	 * adapter, so both narrowing and widening a query work.
	 */
	ArrayList<Contact> contacts;

	private SharedPreferences sharedPreference;
	EditText searchBar;
	private static String baseUrl = "https://app.example/api/v1/lead_guests/";
	private Contact contactScanned;

	/** UI**/
	TextView scanText;
	Button scanButton;
	
	private LinearLayout alertLayout;
	private BroadcastReceiver configurationDeletedReceiver;
	
	/**
	 * Contact List Events **
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// The same preference file ContactActivity reads for its rating flag; here it also holds
		// the "author" name.
		sharedPreference = getActivity().getSharedPreferences("MobiNetworkPreferences", Context.MODE_PRIVATE);
		// Captured for the broadcast receiver below, where "this" would be the receiver.
		final ContactListFragment self = this;
		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);
		contactListView = (ListView) rootView.findViewById(R.id.contactList);
		
		daoWrapper = DaoWrapper.getInstance(this.getActivity().getApplicationContext());
		contacts = (ArrayList<Contact>) daoWrapper.findAll("Contact");
		contactsAdapter = new ContactListAdapter(this.getActivity(), contacts);
		contactListView.setAdapter(contactsAdapter);
		registerForContextMenu(contactListView);
		
		searchBar = (EditText)rootView.findViewById(R.id.contactList_search_bar);
		searchBar.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence toSearch, int start, int before, int count) {
				// Filter runs performFiltering off the UI thread and publishResults on it, so the
				// list is replaced shortly after each keystroke.
				getFilter().filter(toSearch);
			}
		});

		contactListView.setClickable(true);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				// getItemAtPosition reads from whichever adapter is set, so a tap on a filtered
				// list opens the contact that is shown.
				Contact contact = (Contact) contactListView.getItemAtPosition(position);
				loadContactProfile(contact);
			}
		});
		
		// Registered on each view creation and unregistered in onDestroyView, keeping
		// registrations paired with the view's life.
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(contactUploadedReceiver, new IntentFilter("update_contact_list_adapter"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(configurationDeletedReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Detaching and reattaching destroys and recreates the fragment's view, which
				// reruns onCreateView and reloads the contacts.
				getFragmentManager().beginTransaction().detach(self).attach(self).commit();
			}
		}, new IntentFilter("configuration_deleted"));
		
		alertLayout = (LinearLayout) rootView.findViewById(R.id.alert_contact_list_fragment);
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both receivers are registered again when the view is created again
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(contactUploadedReceiver);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(configurationDeletedReceiver);
	}

	private BroadcastReceiver contactUploadedReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // this will update the UI with new data
	    	contactsAdapter.notifyDataSetChanged();
	    }
	};
	
	/** ContextMenu **/

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.context_contact, menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.ic_action_scan:
				// The default empty string means no author is set; the scanner starts only with a
				// non-empty name.
				String authorName = sharedPreference.getString("author", "");
				if (authorName != null  && !authorName.equals("")) {
					// start scanner
					Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
					// The same request code is used for the scanner, the settings screen and the
					// profile screen.
					startActivityForResult(intent, scannerRequest);	
				}
				else {
					TextInputAlertDialog.showTextInputAlertDialog(this.getActivity(), getResources().getString(R.string.set_author_title), 
							getResources().getString(R.string.set_author_message), null, getResources().getString(R.string.set_author_title), 
							new TextInputAlertDialogListener() {
						
						@Override
						public void onValidateTextInput(String text) {
							ContactListFragment.this.setAuthorName(text);
						}
					});
				}
				// Returning true consumes the event; the settings case instead falls through to
				// the superclass.
				return true;
	
			case R.id.ic_action_settings:
				Intent settingIntent = new Intent(getActivity().getApplicationContext(), SettingFragment.class);
				startActivityForResult(settingIntent, scannerRequest);	
				break;
	
			default:
				break;
		}
	
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Position within the current adapter, filtered or not; removeContact uses it to find the
		// adapter entry.
		int index = info.position;
		Contact contact = (Contact) contactListView.getItemAtPosition(index);

		/** Switch between menu entries **/
		switch (item.getItemId()) {

		case R.id.option_display:
			loadContactProfile(contact);
			return true;

		case R.id.option_delete:
			removeContact(contact, index);
			return true;

		default:
			return false;
		}
	}
	
	/**
	 * Contact list helper functions
	 */

	private void removeContact(final Contact contact, final int index) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	    alertDialog.setPositiveButton(R.string.remove_contact, new DialogInterface.OnClickListener() {
	    	
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Deleted from storage first, then from the in-memory lists.
	        	deleteContact(contact);
	        	// Removed from the adapter by position and from the full list by object, so a
	        	// later filter pass over contacts no longer finds it.
	        	contactsAdapter.remove((Contact) contactsAdapter.getItem(index));
	        	contacts.remove(contact);
				contactsAdapter.notifyDataSetChanged();
				ToastManager.toastSuccess(getString(R.string.contact_deleted));
	        }
	    });
	    
	    alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	
	        @Override
	        public void onClick(DialogInterface dialog, int which) {}
	    });
	    alertDialog.setMessage(R.string.remove_contact_desc);
	    alertDialog.create().show();
	}
	
	private void loadContactProfile(Contact contact) {
		// Call ContactProfile activity with intent
		Intent intent = new Intent(this.getActivity().getApplicationContext(),
				ContactActivity.class);

		// Only the uid is passed; ContactActivity loads the contact itself and leaves if none
		// matches.
		intent.putExtra("uid", contact.getUid());
		startActivityForResult(intent, scannerRequest);
	}
	
	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		// Called when this tab's menu is shown, so the list is reloaded each time the tab is
		// selected.
		if (visible) {
			// Start update when the tab is selected
			contacts = (ArrayList<Contact>) daoWrapper.findAll("Contact");
			contactsAdapter = new ContactListAdapter(this.getActivity(), contacts);
			contactListView.setAdapter(contactsAdapter);
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();  
		contacts = (ArrayList<Contact>) daoWrapper.findAll("Contact");
		contactsAdapter = new ContactListAdapter(this.getActivity(), contacts);
		contactListView.setAdapter(contactsAdapter);
	    ActionBar actionBar = getActivity().getActionBar();
	    String authorName = Settings.getUserName(this.getActivity().getApplicationContext());
		// With an author, the subtitle shows it and the alert is hidden; otherwise the alert is
		// shown and the search bar gets a top margin of 40 to make room for it.
		if (authorName != null && authorName.length() != 0) {
			actionBar.setSubtitle(authorName);
			alertLayout.setVisibility(View.GONE);
			MainActivity.setMargins(searchBar, 0, 0, 0, 0);
		}
		else {
	        actionBar.setSubtitle(null);
	        alertLayout.setVisibility(View.VISIBLE);
	        MainActivity.setMargins(searchBar, 0, 40, 0, 0);
		}
	}
	
	private Filter getFilter()
	{
	    Filter filter = new Filter()
	    {
	    	@Override 
	    	protected void publishResults(CharSequence constraint, FilterResults results) 
	    	{
	    		// The shown adapter is replaced with one over the filtered list, leaving contacts
	    		// untouched for the next query.
	    		ArrayList<Contact> filtered = (ArrayList<Contact>) results.values;
	    		contactsAdapter = new ContactListAdapter(ContactListFragment.this.getActivity(), filtered);
	    		contactListView.setAdapter(contactsAdapter);
	    	}

		    @SuppressLint("DefaultLocale")
			@Override 
		    protected FilterResults performFiltering(CharSequence constraint) 
		    {
		          FilterResults results = new FilterResults();
		          List<Contact> filtered = new ArrayList<>();
		          // Lower-casing both the query and the fields makes the match case-insensitive;
		          // the suppression covers toLowerCase using the default locale. An empty query
		          // keeps every contact whose identity or email is non-null.
		          constraint = constraint.toString().toLowerCase();

		          for (Contact contact : contacts) {
		        	  String identity = contact.getIdentity();
		        	  String mail = contact.getEmail();  
		        	  // Search by identity or mail
		        	  if ((identity != null && identity.toLowerCase().contains(constraint.toString())) 
		        			  || (mail != null && mail.toLowerCase().contains(constraint.toString())))
		        	  {
		        		  filtered.add(contact);
		        	  }
		          }
		          results.count = filtered.size();
		          results.values = filtered;
		          return results;
		    }

	    };

	    return filter; 
	}
	
	private void deleteContact(Contact contact) {
		daoWrapper.deleteEntity("Contact", contact);
	}
	
	private void setAuthorName(String authorName) {
		// A null or empty name from the dialog is ignored and the scanner is not opened; otherwise
		// the name is saved with apply, which writes in the background, before scanning starts.
		if (authorName != null && !authorName.equals("")) {
			SharedPreferences.Editor editor = sharedPreference.edit();
			editor.putString("author",authorName);
			editor.apply();
			Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
			startActivityForResult(intent, scannerRequest);	
		}
	}
	
}
