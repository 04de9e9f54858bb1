/*
 * Lets the user invite someone to the app by phone number, and lists the device contacts that have
 * a phone number, filterable by name. onAttach checks whether the "id" argument is the session
 * user. loadInvites then asks Me for the invite count, shows the invite panel only for that user
 * when invites remain, and, if READ_CONTACTS is granted, reads contacts on a worker thread. The
 * reader posts progress to a dialog and hands its finished list to the UI thread, where it
 * replaces the static data that filter searches. Each invite attempt, whether it succeeds or
 * fails, ends by calling loadInvites again.
 */
package me.brasavel.houseclub.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.InviteToApp;
import me.brasavel.houseclub.api.methods.Me;
import me.brasavel.houseclub.api.model.adpt_list_contacts;
import me.brasavel.houseclub.api.model.dataPoplesPhone;

public class InvitesFragment extends BaseToolbarFragment {
private static final int PICK_PHOTO_RESULT = 468;
private EditText invitePhoneNum;
private ImageView photo, inviterPhoto;
private Button nextBtn;
private TextView txtP;
protected RecyclerView mRecyclerView;
private LinearLayout pn_permission;
private RelativeLayout pn_noInvite, pn_invite, pn_users;
private EditText first_name_input;
private Button load_permission, dismiss_btn;
/**
 * Static, and replaced on the UI thread by each read of the contacts.
 */
protected static List<dataPoplesPhone> data = new ArrayList<>();
private adpt_list_contacts mAdapter;
/**
 * Matched in onRequestPermissionsResult to recognise the answer to this fragment's request.
 */
public static final int REQUEST_READ_CONTACTS = 79;
private boolean self;
private int num_invites = 0;
private String bio_text, contact_id;
private PhoneNumberUtil phoneNumberUtil;
private CountryCodePicker countryCodePicker;
/**
 * Recreated on each contact read; counter numbers the progress messages.
 */
ArrayList<String> contactList;
Cursor cursor;
int counter;
private ProgressDialog pDialog;
/**
 * Created in onCreateContentView, so it is bound to the main thread's looper and its posts from
 * the contact thread run on the UI thread.
 */
private Handler updateBarHandler;
private Handler uiHandler = new Handler(Looper.getMainLooper());


	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		int user_id = getArguments().getInt("id");
		// parseInt throws if the session user id is not a number. A missing "id" argument gives 0.
		self = user_id == Integer.parseInt(ClubhouseSession.userID);
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.layout_invites, container, false);
		txtP = view.findViewById(R.id.txtP);
		first_name_input = view.findViewById(R.id.first_name_input);
		pn_noInvite = view.findViewById(R.id.pn_noInvite);
		pn_invite = view.findViewById(R.id.pn_invite);
		invitePhoneNum = view.findViewById(R.id.invite_phone_num);
		nextBtn = view.findViewById(R.id.invite_button);
		countryCodePicker = view.findViewById(R.id.country_code_picker);
		this.phoneNumberUtil = PhoneNumberUtil.createInstance(this.getActivity());
		nextBtn.setOnClickListener(this::onInviteClick);
		// Registering the field lets getNumber return its text combined with the selected country
		// code.
		countryCodePicker.registerPhoneNumberTextView(invitePhoneNum);
		dismiss_btn = view.findViewById(R.id.dismiss_btn);
		load_permission = view.findViewById(R.id.load_permission);
		pn_permission = view.findViewById(R.id.pn_permission);
		mRecyclerView = view.findViewById(R.id.rn);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(llm);
		load_permission.setOnClickListener(this::requestPermission);
		dismiss_btn.setOnClickListener(this::hidePermission);
		invitePhoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try{
                    // The selected country is the default region, so digits without a prefix parse
                    // as local. A number typed with a "+" prefix moves the picker to that number's
                    // region. Input that cannot be parsed yet throws and is ignored.
                    Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(invitePhoneNum.getText().toString(), countryCodePicker.getSelectedCountryNameCode());
                    String countryCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
                    if(countryCode!=null)
                       countryCodePicker.setCountryForNameCode(countryCode);
                } catch (NumberParseException e){
                    return;
                }
            }
        });
		// The user cannot dismiss the dialog; getAllContacts closes it after reading ends.
		pDialog = new ProgressDialog(getActivity(), R.style.AlertDialog);
		pDialog.setMessage(getString(R.string.loading));
		pDialog.setCancelable(false);
		updateBarHandler =new Handler();
		loadInvites();
		first_name_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit refilters the whole contact list.
				filter(s.toString());
			}
		});
		return view;
	}

	private String getCleanPhoneNumber(){
		return this.countryCodePicker.getNumber();
	}

	void filter(String text){
		// The match is a case-insensitive substring test on UserName, and an empty query keeps
		// every contact. When nothing matches, the adapter is left as it was, so the previous
		// results stay on screen.
		String query=text.toLowerCase();
		List temp=new ArrayList();
		for(int i=0;i<data.size();i++){
			Log.i("onQueryTextChange l: ", data.get(i).UserName.toLowerCase());
			if(data.get(i).UserName.toLowerCase().contains(query)){
				Log.i("onQueryTextChange h: ",query);
				temp.add(data.get(i));
			}
		}
		//update recyclerview
		if(temp.size()!=0){
			mAdapter = new adpt_list_contacts(getActivity(), temp);
			mRecyclerView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void loadInvites(){
		// This runs before the Me response arrives, so it uses the earlier count. On the first
		// load num_invites is still 0, so the stored value is -1.
		this.getActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt("notifications_invites", this.num_invites - 1).apply();
		new Me().setCallback(new Callback<Me.Response>() {
			@Override
			public void onSuccess(Me.Response result) {

				// The invite panel needs both the user's own profile and at least one invite left.
				// The count is kept for the preference update after a successful invite.
				if (self && result.num_invites > 0) {
					txtP.setText(getResources().getQuantityString(R.plurals.invites, result.num_invites, result.num_invites));
					num_invites = result.num_invites;
					pn_noInvite.setVisibility(View.GONE);
					pn_invite.setVisibility(View.VISIBLE);
				} else {
					pn_noInvite.setVisibility(View.VISIBLE);
					pn_invite.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(ErrorResponse error) {
			}
		}).exec();
		// The contact queries block, so they run on a separate thread. Without the permission, the
		// request panel is shown instead.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			pn_permission.setVisibility(View.GONE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					getAllContacts();
				}
			}).start();
        } else {
			pn_permission.setVisibility(View.VISIBLE);
		}




	}
	private void onInviteClick(View view){
		String oriPhoneNumber = this.getCleanPhoneNumber();
		Log.e("numberToInvite"," - "+oriPhoneNumber);
		// Fewer than five typed characters send nothing; for example, "1234" is ignored.
		if(!(this.invitePhoneNum.length() <= 4)) {
			// The number comes from the picker, so it carries the country code.
			InviteToApp inviteToApp = new InviteToApp("",oriPhoneNumber, "");
            inviteToApp.wrapProgress(this.getContext()).setCallback(new Callback<BaseResponse>() {
				@Override
				public void onSuccess(BaseResponse response) {
					Toast.makeText(InvitesFragment.this.getContext(), "success", Toast.LENGTH_SHORT).show();
					InvitesFragment.this.getActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt("notifications_invites", num_invites - 1).apply();
					loadInvites();
				}

                @Override
                public void onError(final ErrorResponse error) {
                    Toast.makeText(InvitesFragment.this.getContext(), "failed", Toast.LENGTH_SHORT).show();
					loadInvites();
                }
            }).exec();
        }
    }
	private void requestPermission(View view) {
		// The panel is the rationale, so a tap always asks, through this fragment so that its
		// onRequestPermissionsResult gets the answer. After the user chose not to be asked again,
		// the system shows no dialog.
		requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_READ_CONTACTS:
				// A denial or an empty result leaves the permission panel as it was.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							getAllContacts();
						}
					}).start();
				}
		}
	}
	public void hidePermission(View view){
		pn_permission.setVisibility(View.GONE);
	}
	/**
	 * Runs on a worker thread. For each contact that has a phone number, it posts a progress
	 * update, queries that contact's phone rows and keeps the contact only if a number was found.
	 * Results are gathered in a local list and published to the UI thread at the end.
	 */
	private void getAllContacts() {
		final List<dataPoplesPhone> read = new ArrayList<>();
		contactList=new ArrayList<String>();
		ContentResolver cr = getActivity().getContentResolver();
		counter=0;
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				null, null, null, null);
		final int total = cur != null ? cur.getCount() : 0; // read here: the progress updates run on the UI thread
		if (total > 0) {
			while (cur != null && cur.moveToNext()) {
				// Rows are used only if the name and id columns both exist.
				if (cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME) >= 0&&cur.getColumnIndex(ContactsContract.Contacts._ID) >= 0) {
					if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0){
						// Each post runs later on the UI thread, where counter is incremented. A
						// post that arrives after the cursor has closed cancels the dialog instead
						// of updating it.
						updateBarHandler.post(new Runnable() {
							@Override
							public void run() {
								if(cur.isClosed()){
									pDialog.cancel();
								}else {
									if (!pDialog.isShowing()) pDialog.show();
									if (getToolbar() != null) {
										// total counts all contacts, including those without a
										// number. With 200 contacts, the first message ends
										// ":0/200". counter advances only while the toolbar
										// exists.
										pDialog.setMessage(getString(R.string.text_agenda_00202992) + " :" + (counter++) + "/" + total);
									}
								}
							}
						});
						dataPoplesPhone contact= new dataPoplesPhone(Parcel.obtain());
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					Log.i("ContactsContract",name);
					contact.UserName=name;
					if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
						Cursor pCur = cr.query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[]{id}, null
						);
						// Each phone row overwrites the previous one, so a contact with two
						// numbers keeps the last one.
						while (pCur.moveToNext()) {
							contact.phoneNumber=pCur.getString(pCur.getColumnIndex(
									ContactsContract.CommonDataKinds.Phone.NUMBER));
						}
						// Contacts whose phone query returned no rows have a null number and are
						// dropped.
						WriteArray(read, contact);
						pCur.close();
					}
					}
				}
			}
		}
		if(cur!=null){
			cur.close();
		}
		// data is swapped on the UI thread so that filter never sees a list that is still being
		// built. An empty read leaves the list and search field hidden.
		uiHandler.post(new Runnable() { // Runs on the UI thread
			@Override
			public void run() {
				data = read;
				if(data.size()!=0){
					mAdapter = new adpt_list_contacts(getActivity(), data);
					mRecyclerView.setAdapter(mAdapter);
					pn_permission.setVisibility(View.GONE);
					mRecyclerView.setVisibility(View.VISIBLE);
					first_name_input.setVisibility(View.VISIBLE);
				}
			}
		});
		// This is posted after every progress update on the same handler, so the dialog closes
		// half a second after those updates have run.
		updateBarHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pDialog.cancel();
			}
		},500);
	}
	/**
	 * A contact is added only if it has a phone number.
	 */
	public static void WriteArray(List<dataPoplesPhone> list, dataPoplesPhone contact){
		if(contact.phoneNumber!=null){
		list.add(contact);
		}
	}

	private void onNextClick(View view){}
}
