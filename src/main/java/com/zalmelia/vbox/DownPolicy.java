/*
 * Forwards each user download command to the matching Remotedown call and returns its answer
 * unchanged. start() runs a thread that logs remote.serverheart() every 5 seconds until stop() is
 * called.
 */
package com.zalmelia.vbox;

import android.util.Log;

/** Passes the user's download commands to the server and keeps a heartbeat with it. */
public class DownPolicy {
	private static final String LOG_TAG = "com.zalmelia.vbox";
	private static final int HEART_INTERVAL = 5000;
	private final Remotedown remote;
	private volatile Thread heart = null;

	public DownPolicy(Remotedown remote) {
		this.remote = remote;
	}

	public void start() {
		heart = new Thread() {
			public void run() {
				// The loop runs only while this thread is the one held in heart. stop() clears
				// heart and interrupts the sleep; a later start() replaces heart, which ends this
				// loop after its current sleep.
				while (heart == this) {
					Log.v(LOG_TAG, "server heart:" + remote.serverheart());
					try {
						Thread.sleep(HEART_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		heart.start();
	}

	public void stop() {
		Thread t = heart;
		heart = null;
		if (t != null)
			t.interrupt();
	}

	public String usernewdown(String data) {
		return remote.newdown(data);
	}

	public String userresume(int key) {
		return remote.downstart(key);
	}

	public String userstop(int key) {
		return remote.downstop(key);
	}

	public String userdownlist() {
		return remote.downUnfinished();
	}

	public String userdownnoti() {
		return remote.downerrinfo();
	}

	public String userdowndele(int key) {
		return remote.downdele(key);
	}

	public String userdownsetstorage(String path) {
		return remote.downsetstorage(path);
	}
}
