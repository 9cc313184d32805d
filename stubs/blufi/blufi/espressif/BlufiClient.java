/*
 * Stand-in for the BluFi client library (served by no registry reachable here): a small working
 * replacement written from the module's calls and the public BluFi frame layout (type with subtype,
 * frame control, sequence, data length, data). It speaks BluFi over Android's GATT API.
 * Left out: frame checksums, encrypting frames with the negotiated key, and queueing writes (each
 * write goes out as soon as the one before it returns, as Robolectric's GATT completes at once).
 */
package blufi.espressif;

import static blufi.espressif.params.BlufiParameter.*;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

public class BlufiClient {

    private static final String TAG = BlufiClient.class.getSimpleName();
    private static final int STATUS_FAILURE = -1;

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private BluetoothGattCallback mUserGattCallback;
    private BlufiCallback mUserBlufiCallback;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteChar;
    // Bytes a write may hold: 20 under the default ATT MTU of 23, raised by a successful MTU change.
    private int mPackageLengthLimit = 20;
    private int mSendSequence;
    private KeyPair mDHKeyPair;

    public BlufiClient(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        mUserGattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        mUserBlufiCallback = callback;
    }

    public void setPostPackageLengthLimit(int lengthLimit) {
        mPackageLengthLimit = lengthLimit;
    }

    public void connect() {
        mGatt = mDevice.connectGatt(mContext, false, new GattCallback());
    }

    public void close() {
        if (mGatt != null) {
            mGatt.close();
        }
    }

    public void requestCloseConnection() {
        post(CTRL_CLOSE_CONNECTION, new byte[0]);
    }

    public void requestDeviceStatus() {
        post(CTRL_GET_WIFI_STATUS, new byte[0]);
    }

    public void requestDeviceVersion() {
        post(CTRL_GET_VERSION, new byte[0]);
    }

    public void requestDeviceWifiScan() {
        post(CTRL_GET_WIFI_LIST, new byte[0]);
    }

    /**
     * The result is reported inside this call, on the caller's thread, where the library's client
     * reports it from its own worker thread.
     */
    public void postCustomData(byte[] data) {
        int status = post(DATA_CUSTOM, data) ? BlufiCallback.STATUS_SUCCESS : STATUS_FAILURE;
        mUserBlufiCallback.onPostCustomDataResult(this, status, data);
    }

    /**
     * Sends the op mode and the fields of that mode, then asks a station to connect.
     */
    public void configure(BlufiConfigureParams params) {
        int mode = params.getOpMode();
        boolean station = mode == OP_MODE_STA || mode == OP_MODE_STASOFTAP;
        boolean posted = post(CTRL_SET_OP_MODE, new byte[]{(byte) mode});
        if (station) {
            posted = posted && post(DATA_STA_SSID, params.getStaSSIDBytes())
                    && post(DATA_STA_PASSWORD, bytes(params.getStaPassword()));
        }
        if (mode == OP_MODE_SOFTAP || mode == OP_MODE_STASOFTAP) {
            posted = posted && post(DATA_SOFTAP_SSID, bytes(params.getSoftAPSSID()))
                    && post(DATA_SOFTAP_PASSWORD, bytes(params.getSoftAPPassword()))
                    && post(DATA_SOFTAP_MAX_CONNECTION, new byte[]{(byte) params.getSoftAPMaxConnection()})
                    && post(DATA_SOFTAP_AUTH_MODE, new byte[]{(byte) params.getSoftAPSecurity()})
                    && post(DATA_SOFTAP_CHANNEL, new byte[]{(byte) params.getSoftAPChannel()});
        }
        if (station) {
            posted = posted && post(CTRL_CONNECT_WIFI, new byte[0]);
        }
        mUserBlufiCallback.onPostConfigureParams(this, posted ? BlufiCallback.STATUS_SUCCESS : STATUS_FAILURE);
    }

    /**
     * Diffie-Hellman: sends p, g and the phone's public key, each behind a 2-byte length. The
     * result is reported when the device's public key arrives.
     */
    public void negotiateSecurity() {
        // The DH group is generated anew on every call here, while the library's client uses one
        // fixed p and g.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(1024);
            mDHKeyPair = generator.generateKeyPair();
            DHPublicKey publicKey = (DHPublicKey) mDHKeyPair.getPublic();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (BigInteger n : new BigInteger[]{publicKey.getParams().getP(), publicKey.getParams().getG(), publicKey.getY()}) {
                byte[] b = n.toByteArray();
                data.write(b.length >> 8);
                data.write(b.length);
                data.write(b, 0, b.length);
            }
            if (post(DATA_NEG, data.toByteArray())) {
                return;
            }
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Negotiate security failed", e);
        }
        mUserBlufiCallback.onNegotiateSecurityResult(this, STATUS_FAILURE);
    }

    private void onNegotiationData(byte[] devicePublicKey) {
        int status = STATUS_FAILURE;
        try {
            DHParameterSpec spec = ((DHPublicKey) mDHKeyPair.getPublic()).getParams();
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(mDHKeyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(
                    new DHPublicKeySpec(new BigInteger(1, devicePublicKey), spec.getP(), spec.getG())), true);
            // The shared key would encrypt later frames, which this stand-in leaves out.
            agreement.generateSecret();
            status = BlufiCallback.STATUS_SUCCESS;
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Derive shared key failed", e);
        }
        mUserBlufiCallback.onNegotiateSecurityResult(this, status);
    }

    private static byte[] bytes(String text) {
        return text == null ? new byte[0] : text.getBytes();
    }

    /**
     * Writes one frame, or fragments when the data does not fit in one write. A fragment's data
     * starts with the length of the content that remains, low byte first.
     */
    private boolean post(int type, byte[] data) {
        int offset = 0;
        do {
            int room = Math.min(mPackageLengthLimit - 4, 255);
            int remaining = data.length - offset;
            boolean fragment = remaining > room;
            int length = fragment ? room - 2 : remaining;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(type);
            frame.write(fragment ? FRAME_CTRL_FRAGMENT : 0);
            frame.write(mSendSequence++);
            frame.write(fragment ? length + 2 : length);
            if (fragment) {
                frame.write(remaining);
                frame.write(remaining >> 8);
            }
            frame.write(data, offset, length);
            offset += length;
            mWriteChar.setValue(frame.toByteArray());
            if (!mGatt.writeCharacteristic(mWriteChar)) {
                return false;
            }
        } while (offset < data.length);
        return true;
    }

    /**
     * Each notification is read as one whole frame. Unlike the library, frame control and sequence
     * are ignored, so fragments from the device are not joined, and frame types not listed below
     * are dropped without a callback.
     */
    private void onFrame(byte[] frame) {
        byte[] data = Arrays.copyOfRange(frame, 4, 4 + (frame[3] & 0xff));
        switch (frame[0] & 0xff) {
            case DATA_NEG:
                onNegotiationData(data);
                break;
            case DATA_WIFI_STATUS:
                mUserBlufiCallback.onDeviceStatusResponse(this, BlufiCallback.STATUS_SUCCESS, parseStatus(data));
                break;
            case DATA_VERSION:
                mUserBlufiCallback.onDeviceVersionResponse(this, BlufiCallback.STATUS_SUCCESS,
                        new BlufiVersionResponse(data[0], data[1]));
                break;
            case DATA_WIFI_LIST:
                // Each network: length of what follows, RSSI, SSID.
                List<BlufiScanResult> results = new ArrayList<>();
                for (int i = 0; i < data.length; i += 1 + data[i]) {
                    results.add(new BlufiScanResult(new String(data, i + 2, data[i] - 1), data[i + 1]));
                }
                mUserBlufiCallback.onDeviceScanResult(this, BlufiCallback.STATUS_SUCCESS, results);
                break;
            case DATA_ERROR:
                mUserBlufiCallback.onError(this, data[0] & 0xff);
                break;
            case DATA_CUSTOM:
                mUserBlufiCallback.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS, data);
                break;
        }
    }

    /**
     * Op mode, station connection status, soft-AP connection count, then fields of subtype,
     * length and value.
     */
    private static BlufiStatusResponse parseStatus(byte[] data) {
        String staSSID = null;
        String softAPSSID = null;
        for (int i = 3; i < data.length; i += 2 + data[i + 1]) {
            String value = new String(data, i + 2, data[i + 1]);
            if (data[i] == DATA_STA_SSID >> 2) {
                staSSID = value;
            } else if (data[i] == DATA_SOFTAP_SSID >> 2) {
                softAPSSID = value;
            }
        }
        return new BlufiStatusResponse(data[0], data[1], data[2], staSSID, softAPSSID);
    }

    /**
     * Hands every GATT event on to the user's callback, and prepares the BluFi service once
     * connected.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mUserGattCallback.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mUserGattCallback.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            BluetoothGattCharacteristic notifyChar = null;
            if (service != null) {
                mWriteChar = service.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
                notifyChar = service.getCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC);
            }
            if (notifyChar != null && gatt.setCharacteristicNotification(notifyChar, true)) {
                BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            mUserBlufiCallback.onGattPrepared(BlufiClient.this, gatt, service, mWriteChar, notifyChar);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mUserGattCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The ATT header takes 3 bytes of each packet.
                mPackageLengthLimit = mtu - 3;
            }
            mUserGattCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mUserGattCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onFrame(characteristic.getValue());
        }
    }
}
