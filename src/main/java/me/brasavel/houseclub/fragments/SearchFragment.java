/*
 * Search screen with two tabs, people and clubs, that share one RecyclerView. codAdapter holds the
 * active tab and decides which search the text watcher runs. When the view is created, an initial
 * user list is fetched and the SIM country code is mapped to a country name read from an asset
 * file. Tab clicks then load users or clubs using that country name, while typing searches with
 * the typed text. onStart resets the people tab, wires the tab listeners and sets up the Appodeal
 * banner. Results are kept in the static lists data and mList and given to a new adapter on every
 * update.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;
import com.explorestack.consent.Consent;
import com.explorestack.consent.ConsentManager;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.brasavel.appkit.api.SimpleCallback;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.methods.GetClubs;
import me.brasavel.houseclub.api.methods.GetUsers;
import me.brasavel.houseclub.api.model.Clubs;
import me.brasavel.houseclub.api.model.FullUser;
import me.brasavel.houseclub.api.model.adpt_clubs;
import me.brasavel.houseclub.api.model.adpt_explorer_list;
import me.brasavel.houseclub.domain.ApplicationLoader;

public class SearchFragment extends BaseToolbarFragment{
	private EditText search;
	/**
	 * Static, so the last results are shared by every instance of this class and outlive any one
	 * fragment.
	 */
	protected static List<FullUser> data = new ArrayList<>();
	protected static List<Clubs> mList = new ArrayList<>();
	private TextView Clubs, Peoples;
	/**
	 * 0 means the people tab, 1 the clubs tab; set by the tab clicks and reset to 0 in onStart.
	 */
	private int codAdapter = 0;
	/**
	 * Stays null unless the SIM country is found in the asset map; it is passed as the query on
	 * tab clicks.
	 */
	private String countryName = null;
			/**
			 * Upper-cased SIM country code, or null when no telephony service is available or the
			 * lookup throws.
			 */
			private String country;
			private InterstitialAd mInterstitialAd;
	private BannerView bannerView;
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		setTitle("");
	}
	protected RecyclerView mRecyclerView;
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.search, container, false);
		Clubs = view.findViewById(R.id.Clubs);
		Peoples = view.findViewById(R.id.Peoples);
		search = view.findViewById(R.id.first_name_input);
		mRecyclerView = view.findViewById(R.id.rn);
		bannerView = view.findViewById(R.id.appodeal_banner_view);
		search.addTextChangedListener(textWatcher);
		LinearLayoutManager llmManager = new LinearLayoutManager(getActivity());
		llmManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(llmManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		// Change animations on the list last 1000 ms.
		mRecyclerView.getItemAnimator().setChangeDuration(1000);
		mRecyclerView.setLayoutManager(llmManager);
		// The first people list is loaded with a fixed query before the user has typed anything.
		new GetUsers("Alex")
		.setCallback(new SimpleCallback<GetUsers.Response>(this){
			@Override
			public void onSuccess(GetUsers.Response res){
				Log.e("onTextChanged","o - "+res.users+" 0- "+res.users.size());
				data = res.users;
				adpt_explorer_list mAd = new adpt_explorer_list(getActivity(), SearchFragment.this, data);
				mRecyclerView.setAdapter(mAd);
				mRecyclerView.setVisibility(View.VISIBLE);
			}
		})
		.exec();
		country = null;

        try {
            TelephonyManager tm = (TelephonyManager) ApplicationLoader.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Upper-casing makes the code match the map keys case for case, e.g. "de" becomes
                // "DE".
                country = tm.getSimCountryIso().toUpperCase();
            }
        } catch (Exception e) {
            Log.e("tmessages", "" + e);
        }
		// countries.txt lines are ';'-separated; the second field maps to the third
		HashMap<String, String> countriesArray = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open("countries.txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] args = line.split(";");
                // A line with fewer than three fields throws, which ends the loop in the catch
                // below; pairs read before that line are kept. A repeated key keeps the value from
                // its last line.
                countriesArray.put(args[1], args[2]);
            }
            reader.close();
        } catch (Exception e) {
            Log.e("tmessages", "" + e);
        }
		// countryName remains null when there is no SIM country or no matching entry.
		if(country != null)countryName = countriesArray.get(country);
		return view;
	}
	/**
	 * Listeners and tab colours are set here, so they are reapplied each time the fragment starts.
	 * The screen always starts with the people tab selected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		codAdapter = 0;
		Clubs.setBackgroundResource(R.color.Button_Clubs_bg);
		Peoples.setBackgroundResource(R.drawable.shap_white_2);
		Peoples.setTextColor(getActivity().getResources().getColor(R.color.Button_Peoples_text));
		// Selecting clubs sets codAdapter to 1, so later typing searches clubs; the click itself
		// loads clubs by country name, which may be null.
		Clubs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("Clubs", " country " + countryName);
				codAdapter = 1;
				Clubs.setBackgroundResource(R.drawable.shap_white_2);
				Clubs.setTextColor(getActivity().getResources().getColor(R.color.Button_Peoples_text));
				Peoples.setBackgroundResource(R.color.Button_Clubs_bg);
				new GetClubs(countryName)
				.setCallback(new SimpleCallback<GetClubs.Response>(SearchFragment.this){
						@Override
						public void onSuccess(GetClubs.Response res){
							Log.e("onTextChanged","o - "+res+" 0- "+search.getText()+" p ");
							mList = res.clubs;
							adpt_clubs mAd = new adpt_clubs(getActivity(), SearchFragment.this, mList);
							mRecyclerView.setAdapter(mAd);
							mRecyclerView.setVisibility(View.VISIBLE);
						}
					})
					.exec();
			}
		});
		Peoples.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				codAdapter = 0;
				Log.e("Peoples", " i ");
				Clubs.setBackgroundResource(R.color.Button_Clubs_bg);
				Peoples.setBackgroundResource(R.drawable.shap_white_2);
				Peoples.setTextColor(getActivity().getResources().getColor(R.color.Button_Peoples_text));
				// Unlike the first load in onCreateContentView, this tab click queries users by
				// the country name rather than a fixed string.
				new GetUsers(countryName)
				.setCallback(new SimpleCallback<GetUsers.Response>(SearchFragment.this){
						@Override
						public void onSuccess(GetUsers.Response res){
							Log.e("onTextChanged","o - "+res.users+" 0- "+res.users.size());
							data = res.users;
							adpt_explorer_list mAd = new adpt_explorer_list(getActivity(), SearchFragment.this, data);
							mRecyclerView.setAdapter(mAd);
							mRecyclerView.setVisibility(View.VISIBLE);
						}
					})
					.exec();
			}
		});
		Consent consent = ConsentManager.getInstance(getActivity()).getConsent();
		// The banner view id is registered before initialize and show, so the banner goes into
		// this layout's view. Because onStart runs on every start, this setup repeats each time.
		Appodeal.setBannerViewId(bannerView.getId());
		Appodeal.initialize(getActivity(), getString(R.string.APPODEAL_APP_KEY), Appodeal.BANNER,  consent);
		// Only the banner type is initialized; automatic caching for interstitials is turned off.
		Appodeal.setAutoCache(Appodeal.INTERSTITIAL, false);
		Appodeal.disableLocationPermissionCheck();
		Appodeal.disableWriteExternalStoragePermissionCheck();
		Appodeal.show(getActivity(),Appodeal.BANNER_VIEW);
	}
		/**
		 * Instance field initializers run before the constructor body, so this watcher already
		 * exists when onCreateContentView attaches it, even though it is declared lower down.
		 */
		private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Empty text starts no request, so the list from the last search stays on screen.
			if(!search.getText().toString().equals(""))
			{
				if(codAdapter == 0)
				{
					// A new request starts on every change, and whichever response arrives last
					// sets the list.
					new GetUsers(search.getText().toString())
					.setCallback(new SimpleCallback<GetUsers.Response>(SearchFragment.this){
						@Override
						public void onSuccess(GetUsers.Response res){
							Log.e("onTextChanged","o - "+res.users+" 0- "+search.getText()+" p "+res.users.size());
							data = res.users;
							mRecyclerView.setAdapter(new adpt_explorer_list(getActivity(), SearchFragment.this, data));
						}
					})
					.exec();
					// The adapter is set at once from the current static list, which holds earlier
					// results; the callback replaces it when this search returns.
					adpt_explorer_list mAd = new adpt_explorer_list(getActivity(), SearchFragment.this, data);
					mRecyclerView.setAdapter(mAd);
					mRecyclerView.setVisibility(View.VISIBLE);
				}else
				{
					// Club search by typed text, where the clubs tab click queries by country
					// name.
					new GetClubs(search.getText().toString())
					.setCallback(new SimpleCallback<GetClubs.Response>(SearchFragment.this){
						@Override
						public void onSuccess(GetClubs.Response res){
							Log.e("onTextChanged","o - "+res+" 0- "+search.getText()+" p ");
							mList = res.clubs;
							mRecyclerView.setAdapter(new adpt_clubs(getActivity(), SearchFragment.this, mList));
						}
					})
					.exec();
					adpt_clubs mAd = new adpt_clubs(getActivity(), SearchFragment.this, mList);
					mRecyclerView.setAdapter(mAd);
					mRecyclerView.setVisibility(View.VISIBLE);
				}
			}
		}
		@Override
		public void afterTextChanged(Editable s) {
			s.length();
		}
	};
}
