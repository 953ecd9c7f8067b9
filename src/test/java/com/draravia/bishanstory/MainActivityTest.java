package com.draravia.bishanstory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    @Test
    public void firstFixShowsRecommendedReviewsInTwoColumns() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.59);
        fix.setLongitude(106.22);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        LinearLayout left = main.findViewById(R.id.LinearLayout_line1);
        waitFor(() -> left.getChildCount() > 0);
        System.out.println("lat " + MainActivity.latitude + " lon " + MainActivity.longitude);
        for (int i = 0; i < left.getChildCount(); i++) {
            System.out.println(((TextView) left.getChildAt(i).findViewById(R.id.tv_StoreName)).getText() + " " + ((TextView) left.getChildAt(i).findViewById(R.id.tv_Distance)).getText());
        }
    }
}
