/*
 * Shows a web page's fullscreen video inside the activity's layout. onShowCustomView takes the
 * WebView out of its parent and puts the video view there at full size, plus, for a nonzero
 * activity type, an overlay button that calls the page's gotoMoreInfo script. onHideCustomView
 * reverses the swap, and onBackPressed uses it to leave fullscreen before the activity may close.
 * myView and myCallback record the shown view, and a second show request is refused while one is
 * active.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evnotec.yqbsdk.util.DisplayUtil;
import com.evnotec.yqbsdk.util.Resources;

/**
 * WebChromeClient
 */
public class WebChromClient extends WebChromeClient {

	private View myView;
	private CustomViewCallback myCallback;
	private WebView webView;

	private boolean isVideoFullscreen;

	private YqbActivity activity;

	/**
	 * The activity must be a YqbActivity, since its type field picks the overlay; any other
	 * Activity makes this cast throw.
	 */
	public WebChromClient(WebView webView, Activity activity) {
		this.webView = webView;
		this.activity = (YqbActivity)activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {

		if (myCallback == null) {

			FrameLayout videoView = (FrameLayout) view;
			for (int i = 0; i < videoView.getChildCount(); i++) {
				Log.i("WebChromClient", videoView.getChildAt(i).getClass().getName());
			}

			// The video takes the WebView's place in the same parent; the centering and alignment
			// rules only apply if that parent is a RelativeLayout.
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);

			RelativeLayout.LayoutParams paramsCover = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			paramsCover.addRule(RelativeLayout.CENTER_IN_PARENT);
			view.setBackgroundColor(Color.BLACK);
			parent.addView(view, paramsCover);

			if(activity.type != 0){
				ImageButton buyBtn = new ImageButton(activity);
				buyBtn.setBackgroundColor(Color.TRANSPARENT);

				// Type 1 shows the speoffer image, and any other nonzero type shows the moreinfo
				// image.
				buyBtn.setImageResource(activity.type == 1 ? Resources.getResourceId(activity, "drawable", "com_evnotec_yqbsdk_speoffer") : Resources.getResourceId(activity, "drawable", "com_evnotec_yqbsdk_moreinfo"));
				int padding = DisplayUtil.dip2px(activity, 10.0F);
				buyBtn.setPadding(padding, padding, padding, padding);
				buyBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The try/catch in the script keeps a page without gotoMoreInfo from
						// raising a script error.
						webView.loadUrl("javascript:try{gotoMoreInfo();}catch(e){}");
					}
				});

				RelativeLayout.LayoutParams paramsBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// Landscape puts the button 20dp below the top, twice the 10dp padding; portrait
				// puts it a quarter of the parent height down, e.g. 400px in a 1600px parent.
				if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					paramsBtn.topMargin = padding * 2;
				}else{
					paramsBtn.topMargin = parent.getHeight() / 4;
				}

				parent.addView(buyBtn, paramsBtn);
			}

			myView = view;
			myCallback = callback;
			isVideoFullscreen = true;

		} else {
			// A view is shown already: it is hidden, and the new one is refused.
			onHideCustomView();
			callback.onCustomViewHidden();
		}

	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation,   CustomViewCallback callback) {
		// This overload goes to the platform default, so none of the swapping above happens for
		// it.
		super.onShowCustomView(view, requestedOrientation, callback);
	}

	@Override
	public void onHideCustomView() {

		if (myView != null) {

			if (myCallback != null) {
				// Clearing myCallback lets the next onShowCustomView be accepted.
				myCallback.onCustomViewHidden();
				myCallback = null;
			}

			// removeAllViews clears the video, the overlay button and any other child of that
			// parent before the WebView is put back.
			ViewGroup parent = (ViewGroup) myView.getParent();
			parent.removeAllViews();
			parent.addView(webView);
			myView = null;
			isVideoFullscreen = false;
		}
	}

	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,   WebStorage.QuotaUpdater quotaUpdater) {
		// Grants twice the space needed, e.g. 5 MB needed gives a 10 MB quota.
		quotaUpdater.updateQuota(spaceNeeded * 2);
	}

	public boolean isFullScreen() {
		return isVideoFullscreen;
	}

	/**
	 * 
	 * @return whether quit activity
	 */
	public boolean onBackPressed() {
		// Returns true to let the caller close the activity; while video is fullscreen it only
		// leaves fullscreen and returns false.
		boolean quit = true;
		if (isVideoFullscreen) {
			onHideCustomView();
			quit = false;
		}
		return quit;
	}
}
