/*
 * Connect and socket read timeouts in milliseconds, with short and long read timeouts.
 */
package com.seldalio.conf;

public class SeldalioDefs {

    public static final int CONN_TIMEOUT_MILLISECS = 15000;
    public static final int SHORT_SO_TIMEOUT_MILLISECS = 30000;
    public static final int LONG_SO_TIMEOUT_MILLISECS = 90000;
}
