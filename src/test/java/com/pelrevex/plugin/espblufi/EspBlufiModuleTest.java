/*
 * Tests EspBlufiModule under Robolectric against fake ESP devices, checking each payload as the
 * JSON that JS would receive. Each test starts with all permissions granted and Bluetooth and
 * location on. tearDown calls onActivityDestroy, so no scan or connection carries over into the
 * next test. Js keeps final answers and kept-alive pushes in separate queues, so a test can tell a
 * refusal or end result apart from a progress event. Connecting always goes through a scan first,
 * because connect finds the device by its mac among the scan's results.
 */
package com.pelrevex.plugin.espblufi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import espdevice.EspDevice;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class EspBlufiModuleTest {

    /**
     * The five permissions the module requests, in this order; the permission test checks the
     * request against this exact array.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * The refusal given by device operations, and by disconnect, when no device is connected.
     */
    private static final String NOT_CONNECTED = "未连接，不允许此操作";

    private Activity activity;
    private EspBlufiModule module;
    private List<String> connectEvents;

    /** Keeps each payload as the JSON that JS would receive. */
    private static class Js implements UniJSCallback {
        /**
         * Payloads sent through invokeAndKeepAlive: scan progress lists and device events.
         */
        final BlockingQueue<JSONObject> kept = new LinkedBlockingQueue<>();
        /**
         * Payloads sent through invoke: final answers and refusals.
         */
        final BlockingQueue<JSONObject> ended = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            // JSON.toJSON turns the Result bean into a JSONObject through its getters, which is
            // why the cast holds.
            ended.add((JSONObject) JSON.toJSON(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            kept.add((JSONObject) JSON.toJSON(data));
        }

        JSONObject next(BlockingQueue<JSONObject> queue) throws InterruptedException {
            // Waits up to five seconds; assertNotNull turns a missing payload into a test failure
            // instead of a null.
            JSONObject result = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no payload arrived", result);
            return result;
        }

        /** The event names kept so far, emptying the queue. */
        List<String> events() {
            List<JSONObject> payloads = new ArrayList<>();
            // drainTo empties the queue, so a later call returns only events that arrived after
            // this one; the onError and didFailToConnect checks rely on this.
            kept.drainTo(payloads);
            List<String> events = new ArrayList<>();
            payloads.forEach(p -> events.add(p.getString("message")));
            return events;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With everything granted up front, scanBT scans at once; the permission test denies these
        // again to make the module ask.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        module = new EspBlufiModule();
        module.setUniSDKInstance(new UniSDKInstance(activity));
    }

    @After
    public void tearDown() {
        // Ends any running scan and closes any GATT connection, as the two destroy tests check.
        module.onActivityDestroy();
    }

    private static JSONObject scanArgs(int timeOut) {
        return JSON.parseObject("{\"timeOut\": " + timeOut + ", \"BlufiFilter\": \"BLUFI\"}");
    }

    private static JSONObject assertResult(JSONObject result, boolean success, String message) {
        // The message is compared first, and both checks show the whole payload when they fail.
        assertEquals(result.toJSONString(), message, result.getString("message"));
        assertEquals(result.toJSONString(), success, result.getBooleanValue("success"));
        return result;
    }

    private static void assertRefused(Js js, String message) throws InterruptedException {
        // Refusals arrive through invoke, so they are read from ended.
        assertResult(js.next(js.ended), false, message);
    }

    private static List<String> names(JSONObject scanResult) {
        List<String> names = new ArrayList<>();
        for (Object device : scanResult.getJSONArray("data")) {
            names.add(((JSONObject) device).getString("name"));
        }
        return names;
    }

    @Test
    public void scanPushesFilteredDevicesStrongestFirstThenAFinalList() throws Exception {
        new EspDevice("24:0A:C4:00:00:01", "BLUFI_1", -70).placeInRange();
        new EspDevice("24:0A:C4:00:00:02", "BLUFI_2", -40).placeInRange();
        // "Phone" does not match the BLUFI filter and is left out. The other two are ordered by
        // rssi, -40 before -70, even though Phone's -30 is the strongest.
        new EspDevice("24:0A:C4:00:00:03", "Phone", -30).placeInRange();
        Js scan = new Js();
        module.scanBT(scanArgs(3000), scan);

        // The first list is pushed through the kept-alive path at once, while ended stays empty
        // until the timeOut.
        JSONObject update = assertResult(scan.next(scan.kept), true, "蓝牙列表");
        assertEquals(List.of("BLUFI_2", "BLUFI_1"), names(update));
        JSONObject first = update.getJSONArray("data").getJSONObject(0);
        assertEquals("24:0A:C4:00:00:02", first.getString("mac"));
        assertEquals(-40, first.getIntValue("rssi"));
        // The device key is absent because getDevice is excluded from the JSON.
        assertFalse(first.containsKey("device"));
        assertTrue(scan.ended.isEmpty());

        // 3001 ms is one past the 3000 ms timeOut, which ends the scan and sends the final list
        // through invoke.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
        assertEquals(List.of("BLUFI_2", "BLUFI_1"), names(assertResult(scan.next(scan.ended), true, "蓝牙列表")));

        Js noTimeOut = new Js();
        // Without a timeOut key a scan still starts and pushes its list.
        module.scanBT(JSON.parseObject("{\"BlufiFilter\": \"BLUFI\"}"), noTimeOut);
        assertEquals(List.of("BLUFI_2", "BLUFI_1"), names(noTimeOut.next(noTimeOut.kept)));
    }

    @Test
    public void scanRefusals() throws Exception {
        new EspDevice("24:0A:C4:00:00:01", "BLUFI_1", -70).placeInRange();
        Js stop = new Js();
        // Stopping when no scan runs is refused.
        module.stopScan(stop);
        assertRefused(stop, "未在扫描，不允许此操作");

        module.scanBT(scanArgs(3000), new Js());
        Js second = new Js();
        module.scanBT(scanArgs(3000), second);
        // A second scan is refused while the first runs, and stopScan then clears it so the next
        // checks are reached.
        assertRefused(second, "当前正在扫描中，请先停止");
        module.stopScan(new Js());

        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Js noLocation = new Js();
        module.scanBT(scanArgs(3000), noLocation);
        assertRefused(noLocation, "位置信息(GPS)不可用");

        // Location is still off here, yet the Bluetooth refusal comes back, so Bluetooth is
        // checked before location.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Js noBluetooth = new Js();
        module.scanBT(scanArgs(3000), noBluetooth);
        assertRefused(noBluetooth, "蓝牙不可用");
    }

    /** A scan of one device that has sent its first list. */
    private Js runningScan() throws InterruptedException {
        new EspDevice("24:0A:C4:00:00:01", "BLUFI_1", -70).placeInRange();
        Js scan = new Js();
        // A 10000 ms timeOut cannot pass on its own, since the clock only moves when a test
        // advances it.
        module.scanBT(scanArgs(10000), scan);
        scan.next(scan.kept);
        return scan;
    }

    @Test
    public void stopScanEndsTheScanWithItsFinalList() throws Exception {
        Js scan = runningScan();

        Js stop = new Js();
        module.stopScan(stop);
        assertResult(stop.next(stop.ended), true, "调用成功");
        assertEquals(List.of("BLUFI_1"), names(scan.next(scan.ended)));
        // No scan callback is left registered with the LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithoutPermissionAsksAndFollowsTheAnswer() throws Exception {
        new EspDevice("24:0A:C4:00:00:01", "BLUFI_1", -70).placeInRange();
        // With the permissions denied, scanBT requests them instead of scanning.
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        ShadowActivity shadowActivity = shadowOf(activity);

        ShadowActivity.PermissionsRequest request;
        int[] results = new int[PERMISSIONS.length];
        // Nothing granted, then location granted with the nearby-devices permissions denied.
        for (int locationGranted : new int[]{0, 2}) {
            Js denied = new Js();
            module.scanBT(scanArgs(3000), denied);
            request = shadowActivity.getLastRequestedPermission();
            assertEquals(List.of(PERMISSIONS), List.of(request.requestedPermissions));
            // The callback gets nothing until the request is answered.
            assertTrue(denied.ended.isEmpty());
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            Arrays.fill(results, 0, locationGranted, PackageManager.PERMISSION_GRANTED);
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            assertRefused(denied, "要获取蓝牙设备列表，需要先同意定位权限！");
        }

        Js granted = new Js();
        module.scanBT(scanArgs(3000), granted);
        request = shadowActivity.getLastRequestedPermission();
        // The grant is made in the shadow application as well as in the results, matching what the
        // host would do.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals(List.of("BLUFI_1"), names(granted.next(granted.kept)));
    }

    @Test
    public void activityDestroyStopsTheScan() throws Exception {
        Js scan = runningScan();

        module.onActivityDestroy();
        assertEquals(List.of("BLUFI_1"), names(scan.next(scan.ended)));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void activityDestroyClosesTheConnection() throws Exception {
        connect(device());

        module.onActivityDestroy();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("24:0A:C4:00:00:01");
        // The device's first GATT connection is closed.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    /**
     * Scans, then connects to the device; returns the connect callback, its events so far kept in
     * connectEvents.
     */
    private Js connect(EspDevice device) {
        device.placeInRange();
        // connect looks the mac up among the scan's results, so a scan runs and is stopped first.
        module.scanBT(scanArgs(3000), new Js());
        module.stopScan(new Js());
        Js connection = new Js();
        module.connect(JSON.parseObject("{\"mac\": \"24:0A:C4:00:00:01\"}"), connection);
        // Drains the connect events so far; later events stay on the returned callback.
        connectEvents = connection.events();
        return connection;
    }

    private static EspDevice device() {
        // The device sees two networks, which requestDeviceWifiScan reports back with their rssi.
        return new EspDevice("24:0A:C4:00:00:01", "BLUFI_1", -50).seeNetwork("Home", -45).seeNetwork("Office", -60);
    }

    @Test
    public void connectOpensTheDeviceOperations() throws Exception {
        Js before = new Js();
        module.requestDeviceVersion(before);
        assertRefused(before, NOT_CONNECTED);

        connect(device());
        // The order of events that one connect pushes through its callback.
        assertEquals(List.of("didConnect", "onServicesDiscovered", "onDescriptorWrite", "onGattPrepared", "onMtuChanged"),
                connectEvents);
        // Each row pairs connect's argument with its refusal: no mac, an empty mac, a mac missing
        // from the scan, and the mac already connected.
        for (String[] refusal : new String[][]{{"{}", "JSON参数不能为空"}, {"{\"mac\": \"\"}", "mac参数不能为空"},
                {"{\"mac\": \"24:0A:C4:00:00:09\"}", "未找到相应设备"},
                {"{\"mac\": \"24:0A:C4:00:00:01\"}", "已连接，不允许此操作"}}) {
            Js js = new Js();
            module.connect(JSON.parseObject(refusal[0]), js);
            assertRefused(js, refusal[1]);
        }

        Js version = new Js();
        module.requestDeviceVersion(version);
        // The version is read from the data under the key "device version".
        assertEquals("1.3", assertResult(version.next(version.kept), true, "onDeviceVersionResponse")
                .getJSONObject("data").getString("device version"));
    }

    @Test
    public void negotiateSecurityAgreesAKeyWithTheDevice() throws Exception {
        connect(device());
        Js security = new Js();
        module.negotiateSecurity(security);
        assertResult(security.next(security.kept), true, "onNegotiateSecurityResult");
    }

    @Test
    public void configureStationThenTheStatusReportsIt() throws Exception {
        connect(device());
        Js configure = new Js();
        // Mode 1 is a station. The status that follows reports opMode 1, staSSID Home and a
        // connected station.
        module.configure(JSON.parseObject("{\"deviceMode\": 1, \"ssid\": \"Home\", \"password\": \"secret12\"}"), configure);
        assertResult(configure.next(configure.kept), true, "onPostConfigureParams");

        Js status = new Js();
        module.requestDeviceStatus(status);
        JSONObject response = assertResult(status.next(status.kept), true, "onDeviceStatusResponse")
                .getJSONObject("data").getJSONObject("response");
        assertEquals(1, response.getIntValue("opMode"));
        assertEquals("Home", response.getString("staSSID"));
        assertTrue(response.getBooleanValue("staConnected"));
    }

    @Test
    public void configureSoftAPAndItsRefusals() throws Exception {
        Js connection = connect(device());
        Js softAP = new Js();
        // Mode 2 is a soft AP. Its ssid then shows up as softAPSSID in the status.
        module.configure(JSON.parseObject("{\"deviceMode\": 2, \"ap_ssid\": \"EspAP\", \"ap_password\": \"12345678\","
                + " \"channel\": 6, \"maxConnection\": 4, \"security\": 3}"), softAP);
        assertResult(softAP.next(softAP.kept), true, "onPostConfigureParams");
        Js status = new Js();
        module.requestDeviceStatus(status);
        assertEquals("EspAP", status.next(status.kept).getJSONObject("data").getJSONObject("response").getString("softAPSSID"));

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The phone is put on Home5G at 5180 MHz; the last refusal below, a station ssid equal to
        // this network, depends on it.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home5G");
        shadowOf(info).setFrequency(5180);
        shadowOf(wifi).setConnectionInfo(info);
        // Each row pairs a configure argument with its refusal. A 7-character password with
        // security 4 is refused, while the 8-character one above was accepted.
        String[][] refusals = {
                {"{\"deviceMode\": 1, \"ssid\": \"\"}", "ssid不能为空"},
                {"{\"deviceMode\": 2, \"ap_ssid\": \"\"}", "ap_ssid不能为空"},
                {"{\"deviceMode\": 2, \"ap_ssid\": \"EspAP\", \"ap_password\": \"1234567\", \"security\": 4}", "密码不能小于8位"},
                {"{\"deviceMode\": 1, \"ssid\": \"Home5G\", \"password\": \"secret12\"}", "设备不支持5G网络"}};
        for (String[] refusal : refusals) {
            Js js = new Js();
            module.configure(JSON.parseObject(refusal[0]), js);
            assertRefused(js, refusal[1]);
        }

        // An op mode the device cannot read comes back as an error on the connect callback.
        module.configure(JSON.parseObject("{\"deviceMode\": 7}"), new Js());
        assertEquals(List.of("onError"), connection.events());
    }

    @Test
    public void deviceReportsItsWifiNetworks() throws Exception {
        connect(device());
        Js scan = new Js();
        module.requestDeviceWifiScan(scan);
        JSONArray results = assertResult(scan.next(scan.kept), true, "onDeviceScanResult")
                .getJSONObject("data").getJSONArray("results");
        // Networks are reported in the order the device holds them, each with ssid and rssi.
        assertEquals("[{\"rssi\":-45,\"ssid\":\"Home\"},{\"rssi\":-60,\"ssid\":\"Office\"}]", results.toJSONString());
    }

    @Test
    public void customDataReachesTheDeviceAndItsAnswerArrives() throws Exception {
        Js connection = connect(device());
        Js post = new Js();
        module.postCustomData("hello", post);
        assertResult(post.next(post.kept), true, "onPostCustomDataResult");
        // The device sends the custom data back, and the connect callback receives it as both text
        // and upper-case hex.
        JSONObject received = assertResult(connection.next(connection.kept), true, "onReceiveCustomData").getJSONObject("data");
        assertEquals("hello", received.getString("string"));
        assertEquals("68656C6C6F", received.getString("hex"));

        // Lower-case hex input comes back upper-case.
        module.postHexStr("0aFF", post);
        assertEquals("0AFF", connection.next(connection.kept).getJSONObject("data").getString("hex"));
        // Only the low byte of each short is sent: 0x1AB gives AB, -1 gives FF and 256 gives 00.
        module.postBytes(new short[]{0x1AB, -1, 256}, post);
        assertEquals("ABFF00", connection.next(connection.kept).getJSONObject("data").getString("hex"));

        Js notHex = new Js();
        // "zz" is not hex, so the conversion gives null and the call is refused.
        module.postHexStr("zz", notHex);
        assertRefused(notHex, "hex字符串转换后为空");
    }

    @Test
    public void disconnectDropsTheLinkAndClosesTheOperations() throws Exception {
        Js connection = connect(device());
        Js disconnect = new Js();
        module.disconnectGatt(disconnect);
        // The disconnect is answered through invoke, and the connect callback then receives
        // didFailToConnect.
        assertResult(disconnect.next(disconnect.ended), true, "已断开连接");
        assertEquals(List.of("didFailToConnect"), connection.events());

        Js status = new Js();
        module.requestDeviceStatus(status);
        // After disconnect, device operations and a second disconnect are refused as not
        // connected.
        assertRefused(status, NOT_CONNECTED);
        Js again = new Js();
        module.disconnectGatt(again);
        assertRefused(again, NOT_CONNECTED);
    }
}
