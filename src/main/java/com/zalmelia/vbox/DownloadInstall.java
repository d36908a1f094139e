/*
 * Fetches a package from a URL on a background thread into vbox_install.apk on external storage,
 * with progress readable through the volatile totalSize and downSize. downloaded is set only after
 * the file has closed without error. GetInstallIntent gives a package-installer view intent only
 * after that, null before; delTmpInstall removes the file.
 */
package com.zalmelia.vbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads an app's package to the temporary install file on the SD card and gives the installer for it. */
public class DownloadInstall {
	private static final String LOG_TAG = "com.zalmelia.vbox";
	private final File tmpInstall = new File(Environment.getExternalStorageDirectory(), "vbox_install.apk");
	private volatile long totalSize = 0;
	private volatile long downSize = 0;
	private volatile boolean downloaded = false;

	public void getFile(final String url) {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmpInstall)) {
						// getContentLength gives -1 when the server sends no length, so totalSize
						// then stays -1.
						totalSize = conn.getContentLength();
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0; downSize += n)
							out.write(buf, 0, n);
					}
					// Set only after try-with-resources has closed both streams, so a reader that
					// sees true finds the whole file. An IOException leaves it false.
					downloaded = true;
				} catch (IOException e) {
					Log.e(LOG_TAG, "download " + url + ": " + e);
				}
			}
		}.start();
	}

	public boolean IsDownloaded() {
		return downloaded;
	}

	public long GetTotalSize() {
		return totalSize;
	}

	public long GetDownSize() {
		return downSize;
	}

	public Intent GetInstallIntent() {
		if (!downloaded)
			return null;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(tmpInstall), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	public void delTmpInstall() {
		tmpInstall.delete();
	}
}
