package com.valvafen.orcatv.presentation.videos.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valvafen.orcatv.presentation.base.BaseActivity;

/**
 * Hands a trailer (LOADING_CODE 2, YouTube code in CODE_YOUTUBE) to the system's viewer, then
 * closes.
 */
public class LoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("LOADING_CODE", 0) == 2) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=" + getIntent().getStringExtra("CODE_YOUTUBE"))));
            } catch (ActivityNotFoundException e) {
                // No viewer on this device: nothing to show the trailer with.
            }
        }
        finish();
    }
}
