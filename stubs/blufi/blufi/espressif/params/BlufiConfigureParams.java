/*
 * Part of the stand-in for the BluFi client library (served by no registry reachable here): what
 * BlufiClient.configure sends to the device.
 */
package blufi.espressif.params;

public class BlufiConfigureParams {

    private int mOpMode;
    private byte[] mStaSSIDBytes;
    private String mStaPassword;
    private String mSoftAPSSID;
    private String mSoftAPPassword;
    private int mSoftAPChannel;
    private int mSoftAPMaxConnection;
    private int mSoftAPSecurity;

    public int getOpMode() {
        return mOpMode;
    }

    public void setOpMode(int opMode) {
        mOpMode = opMode;
    }

    public byte[] getStaSSIDBytes() {
        return mStaSSIDBytes;
    }

    public void setStaSSIDBytes(byte[] staSSIDBytes) {
        mStaSSIDBytes = staSSIDBytes;
    }

    public String getStaPassword() {
        return mStaPassword;
    }

    public void setStaPassword(String staPassword) {
        mStaPassword = staPassword;
    }

    public String getSoftAPSSID() {
        return mSoftAPSSID;
    }

    public void setSoftAPSSID(String softAPSSID) {
        mSoftAPSSID = softAPSSID;
    }

    public String getSoftAPPassword() {
        return mSoftAPPassword;
    }

    public void setSoftAPPAssword(String softAPPassword) {
        mSoftAPPassword = softAPPassword;
    }

    public int getSoftAPChannel() {
        return mSoftAPChannel;
    }

    public void setSoftAPChannel(int softAPChannel) {
        mSoftAPChannel = softAPChannel;
    }

    public int getSoftAPMaxConnection() {
        return mSoftAPMaxConnection;
    }

    public void setSoftAPMaxConnection(int softAPMaxConnection) {
        mSoftAPMaxConnection = softAPMaxConnection;
    }

    public int getSoftAPSecurity() {
        return mSoftAPSecurity;
    }

    public void setSoftAPSecurity(int softAPSecurity) {
        mSoftAPSecurity = softAPSecurity;
    }
}
