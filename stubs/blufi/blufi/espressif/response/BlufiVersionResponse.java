/*
 * Part of the stand-in for the BluFi client library (served by no registry reachable here): the
 * device's BluFi version.
 */
package blufi.espressif.response;

public class BlufiVersionResponse {

    private final int mMajor;
    private final int mMinor;

    public BlufiVersionResponse(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    public String getVersionString() {
        return mMajor + "." + mMinor;
    }
}
