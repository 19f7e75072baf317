/*
 * Shows a splash-screen error message and lets the user either retry or enter a code, both handled
 * by the host activity through SplashCallback. newInstance stores the message in the arguments
 * under "error-message", onCreate reads it back, and onCreateView displays it and picks the
 * buttons to show from substrings of the text. When the text contains the upgrade phrase, the
 * static upgradeMessage is set, and LoginFragment reads it later to change its prompt. Nothing in
 * these files clears that field, so it stays set once written.
 */
package com.valvafen.orcatv.presentation.splash.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.splash.SplashCallback;

public class ErrorFragment extends Fragment{

    private String errorMessage;
    /**
     * Shared across fragments and read by LoginFragment.onCreateView; it starts empty and only
     * ever receives the upgrade phrase.
     */
    public static String upgradeMessage="";

    /**
     * The message travels in the arguments Bundle rather than a field, so it is still there when
     * the framework re-creates the fragment.
     */
    public static ErrorFragment newInstance(String errorMessage) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString("error-message", errorMessage);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            errorMessage = getArguments().getString("error-message");
            Log.d("ERROR MSG",errorMessage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);

        TextView errorMessageView = view.findViewById(R.id.error_message);
        errorMessageView.setText(errorMessage);

        Button btnRetry = view.findViewById(R.id.btn_retry);
        btnRetry.requestFocus();

        Button btnEnterCode = view.findViewById(R.id.btn_code);

        // Each check is a case-sensitive substring match, and any hit reveals the code button; for
        // example "Subscription expired" matches "xpired". Otherwise the button keeps the
        // visibility set in the layout.
        if (errorMessage.contains("mac")) {
            btnEnterCode.setVisibility(View.VISIBLE);
        }
        if (errorMessage.contains("xpired")) {
            btnEnterCode.setVisibility(View.VISIBLE);
        }

        if(errorMessage.contains("blocked")){
            btnEnterCode.setVisibility(View.VISIBLE);
        }
        // Records the phrase so the login screen later asks for the upgrade code, and forces both
        // buttons to be visible.
        if(errorMessage.contains("upgrade to orca pro")){
            upgradeMessage="upgrade to orca pro";

            btnEnterCode.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
        }
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the host does not implement SplashCallback, the click does nothing.
                if (getActivity() instanceof SplashCallback) {

                    // Only an exact match with the storage-permission text opens this app's system
                    // details page so the permission can be granted, and then closes the activity;
                    // any other message asks the host to retry.
                    if (errorMessage.equals(getString(R.string.write_storage_permission))) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        ((SplashCallback) getActivity()).onRetry();
                    }

                }
            }
        });

        btnEnterCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SplashCallback) {
                    ((SplashCallback) getActivity()).onEnterCode();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException.
        super.onResume();
        ((BaseActivity)getActivity()).trackScreen("sc_splash_error");
    }
}
