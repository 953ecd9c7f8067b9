package com.draravia.bishanstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RwdActivityTest extends AppTest {

    private static WebView open(Class<? extends RwdActivity> screen, String type, String key, String id) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("type", type);
        if (key != null) it.putExtra(key, id);
        return Robolectric.buildActivity(screen, it).setup().get().findViewById(R.id.web_view);
    }

    @Test
    public void eachTypeOpensItsSitePage() {
        WebView meal = open(RwdActivity.class, "meal", null, null);
        assertEquals("https://www.app-host.example/meal.html", shadowOf(meal).getLastLoadedUrl());
        assertTrue(meal.getSettings().getJavaScriptEnabled());
        assertEquals("https://www.app-host.example/reviews.html?comment_id=101",
                shadowOf(open(RwdActivity.class, "reviews", "comment_id", "101")).getLastLoadedUrl());
        assertEquals("https://www.app-host.example/personal1.html?account_id=8",
                shadowOf(open(RwdActivity.class, "personal1", "account_id", "8")).getLastLoadedUrl());
        assertEquals("https://www.app-host.example/search.html",
                shadowOf(open(RwdSearchActivity.class, "search", null, null)).getLastLoadedUrl());
    }
}
