/*
 * Shows a list of ImagesBorder entries as image rows in a RecyclerView and reports taps to a
 * listener. The constructor stores the list, the inflater, a grey placeholder and the listener.
 * onCreateViewHolder inflates a user_events_row and MyHolder finds its userP ImageView.
 * onBindViewHolder loads each entry's src into that view, and a tap passes that entry's src to
 * itemListener. The list is kept as the same object the caller passed in, so getItems returns that
 * object and changes to it show up here.
 */
package me.brasavel.houseclub.api.model;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;

public class adpt_border extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ImagesBorder> mData = new ArrayList<>();
    /**
     * mContext and itemListener belong to each instance, as its constructor stored them.
     */
    private Context mContext;
    private static Fragment mFragment;
    private Drawable placeholder;

    private LayoutInflater inflater;
    private LayoutInflater mLayoutInflater;
    private View customView;
    private AsyncTaskCompleteListener itemListener;


    /**
     * With a null context no field is set: mData keeps its empty list, and the inflater,
     * placeholder and listener stay null.
     */
    public adpt_border(Context mContext, List<ImagesBorder> mList, AsyncTaskCompleteListener listener) {
        if (mContext != null) {
            this.mContext = mContext;
            this.mData = mList;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(this.mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + this.mData.size());
            this.itemListener = listener;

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

        // A position at or past the list size leaves the row as it was bound before.
        if (position < mData.size()) {

            MyHolder v = (MyHolder) holder;
            // A null src shows the placeholder instead of the row's previous drawable.
            if (mData.get(position).src != null) {
                // Each bind makes a new grey drawable; the shared placeholder field is used only
                // when src is null.
                Drawable placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
                ViewImageLoader.load(v.user, placeholder,mData.get(position).src);

            } else {
                ViewImageLoader.load(v.user, placeholder, null);
            }
        }

    }


    @Override
    public int getItemCount() {
        // A null list reports zero rows.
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
            // String.valueOf turns a null src into the text "null". That text goes to the listener
            // together with the fixed code 632553.
            String src = String.valueOf(mData.get(getAdapterPosition()).src);
            itemListener.onTaskCompleted(src, 632553);
        }


    }

    public List<ImagesBorder> getItems() {
        return mData;
    }
}
