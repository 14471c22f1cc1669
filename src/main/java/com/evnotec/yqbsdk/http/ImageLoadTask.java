/*
 * Downloads one image to a temporary file, copies it to its final name and tells the listener the
 * outcome. All of this runs under the per-URL lock shared with ImageLoader, so only one load of a
 * URL touches the files at a time.
 */
package com.evnotec.yqbsdk.http;

import com.evnotec.yqbsdk.util.FileUtils;
import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.naming.FileNameGenerator;
import com.evnotec.yqbsdk.util.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;

public class ImageLoadTask implements Runnable {

	private String url;
	private String fileName;
	private ImageLoadListener listener;
	private File fileDir;
	private Object lock;
	private FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
	private static final String CACHE_SYMBOL = "_tmp";

	public ImageLoadTask(String url, String fileName, File fileDir,
			ImageLoadListener listener, Object lock) {
		this.url = url;
		this.fileName = fileName;
		this.fileDir = fileDir;
		this.listener = listener;
		this.lock = lock;
	}

	@Override
	public void run() {
		synchronized (lock) {
			File file = new File(fileDir, fileName);
			// An existing file is reused only if the listener also reports the task finished;
			// otherwise the image is downloaded again.
			if (file.exists() && listener.checkTaskFinished()) {
				LogUtils.d("image file is downloaded");
				listener.onLoadFinished(file);
			} else {
				LogUtils.d("start to download image file");
				// The temporary name comes from Md5FileNameGenerator applied to the URL plus
				// "_tmp", whatever generator named the final file.
				String cacheFileName = fileNameGenerator.generate(url
						+ CACHE_SYMBOL);
				File cacheFile = new File(fileDir, cacheFileName);
				boolean success = false;
				try {
					FileUtils.write2SDFromHttp(cacheFile, url);
					success = true;
				} catch (IOException e) {

				}
				if (success) {
					try {
						FileUtils.copyfile(cacheFile, file, true);
					} catch (IOException e) {
						// Removing the partial file keeps later runs from reporting it as
						// finished.
						file.delete();
						success = false;
					}
				}
				// The temporary file is removed after success and failure alike.
				cacheFile.delete();
				if (success) {
					listener.onLoadFinished(file);
				} else {
					listener.onLoadFailed(file);
				}
			}
		}
	}
}
