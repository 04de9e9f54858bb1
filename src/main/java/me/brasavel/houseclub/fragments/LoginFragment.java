/*
 * Signs in by phone in two steps. Send code checks the number field and calls
 * StartPhoneNumberAuth; on success it remembers the number in phone and reveals the code panel.
 * Sign in requires that remembered number and a code, then calls CompletePhoneNumberAuth. It
 * copies the user id, token and waitlist flag into ClubhouseSession, saves the session, and clears
 * the stack to the screen the response calls for.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.CompletePhoneNumberAuth;
import me.brasavel.houseclub.api.methods.StartPhoneNumberAuth;

/**
 * Sign in: the phone number asks the server for a code, then the code signs in. The session is
 * written before the next screen (waitlist, registration for a new account, or home).
 */
public class LoginFragment extends BaseToolbarFragment {

    private EditText phoneInput, codeInput;
    private View codePanel;
    /**
     * Set only after the server accepted the number; sign-in uses this value, so edits to the
     * phone field after the code was sent are ignored.
     */
    private String phone;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.screen_login_title);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_login, parent, false);
        phoneInput = v.findViewById(R.id.phone_input);
        codeInput = v.findViewById(R.id.code_input);
        codePanel = v.findViewById(R.id.code_panel);
        Button sendCode = v.findViewById(R.id.send_code);
        Button signIn = v.findViewById(R.id.sign_in);
        sendCode.setOnClickListener(this::onSendCodeClick);
        signIn.setOnClickListener(this::onSignInClick);
        return v;
    }

    private void onSendCodeClick(View v) {
        // Trimmed so that surrounding spaces neither pass the empty check nor reach the server.
        final String number = phoneInput.getText().toString().trim();
        // Blank or whitespace-only input is rejected locally, and no request is made.
        if (number.isEmpty()) {
            Toast.makeText(getActivity(), R.string.all_fields_are_required, Toast.LENGTH_SHORT).show();
            return;
        }
        new StartPhoneNumberAuth(number)
                .wrapProgress(getActivity())
                .setCallback(new Callback<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse res) {
                        phone = number;
                        // Revealing the code panel and focusing its input is the only visible sign
                        // that the code was sent.
                        codePanel.setVisibility(View.VISIBLE);
                        codeInput.requestFocus();
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        error.showToast(getActivity());
                    }
                })
                .exec();
    }

    private void onSignInClick(View v) {
        String code = codeInput.getText().toString().trim();
        // phone stays null until a code was requested successfully, so pressing Sign in first
        // shows the same required-fields toast.
        if (phone == null || code.isEmpty()) {
            Toast.makeText(getActivity(), R.string.all_fields_are_required, Toast.LENGTH_SHORT).show();
            return;
        }
        new CompletePhoneNumberAuth(phone, code)
                .wrapProgress(getActivity())
                .setCallback(new Callback<CompletePhoneNumberAuth.Response>() {
                    @Override
                    public void onSuccess(CompletePhoneNumberAuth.Response res) {
                        // userID is stored as a String; ProfileFragment recognises the user's own
                        // profile by comparing String.valueOf of its id against it.
                        ClubhouseSession.userID = String.valueOf(res.userProfile.userId);
                        ClubhouseSession.userToken = res.authToken;
                        ClubhouseSession.isWaitlisted = res.isWaitlisted;
                        ClubhouseSession.write();
                        // The waitlist check comes first, so a waitlisted account goes to
                        // WaitlistedFragment even when it is also onboarding.
                        if (res.isWaitlisted)
                            Nav.goClearingStack(getActivity(), WaitlistedFragment.class, null);
                        else if (res.isOnboarding)
                            Nav.goClearingStack(getActivity(), RegisterFragment.class, null);
                        else
                            Nav.goClearingStack(getActivity(), NewHome.class, null);
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        error.showToast(getActivity());
                    }
                })
                .exec();
    }
}
