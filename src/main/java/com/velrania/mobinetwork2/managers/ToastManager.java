/*
 * Shows styled success, error and info toasts through static methods that share a Context and a
 * View stored by init. init must be called before any toast, or verifyFields throws
 * ClassNotInitalizedException. Each public method chooses a layout and root id, and the
 * one-argument overloads default to Toast.LENGTH_SHORT. displayToast inflates the layout, writes
 * the message into its text view, and shows it docked at the bottom.
 */
package com.velrania.mobinetwork2.managers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velrania.mobinetwork2.R;
import com.velrania.mobinetwork2.exception.ClassNotInitalizedException;

/**
 * Will be displaying the toasts
 */
public class ToastManager {
	
	 /**
	  * Set only by init and shared by every toast call until init is called again.
	  */
	 private static Context toastContext = null;
	 private static View toastView = null;
		
	 private ToastManager() {
		 
	 }
	 
	 public static void init(Context context, View view)
	 {
		 // Nothing is checked here, so passing null for either argument leaves the manager
		 // unusable until a later init.
		 toastContext = context;
		 toastView = view;
	 }
	 
	 private static void verifyFields()
	 {
		 if (toastContext == null || toastView == null)
			 throw new ClassNotInitalizedException();
	 }
	 
	 /**
	  * Display an user friendly toast
	  * @param message message to be displayed
	  * @param duration time of the toast
	  * @param layout layout id for the toast
	  * @param layoutId id of the root view used to inflate the toast
	  */
	 private static void displayToast(String message, int duration, int layout, int layoutId) {
		 
		verifyFields();
		LayoutInflater inflater = (LayoutInflater) toastContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The root is looked up inside toastView by layoutId and only supplies layout parameters;
		// if it is not found, a null root is passed.
		View layoutToast = inflater.inflate(layout,
		                               (ViewGroup) toastView.findViewById(layoutId));
		
		// Each of the three toast layouts must contain a TextView with id text.
		TextView text = (TextView) layoutToast.findViewById(R.id.text);
		text.setText(message);
		
		Toast toast = new Toast(toastContext);
		// Gravity.FILL_HORIZONTAL stretches the toast across the screen width, with zero offsets.
		toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(layoutToast);
		toast.show();

	 }
	 
	 public static void toastSuccess(String message, int toastDuration)
	 {
		 displayToast(message, toastDuration, R.layout.toast_success, R.id.toast_layout_success);
	 }
	 
	 public static void toastSuccess(String message)
	 {
		toastSuccess(message, Toast.LENGTH_SHORT);
	 }
	 
	 public static void toastError(String message, int toastDuration)
	 {
		 displayToast(message, toastDuration, R.layout.toast_error, R.id.toast_layout_error);
	 }
	 
	 public static void toastError(String message)
	 {
		 toastError(message, Toast.LENGTH_SHORT);
	 }
	 
	 public static void toastInfo(String message, int toastDuration)
	 {
		 displayToast(message, toastDuration, R.layout.toast_info, R.id.toast_layout_info);		
	 }
	 
	 public static void toastInfo(String message)
	 {
		toastInfo(message, Toast.LENGTH_SHORT);
	 }

}
