/*
 * Shows clubs as rows with a name, a follower count, a member count and a photo, and opens a club
 * screen on tap. The constructor keeps the context, fragment and list and prepares the inflater
 * and a grey placeholder. onBindViewHolder fills a clubs_row from the club at that position.
 * MyHolder's click handler sends the club's club_id under "id" through Nav.go to ClubFragment.
 * getItems returns the same list object the caller passed in.
 */
package me.brasavel.houseclub.api.model;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.fragments.ClubFragment;
import me.brasavel.houseclub.utils.AndroidUtilities;

public class adpt_clubs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Clubs> mList;
    private Context mContext;
    /**
     * Each instance keeps the context and fragment passed to its constructor.
     */
    private Fragment mFragment;
    private Drawable placeholder;

    private LayoutInflater inflater;
    private LayoutInflater mLayoutInflater;
    private View customView;

    /**
     * The arguments come in the order context, fragment, list. With a null context every field
     * except the list is left null, including mList itself.
     */
    public adpt_clubs(Context mContext, Fragment frag, List<Clubs> mList) {
        if (mContext != null) {
            this.mContext = mContext;
            this.mFragment = frag;
            this.mList = mList;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(this.mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + this.mList.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.clubs_row, parent, false);
        MyHolder holder = new MyHolder(view);
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        System.out.println("result 8888 it:" + mList);

        // A position at or past the list size leaves the recycled row's old texts and image in
        // place.
        if (position < mList.size()) {

            MyHolder v = (MyHolder) holder;

            v.NameClubs.setText(mList.get(position).name);


            // Both branches set the same text, so a count of zero or less goes through the same
            // lookup. The shown number is the raw num_followers, not anything from prettyCount.
            // The count both picks the plural form and fills its format argument: for example, 3
            // selects the form for 3 and is printed as 3.
            if (mList.get(position).num_followers > 0) {
                AndroidUtilities.prettyCount(mList.get(position).num_followers);
                v.CountFollowers.setText(mContext.getResources().getQuantityString(R.plurals.followers,mList.get(position).num_followers,mList.get(position).num_followers));
            } else {
                v.CountFollowers.setText(mContext.getResources().getQuantityString(R.plurals.followers,mList.get(position).num_followers,mList.get(position).num_followers));
            }
            // Members follow the same pattern as followers, with the raw num_members picking the
            // form and filling the text.
            if (mList.get(position).num_members > 0) {
                AndroidUtilities.prettyCount(mList.get(position).num_members);
                v.CountMembers.setText(mContext.getResources().getQuantityString(R.plurals.Members,mList.get(position).num_members,mList.get(position).num_members));
            } else {
                v.CountMembers.setText(mContext.getResources().getQuantityString(R.plurals.Members,mList.get(position).num_members,mList.get(position).num_members));
            }

            if (mList.get(position).photo_url != null) {
                Drawable placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
                ViewImageLoader.load(v.ImageClub, placeholder, mList.get(position).photo_url);

            } else {
                // With no photo_url the shared placeholder is set directly on the view instead of
                // going through ViewImageLoader.
                v.ImageClub.setImageDrawable(placeholder);
            }
        }

    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return mList != null ? mList.size() : 0;

    }
    public class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView CountMembers;
        public TextView CountFollowers;
        public TextView NameClubs;

        public ImageView ImageClub;

        public MyHolder(View itemView) {
            super(itemView);

            // The name goes to the view with id speakers and the follower count to num_speakers,
            // so the layout ids differ from what they hold.
            NameClubs = itemView.findViewById(R.id.speakers);
            CountFollowers = itemView.findViewById(R.id.num_speakers);
            CountMembers = itemView.findViewById(R.id.num_members);
            ImageClub = itemView.findViewById(R.id.pic1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Bundle b = new Bundle();
            b.putInt("id",mList.get(getAdapterPosition()).club_id);
            Nav.go(mFragment.getActivity(), ClubFragment.class, b);
        }

    }
    public List<Clubs> getItems() {
        return mList;
    }
}
