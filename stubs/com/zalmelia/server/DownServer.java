// Stand-in for the server app (package com.zalmelia.server, a separate program): the binder of its
// DownService, a small download server. Each call comes as two strings, the call and its parameter,
// and is answered with one; an unknown call is answered with "".
package com.zalmelia.server;

import android.os.Binder;
import android.os.Environment;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class DownServer extends Binder {
    private final Map<Integer, Down> downs = new TreeMap<Integer, Down>();
    private int lastKey = 0;
    private File storage = Environment.getExternalStorageDirectory();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        reply.writeString(call(data.readString(), data.readString()));
        return true;
    }

    private synchronized String call(String call, String param) {
        if (call.equals("newdown")) {
            Down down = new Down(++lastKey, param);
            downs.put(down.key, down);
            down.start();
            return Integer.toString(down.key);
        } else if (call.equals("downsetstorage")) {
            storage = new File(param);
            return storage.isDirectory() || storage.mkdirs() ? "ok" : "";
        } else if (call.equals("getCount")) {
            return Integer.toString(downs.size());
        } else if (call.equals("downUnfinished")) {
            return list(false);
        } else if (call.equals("downerrinfo")) {
            return list(true);
        } else if (!call.matches("downstart|downstop|downdele")) {
            return "";
        }
        Down down = downs.get(Integer.valueOf(param));
        if (down == null)
            return "";
        if (call.equals("downstart")) {
            down.start();
        } else {
            down.stop();
            if (call.equals("downdele")) {
                downs.remove(down.key);
                down.file.delete();
            }
        }
        return "ok";
    }

    /** The unfinished downloads, or the failed ones with their error. */
    private String list(boolean failed) {
        StringBuilder sb = new StringBuilder();
        for (Down d : downs.values()) {
            if (failed ? d.error.isEmpty() : d.done)
                continue;
            sb.append(sb.length() == 0 ? "{" : ",{").append("'key':").append(d.key).append(",'url':'").append(d.url);
            if (failed)
                sb.append("','error':'").append(d.error).append("'}");
            else
                sb.append("','size':").append(d.size).append(",'down':").append(d.down)
                  .append(",'running':").append(d.thread != null).append('}');
        }
        return "[" + sb + "]";
    }

    private class Down implements Runnable {
        final int key;
        final String url;
        final File file;
        volatile Thread thread = null;
        volatile boolean done = false;
        volatile long size = -1, down = 0;
        volatile String error = "";

        Down(int key, String url) {
            this.key = key;
            this.url = url;
            file = new File(storage, key + "_" + url.substring(url.lastIndexOf('/') + 1));
        }

        void start() {
            if (thread == null && !done) {
                down = 0;
                thread = new Thread(this);
                thread.start();
            }
        }

        void stop() {
            thread = null;
        }

        public void run() {
            synchronized (this) {  // one run at a time writes the file; a stopped one leaves it alone
                Thread self = Thread.currentThread();
                if (thread != self)
                    return;
                String failure = "";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        size = conn.getContentLength();
                        byte[] buf = new byte[8192];
                        long got = 0;
                        for (int n; thread == self && (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            got += n;
                            if (thread == self)
                                down = got;
                        }
                    }
                } catch (IOException e) {
                    failure = e.toString();
                }
                synchronized (DownServer.this) {
                    if (thread == self) {
                        done = failure.isEmpty();
                        error = failure;
                        thread = null;
                    }
                }
            }
        }
    }
}
