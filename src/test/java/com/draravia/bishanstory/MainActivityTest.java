package com.draravia.bishanstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen as it starts with location granted and a GPS fix. AMap's client keeps state
 * for the whole JVM, so each test that needs a location result has a class of its own.
 */
public class MainActivityTest extends AppTest {
    static final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    static MainActivity startWithFix(double lat, double lon) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fix(lat, lon);
        return main;
    }

    static void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The texts of one view id on each card of a column. */
    static List<String> column(LinearLayout column, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            TextView text = column.getChildAt(i).findViewById(id);
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return texts;
    }

    @Test
    public void firstFixShowsCarouselAndRecommendedReviewsInTwoColumnsWithDistances() throws Exception {
        MainActivity main = startWithFix(29.59, 106.22);
        LinearLayout left = main.findViewById(R.id.LinearLayout_line1);
        LinearLayout right = main.findViewById(R.id.LinearLayout_line2);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> left.getChildCount() > 0 && !loading.isShowing());

        assertEquals("https://smalltown.example/index_carousel.html",
                shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Ranked by likes: 102, 104, 106, 101, 105, 103.
        assertEquals(Arrays.asList("璧南河湿地公园", "璧南河湿地公园", "老街豆花饭"), column(left, R.id.tv_StoreName));
        assertEquals(Arrays.asList("来凤鱼庄", "老街豆花饭", "秀湖卡丁车"), column(right, R.id.tv_StoreName));
        assertEquals(Arrays.asList("吃货小美", "小城阿明", "背包老王"), column(left, R.id.tv_userName));
        assertEquals(Arrays.asList("30", "17", "8"), column(left, R.id.tv_likeQty));
        assertEquals("傍晚沿河散步，风景很好。", column(left, R.id.tv_Description).get(0));
        for (String distance : column(right, R.id.tv_Distance)) {
            assertTrue(distance, distance.matches("\\d+m|\\d+\\.\\dkm"));
        }
        assertTrue(column(right, R.id.tv_Distance).get(0).endsWith("km"));
    }
}
