/*
 * Shows the waitlist screen and greets the user by the name stored in the activity's preferences.
 * When the session has a user ID, the greeting is updated with the username from the profile
 * request. At the same time the screen asks the server for the waitlist status. Once the user is
 * no longer waitlisted, the flag is saved in ClubhouseSession and the app moves on to registration
 * or to NewHome. Logging out clears the stored credentials and returns to login.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.appkit.api.SimpleCallback;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.CheckWaitlistStatus;
import me.brasavel.houseclub.api.methods.GetProfile;

public class WaitlistedFragment extends BaseToolbarFragment {

    TextView textWelcome;
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        setTitle(R.string.waitlist);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View v=inflater.inflate(R.layout.waitlist, parent, false);
        textWelcome=v.findViewById(R.id.title);
        // getPreferences is private to this activity, so the name is only found if the same
        // activity stored it.
        String userName= getActivity().getPreferences(Context.MODE_PRIVATE).getString("userName", null);
        if (userName!=null)
            textWelcome.setText(getString(R.string.textWelcomeListWait,"@"+userName));

        v.findViewById(R.id.log_out).setOnClickListener(this::logOut);

        if (ClubhouseSession.userID!=null){
            // Throws NumberFormatException if the stored ID is not a decimal number.
            int id=Integer.parseInt(ClubhouseSession.userID);

            GetProfile myProfile=new GetProfile(id);
            myProfile.setCallback(new SimpleCallback<GetProfile.Response>(this){
                @Override
                public void onSuccess (GetProfile.Response res){

                    // A null or empty username keeps the greeting built from preferences.
                    if (!TextUtils.isEmpty(res.userProfile.username)) {
                        textWelcome.setText(getString(R.string.textWelcomeListWait, "@"+res.userProfile.username));
                    }

                }
            }).exec();

            CheckWaitlistStatus waitStatus=new CheckWaitlistStatus();
            waitStatus.setCallback(new Callback<CheckWaitlistStatus.Response>() {
                @Override
                public void onSuccess(CheckWaitlistStatus.Response res) {
                    if (!res.isWaitlisted) {
                        ClubhouseSession.isWaitlisted = false;
                        // Saved before leaving, so the stored session matches the new status.
                        ClubhouseSession.write();
                        // Onboarding users go to RegisterFragment and all others go to NewHome;
                        // either way the back stack is cleared.
                        if (res.isOnboarding)
                            Nav.goClearingStack(getActivity(), RegisterFragment.class, null);
                        else
                            Nav.goClearingStack(getActivity(), NewHome.class, null);
                    }
                }

                @Override
                public void onError(ErrorResponse error) {

                }
            })
            .exec();
        }else if (userName!=null){
            textWelcome.setText(getString(R.string.textWelcomeListWait, "@"+userName));
        }


        return v;
    }
    private void logOut(View v){
        ClubhouseSession.userToken=null;
        ClubhouseSession.userID=null;
        // Persisting the cleared token and ID before navigating means the stored session no longer
        // holds them.
        ClubhouseSession.write();
        Nav.goClearingStack(getActivity(), LoginFragment.class, null);
    }

}
