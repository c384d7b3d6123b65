// Stand-in for the PT tracker library's Sdk (not available): written from its callers.
package com.pt.sdk;

import android.content.Context;

/** The library's one-time setup: the application context and the API key of the firmware service. */
public class Sdk {
    private static final Sdk sInstance = new Sdk();
    private Context mContext;
    private String mApiKey;

    public static Sdk getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public String getApiKey() {
        return mApiKey;
    }
}
