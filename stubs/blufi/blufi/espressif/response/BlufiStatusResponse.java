/*
 * Part of the stand-in for the BluFi client library (served by no registry reachable here): the
 * device's Wi-Fi status. A station connection status of 0 means connected.
 */
package blufi.espressif.response;

import java.util.Locale;

public class BlufiStatusResponse {

    private final int mOpMode;
    private final int mStaConnectionStatus;
    private final int mSoftAPConnectionCount;
    private final String mStaSSID;
    private final String mSoftAPSSID;

    public BlufiStatusResponse(int opMode, int staConnectionStatus, int softAPConnectionCount,
                               String staSSID, String softAPSSID) {
        mOpMode = opMode;
        mStaConnectionStatus = staConnectionStatus;
        mSoftAPConnectionCount = softAPConnectionCount;
        mStaSSID = staSSID;
        mSoftAPSSID = softAPSSID;
    }

    public int getOpMode() {
        return mOpMode;
    }

    public boolean isStaConnectWifi() {
        return mStaConnectionStatus == 0;
    }

    public int getSoftAPConnectionCount() {
        return mSoftAPConnectionCount;
    }

    public String getStaSSID() {
        return mStaSSID;
    }

    public String getSoftAPSSID() {
        return mSoftAPSSID;
    }

    public String generateValidInfo() {
        return String.format(Locale.ENGLISH, "OpMode: %d\nStation connected: %b\nStation SSID: %s\n"
                        + "SoftAP SSID: %s\nSoftAP connections: %d", mOpMode, isStaConnectWifi(),
                mStaSSID, mSoftAPSSID, mSoftAPConnectionCount);
    }
}
