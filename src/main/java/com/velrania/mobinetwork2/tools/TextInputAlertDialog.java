/*
 * Builds and shows a dialog whose single text field starts with the given text and hint. It hands
 * the typed text to the listener only when the positive button is pressed.
 */
package com.velrania.mobinetwork2.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.velrania.mobinetwork2.R;

public class TextInputAlertDialog
{
    
    public static void showTextInputAlertDialog(final Activity activity, String title, String message, String text, String hint, final TextInputAlertDialogListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_input, null);
        builder.setView(view);
        
        // The field is looked up in the inflated content view, because it exists only inside the
        // dialog and not in the activity's own layout.
        final EditText editText = (EditText) view.findViewById(R.id.dialog_input_editText);
        editText.setHint(hint);
        editText.setText(text);
        
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                listener.onValidateTextInput(editText.getText().toString());
            }
        });
        
        // Cancel has an empty handler, so the dialog still closes but the listener is never
        // called.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        
        builder.create().show();
    }
    
}
