/*
 * Runs download requests one at a time on the IntentService worker thread, each naming a source
 * URI and a target path in its extras. downloadFile resolves the destination, holds a Wi-Fi lock,
 * opens the connection through HttpDownloadHelper and saves the body, with
 * DownloadProgressListener broadcasting byte counts as they arrive. Cancel intents are checked in
 * onStartCommand on the main thread before queuing, and they set volatile flags that the worker
 * reads. Each request ends with a downloaded, cancelled or error broadcast.
 */
package com.mivorio.dev137436.app339468;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads and caches remote content for later use.
 */
public class FileDownloader extends IntentService {
	/**
	 * Written by the worker thread and read by onStartCommand on the main thread, which compares
	 * it with a cancel request's URI.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	/**
	 * Replaced for each download so that onStartCommand and onDestroy can flag the transfer that
	 * is running.
	 */
	volatile DownloadProgressListener progressListener;

	/**
	 * Sums the byte counts passed to addBytes into totalBytes, and sends that total with every
	 * progress broadcast. onProgress stops broadcasting once cancelled is set and then returns
	 * true.
	 */
	private final class DownloadProgressListener implements HttpDownloadHelper.ProgressCallback {
		private String uri;
		private long totalBytes;
		volatile boolean cancelled;

		DownloadProgressListener(String uri) {
			this.uri = uri;
		}

		@Override
		public final void addBytes(long numBytes) {
			totalBytes += numBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled)
				broadcastProgress(uri, progressBytes, totalBytes);
			return cancelled;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the saved or already existing file. It returns null for a null argument or an
	 * IOException, and the IOException case also sends an error broadcast. It throws
	 * IllegalArgumentException if no file name can be found for a directory target.
	 */
	private File downloadFile(String uri, String filePath, String acceptHeader,
							  Collection<String> unacceptableTypes,
							  boolean overwrite) {
		if (uri == null || filePath == null)
			return null;

		File destination = new File(filePath);

		// A directory target gets a file name guessed from the URI with URLUtil.guessFileName.
		if (destination.isDirectory()) {
			String fileName = URLUtil.guessFileName(uri, null, null);

			if (fileName != null)
				destination = new File(destination, fileName);
			else
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}

		// With overwrite off, an existing file is returned without any network access, and
		// onHandleIntent still reports it as downloaded.
		if (!overwrite && destination.exists())
			return destination;

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
				WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// With reference counting off, the single release in finally undoes the acquire.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException uoe) {
					uoe.printStackTrace();
				}
			}


			String originalUri = uri;
			String finalFilePath = destination.getAbsolutePath();

			// Announces the resolved absolute path before any bytes arrive, so receivers learn the
			// guessed file name early.
			Intent intent = new Intent();
			intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FROM_URI, originalUri);
			intent.putExtra(EXTRA_TO_PATH, finalFilePath);

			sendBroadcast(intent);

			progressListener = new DownloadProgressListener(uri);
			// The local copy keeps this download on the same listener even if the field is
			// replaced later.
			DownloadProgressListener listener = progressListener;
			if (uri == null)
				throw new IllegalArgumentException("spec cannot be null");

			HttpURLConnection connection = HttpDownloadHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A content type found in the list closes the connection and throws
				// FileNotFoundException, which the IOException handler below turns into an error
				// broadcast and null.
				if (unacceptableTypes != null && HttpDownloadHelper.hasContentType(connection, unacceptableTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloadHelper.saveToFile(connection, destination, listener);
			}
		} catch (IOException ie) {
			ie.printStackTrace();
			broadcastError(uri, ie.getMessage());
			return null;
		} finally {
			// Releases only a held lock, because acquire may have thrown
			// UnsupportedOperationException.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return destination;
	}

	private void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);

		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Also stops progress broadcasts from a transfer that is still running when the service is
		// torn down.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel ends only the download it was sent for.
		cancelled = false;
		// Stored in the field so that a cancel arriving on the main thread can match this
		// download.
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);

		String filePath = intent.getStringExtra(EXTRA_TO_PATH);

		String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Existing files are overwritten unless the sender turns this off.
		boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

		if (currentUri != null && filePath != null) {
			File downloadedFile = downloadFile(currentUri, filePath,
					acceptHeader, unacceptableMimeTypes, overwrite);

			// Checked first, so a download cancelled mid-transfer reports as cancelled even when a
			// file was returned.
			if (cancelled) {
				broadcastCancelled(currentUri);
			}
			else if (downloadedFile != null) {
				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				broadcastFinished(currentUri, downloadedFile.getAbsolutePath(), autoPlay);
			}
		} else if (!ACTION_CANCEL.equals(intent.getAction())) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A null URI cancels whatever is running. An empty string matches nothing. With
				// currentUri "a", a cancel for "a" takes effect and a cancel for "b" is ignored.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri))) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(currentUri);
				}
			}
		}
		// The intent is always passed on, cancel or not, so a worker-side onHandleIntent call
		// follows.
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app339468.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app339468.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app339468.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app339468.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app339468.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app339468.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app339468.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app339468.extra.TOTAL_BYTES";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app339468.extra.AUTOPLAY";

	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app339468.FileDownloader.action.CANCEL";

	public static final String BROADCAST_PROGRESS =
			"com.mivorio.dev137436.app339468.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADING =
			"com.mivorio.dev137436.app339468.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
			"com.mivorio.dev137436.app339468.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev137436.app339468.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED =
			"com.mivorio.dev137436.app339468.FileDownloader.broadcast.CANCELLED";

	private void broadcastFinished(String uri, String path, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, path);
		intent.putExtra(FileDownloader.EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}

	private void broadcastProgress(String uri, long progressBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}
}
