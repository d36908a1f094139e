/*
 * Hosts the Cordova web page and gives it static helpers, reached through NativePlugin, that each
 * return a string, empty on refusal or failure. Work that must run on the UI thread (starting a
 * download, launching the installer, reloading the page, opening a browser, copying the patch) is
 * only recorded in static fields. A thread started in onCreate polls those fields about every half
 * second and posts a message to eventHandler, which does the work. onCreate must run first, since
 * it sets server, dp, cm, tm and pm.
 */
package com.zalmelia.vbox;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;

import cn.android.vip.feng.ui.DevInstance;

import com.zalmelia.server.Server;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap {
	private static final String LOG_TAG = "com.zalmelia.vbox";	
	/**
	 * The monitor loop also ends once this is true, besides on interrupt.
	 */
	static boolean threadout = false;	
	/**
	 * Slot 0 is the download state ("" idle, "request", "downing"), slot 1 the platform and slot 2
	 * the URL to fetch.
	 */
	static String[] downinfo={"","",""};
	/**
	 * Percent done as a decimal string, or "" when no rate has been measured yet.
	 */
	static String downrate = "";
	static boolean simserver = false;
	/**
	 * Each mark lets chkfirstsetup answer "first" once per onCreate, which sets all three back to
	 * true.
	 */
	static boolean firstdownmark = true;
	static boolean firstservermark = true;
	static boolean firstboxmark = true;
	static Server server = null;
	static DownPolicy dp=null;
	
	/**
	 * forcereload, externurl and copypatch are requests from the page that the monitor thread
	 * turns into handler messages and then clears.
	 */
	static boolean forcereload = false;
	static String model =  Build.MODEL;
	static String release =Build.VERSION.RELEASE;
	static String externurl = "";
	static boolean copypatch = false;
	/**
	 * The system services are stored in onCreate; isPackageExists and getPhoneStat need them set.
	 */
	static ConnectivityManager cm = null;
	static TelephonyManager tm = null;
	static PackageManager pm = null;
	static DevInstance geInstance=null;

	/**
	 * Created by the handler for the current download and dropped after install or a stall.
	 */
	DownloadInstall di=null;
	Thread monitorThread=null;
	/**
	 * Message codes shared by the monitor thread, which sends them, and eventHandler, which
	 * handles them.
	 */
	private final int MSG_REQUEST_DOWN = 10;
	private final int MSG_INSTALL = 11;
	private final int MSG_RELOAD_PAGE = 12;
	private final int MSG_SETUP_BROWSER = 13;
	private final int MSG_COPY_PATCH = 14;
	
	/**
	 * Without a server instance the call answers "", which NativePlugin reports as an error.
	 */
	public static String remoteCall(String call,String params){
		if(server != null){
			return server.callServer(call, params);
		}else
		  return "";
	}
	
	/**
	 * Accepts one download at a time: while slot 0 is not empty it returns "", so a second request
	 * fails until the first is installed or stalls.
	 */
	public static String requestDownInstall(String platform,String url){
		String result = "";
		if(!downinfo[0].equals("")){
			Log.v(LOG_TAG,"down stat:"+downinfo[0]);
			return result;
		}
		if(platform.equals("")||url.equals("")){
			Log.e(LOG_TAG,"requestDownInstall: platform or url = null ");
			return result;
		}
		// Only marks the request; the monitor thread sees "request" on its next poll and asks the
		// handler to start the fetch.
		downinfo[0] = "request";
		downinfo[1] = platform;
		downinfo[2] = url;
		if(platform.equals("simuserver"))
			  simserver = true;
		// Cleared so the page reads "NotReady" instead of the previous download's percentage.
		downrate = "";
		result = "ok";
		return result;
	}
	
	public static String getDownInstallRate(){
		if(downrate.equals(""))
			return "NotReady";
		else
	      return downrate;
	}
	
	static public String isServerExist() {
		String result = "";
		if(isPackageExists("com.zalmelia.server"))
			  result = "exist";
		return result;
	}
	
	/**
	 * Only sets a flag; the monitor thread posts MSG_RELOAD_PAGE and clears the flag.
	 */
	static public String reloadPage() {
		forcereload = true;
		return "ok";
	}
	
	/**
	 * Builds a single-quoted object string such as {'device':'X','system':'4.0'} from the model
	 * and release read when the class loads.
	 */
	static public String getDeviceInfo(){
		return "{'device':'"+model+"','system':'"+release+"'}";
	}
	
	/**
	 * Each known key answers "first" once, then "" until onCreate runs again. Unknown keys always
	 * get "".
	 */
	static public String chkfirstsetup(String param){
		String result = "";
		if(param.equals("download")&&firstdownmark){
		  firstdownmark = false;
		  result = "first"; 
		}
		else if(param.equals("simuboxupate")&&firstboxmark){
		  firstboxmark = false;
		  result = "first";	
		}
		else if(param.equals("simuserverupdate")&&firstservermark){
		  firstservermark = false;
		  result = "first";	
		}else{
		  result = "";
		}
		return result;
	}
	
	/**
	 * Scans every installed application for an exact package-name match.
	 */
	public static boolean isPackageExists(String targetPackage) { 
		boolean returnValue = false;	 
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);	 
		for (ApplicationInfo packageInfo : packages) { 
			if(packageInfo.packageName.equals(targetPackage)){ 
				returnValue = true; 
				break;	
			}
		}
		return returnValue; 
	} 
	
    /**
     * Streams the asset in 1024-byte chunks into a fixed hidden folder on external storage. The
     * folder is not created here, so if it is absent the open fails and the exception is only
     * printed.
     */
    private void copyPatch() {  
	     try {
	         String patch = "tigerarcade.cert";  
	 
	         if (Environment.getExternalStorageState().equals(  
	                 Environment.MEDIA_MOUNTED)) {  
	        	 String path = Environment.getExternalStorageDirectory()  
	                                                .getAbsolutePath(); 
	             path += "/.ltiger/arcade/";
	             try (InputStream is = this.getResources().getAssets().open(patch);
	                  OutputStream os = new FileOutputStream(path + patch)) {
	                 byte[] buffer = new byte[1024];  
	                 int length = 0;  
	             
	                 while ((length = is.read(buffer)) > 0) {
	                     os.write(buffer, 0, length);  
	                 }  
	             }
	         }  
	     } catch (Exception e){
	          e.printStackTrace();
	     }  
	} 
    
	public static String isSDCardExist(){
		boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		String sdstat="";
		if(isSDPresent){
		   sdstat = "exist";
		}
		return sdstat;
	}
	
	/**
	 * Overwrites play.bat at the external storage root with three lines that change into the named
	 * directory and run play. It returns "err" when storage is not mounted.
	 */
	public static String writeDosPlay(String dosname){
		String res = "err";
		if (Environment.getExternalStorageState().equals(  
                Environment.MEDIA_MOUNTED)) {
	       String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		   File filepath = new File(path+"/play.bat");
		   try (FileWriter fw = new FileWriter(filepath);
		        BufferedWriter bw = new BufferedWriter(fw))
	       {  
	         fw.write("");  
		     bw.write("@echo off");
		     bw.newLine();
		     bw.write("cd  C:/roms/dos/"+dosname);
		     bw.newLine();
		     bw.write("play");
		     bw.newLine();
		     bw.close();
		     res = "ok"; 
	       } catch (IOException e){  
		     e.printStackTrace();
		     res = "err";
	       }
		}
		return res;
	}
	
	/**
	 * Only sets a flag; the copy itself runs on the handler thread.
	 */
	public static String copyMamePatch(){
		copypatch = true;
		return "ok";
	}
	
	/**
	 * Only network URLs are kept. The monitor thread keeps posting MSG_SETUP_BROWSER while
	 * externurl is non-empty.
	 */
	public static String startExternBrowser(String url){
		String res = "";
		if(URLUtil.isNetworkUrl(url)){
		  externurl = url;
		  res = "ok";
		}else
		  res = "err";
		return res;
	}
	
	/**
	 * Lists the parent of the external storage directory and keeps entries containing "sd" or
	 * "Sd". For "/mnt/sdcard" with siblings sdcard and extSdCard, it returns
	 * [{'path':'/mnt/sdcard'},{'path':'/mnt/extSdCard'}].
	 */
	public static String getSDPath(){
		String innersd = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        String res = "";
        File rootFile = new File(innersd);  
        
		File parentFile = rootFile.getParentFile();
		 String[] file = parentFile.list();
		 String[] pathlist=innersd.split("/");
		 // The prefix is the first path segment of the storage directory, for example "/mnt/" from
		 // "/mnt/sdcard".
		 String rootpath = "/"+pathlist[1]+"/";
		 if (file!=null)
		 {
		   for(String SD:file)
		   {
			   if((SD.indexOf("sd")>=0)||(SD.indexOf("Sd")>=0))
		         res += "{'path':'"+rootpath+SD+"'},"; 
		   }
		 
		   // drop the trailing comma
		   if(res.length() > 0)
		     res = res.substring(0, res.length()-1);
		 }
          
        Log.v(LOG_TAG, "SD path:"+res);          
		return "["+res+"]";
	}
	
	/**
	 * Returns for example {'network':'on','nettype':'wifi','imei':'…'}. With no active network it
	 * reports off and unknown.
	 */
	public static String getPhoneStat(){
		String nettype;
		NetworkInfo info = cm.getActiveNetworkInfo();
		String network;
		String imei="";
		
		if(info != null && info.isAvailable()){
		   network="on";
		}else{
    	  network="off";
		}
		if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI){
		   nettype="wifi";
		}else if(info != null && info.getType() == ConnectivityManager.TYPE_MOBILE){
		   nettype="mobile";
		}else{
		   nettype="unknown";
		}
		try{
		  // The device id stays "" if the call throws.
		  imei = tm.getDeviceId();
		} catch (Exception e) {
		  e.printStackTrace();
		}
		
		return "{'network':'"+network+"','nettype':'"+nettype+"','imei':'"+imei+"'}";
	}
	
	public static String chkAppExist(String pack){
		String res = "no";
		if(isPackageExists(pack))
        	res = "yes";
		return res;
	}
	
	/**
	 * Maps page command names to DownPolicy calls; an unknown command returns "". For resume, stop
	 * and delete, param1 must be an integer string, or parseInt throws to the caller.
	 */
	public static String downcmd(String cmd,String param1){
		String ret = "";
        if(cmd.equals("usernewdown")){
        	ret = dp.usernewdown(param1);
        }else if(cmd.equals("userresume")){
        	ret = dp.userresume(Integer.parseInt(param1));
        }else if(cmd.equals("userstop")){
        	ret = dp.userstop(Integer.parseInt(param1));
        }else if(cmd.equals("userdownlist")){
        	ret = dp.userdownlist();
        }else if(cmd.equals("userdownnoti")){
        	ret = dp.userdownnoti();
        }else if(cmd.equals("userdowndele")){
        	ret = dp.userdowndele(Integer.parseInt(param1));
        }else if(cmd.equals("usersetstorage")){
        	ret = dp.userdownsetstorage(param1);
        }
        return ret;
    }
    
    /**
     * Created while the activity is constructed, so its messages run on that thread's looper,
     * which lets them start activities and load URLs.
     */
    public Handler eventHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
        	
        	switch(msg.what){
        	   case MSG_REQUEST_DOWN:
          			   Log.v(LOG_TAG,"msg.what = MSG_REQUEST_DOWN");
          			   try{  
          			      di = new DownloadInstall();
          			      if(di != null){  
          			    	  di.getFile(downinfo[2]);
          			    	  // The state moves to "downing" only after getFile returns without
          			    	  // throwing; on an exception it stays "request" and the next poll
          			    	  // tries again.
          			    	  downinfo[0] = "downing";
          			      }
          			   }catch(Exception e){
          			      e.printStackTrace();  
          			   }  
    		           break;  
      		   case MSG_INSTALL:
      			       Log.v(LOG_TAG,"msg.what = MSG_INSTALL");
      			       try{  
      			    	  if(di != null){
      			            Intent i = di.GetInstallIntent();
          			        if(i != null){  
          				       Log.v(LOG_TAG,"start to install apk.");
          				       startActivity(i);
          			        }
          			        // Resetting the slot and di frees requestDownInstall for the next
          			        // download.
          			        downinfo[0] = "";
          			        di=null;
      			    	  }
          			   }catch(Exception e){
          			      e.printStackTrace();  
          			   }    
	   		      	   break;
      		   case MSG_RELOAD_PAGE:
    			       Log.v(LOG_TAG,"msg.what = MSG_RELOAD_PAGE");
    			       MainActivity.super.loadUrl("file:///android_asset/www/index.html");     
	        		   break;
      		   case MSG_SETUP_BROWSER:
                       Log.v(LOG_TAG,"msg.what = MSG_SETUP_BROWSER");
                       // Several messages can be queued before the first clears externurl, so
                       // later ones see "" and do nothing.
                       if( !externurl.equals("")){
                    	  String browser_pkg="";
                    	  String browser_act="";
                    	  // Prefers two particular installed browsers in order and falls back to
                    	  // the stock browser component.
                    	  if(isPackageExists("com.UCMobile")){
                    		browser_pkg = "com.UCMobile";
                    		browser_act = "com.UCMobile.main.UCMobile";
                    	  }else if(isPackageExists("com.tencent.mtt")){
                       		browser_pkg = "com.tencent.mtt";
                    		browser_act = "com.tencent.mtt.MainActivity";
                    	  }else{
                    	   	browser_pkg = "com.android.browser";
                    		browser_act = "com.android.browser.BrowserActivity";
                    	  }
                          Log.v(LOG_TAG,"browser  pack:"+browser_pkg+"  activity:"+browser_act);
                		  Intent intent= new Intent();            
                          intent.setAction("android.intent.action.VIEW");           
                          Uri content_url = Uri.parse(externurl);  
                          intent.setData(content_url);  
                          intent.setClassName(browser_pkg,browser_act);
                          try {
                            startActivity(intent);
                          } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                          }
                		  externurl = "";
                       }
    		           break; 
      		   case MSG_COPY_PATCH:
                       copyPatch();
    		           break;
        	}
        	super.handleMessage(msg);
        }
    };
    
	/**
	 * Runs the polling loop: it turns state fields into handler messages, updates downrate and
	 * drops a download whose rate stops changing.
	 */
	class myThread implements Runnable {
		int i  =0;
		int msg= 1;
		/**
		 * Counts consecutive polls in which downrate did not change.
		 */
		int downmonitor = 0;
		String predownrate = "";
		
		public void run() {
			while (!Thread.currentThread().isInterrupted() && !threadout) {
				try {
					// di is read once so the null check and the calls below use the same object
					// even if the handler clears di meanwhile.
					DownloadInstall download = di;
					if(downinfo[0].equals("request")){
					   Message message = new Message();
	                   message.what = MSG_REQUEST_DOWN;
	                   eventHandler.sendMessage(message);
					}else if(downinfo[0].equals("downing")){
						if((download!=null)&&(download.IsDownloaded())){
						  Message message = new Message(); 
	                      message.what = MSG_INSTALL;  
	                      eventHandler.sendMessage(message);
						}
				    }
					
					if(download!=null){
						   float tsize = download.GetTotalSize();
						   float dsize = download.GetDownSize();
						   // For example 3,500,000 of 7,000,000 bytes gives 0.5 and downrate "50";
						   // a total of 0 gives NaN, which casts to 0.
						   float pdown = dsize/tsize;
						   Log.v(LOG_TAG, "download rate:"+(int)(pdown * 100)+"%");
						   downrate = Integer.toString((int)(pdown * 100));
					}
					
					if(!predownrate.equals(downrate)){
						predownrate = downrate;
						downmonitor = 0;
					}else{
						downmonitor ++;
						// After 61 unchanged polls, about 30 seconds at 499 ms, the current
						// download is dropped and the slot freed.
						if(downmonitor > 60){
							downmonitor = 0;
							if(di!=null){
								di=null;
								downinfo[0] = "";
								downrate = "";
							}
						}
					}
					
					if(forcereload){
						Log.v(LOG_TAG,"send force reload message to handle function.");
  					    Message message = new Message(); 
                        message.what = MSG_RELOAD_PAGE;  
                        eventHandler.sendMessage(message);
                        forcereload =false;
					}
					
					if(!externurl.equals("")){
						Log.v(LOG_TAG,"send setup browser to handle function.");
  					    Message message = new Message(); 
                        message.what = MSG_SETUP_BROWSER;  
                        eventHandler.sendMessage(message);
					}
					
					if(copypatch){
						Log.v(LOG_TAG,"send copy patch message to handle function.");
  					    Message message = new Message(); 
                        message.what = MSG_COPY_PATCH;  
                        eventHandler.sendMessage(message);
  					    copypatch = false;
					}
					
					Thread.sleep(499);
				} catch (InterruptedException e) {
					// Restoring the interrupt flag makes the loop condition end the thread.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	
	}
	
	/**
	 * Adapts Remotedown to remoteCall, passing integer keys as decimal strings.
	 */
	class Remotedowncmd implements Remotedown
	{
		public String newdown(String data)
		{
		  return remoteCall("newdown", data);	
		}
		
		public String downstart(int downkey)
		{
			return remoteCall("downstart", downkey+"");	
		}
		public String downstop(int downkey)
		{	
			return remoteCall("downstop", downkey+"");	
		}
		public String downstat(int downkey)
		{
			// Answered locally with "" and not sent to the server.
			return "";
		}
		public String downUnfinished()
		{
		  return remoteCall("downUnfinished", "all");	
		}
		public String downerrinfo()
		{	
			return remoteCall("downerrinfo", "");	
		}
		public String serverheart()
		{	
			return remoteCall("getCount", "");	
		}
		public String downdele(int downkey)
		{	
			return remoteCall("downdele", downkey+"");	
		}
		public String downsetstorage(String path){
			return remoteCall("downsetstorage", path);
		}
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before the Server is constructed below.
		Server.activity_main = this;
		// A long load timeout and loading inside the WebView keep the local index page in this
		// activity.
		super.setIntegerProperty("loadUrlTimeoutValue", 80000);
		super.setBooleanProperty("loadInWebView", true);
		super.loadUrl("file:///android_asset/www/index.html");

	       // pin the horizontal position of a touch gesture to where it went down
	       appView.setOnTouchListener(new View.OnTouchListener(){
	    	     float m_downX;
	    	     
	    	     @Override
	    	     public boolean onTouch(View v, MotionEvent event) {
	    	    	
	    	    	switch(event.getAction()){
	            	   case MotionEvent.ACTION_DOWN:  	
	            		     m_downX = event.getX();
	            	         break;
	            	   case MotionEvent.ACTION_UP:
	            	   case MotionEvent.ACTION_CANCEL:
	            	   case MotionEvent.ACTION_MOVE:
	            	         // Moves, releases and cancels report the x where the touch went down,
	            	         // so the web view sees only vertical movement.
	            	         event.setLocation(m_downX, event.getY());
	            	         break;
	               }
	    	        // Returning false leaves the event for the web view to handle.
	    	        return false;
	    	     }

		   });

		
		server = new Server();
		monitorThread = new Thread(new myThread());
		monitorThread.start();
		
		
		// Reset so each new activity instance answers "first" again.
		firstdownmark = true;
		firstservermark = true;
		firstboxmark = true;
		
		// DownPolicy drives the server through Remotedowncmd and must be started before downcmd is
		// used.
		dp=new DownPolicy(new Remotedowncmd());
    	dp.start();
    	
    	cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
    	tm=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        pm=getPackageManager();
        	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	protected void onResume() {
		super.onResume();

	}

	protected void onStop() {
		super.onStop();

	}

	public void onDestroy() {
		// The server is unbound first; remoteCall then returns "" because server is null.
		server.unbindServer();
		server = null;
		
		new DownloadInstall().delTmpInstall();
		downinfo[0] = "";
		dp.stop();
		// The interrupt wakes the monitor thread from sleep and ends its loop.
		monitorThread.interrupt();
		super.onDestroy();
	}
}
