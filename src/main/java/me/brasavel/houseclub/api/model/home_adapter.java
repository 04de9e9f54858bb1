/*
 * Shows channels as rounded cards with the topic, the member and speaker counts, the user names
 * and up to two avatars, and joins a channel when its card is tapped. Binding fills a card only
 * when the channel's user list is not null. A tap passes the Channel at the holder's position to
 * MainActivity.joinChannel through the stored fragment's activity, so that fragment must be
 * attached to a MainActivity. Context and fragment are static fields that every constructor with a
 * non-null context overwrites.
 */
package me.brasavel.houseclub.api.model;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.stream.Collectors;

import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.appkit.utils.V;
import me.brasavel.houseclub.MainActivity;
import me.brasavel.houseclub.R;

public class home_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static Context mContext;
    private static Fragment mFragment;
    private List<Channel> mList;
    private LayoutInflater mLayoutInflater;
    private View customView;
    private LayoutInflater inflater;
    private Drawable placeholder;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private ViewOutlineProvider roundedCornersOutline;


    {
        roundedCornersOutline = new ViewOutlineProvider(){
            public void getOutline(View view, Outline outline){
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), V.dp(16));
            }
        };
    }


    public home_adapter(Context context,Fragment fragment, List<Channel> list) {
        if (context != null) {
            mContext = context;
            mFragment=fragment;
            mList = list;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + mList.size());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No parent is passed to inflate, so the root layout attributes of channel_row are not
        // applied, and RecyclerView supplies default layout params for the row.
        View itemView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.channel_row, null);

        return new MyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (position < mList.size()) {
            final MyHolder holder = (MyHolder) viewHolder;
            Log.e("onBindViewHolder", " ff " + mList.size());
            // A channel with a null user list is skipped, so a recycled card keeps what it showed
            // before.
            if (mList.get(position).users  != null ) {
                holder.topic.setText(mList.get(position).topic);
                // Concatenating with an empty string turns the count into text; setText with a
                // bare int would look it up as a string resource id.
                holder.numMembers.setText(""+mList.get(position).numAll);
                holder.numSpeakers.setText(""+mList.get(position).numSpeakers);

                // Names go one per line in list order, and a speaker's name gets a fixed suffix.
                // For users A (speaker) and B this gives two lines: A with the suffix, then B.
                holder.speakers.setText(mList.get(position).users.stream()
                        .map(user -> user.isSpeaker
                                ? user.name + " \ud83d\udcac"
                                : user.name)
                        .collect(Collectors.joining("\n")));

                Channel item = mList.get(position);
                // Both avatars are first given the placeholder with no URL, before any user's
                // photo is loaded over them.
                ViewImageLoader.load(holder.pic1, placeholder, null);
                ViewImageLoader.load(holder.pic2, placeholder, null);
                if (item != null) {
                    if(item.users!=null && !item.users.isEmpty()){
                        // load the avatars of the first two users
                        for(int i = 0; i<Math.min(2, item.users.size()); i++){
                            if (item.users.get(i).photoUrl != null){

                                if (i==0) {
                                    final ColorDrawable drawable = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
                                    ViewImageLoader.load(holder.pic1, drawable, item.users.get(i).photoUrl);
                                }else{
                                    final ColorDrawable drawable = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
                                    ViewImageLoader.load(holder.pic2, drawable, item.users.get(i).photoUrl);
                                }

                            }
                        }
                    }


                }

            }


        }
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }


    /**
     * An out-of-range position throws IndexOutOfBoundsException, and the catch falls back to
     * redrawing the whole list.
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
    /**
     * Returns the channel field of the item; a position outside the list throws.
     */
    public String getItemChanel(int position) {
        return mList.get(position).channel;
    }

    public List<Channel> getItems() {
        return mList;
    }

    public class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Drawable placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
        private TextView topic,speakers,numSpeakers, txtP,numMembers;

        private ImageView pic1, pic2;
        private RelativeLayout pn_invite,pnah;

        public MyHolder(View itemView) {
            super(itemView);
            topic = itemView.findViewById(R.id.topic);
            speakers= itemView.findViewById(R.id.speakers);
            numSpeakers = itemView.findViewById(R.id.num_speakers);
            txtP = itemView.findViewById(R.id.txtP);
            numMembers = itemView.findViewById(R.id.num_members);
            pic1= itemView.findViewById(R.id.pic1);
            pic2= itemView.findViewById(R.id.pic2);
            pn_invite = itemView.findViewById(R.id.pn_invite);
            pnah = itemView.findViewById(R.id.pnah);
            // Clipping to the shared outline rounds the card's content as well as its shadow, and
            // the V.dp(2) elevation draws that shadow.
            itemView.setOutlineProvider(roundedCornersOutline);
            itemView.setClipToOutline(true);
            itemView.setElevation(V.dp(2));

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // The tap is ignored while the list is empty or the position is unknown. Otherwise it
            // joins the channel at the holder's current adapter position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (mList.size() > 0) {
                ((MainActivity) mFragment.getActivity()).joinChannel(mList.get(getAdapterPosition()));
            }
        }
    }
}
