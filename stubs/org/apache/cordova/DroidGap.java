// Stand-in for Cordova 2.x's DroidGap (no registry serves Cordova 2.x): an activity that shows
// its page in appView and lets the page's JavaScript call the plugins named in res/xml/config.xml.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class DroidGap extends Activity implements CordovaInterface {
    public WebView appView;
    private final HashMap<String, String> pluginClasses = new HashMap<String, String>();
    private final HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Cordova's DroidGap, which builds appView in init() or on the first loadUrl, this
        // stub builds it and registers the bridge in onCreate itself.
        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        appView.addJavascriptInterface(new Bridge(), "_cordovaNative");
        setContentView(appView);
        XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
        try {
            for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlResourceParser.START_TAG && xml.getName().equals("plugin"))
                    pluginClasses.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/xml/config.xml", e);
        }
    }

    public Activity getActivity() {
        return this;
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    public void setBooleanProperty(String name, boolean value) {
        getIntent().putExtra(name, value);
    }

    /** What the page's JavaScript calls: runs a plugin's action and answers its result as JSON. */
    public class Bridge {
        @JavascriptInterface
        public synchronized String exec(String service, String action, String callbackId, String arguments) {
            try {
                Plugin plugin = plugins.get(service);
                if (plugin == null) {
                    plugin = (Plugin) Class.forName(pluginClasses.get(service)).newInstance();
                    plugin.cordova = DroidGap.this;
                    plugins.put(service, plugin);
                }
                return plugin.execute(action, new JSONArray(arguments), callbackId).getJSONString();
            } catch (Exception e) {
                return new PluginResult(PluginResult.Status.ERROR, e.toString()).getJSONString();
            }
        }
    }
}
