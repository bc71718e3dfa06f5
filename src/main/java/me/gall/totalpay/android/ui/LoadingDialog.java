/*
 * Wraps a non-cancelable Dialog that shows a progress layout found by resource name at runtime,
 * plus a text view for a tip message. The constructor builds everything, and the other methods
 * delegate to the Dialog or the text view. If a resource lookup throws FileNotFoundException, the
 * exception is only printed and the fields after the failing step are left unset.
 */
package me.gall.totalpay.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;

import me.gall.totalpay.android.Util;

public class LoadingDialog {
    Context mContext;
    Dialog dialog;
    TextView tipView;
    boolean showing;
    
    public LoadingDialog(Context context){
    	mContext = context;
    	
        LayoutInflater inflater = LayoutInflater.from(context);
		try {
			// Layout, view and style identifiers are resolved by name through Util rather than
			// through generated R constants.
			View v = inflater.inflate(Util.getLayoutIdentifier(context, "tp_progress_dialog"), null);
	        LinearLayout layout = (LinearLayout) v.findViewById(Util.getViewIdentifier(context, "dialog_view"));
	        tipView = (TextView) v.findViewById(Util.getViewIdentifier(context, "tipTextView"));
	
	        dialog = new Dialog(context, Util.getStyleIdentifer(context, "tp_loading_dialog"));
	        dialog.setCancelable(false);
	        // The dialog content is the inner dialog_view layout, sized to wrap its content.
	        dialog.setContentView(layout, new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
	public void dismiss() {
		dialog.dismiss();
	}
	public void hide() {
		dialog.hide();
	}
	public boolean isShowing() {
		return dialog.isShowing();
	}
	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}
    public void setMessage(String msg){
    	tipView.setText(msg);
    }
 
    public void show() {
    	// The cast requires the constructor's Context to be an Activity; nothing is shown while
    	// that Activity is finishing.
    	if(((Activity)mContext).isFinishing()) return;
    	dialog.show();
    }
}
