package com.velrania.mobinetwork2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrania.mobinetwork2.R;
import com.velrania.mobinetwork2.dao.Contact;

import java.util.ArrayList;

/**
 * Contact list rows: the contact's identity, and a check once it has been uploaded.
 */
public class ContactListAdapter extends ArrayAdapter<Contact> {

	public ContactListAdapter(Context context, ArrayList<Contact> contacts) {
		super(context, R.layout.contact_list_cell, contacts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_cell, parent, false);
		}
		Contact contact = getItem(position);
		((TextView) cell.findViewById(R.id.contact_list_name)).setText(contact.getIdentity());
		// A synced date is set once the contact has been uploaded
		ImageView status = (ImageView) cell.findViewById(R.id.contact_list_status_imageView);
		status.setImageResource(contact.getSyncedDate() != null ? R.drawable.check_symbol : 0);
		return cell;
	}
}
