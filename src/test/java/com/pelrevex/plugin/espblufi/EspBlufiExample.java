/*
 * Drives EspBlufiModule the way a JS page would, against one fake ESP device that sees three Wi-Fi
 * networks. It makes an Activity, enables Bluetooth and location in the shadows, starts a scan,
 * and answers the permission request. It then moves the clock until the scan's final list arrives,
 * connects to the first device in it, and calls each device operation in turn. It ends with
 * disconnect and activity destroy. The print callback writes every payload to standard output, and
 * only the scan's final payload is also stored.
 */
package com.pelrevex.plugin.espblufi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.espblufi.model.CustomBluetoothDevice;
import com.pelrevex.plugin.espblufi.model.Result;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import espdevice.EspDevice;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The start: does the uni-app host's part under Robolectric and calls every job as a JS page
 * would, printing each payload that reaches a callback. Not part of the test run; README says how
 * to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class EspBlufiExample {

    /**
     * Released by the scan's final invoke, which is what the clock loop below waits for.
     */
    private final CountDownLatch scanEnded = new CountDownLatch(1);
    /**
     * The final scan payload; its device list supplies the mac that connect needs.
     */
    private Result<?> scanList;

    /**
     * Builds a callback that prints under the given method name, both for progress payloads and
     * for the final one.
     */
    private UniJSCallback print(String method) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // A final payload is printed the same way as a kept one, so the output does not
                // show which kind arrived.
                invokeAndKeepAlive(data);
                if (method.equals("scanBT")) {
                    // Only the scan's final payload is stored. Scan progress lists go through
                    // invokeAndKeepAlive and do not release the latch.
                    scanList = (Result<?>) data;
                    scanEnded.countDown();
                }
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(method + " " + JSON.toJSONString(data));
            }
        };
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EspBlufiModule module = new EspBlufiModule();
        module.setUniSDKInstance(new UniSDKInstance(activity));
        // scanBT refuses when Bluetooth or location is off, so both must be on before the scan
        // starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        new EspDevice("24:0A:C4:12:34:56", "BLUFI_DEVICE", -55)
                .seeNetwork("HomeWiFi", -48).seeNetwork("Office", -67).seeNetwork("Cafe", -80).placeInRange();

        // The page asks for a scan; the host answers the permission request it makes, granted.
        module.scanBT(JSON.parseObject("{\"timeOut\": 3000, \"BlufiFilter\": \"BLUFI\"}"), print("scanBT"));
        // No permissions are granted in this setup, so scanBT asks for them and waits for the
        // answer before scanning.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is made in the shadow application as well as in the reported results, so later
        // permission checks also pass.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Robolectric's clock stands still: move it a second for each second that passes.
        while (!scanEnded.await(1100, TimeUnit.MILLISECONDS)) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }

        // Takes the first device of the final list; get() throws if the scan found nothing.
        String mac = ((List<?>) scanList.getData()).stream().map(d -> ((CustomBluetoothDevice) d).getMac()).findFirst().get();
        JSONObject connect = new JSONObject();
        connect.put("mac", mac);
        // The connect callback stays alive and keeps printing device events, such as the answer to
        // postCustomData, among the later lines.
        module.connect(connect, print("connect"));
        module.negotiateSecurity(print("negotiateSecurity"));
        module.requestDeviceVersion(print("requestDeviceVersion"));
        // Mode 1 is a station joining HomeWiFi, one of the networks the fake device sees.
        module.configure(JSON.parseObject("{\"deviceMode\": 1, \"ssid\": \"HomeWiFi\", \"password\": \"12345678\"}"), print("configure"));
        module.requestDeviceStatus(print("requestDeviceStatus"));
        module.requestDeviceWifiScan(print("requestDeviceWifiScan"));
        module.postCustomData("Hello BluFi", print("postCustomData"));
        module.postHexStr("48656C6C6F", print("postHexStr"));
        // Only the low byte of each short is sent, so these give 01, 02 and FF.
        module.postBytes(new short[]{1, 2, 255}, print("postBytes"));
        module.disconnectGatt(print("disconnectGatt"));
        // Ends the scan and closes the GATT connection, as the tests of this method show.
        module.onActivityDestroy();
    }
}
