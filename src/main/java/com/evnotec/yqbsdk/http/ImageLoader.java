/*
 * Decides where an image for a URL is stored and whether it must be fetched. The constructor picks
 * the directory, the file name and the per-URL lock. run either reports an existing file or
 * submits an ImageLoadTask to the image pool.
 */
package com.evnotec.yqbsdk.http;

import android.content.Context;
import android.os.Environment;

import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.StorageUtils;
import com.evnotec.yqbsdk.util.naming.FileNameGenerator;
import com.evnotec.yqbsdk.util.naming.Md5FileNameGenerator;

import java.io.File;

public class ImageLoader implements Runnable {

	private String fileName;
	private String url;
	private ImageLoadListener listener;
	private File fileDir;
	private Object lock;
	private AsyncHttpClient client;

	public ImageLoader(Context context, String url, ImageLoadListener listener) {
		this(context, url, listener, new Md5FileNameGenerator());
	}

	public ImageLoader(Context context, String url,
			ImageLoadListener listener, FileNameGenerator fileNameGenerator) {
		this.url = url;
		this.listener = listener;

		// The external Pictures directory is tried first; if it is unusable or cannot be created,
		// the cache directory is used, with external storage preferred.
		fileDir = StorageUtils.getExternalDir(context,
				Environment.DIRECTORY_PICTURES);
		if (fileDir == null) {
			fileDir = StorageUtils.getCacheDir(context, true);
		}
		fileName = fileNameGenerator.generate(url);

		client = AsyncHttpClient.getInstance();
		// Every ImageLoader for the same URL gets the same lock object, which the download task
		// reuses.
		lock = client.getFileLock(url);
	}

	@Override
	public void run() {
		synchronized (lock) {
			File file = new File(fileDir, fileName);
			if (file.exists() && listener.checkTaskFinished()) {
				LogUtils.d("image file already exist");
				listener.onLoadFinished(file);
			} else {
				// The lock is held only while submitting; the task takes the same lock again when
				// it runs on the image pool.
				client.submitImageTask(new ImageLoadTask(url, fileName, fileDir,
						listener, lock));
			}
		}
	}
}
