// Stand-in for Huawei's HMS ads-identifier SDK (com.huawei.hms.ads.identifier; not served here). It answers as a
// phone without HMS Core does: asking for the advertising id fails with an IOException. Only the members the app
// calls.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("HMS Core is not installed on this device");
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
