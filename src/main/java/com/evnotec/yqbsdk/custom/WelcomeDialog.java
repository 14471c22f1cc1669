/*
 * Builds a dialog from an inflated welcome layout. The nested Builder collects an optional content
 * view, a positive button text and listener, a close-button flag and listener, and a cancelable
 * flag; nothing is read until create() runs. create() then inflates the layout, wires both buttons
 * and places the content view in the layout's center container. It returns a CustomDialog styled
 * by a style looked up by name, so every setter must be called before create() for its value to
 * take effect. The WelcomeDialog constructors only forward to Dialog.
 */
package com.evnotec.yqbsdk.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evnotec.yqbsdk.util.Resources;

public class WelcomeDialog extends Dialog {

	public WelcomeDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public WelcomeDialog(Context context, int theme) {
		super(context, theme);
	}

	public WelcomeDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		
		private View contentView;
		private String positiveButtonText;
		private boolean closeButton;
        private boolean cancelable;
        private View.OnClickListener closeListener;
        /**
         * This is DialogInterface.OnClickListener, inherited as a member type because Dialog
         * implements DialogInterface.
         */
        OnClickListener positiveButtonClickListener;

		public Builder(Context context) {
            // Cancelable defaults to true, so the back key closes the dialog unless
            // setCancelable(false) is called.
            this.cancelable = true;
			this.context = context;
		}
		
		public Builder setContentView(View contentView) {
			this.contentView = contentView;
			return this;
		}
		
        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            // The string resource is resolved now and turned into a plain String, so any styling
            // spans in it are lost.
            this.positiveButtonText = String.valueOf(context.getText(positiveButtonText));
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence positiveButtonText,
                OnClickListener listener) {
            // String.valueOf(Object) is chosen here, so a null argument is stored as the text
            // "null", while the String overload stores null and leaves the button untouched.
            this.positiveButtonText = String.valueOf(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }
        
        public Builder setCloseButton(boolean closeButton,View.OnClickListener listener){
        	this.closeButton = closeButton;
        	this.closeListener = listener;
        	return this; 
        }
        
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
        
		public CustomDialog create() {
            LayoutInflater inflater = LayoutInflater.from(context);
            int styleId = Resources.getResourceId(context, "style", "com_evnotec_yqbsdk_dialog");
            final CustomDialog dialog = new CustomDialog(context, styleId);
            // Taps outside never close the dialog, whatever the cancelable flag says.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(cancelable);
            RelativeLayout layout = (RelativeLayout)inflater.inflate(Resources.getResourceId(context, "layout", "com_evnotec_yqbsdk_welcome_dialog"), null);
            int positiveButtonId = Resources.getResourceId(context, "id", "positiveButton");
            int closeButtonId = Resources.getResourceId(context, "id", "closeButton");
            Button positiveButton = (Button) layout.findViewById(positiveButtonId);
        	ImageButton closeButton = (ImageButton) layout.findViewById(closeButtonId);
            // Without text the positive button keeps the layout's own label and gets no click
            // handler, even if a listener was given.
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    positiveButton.setOnClickListener(
                    		new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									// The listener receives this dialog and BUTTON_POSITIVE while
									// it is still showing; dismissal only follows after the
									// listener returns.
									positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                    dialog.dismiss();
								}
                    });
                }
            }
            // When the flag is false the button's visibility is left as the layout defines it;
            // when true but the listener is null, it is shown with no click handler.
            if(this.closeButton){
            	closeButton.setVisibility(View.VISIBLE);
            	if(closeListener !=  null){
            		// As with the positive button, the listener runs first, then the dialog is
            		// dismissed.
            		closeButton.setOnClickListener(new View.OnClickListener(){
            			@Override
            			public void onClick(View v) {
            				closeListener.onClick(v);
            				dialog.dismiss();
            			}
            		});
            	}
            }
            
            if (this.contentView != null) {
                int id = Resources.getResourceId(context, "id", "layout_center");
                LinearLayout layout_center = (LinearLayout) layout.findViewById(id);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The content view fills the container's width and wraps its own height.
                layout_center.addView(contentView, params);
            }
            dialog.setContentView(layout);
            return dialog;
		}
	}
}
