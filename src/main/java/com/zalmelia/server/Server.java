package com.zalmelia.server;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** The client of the server app (package com.zalmelia.server): binds its service and passes calls to it. */
public class Server {
	public static Activity activity_main = null;
	private volatile IBinder binder = null;

	private final ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = service;
		}

		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	public Server() {
		Intent intent = new Intent().setClassName("com.zalmelia.server", "com.zalmelia.server.DownService");
		activity_main.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/** Sends the call and its parameters to the server; its answer, or "" while nothing is bound. */
	public String callServer(String call, String params) {
		IBinder b = binder;
		if (b == null)
			return "";
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeString(call);
			data.writeString(params);
			b.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			String ret = reply.readString();
			return ret == null ? "" : ret;
		} catch (RemoteException e) {
			return "";
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public void unbindServer() {
		activity_main.unbindService(conn);
		binder = null;
	}
}
