/*
 * Decides which https page the launcher opens. It checks an incoming link against the portal host
 * and falls back to the portal home page, or to an Android launch page when the caller reports a
 * verified home launch.
 */
package com.lanberex.bankeiz;

import java.net.URI;
import java.net.URISyntaxException;

final class BankeizLaunchUrl {
    static final String HOST = "portal.example";
    private static final String HOME = "https://" + HOST + "/";
    private static final String ANDROID_HOME = HOME + "app/android-launch";

    static String resolve(String data, boolean verifiedHome) {
        if (data == null) return verifiedHome ? ANDROID_HOME : HOME;
        try {
            URI url = new URI(data);
            if ("https".equalsIgnoreCase(url.getScheme())
                    && HOST.equalsIgnoreCase(url.getHost())
                    && url.getRawUserInfo() == null
                    && (url.getPort() == -1 || url.getPort() == 443)) {
                return url.toASCIIString();
            }
        } catch (URISyntaxException ignored) {
            // A malformed launch intent never selects another destination.
        }
        return HOME;
    }
}
