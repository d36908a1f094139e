// Stand-in for Cordova 2.x (no registry serves it): the base of a plugin that the page calls.
package org.apache.cordova.api;

import org.json.JSONArray;

public abstract class Plugin {
    public CordovaInterface cordova;

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);
}
