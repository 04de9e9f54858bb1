/*
 * Builds each screen's view as a vertical LinearLayout: a new Toolbar themed from the activity's
 * colorPrimary and homeAsUpIndicator, then the body from onCreateBody filling the rest.
 * onCreateView installs the toolbar as the action bar and applies the stored title, while setTitle
 * may run at any time and reaches the toolbar only while it exists. LoaderFragment overrides
 * onCreateBody to wrap the content.
 */
package me.brasavel.appkit.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import me.brasavel.appkit.utils.V;

/**
 * A screen with a toolbar above the content that the subclass builds in onCreateContentView.
 * The toolbar is made the activity's action bar, so menus of setHasOptionsMenu show on it. It
 * shows the title given to setTitle and, when there is a screen to go back to, a back arrow that
 * calls onToolbarNavigationClick.
 */
public abstract class ToolbarFragment extends Fragment {

    private Toolbar toolbar;
    /**
     * Kept across views so a rebuilt toolbar gets a title that was set while there was none.
     */
    private CharSequence title;

    public abstract View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    /**
     * What goes under the toolbar: the content itself here.
     */
    protected View onCreateBody(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        return onCreateContentView(inflater, parent, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        // Index 0 and 1 of the TypedArray follow the order of this attribute array; recycle is
        // called only once both drawables are read.
        TypedArray a = getToolbarContext().obtainStyledAttributes(
                new int[]{android.R.attr.colorPrimary, android.R.attr.homeAsUpIndicator});
        toolbar = new Toolbar(getToolbarContext());
        toolbar.setBackground(a.getDrawable(0));
        Drawable upArrow = a.getDrawable(1);
        a.recycle();
        // Elevation is 4dp converted to whole pixels by V.dp.
        toolbar.setElevation(V.dp(4));
        layout.addView(toolbar);

        // setActionBar puts its own navigation listener on the toolbar, so ours is set after it.
        // The title goes through the action bar, so the activity's title does not replace it.
        getActivity().setActionBar(toolbar);
        getActivity().getActionBar().setTitle(title);
        // The arrow appears only when this screen was reached through a back-stack transaction, as
        // with Nav.go; the first screen and those after goClearingStack get none.
        if(getFragmentManager().getBackStackEntryCount() > 0){
            toolbar.setNavigationIcon(upArrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    onToolbarNavigationClick();
                }
            });
        }

        // Height 0 with weight 1 makes the body take all the height the toolbar leaves.
        layout.addView(onCreateBody(inflater, layout, savedInstanceState),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // views a screen added to its toolbar may be added again to the next view's toolbar
        toolbar.removeAllViews();
        // null marks the view as gone for setTitle and getToolbar.
        toolbar = null;
    }

    /**
     * The toolbar, or null while the fragment has no view.
     */
    protected Toolbar getToolbar(){
        return toolbar;
    }

    /**
     * The context for views that go into the toolbar; usable as soon as the fragment is attached.
     */
    protected Context getToolbarContext(){
        return getActivity();
    }

    /**
     * May be called before the view exists; the toolbar shows the last title set.
     */
    protected void setTitle(int resId){
        setTitle(getString(resId));
    }

    protected void setTitle(CharSequence title){
        this.title = title;
        if(toolbar != null)
            toolbar.setTitle(title);
    }

    /**
     * The toolbar's back arrow was tapped.
     */
    public void onToolbarNavigationClick(){
        // With MainActivity this pops one back-stack entry or finishes the activity.
        getActivity().onBackPressed();
    }
}
