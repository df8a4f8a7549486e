package com.alnoro.wrenda.commonlibrary.tools.applinks;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class AppLinkUtils {

    /** The target url of an App Links payload; null when there is no payload or no target. */
    public static Uri getTargetUrlFromInboundIntent(Bundle appLinkData) {
        if (appLinkData == null)
            return null;
        String target = appLinkData.getString("target_url");
        return TextUtils.isEmpty(target) ? null : Uri.parse(target);
    }
}
