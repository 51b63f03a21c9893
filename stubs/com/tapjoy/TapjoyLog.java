// Stand-in for the Tapjoy SDK's TapjoyLog: the stand-in logs nothing, so there is nothing to switch.
package com.tapjoy;

public class TapjoyLog {

    private TapjoyLog() {
    }

    public static void enableLogging(boolean enable) {
    }
}
