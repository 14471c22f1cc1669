/*
 * Shows a waiting dialog with one line of text, creating it lazily on the first show and reusing
 * it afterwards.
 */
package com.evnotec.yqbsdk.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotec.yqbsdk.util.Resources;

/*
 * 请等等
 */

public class WaitView {
	public CustomDialog waitPop;
	/**
	 * Decides whether the back key cancels the dialog; touching outside never does.
	 */
	private boolean cancelAble = true;
	private TextView textView;
	private Context context;

	public WaitView(Context context, boolean canceleAble) {
		this.context = context;
		cancelAble = canceleAble;
	}

	public void createWaitPop() {
		waitPop = new CustomDialog(context,Resources.getResourceId(
		context,"style","com_evnotec_yqbsdk_popup"));
		// 设置点击屏幕Dialog不消失
		waitPop.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout) inflater.inflate(Resources
				.getResourceId(context, "layout",
						"com_evnotec_yqbsdk_waitview"), null);
		textView = (TextView) layout.findViewById(Resources.getResourceId(
				context, "id", "textView"));

		waitPop.setContentView(layout);
		if (cancelAble) {
			waitPop.setCancelable(true);
		} else {
			waitPop.setCancelable(false);
		}

		waitPop.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

			}
		});

		waitPop.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

			}
		});

	}

	public void showWaitPop(String content) {
		if (waitPop == null) {
			createWaitPop();
		}
		// Text is only updated while the dialog is hidden, so a second call while it is showing
		// keeps the first text.
		if (!waitPop.isShowing()) {
			textView.setText(content);
			waitPop.show();
		}
	}

	public void showWaitPop() {
		showWaitPop("");
	}

	/**
	 * Does nothing before the first show; exceptions from dismissing are printed, not thrown.
	 */
	public void dismiss() {
		if (waitPop != null && waitPop.isShowing()) {
			try {
				waitPop.dismiss();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
