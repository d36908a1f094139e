/*
 * Receives "nativeAction" calls from the web page carrying a [request, param1, param2] array and
 * dispatches each request name to a MainActivity static helper. An empty helper result becomes an
 * ERROR result and anything else becomes OK. Request names with no branch are forwarded to the
 * server through MainActivity.remoteCall with param1. "openadvert" instead starts AdvertActivity
 * on the UI thread. Any other action gets a null result.
 */
package com.zalmelia.vbox;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;


public class NativePlugin extends Plugin
{
	private static final String NATIVE_ACTION_STRING = "nativeAction";
	private static final String LOG_TAG = "com.zalmelia.box";

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId)
	{
		PluginResult result = null;
		if(NATIVE_ACTION_STRING.equals(action)){
		  String request = null;
		  String param1 = null;
		  String param2 = null;

		try
		{
			// The values are read in order, so if one index is missing it and the later ones stay
			// null, and the exception is only logged.
			request = data.getString(0);
			param1 = data.getString(1);
			param2 = data.getString(2);
		}
		catch (Exception ee)
		{
			Log.d(LOG_TAG, ee.toString());
	
		}
		

		// Echoes page debug text into the log under a tagged name.
		if (request.equals("HTMLDBG"))
		{
			Log.d(LOG_TAG + ":HTMLDBG", param1);
			result = new PluginResult(Status.OK, "ok");
		}
		else if (request.equals("downinstall"))
		{
		   // An empty result here means a download is already in progress or the platform or URL
		   // was empty.
		   String ret = MainActivity.requestDownInstall(param1, param2);
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("downinstallrate"))
		{
		   String ret = MainActivity.getDownInstallRate();
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("chkserver"))
		{
		   String ret = MainActivity.isServerExist();
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("chkfirstsetup"))
		{
		   String ret = MainActivity.chkfirstsetup(param1);
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("chksdcard"))
		{
		   String ret = MainActivity.isSDCardExist();
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("reloadpage"))
		{
		   String ret = MainActivity.reloadPage();
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("downcmd"))
		{
		   String ret = MainActivity.downcmd(param1, param2);
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);   
		}
		else if (request.equals("deviceinfo"))
		{
		   String ret = MainActivity.getDeviceInfo();
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("dosplay"))
		{
		   String ret = MainActivity.writeDosPlay(param1);
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("setupbrowser"))
		{
		   String ret = MainActivity.startExternBrowser(param1);
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("copypatch"))
		{
		   String ret = MainActivity.copyMamePatch();
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("getsdpath"))
		{
		   String ret = MainActivity.getSDPath();
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("getphonestat"))
		{
		   String ret = MainActivity.getPhoneStat();
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("chkappexist"))
		{
		   String ret = MainActivity.chkAppExist(param1);
		   if(ret.equals(""))
			  result = new PluginResult(Status.ERROR, ret);
		   else
			  result = new PluginResult(Status.OK, ret);
		}
		else if (request.equals("openadvert"))
		{
		   Log.v(LOG_TAG, "NativePlugin:openadvert");
		   // Starting the activity is posted to the UI thread; the result is OK at once, before it
		   // opens.
		   cordova.getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Context context = cordova.getActivity().getApplicationContext();
				Intent intent = new Intent(context,AdvertActivity.class);
		        cordova.getActivity().startActivity(intent);
			}
		   });
		   result = new PluginResult(Status.OK, "open ok.");
		}
		else
		{
		  // Every unrecognised request name is treated as a server call, with param1 as its
		  // argument.
		  String retvalue = MainActivity.remoteCall(request, param1);
		  if(retvalue.equals(""))
				result = new PluginResult(Status.ERROR, retvalue);
		  else
				result = new PluginResult(Status.OK, retvalue);
		}
		
		}
		return result;
	}
}
