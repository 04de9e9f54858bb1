/*
 * Shows a scrollable list of events, lets the user switch between three listings from a drop-down
 * in the toolbar, and walks the user through creating an event in bottom-sheet dialogs. Loading
 * starts in onAttach: doLoadData runs get_data_events, whose JSON comes back through
 * onTaskCompleted with id 166, and the Me request fills userMe, which the create flow needs before
 * it does anything. Id 3232 brings an event id instead, which leads through GetEvent and
 * GetChannel to a join prompt and then to MainActivity. While creating, the picker callbacks write
 * into the one shared calendar, and hosts picked in FriendsFragment arrive as EventBus Bundles
 * that fill list and HostsSelect. A successful publish stores a reminder alarm and opens a share
 * sheet; the static mList and data hold whichever listing was loaded last.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;
import com.explorestack.consent.Consent;
import com.explorestack.consent.ConsentManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.appkit.api.SimpleCallback;
import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.MainActivity;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.api.get_data_events;
import me.brasavel.houseclub.api.methods.CreatEvent;
import me.brasavel.houseclub.api.methods.GetAllEvents;
import me.brasavel.houseclub.api.methods.GetChannel;
import me.brasavel.houseclub.api.methods.GetEvent;
import me.brasavel.houseclub.api.methods.GetMyEvents;
import me.brasavel.houseclub.api.methods.Me;
import me.brasavel.houseclub.api.model.Channel;
import me.brasavel.houseclub.api.model.Event;
import me.brasavel.houseclub.api.model.Events;
import me.brasavel.houseclub.api.model.FullUser;
import me.brasavel.houseclub.api.model.User;
import me.brasavel.houseclub.api.model.adpt_events;
import me.brasavel.houseclub.component.MyFontTextViewBold;
import me.brasavel.houseclub.db.DatabaseHelper;
import me.brasavel.houseclub.domain.ApplicationLoader;
import me.brasavel.houseclub.model.Alarm;
import me.brasavel.houseclub.service.AlarmReceiver;
import me.brasavel.houseclub.utils.AndroidUtilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener: it receives get_data_events results, and the date and time
 * pickers it opens report back to onDateSet and onTimeSet.
 */
public class EventsFragment  extends LoaderFragment implements AsyncTaskCompleteListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    protected RecyclerView mRecyclerView;
    /**
     * Static, so every instance shares it; it is cleared and refilled on each id 166 result, with
     * at most 40 entries.
     */
    protected static List<Events> mList = new ArrayList<>();
    private RelativeLayout painel;
    private RelativeLayout.LayoutParams paramsN;
    private RelativeLayout.LayoutParams paramsRight;
    private RelativeLayout.LayoutParams paramsLeft;
    private RelativeLayout.LayoutParams paramsLeftOf;
    private RelativeLayout pn_main;
    private RelativeLayout pnError;
    private RelativeLayout pn_logo;
    private TextView Peoples;
    private TextView HostsLabel;
    private TextView Today;
    private TextView Clubs;

    /**
     * The create dialog, kept in a field so onMessageEvent can show it again after the host picker
     * closes; onDateSet and onTimeSet do nothing while it is null. The dialogs in onWarning,
     * onShowPrev and onShowMenu are locals with the same name.
     */
    private Dialog mDialogN;
    /**
     * Text of the chosen host names, each followed by " , "; newEvents resets it.
     */
    StringBuilder HostsSelect;
    private BannerView bannerView;
    public static final String MODE_EXTRA = "mode_extra";
    public static final String ALARM_EXTRA = "alarm_extra";
    /**
     * 24-hour clock with minutes, so a quarter past six in the evening shows as 18:15.
     */
    private static final String TIME_PATTERN = "HH:mm";
    /**
     * Created in onAttach at the current moment and shared by both pickers, the publish step, save
     * and onShowPrev.
     */
    private Calendar calendar;
    private DateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private TextView ValueTime;
    private String time_start_epoch;
    /**
     * Stays null until Me succeeds, and stays null if it fails, because onError does nothing.
     */
    private User userMe;
    /**
     * Rebuilt from list on every publish attempt that passes validation.
     */
    private List<FullUser> hosts;
    /**
     * Static result of the "all upcoming" or "my events" request, replaced whole on each answer.
     */
    protected static List<Events> data = new ArrayList<>();
    private TextView TitleMenu;
    private int codAdapter =0;
    /**
     * User ids of the chosen hosts. indexList always equals the list's size, so add(indexList, id)
     * appends at the end.
     */
    private List<Integer> list = new ArrayList<>();
    private int indexList = 0;
    /**
     * Which listing is active: 1 upcoming (the default, matching the initial title), 2 all
     * upcoming, 3 my events. onShowMenu uses it to place the check mark.
     */
    private  int cod_menuShow = 1;
    private EditText search;
    private CoordinatorLayout cl1;

    /**
     * Loading starts here, before any view exists, so the result handlers must cope with an
     * attached fragment and a view that may still be pending.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loadData();
        setHasOptionsMenu(true);
        calendar = Calendar.getInstance();
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());
        // EventBus refuses a second registration of the same subscriber, so the check lets
        // onAttach run again without it throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach, so Bundles sent after detach no longer reach
        // onMessageEvent.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout params built below are fields because onViewCreated and the menu handlers
        // reuse the same objects.
        View view = inflater.inflate(R.layout.events, container, false);
        painel = new RelativeLayout(getActivity(), null, R.style.DialogSlideAnim);

        mRecyclerView = view.findViewById(R.id.rn);
        pn_main = view.findViewById(R.id.pn_main);
        pnError = view.findViewById(R.id.pnError);
        bannerView = view.findViewById(R.id.appodeal_banner_view);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Item change animations run for 1000 ms.
        mRecyclerView.getItemAnimator().setChangeDuration(1000);
        mRecyclerView.setLayoutManager(llm);
        paramsRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsLeft = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsLeftOf = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsN = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Container for the toolbar header; onViewCreated fills it and adds it to the toolbar.
        pn_logo = new RelativeLayout(getToolbarContext());

        return view;
    }

    @Override
    protected void doLoadData() {
        // The event list and the user profile are requested separately; the list returns through
        // onTaskCompleted with id 166.
        get_data_events.onRun(getActivity(), this);
        new Me()
                .setCallback(new Callback<Me.Response>() {
                    @Override
                    public void onSuccess(Me.Response result) {
                        // userMe is set even when the answer has no profile, so the create button
                        // then works with empty name, photo and id.
                        userMe = new User();
                        if (result != null && result.user_profile != null) {
                            userMe.name = result.user_profile.name;
                            userMe.photoUrl = result.user_profile.photoUrl;
                            userMe.userId = result.user_profile.userId;
                        }
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                    }
                })
                .exec();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar has no shadow here; onConfigurationChanged sets it again after rotation.
        getToolbar().setElevation(0.0f);
        ImageView create = new ImageView(getActivity());
        MyFontTextViewBold Title = new MyFontTextViewBold(getActivity());
        Title.setText(getString(R.string.textMyEventsUpcoming));
        Title.setAllCaps(true);
        Title.setId(R.id.tw__composer_profile_divider);
        Title.setTextColor(getResources().getColor(R.color.Button_Peoples_text));
        Title.setGravity(Gravity.CENTER);
        Title.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp), null);
        Title.setMaxLines(1);
        Title.setEllipsize(TextUtils.TruncateAt.END);
        // dp(16) is converted to pixels and applied with the pixel unit, so the size follows
        // screen density.
        Title.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtilities.dp(16));
        // Shown again after Back: the header made before goes, and the title keeps the list's name.
        pn_logo.removeAllViews();
        if (TitleMenu != null) Title.setText(TitleMenu.getText());
        TitleMenu = Title;
        create.setImageResource(R.mipmap.add_eve);
        // The add icon sits on the right with a 40 px margin; the title takes the space from the
        // left edge up to the icon.
        paramsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsRight.setMargins(0, 0, 40, 0);
        create.setLayoutParams(paramsRight);
        // The id must be set before START_OF is added below, since that rule refers to the icon by
        // id.
        create.setId(R.id.friends_k);
        paramsLeftOf.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsLeftOf.addRule(RelativeLayout.START_OF, create.getId());

        paramsLeftOf.setMargins(0, 30, 0, 0);
        Title.setLayoutParams(paramsLeftOf);
        pn_logo.addView(create);
        pn_logo.addView(Title);
        Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the listing menu with the current listing checked.
                onShowMenu(cod_menuShow);
            }
        });

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until the Me request has answered, because the dialogs that
                // follow read userMe's name and photo.
                if (userMe != null) {
                    onWarning(v);
                }
            }
        });
        // The header goes into the toolbar itself, next to whatever the toolbar already holds.
        getToolbar().addView(pn_logo);

        // The stored consent goes to Appodeal; the banner view id is set before initialize and
        // show so the banner lands in this layout's view.
        Consent consent = ConsentManager.getInstance(getActivity()).getConsent();
        Appodeal.setBannerViewId(bannerView.getId());
        Appodeal.initialize(getActivity(), getString(R.string.APPODEAL_APP_KEY), Appodeal.BANNER, consent);
        Appodeal.setAutoCache(Appodeal.INTERSTITIAL, false);
        Appodeal.disableLocationPermissionCheck();
        Appodeal.disableWriteExternalStoragePermissionCheck();
        Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Set again because the toolbar's elevation can return to its default on a configuration
        // change.
        getToolbar().setElevation(0.0f);
    }


    @Override
    public void onRefresh() {
        // Runs doLoadData again, which reloads the default upcoming listing whatever the menu
        // currently shows, and fetches the profile again.
        loadData();
    }


    @Override
    public void onTaskCompleted(String result, int id) {
        if (id == 166) {
            try {
                // Cleared first, so a failed answer leaves an empty list and shows the error panel
                // rather than old entries.
                mList.clear();
                // A failed request gives a null result, shown as the empty list below.
                if (result == null) throw new JSONException("no answer");
                JSONObject jsonobject = new JSONObject(result);
                JSONArray eventsArray = jsonobject.getJSONArray("events");
                Log.i("onTaskCompleted", "-> events" + eventsArray);
                // At most 40 events are kept, and at most 8 hosts for each.
                for (int i = 0; i < Math.min(40, eventsArray.length()); i++) {
                    JSONObject eventJson = eventsArray.getJSONObject(i);
                    Events events = new Events();
                    Log.i("onTaskCompleted", "-> name" + eventJson.getString("name"));
                    // getString throws JSONException when a key is missing, which ends the whole
                    // loop. Example: if the third event has no "url", the first two stay in mList
                    // and the third is never added.
                    if (eventJson.getString("name") != null) {
                        events.name = eventJson.getString("name");
                        events.event_id = eventJson.getInt("event_id");
                        events.description = eventJson.getString("description");
                        events.url = eventJson.getString("url");

                        if (eventJson.getString("time_start") != null) {
                            events.time_start = eventJson.getString("time_start");
                        }
                        // getJSONArray also throws when "hosts" is missing; an empty array leaves
                        // events.hosts unset.
                        if (eventJson.getJSONArray("hosts").length() > 0) {
                            JSONArray hostsArray = eventJson.getJSONArray("hosts");
                            events.hosts = new ArrayList<User>();
                            for (int j = 0; j < Math.min(8, hostsArray.length()); j++) {
                                User hosts = new User();
                                JSONObject hostJson = hostsArray.getJSONObject(j);
                                hosts.name = hostJson.getString("name");
                                hosts.userId = hostJson.getInt("user_id");
                                hosts.photoUrl = hostJson.getString("photo_url");
                                events.hosts.add(hosts);
                            }

                        }
                    }

                    mList.add(events);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter or the error panel is shown, and dataLoaded() runs in both cases.
            if (mList.size() > 0) {
                adpt_events rnAdpt = new adpt_events(getActivity(), this, mList, this);
                mRecyclerView.setAdapter(rnAdpt);
                mRecyclerView.setVisibility(View.VISIBLE);
                pnError.setVisibility(View.GONE);
            } else {
                pnError.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
            dataLoaded();


        }

        if (id == 3232) {
            Log.e("GetEvent", "g " + result);
            if (result != null) {
                // Integer.parseInt throws NumberFormatException for text that is not a whole
                // number, and nothing here catches it.
                int k = Integer.parseInt(result);
                new GetEvent(k)
                        .wrapProgress(getActivity())
                        .setCallback(new Callback<GetEvent.Response>() {
                            @Override
                            public void onSuccess(GetEvent.Response res) {
                                Log.e("GetEvent", "y " + res);
                                // With a channel, the user is asked to join; without one, a toast
                                // says the event has expired or has not started yet (start time
                                // after now). If neither holds, nothing is shown.
                                if (res.event.channel != null) {
                                    joinChannelById(res.event.channel);
                                    Log.e("GetEvent", "y " + res.event.channel_id);
                                } else {
                                    if (res.event.isExpired) {
                                        Toast.makeText(getActivity(), R.string.event_expired, Toast.LENGTH_SHORT).show();
                                    } else if (res.event.timeStart.after(new Date())) {
                                        Toast.makeText(getActivity(), R.string.event_not_started, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onError(ErrorResponse error) {
                                error.showToast(getActivity());
                            }
                        })
                        .exec();
            }
        }
    }

    private void joinChannelById(String id) {
        // Loads the channel, asks for confirmation with its topic as the message, and joins only
        // when the user agrees.
        new GetChannel(id)
                .wrapProgress(getActivity())
                .setCallback(new Callback<Channel>() {
                    @Override
                    public void onSuccess(Channel result) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.join_this_room)
                                .setMessage(result.topic)
                                .setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        joinChannel(result);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        error.showToast(getActivity());
                    }
                })
                .exec();
    }

    /**
     * Casts the host activity, so this fragment must be shown inside MainActivity.
     */
    public void joinChannel(Channel channel) {
        ((MainActivity) getActivity()).joinChannel(channel);
    }

    /**
     * Label 1 opens the dialog as "new" with publish wording and no delete button; any other value
     * uses edit wording and shows delete. Each call builds a fresh dialog and replaces the field.
     */
    public void newEvents(int label) {
        AndroidUtilities.checkDisplaySize();
        mDialogN = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialogN.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogN.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialogN.setContentView(R.layout.dialog_new_events);
        mDialogN.setCancelable(true);

        if (mDialogN != null && mDialogN.isShowing()) {
            return;
        }
        ImageView img = mDialogN.findViewById(R.id.photo);
        Today = mDialogN.findViewById(R.id.Today);
        TextView name = mDialogN.findViewById(R.id.name);
        HostsLabel = mDialogN.findViewById(R.id.Hostss);
        ValueTime = mDialogN.findViewById(R.id.ValueTime);
        TextView Cancel = mDialogN.findViewById(R.id.cancel);
        TextView Publish = mDialogN.findViewById(R.id.Publish);
        TextView title = mDialogN.findViewById(R.id.title);
        TextView counterCharact = mDialogN.findViewById(R.id.counterCharact);

        EditText EventsName = mDialogN.findViewById(R.id.EventsName);
        // The layout id spelling stays as the code has it.
        final EditText textTopicNew = mDialogN.findViewById(R.id.textTpoicNew);

        LinearLayout delete = mDialogN.findViewById(R.id.deleteBt);
        // A new dialog starts with no hosts: the label text and the ids gathered are reset.
        HostsSelect = new StringBuilder();
        list.clear();
        indexList = 0;
        if (label == 1) {
            title.setText(getString(R.string.textMyEventsNew));
            Publish.setText(getString(R.string.textMyEventsPublish));
            delete.setVisibility(View.GONE);

        } else {
            title.setText(getString(R.string.textMyEventsEdit));
            Publish.setText(getString(R.string.textMyEventsSave));
            delete.setVisibility(View.VISIBLE);
        }
        textTopicNew.setFocusable(true);
        // The keyboard opens for the description field as soon as the dialog is built.
        AndroidUtilities.showKeyboard(textTopicNew);
        textTopicNew.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // remaining characters out of 200
                int charsLeft = 200 - s.toString().length();
                // Example: after 37 characters the counter shows 163.
                counterCharact.setText(getActivity().getResources().getString(R.string.counterCharacteres, charsLeft));
            }
        });

        // userMe is read without a null check; this dialog is reached through the create click,
        // which runs only once userMe is set.
        if (!TextUtils.isEmpty(userMe.name)) {
            name.setText(userMe.name);
        }
        if (userMe.photoUrl != null) {
            ViewImageLoader.load(img, new ColorDrawable(getActivity().getResources().getColor(R.color.grey)), userMe.photoUrl);
        } else {
            img.setImageDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.grey)));
        }
        Publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order and the first failure shows its toast and stops: name of at
                // least 5 characters; date label changed from its "today" text; time label
                // different from "6:00PM"; description of at least 8 characters. Since update()
                // rewrites both labels, picking only a time also changes the date label and lets
                // the date check pass.
                if (EventsName.length() < 5) {
                    AndroidUtilities.displayToast(pn_main, getActivity(), getString(R.string.textMyEventsMyAlert1), Toast.LENGTH_LONG);
                } else if (Today.getText().equals(getString(R.string.texEventsToday))) {
                    AndroidUtilities.displayToast(pn_main, getActivity(), getString(R.string.textMyEventsMyAlert2), Toast.LENGTH_LONG);
                } else if (ValueTime.getText().equals("6:00PM")) {
                    AndroidUtilities.displayToast(pn_main, getActivity(), getString(R.string.textMyEventsMyAlert2), Toast.LENGTH_LONG);

                } else if (textTopicNew.length() < 8) {
                    AndroidUtilities.displayToast(pn_main, getActivity(), getString(R.string.textMyEventsMyAlert3), Toast.LENGTH_LONG);
                } else {
                    // The event takes its start from calendar as it stands after the pickers, with
                    // the device time zone's id.
                    Event event = new Event();
                    event.owner_id = userMe.userId;
                    // Name and description go through encodeString before sending.
                    event.name = AndroidUtilities.encodeString(EventsName.getText().toString());
                    event.description = AndroidUtilities.encodeString(textTopicNew.getText().toString());
                    event.timeStart = calendar.getTime();
                    event.timestamp = calendar.getTimeInMillis();
                    event.timezone_identifier = calendar.getTimeZone().getID();
                    // Each host carries only its user id; the other FullUser fields keep their
                    // defaults.
                    hosts = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        FullUser fullUser = new FullUser();
                        fullUser.userId = list.get(i);
                        hosts.add(fullUser);
                    }
                    event.hosts = hosts;
                    new CreatEvent(event)
                            .wrapProgress(getActivity())
                            .setCallback(new SimpleCallback<CreatEvent.Response>(EventsFragment.this) {
                                @Override
                                public void onSuccess(CreatEvent.Response result) {
                                    if (result != null) {
                                        // The dialog closes only on a non-null answer; on error
                                        // the toast shows and the dialog stays open for another
                                        // try.
                                        mDialogN.hide();
                                        mDialogN.dismiss();
                                        Log.d("CreatEvent", "- " + result.events);
                                        if (result.events != null) {
                                            Log.d("CreatEvent", "- " + result.events.timeStart);

                                            // calendar takes the server's start time, so save()
                                            // and the date shown by onShowPrev follow the server.
                                            calendar.setTime(result.events.timeStart);
                                            // The alarm label is the name as typed, not the
                                            // encoded or returned name.
                                            save(result.events.eventId, EventsName.getText().toString(), calendar.getTimeInMillis(), calendar.get(Calendar.DAY_OF_WEEK));
                                            onShowPrev(result.events.name, String.valueOf(result.events.timeStart), result.events.url, result.events);
                                        }
                                    }
                                }

                                @Override
                                public void onError(ErrorResponse error) {
                                    error.showToast(getActivity());
                                }

                            })
                            .exec();
                }
            }


        });

        HostsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide() keeps the dialog for later; FriendsFragment sends the picks back as
                // Bundles to onMessageEvent, and a Bundle with cod 34 shows the dialog again.
                mDialogN.hide();
                Bundle b = new Bundle();
                // Key "codi" with 44 is what FriendsFragment receives in its arguments.
                b.putInt("codi", 44);
                Nav.go(getActivity(), FriendsFragment.class, b);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogN.hide();
                mDialogN.dismiss();
            }
        });

        // The date picker starts on calendar's current date and reports to onDateSet.
        Today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Activity activity = getActivity();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(activity, EventsFragment.this, year, month, day).show();
            }
        });

        ValueTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // The time picker starts on calendar's hour and minute in 24-hour mode and reports
                // to onTimeSet.
                new TimePickerDialog(activity, EventsFragment.this, hourOfDay, minute, true).show();

            }
        });


        // Full width and pinned to the bottom, like the other sheets here.
        Window window = mDialogN.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        mDialogN.show();

    }

    /**
     * The picker's month is zero-based, which is what Calendar.set expects. Hour and minute stay
     * as they were.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (mDialogN != null) {
            calendar.set(year, month, day);
            update();
        }
    }

    /**
     * Seconds and milliseconds stay from calendar's earlier value; only hour and minute change.
     */
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if (mDialogN != null) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            update();
        }
    }

    /**
     * Rewrites both labels from calendar. Example: 18:05 on the picked day sets the time label to
     * "18:05" and the date label to the long local date.
     */
    private void update() {
        if (Today != null) Today.setText(dateFormat.format(calendar.getTime()));
        if (ValueTime != null) ValueTime.setText(timeFormat.format(calendar.getTime()));
        // Also keeps a formatted copy of the start time in time_start_epoch.
        time_start_epoch = AndroidUtilities.getDate(calendar.getTimeInMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS+00:00");
        Log.i("onTimeSet", "date:  " + calendar.get(Calendar.DAY_OF_WEEK) + " formate " + time_start_epoch);

    }

    /**
     * Runs on the main thread, so the dialog and labels can be changed directly. Only Bundles
     * whose "label" equals this class's name are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Bundle event) {
        if (event != null) {
            Log.d("onMessageEvent", event.getString("label"));
            if (event.getString("label").equals(EventsFragment.class.getName())) {

                // cod 34 shows the create dialog again; any other Bundle with a positive id adds a
                // host.
                if (event.getInt("cod") == 34) {
                    if (mDialogN != null) {
                        mDialogN.show();
                    }
                } else {
                    // Example: picks with ids 12 then 7 give list [12, 7], indexList 2 and a label
                    // of "X , Y , ". Picking the same id twice adds it twice.
                    if (event.getInt("id") > 0) {
                        list.add(indexList, event.getInt("id"));
                        indexList++;

                        HostsSelect.append(event.getString("name"));
                        HostsSelect.append(" , ");
                        HostsLabel.setText(HostsSelect.toString());
                    }
                }
            }
        }
    }

    /**
     * A notice shown before creation; its one button opens the create dialog in "new" mode.
     */
    public void onWarning(View v) {
        AndroidUtilities.checkDisplaySize();
        final Dialog mDialogN = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialogN.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogN.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialogN.setContentView(R.layout.dialog_warning_events);
        mDialogN.setCancelable(true);
        if (mDialogN.isShowing()) {
            return;
        }


        Button ok = mDialogN.findViewById(R.id.cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create dialog is built and shown before this notice closes.
                newEvents(1);
                mDialogN.hide();
                mDialogN.dismiss();
            }
        });

        Window window = mDialogN.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        mDialogN.show();
    }

    /**
     * Shows the created event with share, Twitter and copy-link actions. The date comes from
     * calendar, which holds the server's start time after a publish.
     */
    public void onShowPrev(String name, String timeStart, String url, Event eventShow) {
        AndroidUtilities.checkDisplaySize();
        final Dialog mDialogN = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialogN.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogN.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialogN.setContentView(R.layout.dialog_events_show);

        mDialogN.setCancelable(true);
        mDialogN.setCanceledOnTouchOutside(true);
        if (mDialogN.isShowing()) {
            return;
        }
        TextView dateEvents = mDialogN.findViewById(R.id.DateEvents);
        TextView edit = mDialogN.findViewById(R.id.EventsEdit);
        TextView nameEm = mDialogN.findViewById(R.id.nameEvent);
        TextView Description = mDialogN.findViewById(R.id.Description);
        ImageView photo = mDialogN.findViewById(R.id.photo);

        // The header shows the current user's name and photo, or a grey fill when there is no
        // photo.
        if (!TextUtils.isEmpty(userMe.name)) {
            nameEm.setText(userMe.name);
        }
        if (userMe.photoUrl != null) {
            ViewImageLoader.load(photo, new ColorDrawable(getActivity().getResources().getColor(R.color.grey)), userMe.photoUrl);
        } else {
            photo.setImageDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.grey)));
        }
        dateEvents.setText(AndroidUtilities.getNewsDetailsDateTimeEventos(calendar.getTime()));
        // The description area shows the event name passed in.
        Description.setText(name);

        ImageButton share = mDialogN.findViewById(R.id.share);
        ImageButton shareTwitter = mDialogN.findViewById(R.id.shar_twwiter);
        ImageButton copyLink = mDialogN.findViewById(R.id.copyLink);
        RelativeLayout Cancel = mDialogN.findViewById(R.id.linePn);


        shareTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is a string resource, two spaces, then the event link; the sheet
                // closes after.
                AndroidUtilities.shareTwitter(getString(R.string.textSharet) + "  " + url, getActivity());
                mDialogN.hide();
                mDialogN.dismiss();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from starting the chooser is dropped, and the sheet closes either
                // way.
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.textSharet) + "  " + url);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.shardeVia)));
                } catch (Exception e) {
                }
                mDialogN.hide();
                mDialogN.dismiss();
            }

        });

        copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                // Without a clipboard service the handler returns and the sheet stays open.
                if (clipboard == null) {
                    return;
                }
                // A null link copies nothing, but the sheet still closes.
                if (url != null) {
                    ClipData clip = ClipData.newUri(getActivity().getContentResolver(), "URI", Uri.parse(url));
                    clipboard.setPrimaryClip(clip);
                }
                mDialogN.hide();
                mDialogN.dismiss();

            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit closes the sheet and does nothing else.
                mDialogN.hide();
                mDialogN.dismiss();
            }
        });
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mDialogN.hide();
                mDialogN.dismiss();

            }
        });

        Window window = mDialogN.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // The sheet is created just above, so this shows it.
        if (!mDialogN.isShowing()) {
            mDialogN.show();
        }

    }

    /**
     * Adds a new alarm row through DatabaseHelper and wraps the returned id; every call makes a
     * new row.
     */
    private Alarm getAlarm() {
        long alarmId = DatabaseHelper.getInstance(ApplicationLoader.applicationContext).addAlarm();
        return new Alarm(alarmId);
    }

    /**
     * Stores a reminder for the event and schedules it. The alarm time is today at the event's
     * hour and minute, and the day flag comes from the full start date.
     */
    private void save(int id, String name, long timeStart, int dayIndex) {
        Log.i("saveCalendar", "-  " + name + " - " + timeStart + " - " + dayIndex);
        Alarm alarm = getAlarm();
        alarm.setEvent_id(id);
        alarm.setLabel(name);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(timeStart);
        int startMinute = start.get(Calendar.MINUTE);

        int startHour = start.get(Calendar.HOUR_OF_DAY);
        // cald starts at the current moment, so only hour and minute are replaced. Example: an
        // event at 20:30 next Friday gives an alarm time of today at 20:30 with the current
        // seconds.
        Calendar cald = Calendar.getInstance();
        cald.set(Calendar.MINUTE, startMinute);
        cald.set(Calendar.HOUR_OF_DAY, startHour);
        alarm.setTime(cald.getTimeInMillis());
        alarm.setDay(AndroidUtilities.getStartIndexFromTime(start), true);
        // The row is written before scheduling, so the receiver gets the alarm as stored.
        DatabaseHelper.getInstance(getActivity()).updateAlarm(alarm);
        AlarmReceiver.setReminderAlarm(ApplicationLoader.applicationContext, alarm);
    }

    /**
     * Bottom sheet with three listings and cancel; cod puts the check mark on the active row, and
     * a value outside 1 to 3 marks none. Each listing updates the title, starts its request and
     * records itself in cod_menuShow.
     */
    public void onShowMenu(int cod) {
        AndroidUtilities.checkDisplaySize();
        final Dialog mDialogN = new Dialog(getActivity(), R.style.DialogSlideAnim);
        mDialogN.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogN.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialogN.setContentView(R.layout.dialog_menu_events);
        mDialogN.setCancelable(true);
        mDialogN.setCanceledOnTouchOutside(true);
        if (mDialogN.isShowing()) {
            return;
        }

        TextView menu_All = mDialogN.findViewById(R.id.menu_All);
        TextView menu_ForYou = mDialogN.findViewById(R.id.menu_ForYou);
        TextView menu_my = mDialogN.findViewById(R.id.menu_my);
        TextView menuCancel = mDialogN.findViewById(R.id.menuCancel);
        // One drawable is shared by the rows; each handler moves it to its own row and clears the
        // other two.
        Drawable imgIcon = getResources().getDrawable(R.drawable.ic_baseline_check_24);
        switch (cod){
            case 1:{
                menu_All.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                break;
            }
            case 2 :{
                menu_ForYou.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                break;
            }
            case 3 :{
                menu_my.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                break;
            }
        }
        menu_All.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_All.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                menu_ForYou.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                menu_my.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if (TitleMenu != null) {
                    TitleMenu.setText(getString(R.string.textMyEventsUpcoming));
                }
                // paramsLeftOf is the object already on the title; setting it again makes the
                // title lay out after its text changes.
                paramsLeftOf.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramsLeftOf.setMargins(0, 30, 0, 0);
                TitleMenu.setLayoutParams(paramsLeftOf);
                // Same request as the first load; the answer returns to onTaskCompleted with id
                // 166 and fills mList.
                get_data_events.onRun(getActivity(), EventsFragment.this);

                cod_menuShow = 1;
                mDialogN.hide();
                mDialogN.dismiss();
            }
        });
        menu_ForYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_All.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                menu_ForYou.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                menu_my.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if (TitleMenu != null) {
                    TitleMenu.setText(getString(R.string.textMyEventsAllUpcoming));
                }
                paramsLeftOf.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramsLeftOf.setMargins(0, 30, 0, 0);
                TitleMenu.setLayoutParams(paramsLeftOf);

                // Loads all upcoming events from position 0; the answer replaces the static data
                // list, and an empty or missing list shows the error panel.
                new GetAllEvents(0)
                        .wrapProgress(getActivity())
                        .setCallback(new SimpleCallback<GetAllEvents.Response>(EventsFragment.this) {
                            @Override
                            public void onSuccess(GetAllEvents.Response result) {
                                if (result.events != null) {
                                    Log.e("onTextChanged", "o - " + result.events + " 0- " + result.events.size());
                                    data = result.events;
                                    if (data.size() > 0) {

                                        adpt_events rnAdpt = new adpt_events(getActivity(), EventsFragment.this, data, EventsFragment.this);
                                        mRecyclerView.setAdapter(rnAdpt);
                                        mRecyclerView.setVisibility(View.VISIBLE);
                                        pnError.setVisibility(View.GONE);

                                    } else {
                                        pnError.setVisibility(View.VISIBLE);
                                        mRecyclerView.setVisibility(View.GONE);
                                    }
                                } else {
                                    pnError.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                }
                                // dataLoaded() runs whether or not events came back.
                                dataLoaded();
                            }
                        })
                        .exec();

                // Set right after the request starts, so the menu marks this listing even before
                // the answer arrives.
                cod_menuShow = 2;
                mDialogN.hide();
                mDialogN.dismiss();

            }
        });
        menu_my.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_All.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                menu_ForYou.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                menu_my.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);

                if (TitleMenu != null) {
                    TitleMenu.setText(getString(R.string.textMyEventsMyEvents));
                }
                paramsLeftOf.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramsLeftOf.setMargins(0, 30, 0, 0);
                TitleMenu.setLayoutParams(paramsLeftOf);

                // Loads the user's own events from position 0, handled the same way as the
                // all-upcoming listing.
                new GetMyEvents(0)
                        .wrapProgress(getActivity())
                        .setCallback(new SimpleCallback<GetMyEvents.Response>(EventsFragment.this) {
                            @Override
                            public void onSuccess(GetMyEvents.Response result) {
                                if (result.events != null) {
                                    Log.e("onTextChanged", "o - " + result.events + " 0- " + result.events.size());
                                    data = result.events;
                                    if (data.size() > 0) {
                                        adpt_events rnAdpt = new adpt_events(getActivity(), EventsFragment.this, data, EventsFragment.this);
                                        mRecyclerView.setAdapter(rnAdpt);
                                        mRecyclerView.setVisibility(View.VISIBLE);
                                        pnError.setVisibility(View.GONE);

                                    } else {
                                        pnError.setVisibility(View.VISIBLE);
                                        mRecyclerView.setVisibility(View.GONE);
                                    }
                                } else {
                                    pnError.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                }
                                dataLoaded();
                            }
                        })
                        .exec();


                // Set before the answer arrives, as for the other listings.
                cod_menuShow = 3;
                mDialogN.hide();
                mDialogN.dismiss();

            }
        });

        menuCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel closes the menu without changing the listing or title.
                mDialogN.hide();
                mDialogN.dismiss();

            }
        });

        // Full width and pinned to the bottom of the screen.
        Window window = mDialogN.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        if (!mDialogN.isShowing()) {
            mDialogN.show();
        }

    }

}
