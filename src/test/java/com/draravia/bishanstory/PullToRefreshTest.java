package com.draravia.bishanstory;

import static com.draravia.bishanstory.MainActivityTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.lang.reflect.Field;

public class PullToRefreshTest extends AppTest {

    @Test
    public void pullToRefreshReloadsSavedTabWithNewFix() throws Exception {
        MainActivity main = MainActivityTest.startWithFix(29.59, 106.22);
        LinearLayout right = main.findViewById(R.id.LinearLayout_line2);
        waitFor(() -> right.getChildCount() > 0);
        assertTrue(column(right, R.id.tv_Distance).get(0).endsWith("km"));

        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Beside 来凤鱼庄, once the fix is shifted to AMap's grid.
        // A phone's GPS keeps reporting; AMap's new client listens from a moment later.
        waitFor(() -> {
            MainActivityTest.fix(29.5147, 106.1352);
            return column(right, R.id.tv_Distance).get(0).matches("\\d+m");
        });
        assertEquals("来凤鱼庄", column(right, R.id.tv_StoreName).get(0));
        // Each new client releases the one before: only the newest still asks for fixes.
        assertEquals(1, shadowOf(MainActivityTest.lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
