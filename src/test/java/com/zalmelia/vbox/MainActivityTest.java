/*
 * Starts MainActivity under Robolectric as a launcher would, once setUp has prepared the host: a
 * mounted SD card, the server app installed with the DownServer stub bound as its service, the
 * phone-state permission, and a local HTTP server that serves a 20000-byte package and a slow file
 * held back by a latch. Each test calls NativePlugin through the page's JavaScript bridge and
 * checks the "status:message" text it answers. waitFor idles the main looper between polls, so
 * work that the activity's threads post to it gets done. tearDown destroys the activity, frees the
 * slow handler and waits until no MainActivity.myThread is left running.
 */
package com.zalmelia.vbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalmelia.server.DownServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Each job of the page's NativePlugin, asked through the bridge of MainActivity started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SERVER = "com.zalmelia.server";
    /**
     * Must name the component that Server binds with setClassName, or Robolectric hands it no
     * binder and every server call fails.
     */
    private static final ComponentName SERVICE = new ComponentName(SERVER, SERVER + ".DownService");
    /**
     * Both contexts send it with a Content-Length of 20000, so a finished download reports 20000
     * of 20000 bytes.
     */
    private static final byte[] APK = new byte[20000];
    static {
        APK[7] = 42;  // not all zeros, so a wrong copy shows
    }
    /**
     * Holds back all but the first 10 bytes of /slow.zip. It is opened in
     * downCommandsReachTheServer and again in tearDown, so no handler waits out its 10 seconds
     * after a test ends.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer http;
    private String base;
    private File sd;
    private ActivityController<MainActivity> controller;
    private DroidGap.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // the host's part: an SD card, the server app installed with its service bound, phone state allowed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Read after the state is set to mounted. Files the tests expect on the SD card are looked
        // up under this folder.
        sd = Environment.getExternalStorageDirectory();
        install(SERVER);
        // Server builds an intent naming the same component, so its bindService receives this
        // DownServer in onServiceConnected and callServer reaches the stub's onTransact.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(SERVICE), SERVICE, new DownServer());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Port 0 lets the system pick a free port; base reads it back once the server has started.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without a pool, a /slow.zip handler blocked on the gate would stall every later request,
        // such as the 404 for /missing.apk.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, APK.length);
            ex.getResponseBody().write(APK);
            ex.close();
        });
        http.createContext("/slow.zip", ex -> {  // sends the rest once the gate opens
            ex.sendResponseHeaders(200, APK.length);
            // The flush puts the first 10 bytes on the wire, so the download is under way, with
            // its size known, while the test stops and resumes it.
            ex.getResponseBody().write(APK, 0, 10);
            ex.getResponseBody().flush();
            try {
                slowGate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ex.getResponseBody().write(APK, 10, APK.length - 10);
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Comes last, so the activity's onCreate already sees the SD card, the bound service and
        // the HTTP server.
        start();
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test has destroyed the activity itself, so it is not destroyed twice.
        if (controller != null)
            controller.destroy();
        slowGate.countDown();
        http.stop(0);
        waitFor(() -> monitors() == 0);  // no monitor thread takes the next test's flags
    }

    private void start() {
        // setup() takes the activity through create, start and resume. The idle then runs what
        // those steps posted before the bridge is read from appView.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The interface that DroidGap registered under "_cordovaNative", the same object the
        // page's JavaScript calls.
        bridge = (DroidGap.Bridge) shadowOf(controller.get().appView).getJavascriptInterface("_cordovaNative");
    }

    private void install(String pkg) {
        // Setting applicationInfo as well lets the shadow package manager report the package as
        // installed. Used for the server app and for the browser in
        // setupBrowserOpensUrlInFoundBrowser.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The page's call: status and message of NativePlugin's answer. */
    private String call(String request, String param1, String param2) throws Exception {
        // Sends the arguments as the JSON array [request, param1, param2] to action nativeAction.
        JSONObject r = new JSONObject(bridge.exec("NativePlugin", "nativeAction", "cb",
                new JSONArray().put(request).put(param1).put(param2).toString()));
        // A result built with a null message has no "message" key, since org.json drops null
        // values, so optString gives "" and the text is "ERROR:".
        return r.getString("status") + ":" + r.optString("message");
    }

    /** Monitor threads still running, of this and of destroyed activities. */
    private static long monitors() {
        // Counts every thread whose current stack holds a frame of MainActivity.myThread,
        // whichever activity started it.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(MainActivity.myThread.class.getName()))).count();
    }

    /** Lets the main looper run the monitor thread's messages until done. */
    private void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 10 seconds. Each round idles the looper before the check, so a result
        // that needs posted work is not missed, and the round fails with "timed out" once the
        // deadline has passed.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void startLoadsPageReachesPluginAndPinsTouch() throws Exception {
        MainActivity activity = controller.get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.appView).getLastLoadedUrl());
        // Bridge.exec finds no class for a service missing from config.xml and answers with an
        // ERROR result.
        assertTrue(bridge.exec("NoSuchPlugin", "nativeAction", "cb", "[]").contains("ERROR"));
        View.OnTouchListener touch = shadowOf(activity.appView).getOnTouchListener();
        // A down at (10, 20) and then a move to (90, 40): the listener turns the move's x back to
        // 10 and keeps its y of 40, so drags move only vertically.
        touch.onTouch(activity.appView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        MotionEvent move = MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 90, 40, 0);
        touch.onTouch(activity.appView, move);
        assertEquals(10f, move.getX(), 0);
        assertEquals(40f, move.getY(), 0);

        // Exactly one thread runs while the activity lives; it is gone after destroy.
        assertEquals(1, monitors());
        controller.destroy();
        controller = null;
        waitFor(() -> monitors() == 0);
    }

    @Test
    public void firstSetupIsFirstOnceForEachPart() throws Exception {
        for (String part : new String[] {"download", "simuboxupate", "simuserverupdate"}) {
            // Each part answers "first" only on its first call, and ERROR from then on,
            // independently of the other parts.
            assertEquals("OK:first", call("chkfirstsetup", part, ""));
            assertEquals("ERROR:", call("chkfirstsetup", part, ""));
        }
    }

    @Test
    public void sdCardJobs() throws Exception {
        // The folder that getsdpath must list, made beside the SD folder.
        new File(sd.getParentFile(), "extsd").mkdir();
        assertEquals("OK:exist", call("chksdcard", "", ""));
        assertEquals("OK:ok", call("dosplay", "doom", ""));
        // dosplay writes play.bat to the SD card, changing to C:/roms/dos/ plus the game name
        // before it plays.
        assertEquals("@echo off\ncd  C:/roms/dos/doom\nplay\n",
                new String(Files.readAllBytes(new File(sd, "play.bat").toPath())));
        assertTrue(call("getsdpath", "", "").matches("OK:\\[.*\\{'path':'/[^/']+/extsd'}.*]"));

        // With the card removed, chksdcard fails but dosplay still answers OK, with "err" as its
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("ERROR:", call("chksdcard", "", ""));
        assertEquals("OK:err", call("dosplay", "doom", ""));
    }

    @Test
    public void reloadPageLoadsIndexAgain() throws Exception {
        MainActivity activity = controller.get();
        // Loading a blank page first makes the later index load visible as a new last URL. The
        // reload is awaited because it can arrive through the main looper.
        activity.appView.loadUrl("about:blank");
        assertEquals("OK:ok", call("reloadpage", "", ""));
        waitFor(() -> shadowOf(activity.appView).getLastLoadedUrl().endsWith("/www/index.html"));
    }

    @Test
    public void deviceInfo() throws Exception {
        assertEquals("OK:{'device':'" + Build.MODEL + "','system':'" + Build.VERSION.RELEASE + "'}",
                call("deviceinfo", "", ""));
    }

    @Test
    public void setupBrowserOpensUrlInFoundBrowser() throws Exception {
        MainActivity activity = controller.get();
        // A URL that is not http or https answers "err".
        assertEquals("OK:err", call("setupbrowser", "ftp://example.com/x", ""));
        install("com.tencent.mtt");
        assertEquals("OK:ok", call("setupbrowser", "http://example.com/a", ""));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent qq = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.tencent.mtt", "com.tencent.mtt.MainActivity"), qq.getComponent());
        assertEquals("http://example.com/a", qq.getDataString());

        // With the QQ browser gone, the next URL opens in com.android.browser.
        shadowOf(app.getPackageManager()).deletePackage("com.tencent.mtt");
        call("setupbrowser", "https://example.com/b", "");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("com.android.browser", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // With the activity check on, any start that no activity can resolve fails. The test then
        // only waits for MainActivity.externurl to be "" again.
        shadowOf(app).checkActivities(true);  // a device without any of the three browsers
        assertEquals("OK:ok", call("setupbrowser", "http://example.com/c", ""));
        waitFor(() -> MainActivity.externurl.equals(""));
    }

    @Test
    public void copyPatchPutsCertIntoArcadeFolder() throws Exception {
        File cert = new File(sd, ".ltiger/arcade/tigerarcade.cert");
        // The folder is made first, so the copy has a target. The wait below is on the length,
        // because the copy can finish after the call has answered.
        cert.getParentFile().mkdirs();
        byte[] asset = app.getAssets().open("tigerarcade.cert").readAllBytes();
        assertEquals("OK:ok", call("copypatch", "", ""));
        waitFor(() -> cert.length() == asset.length);
        assertArrayEquals(asset, Files.readAllBytes(cert.toPath()));
    }

    @Test
    public void phoneState() throws Exception {
        // Network info is present by default, so this call answers on and mobile; with no active
        // network it answers off and unknown.
        shadowOf(controller.get().getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("35000");
        assertEquals("OK:{'network':'on','nettype':'mobile','imei':'35000'}", call("getphonestat", "", ""));
        shadowOf(controller.get().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("OK:{'network':'off','nettype':'unknown','imei':'35000'}", call("getphonestat", "", ""));
    }

    @Test
    public void serverAppInstalledAndBound() throws Exception {
        assertEquals("OK:exist", call("chkserver", "", ""));
        assertEquals("OK:yes", call("chkappexist", SERVER, ""));
        assertEquals("OK:no", call("chkappexist", "com.example.none", ""));
        // The count goes through Server to DownServer, which holds no downloads yet.
        assertEquals("OK:0", call("getCount", "", ""));

        shadowOf(app.getPackageManager()).deletePackage(SERVER);
        assertEquals("ERROR:", call("chkserver", "", ""));
        controller.destroy();
        // Makes the bind of the new activity fail, so Server has no binder and answers "". The
        // plugin then reports ERROR.
        shadowOf(app).declareComponentUnbindable(SERVICE);
        start();
        assertEquals("ERROR:", call("getCount", "", ""));
    }

    @Test
    public void downInstallDownloadsThenStartsInstaller() throws Exception {
        MainActivity activity = controller.get();
        // Without a URL the call fails; the third call fails as well, because the first download
        // is still under way.
        assertEquals("ERROR:", call("downinstall", "vbox", ""));
        assertEquals("OK:ok", call("downinstall", "vbox", base + "/app.apk"));
        assertEquals("ERROR:", call("downinstall", "vbox", base + "/app.apk"));
        // Waits for a rate of 100 and for the installer start together, since the installer start
        // only follows a finished file.
        waitFor(() -> call("downinstallrate", "", "").equals("OK:100")
                && shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The installer points at the downloaded file, which must hold the APK bytes exactly;
        // destroying the activity deletes it.
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        controller.destroy();
        controller = null;
        assertFalse(apk.exists());
    }

    @Test
    public void downCommandsReachTheServer() throws Exception {
        File folder = new File(sd, "downs");
        assertEquals("OK:ok", call("downcmd", "usersetstorage", folder.getPath()));
        // Keys count up from 1, and each file is named key, "_" and the last segment of the URL,
        // so this one is 1_app.apk.
        assertEquals("OK:1", call("downcmd", "usernewdown", base + "/app.apk"));
        waitFor(() -> call("downcmd", "userdownlist", "").equals("OK:[]"));
        assertArrayEquals(APK, Files.readAllBytes(new File(folder, "1_app.apk").toPath()));

        assertEquals("OK:2", call("downcmd", "usernewdown", base + "/slow.zip"));
        // The download stays unfinished while the gate holds the rest of the file.
        assertTrue(call("downcmd", "userdownlist", "").contains("'key':2,"));
        assertEquals("OK:ok", call("downcmd", "userstop", "2"));
        assertTrue(call("downcmd", "userdownlist", "").contains("'running':false"));
        // The resumed run waits until the stopped run leaves the file. It then fetches the file
        // again from the start, which the open gate lets through at once.
        assertEquals("OK:ok", call("downcmd", "userresume", "2"));
        slowGate.countDown();
        waitFor(() -> call("downcmd", "userdownlist", "").equals("OK:[]"));
        assertArrayEquals(APK, Files.readAllBytes(new File(folder, "2_slow.zip").toPath()));

        // The 404 makes the connection throw, so key 3 is listed with its error and still counts
        // toward getCount, which gives 3 before key 1 is deleted.
        assertEquals("OK:3", call("downcmd", "usernewdown", base + "/missing.apk"));
        waitFor(() -> call("downcmd", "userdownnoti", "").contains("{'key':3,'url':'" + base + "/missing.apk','error':"));
        assertEquals("OK:3", call("getCount", "", ""));
        assertEquals("OK:ok", call("downcmd", "userdowndele", "1"));
        assertFalse(new File(folder, "1_app.apk").exists());
        assertEquals("OK:2", call("getCount", "", ""));
    }

    @Test
    public void openAdvertShowsAdSlot() throws Exception {
        assertEquals("OK:open ok.", call("openadvert", "", ""));
        // openadvert starts AdvertActivity; the test builds that activity from the same intent and
        // checks what the DevInstance stub put in the slot.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AdvertActivity.class.getName(), intent.getComponent().getClassName());
        AdvertActivity advert = Robolectric.buildActivity(AdvertActivity.class, intent).setup().get();
        LinearLayout slot = advert.findViewById(R.id.interGELinearLayout);
        assertEquals("Advert", ((TextView) slot.getChildAt(0)).getText().toString());
    }
}
