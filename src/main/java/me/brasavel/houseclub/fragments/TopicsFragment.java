/*
 * Loads the list of interest topics and shows them in a vertical RecyclerView. loadData runs on
 * attach and again from onRefresh. doLoadData hands the activity and this listener to
 * get_data_topics, and the raw JSON text comes back through onTaskCompleted. There the response's
 * "topics" array is parsed into AllTopics entries, each with its own list of SubTopics. A new
 * adapter is then set, and dataLoaded ends the loading state.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.api.get_data_topics;
import me.brasavel.houseclub.api.model.AllTopics;
import me.brasavel.houseclub.api.model.SubTopics;
import me.brasavel.houseclub.api.model.adpt_topics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicsFragment extends LoaderFragment implements AsyncTaskCompleteListener {

    protected RecyclerView mRecyclerView;
    /**
     * Static, so the parsed list is shared by every instance of this fragment and outlives each
     * one; every completed load clears it before refilling it.
     */
    protected static List<AllTopics> mList = new ArrayList<AllTopics>();
    private EditText search;
    private int codAdapter=0;
    private TextView Clubs, Peoples;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        loadData();
        setTitle(getActivity().getString(R.string.textInterests));
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View v=inflater.inflate(R.layout.topics, parent, false);
        mRecyclerView = v.findViewById(R.id.rn);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Item change animations run for 1000 ms.
        mRecyclerView.getItemAnimator().setChangeDuration(1000);
        mRecyclerView.setLayoutManager(mLayoutManager);

        return v;
    }



    @Override
    protected void doLoadData(){
        get_data_topics.onRun(getActivity(), this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Keeps the toolbar flat; onConfigurationChanged sets this again after a configuration
        // change.
        getToolbar().setElevation(0f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getToolbar().setElevation(0f);
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onTaskCompleted(String result, int tarea) {
        // Only results tagged 823774 are handled; any other task code passed to this listener is
        // ignored.
        if (tarea==823774){
            // A failed request gives a null result: the loader only leaves its loading state.
            if (result == null) { dataLoaded(); return; }
            try{
                // Clearing first makes a reload replace the old topics instead of appending
                // duplicates.
                mList.clear();
                JSONObject json=new JSONObject(result);
                JSONArray topics=json.getJSONArray("topics");
                Log.i("onTaskCompleted", "-> topics"+topics);

                // Example: {"topics":[{"id":1,"title":"A","abbreviated_title":"a","topics":[]}]}
                // yields one AllTopics with id 1 and title "A". The empty inner array skips the
                // sub-topic loop, so no SubTopics list is built for it.
                for (int i=0;i<topics.length();i++) {
                    JSONObject message = topics.getJSONObject(i);
                    AllTopics topi = new AllTopics();
                    Log.i("onTaskCompleted", "-> title"+message.getString("title"));

                    if (message.getString("title")!=null) {
                            topi.title = message.getString("title");
                            topi.id = message.getInt("id");
                            topi.abbreviated_title= message.getString("abbreviated_title");

                        if (message.getJSONArray("topics").length()>0){
                            JSONArray topicsj=message.getJSONArray("topics");
                            topi.topics=new ArrayList<>();
                            for (int k=0; k<topicsj.length();k++){
                                SubTopics subtopi=new SubTopics();
                                JSONObject subTopicJson = topicsj.getJSONObject(k);
                                subtopi.title=subTopicJson.getString("title");
                                subtopi.id=subTopicJson.getInt("id");
                                subtopi.abbreviated_title= subTopicJson.getString("abbreviated_title");
                                topi.topics.add(subtopi);
                            }
                        }

                    }

                    mList.add(topi);
                }
            }catch (JSONException e) {
                // A missing or mistyped field throws out of the loop. Entries added before it stay
                // in mList and are still shown below, while the entry being built and all later
                // ones are dropped.
                e.printStackTrace();
            }

            // A new adapter is built on every load, over the shared static list.
            adpt_topics adapter = new adpt_topics(getActivity(), this, mList, this);
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setVisibility(View.VISIBLE);
            dataLoaded();
        }
    }

}
