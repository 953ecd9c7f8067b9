package com.draravia.bishanstory;

import static com.draravia.bishanstory.MainActivityTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;

/**
 * The home screen's taps. Started offline and without location permission, it gets no location
 * result, so only the taps load reviews (and no fix is known: distances stay hidden).
 */
public class HomeScreenTest extends AppTest {
    private final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo online = cm.getActiveNetworkInfo();
    private MainActivity main;
    private LinearLayout left, right;
    private TabLayout tabs;

    @Before
    public void startWithoutLocation() {
        shadowOf(cm).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf(main).clearNextStartedActivities(); // the location permission request
        left = main.findViewById(R.id.LinearLayout_line1);
        right = main.findViewById(R.id.LinearLayout_line2);
        tabs = main.findViewById(R.id.tab_layout2);
    }

    private void assertOpens(Class<?> screen, String type) {
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), it.getComponent().getClassName());
        assertEquals(type, it.getStringExtra("type"));
    }

    @Test
    public void eachTabLoadsItsModeAndIsSaved() throws Exception {
        tabs.getTabAt(2).select();
        waitFor(() -> column(left, R.id.tv_StoreName).equals(Arrays.asList("老街豆花饭", "老街豆花饭")));
        assertEquals(Collections.singletonList("来凤鱼庄"), column(right, R.id.tv_StoreName));
        assertEquals("2", prefs().getString("POSITION", ""));
        assertNull(column(left, R.id.tv_Distance).get(0));

        tabs.getTabAt(3).select();
        waitFor(() -> column(right, R.id.tv_StoreName).equals(Collections.singletonList("璧南河湿地公园")));
        tabs.getTabAt(4).select();
        waitFor(() -> column(left, R.id.tv_StoreName).equals(Collections.singletonList("秀湖卡丁车")));
        assertEquals(0, right.getChildCount());
        tabs.getTabAt(1).select();
        waitFor(() -> left.getChildCount() == 3 && right.getChildCount() == 3);
        assertEquals("1", prefs().getString("POSITION", ""));
    }

    @Test
    public void offlineTabIsSavedAndShowsAlert() {
        shadowOf(cm).setActiveNetworkInfo(null);
        tabs.getTabAt(3).select();
        assertEquals("请检查网路", alertMessage());
        assertEquals("3", prefs().getString("POSITION", ""));
    }

    @Test
    public void failedReplyClosesLoadingAndShowsAlert() throws Exception {
        cutOffServer();
        tabs.getTabAt(3).select();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertEquals("请检查网路", alertMessage());
    }

    @Test
    public void cardPictureOpensReviewAndAvatarOpensWriter() throws Exception {
        tabs.getTabAt(3).select();
        waitFor(() -> right.getChildCount() == 1);
        // Tapped while the next tab's one review comes in, the cards still open their own.
        tabs.getTabAt(4).select();
        Thread.sleep(2000);
        ViewGroup card = (ViewGroup) right.getChildAt(0);
        card.getChildAt(0).performClick();
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals("reviews", review.getStringExtra("type"));
        assertEquals("106", review.getStringExtra("comment_id"));
        ((ViewGroup) ((ViewGroup) left.getChildAt(0)).getChildAt(3)).getChildAt(0).performClick();
        Intent writer = shadowOf(main).getNextStartedActivity();
        assertEquals("personal1", writer.getStringExtra("type"));
        assertEquals("8", writer.getStringExtra("account_id"));
    }

    @Test
    public void homeButtonsOpenTheirPages() {
        int[] ids = {R.id.Btn_Categ_A1, R.id.Btn_Categ_A2, R.id.Btn_Categ_A3, R.id.Btn_Categ_B1,
                R.id.Btn_Categ_B2, R.id.Btn_Categ_B3, R.id.Btn_Categ_B4, R.id.Btn_notice_Tb,
                R.id.Btn_Checkin_Fr, R.id.Btn_Comment_Fr};
        String[] types = {"meal", "shopping", "travel", "bean", "coupon", "musteat", "view", "notice",
                "punch", "publish"};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertOpens(RwdActivity.class, types[i]);
        }
        main.findViewById(R.id.to_SearchPage).performClick();
        assertOpens(RwdSearchActivity.class, "search");
        main.findViewById(R.id.Btn_Me_Fr).performClick();
        assertOpens(UserActivity.class, null);
    }

    @Test
    public void offlineButtonsThatCheckShowAlert() {
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.Btn_Categ_A1).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("请检查网路", alertMessage());
        main.findViewById(R.id.Btn_Categ_B1).performClick();
        assertOpens(RwdActivity.class, "bean");
    }

    @Test
    public void commentButtonToastsUserAgentAndSite() {
        main.findViewById(R.id.Btn_Comment).performClick();
        WebView web = main.findViewById(R.id.web_view);
        assertEquals(web.getSettings().getUserAgentString() + "https://smalltown.example", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeClosingAndConfirmExits() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("是否要关闭小城APP?", alertMessage());
        assertFalse(main.isFinishing());

        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("确定 did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }
}
