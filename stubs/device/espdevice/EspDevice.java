/*
 * Stand-in for an ESP device, on the far side of Robolectric's GATT: placed in range, a scan finds
 * it; connected, it offers the BluFi service, joins fragments, keeps what configure sent and
 * answers BluFi frames. Its answers are short and go out as single frames, without checksums.
 */
package espdevice;

import static blufi.espressif.params.BlufiParameter.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class EspDevice {

    private static final int ERROR_UNREADABLE_FRAME = 1;
    private static final byte[] VERSION = {1, 3};

    private final String mAddress;
    private final String mName;
    private final int mRssi;
    // The Wi-Fi networks it sees: SSID to RSSI.
    private final Map<String, Integer> mNetworks = new LinkedHashMap<>();
    // What configure sent, by frame type.
    private final Map<Integer, byte[]> mConfig = new HashMap<>();
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private int mOpMode;
    private int mSendSequence;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private BluetoothGattCharacteristic mNotifyChar;

    public EspDevice(String address, String name, int rssi) {
        mAddress = address;
        mName = name;
        mRssi = rssi;
    }

    public EspDevice seeNetwork(String ssid, int rssi) {
        mNetworks.put(ssid, rssi);
        return this;
    }

    /**
     * Scans started from now on find this device. Bluetooth must be on.
     */
    public EspDevice placeInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mAddress);
        shadowOf(device).setName(mName);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, null, mRssi, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    private void onConnect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(UUID_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mNotifyChar = new BluetoothGattCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mNotifyChar.addDescriptor(new BluetoothGattDescriptor(UUID_NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeChar);
        service.addCharacteristic(mNotifyChar);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mNotifyChar);
        mGatt = gatt;
        mPhone = shadow.getGattCallback();
        // Sees each write before the phone's callback hears that it is done.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                mPhone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mPhone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                mPhone.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                mPhone.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                onWrite(characteristic.getValue());
                mPhone.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        shadow.notifyConnection(mAddress);
    }

    private void onWrite(byte[] frame) {
        // The frame control byte is read only for its fragment bit here, while a real ESP device
        // also acts on the encryption and checksum bits of that byte.
        int length = frame[3] & 0xff;
        // A fragment's data starts with 2 bytes of the length that remains.
        boolean fragment = (frame[1] & FRAME_CTRL_FRAGMENT) != 0;
        mReceived.write(frame, fragment ? 6 : 4, fragment ? length - 2 : length);
        if (fragment) {
            return;
        }
        byte[] data = mReceived.toByteArray();
        mReceived.reset();
        try {
            onFrame(frame[0] & 0xff, data);
        } catch (RuntimeException | GeneralSecurityException e) {
            send(DATA_ERROR, new byte[]{ERROR_UNREADABLE_FRAME});
        }
    }

    private void onFrame(int type, byte[] data) throws GeneralSecurityException {
        switch (type) {
            case CTRL_SET_OP_MODE:
                if (data[0] < 0 || data[0] > OP_MODE_STASOFTAP) {
                    throw new IllegalArgumentException("op mode " + data[0]);
                }
                mOpMode = data[0];
                break;
            case DATA_STA_SSID:
            case DATA_STA_PASSWORD:
            case DATA_SOFTAP_SSID:
            case DATA_SOFTAP_PASSWORD:
            case DATA_SOFTAP_MAX_CONNECTION:
            case DATA_SOFTAP_AUTH_MODE:
            case DATA_SOFTAP_CHANNEL:
                mConfig.put(type, data);
                break;
            // A real ESP device starts joining the configured network on this request, while this
            // one does nothing and sends no answer.
            case CTRL_CONNECT_WIFI:
                break;
            case CTRL_GET_WIFI_STATUS:
                send(DATA_WIFI_STATUS, status());
                break;
            case CTRL_GET_VERSION:
                send(DATA_VERSION, VERSION);
                break;
            case CTRL_GET_WIFI_LIST:
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (Map.Entry<String, Integer> network : mNetworks.entrySet()) {
                    byte[] ssid = network.getKey().getBytes();
                    list.write(ssid.length + 1);
                    list.write(network.getValue());
                    list.write(ssid, 0, ssid.length);
                }
                send(DATA_WIFI_LIST, list.toByteArray());
                break;
            case CTRL_CLOSE_CONNECTION:
                shadowOf(mGatt).notifyDisconnection(mAddress);
                break;
            case DATA_NEG:
                send(DATA_NEG, negotiate(ByteBuffer.wrap(data)));
                break;
            case DATA_CUSTOM:
                send(DATA_CUSTOM, data);
                break;
            default:
                throw new IllegalArgumentException("frame type " + type);
        }
    }

    /**
     * Takes p, g and the phone's public key, derives the shared key and answers its own public key.
     */
    private static byte[] negotiate(ByteBuffer data) throws GeneralSecurityException {
        BigInteger p = next(data);
        BigInteger g = next(data);
        BigInteger phoneKey = next(data);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(p, g));
        KeyPair pair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(phoneKey, p, g)), true);
        // The shared secret is derived and then dropped, so unlike a real ESP device this one
        // decrypts no later frame and stores configure data exactly as it arrives.
        agreement.generateSecret();
        return ((DHPublicKey) pair.getPublic()).getY().toByteArray();
    }

    private static BigInteger next(ByteBuffer data) {
        byte[] value = new byte[data.getShort()];
        data.get(value);
        return new BigInteger(1, value);
    }

    /**
     * The station counts as connected when the configured SSID is one of the networks it sees.
     */
    private byte[] status() {
        byte[] staSSID = mConfig.get(DATA_STA_SSID);
        boolean connected = staSSID != null && mNetworks.containsKey(new String(staSSID));
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        status.write(mOpMode);
        status.write(connected ? 0 : 1);
        status.write(0);
        for (int field : new int[]{DATA_STA_SSID, DATA_SOFTAP_SSID}) {
            byte[] value = mConfig.get(field);
            if (value != null) {
                status.write(field >> 2);
                status.write(value.length);
                status.write(value, 0, value.length);
            }
        }
        return status.toByteArray();
    }

    private void send(int type, byte[] data) {
        byte[] frame = new byte[4 + data.length];
        frame[0] = (byte) type;
        frame[1] = FRAME_CTRL_TO_PHONE;
        frame[2] = (byte) mSendSequence++;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        mNotifyChar.setValue(frame);
        mPhone.onCharacteristicChanged(mGatt, mNotifyChar, frame);
    }
}
