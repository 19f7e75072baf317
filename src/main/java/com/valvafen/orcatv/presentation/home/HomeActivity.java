/*
 * Home menu of three buttons, each starting another activity on top of this one. Focus starts on
 * the live TV button so that remote navigation has a starting point.
 */
package com.valvafen.orcatv.presentation.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;
import com.valvafen.orcatv.presentation.settings.SettingsActivity;
import com.valvafen.orcatv.presentation.videos.activity.TabActivity;

/**
 * The screen after the splash: live TV (all channels), video on demand and settings.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.home_live).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID_GROUP extra of -1 is the all-channels choice; LiveTvActivity reads it to
                // pick the group it opens on.
                startActivity(new Intent(HomeActivity.this, LiveTvActivity.class).putExtra("ID_GROUP", -1));
            }
        });
        findViewById(R.id.home_vod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, TabActivity.class));
            }
        });
        findViewById(R.id.home_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            }
        });
        // Gives D-pad navigation a starting point; without it no button may hold focus when the
        // screen opens.
        findViewById(R.id.home_live).requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on each resume, so coming back from a child screen counts as another view.
        trackScreen("sc_home");
    }
}
