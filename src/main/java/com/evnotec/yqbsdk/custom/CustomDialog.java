/*
 * Builds themed dialogs from one shared layout whose title, message, buttons and content area are
 * filled from values gathered by a fluent Builder. The setters only store text and listeners.
 * create inflates the layout, looks up every resource by name through Resources.getResourceId, and
 * picks a two-button or single-button arrangement. It returns a CustomDialog whose show logs
 * exceptions rather than throwing them.
 */
package com.evnotec.yqbsdk.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.Resources;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Any exception from the platform show is printed and logged instead of reaching the caller,
	 * so the dialog may stay hidden with no error.
	 */
	@Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
			LogUtils.i(" 对话框 弹出失败 异常");
        }
    }

	
	/**
	 * Each setter returns this for chaining; a later call replaces the earlier value, and nothing
	 * is read until create.
	 */
	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private View contentView;

		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnCancelListener onCancelListener;

		public Builder(Context context) {
			this.context = context;
		}
		

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}
		
		public Builder setMessage(CharSequence message) {
			this.message = (String) message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}
		
		public Builder setTitle(CharSequence title) {
			this.title = (String) title;
			return this;
		}
		
		/**
		 * Resource-id overloads resolve the text at once with the builder's context.
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = String.valueOf(context.getText(positiveButtonText));
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}
		
		public Builder setPositiveButton(CharSequence positiveButtonText,
				DialogInterface.OnClickListener listener) {
			// String.valueOf turns a null CharSequence into the text "null", so this overload
			// always sets some button text.
			this.positiveButtonText = String.valueOf(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = String.valueOf(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = String.valueOf(context.getText(negativeButtonText));
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}
		
		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
			return this;
		}
		
		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int dialogId = Resources.getResourceId(context, "style",
							"com_evnotec_yqbsdk_dialog");
			final CustomDialog dialog = new CustomDialog(context,dialogId);
			View layout = inflater.inflate(Resources.getResourceId(
							context, "layout",
							"com_evnotec_yqbsdk_custom_dialog"), null);
			Button negativeButton =  (Button) layout.findViewById(
					Resources.getResourceId(context, "id", "negativeButton"));
	        Button positiveButton =  (Button) layout.findViewById(
	        		Resources.getResourceId(context, "id", "positiveButton"));
	        Button singleButton = (Button) layout.findViewById(
	        		Resources.getResourceId(context, "id", "singleButton"));
			// With both texts set, the negative and positive buttons are used. Otherwise
			// singleButton is made visible with whichever text exists, negative first; if neither
			// is set, it keeps the layout's own text and gets no handler.
			if (negativeButtonText != null && positiveButtonText != null) {
				negativeButton.setText(negativeButtonText);
				// Without a listener no click handler is attached, so the button neither calls
				// back nor dismisses the dialog.
				if(negativeButtonClickListener != null){
					negativeButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
							// Dismissed after the callback, so the listener still sees the dialog
							// showing.
							dialog.dismiss();
						}
					});
				}
				positiveButton.setText(positiveButtonText);
				if(positiveButtonClickListener != null){
					positiveButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						}
					});
				}
			} else {
				singleButton.setVisibility(View.VISIBLE);
				if (negativeButtonText != null) {
					singleButton.setText(negativeButtonText);
					if(negativeButtonClickListener != null){
						singleButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								negativeButtonClickListener.onClick(dialog,
										DialogInterface.BUTTON_NEGATIVE);
								dialog.dismiss();
							}
						});
					}

				}
				
				else if (positiveButtonText != null) {
					singleButton.setText(positiveButtonText);
					if(positiveButtonClickListener != null){
						singleButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								positiveButtonClickListener.onClick(dialog,
										DialogInterface.BUTTON_POSITIVE);
								dialog.dismiss();
							}
						});
					}

				}
			}
			
			// Without a title, the title view keeps the visibility set in the layout.
			if(title != null){
		        TextView tv_title = (TextView) layout.findViewById(
		        		Resources.getResourceId(context, "id", "text_title"));
				tv_title.setVisibility(View.VISIBLE);
				tv_title.setText(title);
			}else{
				LogUtils.i("没有标题");
			}
			
			//主要显示提示信息
			if(message != null){
				TextView messageTextView = (TextView) layout.findViewById(
						Resources.getResourceId(context,"id","message"));
				messageTextView.setText(message);
			}else{
				LogUtils.i("message为空");
			}

			// A supplied view replaces every child of the content container, filling its width and
			// wrapping its height.
			if (contentView != null) {
				// 判断是否设置内容
				int contentId = Resources.getResourceId(context,
						"id", "content");
				LinearLayout layout_content = (LinearLayout) layout
						.findViewById(contentId);
				layout_content.removeAllViews();
				layout_content.addView(contentView,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				LogUtils.i("contentView为空 使用默认布局");
			}
			if(onCancelListener != null){
				dialog.setOnCancelListener(onCancelListener);
			}
			// Set last, after every view inside layout is configured.
			dialog.setContentView(layout);
			
			return dialog;

		}

	}
}
