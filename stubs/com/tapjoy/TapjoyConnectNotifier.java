// Stand-in for the Tapjoy SDK's TapjoyConnectNotifier: told when the connection is made.
package com.tapjoy;

public interface TapjoyConnectNotifier {

    void connectSuccess();
}
