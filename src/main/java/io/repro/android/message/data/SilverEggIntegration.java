package io.repro.android.message.data;

import io.repro.android.message.model.InAppMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Silver Egg recommendations for in-app messages: a message that carries a recommendation API
 * URL shows the items that API answers for the user's cookie and product key.
 */
public class SilverEggIntegration {

    public static boolean isSilverEggMessage(InAppMessage message) {
        return message.getSilverEggUrl() != null;
    }

    /** The message's recommendation URL with the options that are set as query parameters. */
    public static String buildRecommendRequestUrl(InAppMessage message, SilverEggApiOptions options) {
        StringBuilder url = new StringBuilder(message.getSilverEggUrl());
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        String[][] params = {{"cookie", options.mSilverEggCookie}, {"prod", options.mSilverEggProdKey}};
        for (String[] param : params) {
            if (param[1] == null) continue;
            try {
                url.append(separator).append(param[0]).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
            separator = '&';
        }
        return url.toString();
    }

    public static class SilverEggApiOptions {
        private String mSilverEggCookie;
        private String mSilverEggProdKey;

        public static SilverEggApiOptions create() {
            return new SilverEggApiOptions();
        }

        public SilverEggApiOptions setSilverEggCookie(String cookie) {
            mSilverEggCookie = cookie;
            return this;
        }

        public SilverEggApiOptions setSilverEggProdKey(String prodKey) {
            mSilverEggProdKey = prodKey;
            return this;
        }
    }
}
