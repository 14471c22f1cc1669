/*
 * Starts app downloads through the system DownloadManager and opens them when they finish.
 * download looks up the url's earlier id in DownloadDao and checks DownloadManager's status for
 * it. Depending on that status it opens the file, leaves a running download alone, or enqueues a
 * new download and records its id. A completion receiver registered in the constructor opens any
 * finished download the dao reports as the SDK's. onDestroy unregisters that receiver from the
 * activity.
 */
package com.evnotec.yqbsdk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.evnotec.yqbsdk.dao.DownloadDao;
import com.evnotec.yqbsdk.dao.DownloadInfo;
import com.evnotec.yqbsdk.util.LogUtils;

/**
 * Downloads the wall's apps with Android's DownloadManager, keeps url -> download id in the
 * downloadInfo table, and opens a finished download that is the SDK's.
 */
public class Downloader {

	private YqbActivity activity;
	private DownloadManager downloadManager;
	private DownloadDao downloadDao;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id is -1 when the broadcast carries none. Only ids the dao reports as the SDK's
			// are opened; other downloads are ignored.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadDao.isSdkDownload(downloadId)) {
				open(downloadId);
			}
		}
	};

	public Downloader(YqbActivity activity) {
		this.activity = activity;
		downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadDao = new DownloadDao(activity);
		activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * A url downloaded before is opened, one still downloading is left alone, any other is
	 * enqueued and recorded.
	 * 
	 * @param fileName null takes the name from the url
	 */
	public void download(String url, String fileName) {
		// -1 means no download is recorded for this url.
		long downloadId = downloadDao.getDownloadId(url);
		if (downloadId != -1) {
			int status = getStatus(downloadId);
			// A pending, running or paused download is left alone. A failed one, or one
			// DownloadManager no longer knows (-1), falls through and is enqueued again.
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				open(downloadId);
				return;
			} else if (status != -1 && status != DownloadManager.STATUS_FAILED) {
				LogUtils.d("already downloading:" + url);
				return;
			}
		}
		if (fileName == null) {
			// guessFileName takes the name from the url's last path segment, so a url ending in
			// game.apk gives game.apk.
			fileName = URLUtil.guessFileName(url, null, null);
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(fileName);
		// The notification shows during the download and stays after it completes.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		downloadId = downloadManager.enqueue(request);
		// The new id is recorded so a later download of the same url, and the completion receiver,
		// can find it.
		downloadDao.saveURL(new DownloadInfo(url, downloadId));
	}

	/** @return the download's status, -1 when DownloadManager no longer has it */
	private int getStatus(long downloadId) {
		int status = -1;
		// Queries by id. A cursor with no rows leaves status at -1.
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
			cursor.close();
		}
		return status;
	}

	private void open(long downloadId) {
		String localUri = null;
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		if (cursor != null) {
			// Only a successful download has a local file to open. Otherwise localUri stays null
			// and nothing is started.
			if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
				localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			}
			cursor.close();
		}
		if (localUri != null) {
			// The MIME type comes from the file's extension. An unknown extension gives null, and
			// the intent then carries no type.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(localUri));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(localUri), mimeType);
			// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the file's uri.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		}
	}

	public void onDestroy() {
		activity.unregisterReceiver(receiver);
	}
}
