/*
 * Binds a list of users into rows with a photo, a name and an accept button, and turns a tap on
 * accept into requests about the given channel. A tap first swaps the accept icon for the accepted
 * icon. For a positive user id it then sends the audience request and the notification, and
 * finally drops the row through removeListItem. The context field is static, so all instances use
 * the context of the last adapter built with a non-null context. The list passed in is kept as the
 * same reference, and getItems hands that list back.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.api.methods.MakeAudience;
import me.brasavel.houseclub.api.methods.NotificationCenter;

public class adpt_list_haised extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static Context mContext;
    private static Fragment mFragment;
    private List<FullUser> mList;
    private LayoutInflater mLayoutInflater;
    private View customView;
    private LayoutInflater inflater;
    private Drawable placeholder;
    private static AsyncTaskCompleteListener mAsynclistener;
    private Channel channel;
    private List<Integer> list = new ArrayList<>();
    private int indexList = 0;
    private int cod_request = 0;


    /**
     * With a null context nothing is stored, mList stays null and getItemCount reports 0 rows.
     */
    public adpt_list_haised(Context context, List<FullUser> list, Channel channel) {
        if (context != null) {
            mContext = context;
            mList = list;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + mList.size());
            this.channel = channel;

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.haised_row, parent, false);
        return new MyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        System.out.println("result 8888 it:" + mList);
        // Views are recycled, so both icons are reset on every bind; otherwise a row reused after
        // an accept would still show the accepted icon.
        if (position < mList.size()) {
            final MyHolder holder = (MyHolder) viewHolder;
            holder.name.setText(mList.get(position).name);
            holder.accept.setVisibility(View.VISIBLE);
            holder.accepted.setVisibility(View.GONE);
            Log.e("onBindViewHolder", "o - " + mList.get(position).name + " 0- " + mList.size());
            // A null photo URL shows the shared grey placeholder instead of calling the loader.
            if (mList.get(position).photoUrl != null) {
                final ColorDrawable drawable = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
                ViewImageLoader.load(holder.photo, drawable, mList.get(position).photoUrl);
            } else {
                holder.photo.setImageDrawable(placeholder);
            }
        }
    }


    /**
     * A position past the end throws IndexOutOfBoundsException, and the catch then redraws the
     * whole list so the view matches the data again.
     */
    public void removeListItem(int position) {
        try {
            mList.remove(position);
            notifyItemRemoved(position);
        } catch (IndexOutOfBoundsException e) {
            notifyDataSetChanged();
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    public List<FullUser> getItems() {
        return mList;
    }


    private void removeIndexList(String key) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(key)) {
                list.remove(i);
                indexList--;
            }
        }
        Log.e("GetSuggestUsers", "o - " + list.size());
    }

    public class MyHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public ImageView photo;
        public ImageView accept, accepted;

        public MyHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            accept = itemView.findViewById(R.id.accept);
            accepted = itemView.findViewById(R.id.accepted);
            photo = itemView.findViewById(R.id.photo);
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accept.setVisibility(View.GONE);
                    accepted.setVisibility(View.VISIBLE);
                    // The requests and the removal all read the current adapter position, so
                    // removeListItem has to run last, while that position still points at the
                    // tapped user. A user id of 0 or less swaps the icons but sends nothing and
                    // keeps the row.
                    if (mList.get(getAdapterPosition()).userId > 0) {
                        new MakeAudience(channel.channel, mList.get(getAdapterPosition()).userId).exec();
                        new NotificationCenter(mList.get(getAdapterPosition()).userId, 3, mContext, channel.channel, 3, channel.topic);
                        removeListItem(getAdapterPosition());
                    }
                }
            });

        }
    }

}
