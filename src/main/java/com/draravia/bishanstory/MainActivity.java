/*
 * Runs the home screen: a WebView banner, shortcut buttons that open other screens with a "type"
 * extra, and a tab bar whose tabs fetch review lists from the server and show them as cards in two
 * columns. Startup waits for a fix from the AMap location client. The first fix, even a failed
 * one, calls initView, which loads the banner and selects tab 0; later fixes reselect the tab
 * saved under POSITION. Selecting a tab starts an apiCatch thread that POSTs the filter and
 * current coordinates; back on the main thread it refills new_reviews and redraws both columns
 * through MyHandler and MyHandler2. The runloaction flag lets the location listener act once each
 * time it is reset to 0, and runhome separates the first handled fix from later ones.
 */
package com.draravia.bishanstory;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.draravia.bishanstory.common.ConvertDistance;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    Context context;
    private WebView webview;
    private TabLayout mTabLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Flat list of review fields, nine strings per review, in the order picture_url, nick_name,
     * likenumber, store_name, distance text, comment, member_picture_url, comment_id, account_id.
     * Review k occupies indices 9k to 9k+8, and setPicture and the card click listeners rely on
     * that stride of nine.
     */
    private ArrayList<String> new_reviews = new ArrayList<>();
    private ArrayList<String> like_reviews = new ArrayList<>();
    LinearLayout mainLinerLayout, mainLinerLayout2;
    ImageView Btn_QrCode_Tb, notice;
    TextView tv_badge;
    NetworkInfo info;
    private ProgressDialogUtil mprogressDialogUtil;

    String mode = "";
    private SharedPreferences storeInfo;
    String firstopen = "";
    /**
     * Gate for the location listener: 0 means handle the next fix, 1 means ignore fixes. The
     * listener sets it to 1 itself, and onStart, the refresh gesture and the permission result set
     * it back to 0 after restarting the client.
     */
    int runloaction = 0;
    /**
     * 0 until a handled fix has called initView; after that, handled fixes reselect the saved tab
     * instead.
     */
    int runhome = 0;
    /**
     * Request code matched in onRequestPermissionsResult; other codes, such as the 1 used for the
     * camera request, fall through there with no action.
     */
    private static final int REQUEST_FINE_LOCATION_PERMISSION = 102;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Kept as strings because they go straight into the request parameters. Both stay "0" until a
     * successful fix, and setPicture hides the distance while both are "0". Being static, they
     * keep their values across instances of this activity in the same process.
     */
    static String latitude = "0";
    static String longitude = "0";


    /**
     * Asks for the camera permission with request code 1, and only when it is not yet granted;
     * onRequestPermissionsResult takes no action for that code.
     */
    public void getPermissionsCamera() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // 如果没有授予该权限，就去提示用户请求
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA,}, 1);
        }
    }




    /**
     * Counts fully parsed replies before both columns are redrawn; apiCatch resets it as soon as
     * it reaches 1.
     */
    int api_count = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        mprogressDialogUtil = new ProgressDialogUtil();
        // The private "DATA" preferences hold POSITION, the index of the last selected tab stored
        // as a string.
        storeInfo = this.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        mainLinerLayout = findViewById(R.id.LinearLayout_line1);
        mainLinerLayout2 = findViewById(R.id.LinearLayout_line2);
        webview = findViewById(R.id.web_view);
        mTabLayout = findViewById(R.id.tab_layout2);
        notice = findViewById(R.id.Btn_notice_Tb);

        mSwipeRefreshLayout = findViewById(R.id.refresh_layout);
        // With a network, the progress dialog stays up until the first tab reply arrives. Tab 1 is
        // selected before the tab listener is registered below, so this selection loads nothing;
        // the first load comes when a location fix leads initView to select tab 0. Without a
        // network the client is not started here, but onStart still starts it when fine location
        // is granted.
        if(checknetwork()) {
            mprogressDialogUtil.showProgressDialog(this);
            mTabLayout.getTabAt(1).select();
            initLocation();
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once. The reload comes later from the restarted
                // location client, whose next handled fix reselects the saved tab, or calls
                // initView if no fix has been handled yet.
                mSwipeRefreshLayout.setRefreshing(false);
                initLocation();
                runloaction = 0;
            }
        });

        //search button
        LinearLayout to_SearchPage = findViewById(R.id.to_SearchPage);
        // Each shortcut that checks the network starts its screen only when checknetwork finds an
        // active network and otherwise shows the network alert. The "type" extra tells the target
        // screen which page to show.
        to_SearchPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent it = new Intent();
                    it.putExtra("type", "search");
                    it.setClass(MainActivity.this, RwdSearchActivity.class);
                    startActivity(it);
                }else {
                    newalert();
                }
            }
        });
        // notice button
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent it = new Intent();
                    it.setClass(MainActivity.this, RwdActivity.class);
                    it.putExtra("type", "notice");
                    startActivity(it);
                }else {
                    newalert();
                }
            }
        });
        //美食
        LinearLayout Btn_Categ_A1 = findViewById(R.id.Btn_Categ_A1);
        Btn_Categ_A1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                Intent it = new Intent();
                it.putExtra("type", "meal");
                it.setClass(MainActivity.this, RwdActivity.class);
                startActivity(it);
                }else {
                    newalert();
                }
            }
        });
        //購物
        LinearLayout Btn_Categ_A2 = findViewById(R.id.Btn_Categ_A2);
        Btn_Categ_A2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                Intent it = new Intent();
                it.putExtra("type", "shopping");
                it.setClass(MainActivity.this, RwdActivity.class);
                startActivity(it);
                }else {
                    newalert();
                }
            }
        });
        //旅行
        LinearLayout Btn_Categ_A3 = findViewById(R.id.Btn_Categ_A3);
        Btn_Categ_A3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                Intent it = new Intent();
                it.putExtra("type", "travel");
                it.setClass(MainActivity.this, RwdActivity.class);
                startActivity(it);
                }else {
                    newalert();
                }
            }
        });
        // This shortcut and the next one open their page without checking the network first.
        LinearLayout Btn_Categ_B1 = findViewById(R.id.Btn_Categ_B1);
        Btn_Categ_B1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.putExtra("type", "bean");
                it.setClass(MainActivity.this, RwdActivity.class);
                startActivity(it);
            }
        });
        LinearLayout Btn_Categ_B2 = findViewById(R.id.Btn_Categ_B2);
        Btn_Categ_B2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.putExtra("type", "coupon");
                it.setClass(MainActivity.this, RwdActivity.class);
                startActivity(it);
            }
        });
        LinearLayout Btn_Categ_B3 = findViewById(R.id.Btn_Categ_B3);
        Btn_Categ_B3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                Intent it = new Intent();
                it.putExtra("type", "musteat");
                it.setClass(MainActivity.this, RwdActivity.class);
                startActivity(it);
                }else {
                    newalert();
                }
            }
        });
        LinearLayout Btn_Categ_B4 = findViewById(R.id.Btn_Categ_B4);
        Btn_Categ_B4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                Intent it = new Intent();
                it.putExtra("type", "view");
                it.setClass(MainActivity.this, RwdActivity.class);
                startActivity(it);
                }else {
                    newalert();
                }
            }
        });
        LinearLayout Btn_Checkin_Fr = findViewById(R.id.Btn_Checkin_Fr);
        Btn_Checkin_Fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                Intent it = new Intent();
                it.putExtra("type", "punch");
                it.setClass(MainActivity.this, RwdActivity.class);
                startActivity(it);
                }else {
                    newalert();
                }

            }
        });
        ImageButton btnScanCode=findViewById(R.id.Btn_Comment);
        btnScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the WebView's user-agent string with the site's base address appended.
                Toast.makeText(context, webview.getSettings().getUserAgentString()+"https://smalltown.example", Toast.LENGTH_LONG).show();
            }
        });
        LinearLayout Btn_Comment_Fr = findViewById(R.id.Btn_Comment_Fr);
        Btn_Comment_Fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent it = new Intent();
                    it.putExtra("type", "publish");
                    it.setClass(MainActivity.this, RwdActivity.class);
                    startActivity(it);
                }else {
                    newalert();
                }

            }
        });
        LinearLayout Btn_Me_Fr = findViewById(R.id.Btn_Me_Fr);
        Btn_Me_Fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(MainActivity.this, UserActivity.class);
                startActivity(it);

            }
        });
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("TAG","tab position:"+tab.getPosition());
                // The index is saved with commit, which writes synchronously, so it is in place
                // before any later location fix reads POSITION to reselect this tab.
                storeInfo.edit()
                        .putString("POSITION", String.valueOf(tab.getPosition()))
                        .commit();
                if(checknetwork()) {
                    // No dialog is shown while the activity is finishing, because a window can no
                    // longer be attached to it then.
                    if (!isFinishing()){
                        mprogressDialogUtil.showProgressDialog(MainActivity.this);
                    }
                    int position = tab.getPosition();
                    //{0:'推荐', 1:'附近',2:'美食',3:'旅行',4:'玩乐' }
                    switch (position) {
                        case 0:
                            // Tab 0 uses its own endpoint; tabs 1 to 4 share one endpoint and
                            // differ only in Mode. Every request carries the current longitude and
                            // latitude strings ("0" before a fix) and an empty Sort. All tabs fill
                            // the same new_reviews list.
                            new apiCatch("api/Comment/GetIndexRecommendedReviewsTop", new_reviews, "Recommended", longitude, latitude, "").start();
                            break;
                        case 1:
                            new apiCatch("api/Comment/GetIndexReviewsTop", new_reviews, "nearby", longitude, latitude, "").start();
                            break;
                        case 2:
                            new apiCatch("api/Comment/GetIndexReviewsTop", new_reviews, "meal", longitude, latitude, "").start();
                            break;
                        case 3:
                            new apiCatch("api/Comment/GetIndexReviewsTop", new_reviews, "travel", longitude, latitude, "").start();
                            break;
                        case 4:
                            new apiCatch("api/Comment/GetIndexReviewsTop", new_reviews, "play", longitude, latitude, "").start();
                            break;
                        default:
                            break;
                    }
                }else {
                    newalert();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting runs the same load, so tapping the current tab refreshes it.
                onTabSelected(tab);
            }


        });
        //首次使用时请求定位权限
        if(ActivityCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                &&ActivityCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                && firstopen != null) {
            // Fine location is requested only when neither fine nor coarse location is granted;
            // the answer restarts location in onRequestPermissionsResult.
            requestLocationPermission();
        }
    }

    /**
     * Called from the location listener for the first handled fix. Selecting tab 0 fires the tab
     * listener, either as a selection or as a reselection if tab 0 is already current. When
     * offline, that listener shows the network alert itself.
     */
    private void initView() {
        if(checknetwork()) {
            setWebview();
            mTabLayout.getTabAt(0).select();
        }else{
            mTabLayout.getTabAt(0).select();
        }

    }

    /**
     * Online, it loads the remote carousel page with JavaScript on and mixed content allowed, and
     * the plain WebViewClient keeps navigation inside this WebView. Offline, it renders an img tag
     * whose relative src resolves against the app's drawable resource directory, so
     * splashscreen.jpg comes from the packaged resources.
     */
    public void setWebview() {
        if(checknetwork()) {

            WebSettings set = webview.getSettings();
            set.setJavaScriptEnabled(true);
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webview.setWebViewClient(new WebViewClient());
            webview.loadUrl("https://smalltown.example/index_carousel.html");

        }else {
            WebSettings set = webview.getSettings();
            set.setJavaScriptEnabled(true);
            webview.setWebViewClient(new WebViewClient());
            String data = "<img src='splashscreen.jpg' style='width:100%;height:100%' />";
            webview.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "utf-8", null);

        }
    }

    /**
     * Builds one card per review for one column. Count is the list size, and start is 0 for the
     * left column and 9 for the right. Stepping by 18 makes the left column show reviews 0, 2, 4…
     * and the right one reviews 1, 3, 5…. For example, with three reviews (size 27) the left
     * column uses i = 0 and 18 and the right one uses i = 9. An empty list adds no cards, leaving
     * the cleared column blank.
     */
    public void setPicture(int Count,final ArrayList<String> reviews ,LinearLayout Clayout, int start) {
        // 每条评论占9项，左右两列交替显示，故每次跳过18项
        for(int i =start;i<Count;) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.list_recom_template, null);
            TextView userName = layout.findViewById(R.id.tv_userName);
            TextView likeQty = layout.findViewById(R.id.tv_likeQty);
            TextView StoreName = layout.findViewById(R.id.tv_StoreName);
            TextView Distance = layout.findViewById(R.id.tv_Distance);
            TextView Description = layout.findViewById(R.id.tv_Description);
            userName.setText(reviews.get(i+1));
            likeQty.setText(reviews.get(i+2));
            StoreName.setText(reviews.get(i+3));
            // The distance view is hidden while no fix has set the coordinates. Each card is
            // inflated fresh, so hiding it never carries over to a later redraw.
            if(longitude.equals("0")&&latitude.equals("0")){
                Distance.setVisibility(View.GONE);
            }else{
                Distance.setText(reviews.get(i+4));
            }

            Description.setText(reviews.get(i+5));

            ImageView it_img_temp = layout.findViewById(R.id.it_img_temp);
            CircleImageView ic_user = layout.findViewById(R.id.ic_user);
            // id 为该评论在列表中的序号
            it_img_temp.setId(i/9);
            ic_user.setId(i/9);
            // Image and avatar values from the reply are appended to the site's base address to
            // form the load URLs.
            String img_url = "https://smalltown.example"+ reviews.get(i);
            String img_avatar = "https://smalltown.example"+ reviews.get(i+6);

            // thumbnail(0.1f) shows a tenth-size version while the full image loads.
            Glide.with(context).load(img_url).thumbnail(0.1f).into(it_img_temp);
            Glide.with(context).load(img_avatar).into(ic_user);
            Clayout.addView(layout);

            it_img_temp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recovers the comment id from the view id. With k = v.getId(), 9 * (k + 1) -
                    // 2 equals 9k + 7, the comment_id slot; for review 1 (i = 9) that is index 16.
                    // The lookup reads new_reviews at click time, which is the list both handlers
                    // pass in.
                    int picture_id = v.getId() + 1;
                    Log.e("id",""+picture_id);
                    Log.e("size",""+new_reviews.size());
                    String comment_id = new_reviews.get(9 * picture_id - 2);
                    Log.e("commentid",comment_id);
                    Intent it = new Intent();
                    it.putExtra("type", "reviews");
                    it.putExtra("comment_id", comment_id);
                    it.setClass(MainActivity.this, RwdActivity.class);
                    startActivity(it);
                }
            });
            ic_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int picture_id = v.getId() + 1;

                    // 9 * (k + 1) - 1 equals 9k + 8, the account_id slot; for review 0 that is
                    // index 8.
                    String account_id = new_reviews.get(9 * picture_id - 1);
                    Intent it = new Intent();
                    it.putExtra("type", "personal1");
                    it.putExtra("account_id",account_id);
                    it.setClass(MainActivity.this, RwdActivity.class);
                    startActivity(it);
                }
            });
            i = i + 18;
        }

    }

    /**
     * Background POST for one tab. On the main thread it refills arrayList in place, then hands
     * its size to both column handlers. arrayList is the same list the handlers and click
     * listeners read.
     */
    class apiCatch extends Thread {
        private String path;
        private ArrayList<String> arrayList;
        private String Mode ="";
        private String Lon ="";
        private String Lat ="";
        private String Sort ="";
        public apiCatch(String path, ArrayList<String> arrayList,String Mode,String Lon,String Lat,String Sort) {
            this.path = path;
            this.arrayList = arrayList;
            this.Mode = Mode;
            this.Lon = Lon;
            this.Lat = Lat;
            this.Sort = Sort;
        }

        /**
         * Runs off the main thread so the blocking POST does not stall the UI. The parameters
         * travel as one JSON object built by getJSONString.
         */
        public void run(){
            Map<String, String> params = new HashMap<>();
            // The values are fixed at page 0 and length 20, so no later pages are requested from
            // here.
            params.put("page", "0");
            params.put("length", "20");
            params.put("Sort", Sort);
            params.put("Lon", Lon);
            params.put("Lat", Lat);
            params.put("Mode", Mode);
            httpConnectionPost(path ,params);
            // reply is the text parsed below. A failure inside httpConnectionPost yields whatever
            // text was read before it, possibly none, and a reply that is not a JSON object with a
            // Data array ends in the JSONException branch.
            final String reply = httpConnectionPost(path, params);
            Log.e("json", httpConnectionPost(path, params));

            // The reply is applied and drawn on the main thread, where the cards and their click
            // listeners read arrayList, so the list never changes under them and two replies never mix.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject(reply);
                        JSONArray jsonArray = json.getJSONArray("Data");
                        // The list is emptied in place rather than replaced because the handlers
                        // and the card click listeners hold this same list object.
                        while(arrayList.size() > 0) {  //移除所有数据用的
                            arrayList.remove(0);

                        }
                        for (int j = 0; j < jsonArray.length(); j++) {  //添加数据
                            JSONObject data = jsonArray.getJSONObject(j);
                            arrayList.add(data.getString("picture_url"));
                            arrayList.add(data.getString("nick_name"));
                            arrayList.add(data.getString("likenumber"));
                            arrayList.add(data.getString("store_name"));
                            // distance is read as an int and turned into display text by
                            // ConvertDistance; a missing or non-numeric value throws
                            // JSONException, like any missing key.
                            arrayList.add(ConvertDistance.ConvertDistance(data.getInt("distance")));
                            arrayList.add(data.getString("comment"));
                            arrayList.add(data.getString("member_picture_url"));
                            arrayList.add(data.getString("comment_id"));
                            arrayList.add(data.getString("account_id"));

                        }

                        // api_count goes back to 0 right after reaching 1, so every request that parses
                        // fully redraws both columns and dismisses the progress dialog. On JSONException
                        // none of this runs: the dialog is dismissed and the network alert shows.
                        api_count = api_count + 1;
                        if(api_count == 1){
                            Message msg = new Message();
                            // Both columns get the full list size; each handler then picks its own
                            // starting offset.
                            msg.arg1 = new_reviews.size();
                            // handleMessage is called directly, not posted, so both columns are
                            // rebuilt synchronously inside this main-thread runnable.
                            MyHandler.handleMessage(msg);
                            Message msg2 = new Message();
                            msg2.arg1 = new_reviews.size();
                            MyHandler2.handleMessage(msg2);
                            mprogressDialogUtil.dismiss();
                            api_count=0;
                        }




                    } catch (JSONException e) {
                        e.printStackTrace();
                        mprogressDialogUtil.dismiss();
                        newalert();
                    }
                }
            });

        }

    }



    @SuppressLint("HandlerLeak")
    public Handler MyHandler = new Handler() {

        public void handleMessage(Message msg) {
            /// 接收 msg.arg1的值
            mainLinerLayout.removeAllViews();
            Log.e("left",String.valueOf(msg.arg1));
            setPicture(msg.arg1,new_reviews,mainLinerLayout,0);
        }
    };
    /**
     * Right column: does the same starting at offset 9, which is review 1.
     */
    public Handler MyHandler2 = new Handler() {

        public void handleMessage(Message msg) {
            /// 接收 msg.arg1的值
            mainLinerLayout2.removeAllViews();
            Log.e("right",String.valueOf(msg.arg1));
            setPicture(msg.arg1,new_reviews,mainLinerLayout2,9);

        }

    };

    /**
     * Blocking POST of param as a JSON body to the given path under the site, so it must run off
     * the main thread. Connect and read timeouts are one second each. Response lines are joined
     * with '\r' in place of the stripped line breaks. Any exception is logged and swallowed, so
     * the caller gets the text read so far, possibly empty, instead of an error. The connection is
     * disconnected in every case.
     */
    static String httpConnectionPost(String path,Map<String,String> param){
        StringBuilder responseResult = new StringBuilder();

        String requestUrl;
        requestUrl = "https://smalltown.example/"+path;

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            OutputStream outputstream = urlConnection.getOutputStream();
            DataOutputStream dos=new DataOutputStream(outputstream);
            dos.writeBytes(getJSONString(param));
            dos.flush();
            dos.close();
            outputstream.close();
            InputStream inputStream = urlConnection.getInputStream();
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String temp_responseResult;
            while((temp_responseResult = reader.readLine()) != null) {
                responseResult.append(temp_responseResult).append('\r');
            }
            reader.close();
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("catch",""+e);
        } finally {
            if(urlConnection != null)
                urlConnection.disconnect();
        }

        return responseResult.toString();
    }

    /**
     * Copies each map entry into a JSONObject as a string value. An entry that fails to go in is
     * logged and left out, so the others are still serialized.
     */
    public static String getJSONString(Map<String, String> params) {

        JSONObject object = new JSONObject();
            for (String key : params.keySet()) {
                try {
                    object.put(key, params.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        return object.toString();
    }




    /**
     * Asks only on API 23 and later, where permissions are granted at run time; earlier versions
     * grant them at install, so nothing is asked there.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSION);
            }
        }
    }
    @Override


    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Restarts location and re-arms the listener whatever the user answered.
        switch (requestCode) {
            case REQUEST_FINE_LOCATION_PERMISSION: {
                initLocation();
                runloaction = 0;
            }
        }



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows a confirmation instead of finishing. Returning true consumes the key so the
        // default back handling does not run. Confirming ends the whole process with
        // System.exit(0); cancelling only closes the dialog.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            new AlertDialog.Builder(this).setTitle("确认视窗").setMessage("是否要关闭小城APP?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })

                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every resource lookup replaces the configuration with defaults (setToDefaults sets fontScale
     * to 1, among other fields), so text sizes do not follow the system font-scale setting.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops any refresh spinner so it is not left showing when the activity comes back.
        if( mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.clearAnimation();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // The activity is about to become visible.
        Log.e("onStart","onStart");
        // Each time the activity becomes visible with fine location granted, the client restarts
        // and the next fix is handled; once initView has run, that fix reselects and reloads the
        // saved tab. Without the grant, the listener is disarmed.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            initLocation();
            runloaction = 0;
        } else {
            runloaction = 1;
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onStop() {
        super.onStop();
        // The activity is no longer visible.
    }
    @Override
    protected void onResume() {
        super.onResume();


    }
    /**
     * Creates a new client on every call, after releasing the previous one. The listener acts
     * only while runloaction is 0.
     */
    private void initLocation() {
        // Destroying the old client first stops repeated calls from onStart, refresh and the
        // permission result from leaving several clients delivering fixes to the same listener.
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        locationClient = new AMapLocationClient(this.getApplicationContext());
        locationOption = getDefaultOption();
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(locationListener);
        locationClient.stopLocation();
        startLocation();
    }
    private void startLocation() {
        // resetOption rewrites fields of the option object that getDefaultOption built, which is
        // then set on the client again before starting.
        resetOption();
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }
    private void resetOption() {
        // 设置是否需要显示地址信息
        locationOption.setNeedAddress(true);
        // 设置是否优先返回GPS定位结果
        locationOption.setGpsFirst(false);

        // 设置是否开启缓存
        locationOption.setLocationCacheEnable(true);
        //设置为高精度定位模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回传感器信息
        locationOption.setSensorEnable(false);
        //设置是否单次定位
        locationOption.setOnceLocation(false);
        //设置是否等待设备wifi刷新
        locationOption.setOnceLocationLatest(false);
        // The same interval and timeout as getDefaultOption sets.
        // 设置发送定位请求的时间间隔
        locationOption.setInterval(10000);
        // 设置连接超时时间
        locationOption.setHttpTimeOut(30000);
    }
    private AMapLocationClientOption getDefaultOption(){
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        mOption.setGpsFirst(false);//设置是否gps优先
        mOption.setHttpTimeOut(30000);//设置网络请求超时时间
        mOption.setInterval(10000);//设置定位间隔
        mOption.setNeedAddress(true);//设置是否返回逆地理地址信息
        mOption.setOnceLocation(false);//设置是否单次定位
        mOption.setOnceLocationLatest(false);//设置是否等待wifi刷新
        // setLocationProtocol is a static setter, so it is not tied to mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议
        mOption.setSensorEnable(false);//设置是否使用传感器
        mOption.setWifiScan(true); //设置是否开启wifi扫描
        mOption.setLocationCacheEnable(true); //设置是否使用缓存定位
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);//设置逆地理信息的语言
        return mOption;
    }
    AMapLocationListener locationListener= new AMapLocationListener(){

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only the first fix after each re-arm is handled. With a 10-second interval and
            // continuous mode the client keeps reporting, but those fixes are ignored until
            // runloaction is set back to 0.
            if (runloaction == 0) {
                runloaction = 1;
                if (null != aMapLocation) {
                    Log.e("getErrorCode", String.valueOf(aMapLocation.getErrorCode()));
                    // Error code 0 means success: the coordinates are updated, followed either by
                    // the first-time initView or by a reselect of the saved tab. On failure, only
                    // the first handled fix opens the home screen, with the coordinates left as
                    // they were ("0" if none yet); later failures change nothing on screen.
                    if (aMapLocation.getErrorCode() == 0) {
                        //可在其中解析amapLocation获取相应内容。
                        longitude = String.valueOf(aMapLocation.getLongitude());
                        latitude = String.valueOf(aMapLocation.getLatitude());
                        Log.e("lat", latitude);
                        Log.e("lon", longitude);
                        if (runhome == 0) {
                            initView();
                            runhome = 1;
                        } else {
                            // POSITION 以字符串形式保存
                            int position =Integer.parseInt(storeInfo.getString("POSITION","0"));
                            Log.e("position",""+position);
                            // If the saved tab is already the selected one, TabLayout reports a
                            // reselection, which loads it the same way.
                            mTabLayout.getTabAt(position).select();
                        }

                    } else if (runhome == 0) {
                        //定位失败
                        initView();
                        runhome = 1;
                    }


                }

            }
        }

    };

    /**
     * A plain notice whose single button only closes it; callers carry on without retrying.
     */
    public void newalert() {
        new AlertDialog.Builder(this).setTitle("提醒").setMessage("请检查网路")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();


    }
    /**
     * Called before network actions on this screen. It reports only whether some network is
     * active, not whether the server can be reached, and it keeps the last result in info.
     */
    public boolean checknetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); //網路服務
        info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network. A network that is
        // present but not connected still counts as online.
        return info != null;



    }

}
