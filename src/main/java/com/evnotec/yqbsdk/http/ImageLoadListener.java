package com.evnotec.yqbsdk.http;

import java.io.File;

public interface ImageLoadListener {

	/**
	 * @return true if an image file already on disk may be used as it is
	 */
	public boolean checkTaskFinished();

	public void onLoadFinished(File imgFile);

	public void onLoadFailed(File imgFile);
}
