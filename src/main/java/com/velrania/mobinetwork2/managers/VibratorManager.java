package com.velrania.mobinetwork2.managers;

import android.content.Context;
import android.os.Vibrator;

public class VibratorManager {
	 private static Context vibratorContext = null;

	 private VibratorManager() {}
	 
	 /**
	  * Must run before any vibrate method, since getSystemService is called on this context.
	  */
	 public static void init(Context context) { vibratorContext = context; }
	 
	 /**
	  * Lets the phone vibrate as a way to the user to know the action was successful
	  */
	 public static void vibrateSuccess() {
		 Vibrator vibrator = (Vibrator) vibratorContext.getSystemService(Context.VIBRATOR_SERVICE);
		 // The pattern waits 0 ms and vibrates 200 ms; -1 plays it once.
		 vibrator.vibrate(new long[]{0,200}, -1);
	 }
	 
	 /**
	  * Lets the phone vibrate, tells the user something went wrong
	  */
	 public static void vibrateError() {
		 Vibrator vibrator = (Vibrator) vibratorContext.getSystemService(Context.VIBRATOR_SERVICE);
		 // Two 100 ms pulses with a 100 ms pause between them, played once.
		 vibrator.vibrate(new long[]{0,100,100,100}, -1);
	 }
	 
	 /**
	  * Lets the phone vibrate, tells an information was received/is displayed
	  */
	 public static void vibrateInfo() {
		 Vibrator vibrator = (Vibrator) vibratorContext.getSystemService(Context.VIBRATOR_SERVICE);
		 vibrator.vibrate(new long[]{0,200}, -1);
	 }
}
