/*
 * Registration pairs onResume with onPause, so a subclass's bus subscribers only get events while
 * it is in the foreground, and each register is matched by one unregister.
 */
package com.valvafen.orcatv.presentation.base;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.valvafen.orcatv.core.events.BusProvider;

/**
 * Base of every screen: fragment swapping, screen tracking, and the bus registration while
 * resumed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * commitAllowingStateLoss lets the swap run after state was saved, but the swap may be lost if
     * the activity is restored.
     */
    public void replaceFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .commitAllowingStateLoss();
    }

    public void trackScreen(String screenName) {
        Log.i("Screen", screenName);
    }
}
