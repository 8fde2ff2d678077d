/*
 * Drives MainActivity through Robolectric against the Wi-Fi state that Phone sets up, with one
 * test per numbered job. Each test builds the activity with setup(), then pumps the main looper
 * with Phone.idleUntil until the scan tip appears or goes away. It works the list through fresh
 * adapter views, the latest dialog and the latest toast. Row 0 is always this phone and later rows
 * are found hosts in any order. What the app stores is read back through a separate
 * DatabaseHelper, polled because writes can land after the screen updates.
 */
package com.albeto.lanscan;

import static com.albeto.lanscan.Phone.idleUntil;
import static com.albeto.lanscan.Phone.row;
import static com.albeto.lanscan.Phone.rows;
import static com.albeto.lanscan.Phone.shows;
import static com.albeto.lanscan.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of ../shared/JOBS.md, each from MainActivity as Android starts it, on the stand-in LAN. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Hosts are found by this MAC rather than by position, because the scan does not fix the order
     * of rows after row 0.
     */
    private static final String APPLE = "00:03:93:4c:53:21";

    /**
     * Kept so job11 can drive the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;

    /**
     * With homeWifi false, no Wi-Fi is joined and Robolectric's default connectivity stays in
     * place; setup() runs create, start and resume before the activity is returned.
     */
    private MainActivity start(boolean homeWifi) throws Exception {
        if (homeWifi) {
            Phone.joinHomeWifi();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Returns only after one whole scan has started and ended, so rows, count and storage are
     * settled.
     */
    private MainActivity scanned() throws Exception {
        MainActivity a = start(true);
        Phone.awaitScan(a);
        return a;
    }

    /**
     * Passing a null convertView builds a new row from the adapter's current state, so visibility
     * and images reflect the latest data rather than a recycled view.
     */
    private static View rowView(Activity a, int position) {
        ListView list = a.findViewById(R.id.lvNodes);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Idling after the click runs posted work, so toasts and row changes are in place before the
     * caller asserts; the position doubles as the item id.
     */
    private static void tap(Activity a, int position) {
        ListView list = a.findViewById(R.id.lvNodes);
        list.performItemClick(rowView(a, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Activity a, int position, int button) {
        rowView(a, position).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null until the app has written this MAC, which is why callers wrap it in idleUntil.
     */
    private static Node stored(String mac) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), 1);
        db.openDB();
        Node node = db.queryAllData().get(mac);
        db.closeDB();
        return node;
    }

    /** Taps the Apple host's row open and returns its position. */
    private static int openApple(Activity a) {
        int r = appleRow(a);
        tap(a, r);
        return r;
    }

    /**
     * Starts at 1 because row 0 is this phone; throwing AssertionError makes a missing host fail
     * the test instead of tapping a wrong row.
     */
    private static int appleRow(Activity a) {
        for (int i = 1; i < rows(a); i++) {
            if (row(a, i).contains(APPLE)) {
                return i;
            }
        }
        throw new AssertionError("no Apple row");
    }

    /**
     * A second id of 0 means the dialog has only one field; OK is clicked and the looper idled so
     * the dialog's result is applied.
     */
    private static void answer(int first, String firstText, int second, String secondText) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(first)).setText(firstText);
        if (second != 0) {
            ((EditText) dlg.findViewById(second)).setText(secondText);
        }
        dlg.findViewById(R.id.btOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks only at receivers registered on the application, matched by type.
     */
    private static boolean hasReceiver(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> type.isInstance(w.broadcastReceiver));
    }

    @Test
    public void job1_opensWithWelcomeThenLoadsHistoryAndStartsAScan() throws Exception {
        MainActivity a = start(true);
        // Straight after setup the header and body are hidden, while the LanScan receiver is
        // already registered.
        assertFalse(shows(a, R.id.flHeader));
        assertFalse(shows(a, R.id.flBody));
        assertTrue(hasReceiver(LanScan.class));
        assertTrue(idleUntil(() -> shows(a, R.id.tvScanTip), 10000));
        assertTrue(a.onCreateOptionsMenu(new RoboMenu(a)));
        assertEquals("正在扫描连接到LanScanHome的设备...", text(a, R.id.tvScanTip));
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("scan.db").exists());
        // Header and body must show within 3 seconds of the scan tip, and the database file must
        // exist by then.
        assertTrue(idleUntil(() -> shows(a, R.id.flHeader) && shows(a, R.id.flBody), 3000));
        // Waits out the scan so none is left running when the test ends.
        Phone.awaitScanEnd(a);
    }

    @Test
    public void job2_scanListsThisDeviceAndEachHostAndStoresThem() throws Exception {
        MainActivity a = scanned();
        // The count is read from the header text, while hosts are matched by content below, so the
        // host order does not matter.
        assertEquals("4", text(a, R.id.tvNum));
        assertEquals("已连接至LanScanHome的设备", text(a, R.id.tvDevicenumdesc));
        List<String> found = new ArrayList<>();
        for (int i = 1; i < rows(a); i++) {
            found.add(row(a, i));
        }
        // Row 0 uses the model and maker set in Phone.joinHomeWifi and the phone's own MAC, and
        // carries the label_mine image.
        assertEquals("Redmi Note 12 | " + Phone.MAC + " | xiaomi | label_mine", row(a, 0));
        assertTrue(found.toString(), found.contains("苹果设备 | " + APPLE + " | apple | label_unknown"));
        assertTrue(found.toString(), found.contains("惠普设备 | 00:1b:78:4c:53:37 | hp | label_unknown"));
        assertTrue(found.toString(), found.contains("移动设备 | b8:27:eb:4c:53:66 | default_phone | label_unknown"));
        assertTrue(idleUntil(() -> stored(APPLE) != null, 5000));
        assertEquals("apple", stored(APPLE).getVendor());
        // A newly found host is stored with label 898, the value that goes with the label_unknown
        // image in these tests.
        assertEquals(898, stored(APPLE).getLabel());
    }

    @Test
    public void job3_notAHomeNetworkShowsAnEmptyList() throws Exception {
        // No Wi-Fi is joined here, so the test waits for the count rather than for a scan tip.
        MainActivity a = start(false);
        assertTrue(idleUntil(() -> shows(a, R.id.tvNum), 10000));
        assertEquals("0", text(a, R.id.tvNum));
        assertEquals("非家庭网络", text(a, R.id.tvDevicenumdesc));
        assertEquals(0, rows(a));
        assertTrue(shows(a, R.id.ivNohome));
        assertFalse(shows(a, R.id.lvNodes));
    }

    @Test
    public void job4_refreshScansAgainAndBringsBackLabelsAndAliases() throws Exception {
        MainActivity a = scanned();
        // The alias is stored before the refresh, so the rescan has to bring it back from history.
        press(a, openApple(a), R.id.ibAlertAlias);
        answer(R.id.etAlias, "Study Mac", 0, null);
        assertTrue(idleUntil(() -> "Study Mac".equals(stored(APPLE).getAlias()), 5000));

        a.findViewById(R.id.ibRefresh).performClick();
        Phone.awaitScan(a);
        // After the rescan the name and the known label come from the stored record, not from the
        // default name.
        assertEquals("Study Mac | " + APPLE + " | apple | label_known", row(a, appleRow(a)));

        // The footer refresh button is a second way to start a scan.
        a.findViewById(R.id.btRefresh_foot).performClick();
        assertTrue(idleUntil(() -> shows(a, R.id.tvScanTip), 10000));
        Phone.awaitScanEnd(a);
    }

    @Test
    public void job5_tappingARowOpensAndClosesItsButtons() throws Exception {
        MainActivity a = start(true);
        assertTrue(idleUntil(() -> rows(a) > 1, 10000));
        // The scan is still running here, so the tap below only gives a toast and opens nothing.
        assertTrue(shows(a, R.id.tvScanTip));
        tap(a, 1);
        assertEquals("扫描完成后才可以点击展开哦！", ShadowToast.getTextOfLatestToast());
        Phone.awaitScanEnd(a);

        // Only the tapped row shows its buttons; a second tap hides them again.
        tap(a, 1);
        assertEquals(View.VISIBLE, rowView(a, 1).findViewById(R.id.rlBtns).getVisibility());
        assertEquals(View.GONE, rowView(a, 2).findViewById(R.id.rlBtns).getVisibility());
        tap(a, 1);
        assertEquals(View.GONE, rowView(a, 1).findViewById(R.id.rlBtns).getVisibility());
        // Row 0 refuses to open even after the scan has finished.
        tap(a, 0);
        assertEquals("我的设备不支持点击展开哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, rowView(a, 0).findViewById(R.id.rlBtns).getVisibility());
    }

    @Test
    public void job6_renameShowsTheAliasMarksKnownAndStoresIt() throws Exception {
        MainActivity a = scanned();
        int r = openApple(a);
        press(a, r, R.id.ibAlertAlias);
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The rename dialog is filled in with the row's current name.
        assertEquals("苹果设备", ((EditText) dlg.findViewById(R.id.etAlias)).getText().toString());

        // An empty alias keeps the dialog open and leaves the row unchanged.
        answer(R.id.etAlias, "", 0, null);
        assertTrue(dlg.isShowing());
        assertEquals("苹果设备 | " + APPLE + " | apple | label_unknown", row(a, r));

        answer(R.id.etAlias, "Study Mac", 0, null);
        assertFalse(dlg.isShowing());
        assertEquals("Study Mac | " + APPLE + " | apple | label_known", row(a, r));
        assertTrue(idleUntil(() -> "Study Mac".equals(stored(APPLE).getAlias()), 5000));
        // Renaming also marks the host known, so its stored label changes from 898 to 896.
        assertEquals(896, stored(APPLE).getLabel());
    }

    @Test
    public void job7_setLabelTogglesKnownAndUnknown() throws Exception {
        MainActivity a = scanned();
        int r = openApple(a);
        // The button shows the opposite of the current label: btn_know while the host is unknown,
        // btn_unknow once it is known.
        assertEquals(R.drawable.btn_know, imageOf(rowView(a, r).findViewById(R.id.ibSetLabel)));
        press(a, r, R.id.ibSetLabel);
        assertTrue(row(a, r).endsWith("label_known"));
        assertEquals(R.drawable.btn_unknow, imageOf(rowView(a, r).findViewById(R.id.ibSetLabel)));
        assertTrue(idleUntil(() -> stored(APPLE).getLabel() == 896, 5000));

        press(a, r, R.id.ibSetLabel);
        assertTrue(row(a, r).endsWith("label_unknown"));
        assertEquals(R.drawable.btn_know, imageOf(rowView(a, r).findViewById(R.id.ibSetLabel)));
        assertTrue(idleUntil(() -> stored(APPLE).getLabel() == 898, 5000));
    }

    /**
     * Gives the drawable resource the button was built from, so images compare by resource id.
     */
    private static int imageOf(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void job8_routerPageAsksForLoginAndAsksAgainWhenRefused() throws Exception {
        MainActivity a = scanned();
        int r = openApple(a);
        // This button opens the router login dialog first.
        press(a, r, R.id.ibDefriend);
        Dialog login = ShadowDialog.getLatestDialog();
        // An empty user name keeps the login dialog open.
        answer(R.id.etUsername, "", R.id.etPassword, "pw1");
        assertTrue(login.isShowing());
        answer(R.id.etUsername, "admin", R.id.etPassword, "pw1");
        assertFalse(login.isShowing());

        WebView web = a.findViewById(R.id.wvRoutConf);
        assertTrue(shows(a, R.id.rlRouteConf) && shows(a, R.id.title_routeconf) && shows(a, R.id.rlLogoutTip));
        // The router page loads the DHCP gateway that Phone set, and tvMac shows the chosen host.
        assertEquals("http://192.168.77.1", shadowOf(web).getLastLoadedUrl());
        assertEquals(APPLE, text(a, R.id.tvMac));

        List<String> sent = new ArrayList<>();
        // Records each user/password pair passed to proceed, so the test can see what the page
        // answered.
        HttpAuthHandler auth = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                sent.add(username + "/" + password);
            }
        };
        // The first auth challenge is answered with the credentials typed into the dialog.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, auth, "192.168.77.1", "router");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("admin/pw1"), sent);
        assertTrue(shows(a, R.id.rlRouteConf));

        // A second challenge is taken as a refusal: a toast, the router page closes, and a new
        // login dialog opens.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, auth, "192.168.77.1", "router");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("用户名或密码有问题，请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(shows(a, R.id.rlRouteConf));
        assertTrue(shows(a, R.id.title_main));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != login && again.isShowing());
    }

    @Test
    public void job8_backKeyBackButtonAndCloseLeaveTheRouterPage() throws Exception {
        MainActivity a = scanned();
        int r = openApple(a);
        press(a, r, R.id.ibDefriend);
        answer(R.id.etUsername, "admin", R.id.etPassword, "pw1");
        // Close hides only the logout tip, and the router page stays open.
        a.findViewById(R.id.ibClose).performClick();
        assertFalse(shows(a, R.id.rlLogoutTip));
        // The back key is consumed: it closes the router page without finishing the activity.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(shows(a, R.id.rlRouteConf));
        assertFalse(a.isFinishing());

        // Opening the page again in this test shows it without answering a new login dialog.
        press(a, r, R.id.ibDefriend);
        assertTrue(shows(a, R.id.rlRouteConf));
        a.findViewById(R.id.ibBack).performClick();
        assertFalse(shows(a, R.id.rlRouteConf));
        assertTrue(shows(a, R.id.title_main));
    }

    @Test
    public void job9_networkChangeStartsAScanUnlessOneRuns() throws Exception {
        MainActivity a = scanned();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The connectivity broadcast reaches the registered LanScan receiver and starts a new
        // scan.
        a.sendBroadcast(change);
        assertTrue(idleUntil(() -> shows(a, R.id.tvScanTip) && rows(a) > 1, 10000));
        int listed = rows(a);
        // A second change while the scan runs must not clear the list, so the row count may only
        // grow.
        a.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(a) >= listed);
        Phone.awaitScanEnd(a);
        assertEquals("4", text(a, R.id.tvNum));
    }

    @Test
    public void job10_timeoutStopsTheScanAndFinishesIt() throws Exception {
        MainActivity a = start(true);
        assertTrue(idleUntil(() -> shows(a, R.id.tvScanTip), 10000));
        // idleFor moves the paused main looper's clock ahead by 120 seconds, so delayed messages
        // due within that span run at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120000));
        assertTrue(a.mLanScan.mBStop);
        assertFalse(shows(a, R.id.tvScanTip));
        assertTrue(shows(a, R.id.tvNum));
        assertEquals("已连接至LanScanHome的设备", text(a, R.id.tvDevicenumdesc));
    }

    @Test
    public void job11_leavingStopsTheScanClosesTheDatabaseAndUnregisters() throws Exception {
        MainActivity a = start(true);
        assertTrue(idleUntil(() -> shows(a, R.id.tvScanTip), 10000));
        // All three lifecycle steps run, so stopping the scan, closing the database and
        // unregistering can happen in any of them.
        controller.pause().stop().destroy();
        assertTrue(a.mLanScan.mBStop);
        assertFalse(hasReceiver(LanScan.class));
        // The database handle is private, so it is read by reflection to check that it is closed.
        java.lang.reflect.Field db = DatabaseHelper.class.getDeclaredField("mDataBase");
        db.setAccessible(true);
        assertFalse(((android.database.sqlite.SQLiteDatabase) db.get(a.mLanScan.mDatabase)).isOpen());
    }

    @Test
    public void job12_aliasDialogSendsTheAliasToTheCallersHandler() throws Exception {
        // A plain Activity is the caller, so the dialog is tested without MainActivity.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles a Message once handleMessage
                // returns.
                got.add(Message.obtain(msg));
            }
        };
        AlertAlias.showAlertAlias(caller, handler);
        Dialog dlg = ShadowDialog.getLatestDialog();
        answer(R.id.etAlias, "", 0, null);
        assertTrue(dlg.isShowing());
        assertTrue(got.isEmpty());
        answer(R.id.etAlias, "Kitchen TV", 0, null);
        assertFalse(dlg.isShowing());
        assertEquals(1, got.size());
        // The dialog sends exactly one message, with what 885 and the alias as obj, and sends
        // nothing for an empty alias.
        assertEquals(885, got.get(0).what);
        assertEquals("Kitchen TV", got.get(0).obj);
    }
}
