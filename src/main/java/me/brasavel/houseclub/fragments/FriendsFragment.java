/*
 * Shows the users returned by GetFriends in a vertical list and, when opened with code 33, lets
 * the user pick some of them and create a channel with them. onAttach reads the "codi" argument
 * before the view is built, and onCreateContentView uses it to choose the title and whether the
 * selection panel and online label show. The fragment is handed to the list adapter, and its
 * onTaskCompleted adds or removes user ids in the selection list. createChannel later sends that
 * list with the channel settings read from the arguments.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.appkit.api.SimpleCallback;
import me.brasavel.houseclub.MainActivity;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.api.methods.CreatChanel;
import me.brasavel.houseclub.api.methods.GetFriends;
import me.brasavel.houseclub.api.model.Channel;
import me.brasavel.houseclub.api.model.Clubs;
import me.brasavel.houseclub.api.model.FullUser;
import me.brasavel.houseclub.api.model.adpt_friends_list;

import org.greenrobot.eventbus.EventBus;

public class FriendsFragment extends BaseToolbarFragment implements AsyncTaskCompleteListener {
protected RecyclerView mRecyclerView;
/**
 * Static, so every instance shares it; each successful GetFriends response replaces it.
 */
protected static List<FullUser> data = new ArrayList<>();
protected static List<Clubs> mList = new ArrayList<>();
private int codAdapter = 0;
private EditText search;
private int cod_call = 0;
private String topic_chanel = null;//nom del canal
private boolean is_private, is_social_mode;//dades per fer el canal grup
/**
 * Selected user ids, in the order they were picked; indexList moves with it and always equals its
 * size.
 */
private List<Integer> list = new ArrayList<>();
private int indexList = 0;
private LinearLayout pn_001;
private Button letsGo;
private TextView textOnline, Peoples;
private InterstitialAd mInterstitialAd;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// getArguments() must not be null here; a missing "codi" gives 0, which matches no case
		// below, so no title is set.
		cod_call = getArguments().getInt("codi");
	}
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
View view=inflater.inflate(R.layout.friends, container, false);
pn_001 = view.findViewById(R.id.pn_001);
letsGo= view.findViewById(R.id.letsGo);
	letsGo.setOnClickListener(this::createChannel);
	textOnline = view.findViewById(R.id.textOnline);

search=view.findViewById(R.id.first_name_input);
switch (cod_call){
    case 44:{
        textOnline.setVisibility(View.GONE);
        pn_001.setVisibility(View.GONE);
        setTitle(getString(R.string.textMyEventsMyBack));
    }break;
    case 33:{
        textOnline.setVisibility(View.VISIBLE);
        pn_001.setVisibility(View.VISIBLE);
        setTitle(getString(R.string.FriendsText));
        // Only mode 33 reads the channel settings; in the other modes topic_chanel stays null, so
        // createChannel never sends a request.
        is_private = getArguments().getBoolean("is_private");
        is_social_mode = getArguments().getBoolean("is_social_mode");
        topic_chanel = getArguments().getString("topic_chanel");
    }break;
    case 22:{
        textOnline.setVisibility(View.GONE);
        pn_001.setVisibility(View.GONE);
        setTitle(getString(R.string.FriendsTextOnline));
    }break;
}
mRecyclerView=view.findViewById(R.id.rn);

search.addTextChangedListener(searchWatcher);
LinearLayoutManager llm = new LinearLayoutManager(getActivity());
llm.setOrientation(LinearLayoutManager.VERTICAL);
mRecyclerView.setLayoutManager(llm);
mRecyclerView.setItemAnimator(new DefaultItemAnimator());
mRecyclerView.getItemAnimator().setChangeDuration(1000);
mRecyclerView.setLayoutManager(llm);

// The request completes later; each success builds a new adapter over the fresh data and only then
// makes the list visible.
new GetFriends().setCallback(new SimpleCallback<GetFriends.Response>(this) {
	@Override
	public void onSuccess(GetFriends.Response response) {
		Log.e("onTextChanged", "o - " + response.users + " 0- " + response.users.size());
		data= response.users;
		adpt_friends_list adapter = new adpt_friends_list(getActivity(), FriendsFragment.this,data, FriendsFragment.this,cod_call);
		mRecyclerView.setAdapter(adapter);
		mRecyclerView.setVisibility(View.VISIBLE);
	}
}).exec();

return view;
}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onToolbarNavigationClick(){
		Log.e("onBackPressed", "onToolbarNavigationClick " );
		// The Bundle is posted on EventBus with code 34 before going back, so the events screen
		// gets it while this fragment is still on the stack.
		Bundle b = new Bundle();
		b.putString("label", EventsFragment.class.getName());
		b.putInt("cod", 34);
		EventBus.getDefault().post(b);
		getActivity().onBackPressed();
	}

	private final TextWatcher searchWatcher = new TextWatcher(){

	public void afterTextChanged(Editable s){

	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	public void onTextChanged(CharSequence s, int start, int before, int count){
		if(!search.getText().toString().equals("")) {
			switch (codAdapter) {
				case 0: {

				}
			}
		}
	}

};

	@Override
	public void onTaskCompleted(String result, int code) {
		// Code 34677 adds the id in result to the selection and 346777 removes it; a null result
		// or non-positive code is ignored.
		if(result!=null && code>0) {
			if(code==34677){
				// Inserting at indexList appends only while indexList equals the list size.
				// Selecting 5 and then 9 gives [5, 9] with indexList 2; an id sent twice is stored
				// twice.
				list.add(indexList,Integer.valueOf(result));
				indexList++;
				Log.e("GetSuggestUsers", "o - " + list.size());
			}
			if(code==346777){
				removeIndexList(Integer.valueOf(result));
			}

		}
	}
	private void removeIndexList(int user_id){
		for (int index=0;index<list.size();index++){
			// The Integer is unboxed, so ids are compared by value.
			if(list.get(index)==user_id){
				list.remove(index);
				indexList--;
				// Stepping back rechecks the element that shifted into the freed slot. Removing 5
				// from [5, 5, 9] deletes both copies and leaves [9] with indexList 1.
				index--;
			}
		}
		Log.e("GetSuggestUsers", "o - " + list.size());
	}
	private void createChannel(View view) {
		Log.e("GetSuggestUsers", "o - " + topic_chanel+" list "+list.size()+" is_private "+is_private);
		for (int index=0;index<list.size();index++){
			Log.e("GetSuggestUsers", "o - " + list.get(index));
		}
		// A channel needs a topic and at least one selected user.
		if(topic_chanel!=null&&list.size()>0) {
			new CreatChanel(list, topic_chanel, is_private, is_social_mode).wrapProgress(getActivity()).setCallback(new Callback<Channel>() {
				@Override
				public void onSuccess(Channel result) {
					if (result != null) {
						((MainActivity) getActivity()).joinChannel(result);
						// The cast requires the host activity to be MainActivity; a null result
						// leaves the user on this screen.
						Nav.goClearingStack(getActivity(), NewHome.class, null);
					}
				}
				@Override
				public void onError(ErrorResponse error) {
					error.showToast(getActivity());
					// After the error toast, the back stack is still cleared to NewHome, just as
					// on success.
					Nav.goClearingStack(getActivity(), NewHome.class, null);
				}
			}).exec();
		}
	}
}
