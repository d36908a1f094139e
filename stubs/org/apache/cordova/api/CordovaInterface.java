// Stand-in for Cordova 2.x (no registry serves it): what a plugin reaches its activity through.
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
