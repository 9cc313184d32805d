/*
 * Bridges a JavaScript layer to BluFi Wi-Fi provisioning over Bluetooth LE, answering every call
 * through UniJSCallback with Result objects. scanBT checks runtime permissions and location, scans
 * for named devices into mDeviceMap and pushes sorted lists from a polling task on a single-thread
 * executor. connect takes a device from that map and builds a BlufiClient whose GATT and BluFi
 * callbacks report progress on the connection callback. Volatile boolean gates carry the shared
 * state: the GATT connection opens disconnect, and the MTU step opens the device operations. Each
 * operation closes its gate when sent, and its BluFi response reopens it only while mConnected is
 * still true.
 */
package com.pelrevex.plugin.espblufi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.location.LocationManagerCompat;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.espblufi.model.CustomBluetoothDevice;
import com.pelrevex.plugin.espblufi.model.Result;
import com.pelrevex.plugin.espblufi.utils.BlufiTool;
import com.pelrevex.plugin.espblufi.utils.ByteTool;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * One instance holds at most one BlufiClient plus one JS callback per operation kind. It
 * implements PermissionCallbacks so that EasyPermissions can route the outcome of a permission
 * request back to the scan that was waiting for it.
 */
public class EspBlufiModule extends UniModule implements EasyPermissions.PermissionCallbacks {

    /**
     * The same code is passed when requesting permissions and is checked again in
     * onPermissionsGranted and onPermissionsDenied, so results for other request codes are
     * ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 1241;

    private static final String TAG= EspBlufiModule.class.getSimpleName();
    //需要的权限 API31 Android12 以下
    private final static String[] permissions31 = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    //API31 以上
    private final static String[] permissions32 = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Set by connect and kept alive across events: GATT state, onGattPrepared, MTU, received
     * custom data and BluFi errors all go here with invokeAndKeepAlive, so one JS callback hears
     * the whole connection.
     */
    protected UniJSCallback callback;
    /**
     * These per-operation callbacks are replaced each time their method is called. Each is
     * answered only by the matching BlufiCallbackMain method, so a new call made before the
     * previous response arrives takes over that response.
     */
    protected UniJSCallback requestDeviceWifiScanJSCallback;
    protected UniJSCallback requestDeviceVersionJSCallback;
    protected UniJSCallback requestDeviceStatusJSCallback;
    protected UniJSCallback configureJSCallback;
    protected UniJSCallback negotiateSecurityJSCallback;
    /**
     * Shared by postCustomData, postHexStr and postBytes; whichever of them ran last receives the
     * next onPostCustomDataResult.
     */
    protected UniJSCallback postCustomDataJSCallback;

    /**
     * Parked here while a permission request is pending. onPermissionsGranted or
     * onPermissionsDenied consumes it and sets it back to null.
     */
    private UniJSCallback scanJSCallback;

    /**
     * Name prefix applied in onLeScan; null or empty lets every device through. Each scanBT call
     * overwrites it, and a request without BlufiFilter sets it to null.
     */
    private String            mBlufiFilter;

    /**
     * Milliseconds. It carries over to later scans until a scanBT call supplies a new timeOut.
     */
    private long mScanTimeout = 4000L;
    /**
     * Taken from elapsedRealtime, which does not jump when the wall clock changes, so the timeout
     * measures real scan time.
     */
    private long mScanStartTime;

    /**
     * Keyed by device address, and written from the scanner callback while the polling task and
     * connect read it, hence the concurrent map. It is cleared at every scan start, so connect can
     * only reach devices seen by the latest scan.
     */
    private Map<String, CustomBluetoothDevice> mDeviceMap = new ConcurrentHashMap<>();
    /**
     * cancel(true) on this handle interrupts the running poll loop, which then runs its own
     * cleanup.
     */
    private Future    mUpdateFuture;
    /**
     * A single instance is reused so that stopScan passes the scanner the same object that
     * startScan registered.
     */
    private ScanCallback mScanCallback = new ScanCallback();
    private BlufiClient mBlufiClient;
    /**
     * With one worker thread, only one poll loop runs at a time; any further task waits until the
     * current one ends.
     */
    private ExecutorService mThreadPool;

    private boolean isScanning = false;

    /**
     * Only connect starts enabled; every other gate stays false until a GATT connection and the
     * MTU step open it.
     */
    private volatile boolean mBlufiConnectBtn = true;
    private volatile boolean mBlufiDisconnectBtn;
    private volatile boolean mBlufiSecurityBtn;
    private volatile boolean mBlufiVersionBtn;
    private volatile boolean mBlufiConfigureBtn;
    private volatile boolean mBlufiDeviceStatusBtn;
    private volatile boolean mBlufiDeviceScanBtn;
    private volatile boolean mBlufiCustomBtn;
    private volatile boolean mBlufiSetNameBtn;
    private volatile boolean mBlufiSetLocationBtn;
    private volatile boolean mBlufiRestartBtn;
    private volatile boolean mBlufiSetServerNameBtn;
    private volatile boolean mBlufiGetDetailsBtn;
    private volatile boolean mBlufiGetLogsBtn;
    /**
     * Response handlers copy this into their gate, so a gate reopens only if the link is still up
     * when the response arrives.
     */
    private volatile boolean mConnected;

    public EspBlufiModule() {
        mThreadPool = Executors.newSingleThreadExecutor();
    }

    /**
     * If permissions are already held the scan starts at once. Otherwise checkPermission starts an
     * asynchronous request, the callback is parked, and onPermissionsGranted starts the scan
     * later. With a null json nothing is done and the callback is not answered.
     */
    @UniJSMethod
    public void scanBT(JSONObject json, UniJSCallback callback) {
        if (callback == null) {
            return ;
        }
        if (json != null){
            Integer timeout = json.getInteger("timeOut");
            // Time unit is milliseconds, with a floor of 20: timeOut 5 becomes 20, and 10000 stays
            // 10000. Without timeOut the current length stays.
            if (timeout != null) {
                mScanTimeout = timeout < 20 ? 20 : timeout;
            }
            mBlufiFilter = json.getString("BlufiFilter");
            // checkPermission both tests the permissions and, when any is missing, starts the
            // system request.
            if (checkPermission()){
                startBlueScan(callback);
            }else {
                // A second scanBT while a request is still pending replaces the parked callback,
                // so only the latest caller gets the result.
                this.scanJSCallback = callback;
            }
        }
    }

    /**
     * Checks run in order: a scan already running, then Bluetooth enabled with a scanner
     * available, then location services on API 23 and later. Each failure answers the callback
     * with a failure Result and returns before any state changes.
     */
    private void startBlueScan(UniJSCallback callback) {
        if (isScanning) {
            callback.invoke(new Result<>(false, "当前正在扫描中，请先停止"));
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The LE scanner comes back null while Bluetooth is off, which the next check also turns
        // into a failure.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (!adapter.isEnabled() || scanner == null) {
            callback.invoke(new Result<>(false, "蓝牙不可用"));
            return;
        }

        // Below API 23 no location check is made and the flag stays true. From API 23 on, Android
        // delivers BLE scan results only while location services are on.
        boolean locationEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationEnabled = false;
            LocationManager sysLocMgr = (LocationManager) mUniSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (sysLocMgr != null && LocationManagerCompat.isLocationEnabled(sysLocMgr)) {
                locationEnabled = true;
            }
        }

        if (locationEnabled) {
            // The callback is attached before startScan so that a scan failure can reach JS. The
            // map is cleared so devices from an earlier scan do not show up in this one.
            mScanCallback.setCallback(callback);
            mDeviceMap.clear();
            mScanStartTime = SystemClock.elapsedRealtime();

            Log.d(TAG, "Start scan ble");
            // No scan filters are given; every advertisement reaches onLeScan, which applies the
            // name prefix.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
            // Polls once a second: each pass pushes the current list with invokeAndKeepAlive, and
            // once mScanTimeout has passed it stops the scanner and sends a final list with
            // invoke. With 4000 ms, passes at about 1, 2, 3 and 4 s send updates (4000 > 4000 is
            // false), and the pass at about 5 s ends the loop.
            mUpdateFuture = mThreadPool.submit(() -> {
                while (!Thread.currentThread().isInterrupted()) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Both cancel(true) from stopScan and shutdownNow interrupt the sleep, so
                        // control goes to the cleanup below instead of waiting out the timeout.
                        break;
                    }
                    long current = SystemClock.elapsedRealtime();
                    // Strictly greater: an elapsed time exactly equal to mScanTimeout still gets
                    // one more update.
                    if (current - mScanStartTime > mScanTimeout) {
                        break;
                    }

                    onIntervalScanUpdate(callback, false);
                }
                // This cleanup runs whether the loop timed out or was interrupted, so the scan
                // callback receives its final list after stopScan too.
                isScanning = false;
                // The scanner is fetched again because Bluetooth may have been switched off during
                // the scan, in which case it is null and stopScan is skipped.
                BluetoothLeScanner localScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if (localScanner != null) {
                    localScanner.stopScan(mScanCallback);
                }
                mScanCallback.setCallback(null);
                // invoke, not invokeAndKeepAlive, so this is the last message on the scan
                // callback.
                onIntervalScanUpdate(callback, true);
                Log.d(TAG, "Scan ble thread is interrupted");
            });
            // The flag is set only after the task is submitted; until then a second scanBT could
            // still pass the isScanning check.
            isScanning = true;
        } else {
            callback.invoke(new Result<>(false, "位置信息(GPS)不可用"));
        }
    }

    /**
     * Copies the map into a list and sorts it by RSSI, strongest first. For example -70, -40 and
     * -55 come out as -40, -55, -70. When no device has been seen nothing is sent, including on
     * the final pass.
     */
    private void onIntervalScanUpdate(UniJSCallback callback, boolean isEnd) {
        List<CustomBluetoothDevice> devices = new ArrayList<>(mDeviceMap.values());
        if (devices.isEmpty()) {
            return;
        }
        Collections.sort(devices, (dev1, dev2) -> {
            Integer rssi1 = dev1.getRssi();
            Integer rssi2 = dev2.getRssi();
            // The arguments are reversed to sort in descending order; rssi1.compareTo(rssi2) would
            // put the weakest device first.
            return rssi2.compareTo(rssi1);
        });
        if (isEnd){
            callback.invoke(new Result<>(true, "蓝牙列表", devices));
        }else {
            callback.invokeAndKeepAlive(new Result<>(true, "蓝牙列表", devices));
        }
    }

    /**
     * Answers the stop callback at once. The scan callback's final list comes separately, from the
     * poll task's cleanup after cancel(true) interrupts it. When no scan is running the call only
     * returns a failure Result.
     */
    @UniJSMethod
    public void stopScan(UniJSCallback callback) {
        if (callback == null) {
            return ;
        }
        if (isScanning) {
            isScanning = false;
            BluetoothLeScanner localScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (localScanner != null) {
                // The JS callback is detached before the scanner stops, so a late onScanFailed no
                // longer posts to it.
                mScanCallback.setCallback(null);
                localScanner.stopScan(mScanCallback);
            }
            if (mUpdateFuture != null) {
                mUpdateFuture.cancel(true);
            }
            Log.d(TAG, "Stop scan ble");
            callback.invoke(new Result<>(true, "调用成功"));
        } else {
            callback.invoke(new Result<>(false, "未在扫描，不允许此操作"));
        }
    }

    /**
     * Turns raw scanner callbacks into entries in mDeviceMap. Its own JS callback is used only to
     * report scan failures.
     */
    private class ScanCallback extends android.bluetooth.le.ScanCallback {

        /**
         * Set by startBlueScan and cleared by stopScan and by the poll task's cleanup.
         */
        protected UniJSCallback callback;

        public void setCallback(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onLeScan(result);
            Log.d("test", "onScanResult results = " + result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go through the same onLeScan path as single ones, so the filter and
            // map rules are identical.
            for (ScanResult result : results) {
                onLeScan(result);
            }
            Log.d("test", "onBatchScanResults results = " + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d("test", "onScanFailed errorCode = " + errorCode);
            // The failure is sent with keepAlive and carries the platform error code as its data.
            callback.invokeAndKeepAlive(new Result<>(false, "onScanFailed", errorCode));
        }


        /**
         * Matching is case-sensitive and by prefix. With filter "AB", "AB_01" is kept, while
         * "ab_01" and devices with no name are dropped. With no filter, unnamed devices are kept
         * too.
         */
        private void onLeScan(ScanResult result) {
            String name = result.getDevice().getName();
            boolean valid = TextUtils.isEmpty(mBlufiFilter) || (name != null && name.startsWith(mBlufiFilter));
            if (!valid) {
                return ;
            }
            // A device seen again replaces its entry, so the map holds the latest result,
            // including its RSSI, for each address.
            mDeviceMap.put(result.getDevice().getAddress(), new CustomBluetoothDevice(result));
        }
    }

    /**
     * After validating the json, the mac and the device lookup, the connect gate is closed at
     * once, so a second connect is refused while the first is still pending. onGattDisconnected or
     * disconnectGatt reopens it. Any earlier client is closed first, and both callbacks are
     * installed before connect() so that no event is missed.
     */
    @UniJSMethod
    public void connect(JSONObject json, UniJSCallback callback){
        if (callback == null) {
            return;
        }
        if (json == null || json.isEmpty()) {
            callback.invoke(new Result<>(false, "JSON参数不能为空"));
            return;
        }
        String mac = json.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "mac参数不能为空"));
            return ;
        }
        // The key must match BluetoothDevice.getAddress() exactly, as an upper-case,
        // colon-separated address from the latest scan.
        CustomBluetoothDevice customBluetoothDevice = mDeviceMap.get(mac);
        if (customBluetoothDevice == null) {
            callback.invoke(new Result<>(false, "未找到相应设备"));
            return ;
        }
        if (mBlufiConnectBtn) {
            mBlufiConnectBtn = false;
            if (mBlufiClient != null) {
                mBlufiClient.close();
                mBlufiClient = null;
            }
            this.callback = callback;
            mBlufiClient = new BlufiClient(mUniSDKInstance.getContext(), customBluetoothDevice.getDevice());
            mBlufiClient.setGattCallback(new GattCallback());
            mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
            mBlufiClient.connect();
        }else {
            callback.invoke(new Result<>(false, "已连接，不允许此操作"));
        }
    }

    /**
     * Enabled only after a successful GATT connection. The callback is answered immediately after
     * the close request; the actual disconnect then arrives through GattCallback on the connection
     * callback. connect is re-enabled in every branch, including when no connection was open.
     */
    @UniJSMethod
    public void disconnectGatt(UniJSCallback callback){
        if (callback == null) {
            return;
        }
        if (mBlufiDisconnectBtn) {
            mBlufiDisconnectBtn = false;
            if (mBlufiClient != null) {
                mBlufiClient.requestCloseConnection();
            }
            callback.invoke(new Result<>(true, "已断开连接"));
        }else {
            callback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
        mBlufiConnectBtn =true;
    }

    /**
     * Relays GATT events to the connection callback with keepAlive and moves the gates. Only a
     * successful connect or a disconnect changes the connection state; the other methods report
     * and, on errors, disconnect.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String devAddr = gatt.getDevice().getAddress();
            Log.d(TAG, String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d", devAddr, status, newState));
            JSONObject object = new JSONObject();
            object.put("devAddr", devAddr);
            // With a success status, STATE_CONNECTED is sent as didConnect and STATE_DISCONNECTED
            // as didFailToConnect. Other states, such as connecting, are not reported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        onGattConnected();
                        object.put("message", String.format("Connected %s", devAddr));
                        if (callback != null) {
                            callback.invokeAndKeepAlive(new Result<>(true, "didConnect", object));
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // The GATT handle is closed before the gates reset, so the next connect
                        // starts from a released handle.
                        gatt.close();
                        onGattDisconnected();
                        object.put("message", String.format("Disconnected %s", devAddr));
                        if (callback != null) {
                            callback.invokeAndKeepAlive(new Result<>(true, "didFailToConnect", object));
                        }
                        break;
                }
            } else {
                // A non-success status counts as a disconnection whatever newState says, and is
                // reported as didDisconnect with the status in the message.
                gatt.close();
                onGattDisconnected();
                object.put("message", String.format(Locale.ENGLISH, "Disconnect %s, status=%d", devAddr, status));
                if (callback != null) {
                    callback.invokeAndKeepAlive(new Result<>(true, "didDisconnect", object));
                }
            }
        }

        /**
         * The operation gates are opened here whether the MTU request succeeded or not. On
         * failure, packets fall back to 20 bytes, the payload of the default 23-byte ATT MTU.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));
            String devAddr = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mBlufiClient.setPostPackageLengthLimit(20);
            }
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("status", status);
                object.put("mtu", mtu);
                object.put("devAddr", devAddr);
                object.put("message", String.format(Locale.ENGLISH, "Set mtu %s, mtu=%d, status=%d",
                        status == BluetoothGatt.GATT_SUCCESS ? "complete" : "failed",
                        mtu, status));
                callback.invokeAndKeepAlive(new Result<>(true, "onMtuChanged", object));
            }

            onGattServiceCharacteristicDiscovered();
        }

        /**
         * On failure it disconnects, and the disconnect then arrives through
         * onConnectionStateChange. The Result is marked true in both cases; the status field
         * carries the outcome.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String devAddr = gatt.getDevice().getAddress();
            Log.d(TAG, String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status));
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            }
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("status", status);
                object.put("devAddr", devAddr);
                object.put("message", String.format(Locale.ENGLISH, "Discover services status %d", status));
                callback.invokeAndKeepAlive(new Result<>(true, "onServicesDiscovered", object));
            }
        }

        /**
         * Only the write of the BluFi notification descriptor on the notification characteristic
         * is reported; writes to other descriptors are logged and dropped.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String devAddr = gatt.getDevice().getAddress();
            Log.d(TAG, String.format(Locale.ENGLISH, "onDescriptorWrite status=%d", status));
            if (descriptor.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR) &&
                    descriptor.getCharacteristic().getUuid().equals(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC)) {
                String message = String.format(Locale.ENGLISH, "Set notification enable %s",
                        status == BluetoothGatt.GATT_SUCCESS ? " complete" : " failed");
                if (callback != null) {
                    JSONObject object = new JSONObject();
                    object.put("status", status);
                    object.put("devAddr", devAddr);
                    object.put("message", message);
                    callback.invokeAndKeepAlive(new Result<>(true, "onDescriptorWrite", object));
                }
            }
        }

        /**
         * Successful writes are not reported. A failed write disconnects the link and reports its
         * status on the connection callback.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String devAddr = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                if (callback != null) {
                    JSONObject object = new JSONObject();
                    object.put("status", status);
                    object.put("devAddr", devAddr);
                    object.put("message", String.format(Locale.ENGLISH, "WriteChar error status %d", status));
                    callback.invokeAndKeepAlive(new Result<>(true, "onDescriptorWrite", object));
                }
            }
        }
    }

    /**
     * Handles BluFi-level results. Each operation response goes to its own stored JS callback and
     * then sets its gate to mConnected, so the operation can run again only while still connected.
     */
    private class BlufiCallbackMain extends BlufiCallback {
        /**
         * The service, the write characteristic and the notification characteristic are checked in
         * that order; the first one missing disconnects, reports failure and returns. On success
         * an MTU request follows, and the operation gates open either in onMtuChanged or, if the
         * request cannot be issued, directly below.
         */
        @Override
        public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
            String   devAddr = gatt.getDevice().getAddress();
            if (service == null) {
                Log.w(TAG, "Discover service failed");
                gatt.disconnect();
                if (callback != null) {
                    JSONObject object = new JSONObject();
                    object.put("devAddr", devAddr);
                    object.put("message", "Discover service failed");
                    callback.invokeAndKeepAlive(new Result<>(false, "onGattPrepared", object));
                }
                return;
            }
            if (writeChar == null) {
                Log.w(TAG, "Get write characteristic failed");
                gatt.disconnect();
                if (callback != null) {
                    JSONObject object = new JSONObject();
                    object.put("devAddr", devAddr);
                    object.put("message", "Get write characteristic failed");
                    callback.invokeAndKeepAlive(new Result<>(false, "onGattPrepared", object));
                }
                return;
            }
            if (notifyChar == null) {
                Log.w(TAG, "Get notification characteristic failed");
                gatt.disconnect();
                if (callback != null) {
                    JSONObject object = new JSONObject();
                    object.put("devAddr", devAddr);
                    object.put("message", "Get notification characteristic failed");
                    callback.invokeAndKeepAlive(new Result<>(false, "onGattPrepared", object));
                }
                return;
            }
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("devAddr", devAddr);
                object.put("message", "Discover service and characteristics success");
                callback.invokeAndKeepAlive(new Result<>(true, "onGattPrepared", object));
            }

            // This is only the size asked for; the size actually granted is reported in
            // onMtuChanged and may be smaller.
            int mtu = 512;
            Log.d(TAG, "Request MTU " + mtu);
            boolean requestMtu = gatt.requestMtu(mtu);
            if (!requestMtu) {
                Log.w(TAG, "Request mtu failed");
                if (callback != null) {
                    JSONObject object = new JSONObject();
                    object.put("devAddr", devAddr);
                    object.put("message", String.format(Locale.ENGLISH, "Request mtu %d failed", mtu));
                    callback.invokeAndKeepAlive(new Result<>(false, "onGattPrepared", object));
                }

                // No onMtuChanged will follow a request that was never issued, so the gates are
                // opened here instead.
                onGattServiceCharacteristicDiscovered();
            }
        }

        @Override
        public void onNegotiateSecurityResult(BlufiClient client, int status) {
            String msg;
            if (status == STATUS_SUCCESS) {
                msg = "Negotiate security complete";
            } else {
                msg = "Negotiate security failed\uFF0C code=" + status;
            }
            if (negotiateSecurityJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("status", status);
                object.put("message", msg);
                negotiateSecurityJSCallback.invokeAndKeepAlive(new Result<>(status== STATUS_SUCCESS, "onNegotiateSecurityResult", object));
            }
            // After a disconnect mConnected is false, so the gate stays closed until the next
            // connection opens it again.
            mBlufiSecurityBtn = mConnected;
        }



        @Override
        public void onPostConfigureParams(BlufiClient client, int status) {
            String msg;
            if (status == STATUS_SUCCESS) {
                msg = "Post configure params complete";
            } else {
                msg = "Post configure params failed, code=" + status;
            }
            if (configureJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("status", status);
                object.put("message", msg);
                configureJSCallback.invokeAndKeepAlive(new Result<>(status== STATUS_SUCCESS, "onPostConfigureParams", object));
            }
            mBlufiConfigureBtn = mConnected;
        }

        @Override
        public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
            String msg;
            if (status == STATUS_SUCCESS) {
                // The response is formatted twice: as readable text for message and through
                // BlufiTool for the response field.
                msg = String.format("Receive device status response:\n%s", response.generateValidInfo());
            } else {
                msg = "Device status response error, code=" + status;
            }
            if (requestDeviceStatusJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("status", status);
                object.put("response", BlufiTool.generateValidInfo(response));
                object.put("message", msg);
                requestDeviceStatusJSCallback.invokeAndKeepAlive(new Result<>(status== STATUS_SUCCESS, "onDeviceStatusResponse", object));
            }
            mBlufiDeviceStatusBtn = mConnected;
        }

        @Override
        public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
            if (requestDeviceWifiScanJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("status", status);
                if (status == STATUS_SUCCESS) {
                    object.put("message", "Receive device scan result");
                    // The result list is attached only on success; a failure carries only the
                    // status and the message.
                    object.put("results", results);
                }else {
                    object.put("message", "Device scan result error, code=" + status);
                }
                requestDeviceWifiScanJSCallback.invokeAndKeepAlive(new Result<>(status== STATUS_SUCCESS, "onDeviceScanResult", object));
            }

            mBlufiDeviceScanBtn = mConnected;
        }

        @Override
        public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {
            if (requestDeviceVersionJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("status", status);
                if (status == STATUS_SUCCESS) {
                    object.put("message", String.format("Receive device version: %s", response.getVersionString()));
                    // The key contains a space, so JS has to read it with bracket notation.
                    object.put("device version", response.getVersionString());
                }else {
                    object.put("message", "Device version error, code=" + status);
                }
                requestDeviceVersionJSCallback.invokeAndKeepAlive(new Result<>(status== STATUS_SUCCESS, "onDeviceVersionResponse", object));
            }
            mBlufiVersionBtn = mConnected;
        }

        /**
         * No gate is touched here, so the post methods stay available. The bytes are decoded with
         * the platform default charset, which is UTF-8 on Android.
         */
        @Override
        public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
            String dataStr = new String(data);
            if (postCustomDataJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("status", status);
                if (status == STATUS_SUCCESS) {
                    object.put("message", String.format("Post data %s %s", dataStr, "complete"));
                }else {
                    object.put("message", String.format("Post data %s %s", dataStr, "failed"));
                }
                postCustomDataJSCallback.invokeAndKeepAlive(new Result<>(status== STATUS_SUCCESS, "onPostCustomDataResult", object));
            }
        }

        /**
         * Data the device sends on its own goes to the connection callback in three forms: raw
         * bytes, a default-charset string and hex from ByteTool.
         */
        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
            if (callback != null) {
                JSONObject object = new JSONObject();
                String customStr = new String(data);
                object.put("status", status);
                object.put("data", data);
                object.put("string", customStr);
                object.put("hex", ByteTool.Bytes2Hex(data));

                if (status == STATUS_SUCCESS) {
                    object.put("message", String.format("Receive custom data:\n%s", customStr));
                }else {
                    object.put("message", "Receive custom data error, code=" + status);
                }
                callback.invokeAndKeepAlive(new Result<>(status== STATUS_SUCCESS, "onReceiveCustomData", object));
            }
        }

        /**
         * BluFi protocol errors are reported on the connection callback with keepAlive and are
         * always marked false.
         */
        @Override
        public void onError(BlufiClient client, int errCode) {
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("errCode", errCode);
                object.put("message", String.format(Locale.ENGLISH, "Receive error code %d", errCode));
                callback.invokeAndKeepAlive(new Result<>(false, "onError", object));
            }
        }
    }

    /**
     * The gate is closed until onNegotiateSecurityResult reopens it, so only one negotiation runs
     * at a time.
     */
    @UniJSMethod
    public void negotiateSecurity(UniJSCallback callback){
        if (callback == null) {
            return;
        }
        if (mBlufiSecurityBtn) {
            mBlufiSecurityBtn = false;
            this.negotiateSecurityJSCallback = callback;
            mBlufiClient.negotiateSecurity();
        } else {
            callback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Every check runs before the gate closes, so a rejected call leaves configure available.
     * Station modes need an ssid and refuse the phone's current network when it is on 5 GHz.
     * SoftAP mode needs ap_ssid, and with security 1 to 4 a password of at least 8 characters.
     */
    @UniJSMethod
    public void configure(JSONObject json, UniJSCallback callback){
        if (callback == null) {
            return;
        }
        if (json == null || json.isEmpty()) {
            callback.invoke(new Result<>(false, "参数错误"));
            return;
        }

        if (!mBlufiConfigureBtn) {
            callback.invoke(new Result<>(false, "配网暂不可用"));
            return;
        }

        // fastjson's getIntValue returns 0 when the key is missing, so a request without
        // deviceMode still proceeds with mode 0.
        int mode = json.getIntValue("deviceMode");
        BlufiConfigureParams params = new BlufiConfigureParams();
        params.setOpMode(mode);
        // In the combined mode only the station fields are filled; the SoftAP block below runs for
        // OP_MODE_SOFTAP alone.
        if (mode == BlufiParameter.OP_MODE_STA || mode == BlufiParameter.OP_MODE_STASOFTAP){
            String ssid = json.getString("ssid");
            if (TextUtils.isEmpty(ssid)) {
                callback.invoke(new Result<>(false, "ssid不能为空"));
                return ;
            }
            // The SSID is sent as default-charset bytes, UTF-8 on Android, so non-ASCII names keep
            // their encoding.
            params.setStaSSIDBytes(ssid.getBytes());
            params.setStaPassword(json.getString("password"));
            // The device works on 2.4 GHz only, so the phone's current network is refused on 5 GHz.
            if (ssid.equals(getConnectionSSID()) && is5GHz(getConnectionFrequncy())) {
                callback.invoke(new Result<>(false, "设备不支持5G网络"));
                return ;
            }
        }

        if (mode == BlufiParameter.OP_MODE_SOFTAP){
            String ssid = json.getString("ap_ssid");
            if (TextUtils.isEmpty(ssid)) {
                callback.invoke(new Result<>(false, "ap_ssid不能为空"));
                return ;
            }
            params.setSoftAPSSID(ssid);
            String password = json.getString("ap_password");
            params.setSoftAPPAssword(password);
            // Missing channel or maxConnection keys become 0, as getIntValue does for deviceMode.
            params.setSoftAPChannel(json.getIntValue("channel"));
            params.setSoftAPMaxConnection(json.getIntValue("maxConnection"));
            int security = json.getIntValue("security");
            params.setSoftAPSecurity(security);
            // Example: security 3 with password "abc123" (6 characters) is rejected, while
            // security 0 accepts an empty password.
            if (security == 1 || security == 2 || security == 3 || security == 4) {
                if (TextUtils.isEmpty(password) || password.length() < 8) {
                    callback.invoke(new Result<>(false, "密码不能小于8位"));
                    return ;
                }
            }

        }
        mBlufiConfigureBtn = false;
        this.configureJSCallback = callback;
        mBlufiClient.configure(params);

    }

    /**
     * The application context is used for the Wi-Fi service rather than the instance context.
     */
    protected WifiManager getWifiManager() {
        return (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns null when Wi-Fi is off or there is no connection info. Android quotes SSIDs it can
     * decode, so "\"Home\"" becomes "Home"; a lone quote character has length 1 and is returned
     * unchanged.
     */
    private String getConnectionSSID() {

        if (!getWifiManager().isWifiEnabled()) {
            return null;
        }

        WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }

        String ssid = wifiInfo.getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }

    /**
     * Returns the frequency in MHz, or -1 when unavailable; -1 never counts as 5 GHz, so the
     * configure check passes.
     */
    private int getConnectionFrequncy() {
        if (!getWifiManager().isWifiEnabled()) {
            return -1;
        }

        WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
        if (wifiInfo == null) {
            return -1;
        }

        return wifiInfo.getFrequency();

    }

    /**
     * Same gate pattern as negotiateSecurity; onDeviceStatusResponse reopens the gate.
     */
    @UniJSMethod
    public void requestDeviceStatus(UniJSCallback callback){
        if (callback == null) {
            return;
        }
        if (mBlufiDeviceStatusBtn){
            mBlufiDeviceStatusBtn =false;
            this.requestDeviceStatusJSCallback = callback;
            mBlufiClient.requestDeviceStatus();
        }else {
            callback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * onDeviceVersionResponse reopens this gate.
     */
    @UniJSMethod
    public void requestDeviceVersion(UniJSCallback callback){
        if (callback == null) {
            return;
        }
        if (mBlufiVersionBtn){
            mBlufiVersionBtn =false;
            this.requestDeviceVersionJSCallback = callback;
            mBlufiClient.requestDeviceVersion();
        }else {
            callback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Asks the device for the Wi-Fi networks it can see; onDeviceScanResult reopens the gate.
     */
    @UniJSMethod
    public void requestDeviceWifiScan(UniJSCallback callback){
        if (callback == null) {
            return;
        }
        if (mBlufiDeviceScanBtn){
            mBlufiDeviceScanBtn =false;
            this.requestDeviceWifiScanJSCallback = callback;
            mBlufiClient.requestDeviceWifiScan();
        }else {
            callback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Unlike the other operations, the custom-data gate is not closed here, so several posts can
     * be in flight. Each call replaces postCustomDataJSCallback, and the next result goes to the
     * newest callback.
     */
    @UniJSMethod
    public void postCustomData(String dataStr, UniJSCallback callback){
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(dataStr)) {
            callback.invoke(new Result<>(false, "发送内容不能为空"));
            return ;
        }
        if (mBlufiCustomBtn) {

            this.postCustomDataJSCallback = callback;

            byte[] customData = dataStr.getBytes();
            mBlufiClient.postCustomData(customData);
        } else {
            callback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }


    /**
     * Converts the hex text with ByteTool and rejects a null or empty result before sending
     * through the same path as postCustomData.
     */
    @UniJSMethod
    public void postHexStr(String hexStr, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(hexStr)) {
            callback.invoke(new Result<>(false, "发送内容不能为空"));
            return ;
        }
        byte[] bytes = ByteTool.Hex2Bytes(hexStr); //十六进制转bytes
        if (bytes == null || bytes.length == 0) {
            callback.invoke(new Result<>(false, "hex字符串转换后为空"));
            return ;
        }
        if (mBlufiCustomBtn) {
            this.postCustomDataJSCallback = callback;
            mBlufiClient.postCustomData(bytes);
        } else {
            callback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Values arrive as shorts and keep only their low 8 bits: 255 becomes 0xFF, 256 becomes 0 and
     * 300 (0x12C) becomes 44 (0x2C).
     */
    @UniJSMethod
    public void postBytes(short[] bytes, UniJSCallback callback){
        if (callback == null) {
            return;
        }
        if (bytes == null || bytes.length == 0) {
            callback.invoke(new Result<>(false, "数据不能为空"));
            return ;
        }
        byte[] cusBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            cusBytes[i] = (byte) (bytes[i] & 0xff);
        }
        if (mBlufiCustomBtn) {
            this.postCustomDataJSCallback = callback;
            mBlufiClient.postCustomData(cusBytes);
        } else {
            callback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Only the connect and disconnect gates move here; operations wait until the MTU step
     * finishes.
     */
    private void onGattConnected() {
        mConnected = true;
        mBlufiConnectBtn = false;
        mBlufiDisconnectBtn = true;
    }

    /**
     * mConnected is left unchanged; it is already true from onGattConnected by the time the MTU
     * step runs.
     */
    private void onGattServiceCharacteristicDiscovered() {
        mBlufiSecurityBtn = true;
        mBlufiVersionBtn = true;
        mBlufiConfigureBtn = true;
        mBlufiDeviceStatusBtn = true;
        mBlufiDeviceScanBtn = true;
        mBlufiCustomBtn = true;
        mBlufiSetNameBtn = true;
        mBlufiSetLocationBtn = true;
        mBlufiRestartBtn = true;
        mBlufiSetServerNameBtn = true;
        mBlufiGetDetailsBtn = true;
        mBlufiGetLogsBtn = true;
    }

    /**
     * Returns every gate to its starting state, with only connect enabled, so stale responses
     * cannot reopen operations because mConnected is now false.
     */
    private void onGattDisconnected() {
        mConnected = false;
        mBlufiConnectBtn = true;
        mBlufiDisconnectBtn = false;
        mBlufiSecurityBtn = false;
        mBlufiVersionBtn = false;
        mBlufiConfigureBtn = false;
        mBlufiDeviceStatusBtn = false;
        mBlufiDeviceScanBtn = false;
        mBlufiCustomBtn = false;
        mBlufiSetNameBtn = false;
        mBlufiSetLocationBtn = false;
        mBlufiRestartBtn = false;
        mBlufiSetServerNameBtn = false;
        mBlufiGetDetailsBtn = false;
        mBlufiGetLogsBtn = false;
    }

    /**
     * From API 31 the Bluetooth scan, advertise and connect permissions are needed on top of
     * location; below it, location alone. It returns true only when all of them are held.
     * Otherwise it starts a request and returns false, and the answer arrives later. The instance
     * context must be an Activity for that cast.
     */
    protected boolean checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Android12以上
            if (EasyPermissions.hasPermissions(mUniSDKInstance.getContext(), permissions32)) {
                return true;
            } else {
                EasyPermissions.requestPermissions(
                        (Activity) mUniSDKInstance.getContext(),
                        "获取蓝牙设备列表，需要你先同意定位权限！",
                        PERMISSION_REQUEST_CODE, permissions32);
            }
        } else { //Android12以下
            if (EasyPermissions.hasPermissions(mUniSDKInstance.getContext(), permissions31)) {
                return true;
            } else {
                EasyPermissions.requestPermissions(
                        (Activity) mUniSDKInstance.getContext(),
                        "获取蓝牙设备列表，需要你先同意定位权限！",
                        PERMISSION_REQUEST_CODE, permissions31);
            }
        }
        return false;
    }

    /**
     * EasyPermissions sorts the results and calls back onPermissionsGranted or onPermissionsDenied
     * on this module.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // EasyPermissions can report both granted and denied permissions for one request. The scan
        // starts only when every requested permission is granted; otherwise onPermissionsDenied
        // answers the parked callback.
        String[] required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? permissions32 : permissions31;
        // Example: on API 31 five permissions are required; if only four are granted, the size
        // check fails and no scan starts here.
        if (requestCode == PERMISSION_REQUEST_CODE && perms.size() == required.length) {
            startBlueScan(scanJSCallback);
            scanJSCallback = null;
        }
    }

    /**
     * The parked callback is answered at most once and then cleared.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (scanJSCallback != null)
            scanJSCallback.invoke(new Result<>(false, "要获取蓝牙设备列表，需要先同意定位权限！"));
            scanJSCallback = null;
        }
    }

    /**
     * If no scan is running, stopScan only sends its failure to the no-op callback.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // stopScan ignores a null callback, so a no-op one is passed. shutdownNow then interrupts
        // any polling loop still running, and an open device connection is closed.
        stopScan(new UniJSCallback() {
            @Override
            public void invoke(Object data) {

            }

            @Override
            public void invokeAndKeepAlive(Object data) {

            }
        });
        mThreadPool.shutdownNow();
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
        }
    }

    /**
     * Both bounds are exclusive, in MHz: 5180 gives true, 2437 gives false, and -1 gives false.
     */
    private boolean is5GHz(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }
}
