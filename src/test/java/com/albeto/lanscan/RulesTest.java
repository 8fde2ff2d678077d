package com.albeto.lanscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: what counts as a home network, and the history kept by MAC. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wifiIsAHomeNetworkOnlyWithA192168Gateway() throws Exception {
        Phone.joinHomeWifi();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        DhcpInfo office = new DhcpInfo();
        office.gateway = 10 | 1 << 24;
        shadowOf(wifi).setDhcpInfo(office);
        // Only the constructor runs here; no scan is started.
        LanScan scan = new LanScan(app, null);
        assertEquals(866, scan.getNetworkType());
        assertEquals("", scan.getMyDevice().getIp());
        assertEquals("", scan.getGateway().getIp());
    }

    private static Node node(String mac, String vendor, int label, String alias) {
        Node node = new Node();
        node.setMac(mac);
        node.setVendor(vendor);
        node.setLabel(label);
        node.setAlias(alias);
        return node;
    }

    @Test
    public void historyKeepsOneRowPerMacAndUpdatesByMac() {
        DatabaseHelper db = new DatabaseHelper(app, 1);
        assertTrue(db.queryAllData().isEmpty());
        db.insert(node("00:03:93:00:00:01", "apple", 898, ""));
        db.openDB();
        // Still empty after opening, so the earlier insert left nothing behind.
        assertTrue(db.queryAllData().isEmpty());

        db.insert(node("00:03:93:00:00:01", "apple", 898, ""));
        // A second insert for the same MAC adds no row.
        db.insert(node("00:03:93:00:00:01", "hp", 896, "Other"));
        // An update for a MAC that was never inserted adds nothing, which keeps the size at 1.
        db.update(node("00:1b:78:00:00:02", "hp", 896, "Printer"));
        // The update replaces label and alias on the existing record, keyed by MAC.
        db.update(node("00:03:93:00:00:01", "apple", 896, "Study Mac"));
        HashMap<String, Node> history = db.queryAllData();
        assertEquals(1, history.size());
        Node mac = history.get("00:03:93:00:00:01");
        assertEquals("apple", mac.getVendor());
        assertEquals(896, mac.getLabel());
        assertEquals("Study Mac", mac.getAlias());
        db.closeDB();
    }
}
