/*
 * Lists FullUser entries as rows with a name, an optional bio and a photo, and opens a profile
 * when a row is tapped. onCreateViewHolder inflates user_list_row into a MyHolder that keeps the
 * row's views. onBindViewHolder fills them from the entry at that position. A tap makes MyHolder
 * read the current entry's userId and pass it as "id" in a Bundle to Nav.go with ProfileFragment.
 * mFragment and mContext are static, so every instance's clicks use the fragment from the most
 * recently constructed adapter.
 */
package me.brasavel.houseclub.api.model;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.fragments.ProfileFragment;

public class adpt_explorer_list extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Static, so shared by all instances; each constructor call overwrites it.
     */
    private static Fragment mFragment;
    private static Context mContext;
    private Drawable placeholder;
    private View customView;
    private LayoutInflater inflater;
    private List<FullUser> mList;
    private LayoutInflater mLayoutInflater;

    /**
     * Nothing is set when the context is null, so mList stays null and getItemCount returns 0.
     */
    public adpt_explorer_list(Context mContext,Fragment fragm, List<FullUser> mList) {
        if (mContext != null) {
            this.mContext = mContext;
            this.mFragment = fragm;
            this.mList = mList;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(this.mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + this.mList.size());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = mLayoutInflater.inflate(R.layout.user_list_row, parent, false);
        MyHolder cardView = new MyHolder(view);

        return cardView ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        System.out.println("result 8888 it:"+mList);
        // Positions past the end bind nothing and leave the recycled row unchanged.
        if (mList.size() > position) {

            MyHolder myViewHolder = (MyHolder) holder;
            myViewHolder.name.setText(mList.get(position).name);
            Log.e("onBindViewHolder", "o - "+mList.get(position).name+" 0- "+mList.size());

            // The follow button is hidden for every row in this list.
            myViewHolder.followBtn.setVisibility(View.GONE);


            // A null or empty bio hides the view. A non-empty bio sets it VISIBLE again, because
            // the recycled holder may have been hidden for an earlier row.
            if(TextUtils.isEmpty(mList.get(position).bio)){
                myViewHolder.bio.setVisibility(View.GONE);
            }else{
                myViewHolder.bio.setVisibility(View.VISIBLE);
                myViewHolder.bio.setText(mList.get(position).bio);
            }

            // Only null counts as missing here. An empty string still goes to the loader rather
            // than to the placeholder.
            if(mList.get(position).photoUrl != null){
                // New grey drawable for each row, shown while the photo loads.
                ColorDrawable d = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
                ViewImageLoader.load(myViewHolder.photo, d, mList.get(position).photoUrl);
            }else{
                myViewHolder.photo.setImageDrawable(placeholder);
            }
        }
    }



    @Override
    public int getItemCount() {
        if(mList!= null)
            return this.mList.size();
        else return 0;
    }




    /**
     * Holds the row's views so binding does not search the layout each time. The whole row view is
     * the click target.
     */
    public class MyHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView name,bio;
        public ImageView photo;
      public Button followBtn;


        public MyHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
            this.bio = itemView.findViewById(R.id.bio);
            this.followBtn = itemView.findViewById(R.id.follow_btn);
            this.photo = itemView.findViewById(R.id.photo);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Bundle b = new Bundle();
            // getAdapterPosition gives the row's current place in the adapter. If rows have moved
            // since binding, this can differ from the position used in onBindViewHolder.
            b.putInt("id", mList.get(getAdapterPosition()).userId);

            // Navigation uses the activity of the shared static fragment.
            Nav.go(mFragment.getActivity(), ProfileFragment.class, b);
        }



    }

    /**
     * Returns the adapter's own list object.
     */
    public List<FullUser> getItems() {
        return this.mList;
    }


}
