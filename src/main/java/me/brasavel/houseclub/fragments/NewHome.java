/*
 * Builds the app's home screen: a toolbar header with search, calendar and invites buttons, a list
 * of channels from GetChannels with swipe-to-hide, a welcome panel above it that shows either
 * pending invites or suggested users, the profile avatar, a notification badge and a bottom dialog
 * for creating a room. onAttach starts the base loader cycle, whose doLoadData override opens the
 * database helper, builds pn_logo and registers for EventBus messages. onViewCreated fills pn_logo
 * with the header and, three seconds later, loads channels, invites and the profile if a session
 * exists. The room dialog and the topic dialog share is_private, is_social_mode and topic_chanel
 * through fields, and the channel list lives in the static data list.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.appkit.api.SimpleCallback;
import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.appkit.utils.V;
import me.brasavel.houseclub.MainActivity;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.CreatChanel;
import me.brasavel.houseclub.api.methods.GetChannels;
import me.brasavel.houseclub.api.methods.GetProfile;
import me.brasavel.houseclub.api.methods.GetSuggestUsers;
import me.brasavel.houseclub.api.methods.HideChanel;
import me.brasavel.houseclub.api.methods.Me;
import me.brasavel.houseclub.api.methods.MePub;
import me.brasavel.houseclub.api.methods.sendDataChannels;
import me.brasavel.houseclub.api.model.Channel;
import me.brasavel.houseclub.api.model.home_adapter;
import me.brasavel.houseclub.component.SwipeController;
import me.brasavel.houseclub.component.SwipeControllerActions;
import me.brasavel.houseclub.db.DBController;
import me.brasavel.houseclub.domain.ApplicationLoader;
import me.brasavel.houseclub.domain.MyFirebaseMessagingService;
import me.brasavel.houseclub.utils.AndroidUtilities;
import me.brasavel.houseclub.utils.Const;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on the LoaderFragment hooks: loadData starts a load, doLoadData and onRefresh are
 * overridden here, and dataLoaded is called once channel or invite results arrive.
 */
public class NewHome extends LoaderFragment{
    /**
     * Reassigned from the activity's private preferences right before each use. It holds the
     * warningShown flag and the stored unread notification count.
     */
    SharedPreferences prefs;
    private DBController dbHelper;
    private RelativeLayout.LayoutParams paramsRight, paramsLeft, paramsLeftOf, paramsN;
    private RelativeLayout pn_logo, painel;
    /**
     * profile is the toolbar avatar that load_profile fills. logo becomes the header's invites
     * button in load_data. The photo and pic fields are the eight suggestion avatars, ordered by
     * imgForIndex rather than by their names.
     */
    private ImageView profile, logo, pic1, pic2,pic4, pic5, pic6, photo1, photo6, pic7, friends_k;
    protected RecyclerView mRecyclerView;
    private LinearLayout pn_invite;
    /**
     * Null until the Firebase token task succeeds. MePub is sent whatever value it holds at that
     * moment.
     */
    private String FCM_id;
    final int VIEW_TYPE_CHANEL = 0;
    final int VIEW_TYPE_INVITES = 1;
    private ArrayList<String> listNewChanel;
    /**
     * Static, so every instance of this fragment shares it. Each successful GetChannels response
     * replaces it wholesale and it is handed to a new adapter.
     */
    protected static List<Channel> data = new ArrayList<>();
    private static ProgressDialog mProgressDialog;
    /**
     * Slot N holds the user id shown by imgForIndex(N). Slots without a loaded photo stay 0.
     */
    int[] suggestedUserIds;
    private ImageButton btn_fail;
    private RelativeLayout pnError;
    /**
     * The room type picked in add_room_topic. Both are false for an open room, only is_social_mode
     * is true for a social room, and only is_private is true for a closed room. Because they are
     * fields, a new dialog starts with the previous choice.
     */
    private boolean is_social_mode, is_private;
    private SwipeRefreshLayout mSwipeRefreshLayout;  
    private Button new_room;
    private EditText search;
    private Dialog mDialog;
    /**
     * hot_number is the last count passed to updateHotCount. The bell click and the notify menu
     * item persist it. invites is the num_invites value shown in the invites panel text.
     */
    private int mHeightBar, hot_number=0, invites =0, countSuggest=0;
    /**
     * Null until onCreateOptionsMenu runs. Until then updateHotCount only records the count.
     */
    private TextView ui_hot=null; 
    /**
     * True while an invites or suggestions panel has been added to painel, and false after a
     * failure or too few suggestions.
     */
    private boolean showPnWelcome = false;
    /**
     * Written by the topic dialog on each keystroke and on Done, and read by the Let's Go button.
     * An empty or null value blocks room creation with a toast.
     */
    private String topic_chanel = null;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the first successful channel load. It is checked so that reloads do not
     * attach another ItemTouchHelper and draw decoration to the same RecyclerView.
     */
    private SwipeController swipeController = null;
    /**
     * Replaced on each channel load. The swipe callback reads this field, so it always acts on the
     * adapter currently shown.
     */
    private home_adapter mAdapter;

    public static boolean IS_ON_TOP;

    final int POSITION_RELATIVE = 0;       
  
    @Override
    public void onAttach(Activity activity){
        // Starts the base class load cycle as soon as the fragment is attached, before any view
        // exists.
        super.onAttach(activity);
        loadData();
        Log.e("NewHome" ,  "start");
    }

    @Override
    public void onDetach() {
        // Balances the registration in doLoadData, so onMessageEvent stops receiving bundles once
        // the fragment leaves its activity.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view =  inflater.inflate(R.layout.new_home, container, false);
    	painel = new RelativeLayout(getActivity(), null, R.style.DialogSlideAnim);
        mRecyclerView = view.findViewById(R.id.rn);
        painel = view.findViewById(R.id.pn1);
        pnError = view.findViewById(R.id.pnError);
        btn_fail  = view.findViewById(R.id.btn_fail);
        new_room  = view.findViewById(R.id.new_room);
        friends_k = view.findViewById(R.id.friends_k);
        mSwipeRefreshLayout =   view.findViewById(R.id.parent);
        setHasOptionsMenu(true);

        // A vertical layout manager. The first visible and last visible positions used by the
        // scroll listener come from it.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        // The retry button on the error panel and pull-to-refresh both end in reload_feed.
        btn_fail.setOnClickListener(this::reload_feed);
        new_room.setOnClickListener(this::add_room_topic);
        friends_k.setOnClickListener(this::getFriendsOnline);


        mRecyclerView.setLayoutManager(llm);
		   mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
			@Override
			public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state){
				// Each item gets 16dp on every side, so two adjacent rows are 32dp apart: 16 below
				// the first plus 16 above the second.
				outRect.set(V.dp(16), V.dp(16), V.dp(16), V.dp(16));
			}
			});
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerV, int newState) {
                super.onScrollStateChanged(recyclerV, newState);
                Log.e("onScrolled", "dx "+newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);   
                int first = llm.findFirstVisibleItemPosition();
                // Counts rows on screen. For example, first 3 and last 6 give 6 - 3 + 1 = 4. An
                // empty list reports NO_POSITION, which gives 0.
                int visible = first == RecyclerView.NO_POSITION ? 0 : Math.abs(llm.findLastVisibleItemPosition() - first) + 1;
                if (visible > 0) {
                    llm.getItemCount();
                }
            }
        });
        // Firebase must be initialised for this context before FirebaseInstanceId can be queried.
        FirebaseApp.initializeApp(getActivity());
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    // On failure FCM_id stays as it was, null on a first run, and no token is
                    // forwarded.
                    if(!task.isSuccessful()) {
                        return;
                    }
                    // Get new FCM registration token
                    FCM_id = task.getResult().getToken();

                    Log.d("GCM map", FCM_id);
                    // Hands the token to a fresh service instance through its onNewToken hook,
                    // outside of a Firebase callback.
                    new MyFirebaseMessagingService().onNewToken( FCM_id );
             }
        });
         
        mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {  
            @Override
            public void onRefresh() {
                // The spinner is cleared at once rather than after the reload, so it never waits
                // on the network.
                mSwipeRefreshLayout.setRefreshing(false);
                reload_feed(view);
                
            }
        });
       
        return view;
    }

    @Override
    protected void doLoadData(){
        // Every database read or write in this class (bell click, loadInvites) goes through this
        // helper, so it must exist before those run.
        dbHelper =  new DBController(getActivity());    
        dbHelper.onCreate(null);
        paramsRight = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLeft = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
        paramsLeftOf = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);   
        paramsN= new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,   ViewGroup.LayoutParams.WRAP_CONTENT);  
        logo = new ImageView(getActivity());
        // Built with the toolbar's context because load_data adds it to the toolbar. Its content
        // is the header inflated there.
        pn_logo = new RelativeLayout(getToolbarContext());

        // EventBus treats registering an already registered subscriber as an error, and a repeated
        // load cycle would reach this line again.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        
        // The update screen is considered only when the release version is above 41. It opens when
        // no stored version exists (0) or the stored one is lower. For example, a stored 42 with
        // version 43 opens it, while a stored 43 does not.
        if(41 < Const.RELEASE_VERSION && Const.RELEASE_VERSION > 0){
            SharedPreferences sharedPref = ApplicationLoader.applicationContext.getSharedPreferences("App_CBHN", Context.MODE_PRIVATE);

            if(sharedPref.getInt("UpdateActivity_", 0) == 0){
                Log.i("UpdateActivity_" , "null "+ Const.RELEASE_VERSION);
                Intent si = new Intent(getActivity(), UpdateActivity.class);
                startActivity(si);
            }
            else if(sharedPref.getInt("UpdateActivity_", 0) < Const.RELEASE_VERSION){
            
                Log.i("UpdateActivity_" , "-> fr "+ Const.RELEASE_VERSION);
                Intent si = new Intent(getActivity(), UpdateActivity.class);
                startActivity(si);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_main, menu);
	    MenuItem item = menu.findItem(R.id.notify);
        View count = item.getActionView();
        MenuItem itemP =  menu.findItem(R.id.perfil);
        View perfil = itemP.getActionView();
        // From here on updateHotCount can show or hide the badge, not just record the count.
        ui_hot = count.findViewById(R.id.hotlist_hot);
        profile = perfil.findViewById(R.id.photo);
		  RelativeLayout bellLayoutView = count.findViewById(R.id.pn_bell);
		  RelativeLayout perfilLayoutView = perfil.findViewById(R.id.pn_perfil);  
        bellLayoutView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                // A positive count is written to the database before the badge is cleared, because
                // the next line resets hot_number to 0.
                if (hot_number>0)
                    dbHelper.updateNotify(hot_number);    
                NewHome.this.updateHotCount(0, 0);

                Bundle args = new Bundle();
                // ClubhouseSession.userID must be numeric here, since it is parsed into the id
                // argument.
                args.putInt("id", Integer.parseInt(ClubhouseSession.userID));
                Nav.go(getActivity(),NotificationListFragment.class, args);
            }
        });
              
        
       
        
        perfilLayoutView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Without a user id the profile button ends the session flow by opening
                // OutFragment on a cleared back stack.
                if(ClubhouseSession.userID != null){
                		Bundle args = new Bundle();
                    args.putInt("id", Integer.parseInt(ClubhouseSession.userID));
                    Nav.go(getActivity(), ProfileFragment.class, args);
                }
                else{
                    Nav.goClearingStack(getActivity(),OutFragment.class, null);
                }
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
       // The id argument is built before the switch, so every item needs a numeric userID.
       Bundle args = new Bundle();
       args.putInt("id", Integer.parseInt(ClubhouseSession.userID));
       
       switch (item.getItemId()){
               case R.id.notify:
                   prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                   // Persists the current badge count under has_unread_notifications before
                   // notifications open.
                   prefs.edit().putInt("has_unread_notifications", hot_number).apply();
                   Nav.go(getActivity(), NotificationListFragment.class, args);
                   break;
                case R.id.perfil:                
                   Nav.go(getActivity(),ProfileFragment.class, args);
                   break;
                   
         }
        
        // Returns true for every item, so every item counts as handled here and is not passed on.
        return true;
    }
    
    /**
     * Shared by the retry button and pull-to-refresh. It restarts the base load cycle and then
     * fetches channels again.
     */
    private void reload_feed(View view){
        onRefresh();
        loadChanels();
    }

      /**
       * Fetches the channel list. On success it shows the list in a fresh adapter and attaches
       * swipe-to-hide once. On failure it swaps the list for the error panel. Both paths end the
       * loading state.
       */
      private void loadChanels(){
        Log.i("loadChanels" , "-> ");
        new GetChannels()
            .setCallback(new Callback<GetChannels.Response>(){
                @Override
                public void onSuccess(GetChannels.Response res){
                    Log.e("GetChannels" , "o - "+res  );
                    // The response list becomes the shared static list, with no merge with earlier
                    // results.
                    data  = res.channels;      
                    mAdapter = new home_adapter(getActivity(),   NewHome.this, data );
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    pnError.setVisibility(View.GONE);

                    if (swipeController == null) { // attached once; it works on the adapter shown (mAdapter)
                    swipeController =new SwipeController(new SwipeControllerActions(){
                        @Override
                        public void onLeftClicked(int position) {
                            // The channel is read before removal, because afterwards the position
                            // refers to the next row.
                            String chanel = mAdapter.getItemChanel(position);
                            mAdapter.removeListItem(position);
                            mAdapter.notifyItemRemoved(position);
                            // Rebinds from the removed position to the end, so later rows pick up
                            // their shifted positions.
                            mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
                            // The server is told to hide the channel only after the row is already
                            // gone locally, and the result is not awaited.
                            new HideChanel(chanel, true).exec(); 

                        }
                    });

                    ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
                    itemTouchhelper.attachToRecyclerView(mRecyclerView);
                    mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                            // Lets the swipe controller paint its action area on each RecyclerView
                            // draw pass.
                            swipeController.onDraw(c);
                        }
                    });
                    }
                    dataLoaded();
                }
                
                @Override
                public void onError(ErrorResponse error){      
                    // The error panel holds btn_fail, whose click runs reload_feed.
                    mRecyclerView.setVisibility(View.GONE);
                    pnError.setVisibility(View.VISIBLE);
                    dataLoaded();
                }
            })
        		.exec();  
    }

    /**
     * Asks the Me endpoint for notification and invite counts. It stores them, sets the badge,
     * then fills painel with either an invites notice or up to eight suggested users. Finally it
     * asks MePub whether an event is running now and opens its page if so.
     */
    private void loadInvites(){
        Log.i("loadInvites" , "-> ");

        new Me()
            .setCallback(new Callback<Me.Response>(){
                @Override
                public void onSuccess(Me.Response result){   
                	// Skipped when the toolbar is gone, meaning the home was left, or there is no
                	// result. In that case neither the panel, dataLoaded nor MePub runs.
                	if(getToolbar() != null && result != null)
                	{
                    if(result != null){   
                        // Counts are stored first so that the later reads see this response.
                        dbHelper.insertNotifications(result.has_unread_notifications, result.actionable_notifications_count, result.num_invites);
                    }
                    List<Integer> list = dbHelper.getNotifications();
                    boolean pushNotifications = dbHelper.getPushNotifications();

                    // Any unread notification or a stored push flag shows the badge as an empty
                    // dot. Otherwise it is hidden.
                    if(result.has_unread_notifications || pushNotifications ){
                        updateHotCount(0, 1);
                    }
                    else updateHotCount(0, 0);


                    int last_invitecount = 0;
                    // The second entry of the stored notification list serves as the previous
                    // invite count.
                    if(list.size()>0) last_invitecount =  list.get(1);
                    // The invites panel appears only for new invites. For example, 3 invites with
                    // unread notifications and a stored 2 show it, while a stored 3 falls to the
                    // suggestions branch.
                    if(result.num_invites>0 && result.has_unread_notifications && last_invitecount < result.num_invites){
                        // After one second the invites icon is marked and the count is stored. The
                        // same count then no longer passes the check above.
                        new Handler().postDelayed(new Runnable(){
                            public void run(){
                                    // The home may have been left within that second (its toolbar is gone then).
                                    if (getToolbar() != null)
                                        getToolbar().findViewById(R.id.btn_invites).setBackgroundResource(R.mipmap.ic_news);
                                    dbHelper.updateNotifyInvite(result.num_invites);
                            }
                        }, 1000);


                        invites = result.num_invites;
                        // Drops any earlier panel content so that only one notice is shown.
                        painel.removeAllViews();    
                        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);             
                        final View view = inflater.inflate(R.layout.channel_row_invites, null);

                        final TextView text = view.findViewById(R.id.txtP);
                        final ImageView img = view.findViewById(R.id.ivTriangle);
                        img.setBackgroundResource(R.drawable.triangle_bottom);
                        ImageView close = view.findViewById(R.id.close_side_m);
                        pn_invite = view.findViewById(R.id.pn_invite);                                                         
                        RelativeLayout pn = view.findViewById(R.id.parentPn); 
            
                        // The triangle background is a layer list whose rotated layer wraps a
                        // gradient shape. Colouring that shape tints the triangle to match the
                        // notice body.
                        LayerDrawable drawable = (LayerDrawable) img.getBackground();
                        RotateDrawable rotateDrawable = (RotateDrawable) drawable.findDrawableByLayerId(R.id.shape_id);
                        GradientDrawable solidColor = (GradientDrawable) rotateDrawable.getDrawable();        

                        int mColor = getActivity().getResources().getColor(R.color.text_follow_btn_white);

                        if (solidColor != null) {
                            solidColor.setColor(mColor);
                        }

                        int heightStatusBar = 0;
                        if (!AndroidUtilities.isFullScreen(getActivity())) heightStatusBar = AndroidUtilities.getStatusBarHeight(getActivity());
                        int [] location = new int[2];     
                        // The triangle is placed horizontally at the invites button's on-screen x
                        // plus a 10-unit offset, so it points at that button.
                        getToolbar().findViewById(R.id.btn_invites).getLocationOnScreen(location);
                        int cns = AndroidUtilities.convertPx(10);
                        img.setX(location[0] + cns );
                        img.post(() -> img.setY(-1*img.getHeight())); // once laid out: just inflated, its height is 0


                        int sm =  AndroidUtilities.convertPx(16);
                        // The notice body gets a 16-unit corner radius and the same colour as the
                        // triangle.
                        GradientDrawable shape =  (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.round_corner_bg);
                        shape.setCornerRadius(sm);
                        shape.setColor(mColor); 
                        // setBackground exists from API 16. Older devices use the deprecated
                        // setBackgroundDrawable.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            pn_invite.setBackground(shape);
                        } else {
                            pn_invite.setBackgroundDrawable(shape);
                        }
                         pn_invite.invalidate();
                                                                       
                        close.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){  
                                painel.setVisibility(View.GONE);
                                painel.removeAllViews(); 
                            }
                        });
                                 
                       
                        // The plural form is chosen by the count and the count is also filled in.
                        // For example, 1 selects the singular text and 5 the plural one.
                        text.setText(getResources().getQuantityString(R.plurals.invitesN, invites, invites));
                                                           
                        painel.setVisibility(View.VISIBLE);
                        // Clips the panel content to the 8dp rounded outline defined at the end of
                        // this class.
                        view.setOutlineProvider(roundedCornersOutline);
                        view.setClipToOutline(true);
                        painel.addView(view);
                        showPnWelcome = true;
                    } 
                    else{
                        // Suggestions branch: an earlier panel is removed, and the new view is
                        // added only after the suggestion request succeeds with enough users.
                        painel.removeAllViews();  
                        // Only used to carry the user's own id into the GetSuggestUsers request
                        // below.
                        Bundle args = new Bundle();
                        args.putInt("id", Integer.parseInt(ClubhouseSession.userID));
                        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = inflater.inflate(R.layout.suggest_users, null);
                        final TextView text = view.findViewById(R.id.getPeoples);    
                        ImageView close = view.findViewById(R.id.close_side_m);
                         
                        close.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){  
                                painel.setVisibility(View.GONE);
                                painel.removeAllViews(); 
                            }
                        });    
                        
                        text.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                               Bundle args = new Bundle();
                    			args.putInt("id", Integer.parseInt(ClubhouseSession.userID));
                    			Nav.go(getActivity(),SearchFragment.class, args);
                            }
                        });
                        
                        photo1 = view.findViewById(R.id.photo1);
                        pic4 = view.findViewById(R.id.pic4);
                        photo6 = view.findViewById(R.id.photo6);

                        pic1 = view.findViewById(R.id.pic1);
                        pic2 = view.findViewById(R.id.pic2);
                        pic5 = view.findViewById(R.id.pic5);
                        pic6 = view.findViewById(R.id.pic6);
                        pic7 = view.findViewById(R.id.pic7);
                        
                        // Eight slots, one per avatar returned by imgForIndex 0 to 7.
                        suggestedUserIds = new int[8];

                        
                        // Each listener reads its slot when clicked, not now, so it sees the id
                        // the callback stores later. Before that it opens id 0.
                        imgForIndex(0).setOnClickListener(new View.OnClickListener(){
                            @Override  public void onClick(View v){
                            	Bundle args = new Bundle();
				        		args.putInt("id", suggestedUserIds[0]);
				    			Nav.go(getActivity(),ProfileFragment.class, args);
                            }
                        });
                        
                        imgForIndex(1).setOnClickListener(new View.OnClickListener(){
                            @Override  public void onClick(View v){
                            	Bundle args = new Bundle();
				        		args.putInt("id", suggestedUserIds[1]);
				    			Nav.go(getActivity(),ProfileFragment.class, args);
                            }                     
                        });
                        
                        imgForIndex(2).setOnClickListener(new View.OnClickListener(){
                            @Override   public void onClick(View v){
                            	Bundle args = new Bundle();
			        		        args.putInt("id", suggestedUserIds[2]);
			    			         Nav.go(getActivity(),ProfileFragment.class, args);
		                    }                 
                        });
                          

                        imgForIndex(3).setOnClickListener(new View.OnClickListener(){
                            @Override   public void onClick(View v){
                            	Bundle args = new Bundle();
				        		args.putInt("id", suggestedUserIds[3]);
				    			Nav.go(getActivity(),ProfileFragment.class, args);
                            }
                        });


                        imgForIndex(4).setOnClickListener(new View.OnClickListener(){
                            @Override  public void onClick(View v){ 
                            	Bundle args = new Bundle();
				        		args.putInt("id", suggestedUserIds[4]);
				    			Nav.go(getActivity(),ProfileFragment.class, args);
                            }
                        });

                        imgForIndex(5).setOnClickListener(new View.OnClickListener(){
                            @Override  public void onClick(View v){
                            	Bundle args = new Bundle();
                    				args.putInt("id", suggestedUserIds[5]);
                    				Nav.go(getActivity(),ProfileFragment.class, args);
                            }
                        });
                        
                        imgForIndex(6).setOnClickListener(new View.OnClickListener(){
                            @Override  public void onClick(View v){
                            	Bundle args = new Bundle();
                				args.putInt("id", suggestedUserIds[6]);
                				Nav.go(getActivity(),ProfileFragment.class, args);
                            }
                        });

                        imgForIndex(7).setOnClickListener(new View.OnClickListener(){
                            @Override   public void onClick(View v){
                            	Bundle args = new Bundle();
                				args.putInt("id", suggestedUserIds[7]);
                				Nav.go(getActivity(),ProfileFragment.class, args);
                            }
                        });

                        new GetSuggestUsers(args.getInt("id"))
                            .setCallback(new SimpleCallback<GetSuggestUsers.Response>(NewHome.this){
                                public void onSuccess(final GetSuggestUsers.Response res){
                                    // Three users or more are required. For example, 2 users hide
                                    // the panel, while 5 users fill slots 0 to 4 and leave 5 to 7
                                    // with id 0.
                                    if(res.users.size() > 2){
                                    Log.e("GetSuggestUsers" , "o - "+res.users  );
                                        // Caps at eight, the number of avatar slots.
                                        for(int  mi = 0; mi <  Math.min(8, res.users.size()); mi++) {
                                            // A user without a photo is skipped, so that slot
                                            // keeps id 0 and its layout image.
                                            if(res.users.get(mi).photoUrl != null) {
                                                if(imgForIndex(mi) == null) continue;
                                                suggestedUserIds[mi] = res.users.get(mi).userId;
                                                Log.e("GetSuggestUsers" , " -> " + suggestedUserIds);
                                                ColorDrawable background = new ColorDrawable(getActivity().getResources().getColor(R.color.grey));
                                                ViewImageLoader.load(imgForIndex(mi), background, res.users.get(mi).photoUrl);

                                            }
                                        }

                                        
                                        
                                        painel.setVisibility(View.VISIBLE);
                                        view.setOutlineProvider(roundedCornersOutline);
                                        view.setClipToOutline(true);
                                        // The view joins painel only here, after images have
                                        // started loading. A failed request therefore leaves
                                        // painel empty.
                                        painel.addView(view);                                                                           
                                        showPnWelcome = true;
                                    }
                                    else {
                                        painel.setVisibility(View.GONE);
                                        showPnWelcome = false;
                                    }
                                }    
                            }).exec();
                           
                        }

                        // Reached only when the toolbar and result exist, whichever panel branch
                        // ran.
                        dataLoaded();

                    if(result != null){   
                        // Sends the current FCM_id. If an event is live now, its page opens with
                        // CLEAR_TOP, carrying the event's name and id.
                        new MePub(NewHome.this.FCM_id)
                            .setCallback(new Callback<MePub.Response>(){
                                @Override
                                public void onSuccess(MePub.Response response){
                                    if(response.message != null && response.message.have_event ){
                                        Log.i("launchIntent" , "-> "+ response.message.event_now_id);
                                        Intent intent = new Intent(getActivity(), AlarmLandingPageActivity.class);
                                        intent.putExtra("title", response.message.name);
                                        intent.putExtra("eventId", response.message.event_now_id);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }       
                                }
                                // Failures of this call are ignored and the home stays as it is.
                                @Override
                                public void onError(ErrorResponse error){
                                }
                            }).exec();
                        }
                    }  
                }
                
                @Override
                public void onError(ErrorResponse error){   
                    // A failed Me call hides the panel and leaves the loading state as it was.
                    painel.setVisibility(View.GONE);
                    showPnWelcome = false;
                }
            }).exec();
    }
    
    /**
     * Maps a suggestion index to its avatar view. The order here, not the field names, decides
     * which image shows user N and which suggestedUserIds[] entry its click listener reads. Any index
     * outside 0 to 7 returns null, which the loading loop skips.
     */
    private ImageView imgForIndex(int position) {
        switch (position) {
            case 0: return photo1;
            case 1: return pic4;
            case 2: return photo6;
            case 3: return pic1;
            case 4: return pic2;
            case 5: return pic5;
            case 6: return pic6;
            case 7: return pic7;
            default: return null;
        }
    }



    @Override
    public void onRefresh(){
		loadData(); 
    }  

    /**
     * Shows a one-time warning, then inflates the toolbar header into pn_logo and wires its
     * search, calendar and invites buttons. It expects pn_logo to already exist from doLoadData.
     */
    public void load_data(){
         prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The flag is saved as soon as the dialog is shown, so the warning appears once per
        // install. Being non-cancelable, it closes only through its button.
        if(!prefs.getBoolean("warningShown", false)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.warning)
                    .setMessage(R.string.warning_text)
                    .setPositiveButton(R.string.i_understand, null)
                    .setCancelable(false)
                    .show();
            prefs.edit()
                    .putBoolean("warningShown", true)
                    .apply();

        }
    	// The toolbar is passed only for layout parameters. The view is attached to pn_logo, not
    	// to the toolbar directly.
    	View v = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_home, getToolbar(), false);
    	pn_logo.removeAllViews(); // the header of a view made before, when the home is shown again
    	pn_logo.addView(v);
    	v.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Bundle args = new Bundle();
                args.putInt("id", Integer.parseInt(ClubhouseSession.userID));
                Nav.go(getActivity(),SearchFragment.class, args);
            }
        });
      v.findViewById(R.id.btn_calendar).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Bundle args = new Bundle();
                args.putInt("id", Integer.parseInt(ClubhouseSession.userID));
                Nav.go(getActivity(),EventsFragment.class, args);
            }
        });
      prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
    	// logo now points at the header's invites button, the same view loadInvites looks up
    	// through the toolbar.
    	this.logo = v.findViewById(R.id.btn_invites);   
        logo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	Bundle args = new Bundle();
        		args.putInt("id", Integer.parseInt(ClubhouseSession.userID));
				Nav.go(getActivity(), InvitesFragment.class, args);
            }
        });
        
     	// Adds the header container as a child of the toolbar.
     	getToolbar().addView(pn_logo);
    }
	

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        getToolbar().setElevation(0);
        load_data();
       
        new Handler().postDelayed(new Runnable(){
            @Override public void run(){
                // With a session, channels, invites and the profile are requested in that order.
                if((ClubhouseSession.isLoggedIn())){
                	loadChanels();      
                    loadInvites();
                    load_profile();
                }
                else if(getActivity() != null){ // not when the home was already left by logging out
                    Nav.goClearingStack(getActivity(), OutFragment.class, null);
                }                    
            }
        }, 3000);
    }
    
    @Override   
    public void onConfigurationChanged(Configuration newConfig){
    		super.onConfigurationChanged(newConfig);
    		// A configuration change can restore the toolbar's elevation, so it is flattened
    		// again.
    		getToolbar().setElevation(0);
    }
    
    /**
     * Records count. With live 0 the badge shows only for a nonzero count. Any other live value
     * shows it with empty text as a dot. For example, (0, 1) shows the dot, (0, 0) hides it, and
     * (3, 0) shows it with its current text.
     */
    public void updateHotCount(int count, int live)
    {
        hot_number = count;       
        if (this.ui_hot == null) return;
        if(live == 0){
            if (count == 0)
                this.ui_hot.setVisibility(View.INVISIBLE);
            else {
                this.ui_hot.setVisibility(View.VISIBLE);
            }
        }
        else{
             this.ui_hot.setVisibility(View.VISIBLE);
             this.ui_hot.setText("");
        }

    }

    /**
     * Makes the view visible, then slides it from one height below into place over 500ms.
     * fillAfter keeps the final position after the animation ends.
     */
    public void slideUp(View view){
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    // slide the view from its current position to below itself
    public void slideDown(View view){
        // Same 500ms translation as slideUp, run in reverse from the current place to one height
        // lower.
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }
    
    /**
     * Hides the pn1 panel found in myView with a 900ms slide toward the top. contentView is not
     * read.
     */
    private void toggle(View contentView, View myView) { 
        View mSlidingView = myView.findViewById(R.id.pn1);
        ViewGroup mContainerView = myView.findViewById(R.id.parent);
     
       
        Transition transition = new Slide(Gravity.TOP);
        transition.setDuration(900);
        transition.addTarget(myView.findViewById(R.id.pn1));
        // The delayed transition must begin before the visibility change, so that the change is
        // captured and animated.
        TransitionManager.beginDelayedTransition(mContainerView, transition);
        mSlidingView.setVisibility(View.GONE); 
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
     public void onMessageEvent(Bundle args) {
       if(args != null){
            Log.d("onMessageEvent", args.getString("label"));
            if(args.getString("label").equals(NewHome.class.getName())){
            	 updateHotCount(0, 1);
            }
        } 
     
    }

    /**
     * After two seconds, loads the user's profile and puts its photo in the toolbar avatar.
     */
    public void load_profile(){
       new Handler().postDelayed(new Runnable(){
            @Override public void run(){       
                // The numeric check comes first because the id is parsed into an int for the
                // request.
                if(AndroidUtilities.isNumeric(ClubhouseSession.userID))
                {
                    new GetProfile( Integer.parseInt(ClubhouseSession.userID))
                        .setCallback(new SimpleCallback<GetProfile.Response>(NewHome.this){
                        @Override
                        public void onSuccess(GetProfile.Response res)
                        {
                            // Skips the image when the home has been left and the toolbar is gone.
                            if(getToolbar() != null){
                                ColorDrawable background = new ColorDrawable(getResources().getColor(R.color.grey));
                               if(res.userProfile.photoUrl!= null){
                                    ViewImageLoader.load(profile, background, res.userProfile.photoUrl);
                                }
                            }
                        }
                    }).exec();
                }
            }
        }, 2000);
    }

    /**
     * Opens a bottom dialog for picking the room type and topic. The last button either creates
     * and joins an open or social room, or moves on to choosing people for a closed one.
     */
    public void add_room_topic(View view){
        AndroidUtilities.checkDisplaySize();
        // Prevents stacking a second room dialog while one is visible.
        if (mDialog!=null && mDialog.isShowing()) return;
        mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_room_new);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        final TextView text_click = mDialog.findViewById(R.id.text_click);            
        TextView new_topic = mDialog.findViewById(R.id.new_top_0o);
        LinearLayout pn_open = mDialog.findViewById(R.id.pn_open);
        LinearLayout pn_social = mDialog.findViewById(R.id.pn_social);
        LinearLayout pn_private = mDialog.findViewById(R.id.pn_private);
        RelativeLayout line = mDialog.findViewById(R.id.line);
        Button letsGo = mDialog.findViewById(R.id.letsGo);
        new_topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showNewTopic(text_click);
            }
        });

        // Each of the three type panels highlights itself, clears the other two, sets the
        // description text and sets the flag pair. Only the closed type changes the button label
        // to the choose-people text.
        pn_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    
                pn_open.setBackgroundResource(R.drawable.rounded_button_new_room);                     
                pn_social.setBackgroundResource(0);                     
                pn_private.setBackgroundResource(0);
                text_click.setText(getString(R.string.textOpen));
                is_social_mode = false;
                is_private = false;
                pn_open.setPadding(10, 10, 10, 10);   
                letsGo.setText(getString(R.string.letsGoo));

            }
        });

        pn_social.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pn_social.setPadding(10, 10, 10, 10);  
                pn_social.setBackgroundResource(R.drawable.rounded_button_new_room);                     
                pn_open.setBackgroundResource(0);                
                pn_private.setBackgroundResource(0);
                text_click.setText(getString(R.string.textSocial) );

                is_social_mode = true;
                is_private = false;
                letsGo.setText(getString(R.string.letsGoo));
            }
        });

        pn_private.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pn_private.setPadding(10, 10, 10, 10);
                pn_private.setBackgroundResource(R.drawable.rounded_button_new_room);                     
                pn_open.setBackgroundResource(0);
                pn_social.setBackgroundResource(0);
                text_click.setText(getString(R.string.textClosed));
                is_social_mode = false;
                is_private = true;
                letsGo.setText(getString(R.string.TopicChoosePeople));
            }
        });

        // Tapping the top line hides the dialog, then removeAddDialog dismisses it and clears the
        // reference.
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mDialog.hide();
                removeAddDialog();
            }
        });

        letsGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open or social room: the channel data goes out through sendDataChannels with an
                // encoded topic, while CreatChanel receives the raw topic and shows progress. On
                // success MainActivity joins the new channel and the dialog closes.
                if(!is_private){
                    if(!TextUtils.isEmpty(topic_chanel))
                    {
                        Channel args = new Channel();
                        args.topic = AndroidUtilities.encodeString(topic_chanel);
                        args.isPrivate = is_private;
                        args.isSocialMode = is_social_mode;
                        new sendDataChannels(args).exec();
                        new CreatChanel(null, topic_chanel, is_private, is_social_mode)
                             .wrapProgress(getActivity())
                             .setCallback(new Callback<Channel>(){
                                @Override
                                public void onSuccess(Channel res){
                                    if (res != null) {
                                    		 ((MainActivity) getActivity()).joinChannel(res);
                                        removeAddDialog();
                                    }
                                }
                        
                                @Override
                                public void onError(ErrorResponse error){
                                    // On failure the error's own toast is shown and the dialog
                                    // stays open.
                                    error.showToast(getActivity());
                                }
         
                        }).exec();  
                    }
                    else Toast.makeText(getActivity(), R.string.textToastTopic, Toast.LENGTH_SHORT).show();  
                }
                else{
                    // Closed room: no channel is created here. The topic and flags go to
                    // FriendsFragment with codi 33, and the dialog closes.
                    if(!TextUtils.isEmpty(topic_chanel))
                    {
                        Bundle args = new Bundle();
                        args.putInt("codi", 33);
                        args.putString("topic_chanel",topic_chanel );
                        args.putBoolean("is_private",is_private);
                        args.putBoolean("is_social_mode",is_social_mode);
                        Nav.go(getActivity(), FriendsFragment.class, args);
                        mDialog.hide();
                        removeAddDialog();
                    }
                    else Toast.makeText(getActivity(), R.string.textToastTopic, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Window window = mDialog.getWindow();
        // Full width, own height, anchored to the bottom of the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        mDialog.show();
    }
       
    
    /**
     * Opens a second bottom dialog with a text field and a character counter. Done appends the
     * typed topic to the room dialog's label and stores it in topic_chanel.
     */
    public void showNewTopic(final TextView text){
        AndroidUtilities.checkDisplaySize();
        Dialog mDialogN = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialogN.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogN.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialogN.setContentView(R.layout.dialog_topic_new);
        mDialogN.setCancelable(true);
        if (mDialogN.isShowing()) return;
        final EditText text_topic = mDialogN.findViewById(R.id.textTpoicNew);
        final TextView counterCharact = mDialogN.findViewById(R.id.counterCharact);
        Button done = mDialogN.findViewById(R.id.doneTopicO);
        Button cancel = mDialogN.findViewById(R.id.cancel);
        text_topic.setFocusable(true);

        AndroidUtilities.showKeyboard(text_topic); 
        text_topic.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Remaining characters are 60 minus the length. For example, 12 typed characters
                // show 48.
                int remain = 60 - s.toString().length();
                counterCharact.setText(getActivity().getResources().getString(R.string.counterCharacteres, remain));

                // The topic is stored on each edit, so text typed before Cancel still counts as
                // the topic.
                topic_chanel = text_topic.getText().toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtilities.hideKeyboard(v); 
               mDialogN.hide();
               mDialogN.dismiss();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtilities.hideKeyboard(v);   
                if (text_topic.getText() != null) {
                    // Builds the label from its current text, a space and the formatted lastText
                    // string holding the topic.
                    String line = text.getText() +" "+ getString(R.string.lastText, text_topic.getText().toString());
                    text.setText(line);
                    topic_chanel = text_topic.getText().toString();
                    mDialogN.hide();
                    mDialogN.dismiss();
                }
            }
        });

        Window window = mDialogN.getWindow();
        // Height comes from displaySize, which checkDisplaySize refreshes at the start of this
        // method.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.displaySize.y );
        window.setGravity(Gravity.BOTTOM);
        mDialogN.show();
    }
    
    

    /**
     * Dismisses this screen's new-room dialog, clears the reference and logs any exception from
     * dismissing it.
     */
    public void removeAddDialog(){
        try{
            if (mDialog != null) {
                mDialog.dismiss();
                // Clearing the reference lets add_room_topic build a new dialog on its next call.
                mDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
   
    public void getFriendsOnline(View view){                 
        Bundle args = new Bundle();
        // Opens FriendsFragment with codi 22, while the closed-room flow passes 33.
        args.putInt("codi", 22);
        Nav.go(getActivity(), FriendsFragment.class, args);
    }
    
    private ViewOutlineProvider roundedCornersOutline=new ViewOutlineProvider(){
		@Override
		public void getOutline(View view, Outline outline){
			// The size is read each time the outline is requested, so the 8dp rounded rect follows
			// the view's current width and height.
			outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), V.dp(8));
		}
	};
}
