/*
 * Decides where the app goes after the splash screen, based on two stored flags and the network
 * state. onStart reads "first" and "checkprompt" from the private "DATA" preferences. While the
 * first-run flow is unfinished and a network is up, the prompt value chooses one of three
 * outcomes: a delayed jump to PrivacyActivity, an immediate jump to MainActivity, or closing. In
 * every other case MainActivity opens after three seconds. Delayed steps are queued on mHandler as
 * messages whose what field names the target, and onStop removes any still waiting.
 */
package com.draravia.bishanstory;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    /**
     * Message codes read by mHandler; each delayed step in onStart posts one of them.
     */
    private static final int GOTO_MAIN_ACTIVITY = 0;
    private static final int GOTO_PROMPT = 1;
    NetworkInfo info;
    private SharedPreferences storeInfo;

    private Handler mHandler = new Handler(){

        // Runs on the main thread, so starting activities here is allowed; only the main-activity
        // case finishes the splash, while the prompt case leaves it on the back stack.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GOTO_MAIN_ACTIVITY:
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case GOTO_PROMPT:
                    Intent in = new Intent();
                    in.setClass(SplashActivity.this, PrivacyActivity.class);
                    startActivity(in);
                    break;
            }
        }

    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    public void onStart() {
        super.onStart();

        storeInfo = getSharedPreferences("DATA", Activity.MODE_PRIVATE);
        // An empty default means the flag was never written, which counts as a first run.
        String runfirst = storeInfo.getString("first", "");

        //首次進入流程尚未完成時才判斷
        if (!runfirst.equals("0") && checknetwork()) {
            //取得隱私權規範判斷
            String checkprompt = storeInfo.getString("checkprompt", "");

            // Example: on a fresh install with a network, both values are empty, so the privacy
            // page opens after one second.
            switch (checkprompt) {
                case "":
                    //1000毫秒後進到隱私權頁面
                    mHandler.sendEmptyMessageDelayed(GOTO_PROMPT, 1000);
                    break;
                // On "0", MainActivity opens at once, and the flag written here sends later
                // launches down the delayed else branch.
                case "0":
                    //下次就不是第一次進入了
                    storeInfo.edit().putString("first", "0").commit();
                    Intent in = new Intent();
                    in.setClass(this,MainActivity.class);
                    startActivity(in);
                    finish();
                    break;
                case "1":
                    // On "1" the prompt value is cleared, so the next launch with a network
                    // reaches the privacy page again, and the splash closes without opening
                    // another screen.
                    storeInfo.edit().putString("checkprompt", "").commit();
                    finish();
                    break;
            }
        } else {
            // Reached when the first-run flag is "0" or no network is found.
            mHandler.sendEmptyMessageDelayed(GOTO_MAIN_ACTIVITY,3000);
        }
    }

    /** A step still waiting when the splash is left is dropped; onStart schedules it again. */
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacksAndMessages(null);
    }

    //判斷網路狀態
    public boolean checknetwork(){
        // Only asks whether an active network exists; a null NetworkInfo means none, and the
        // result is also left in the info field.
        boolean network;
        ConnectivityManager connectionmanger=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        info=connectionmanger.getActiveNetworkInfo();
        if(info == null){   //沒網路
            network=false;
        }else{  //有網路
            network=true;
        }
        return network;
    }
}
