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
import com.velrania.mobinetwork2.dao.ContactProductDao;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.dao.Product;

import java.util.ArrayList;

/**
 * Product rows of a contact's profile: the product's name, and a check when the contact asked
 * about it.
 */
public class ProductListAdapter extends ArrayAdapter<Product> {

	private Contact contact;

	public ProductListAdapter(Context context, ArrayList<Product> products, Contact contact) {
		super(context, R.layout.product_list_cell, products);
		this.contact = contact;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = LayoutInflater.from(getContext()).inflate(R.layout.product_list_cell, parent, false);
		}
		Product product = getItem(position);
		((TextView) cell.findViewById(R.id.product_list_name)).setText(product.getName());
		// The link is read again each time, since the profile toggles it before refreshing
		Object link = DaoWrapper.getInstance(getContext()).findOne("ContactProduct",
				ContactProductDao.Properties.ContactID.eq(contact.getId()),
				ContactProductDao.Properties.ProductID.eq(product.getId()));
		ImageView status = (ImageView) cell.findViewById(R.id.product_list_status_imageView);
		status.setImageResource(link != null ? R.drawable.check_symbol : 0);
		return cell;
	}
}
