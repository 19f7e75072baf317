/*
 * Fills the about screen with the installed package's version name, read from the PackageManager
 * when the view is created.
 */
package com.valvafen.orcatv.presentation.settings.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;

/**
 * The app's name and version.
 */
public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView version = view.findViewById(R.id.about_version);
        try {
            // Flags 0 ask for no extra package data; versionName comes from the running package's
            // own manifest.
            String name = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            version.setText(getString(R.string.about_version, name));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version line is cleared instead of showing a formatted
            // placeholder.
            version.setText(null);
        }
        return view;
    }
}
