/*
 * Part of the stand-in for the BluFi client library (served by no registry reachable here): the
 * BluFi GATT UUIDs and the frame values of the public BluFi frame layout. A frame's type byte holds
 * the subtype in its high 6 bits and the type (0 control, 1 data) in its low 2 bits.
 */
package blufi.espressif.params;

import java.util.UUID;

public class BlufiParameter {

    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int OP_MODE_STA = 1;
    public static final int OP_MODE_SOFTAP = 2;
    public static final int OP_MODE_STASOFTAP = 3;

    // Frame control bits.
    public static final int FRAME_CTRL_TO_PHONE = 0x04;
    public static final int FRAME_CTRL_FRAGMENT = 0x10;

    // Type bytes of control frames.
    public static final int CTRL_SET_OP_MODE = 0x02 << 2;
    public static final int CTRL_CONNECT_WIFI = 0x03 << 2;
    public static final int CTRL_GET_WIFI_STATUS = 0x05 << 2;
    public static final int CTRL_GET_VERSION = 0x07 << 2;
    public static final int CTRL_CLOSE_CONNECTION = 0x08 << 2;
    public static final int CTRL_GET_WIFI_LIST = 0x09 << 2;

    // Type bytes of data frames.
    public static final int DATA_NEG = 0x00 << 2 | 1;
    public static final int DATA_STA_SSID = 0x02 << 2 | 1;
    public static final int DATA_STA_PASSWORD = 0x03 << 2 | 1;
    public static final int DATA_SOFTAP_SSID = 0x04 << 2 | 1;
    public static final int DATA_SOFTAP_PASSWORD = 0x05 << 2 | 1;
    public static final int DATA_SOFTAP_MAX_CONNECTION = 0x06 << 2 | 1;
    public static final int DATA_SOFTAP_AUTH_MODE = 0x07 << 2 | 1;
    public static final int DATA_SOFTAP_CHANNEL = 0x08 << 2 | 1;
    public static final int DATA_WIFI_STATUS = 0x0f << 2 | 1;
    public static final int DATA_VERSION = 0x10 << 2 | 1;
    public static final int DATA_WIFI_LIST = 0x11 << 2 | 1;
    public static final int DATA_ERROR = 0x12 << 2 | 1;
    public static final int DATA_CUSTOM = 0x13 << 2 | 1;
}
