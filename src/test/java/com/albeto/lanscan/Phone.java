/*
 * Puts Robolectric's connectivity, Wi-Fi and Build shadows into a connected home Wi-Fi state, and
 * gives the tests helpers to pump the main looper and read the screen. MainActivityTest calls
 * joinHomeWifi before it builds the activity. idleUntil underlies awaitScan and awaitScanEnd,
 * which treat a scan as running while tvScanTip is visible. row and rows read the list through its
 * adapter, so they see every row, not only those laid out on screen.
 */
package com.albeto.lanscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone under Robolectric: its Wi-Fi state as the device gives it on the stand-in LAN of
 * stubs/lan.sh, the main thread's message loop, and what the screen shows.
 */
class Phone {
    /**
     * This SSID appears in the scan tip and in the device count text that the tests compare.
     */
    static final String SSID = "LanScanHome";
    /**
     * Row 0 is expected to show this MAC as the phone's own.
     */
    static final String MAC = "02:4c:53:77:00:0a";

    /** Connected Wi-Fi on the phone namespace's bridge: 192.168.77.10, DHCP gateway 192.168.77.1. */
    static void joinHomeWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID("02:4c:53:77:00:01");
        shadowOf(info).setMacAddress(MAC);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 77, 10}));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 192 | 168 << 8 | 77 << 16 | 1 << 24;
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(dhcp);
        // These make row 0 read "Redmi Note 12" with the xiaomi icon.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("Redmi Note 12");
    }

    /** Runs the main thread's messages until the condition holds; false after the time runs out. */
    static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline uses wall-clock time, not the looper's clock, so work off the main thread
        // gets real time to finish.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is idled and the condition checked before the deadline test, so even a
            // time of 0 gets one round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The pause between rounds gives other threads time to post results.
            Thread.sleep(50);
        }
    }

    static boolean shows(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a scan to start and to finish. */
    static void awaitScan(Activity a) throws InterruptedException {
        // Allows 10 seconds for a scan to start.
        if (!idleUntil(() -> shows(a, R.id.tvScanTip), 10000)) {
            throw new AssertionError("no scan started");
        }
        awaitScanEnd(a);
    }

    /** Waits for the running scan to finish. */
    static void awaitScanEnd(Activity a) throws InterruptedException {
        // Allows 110 seconds for a running scan to end.
        if (!idleUntil(() -> !shows(a, R.id.tvScanTip), 110000)) {
            throw new AssertionError("the scan did not finish");
        }
    }

    /** One list row as shown: name, MAC, vendor icon, label image. */
    static String row(Activity a, int position) {
        ListView list = a.findViewById(R.id.lvNodes);
        View v = list.getAdapter().getView(position, null, list);
        Drawable icon = ((ImageView) v.findViewById(R.id.imVendor)).getDrawable();
        // A row with no vendor drawable shows "-" in place of a resource name.
        int vendor = icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
        // The label is read from the background of imDesc, not from an image source.
        int label = shadowOf(v.findViewById(R.id.imDesc).getBackground()).getCreatedFromResId();
        return ((TextView) v.findViewById(R.id.tvHostname)).getText() + " | "
                + ((TextView) v.findViewById(R.id.tvMac)).getText() + " | "
                + (vendor == 0 ? "-" : a.getResources().getResourceEntryName(vendor)) + " | "
                + a.getResources().getResourceEntryName(label);
    }

    /**
     * The count includes row 0, the phone itself.
     */
    static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.lvNodes)).getAdapter().getCount();
    }
}
