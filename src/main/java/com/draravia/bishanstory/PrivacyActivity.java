package com.draravia.bishanstory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Privacy terms shown on a first run. The answer is kept as "checkprompt" in the "DATA"
 * preferences ("0" agreed, "1" refused) and the splash beneath acts on it.
 */
public class PrivacyActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer("0");
            }
        });
        findViewById(R.id.refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer("1");
            }
        });
    }

    private void answer(String checkprompt) {
        getSharedPreferences("DATA", Activity.MODE_PRIVATE).edit()
                .putString("checkprompt", checkprompt)
                .commit();
        finish();
    }
}
