/*
 * Lets the user change their display name: two fields are prefilled from the "username" argument
 * and the joined result is sent with UpdateName after a confirmation dialog. onCreateContentView
 * splits the name into the fields, onNextClick joins them again, and confirmeName builds the
 * dialog whose done button sends the request and, on success, returns to NewHome with the back
 * stack cleared.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.TextView;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.UpdateName;
import me.brasavel.houseclub.utils.AndroidUtilities;

public class EditNameFragment extends BaseToolbarFragment {

    private Button inviteButton;
    private ImageView inviterPhoto,photo;
    private Button followBtn,nextBtn;
    private static final int PICK_PHOTO_RESULT=468;
    private boolean self;
    private EditText first_name_input;
    private EditText last_name_input;
    private EditText bio;
    private  String UserName;

    @Override
    public void onAttach(Activity activity){

        super.onAttach(activity);
        self=getArguments().getInt("id")==Integer.parseInt(ClubhouseSession.userID);
        // The "username" argument must be present, since onCreateContentView calls indexOf on
        // UserName and would throw a NullPointerException on null.
        UserName=getArguments().getString("username");


    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.edit_name, container, false);

        first_name_input= view.findViewById(R.id.first_name_input);
        last_name_input= view.findViewById(R.id.last_name_input);

        nextBtn= view.findViewById(R.id.next);
        nextBtn.setOnClickListener(this::onNextClick);

        // pos is the first space, so only the first word goes to the first field and everything
        // after it, trimmed, goes to the second.
        int pos= UserName.indexOf(" ");

        // Split into first word and the rest when the name has a space
        if (UserName.split("\\w+").length>1 && pos!=-1) {

            String firstWord = UserName.substring(0, pos);
            String theRest = UserName.substring(pos).trim();

            first_name_input.setText(firstWord);
            last_name_input.setText(theRest);
        }else{
            // Single-word name: the first field receives it, the second stays empty.
            first_name_input.setText(UserName);
        }


        return view;

    }

    private void onNextClick(View view){
        // The two fields are joined with one space; an empty last name gives a trailing space,
        // e.g. "Ann ", and that string is sent unchanged.
        String  NewUserName=first_name_input.getText()+" "+last_name_input.getText();
        confirmeName(NewUserName);
    }


    public void confirmeName(String newUserName) {
        AndroidUtilities.checkDisplaySize();
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_change_name);

        dialog.setCancelable(true);

        if (dialog.isShowing()) {
            return;
        }

        TextView name_message = dialog.findViewById(R.id.name_message);
        // The confirmation text embeds the full new name, the same string UpdateName will send.
        name_message.setText(getString(R.string.editNameFullUp, newUserName));


        Button done = dialog.findViewById(R.id.doneTopicO);
        Button cancel = dialog.findViewById(R.id.cancel);

        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The request starts only on done; on success the dialog closes and the app
                // restarts at NewHome with the back stack cleared, and on error a toast shows and
                // the dialog closes while the name stays as it was.
                new UpdateName(newUserName)
                        .wrapProgress(getActivity())
                        .setCallback(new Callback<BaseResponse>() {
                            @Override
                            public void onSuccess(BaseResponse baseResponse){
                                dialog.hide();
                                dialog.dismiss();
                                Nav.goClearingStack(getActivity(), NewHome.class, null);
                            }

                            @Override
                            public void onError(ErrorResponse error){
                                error.showToast(getActivity());
                                dialog.hide();
                                dialog.dismiss();
                            }
                        })
                        .exec();

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.hide();
                dialog.dismiss();
            }
        });

        Window cdw = dialog.getWindow();

        // Layout and gravity are set after setContentView and before show, giving a full-width
        // dialog of content height centred on screen.
        cdw.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cdw.setGravity(Gravity.CENTER);
        dialog.show();


    }

}
