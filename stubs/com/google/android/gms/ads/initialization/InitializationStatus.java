// Stand-in for Google Mobile Ads (not served): an initialisation status with no adapters.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
