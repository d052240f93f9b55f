/*
 * Lazily created shared holder of tunable sync retry settings and an ad display flag. The values
 * sit in public mutable fields that start with built-in defaults.
 */
package com.elvotia.app;

import java.util.Arrays;
import java.util.List;

public class PSRemoteConfig {

    /**
     * Volatile, so that with the double-checked locking below, a thread that sees a non-null value
     * also sees a fully constructed object.
     */
    private static volatile PSRemoteConfig sharedInstance;

    private PSRemoteConfig() {
    }

    public static PSRemoteConfig sharedInstance() {
        if (sharedInstance ==null) {
            synchronized (PSRemoteConfig.class) {
                if (sharedInstance ==null)
                    sharedInstance = new PSRemoteConfig();

            }
        }
        return sharedInstance;
    }


    /**
     * 5 * 60 = 300 seconds.
     */
    public long sync_delay_seconds = 5 * 60; // Default 5 minutes
    public long sync_retry_count = 5; // Default retry count to give up syncing
    public long sync_rx_retry_count = 4; // Default retry count for Transmit
    public long sync_rx_retry_delay_seconds = 30; // Default retry delay second for Transmit
    /**
     * Exception classes listed by fully qualified name as strings.
     */
    public List<String> sync_rx_retry_exceptions = Arrays.asList("java.net.SocketTimeoutException",
            "java.net.UnknownHostException",
            "java.net.ConnectException",
            "com.google.api.client.googleapis.json.GoogleJsonResponseException",
            "javax.net.ssl.SSLException");
    public boolean ads_display_on_filter_done = true;

}
