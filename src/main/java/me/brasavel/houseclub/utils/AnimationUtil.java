/*
 * Fades the view with id pn1, found under the given root, in and out. slideUp makes it visible but
 * transparent, then fades it to opaque over 500 ms through slideUpNow. slideDown fades it to
 * transparent over 800 ms and then sets it GONE.
 */
package me.brasavel.houseclub.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;

import me.brasavel.houseclub.R;

public class AnimationUtil {

    public static void slideDown(View rootView) {
        Log.e("AnimationUtil", "o 4 ");
        final View view = rootView.findViewById(R.id.pn1);
        // translationY(0) also clears any vertical offset while the alpha fades.
        view.animate()
                .translationY(0)
                .alpha(0.0f)
                .setDuration(800)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Log.e("AnimationUtil", "o - ");

                        // The view is hidden only if it really reached full transparency when the
                        // end callback runs.
                        if(view.getAlpha() == 0.0f){
                            view.setVisibility(View.GONE);
                        }

                    }
                });
    }

    public static void slideUp(View rootView) {
        final View view = rootView.findViewById(R.id.pn1);
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);

        // Before layout the height is 0, so the fade waits until after the next layout pass
        // through post.
        if (view.getHeight() > 0)
            slideUpNow(view);
        else

            view.post(new Runnable() {
                public void run() {
                    slideUpNow(view);
                }
            });

    }

    /**
     * slideUp passes the pn1 view itself, and findViewById on a view returns that view when the id
     * matches. When the height is still 0, no fade runs and the view stays visible at alpha 0.
     */
    public static void slideUpNow(View rootView) {
        Log.e("AnimationUtil", "o 4 ");
        final View view = rootView.findViewById(R.id.pn1);
        final int height = view.getHeight();
        if (height > 0) {
            view.animate()
                    .alpha(1.0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Log.e("AnimationUtil", "o - ");
                            if(view.getAlpha() == 1.0f) {
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

}
