// Stand-in for Google Mobile Ads (not served): an error while loading an ad (never produced here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
