/*
 * Lists friends as rows showing a name, an @username, a photo and an activity label. Each row also
 * has follow toggles and an addRoom action that creates and joins a channel with the selected user
 * ids. cod_request changes the behaviour: 22 hides followBtnOut and shows addRoom for users whose
 * last_active_minutes is zero or less, and 44 makes followBtnOut also post a Bundle to the default
 * EventBus. The toggles add or remove user ids in the shared selection list at indexList and
 * report the id to the static mAsynclistener, each with its own code. mContext must be a
 * MainActivity, because a successful channel creation calls joinChannel on it.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.MainActivity;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.api.methods.CreatChanel;
import me.brasavel.houseclub.api.methods.NotificationCenter;
import me.brasavel.houseclub.fragments.EventsFragment;
import me.brasavel.houseclub.fragments.ProfileFragment;
import me.brasavel.houseclub.utils.AndroidUtilities;

import org.greenrobot.eventbus.EventBus;

public class adpt_friends_list extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static Fragment mFragment;
    private static Context mContext;
    private Drawable placeholder;
    private View customView;
    private LayoutInflater inflater;
    /**
     * Selected user ids. followBtnOut inserts at indexList and then increments it; removeIndexList
     * decrements it once for each match it removes.
     */
    private List<Integer> list = new ArrayList<>();
    private List<FullUser> mList;
    private LayoutInflater mLayoutInflater;
    private int indexList =0;
    /**
     * Static, so the listener from the most recently constructed adapter receives reports from
     * every instance.
     */
    private static AsyncTaskCompleteListener mAsynclistener;
    private int cod_request =0;
    /**
     * Fields are set only for a non-null context. The listener may be null, and each report checks
     * for that.
     */
    public adpt_friends_list(Context mContext, Fragment fragm, List<FullUser> mList,AsyncTaskCompleteListener mAsynclistener,int cod_request) {
        if (mContext != null) {
            this.mContext = mContext;
            this.mFragment = fragm;
            this.mList = mList;
            this.cod_request= cod_request;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mAsynclistener= mAsynclistener;
            placeholder = new ColorDrawable(this.mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + this.mList.size());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = mLayoutInflater.inflate(R.layout.friends_list_row, parent, false);
        MyHolder cardView = new MyHolder(view);

        return cardView ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        System.out.println("result 8888 it:"+mList);
        if (mList.size() > position) {

            MyHolder myViewHolder = (MyHolder) holder;
            myViewHolder.name.setText(mList.get(position).name);
            Log.e("onBindViewHolder", "o - "+mList.get(position).name+" 0- "+mList.size());
                // Only mode 22 hides followBtnOut. In other modes its visibility stays as the
                // layout or an earlier click left it.
                if(cod_request ==22)
            myViewHolder.followBtnOut.setVisibility(View.GONE);
            // A value above zero shows the formatted time since last activity and hides addRoom.
            // Zero or less is shown as "on", with addRoom shown only in mode 22.
            if(mList.get(position).last_active_minutes >0){
                myViewHolder.online_e.setText(AndroidUtilities.formatTime(mList.get(position).last_active_minutes));
                myViewHolder.addRoom.setVisibility(View.GONE);
            }else{
                if(cod_request ==22)
                    myViewHolder.addRoom.setVisibility(View.VISIBLE);
                else myViewHolder.addRoom.setVisibility(View.GONE);
                myViewHolder.online_e.setText("on");
            }


            // The username goes into the bio view with an "@" prefix, so "user1" shows "@user1".
            // An empty or null username hides the view.
            if(TextUtils.isEmpty(mList.get(position).username)){
                myViewHolder.bio.setVisibility(View.GONE);
            }else{
                myViewHolder.bio.setVisibility(View.VISIBLE);
                myViewHolder.bio.setText("@"+ mList.get(position).username);
            }


            // Only a null URL uses the shared placeholder. An empty string is still passed to the
            // loader.
            if(mList.get(position).photoUrl != null){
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




    public class MyHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView name,bio,addRoom,online_e;
        public ImageView photo;
      public ImageView followBtn;
      public ImageView followBtnOut;


        public MyHolder(View itemView) {
            super(itemView);
            this.addRoom =  itemView.findViewById(R.id.addRoom);
            this.online_e = itemView.findViewById(R.id.online_e);
            this.name = itemView.findViewById(R.id.name);
            this.bio = itemView.findViewById(R.id.bio);
            this.followBtn = itemView.findViewById(R.id.follow_btn_i);
            this.followBtnOut = itemView.findViewById(R.id.follow_btn_o);
            this.photo = itemView.findViewById(R.id.photo);

            // Only the photo opens the profile; taps elsewhere on the row do not.
            this.photo.setOnClickListener(this);

            // Inserts this row's id at indexList, then creates a channel with every id in the
            // list. On success the list is emptied and indexList returns to 0; on an error this
            // row's id leaves the list again.
            addRoom .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id is captured now so the success callback still notifies this user even
                    // if rows move before it returns.
                    final int userId = mList.get(getAdapterPosition()).userId;

                    // The id is inserted at indexList without incrementing it. For example, with
                    // list [5, 7], indexList 2 and id 9, the list becomes [5, 7, 9]. An error then
                    // calls remove(2), which takes the 9 back out.
                    list.add(indexList, mList.get(getAdapterPosition()).userId);
                    // Sends the whole selection list to CreatChanel, with a progress display tied
                    // to mContext. exec starts the request and the Callback receives the Channel.
                    new CreatChanel(list,"",true, false).wrapProgress(mContext).setCallback(new Callback<Channel>() {
                        @Override
                        public void onSuccess(Channel res) {

                          // A null result leaves both the list and indexList as they are.
                          if(res != null){
                              new NotificationCenter(userId,3,mContext,res.channel,4,null);

                            ((MainActivity) mContext).joinChannel(res);
                            list.clear();
                            indexList = 0;
                            }}
                        @Override
                        public void onError(ErrorResponse error) {
                            // indexList is an int, so this removes by index. It removes the id
                            // inserted above only while indexList has not changed in the meantime.
                            list.remove(indexList);
                            error.showToast(mContext);
                        }
                    }).exec();
                }
            });

            followBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unfollow path: swaps the buttons, removes every copy of this id from the
                    // selection, then reports with code 346777.
                    view.setVisibility(View.GONE);
                    followBtnOut.setVisibility(View.VISIBLE);
                        removeIndexList(String.valueOf(mList.get(getAdapterPosition()).userId));
                    Log.e("GetSuggestUsers", "o - "+list.size());
                    if(mAsynclistener!= null)
                        mAsynclistener.onTaskCompleted(String.valueOf(mList.get(getAdapterPosition()).userId),346777);
                 }
            });

            followBtnOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                    followBtn.setVisibility(View.VISIBLE);
                        // Ids are inserted at indexList, which then advances, so selections stay
                        // in tap order, e.g. taps on 4 then 6 give [4, 6].
                        list.add(indexList, mList.get(getAdapterPosition()).userId);
                            indexList = indexList+1;
                    // In mode 44 the selection is also posted on the default EventBus as a Bundle
                    // carrying the EventsFragment class name as label, plus the id and the name.
                    if(cod_request == 44){
                        Bundle b = new Bundle();
                        b.putString("label", EventsFragment.class.getName());
                        b.putInt("id", mList.get(getAdapterPosition()).userId);
                        b.putString("name", mList.get(getAdapterPosition()).name);
                        EventBus.getDefault().post(b);


                    }

                    Log.e("GetSuggestUsers", "o - "+list.size());
                    // Reports the follow with code 34677, a different code from the unfollow
                    // report.
                    if(mAsynclistener!= null)
                    mAsynclistener.onTaskCompleted(String.valueOf(mList.get(getAdapterPosition()).userId),34677);
                }
            });

        }

        @Override
        public void onClick(View v) {
            // Opens the profile of the user in this row, passing the user id as "id".
            Bundle b = new Bundle();
            b.putInt("id", mList.get(getAdapterPosition()).userId);

            Nav.go(mFragment.getActivity(), ProfileFragment.class, b);
        }



    }

    public List<FullUser> getItems() {
        return this.mList;
    }

    // Removes the given user id from the selection list
    private void removeIndexList(String userId) {
        // Ids are compared as strings. Stepping i back after a removal keeps neighbouring
        // duplicates from being skipped. For example, [3, 3, 8] with "3" ends as [8], and
        // indexList drops by 2.
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(list.get(i)).equals(userId)) {
                list.remove(i);
                indexList = indexList - 1;
                i--;
            }
        }
        Log.e("GetSuggestUsers", "o - "+list.size());
    }

}
