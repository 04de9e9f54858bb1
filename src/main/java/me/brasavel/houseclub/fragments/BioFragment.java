/*
 * Lets the signed-in user edit their bio. onAttach reads the current bio from the arguments, and
 * onCreateContentView prefills the input with it. Save sends the trimmed text through UpdateBio;
 * success returns to NewHome, while failure shows the error's toast and keeps the screen open.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.methods.UpdateBio;

/**
 * Edits the bio ("bio" argument, may be null). Save sends UpdateBio and goes home, as the other
 * edit screens do.
 */
public class BioFragment extends BaseToolbarFragment {

    private EditText bioInput;
    private String bio;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.screen_bio_title);
        // Arguments are required here, since getString is called on them directly; only the bio
        // value inside them may be missing.
        bio = getArguments().getString("bio");
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_bio, parent, false);
        bioInput = v.findViewById(R.id.bio_input);
        // A null bio leaves the input at its layout default rather than showing the text "null".
        if (bio != null)
            bioInput.setText(bio);
        v.findViewById(R.id.bio_save).setOnClickListener(this::onSaveClick);
        return v;
    }

    private void onSaveClick(View v) {
        // Trimmed before sending; an empty field is still sent, as an empty bio.
        new UpdateBio(bioInput.getText().toString().trim())
                .wrapProgress(getActivity())
                .setCallback(new Callback<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse res) {
                        Nav.goClearingStack(getActivity(), NewHome.class, null);
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        error.showToast(getActivity());
                    }
                })
                .exec();
    }
}
