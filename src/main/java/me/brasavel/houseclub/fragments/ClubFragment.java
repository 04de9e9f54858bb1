/*
 * Shows one club and lets the user follow or unfollow it. onAttach and onRefresh call loadData,
 * doLoadData hands this fragment to get_data_club as the listener, and onTaskCompleted parses the
 * returned JSON into the views bound in onCreateContentView and ends with dataLoaded.
 * onTaskCompleted also sets id_club and is_following, which onFollowClick reads to choose and send
 * its request, so the follow request carries a real club id only after a response has been parsed.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.get_data_club;
import me.brasavel.houseclub.api.methods.FollowClub;
import me.brasavel.houseclub.api.methods.UnfollowClub;
import me.brasavel.houseclub.api.model.Clubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one club, whose id comes from the "id" argument. get_data_club loads the club JSON
 * and reports back through onTaskCompleted with tag 1. The follow button switches between
 * FollowClub and UnfollowClub according to is_following.
 */
public class ClubFragment extends LoaderFragment implements AsyncTaskCompleteListener {
    private TextView name, twitter, instagram,bio, topics,following, invites,members,followsYou;
    private EditText invitePhoneNum;
    private CountryCodePicker countryCodePicker;
    private PhoneNumberUtil phoneNumberUtil;
    private ImageView inviterPhoto,photo;
    private View socialButtons,inviteLayout;
    private Button inviteButton, followBtn;
    private TextView inviteInfo;
    private  Clubs club;
    private static final int PICK_PHOTO_RESULT=468;
    private boolean self,is_following;
    private int id_club;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        loadData();
        // self is true when the "id" argument equals the signed-in user's id, and it only decides
        // whether the options menu is enabled; Integer.parseInt throws if ClubhouseSession.userID
        // is not a decimal integer.
        self=getArguments().getInt("id")==Integer.parseInt(ClubhouseSession.userID);
        if(self)
            setHasOptionsMenu(true);

    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.club, container, false);

        // Only these six views are looked up: onTaskCompleted writes into name, topics, members,
        // bio, photo and followBtn, and onFollowClick reads name for its confirmation text.
        name =view.findViewById(R.id.name);
        topics= view.findViewById(R.id.topics);
        members= view.findViewById(R.id.members);
        bio= view.findViewById(R.id.bio);
        photo= view.findViewById(R.id.photo);

        followBtn= view.findViewById(R.id.follow_btn);
        followBtn.setOnClickListener(this::onFollowClick);

         club= new Clubs();

        return view;
    }

    @Override
    protected void doLoadData(){
        // Passing this as the listener routes the result to onTaskCompleted; the same "id"
        // argument that onAttach compares with the user id selects the club.
        get_data_club.onRun(getActivity(),getArguments().getInt("id"), this);
    }

    @Override
    public void onRefresh(){
        // A refresh reruns the whole load, so onTaskCompleted overwrites the views and re-reads
        // is_following and id_club from the new response.
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // onConfigurationChanged sets zero elevation again after the superclass has handled the
        // change, so the toolbar stays flat there too.
        getToolbar().setElevation(0f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        getToolbar().setElevation(0f);
    }

    private void onFollowClick(View view){

        // is_following holds the follow state from the last response or the last successful call. It
        // changes only in onSuccess, so a failed request leaves both the flag and the button as
        // they were.
        if(is_following==true) {

            // Unfollowing asks for confirmation first, showing the club name as it is currently
            // displayed; the negative button has no listener, so choosing no only closes the
            // dialog.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.confirm_unfollow, name.getText()))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The unfollow request takes the club id from the "id" argument, while
                            // the follow request below uses id_club from the parsed response.
                            new UnfollowClub(getArguments().getInt("id"))
                                    .wrapProgress(getActivity())
                                    .setCallback(new Callback<BaseResponse>() {
                                        @Override
                                        public void onSuccess(BaseResponse result) {
                                           followBtn.setText(R.string.follow);
                                           followBtn.setBackgroundResource(R.drawable.rounded_button_n);
                                           followBtn.setTextColor(getActivity().getResources().getColor(R.color.text_follow_btn));
                                           is_following=false;
                                        }

                                        @Override
                                        public void onError(ErrorResponse error){
                                            error.showToast(getActivity());
                                        }
                                    })
                                    .exec();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();

        }else {
            // id_club stays 0 until onTaskCompleted has parsed club_id, so a click before the
            // first successful load sends 0; following asks for no confirmation.
            new FollowClub(id_club)
                    .wrapProgress(getActivity())
                    .setCallback(new Callback<BaseResponse>() {
                        @Override
                        public void onSuccess(BaseResponse result) {
                            // Gives the same following look that onTaskCompleted sets when
                            // is_follower is true.
                            followBtn.setText(R.string.following);
                            followBtn.setBackgroundResource(R.drawable.rounded_button_n_b);
                            followBtn.setTextColor(getActivity().getResources().getColor(R.color.text_follow_btn_white));
                            is_following=true;
                        }

                        @Override
                        public void onError(ErrorResponse error){
                            error.showToast(getActivity());
                        }
                    })
                    .exec();
        }


    }

    @Override
    public void onTaskCompleted(String json, int tag) {
        // Only tag 1, the club load, is handled; any other tag is ignored and dataLoaded is not
        // called.
        if(tag ==1) {
                // A failed request gives a null json: the loader only leaves its loading state.
                if (json == null) { dataLoaded(); return; }

                // The JSON is parsed in two separate try blocks, so a missing or malformed topics
                // array only leaves the topics text unchanged while the club block still runs.
                StringBuilder sb = new StringBuilder();
                try {
                    List<String> list = new ArrayList<>();
                    JSONObject mainObject = new JSONObject(json);
                    JSONArray topicsArray = mainObject.getJSONArray("topics");
                    for (int i = 0; i < topicsArray.length(); i++) {
                        JSONObject temp = topicsArray.getJSONObject(i);

                        Log.i("onTaskCompleted", "-> temp" + temp.getString("title"));

                        // getString throws JSONException if a topic has no "title", which ends the
                        // loop before setText, so the topics view keeps its previous text.
                        if (temp.getString("title") != null) {
                            sb.append(temp.getString("title")).append(" . ");
                        }

                    }

                    // Each title is followed by " . ", so this drops only the final dot: titles A
                    // and B build "A . B . " and end as "A . B  " with two trailing spaces. An
                    // empty array leaves the builder empty and the text is set to empty.
                    if (sb.length() > 1) {
                        sb.deleteCharAt(sb.lastIndexOf("."));
                    }

                    topics.setText(sb.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Log.i("onTaskCompleted", "-> response" + json);
                    JSONObject mainObject = new JSONObject(json);
                    JSONObject clubs= mainObject.getJSONObject("club");
                    // is_follower is read from the top-level object, not from club; if it is
                    // missing, getString throws here before any view or field is touched.
                    Log.i("onTaskCompleted", "-> clubs_Flow" + mainObject.getString("is_follower"));


                    // length counts the keys of club, so an empty object skips all updates while
                    // dataLoaded still runs.
                    if (clubs.length() > 0) {
                        if (clubs.getString("name") != null) {
                            // Fields are set in order, so if a later key such as num_members or
                            // club_id is missing, the name already shown stays but id_club and
                            // is_following keep their old values.
                            name.setText(clubs.getString("name"));
                            int num_members =clubs.getInt("num_members");
                            id_club=clubs.getInt("club_id");
                            is_following = mainObject.getBoolean("is_follower");
                            // getQuantityString picks the plural form for num_members and also
                            // passes it as the format argument, so 1 yields the singular form.
                            members.setText(getActivity().getResources().getQuantityString(R.plurals.Members, num_members,num_members));


                            ColorDrawable placeholder=new ColorDrawable(getResources().getColor(R.color.grey));

                            // getString throws if photo_url is absent, which also skips the bio
                            // and button updates below.
                            if (clubs.getString("photo_url")!=null){
                                ViewImageLoader.load(photo, placeholder, clubs.getString("photo_url"));
                            }else {
                                photo.setImageDrawable(placeholder);
                            }

                            bio.setText(clubs.getString("description"));

                            // Clubs that do not allow following hide the button entirely. is_following
                            // is still set above.
                            if(!clubs.getBoolean("is_follow_allowed")){
                                followBtn.setVisibility(View.GONE);
                            }
                            else {
                                // The button style follows is_following from this response, so
                                // each refresh resets it to the server's state.
                                if (is_following == true) {
                                    followBtn.setText(R.string.following);
                                    followBtn.setBackgroundResource(R.drawable.rounded_button_n_b);
                                    followBtn.setTextColor(getActivity().getResources().getColor(R.color.text_follow_btn_white));
                                } else {
                                    followBtn.setText(R.string.follow);
                                    followBtn.setBackgroundResource(R.drawable.rounded_button_n);
                                    followBtn.setTextColor(getActivity().getResources().getColor(R.color.text_follow_btn));
                                }
                            }


                        }
                    }


                } catch (JSONException e) {

                }

            // Runs after both parse attempts even when they failed, so the loader leaves its
            // loading state for tag 1.
            dataLoaded();

        }
    }

}
