/*
 * Creates a non-cancelable welcome dialog once per instance through WelcomeDialog.Builder, showing
 * each message from WelcomeInfo as its own text row above a check box. The close and positive
 * buttons each call the externally set listener, if any. If the box is checked, they then mark the
 * welcome as hidden and save that through WelcomeInfo, and the builder dismisses the dialog
 * afterward. Both listeners are read at click time, so they may be set after construction.
 */
package com.evnotec.yqbsdk.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotec.yqbsdk.dao.WelcomeInfo;
import com.evnotec.yqbsdk.util.Resources;

public class WelcomeWindow {
	public CustomDialog dialog;
	private Context context;
	private DialogInterface.OnClickListener positiveListener;
	private CheckBox checkBox;
	private WelcomeInfo welcomeInfo;
	private View.OnClickListener closeListener;
	
	public WelcomeWindow(Context context) {
		this.context = context;
		this.createDialog();
	}
	
	private void createDialog() {
		WelcomeDialog.Builder builder = new WelcomeDialog.Builder(context);
		builder.setCancelable(false);
		builder.setCloseButton(true, new View.OnClickListener() {
			public void onClick(View v) {
				if(closeListener!=null){
					closeListener.onClick(v);
				}
				// checkBox and welcomeInfo are assigned further down in createDialog, but this
				// code runs only on a click, after both exist.
				if(checkBox.isChecked()){
					welcomeInfo.setWelcomeHide(true);
					welcomeInfo.save(context);
				}
			}
		});
		builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_welcome_button"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(positiveListener!=null){
					positiveListener.onClick(dialog, which);
				}
				if(checkBox.isChecked()){
					welcomeInfo.setWelcomeHide(true);
					welcomeInfo.save(context);
				}
			}
		});
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout contentView = (LinearLayout)inflater.inflate(Resources.getResourceId(context, "layout", "com_evnotec_yqbsdk_content_welcome"), null);
		LinearLayout layout_text = (LinearLayout) contentView.findViewById(Resources.getResourceId(context, "id", "layout_text"));
		this.checkBox = (CheckBox) contentView.findViewById(Resources.getResourceId(context, "id", "checkBox"));
		welcomeInfo = new WelcomeInfo(context);
		String[] msg = welcomeInfo.getWelcomeMsg();
		// One inflated TextView is added per message, in array order; an empty array leaves only
		// the check box.
		for (int i = 0; i < msg.length; i++) {
			TextView textView = (TextView) inflater.inflate(Resources.getResourceId(context, "layout", "com_evnotec_yqbsdk_content_welcometext"), null);
			textView.setText(msg[i]);
			layout_text.addView(textView);
		}
		builder.setContentView(contentView);
		dialog = builder.create();
	}
	
	public void setCloseListener(View.OnClickListener listener) {
		this.closeListener = listener;
	}
	
	public void setPositiveListener(DialogInterface.OnClickListener listener) {
		this.positiveListener = listener;
	}

	public void show() {
		// The isShowing guards make repeated show() or dismiss() calls no-ops.
		if(!dialog.isShowing())
			dialog.show();
	}
	
	public void dismiss() {
		if(dialog.isShowing())
			dialog.dismiss();
	}
}
