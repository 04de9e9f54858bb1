/*
 * Lists events in a RecyclerView; each row shows the name, the formatted start time, the host
 * names with the description, and a nested horizontal list of hosts. onBindViewHolder fills the
 * row and gives each nested RecyclerView a new adpt_events_user adapter over that event's hosts.
 * MyHolder's click handler calls onShowPrev with the event's name, url, time_start and position.
 * That method builds a dialog with share, copy-link, add-to-calendar and close actions, and each
 * action dismisses it. Add-to-calendar either shows a toast or hands the event_id to itemListener,
 * depending on the url's host.
 */
package me.brasavel.houseclub.api.model;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.utils.AndroidUtilities;

public class adpt_events extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Events> mList;
    /**
     * Holds the hosts list of the row bound most recently and is replaced on every bind.
     */
    private List<User> mData =new ArrayList<>();
    /**
     * mContext, mFragment and itemListener belong to each instance; its constructor sets them.
     */
    private Context mContext;
    private Fragment mFragment;
    private Drawable placeholder;

    private LayoutInflater inflater;
    private LayoutInflater mLayoutInflater;
    private View customView;
    private AsyncTaskCompleteListener itemListener;

    /**
     * A null context leaves mList, the inflater, the placeholder and itemListener null.
     */
    public adpt_events(Context mContext, Fragment frag, List<Events> mList,AsyncTaskCompleteListener listener) {
        if (mContext != null) {
            this.mContext = mContext;
            this.mFragment = frag;
            this.mList = mList;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            placeholder = new ColorDrawable(this.mContext.getResources().getColor(R.color.grey));
            Log.e("onBindViewHolder", " - " + this.mList.size());
            this.itemListener = listener;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.events_row, parent, false);
        MyHolder holder = new MyHolder(view);
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position < mList.size()) {
            Log.e("onBindViewHolder", " - " + mList.get(position).description);
            MyHolder v = (MyHolder) holder;
            // An empty name or time_start leaves that TextView empty.
            v.title.setText("");
            v.data.setText("");
            if(!TextUtils.isEmpty(mList.get(position).name)) {
                v.title.setText(mList.get(position).name);

            }
            if(!TextUtils.isEmpty(mList.get(position).time_start)) {

                // time_start is passed unchanged to getNewsDetailsDateTime, and the text it
                // returns is shown as it is.
                String dateAft = AndroidUtilities.getNewsDetailsDateTime(mList.get(position).time_start);
                Log.e("onBindViewHolder", " date_after "+dateAft);
                v.data.setText(dateAft);

            }
            // Joins the names of at most the first 20 hosts with " , ". Null names are skipped and
            // add no separator.
            StringBuilder nameHosts = new StringBuilder();
            // hosts is read with no null check, so every event needs a host list, even an empty
            // one.
            for (int i = 0; i < Math.min(20, mList.get(position).hosts.size()); i++) {
                if(mList.get(position).hosts.get(i).name!=null){

                    nameHosts.append(mList.get(position).hosts.get(i).name);
                    nameHosts.append(" , ");
                }
                // After the last host this removes the comma appended last. For example, "Ann" and
                // "Bob" give "Ann , Bob  ".
                if (i == Math.min(20, mList.get(position).hosts.size()) - 1 && nameHosts.length() > 1 && nameHosts.lastIndexOf(",") >= 0) {
                    // If the last host's name is null, the comma after the previous name is still
                    // removed: "Ann" followed by a null name gives "Ann  ".
                    nameHosts.deleteCharAt(nameHosts.lastIndexOf(","));
                }

                // This text is set on every pass and replaced after the loop, once the description
                // is added.
                v.users.setText(nameHosts.toString());

            }
            // The dash is added even with no hosts, so an empty host list gives " — " followed by
            // the description.
            nameHosts.append(" — ");
            // A null description appends nothing.
            nameHosts.append(mList.get(position).description != null ? mList.get(position).description : "");
            v.users.setText(nameHosts.toString());
            // Every bind makes a new horizontal layout manager and a new adapter, so the nested
            // list never keeps the previous event's hosts.
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            v.rnu.setLayoutManager(layoutManager);
            v.rnu.setItemAnimator(new DefaultItemAnimator());
            v.rnu.getItemAnimator().setChangeDuration(1000);
            v.rnu.setLayoutManager(layoutManager);
            mData= mList.get(position).hosts;


            adpt_events_user adapter = new adpt_events_user(mContext,mData);
            v.rnu.setAdapter(adapter);
            v.rnu.setVisibility(View.VISIBLE);


        }

    }


    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;

    }


    public class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView from;
        public TextView title;
        public TextView data;
        public TextView users;

        public RecyclerView rnu;

        public MyHolder(View itemView) {
            super(itemView);

            users = itemView.findViewById(R.id.users);
            rnu = itemView.findViewById(R.id.rnu);
            data = itemView.findViewById(R.id.data);

            title = itemView.findViewById(R.id.title);
            from= itemView.findViewById(R.id.from);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap while the row has no adapter position, such as during removal, is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

           onShowPrev(mList.get(getAdapterPosition()).name,mList.get(getAdapterPosition()).url,mList.get(getAdapterPosition()).time_start, getAdapterPosition());
        }


    }
    public List<Events> getItems() {
        return mList;
    }

    /**
     * Builds and shows a full-width dialog anchored at the bottom for the event at pos. It shows
     * the first host's name and photo, the formatted start time and the event name. url feeds the
     * share, copy and host check, and pos selects the event whose event_id goes to itemListener.
     */
    public void onShowPrev(String name, String url, String timed,int pos) {
        String hostName =null;
        String photoUrl =null;
        // Only the first host is read. If its name is null, hostName and photoUrl stay null and the
        // placeholder is shown.
        for (int i = 0; i < Math.min(1, mList.get(pos).hosts.size()); i++) {
            if(mList.get(pos).hosts.get(i).name!=null){
                hostName = mList.get(pos).hosts.get(i).name;
                photoUrl = mList.get(pos).hosts.get(i).photoUrl;
            }
        }

        AndroidUtilities.checkDisplaySize();
       final Dialog mDialogN2 = new Dialog(mContext, R.style.DialogSlideAnim);
        mDialogN2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogN2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialogN2.setContentView(R.layout.dialog_events_show);
        mDialogN2.setCancelable(true);
        mDialogN2.setCanceledOnTouchOutside(true);
        if(mDialogN2.isShowing()){
            return;
        }
        TextView DateEvents = mDialogN2.findViewById(R.id.DateEvents);
        TextView EventsEdit = mDialogN2.findViewById(R.id.EventsEdit);
        TextView nameEvent = mDialogN2.findViewById(R.id.nameEvent);
        TextView Description= mDialogN2.findViewById(R.id.Description);
        ImageView photo = mDialogN2.findViewById(R.id.photo);
        // An empty or null host name leaves nameEvent with the text from its layout.
        if (!TextUtils.isEmpty(hostName)) {
        nameEvent.setText(hostName);

        }
        if (photoUrl!= null) {
            Drawable placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
            ViewImageLoader.load(photo, placeholder,photoUrl);

        } else {
            Drawable placeholder = new ColorDrawable(mContext.getResources().getColor(R.color.grey));
            photo.setImageDrawable(placeholder);

        }
        EventsEdit.setText(mContext.getString(R.string.EventAddToCal));

        DateEvents.setText(AndroidUtilities.getNewsDetailsDateTime(timed));
        // The Description view shows the event name passed in, not the event's description field.
        Description.setText(name);
        //---------share----------
        ImageButton share = mDialogN2.findViewById(R.id.share);
        ImageButton shareTwitter = mDialogN2.findViewById(R.id.shar_twwiter);
        ImageButton copyLink = mDialogN2.findViewById(R.id.copyLink);
        RelativeLayout linePn = mDialogN2.findViewById(R.id.linePn);

        shareTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is the textSharet string, two spaces, then url; string
                // concatenation writes a null url as "null".
                AndroidUtilities.shareTwitter(mContext.getString(R.string.textSharet)+"  "+url,mContext);
                // Calling hide then dismiss closes the dialog, and every action below ends the
                // same way.
                mDialogN2.hide();
                mDialogN2.dismiss();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from building or starting the chooser is caught and ignored, so
                // the dialog still closes.
                try {
                    Intent intent_s = new Intent(Intent.ACTION_SEND);
                    intent_s.setType("text/plain");
                    intent_s.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
                    intent_s.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.textSharet)+"  "+url);
                    mContext.startActivity(Intent.createChooser(intent_s, mContext.getString(R.string.shardeVia)));
                } catch (Exception e) {
                }
                mDialogN2.hide();
                mDialogN2.dismiss();
            }
        });

        copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // Without a clipboard service this returns early and the dialog stays open.
                if (cm == null) {
                    return;
                }
                // A null url copies nothing but still closes the dialog.
                if (url!= null){
                    // The link is copied as a URI clip labelled "URI".
                    ClipData clipData = ClipData.newUri(mContext.getContentResolver(), "URI", Uri.parse(url));
                    cm.setPrimaryClip(clipData);
                }

                mDialogN2.hide();
                mDialogN2.dismiss();
            }
        });

        EventsEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null url, or one without a host or path segment, counts as another host.
                Uri link = Uri.parse(url != null ? url : "");
                List<String> path = link.getPathSegments();
                String last = path.isEmpty() ? null : path.get(path.size() - 1);
                final String host = link.getHost();
                Log.d("host_domain", "" + host);
                // Only an exact match with the fixed host shows the event_not_started toast. Any
                // other host, including a null one, sends event_id as text to itemListener with
                // the fixed code 3232.
                if("pubhouse.club".equals(host)){

                    Toast.makeText(mContext, R.string.event_not_started, Toast.LENGTH_SHORT).show();

                }else {
                    // event_id is read from mList at pos when the button is tapped, so the list
                    // must still hold that position then.
                    itemListener.onTaskCompleted(String.valueOf(mList.get(pos).event_id), 3232);

                }

                mDialogN2.hide();
                mDialogN2.dismiss();
            }
        });
        // Tapping linePn only closes the dialog.
        linePn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mDialogN2.hide();
                mDialogN2.dismiss();
            }
        });


        Window mWindow = mDialogN2.getWindow();
        // The dialog window takes the full width and the height of its content, and is anchored to
        // the bottom of the screen.
        mWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setGravity(Gravity.BOTTOM);
        if(!mDialogN2.isShowing()){
            mDialogN2.show();
        }
    }
}
