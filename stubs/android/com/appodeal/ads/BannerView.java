// Stand-in for the Appodeal ads SDK's banner view (com.appodeal.ads.BannerView). The SDK is not served by
// the package registries here, so this is a plain stand-in: an empty FrameLayout the layouts can hold,
// showing nothing.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
