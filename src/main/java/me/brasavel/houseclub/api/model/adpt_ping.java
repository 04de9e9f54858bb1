/*
 * Shows users as tappable rows with a photo, a name and a last-active label, and invites the
 * tapped user to the channel held by the adapter. Binding hides the add marker and fills the
 * label. A tap anywhere on the row shows the marker, sends the invite request and creates a
 * notification carrying the channel and its display name. Rows are not removed here, so each
 * further tap on a row sends the invite again. As the context field is static, every instance uses
 * the context from the last adapter built with a non-null context.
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
import me.brasavel.houseclub.api.methods.NotificationCenter;
import me.brasavel.houseclub.api.methods.inviteTchannel;
import me.brasavel.houseclub.utils.AndroidUtilities;

public class adpt_ping extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static Context mContext;
    private static Fragment mFragment;
    private List<FullUser> mList;
    private LayoutInflater mLayoutInflater;
    private View customView;
    private LayoutInflater inflater;
    private Drawable placeholder;
    private static AsyncTaskCompleteListener mAsynclistener;
    private String NameChanel;
    private String channel;
    private List<Integer> list = new ArrayList<>();
    private int indexList = 0;


    /**
     * channel is the id sent with the invite, while NameChanel only goes into the notification. A
     * null context leaves every field unset and the adapter empty.
     */
    public adpt_ping(Context context, List<FullUser> list, String channel,String NameChanel) {
        if (context != null) {
            mContext = context;
            mList = list;
            this.channel = channel;
            this.NameChanel = NameChanel;

            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + mList.size());

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.channel_user_ping, parent, false);
        return new MyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        System.out.println("result 8888 it:" + mList);
        if (position < mList.size()) {
            final MyHolder holder = (MyHolder) viewHolder;
            holder.name.setText(mList.get(position).name);
            // INVISIBLE rather than GONE keeps the marker's space, so the row keeps its layout
            // when the marker appears after a tap.
            holder.add.setVisibility(View.INVISIBLE);
            // Any positive minute count is passed to formatTime for the label; 0 or a negative
            // value shows the fixed text "on".
            if (mList.get(position).last_active_minutes > 0) {
                holder.online_e.setText(AndroidUtilities.formatTime(mList.get(position).last_active_minutes));
            } else {
                holder.online_e.setText("on");
            }


            // Without a photo URL the shared grey placeholder is set directly.
            if (mList.get(position).photoUrl != null) {
                final ColorDrawable drawable = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
                ViewImageLoader.load(holder.photo, drawable, mList.get(position).photoUrl);
            } else {
                holder.photo.setImageDrawable(placeholder);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    public List<FullUser> getItems() {
        return mList;
    }


    public class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Built per holder from the static context, so holders need an adapter to have been built
         * with a non-null context first.
         */
        private Drawable placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
        private ImageView moderator;
        private View speakerBorder;
        private TextView name, online_e;
        private ImageView photo;
        private ImageView add;

        public MyHolder(View itemView) {
            super(itemView);

            add = itemView.findViewById(R.id.add_texteU);
            photo = itemView.findViewById(R.id.photo);
            name = itemView.findViewById(R.id.name);
            online_e = itemView.findViewById(R.id.online_e);
            // The whole row is the click target, handled by onClick below.
            itemView.setOnClickListener(this);

        }


        @Override
        public void onClick(View v) {
            // Shows the add marker on the tapped row before the request is sent. Binding the row
            // again hides it.
            ImageView addMarker = v.findViewById(R.id.add_texteU);
            addMarker.setVisibility(View.VISIBLE);
            new inviteTchannel(channel, mList.get(getAdapterPosition()).userId).exec();
            new NotificationCenter(mList.get(getAdapterPosition()).userId, 3, mContext, channel, 1,NameChanel);
        }


    }
}
