/*
 * Wraps a non-cancelable welcome dialog, with one positive button and a banner layout as its
 * content, built once in the constructor and then only shown or dismissed.
 */
package com.evnotec.yqbsdk.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evnotec.yqbsdk.util.Resources;

public class BannerWindow {
	public CustomDialog dialog;
	private DialogInterface.OnClickListener positiveListener;
	private Context context;

	public BannerWindow(Context context) {
		this.context = context;
		createDialog();
	}
		

	private void createDialog() {
		WelcomeDialog.Builder builder = new WelcomeDialog.Builder(context);
		builder.setCancelable(false);
		builder.setPositiveButton(
				Resources.getResourceId(context, "string",
						"com_evnotec_yqbsdk_welcome_button"), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Read at click time, so setPositiveListener may be called after
								// construction; without a listener the click does nothing here.
								if (positiveListener != null) {
									positiveListener.onClick(dialog, which);
								}
							}
						});
		

		LayoutInflater inflater = LayoutInflater.from(context);
		//提供默认布局
		LinearLayout contentView = 
				(LinearLayout) inflater
						.inflate(Resources.getResourceId(context, "layout",
								"com_evnotec_yqbsdk_content_banner"), null);
		builder.setContentView(contentView);

		dialog = builder.create();

	}

	public void setPositiveListener(DialogInterface.OnClickListener l) {
		this.positiveListener = l;
	}

	/**
	 * show and dismiss both check isShowing, so repeated calls leave the dialog's state unchanged.
	 */
	public void show() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
