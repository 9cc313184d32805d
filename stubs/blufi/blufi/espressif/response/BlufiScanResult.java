/*
 * Part of the stand-in for the BluFi client library (served by no registry reachable here): one
 * Wi-Fi network that the device sees.
 */
package blufi.espressif.response;

public class BlufiScanResult {

    private final String mSsid;
    private final int mRssi;

    public BlufiScanResult(String ssid, int rssi) {
        mSsid = ssid;
        mRssi = rssi;
    }

    public String getSsid() {
        return mSsid;
    }

    public int getRssi() {
        return mRssi;
    }
}
