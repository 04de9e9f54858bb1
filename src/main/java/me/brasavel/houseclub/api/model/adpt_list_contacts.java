/*
 * Lists phone contacts, each with a letter avatar and an accept button that sends that contact an
 * invite message and then removes the row. onCreateViewHolder inflates contacts_row into a
 * MyHolder. onBindViewHolder sets the name, shows accept again and draws the avatar. The accept
 * click builds the message from string resources, the app name and a store link, hands it to
 * AndroidUtilities.sendWhatsappMessage with the phone number, and calls removeListItem on the
 * current position.
 */
package me.brasavel.houseclub.api.model;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.utils.AndroidUtilities;

public class adpt_list_contacts extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static Fragment mFragment;
    private static Context mContext;
    private Drawable placeholder;
    private View customView;
    private LayoutInflater inflater;
    private List<Integer> list = new ArrayList<>();
    private List<dataPoplesPhone> mList;
    private LayoutInflater mLayoutInflater;
    private int indexList =0;
    private static AsyncTaskCompleteListener mAsynclistener;
    private int cod_request =0;
    private Channel channel;
    /**
     * Only the context and the list are set. With a null context both stay null and getItemCount
     * returns 0.
     */
    public adpt_list_contacts(Context mContext, List<dataPoplesPhone> mList) {
        if (mContext != null) {
            this.mContext = mContext;
            this.mList = mList;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(this.mContext.getResources().getColor(R.color.grey));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = mLayoutInflater.inflate(R.layout.contacts_row, parent, false);
        MyHolder cardView = new MyHolder(view);

        return cardView ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        System.out.println("result 8888 it:"+mList);
        if (mList.size() > position) {

            MyHolder myViewHolder = (MyHolder) holder;
            myViewHolder.name.setText(mList.get(position).UserName);
            // The click handler hides accept, so each bind shows it again for the recycled holder.
            myViewHolder.accept.setVisibility(View.VISIBLE);

            ColorGenerator generator = ColorGenerator.MATERIAL;
            String title = mList.get(position).UserName;
            // Letter avatar from the first character of the contact name
            if (title.length() > 0) {
                // An empty name skips the avatar, so a recycled view keeps its previous image.
                char firstChar = title.charAt(0);
                // Builds a rectangular drawable with default settings: the first letter on the
                // grey resource colour.
                TextDrawable d = TextDrawable.builder()
                        .beginConfig()

                        .endConfig()
                        .buildRect(String.valueOf(firstChar), mContext.getResources().getColor(R.color.grey));
                myViewHolder.photo.setImageDrawable(d);
            }


        }
    }

    /**
     * Removes the row and animates just that removal. An index the list rejects, such as -1 from
     * getAdapterPosition on a row already leaving, falls back to a full refresh instead of
     * throwing.
     */
    public void removeListItem(int position) {
        try {
            mList.remove(position);
            notifyItemRemoved(position);
        } catch (IndexOutOfBoundsException exception) {
            notifyDataSetChanged();
            exception.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if(mList!= null)
            return this.mList.size();
        else return 0;
    }




    /**
     * Keeps the name, photo and accept views. Only the accept button has a click handler.
     */
    public class MyHolder extends RecyclerView.ViewHolder
    {
        public TextView name;
        public Button accepted;
        public ImageView photo;
      public Button accept;


        public MyHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            accept = itemView.findViewById(R.id.accept);
            photo = itemView.findViewById(R.id.photo);


            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button hides at once. A contact with a null phone number loses only the
                    // button and keeps its row.
                    accept.setVisibility(View.GONE);
                      if(mList.get(getAdapterPosition()).phoneNumber != null)
                    {
                        // The message is sent only when both number and name are non-null. With a
                        // number but no name, the row is still removed without sending.
                        if(mList.get(getAdapterPosition()).phoneNumber != null && mList.get(getAdapterPosition()).UserName != null)
                    {
                        // Message text: textContats003 formatted with the contact name, then the
                        // app name and textContats004, each separated by a space, followed by two
                        // spaces before the store link is appended.
                        String content = mContext.getString(R.string.textContats003, mList.get(getAdapterPosition()).UserName)+" "+mContext.getString(R.string.app_name)+" "+ mContext.getString(R.string.textContats004)+"  ";
                        String clhUrl = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
                        Uri uri = Uri.parse(clhUrl);
                        content = content + uri;

                        AndroidUtilities.sendWhatsappMessage(mList.get(getAdapterPosition()).phoneNumber, content, mContext);
                    }
                          // Removes the entry at the row's current adapter position, which keeps
                          // the list and the displayed rows aligned.
                          removeListItem(getAdapterPosition());
                    }
                }
            });


        }



    }

    /**
     * Returns the adapter's list object itself, which removeListItem also changes.
     */
    public List<dataPoplesPhone> getItems() {
        return this.mList;
    }

    private void removeIndexList(String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(name)) {
                list.remove(i);
                indexList = indexList - 1;
            }
        }
        Log.e("GetSuggestUsers", "o - "+list.size());
    }

}
