/*
 * Settings screen for the user whose id arrives in the fragment arguments. Its rows open the
 * topics, social and bio screens, web pages in a bottom dialog, an about dialog, and logout.
 * onAttach reads the id and bio, so the arguments bundle must be set before attaching. All
 * web-page rows use getInfo with different addresses, and both social rows open one screen told
 * apart by "cod". Logout leaves any voice channel, clears and saves the session, then clears the
 * stack to the logged-out screen. The topic counter is read from the local database when the view
 * is built.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.brasavel.appkit.Nav;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.VoiceService;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.db.DBController;
import me.brasavel.houseclub.utils.AndroidUtilities;

public class SettingsFragment extends BaseToolbarFragment{
	private static final int PICK_PHOTO_RESULT = 468;
	private TextView txtBio, counter, interests, news, faq, community, termsOff, privacity, connectTwitter, connectInstagram, logOutT;
	private Button followBtn, inviteButton, nextBtn;
	private ImageView inviterPhoto, photo;
	private DBController dbHelper;
	/**
	 * True when the argument id equals the logged-in user's id parsed from the session string.
	 */
	private boolean self;
	private int UserId;
	private String BioUser;
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		setTitle(R.string.textSettings);
		// Requires non-null arguments and a session user id that parses as an integer.
		self=getArguments().getInt("id")==Integer.parseInt(ClubhouseSession.userID);
		UserId=getArguments().getInt("id");
		BioUser=getArguments().getString("bio");
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view=inflater.inflate(R.layout.settings, container, false);
		txtBio=view.findViewById(R.id.txtBio);
		interests=view.findViewById(R.id.interests);
		counter=view.findViewById(R.id.counterText);
		news=view.findViewById(R.id.news);
		faq=view.findViewById(R.id.faq);
		community=view.findViewById(R.id.community);
		termsOff=view.findViewById(R.id.termsOff);
		privacity=view.findViewById(R.id.privacity);
		connectTwitter=view.findViewById(R.id.connectTwitter);
		connectInstagram=view.findViewById(R.id.connectInstagram);
		logOutT=view.findViewById(R.id.logOutT);
		// The counter and the interests row both open the topics screen.
		counter.setOnClickListener(v -> interestsClick(v));
		interests.setOnClickListener(v -> interestsClick(v));
		news.setOnClickListener(v -> newsClick(v));
		faq.setOnClickListener(v -> faqClick(v));
		community.setOnClickListener(v -> communityClick(v));
		termsOff.setOnClickListener(v -> termsOffClick(v));
		privacity.setOnClickListener(v -> privacityClick(v));
		connectTwitter.setOnClickListener(v -> connectTwitterClick(v));
		connectInstagram.setOnClickListener(v -> connectInstagramClick(v));
		logOutT.setOnClickListener(v -> logOutTClick(v));
		txtBio.setOnClickListener(v -> onBioClick(v));
		dbHelper = new DBController(getActivity());
		dbHelper.onCreate(null);
		// toString is called on the result, so getCounterTopics must return an object here, not
		// null.
		counter.setText(dbHelper.getCounterTopics(0).toString());
		return view;
	}

	private void interestsClick(View v)
	{
		Bundle b = new Bundle();
		b.putInt("id", getArguments().getInt("id"));
		Nav.go(getActivity(), TopicsFragment.class, b);
	}
	private void newsClick(View v)
	{
		aboutUs();
	}
	private void faqClick(View v)
	{
		getInfo("https://www.notion.so/New-User-Guide-ae9236f3fe29416ea45274529d987855");
	}
	private void communityClick(View v)
	{
		getInfo("https://www.notion.so/Community-Guidelines-461a6860abda41649e17c34dc1dd4b5f");
	}
	private void termsOffClick(View v)
	{
		getInfo("https://www.notion.so/Terms-of-Service-cfbd1824d4704e1fa4a83f0312b8cf88");
	}
	private void privacityClick(View v)
	{
		getInfo("https://app.example/Privacy");
	}
	private void connectTwitterClick(View v)
	{
		Bundle b = new Bundle();
		b.putInt("id", getArguments().getInt("id"));
		b.putString("message", "");
		// The message is empty, and "cod" is 1 here and 2 for Instagram; that number is the only
		// difference between the two requests.
		b.putInt("cod", 1);
		Nav.go(getActivity(), SocialFragment.class, b);
	}
	private void connectInstagramClick(View v)
	{
		Bundle b = new Bundle();
		b.putInt("id", getArguments().getInt("id"));
		b.putString("message", "");
		b.putInt("cod", 2);
		Nav.go(getActivity(), SocialFragment.class, b);
	}
	private void logOutTClick(View v)
	{
		// The channel is left only when a voice service instance exists.
		if(VoiceService.getInstance()!=null)
			VoiceService.getInstance().leaveChannel();
		// Token and id are cleared and written out before navigating, so the saved session is
		// logged out even if the app stops right after.
		ClubhouseSession.userToken=null;
		ClubhouseSession.userID=null;
		ClubhouseSession.write();
		Nav.goClearingStack(getActivity(), OutFragment.class, null);
	}
	/**
	 * Opens a bottom-anchored dialog whose WebView loads the given address, with a progress bar
	 * shown until the page finishes.
	 */
	public void getInfo(String url)
	{
		// displaySize is read below to size the dialog, so checkDisplaySize runs first.
		AndroidUtilities.checkDisplaySize();
		final Dialog dialog;
		dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_notes);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		if(dialog.isShowing()){
			return;
		}
		RelativeLayout relativeLayout = dialog.findViewById(R.id.pn8883);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
		// Integer division comes first, so the result is truncated: a height of 1920 gives 1920 /
		// 100 = 19, then 19 * 70 = 1330, not 1344.
		p.height = AndroidUtilities.displaySize.y / 100 * 70;
		relativeLayout.setLayoutParams(p);
		final TextView btn_close = dialog.findViewById(R.id.btn_donw);
		final ProgressBar progress_bar = dialog.findViewById(R.id.progress_bar);
		btn_close.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				dialog.hide();
				dialog.dismiss();
			}});
		final WebView wvDesc = dialog.findViewById(R.id.wvDesc);
		wvDesc.getSettings().setUseWideViewPort(true);
		wvDesc.getSettings().setJavaScriptEnabled(true);
		wvDesc.getSettings().setDomStorageEnabled(true);
		// These version checks guard setters that only exist from those API levels on; older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			wvDesc.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		String userAgent = wvDesc.getSettings().getUserAgentString();
		if (userAgent != null) {
			// Every "Android" is removed from the user agent, e.g. "(Linux; Android 10)" becomes
			// "(Linux;  10)".
			userAgent = userAgent.replace("Android", "");
			wvDesc.getSettings().setUserAgentString(userAgent);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			wvDesc.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			CookieManager.getInstance().setAcceptThirdPartyCookies(wvDesc, true);
		}
		wvDesc.loadUrl(url);
		wvDesc.setWebViewClient(new WebViewClient() {

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					wvDesc.setVisibility(View.VISIBLE);
					progress_bar.setVisibility(View.INVISIBLE);
				}
			});
		Window w = dialog.getWindow(); 
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		w.setGravity(Gravity.BOTTOM); 
		dialog.show();
	}
	private void onBioClick(View v)
	{
		Bundle b = new Bundle();
		b.putInt("id", UserId);
		// The bio comes straight from the arguments and is null if none was passed.
		b.putString("bio", BioUser);
		Nav.go(getActivity(), BioFragment.class, b);
	}
	/**
	 * Shows a bottom dialog whose text is formatted with a version literal written in this method,
	 * not one read from the installed package.
	 */
	public void aboutUs()
	{
		AndroidUtilities.checkDisplaySize();
		final Dialog dialog;
		dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_about);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		if(dialog.isShowing()){
			return;
		}
		TextView version = dialog.findViewById(R.id.version);
		String versionText = getActivity().getString(R.string.textAboutUs007, "1.0.41");
		version.setText(versionText);
		Window w = dialog.getWindow(); 
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		w.setGravity(Gravity.BOTTOM); 
		dialog.show();
	}
}
