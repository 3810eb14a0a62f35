/*
 * Callback that receives the text confirmed in the input dialog.
 */
package com.velrania.mobinetwork2.tools;

public interface TextInputAlertDialogListener
{
	
	public void onValidateTextInput(String text);
	
}
