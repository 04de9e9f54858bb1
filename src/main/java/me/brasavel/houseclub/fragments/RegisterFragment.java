/*
 * Collects a first name, last name and username for a new account, asks the user to confirm the
 * full name in a dialog, then submits the form. Confirming runs onNextClick, which checks field
 * lengths and chains three requests: name update, username update, then waitlist check. Each
 * request starts only from the success callback of the one before it, so they always run in that
 * order. The waitlist result picks the next screen, and the back stack is cleared either way. A
 * failed request shows a toast and ends the chain, leaving the user on this form.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.CheckWaitlistStatus;
import me.brasavel.houseclub.api.methods.UpdateName;
import me.brasavel.houseclub.api.methods.UpdateUsername;
import me.brasavel.houseclub.utils.AndroidUtilities;

public class RegisterFragment extends BaseToolbarFragment{
	private EditText firstNameInput, lastNameInput, usernameInput;
	private Button nextBtn;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		setTitle(R.string.register);
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view=inflater.inflate(R.layout.register, container, false);
		firstNameInput=view.findViewById(R.id.first_name_input);
		lastNameInput=view.findViewById(R.id.last_name_input);
		usernameInput=view.findViewById(R.id.username_input);
		nextBtn=view.findViewById(R.id.next);
		// The Next button does not submit anything itself; it only opens the confirmation dialog,
		// and submission starts from that dialog's done button.
		nextBtn.setOnClickListener(this::confirmeName);
		return view;
	}

	/**
	 * No input is checked here, so empty fields still reach the dialog; the message joins first
	 * and last name with one space, e.g. "Ann" and "Lee" give "Ann Lee".
	 */
	public void confirmeName(View view)
	{
		final Dialog dialog;
		AndroidUtilities.checkDisplaySize();
		String firstName = firstNameInput.getText().toString();
		String secondName = lastNameInput.getText().toString();
		usernameInput.getText().toString();
		dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window background is made transparent so only the dialog layout's own background is
		// drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_change_name);
		dialog.setCancelable(true); 
		if(dialog.isShowing()){ 
			return;
		}
		TextView nameMessage = dialog.findViewById(R.id.name_message);
		String mess = getString(R.string.editNameFullUpNote2, firstName + " " + secondName);
		nameMessage.setText(mess);
		Button done_button = dialog.findViewById(R.id.doneTopicO);
		Button cancel = dialog.findViewById(R.id.cancel);
		done_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The requests are started before the dialog closes; their results arrive
                        // later through the callbacks in onNextClick.
                        onNextClick();
						dialog.hide();
						dialog.dismiss();
                    }
                });
		cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide();
						dialog.dismiss();
                    }
                });
		Window w = dialog.getWindow(); 
		// Full screen width, height wrapped to the content, centred both ways.
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		w.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL); 
		dialog.show();
	}

	/**
	 * Checks stop at the first rule that fails, and no request is sent: every field needs at least
	 * two characters and the username at most sixteen. For example, username "a" gives the
	 * all-fields message and a 17-character username gives the limit message.
	 */
	private void onNextClick(){
		final String firstName=firstNameInput.getText().toString();
		final String lastName=lastNameInput.getText().toString();
		final String username=usernameInput.getText().toString();
		if(firstName.length()<2 || lastName.length()<2 || username.length()<2){
			Toast.makeText(getActivity(), R.string.all_fields_are_required, Toast.LENGTH_SHORT).show();
			return;
		}
		if(username.length()>16){
			Toast.makeText(getActivity(), R.string.username_limit, Toast.LENGTH_SHORT).show();
			return;
		}
		// The server receives the name as one string of first and last name joined by a space.
		new UpdateName(firstName+" "+lastName)
		.wrapProgress(getActivity())
		.setCallback(new Callback<BaseResponse>(){
			@Override
			public void onSuccess(BaseResponse res){
				// The username is sent only after the name update has succeeded, so a failure here
				// comes after the name is already accepted.
				new UpdateUsername(username)
				.wrapProgress(getActivity())
				.setCallback(new Callback<BaseResponse>(){
					@Override
					public void onSuccess(BaseResponse res){
						// The username is stored in this activity's private preferences under
						// "userName" only once the server has accepted it.
						getActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("userName", username).apply();
						// Unlike the two updates, this request is not wrapped with a progress
						// indicator.
						new CheckWaitlistStatus()
						.setCallback(new Callback<CheckWaitlistStatus.Response>(){
							@Override
							public void onSuccess(CheckWaitlistStatus.Response res){
								if(!res.isWaitlisted){
									// The flag is cleared and written out before navigating, so
									// the stored session is no longer marked waitlisted.
									ClubhouseSession.isWaitlisted=false;
									ClubhouseSession.write();
									Bundle args=new Bundle();
									// The session user id is a string and must hold a decimal
									// integer for this parse to succeed.
									args.putInt("id", Integer.parseInt(ClubhouseSession.userID));
									Nav.goClearingStack(getActivity(), EditPhotoFragment.class, args);
								}else{
									// The waitlisted branch leaves the session flag untouched and
									// passes no arguments.
									Nav.goClearingStack(getActivity(), WaitlistedFragment.class, null);
								}
							}

							// A failed waitlist check is shown and the user stays on this
							// screen.
							@Override
							public void onError(ErrorResponse error){
								error.showToast(getActivity());
							}
						})
						.exec();
					}

					@Override
					public void onError(ErrorResponse error){
						// A rejected username ends the chain here; the name update that already
						// succeeded is not undone by this code.
						error.showToast(getActivity());
					}
				})
				.exec();
			}

			@Override
			public void onError(ErrorResponse error){
				error.showToast(getActivity());
			}
		})
		.exec();
	}
}
