/*
 * Shows the signed-out screen with one action, sign in again, which passes the current activity to
 * Nav.goClearingStack to open LoginFragment. The title is set in onAttach, before the content view
 * is built.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.brasavel.appkit.Nav;
import me.brasavel.houseclub.R;

/**
 * The signed-out screen, with a way to sign in again.
 */
public class OutFragment extends BaseToolbarFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.screen_out_title);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_out, parent, false);
        v.findViewById(R.id.sign_in_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Nav.goClearingStack(getActivity(), LoginFragment.class, null);
            }
        });
        return v;
    }
}
