/*
 * Activation-code form shown during splash. Pressing login hides the form, shows a spinner and
 * runs ActivationClient.activate on a new thread. The client's callback then asks the host to
 * retry on code 1, or restores the form with a red error for codes 2 and 404 and for transport
 * errors. The handler created in onCreate delays the 404 error, and onPause interrupts the worker
 * thread. The prompt text depends on ErrorFragment.upgradeMessage, so that screen must run first
 * for the upgrade wording to appear.
 */
package com.valvafen.orcatv.presentation.splash.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.net.api.ApiResponse;
import com.valvafen.lib.request.ResponseListener;
import com.valvafen.orcatv.data.activation.ActivationClient;
import com.valvafen.orcatv.core.net.DeviceInfo;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.splash.SplashCallback;

public class LoginFragment extends Fragment {

    private Button loginButton;
    private Button cancelButton;
    private ProgressBar loginProgress;
    private TextView messageText;
    private TextView macAddressText;
    private EditText codeInput;

    private ActivationClient loginClient;
    private Thread loginThread;
    /**
     * The no-argument Handler binds to the looper of the thread that runs onCreate, which is the
     * main thread, so delayed runnables run there.
     */
    private Handler handler;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_login, container, false);
        loginButton = view.findViewById(R.id.btn_login);
        cancelButton = view.findViewById(R.id.btn_cancel);
        loginProgress = view.findViewById(R.id.progress_login);
        messageText = view.findViewById(R.id.txt_message);

        // Reads the static flag set by ErrorFragment; while the flag holds the upgrade phrase, the
        // prompt asks for the upgrade code.
        if(ErrorFragment.upgradeMessage.contains("upgrade to orca pro")){
            messageText.setText("Would you please insert application code for Orca Pro:");
        }
        macAddressText = view.findViewById(R.id.mac_address);
        codeInput = view.findViewById(R.id.et_code);

        loginProgress.setVisibility(View.GONE);

        String macAddress = DeviceInfo.getMacAddress();

        macAddressText.setText("Device mac address: "+macAddress);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                // Hiding the keyboard is posted to the view's queue, so it runs on the UI thread
                // after this click handler returns.
                if (v!=null){
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                        }
                    });
                }


                // These steps are undone one by one in showError; on success the form stays hidden
                // because the host takes over.
                loginProgress.setVisibility(View.VISIBLE);
                codeInput.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                messageText.setText(R.string.would_you_wait);
                messageText.setTextColor(Color.WHITE);
                startLogin();
            }
        });
        return view;
    }

    private void startLogin() {

        // The code is read on the UI thread before the worker starts and is passed as typed,
        // including when it is empty.
        String code = codeInput.getText().toString();

        loginClient = new ActivationClient(code);
        loginClient.setRetryEnabled(false);
        loginClient.setCallback(new ResponseListener.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response) {
                // Responses that arrive after the fragment left its activity, or while the
                // activity is finishing, are dropped.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Code 1 hands control to the host, code 2 shows the error at once, and 404 shows
                // it after 200 ms. Any other code leaves the spinner up with the form hidden.
                switch (response.getCode()) {
                    case 1:
                        if (getActivity() instanceof SplashCallback) {
                            ((SplashCallback) getActivity()).onRetry();
                        }
                        break;
                    case 2:
                        showError(response.getMessage());
                        break;
                    case 404:
                        // shown after a short delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showError(response.getMessage());
                            }
                        }, 200L);

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError(int statusCode) {
                if (getActivity() != null) {
                    showError(getActivity().getString(R.string.no_server_answer));
                }
            }
        });

        // Activation runs off the UI thread, and showError posts its view changes with
        // runOnUiThread, so they work from whichever thread the callback uses.
        loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loginClient.activate();
            }
        });
        loginThread.start();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupting only signals the thread; a response that still arrives is dropped by the
        // finishing check in onResponse.
        if (loginThread != null) {
            loginThread.interrupt();
        }
    }

    /**
     * Restores the form, shows the message in red and clears the entered code for a fresh attempt.
     * Does nothing once the fragment has left its activity.
     */
    private void showError(final String message) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginProgress.setVisibility(View.GONE);
                codeInput.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                messageText.setText(message);
                messageText.setTextColor(Color.RED);
                codeInput.setText("");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).trackScreen("sc_splash_login");
    }
}
