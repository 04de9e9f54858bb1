/*
 * Shows clubs as image-only rows in a RecyclerView and opens a club screen when one is tapped. The
 * constructor keeps the context, list and fragment and builds the inflater and a grey placeholder.
 * onBindViewHolder loads each club's photo_url into the row's ImageView. MyHolder's click handler
 * puts the tapped club's club_id in a Bundle under "id" and calls Nav.go with ClubFragment. Rows
 * reuse the user_events_row layout and its userP view, as the border list does.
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

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.fragments.ClubFragment;

public class adpt_club_profi extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Clubs> mData = new ArrayList<>();
    private Context mContext;
    /**
     * mContext and mFragment belong to each instance, as its constructor stored them.
     */
    private Fragment mFragment;
    private Drawable placeholder;

    private LayoutInflater inflater;
    private LayoutInflater mLayoutInflater;
    private View customView;


    /**
     * With a null context every field stays unset except the empty list, so the fragment is null
     * as well.
     */
    public adpt_club_profi(Context mContext, List<Clubs> mList,Fragment fragment) {
        if (mContext != null) {
            this.mContext = mContext;
            this.mData = mList;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mFragment = fragment;
            placeholder = new ColorDrawable(this.mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + this.mData.size());

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.user_events_row, parent, false);
        MyHolder holder=new MyHolder(view);
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Positions at or beyond mData.size() are skipped, and the recycled row keeps whatever
        // image it had.
        if (position < mData.size()) {

            MyHolder v = (MyHolder) holder;
            // A null photo_url shows the placeholder instead of the row's previous image.
            if (mData.get(position).photo_url != null) {
                // Each bind builds a fresh grey drawable; the placeholder field is used only for a
                // null photo_url.
                Drawable placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
                ViewImageLoader.load(v.user, placeholder,mData.get(position).photo_url);

            } else {
                ViewImageLoader.load(v.user, placeholder, null);
            }
        }

    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return mData != null ? mData.size() : 0;

    }
    public class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView user;

        public MyHolder(View itemView) {
            super(itemView);

            user = itemView.findViewById(R.id.userP);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Bundle b = new Bundle();
            // The screen that opens reads the club's id from the Bundle under the key "id".
            b.putInt("id",mData.get(getAdapterPosition()).club_id);
            // Navigation starts from the activity of this adapter's fragment.
            Nav.go(mFragment.getActivity(), ClubFragment.class, b);
        }


    }

    public List<Clubs> getItems() {
        return mData;
    }
}
