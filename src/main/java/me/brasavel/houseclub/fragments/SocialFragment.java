/*
 * Lets the user link a Twitter or Instagram account to their profile. The "cod" argument picks the
 * network, and the "message" argument can prefill the text field. Pressing next turns the entered
 * text into a handle and sends it with the matching update request. On success the back stack is
 * replaced by NewHome; on failure the error is shown as a toast and the screen stays open for
 * another try. The arguments are read in onAttach, before onCreateContentView uses them.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.UpdateInstagram;
import me.brasavel.houseclub.api.methods.UpdateTwitter;

public class SocialFragment extends BaseToolbarFragment {
    private boolean self;

    private ImageView photo;
    private TextView titleN;
    private EditText bio, usernameInput, lastNameInput;
    private ImageView inviterPhoto;
    private Button  inviteButton, followBtn, nextBtn;
    private String social_url;
    private int codigo;

    private static final int PICK_PHOTO_RESULT=468;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments must be set before attach. parseInt throws NumberFormatException if
        // ClubhouseSession.userID is null or not a decimal number, so a session with a user ID is
        // required here.
        self = getArguments().getInt("id") == Integer.parseInt(ClubhouseSession.userID);
        social_url= getArguments().getString("message");
        // A missing "cod" reads as 0, which is treated like any value other than 1, that is, as
        // Instagram.
        codigo=getArguments().getInt("cod");
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.social, parent, false);
        bio=v.findViewById(R.id.bio);
        nextBtn=v.findViewById(R.id.next);
        titleN=v.findViewById(R.id.titleN);

        if (social_url!=null)
           bio.setText(social_url);


        nextBtn.setOnClickListener(this::onNextClick);
        // 1 selects Twitter and every other value selects Instagram, both for this title and for
        // the request in onNextClick.
        if (codigo==1)
            titleN.setText(getActivity().getString(R.string.ProfileAddTwitter));
        else
            titleN.setText(getActivity().getString(R.string.ProfileAddInstaGram));

        return v;
    }

    private void onNextClick(View v){
        String handle="";
        // A profile URL was entered: use its last path segment as the user name
        if (bio.getText().toString().contains("https") || bio.getText().toString().contains("http") ||  bio.getText().toString().contains("www")) {

            Uri uri = Uri.parse(bio.getText().toString());
            List<String> segments = uri.getPathSegments();
            if (!segments.isEmpty()) // a site address alone has no handle: it stays empty
                handle = segments.get(segments.size() - 1);
        }else
            handle=bio.getText().toString().trim();

        if (codigo == 1) {
            String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
            String consumerSecretKey = "YOUR_TWITTER_CONSUMER_SECRET";
            // The handle can be empty here, from a blank field or an address with no path, and it
            // is sent as it is.
            UpdateTwitter request = new UpdateTwitter(handle, consumerKey, consumerSecretKey);
            request.wrapProgress(getActivity())
                    .setCallback(new Callback<BaseResponse>() {
                        @Override
                        public void onSuccess(BaseResponse res) {
                            // Success replaces the whole back stack with NewHome, so back does not
                            // return to this screen.
                            Nav.goClearingStack(getActivity(), NewHome.class, null);

                        }

                        @Override
                        public void onError(ErrorResponse error) {
                            error.showToast(getActivity());
                        }
                    })
                    .exec();
        }else{
            UpdateInstagram request = new UpdateInstagram(handle);
            request.wrapProgress(getActivity())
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

}
