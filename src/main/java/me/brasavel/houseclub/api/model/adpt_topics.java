/*
 * Lists topic categories, each row showing a title above a nested list of its sub-topics. Every
 * bind gives the row's inner RecyclerView a fresh Flexbox layout manager and a new adpt_subtopcis
 * built from that category's topics. The chip styling and toggling therefore live in the nested
 * adapter. The context, fragment and listener are held in static fields that each constructor sets
 * again.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;

public class adpt_topics extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static Context mContext;
    private static Fragment mFragment;
    private List<AllTopics> mList;
    private LayoutInflater mLayoutInflater;
    private View customView;
    private LayoutInflater inflater;
    private Drawable placeholder;
    private static AsyncTaskCompleteListener itemListener;
    private List<SubTopics> mData = new ArrayList<>();

    /**
     * A null context skips all setup; mList then stays null and getItemCount returns 0.
     */
    public adpt_topics(Context context, Fragment fragment, List<AllTopics> list, AsyncTaskCompleteListener listener ) {
        if (context != null) {
            mContext = context;
            mFragment=fragment;
            mList = list;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + mList.size());
            itemListener = listener;

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.topics_row, parent, false);
        return new MyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The position is checked against the list size, so a stale position leaves the row as it
        // was.
        if (position < mList.size()) {
            Log.e("onBindViewHolder", " - " + mList.get(position).title);
            final MyHolder holder = (MyHolder) viewHolder;
            // An empty or null title keeps the text the recycled row already had.
            if (!TextUtils.isEmpty(mList.get(position).title)){
                holder.title.setText(mList.get(position).title);
            }


                for (int i=0;i<mList.get(position).topics.size();i++){
                   String hh=mList.get(position).topics.get(i).title;
                }
                // ROW with FLEX_START lays the sub-topic chips out left to right from the start
                // edge, so short titles sit side by side.
                FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(mContext);
                flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
                flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
                holder.rnu.setLayoutManager(flexboxLayoutManager);
                // mData is overwritten on each bind and ends up holding the topics of the row
                // bound last. The nested adapter gets the category's list itself, and each bind
                // builds a new DBController through that adapter.
                mData=mList.get(position).topics;
                adpt_subtopcis subTopicsAdapter = new adpt_subtopcis(mContext, mData);
                holder.rnu.setAdapter(subTopicsAdapter);
                holder.rnu.setVisibility(View.VISIBLE);


        }
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    public List<AllTopics> getItems() {
        return mList;
    }


    public class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title,data,users,from;
        public  RecyclerView rnu;

        public MyHolder(View itemView) {
            super(itemView);
            rnu = itemView.findViewById(R.id.rnu);
            title = itemView.findViewById(R.id.title);

            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {

        }
    }
}
