package com.draravia.bishanstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserActivityTest extends AppTest {
    private ActivityController<UserActivity> controller;
    private UserActivity user;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(UserActivity.class).setup();
        user = controller.get();
    }

    private Intent tap(int id) {
        user.findViewById(id).performClick();
        return shadowOf(user).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) user.findViewById(id)).getText().toString();
    }

    /** Logs in through the login page, as the site's page hands the account to the app. */
    private void logIn(int accountId) throws Exception {
        Intent login = tap(R.id.toLogin);
        assertEquals("login", login.getStringExtra("type"));
        RwdActivity page = Robolectric.buildActivity(RwdActivity.class, login).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        ((RwdActivity) shadowOf(web).getJavascriptInterface("app")).login("{\"accountinfo\":[" + accountId + "]}");
        assertTrue(page.isFinishing());
        controller.pause().stop().restart().resume();
        waitFor(() -> text(R.id.name).equals("小城阿明") && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loggedOutRowsAreDisabledAndLoginRowOpensLoginPage() {
        assertFalse(user.findViewById(R.id.coupon).isEnabled());
        assertFalse(user.findViewById(R.id.logout).isEnabled());
        assertEquals("login", tap(R.id.toLogin).getStringExtra("type"));
    }

    @Test
    public void offlineLoginRowShowsAlert() {
        ConnectivityManager cm = (ConnectivityManager) user.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        user.findViewById(R.id.toLogin).performClick();
        assertEquals("请检查网路", alertMessage());
    }

    @Test
    public void loginFillsMemberPageOnce() throws Exception {
        logIn(7);
        assertEquals("已登入", ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(R.id.ticket));
        assertEquals("120", text(R.id.bean));
        assertEquals("已登入", text(R.id.login));
        assertEquals("{\"accountinfo\":[7]}", prefs().getString("ACCOUNT_ID", ""));
        assertTrue(user.findViewById(R.id.coupon).isEnabled());
        assertEquals("member", tap(R.id.toLogin).getStringExtra("type"));

        controller.pause().stop().restart().resume();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void unreachableServerStillClosesLoading() throws Exception {
        prefs().edit().putString("ACCOUNT_ID", "{\"accountinfo\":[7]}").commit();
        cutOffServer();
        controller.pause().stop().restart().resume();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(user.findViewById(R.id.coupon).isEnabled());
    }

    @Test
    public void logoutClearsMemberAndLoginRowOpensLoginPageAgain() throws Exception {
        logIn(7);
        user.findViewById(R.id.logout).performClick();
        assertEquals("已登出", ShadowToast.getTextOfLatestToast());
        assertEquals("点击登入", text(R.id.name));
        assertEquals("0", text(R.id.ticket));
        assertEquals("0", text(R.id.bean));
        assertEquals("", prefs().getString("ACCOUNT_ID", null));
        assertFalse(user.findViewById(R.id.coupon).isEnabled());
        assertEquals("login", tap(R.id.toLogin).getStringExtra("type"));
    }

    @Test
    public void memberRowsOpenTheirPagesAndHomeCloses() throws Exception {
        logIn(7);
        int[] ids = {R.id.Btn_Chat_Tb, R.id.coupon, R.id.onebean, R.id.to_UsreInfo, R.id.personal,
                R.id.favorite, R.id.wait, R.id.order, R.id.protocol, R.id.question,
                R.id.Btn_Checkin_Fr, R.id.Btn_Comment_Fr};
        String[] types = {"notice", "coupon", "bean", "member", "personal", "favorite", "wait",
                "order", "protocol", "question", "punch", "publish"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(types[i], tap(ids[i]).getStringExtra("type"));
        }
        user.findViewById(R.id.Btn_Home_Fr).performClick();
        assertTrue(user.isFinishing());
    }
}
