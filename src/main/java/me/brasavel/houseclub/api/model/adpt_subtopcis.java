/*
 * Shows each sub-topic as a button whose style tells whether the topic is in the local database,
 * and toggles that state on tap. Binding and clicking both ask DBController.checkItopic with the
 * topic id. A hit gives the highlighted background and white text, and a miss gives the plain
 * background. A tap sends RemovTopicUser for a stored topic or AddTopicUser otherwise, then calls
 * insertTopic and restyles the button in place without notifying the adapter.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.methods.AddTopicUser;
import me.brasavel.houseclub.api.methods.RemovTopicUser;
import me.brasavel.houseclub.db.DBController;

public class adpt_subtopcis extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static Context mContext;
    private static Fragment mFragment;
    private List<SubTopics> mList;
    private LayoutInflater mLayoutInflater;
    private View customView;
    private LayoutInflater inflater;
    private Drawable placeholder;
    private DBController dbHelper;


    public adpt_subtopcis(Context context, List<SubTopics> list) {
        if (context != null) {
            mContext = context;
            mList = list;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + mList.size());
            // Each adapter makes its own DBController and calls onCreate(null) on it once, before
            // bind or click reads from it.
            dbHelper = new DBController(mContext);
            dbHelper.onCreate(null);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.sub_topci_row, parent, false);
        return new MyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (position < mList.size()) {
            Log.e("onBindViewHolder", " - " + mList.get(position).title);
            final MyHolder holder = (MyHolder) viewHolder;
            // An empty or null title leaves the button's current text, which on a recycled view is
            // the previous row's title.
            if (!TextUtils.isEmpty(mList.get(position).title)) {
                holder.topci_btn.setText(mList.get(position).title);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The style is read from the database on every bind, so a row recycled to another
            // topic gets that topic's state. Both branches set the same padding of 20, 8, 40 and
            // 12 pixels.
            boolean result = dbHelper.checkItopic(mList.get(position).id);
            if (result){
                holder.topci_btn.setBackgroundResource(R.drawable.rounded_button_topics_b);
                holder.topci_btn.setTextColor(mContext.getResources().getColor(R.color.text_follow_btn_white));
                holder.topci_btn.setPadding(20, 8, 40, 12);
            }else{
                holder.topci_btn.setBackgroundResource(R.drawable.rounded_button_topcis);
                holder.topci_btn.setTextColor(mContext.getResources().getColor(R.color.Button_Peoples_text));
                holder.topci_btn.setPadding(20, 8, 40, 12);
            }

        }
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    public List<SubTopics> getItems() {
        return mList;
    }


    public class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView topci_btn;

        public MyHolder(View itemView) {
            super(itemView);
            topci_btn = itemView.findViewById(R.id.topci_btn);
            topci_btn.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // added picks the style applied below: true gives the highlighted background and the
            // white text.
            boolean added = false;
            // The lookup happens before any request, so the branch follows the state shown when
            // tapped: for a stored id the removal is sent and added stays false.
            boolean result = dbHelper.checkItopic(mList.get(getAdapterPosition()).id);
            if (result){
                new RemovTopicUser(0,mList.get(getAdapterPosition()).id  ).exec();
            }else{
                new AddTopicUser(0,mList.get(getAdapterPosition()).id  ).exec();
                added=true;
            }

            TextView Tv=v.findViewById(R.id.topci_btn);
            dbHelper.insertTopic(mList.get(getAdapterPosition()).id);
            // The ternaries apply the same resource pairs as onBindViewHolder, so a tapped button
            // looks like a bound one in the same state.
            Tv.setBackgroundResource(added?R.drawable.rounded_button_topics_b:R.drawable.rounded_button_topcis);
            Tv.setPadding(20, 8, 40, 12);
            Tv.setTextColor(mContext.getResources().getColor(added? R.color.text_follow_btn_white :R.color.Button_Peoples_text ));
        }
    }
}
