/*
 * Adds a loading state to ToolbarFragment: the body is a FrameLayout holding the subclass content
 * and a centred spinner, and showState flips which one is visible from the loading flag.
 */
package me.brasavel.appkit.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A toolbar screen whose content first has to be loaded: loadData() shows a progress view and
 * calls doLoadData(), and the content shows once the subclass calls dataLoaded(). Both may be
 * called before the view exists (loadData usually runs in onAttach). The content is built once and
 * kept for the fragment's life, so what was loaded into it shows again when the screen comes back.
 */
public abstract class LoaderFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * True between loadData and dataLoaded; kept in a field so a view built later starts in the
     * right state.
     */
    private boolean loading;
    private View frame, content, progress;

    /**
     * Starts loading; the subclass calls dataLoaded() when done.
     */
    protected abstract void doLoadData();

    public void loadData(){
        loading = true;
        showState();
        doLoadData();
    }

    public void dataLoaded(){
        loading = false;
        showState();
    }

    @Override
    protected View onCreateBody(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        // frame survives onDestroyView, so the same view tree is returned; it must first be
        // detached from its old parent, or adding it to the new layout would throw.
        if(frame != null){
            // the screen is shown again (Back): its content moves from the old view to the new one
            ((ViewGroup) frame.getParent()).removeView(frame);
            return frame;
        }
        FrameLayout frame = new FrameLayout(getActivity());
        content = onCreateContentView(inflater, frame, savedInstanceState);
        frame.addView(content);
        progress = new ProgressBar(getActivity());
        frame.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Applies a loadData or dataLoaded call that came before the view existed.
        showState();
        return this.frame = frame;
    }

    private void showState(){
        // content is null until the view is first built; before that only the flag changes.
        if(content != null){
            content.setVisibility(loading ? View.GONE : View.VISIBLE);
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
