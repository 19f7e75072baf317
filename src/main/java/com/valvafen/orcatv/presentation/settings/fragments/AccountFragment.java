/*
 * Builds the account screen from the UserInfo held by the Session singleton. Username, expiry date
 * and MAC address are formatted through string resources, and the message is shown as it is.
 */
package com.valvafen.orcatv.presentation.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.data.Session;
import com.valvafen.orcatv.data.UserInfo;

/**
 * The account the last authentication reported.
 */
public class AccountFragment extends Fragment {

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // Read once when the view is built, so later session changes show only when the view is
        // recreated. Its fields are read directly, so a UserInfo must already be in the session.
        UserInfo info = Session.INSTANCE.getUserInfo();
        ((TextView) view.findViewById(R.id.account_username)).setText(getString(R.string.account_username, info.getUsername()));
        ((TextView) view.findViewById(R.id.account_expire)).setText(getString(R.string.account_expire, info.getExpireDate()));
        ((TextView) view.findViewById(R.id.account_message)).setText(info.getMessage());
        ((TextView) view.findViewById(R.id.account_mac)).setText(getString(R.string.account_mac, info.getMacAddress()));
        return view;
    }
}
