// Stand-in for the Google Mobile Ads banner. No ads are served to this machine, so this is a plain
// grey banner, about 50dp high, with the centred word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here, whereas the real AdView is a ViewGroup.
 */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
