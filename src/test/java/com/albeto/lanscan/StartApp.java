package com.albeto.lanscan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity as Android starts it, on the home Wi-Fi of the stand-in LAN, printing
 * what the screen shows. Run: mvn -q test -Dtest=StartApp (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.joinHomeWifi();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idleUntil(() -> Phone.shows(a, R.id.tvScanTip), 10000);
        if (Phone.shows(a, R.id.tvScanTip)) {
            System.out.println("[screen] " + Phone.text(a, R.id.tvScanTip));
            Phone.idleUntil(() -> !Phone.shows(a, R.id.tvScanTip), 130000);
        }
        System.out.println("[screen] " + Phone.text(a, R.id.tvNum) + Phone.text(a, R.id.tvTai) + " "
                + Phone.text(a, R.id.tvDevicenumdesc));
        for (int i = 0; i < Phone.rows(a); i++) {
            System.out.println("[screen] " + Phone.row(a, i));
        }
    }
}
