/*
 * Builds a two-button alert dialog from a layout found by name, with a title, a message and an
 * optional service-contact line. Setters only store values, and show creates a new AlertDialog
 * each time and applies them, so changes made while it is showing appear on the next show or
 * refresh. One instance is shared, but getInstance replaces it, discarding all settings, whenever
 * a different Context is passed. refresh dismisses and rebuilds a dialog that is currently
 * showing.
 */
package me.gall.totalpay.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.logstore.PrefsStore;

public class MessageDialog {
    Dialog dialog;

    boolean cancelable = true;
    Window window;

    TextView titleView;
    String title;
    TextView contentView;
    Button leftButton;
    Button rightButton;
    
    String leftButtonText;
    String rightButtonText;
    View.OnClickListener leftClickListener;
	View.OnClickListener rightClickListener;
	View.OnClickListener defaultClickListener;
    
	String message;
	
	String serviceContact;
    boolean appendContact;
    
    private static MessageDialog instance;
    /**
     * Static and compared by reference in getInstance, so the same Activity object keeps the
     * stored settings.
     */
    static Context mContext;
    
    ScrollView scrollView ;
    
    private MessageDialog(Context context){
    	mContext = context;
    	message = "";
    	appendContact = false;
    }
    
    static public MessageDialog getInstance(Context context){
    	if(instance == null || mContext != context){
    		instance = new MessageDialog(context);
    	}
    	
    	return instance;
    }
    
    public void setLeftButton(String buttonText, View.OnClickListener listener){
    	leftClickListener = listener;
    	leftButtonText = buttonText;
    }
    
    /**
     * Does nothing unless a dialog is currently showing.
     */
    public void refresh(){
    	if(dialog != null && dialog.isShowing()){
        	dialog.dismiss();
        	show();
        }
    }
    
    public void setRightButton(String buttonText, View.OnClickListener listener){
    	rightClickListener = listener;
    	rightButtonText = buttonText;
    }
    
    public void setAppendContact(boolean append){
    	appendContact = append;
    }
    
    public void dismiss(){
    	dialog.dismiss();
    }

    public void setCancelable(boolean flag){
        cancelable = flag;
    }
    
    public void setMessage(String str){
    	message = str;
    }
    public void setTitle(String str){
    	title = str;
    }
    
    public void show() {
    	// The cast requires an Activity; nothing is built while it is finishing.
    	if(((Activity)mContext).isFinishing()) return;
    	
        dialog = new AlertDialog.Builder(mContext).create();
        
        // Fallback for any button whose text was set without a listener; it only closes the
        // dialog.
        defaultClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
        
        dialog.show();
        dialog.setCancelable(cancelable);
        
        // The custom layout is set on the window after show, replacing the content the AlertDialog
        // installs when shown.
        window = dialog.getWindow();
        try {
			window.setContentView(Util.getLayoutIdentifier(mContext, "tp_alert_dialog"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

        scrollView = (ScrollView)window.findViewById(Util.getViewIdentifier(mContext,"tp_main_scrollview"));
        titleView = (TextView)window.findViewById(Util.getViewIdentifier(mContext,"tp_alert_title"));
        contentView = (TextView)window.findViewById(Util.getViewIdentifier(mContext,"tp_alert_content"));
        leftButton = (Button)window.findViewById(Util.getViewIdentifier(mContext,"tp_alert_left_btn"));
        rightButton = (Button)window.findViewById(Util.getViewIdentifier(mContext,"tp_alert_right_btn"));
        
        if(title != null) titleView.setText(title);
        
        // Uses a local copy so that appending the contact never changes the stored message;
        // otherwise each refresh would append it again.
        String message = this.message;
        if(appendContact){
        	message = message + "\n\r\n" + serviceContact;
        }
        if(message != null){
        	contentView.setText(message);
        	   
        	try {
        		/* length of the message in gb2312 bytes */
				String gb2312Message = new String(message.getBytes("gb2312"), "iso-8859-1");
				Log.d(Util.getLogName(getClass()), "content length:" + gb2312Message.length());

		        // Example: 100 Chinese characters give 200 bytes and keep the default height,
		        // while 101 give 202 and cap the scroll view.
		        if(gb2312Message.length() > 200){
		            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		            float scale = metrics.density;
		            int rate;
		            if(metrics.heightPixels > metrics.widthPixels){
		            	rate = 200;
		            }else{
		            	rate = 150;
		            }
		            
	                // Height is 200 dp in portrait or 150 dp in landscape, converted with the
	                // density: portrait at density 2.0 gives 400 px. The view is kept below the
	                // title bar.
	                RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (rate * scale));
	                scrollParams.addRule(RelativeLayout.BELOW, Util.getViewIdentifier(mContext,"tp_alert_title_bar"));
	                scrollView.setLayoutParams(scrollParams);
		        }
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
        
        // A button gets its text and listener only when its text was set.
        if(leftButtonText != null){
        	leftButton.setText(leftButtonText);
    	    leftButton.setOnClickListener(leftClickListener == null ? defaultClickListener:leftClickListener);
        }
        
        if(rightButtonText != null){
        	rightButton.setText(rightButtonText);
    	    rightButton.setOnClickListener(rightClickListener == null ? defaultClickListener:rightClickListener);
        }
    }

	public void setServiceContact(String contact) {
		// A null or blank contact falls back to the stored message that PrefsStore seeds with a
		// default. This call also replaces PrefsStore's stored Context with this dialog's.
		if(contact == null || contact.trim().equals("")){
	    	serviceContact = PrefsStore.getInstance(mContext).getCommonMsgsPrefs().getString(PrefsStore.TP_MSG_COSTOM_SERVICE, "");
		}else{
			serviceContact = contact;
		}
	}
}
