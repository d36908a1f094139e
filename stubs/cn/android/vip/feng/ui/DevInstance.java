// Stand-in for the ad SDK's DevInstance (an ad service, not rebuilt here): it fills an ad slot
// with a plain placeholder, a solid block with the word "Advert".
package cn.android.vip.feng.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class DevInstance {
    private final Context context;

    public DevInstance(Context context) {
        this.context = context;
    }

    public void showAdvert(ViewGroup slot) {
        TextView advert = new TextView(context);
        advert.setText("Advert");
        advert.setTextColor(Color.WHITE);
        advert.setBackgroundColor(Color.rgb(0x1a, 0x4f, 0x8b));
        advert.setGravity(Gravity.CENTER);
        advert.setTextSize(24);
        slot.addView(advert, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160));
    }
}
