/*
 * Shows the member page: login state, bean and ticket counts, nickname and avatar, plus rows that
 * each open RwdActivity with a different "type" extra. When a network is up, onStart calls
 * ChkLoginAndGetMemberInfo, which reads the account id from the stored JSON and starts three
 * apiCatch threads. The threads post to the server and fill the myticket, mybean and mydata lists.
 * The last thread to finish sends a message to MyHandler, which saves the first values to the
 * "DATA" preferences, shows them and closes the progress dialog. enable switches the rows by login
 * state, and logout clears the stored ids and the lists.
 */
package com.draravia.bishanstory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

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

public class UserActivity extends AppCompatActivity {

    private Context mContext;
    private ProgressDialogUtil mprogressDialogUtil;
    NetworkInfo info;
    private SharedPreferences storeInfo;
    /**
     * Values MyHandler last stored, read back from preferences before being shown.
     */
    private String mBean = "";
    private String mTicket = "";
    private String mImage = "";
    private String mName = "";
    /**
     * Numeric account id; 0 means not logged in throughout this class.
     */
    private int account_id = 0;
    /**
     * Mirrors the RECORDLOGIN preference: 0 means the login toast is still due, and it becomes 1
     * once the toast shows or on logout.
     */
    private int recordlogin = 0;
    /**
     * Result lists shared with the apiCatch threads. The coupon and point lists hold one value
     * each, and mydata holds picture_url and nick_name pairs in reply order.
     */
    private ArrayList<String> myticket = new ArrayList<>();
    private ArrayList<String> mybean = new ArrayList<>();
    private ArrayList<String> mydata = new ArrayList<>();
    /**
     * Replies received in the current round; reaching 3 triggers MyHandler, which resets it to 0.
     */
    int api_count = 0;
    TextView name,bean,ticket,logindata;
    ImageView userimage,setting,notice;
    LinearLayout coupon,onebean,member,personal,favorite,wait,order,protocol,question,logout,login,browse,level,wallet;

    public Handler MyHandler = new Handler() {
        // Runs on the main thread, where views may be changed; the message carries nothing and
        // only signals that all three replies are in.
        public void handleMessage(Message mg) {

            // Only the first member's picture and nickname are used, at indexes 0 and 1 of mydata,
            // and the relative picture path is joined to the server host. Empty lists fall back to
            // "0" for the counts and to empty strings for name and image.
            final String image_url = mydata.size() > 0?"https://app.example" + mydata.get(0):"";
            storeInfo.edit()
                    .putString("MYBEAN", (mybean.size() > 0)? mybean.get(0) : "0")
                    .putString("MYTICKET", (myticket.size() > 0)? myticket.get(0) : "0")
                    .putString("MYNAME", (mydata.size() > 1)? mydata.get(1) : "")
                    .putString("MYIMAGE", image_url)
                    .putInt("ACCOUNTID", account_id)
                    .commit();

            // Read back from preferences, so the views show exactly what was just stored.
            mBean = storeInfo.getString("MYBEAN","");
            mTicket = storeInfo.getString("MYTICKET","");
            mName = storeInfo.getString("MYNAME","");
            mImage = storeInfo.getString("MYIMAGE","0");
            account_id = storeInfo.getInt("ACCOUNTID",0);
            Log.e("data",mBean+","+mTicket+","+mName+","+mImage+","+account_id);

            name.setText(mName);
            logindata.setText("已登入");
            ticket.setText(mTicket);
            bean.setText(mBean);
            Glide.with(mContext).load(mImage).into(userimage);
            // Resetting the counter lets the next ChkLoginAndGetMemberInfo round count its three
            // replies from zero.
            mprogressDialogUtil.dismiss();
            api_count = 0;
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        mContext = this;
        mprogressDialogUtil = new ProgressDialogUtil();
        storeInfo = getSharedPreferences("DATA", Activity.MODE_PRIVATE);

        name = this.findViewById(R.id.name);
        logindata = this.findViewById(R.id.login);
        ticket = this.findViewById(R.id.ticket);
        bean = this.findViewById(R.id.bean);
        userimage = this.findViewById(R.id.userimage);
        notice = this.findViewById(R.id.Btn_Chat_Tb);
        coupon = this.findViewById(R.id.coupon);
        onebean = this.findViewById(R.id.onebean);
        member = this.findViewById(R.id.to_UsreInfo);
        personal = this.findViewById(R.id.personal);
        favorite = this.findViewById(R.id.favorite);
        wait = this.findViewById(R.id.wait);
        order = this.findViewById(R.id.order);
        protocol = this.findViewById(R.id.protocol);
        question = this.findViewById(R.id.question);
        logout = this.findViewById(R.id.logout);

        //回上一頁
        ImageButton btn_Previous_Tb = findViewById(R.id.btn_Previous_Tb);
        btn_Previous_Tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        login = this.findViewById(R.id.toLogin);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is re-read from preferences on each tap instead of being taken from the
                // field. With no id the login page opens. With an id the member info is fetched
                // again and this row is disabled until logout turns it back on. Without a network
                // only the alert shows.
                account_id = storeInfo.getInt("ACCOUNTID",0);
                if(account_id == 0 && checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","login");
                    startActivity(in);
                }
                if (account_id != 0 && checknetwork()){
                    ChkLoginAndGetMemberInfo();
                    login.setEnabled(false);
                }
                if(!checknetwork()) newalert();
            }
        });

        // The rows below share one pattern: with a network each opens RwdActivity with its own
        // "type" extra, which is the only part that differs, and without one the network alert
        // shows.
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","notice");
                    startActivity(in);
                }else newalert();

            }
        });

        coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","coupon");
                    startActivity(in);
                }else newalert();

            }
        });

        onebean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","bean");
                    startActivity(in);
                }else newalert();

            }
        });

        member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","member");
                    startActivity(in);
                }else newalert();
            }
        });

        personal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","personal");
                    startActivity(in);
                }else newalert();

            }
        });

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","favorite");
                    startActivity(in);
                }else newalert();

            }
        });

        wait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","wait");
                    startActivity(in);
                }else newalert();

            }
        });

        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","order");
                    startActivity(in);
                }else newalert();

            }
        });

        protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","protocol");
                    startActivity(in);
                }else newalert();

            }
        });

        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.setClass(UserActivity.this, RwdActivity.class);
                    in.putExtra("type","question");
                    startActivity(in);
                }else newalert();

            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout only checks the network and makes no server call. It clears both stored
                // ids and sets RECORDLOGIN to 1, so the next login shows no toast. It then resets
                // the views to logged-out text and empties the three lists, so MyHandler would
                // fall back to its defaults if it ran again.
                if (checknetwork()) {
                    storeInfo.edit()
                            .putString("ACCOUNT_ID", "")
                            .putInt("ACCOUNTID", 0)
                            .putInt("RECORDLOGIN", 1)
                            .commit();
                    account_id = 0;
                    userimage.setImageResource(R.drawable.ic_img_user);
                    name.setText("点击登入");
                    logindata.setText("登录更精采");
                    ticket.setText("0");
                    bean.setText("0");
                    myticket.clear();
                    mybean.clear();
                    mydata.clear();
                    Toast.makeText(mContext, "已登出", Toast.LENGTH_SHORT).show();
                    // enable does not touch the login row, so the row is turned back on here after
                    // a login tap may have disabled it.
                    enable(false);
                    login.setEnabled(true);
                } else newalert();
            }
        });

        // The bottom bar rows use the same network check; the home row only closes this page.
        LinearLayout btn_Checkin_Fr = this.findViewById(R.id.Btn_Checkin_Fr);
        btn_Checkin_Fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.putExtra("type","punch");
                    in.setClass(UserActivity.this, RwdActivity.class);
                    startActivity(in);
                }else newalert();

            }
        });

        LinearLayout btn_Comment_Fr = this.findViewById(R.id.Btn_Comment_Fr);
        btn_Comment_Fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checknetwork()) {
                    Intent in = new Intent();
                    in.putExtra("type","publish");
                    in.setClass(UserActivity.this, RwdActivity.class);
                    startActivity(in);
                }else newalert();

            }
        });

        LinearLayout btn_Home_Fr = this.findViewById(R.id.Btn_Home_Fr);
        btn_Home_Fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onStart() {
        super.onStart();
        // Runs on every return to this page, so the member data is fetched again after coming back
        // from RwdActivity. Without a network nothing is fetched and the views keep what they
        // show.
        if(checknetwork()) {
            ChkLoginAndGetMemberInfo();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is sent to onBackPressed and reported as handled, so the default key
        // handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {//攔截返回鍵
            //改由onBackPressed()處理
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void finish() {
        super.finish();
    }

    private void ChkLoginAndGetMemberInfo() {
        // ACCOUNT_ID holds a JSON object whose "accountinfo" array carries the id at index 0; for
        // example, {"accountinfo":[42]} gives 42. An empty or malformed value, as after logout,
        // throws JSONException, which is caught, and account_id keeps its previous value.
        String accountinfo = storeInfo.getString("ACCOUNT_ID","");
        JSONObject account = null;

        try {
            account = new JSONObject(accountinfo);
            JSONArray jobject_account = account.getJSONArray("accountinfo");
            account_id = jobject_account.getInt(0);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (account_id != 0) {
            // While logged in, the login row opens the member page instead of the login page;
            // after logout it opens the login page again.
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent();
                    in.putExtra("type", account_id != 0 ? "member" : "login");
                    in.setClass(UserActivity.this, RwdActivity.class);
                    startActivity(in);
                }
            });

            // A missing RECORDLOGIN defaults to 1, so the toast shows only after 0 has been
            // stored; the value is then raised to 1 so the toast shows once.
            recordlogin = storeInfo.getInt("RECORDLOGIN",1);
            if(recordlogin == 0) {
                recordlogin += 1;
                storeInfo.edit().putInt("RECORDLOGIN",recordlogin).commit();
                Toast.makeText(mContext, "已登入", Toast.LENGTH_SHORT).show();
            }
            // The dialog stays up until the third reply reaches MyHandler.
            mprogressDialogUtil.showProgressDialog(this);
            // The three requests run in parallel. The param value only picks the parse branch in
            // apiCatch: "Data" reads one field, and anything else reads the member array.
            apiCatch myticket_data = new apiCatch("api/Member/AppMyCoupon","Data",String.valueOf(this.account_id),myticket);
            myticket_data.start();
            apiCatch mybean_data = new apiCatch("api/Member/AppMyPoint","Data",String.valueOf(this.account_id),mybean);
            mybean_data.start();
            apiCatch mydata_data = new apiCatch("api/Member/GetMemberList","picture_url",String.valueOf(this.account_id),mydata);
            mydata_data.start();
            // The rows are enabled at once, before any reply arrives.
            enable(true);

        } else enable(false);
    }

    /**
     * Worker thread for one API call: posts the member id as JSON and stores the parsed result in
     * the list it was given, which it shares with the activity.
     */
    class apiCatch extends Thread{

        private String path,param,member_id;
        private ArrayList<String> items;

        public apiCatch(String path,String param,String member_id,ArrayList<String> items){
            this.path = path;
            this.param = param;
            this.member_id = member_id;
            this.items = items;
        }

        @Override
        public void run() {
            Map<String, String> data_json = new HashMap<>();
            data_json.put("account_id",this.member_id);
            httpConnectionPost(this.path,data_json);
            String data = httpConnectionPost(this.path,data_json);
            Log.e("json",httpConnectionPost(this.path,data_json));
            try {

                // In the "Data" case the reply is parsed before anything is removed, so a parse
                // failure keeps the old value. On success the old first entry is replaced; for
                // example, {"Data":"5"} turns ["3"] into ["5"].
                if(param.equals("Data")){
                    JSONObject jobject = new JSONObject(data);
                    if(items.size()>0){
                        items.remove(0);
                    }
                    items.add(jobject.getString(param));
                }else{
                    // The list case empties the list first, then reads "Data" as a JSON array and
                    // adds two entries per element, picture_url then nick_name. A parse failure
                    // after clearing leaves the list empty, so MyHandler falls back to an empty
                    // name and image.
                    while(items.size()>0){
                        items.remove(0);
                    }
                    JSONObject job = new JSONObject(data);
                    String json_list = job.getString("Data");
                    JSONArray data_array = new JSONArray(json_list);
                    for(int i=0;i<data_array.length();i++){
                        JSONObject dataobject = data_array.getJSONObject(i);
                        items.add(dataobject.getString("picture_url"));
                        items.add(dataobject.getString("nick_name"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every reply is counted, parsed or not, so the handler fires and closes the progress
            // dialog once all three are back. The three threads count under one lock, so no reply
            // is lost when two finish at once.
            synchronized (UserActivity.this) {
                api_count += 1;
                if(api_count == 3) {
                    MyHandler.sendMessage(new Message());
                }
            }

        }
    }

    /**
     * Switches the rows that need a login; the login row is not included, so it stays usable while
     * logged out.
     */
    public void enable(boolean enabled){
        notice.setEnabled(enabled);
        coupon.setEnabled(enabled);
        onebean.setEnabled(enabled);
        member.setEnabled(enabled);
        personal.setEnabled(enabled);
        favorite.setEnabled(enabled);
        wait.setEnabled(enabled);
        order.setEnabled(enabled);
        question.setEnabled(enabled);
        logout.setEnabled(enabled);
    }

    /**
     * Posts the map as a JSON body and returns the reply, with each line followed by '\r'. Connect
     * and read each time out after 10 seconds. Any failure, an HTTP error status included, is
     * logged and whatever was read so far is returned, often an empty string that the callers'
     * JSON parsing then rejects.
     */
    static String httpConnectionPost(String path, Map<String,String> data_map){
        HttpURLConnection conn = null;
        StringBuilder result = new StringBuilder();
        String url = "https://app.example/" + path;
        String line;
        InputStream inputStream;
        BufferedReader frBuffer;
        OutputStream outputStream;
        DataOutputStream dataOutputStream;
        try {
            URL mURL = new URL(url);
            conn = (HttpURLConnection) mURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            outputStream = conn.getOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);
            // writeBytes writes the low eight bits of each char of the JSON text.
            dataOutputStream.writeBytes(getJSONString(data_map));
            dataOutputStream.flush();
            dataOutputStream.close();
            outputStream.close();
            //讀取回應
            inputStream = conn.getInputStream();
            frBuffer = new BufferedReader(new InputStreamReader(inputStream));
            //判斷是否接收完
            while ((line = frBuffer.readLine()) != null) {
                //將接收的資料在line中一行行的加入到result中
                result.append(line);
                result.append('\r');
            }
            frBuffer.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("catch",""+e);
        } finally{
            // disconnect in finally runs after both success and failure.
            if (conn != null) conn.disconnect();
        }
        return result.toString();
    }


    /**
     * Builds a JSON object with one string member per map entry; for example, {account_id=42}
     * becomes {"account_id":"42"}, so the id is sent as a string. A failing entry is logged and
     * skipped.
     */
    public static String getJSONString(Map<String, String> data_map) {
        JSONObject object = new JSONObject();
        for (String key : data_map.keySet()) {
            try {
                object.put(key, data_map.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }

    /**
     * Notice dialog shown when no network is found; its button only closes it.
     */
    public void newalert(){

        new AlertDialog.Builder(UserActivity.this)
                .setTitle("提醒")
                .setMessage("请检查网路")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .show();
    }
    //判断网路状态
    public boolean checknetwork(){
        // Same check as in SplashActivity: true whenever an active network exists, with the
        // NetworkInfo kept in the info field.
        boolean network;
        ConnectivityManager connectionmanger=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        info=connectionmanger.getActiveNetworkInfo();
        if(info == null){   //没网路
            network=false;
        }else{  //有网路
            network=true;
        }
        return network;
    }

}
