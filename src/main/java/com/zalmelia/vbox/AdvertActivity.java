/*
 * Shows the main layout and lets the shared DevInstance fill the interGELinearLayout slot with an
 * advert; the instance is made on first need and kept in MainActivity.geInstance.
 */
package com.zalmelia.vbox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import cn.android.vip.feng.ui.DevInstance;

/** The advert screen: the ad SDK fills its slot. */
public class AdvertActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (MainActivity.geInstance == null)
			MainActivity.geInstance = new DevInstance(getApplicationContext());
		MainActivity.geInstance.showAdvert((LinearLayout) findViewById(R.id.interGELinearLayout));
	}
}
