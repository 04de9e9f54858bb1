/*
 * Shows a list of user photos, one row per User in the list given to the constructor.
 * onCreateViewHolder inflates user_events_row and wraps it in MyHolder, which keeps the row's
 * userP image view. onBindViewHolder then loads that user's photo into the view, or a grey
 * placeholder. The adapter keeps the caller's list object itself, so getItems returns that same
 * list.
 */
package me.brasavel.houseclub.api.model;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.R;

public class adpt_events_user extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Both fields are static, so every instance shares them and each constructor call replaces
     * mContext for all instances.
     */
    private static Fragment mFragment;
    private static Context mContext;
    private List<User> mData = new ArrayList<>();
    private Drawable placeholder;
    private View customView;
    private LayoutInflater inflater;
    private List<User> mList;
    private LayoutInflater mLayoutInflater;

    /**
     * Fields are set only for a non-null context; otherwise mList stays null and getItemCount
     * reports zero rows. The grey placeholder is built once here and reused by every row.
     */
    public adpt_events_user(Context mContext, List<User> mList) {
        if (mContext != null) {
            this.mContext = mContext;
            this.mList = mList;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(this.mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + this.mList.size());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = mLayoutInflater.inflate(R.layout.user_events_row, parent, false);
        MyHolder cardView = new MyHolder(view);

        return cardView ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions at or past the list size bind nothing, so a recycled row keeps what it showed
        // before.
        if (mList.size() > position) {

            Log.e("onBindViewHolder", " - " + mList.get(position).name);

            MyHolder myViewHolder = (MyHolder) holder;

            // A row with a null or empty photoUrl shows the placeholder.
            if(!TextUtils.isEmpty(mList.get(position).photoUrl)){
                if (mList.get(position).photoUrl != null) {
                    // A fresh grey drawable for each row serves as the image shown while the photo
                    // loads.
                    ColorDrawable d = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
                    ViewImageLoader.load(myViewHolder.user, d, mList.get(position).photoUrl);
                } else {
                    myViewHolder.user.setImageDrawable(placeholder);
                }
            } else {
                // The loader gets a null URL with the shared placeholder, so the recycled view is
                // reset to grey.
                ViewImageLoader.load(myViewHolder.user, placeholder, null);
            }
        }
    }




    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if(mList!= null)
            return this.mList.size();
        else return 0;
    }




    public class MyHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public ImageView user;

        public MyHolder(View itemView) {
            super(itemView);
            user = itemView.findViewById(R.id.userP);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }



    }

    /**
     * Returns the list object held by the adapter, not a copy.
     */
    public List<User> getItems() {
        return this.mList;
    }


}
