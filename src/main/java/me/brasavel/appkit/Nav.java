/*
 * Swaps full-screen fragments in the activity's content view through its FragmentManager. go adds
 * each change to the back stack, so Back undoes it; goClearingStack pops every entry first, so the
 * new screen becomes the bottom one.
 */
package me.brasavel.appkit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Moves between screens. Every screen is a fragment shown in the activity's content view
 * (android.R.id.content); the host activity has no layout of its own.
 */
public final class Nav {

    private Nav(){
    }

    /**
     * Shows a new fragmentClass with args in place of the current screen; Back returns to it.
     */
    public static void go(Activity activity, Class<? extends Fragment> fragmentClass, Bundle args){
        activity.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, Fragment.instantiate(activity, fragmentClass.getName(), args))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Empties the back stack, then shows a new fragmentClass with args, so Back leaves the app.
     */
    public static void goClearingStack(Activity activity, Class<? extends Fragment> fragmentClass, Bundle args){
        FragmentManager fm = activity.getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE removes every entry at once, before the
        // replace runs; the replace below is not added to the stack.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(android.R.id.content, Fragment.instantiate(activity, fragmentClass.getName(), args))
                .commit();
    }
}
