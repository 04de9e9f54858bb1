/*
 * Shows a profile loaded by GetProfile for the user id in the arguments. onAttach decides whether
 * it is the signed-in user's own profile, and onCreateContentView binds the views and hides the
 * settings button for anyone else. show then fills the views from the reply. Only on the user's
 * own profile does show attach click handlers, each passing the user id and the relevant current
 * value to an edit screen through Nav.go.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.SimpleCallback;
import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.GetProfile;
import me.brasavel.houseclub.api.model.adpt_club_profi;

/**
 * A user's profile ("id"): photo, name, @username, bio and clubs. On one's own profile the name,
 * photo and bio open their edit screens and the settings button opens SettingsFragment.
 */
public class ProfileFragment extends BaseToolbarFragment {

    private int userId;
    /**
     * True when the id in the arguments equals the session's userID; it controls the settings
     * button, the add-bio hint and every edit handler.
     */
    private boolean self;
    private ImageView photo;
    private TextView name, username, bio;
    private View settings;
    private RecyclerView clubs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.screen_profile_title);
        userId = getArguments().getInt("id");
        // Compared as strings because ClubhouseSession.userID is a String; a null session id never
        // matches.
        self = String.valueOf(userId).equals(ClubhouseSession.userID);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_profile, parent, false);
        photo = v.findViewById(R.id.photo);
        name = v.findViewById(R.id.name);
        username = v.findViewById(R.id.profile_username);
        bio = v.findViewById(R.id.bio);
        settings = v.findViewById(R.id.profile_settings);
        clubs = v.findViewById(R.id.profile_clubs);
        // Clubs scroll sideways in a single row.
        clubs.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        settings.setVisibility(self ? View.VISIBLE : View.GONE);

        new GetProfile(userId)
                .setCallback(new SimpleCallback<GetProfile.Response>(this) {
                    @Override
                    public void onSuccess(GetProfile.Response res) {
                        show(res);
                    }
                })
                .exec();
        return v;
    }

    private void show(final GetProfile.Response res) {
        // The reply can come after the fragment has left its activity; in that case the views are
        // left alone.
        if (getActivity() == null)
            return;
        name.setText(res.userProfile.name);
        username.setText("@" + res.userProfile.username);
        // isEmpty treats null and an empty string alike; another user's empty bio leaves the field
        // as the layout sets it, while the user's own profile shows a prompt.
        if (!TextUtils.isEmpty(res.userProfile.bio))
            bio.setText(res.userProfile.bio);
        else if (self)
            bio.setText(R.string.screen_profile_add_bio);
        // Without a URL the photo view keeps its layout image; with one, ViewImageLoader gets a
        // grey ColorDrawable along with the URL.
        if (res.userProfile.photoUrl != null)
            ViewImageLoader.load(photo, new ColorDrawable(getResources().getColor(R.color.grey)), res.userProfile.photoUrl);
        if (res.userProfile.clubs != null)
            clubs.setAdapter(new adpt_club_profi(getActivity(), res.userProfile.clubs, this));

        // Everything below wires the edit actions, which exist only on the user's own profile.
        if (!self)
            return;
        // The handlers capture this reply, so they pass the values as loaded, not any edits made
        // since.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putInt("id", userId);
                // EditNameFragment splits this full name into first name and the rest.
                b.putString("username", res.userProfile.name != null ? res.userProfile.name : "");
                Nav.go(getActivity(), EditNameFragment.class, b);
            }
        });
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putInt("id", userId);
                // May be null when the user has no photo; EditPhotoFragment receives it unchanged.
                b.putString("url", res.userProfile.photoUrl);
                Nav.go(getActivity(), EditPhotoFragment.class, b);
            }
        });
        bio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putInt("id", userId);
                // May be null; BioFragment accepts a null bio and leaves its input unfilled.
                b.putString("bio", res.userProfile.bio);
                Nav.go(getActivity(), BioFragment.class, b);
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putInt("id", userId);
                b.putString("bio", res.userProfile.bio);
                Nav.go(getActivity(), SettingsFragment.class, b);
            }
        });
    }
}
