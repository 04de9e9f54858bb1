/*
 * ItemTouchHelper drives the swipe, but the thresholds keep it from ever completing. onChildDraw
 * records the swiped row and whether it passed the button width, and clearView pins that row open.
 * A touch listener added in getMovementFlags closes the row on the next press, and onDraw paints
 * the button in the gap. currentItemViewHolder and buttonShown are the state all of these share.
 */
package me.brasavel.houseclub.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A left swipe on a row reveals a "Hide" button behind it. A row swiped past the button's width
 * stays open; the next touch on the list closes it, and a touch on the button also calls
 * actions.onLeftClicked(position). Rows are never swiped away by the swipe itself.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    /**
     * Given in dp, and buttonWidth turns it into pixels: 90 × density 2.0 = 180 px.
     */
    private static final float BUTTON_WIDTH_DP = 90;

    private final SwipeControllerActions actions;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    /**
     * The row swiped last; together with buttonShown it names the open row, and hideButton resets
     * both together.
     */
    private RecyclerView.ViewHolder currentItemViewHolder;
    private boolean buttonShown;

    public SwipeController(SwipeControllerActions actions) {
        this.actions = actions;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // getMovementFlags runs for every row, so this identity check adds the listener once per
        // RecyclerView instead of stacking one per call.
        if (this.recyclerView != recyclerView) {
            this.recyclerView = recyclerView;
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    // Only the first press after a row has opened is handled; every other event
                    // passes through to the list.
                    if (!buttonShown || e.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
                    // Saved because hideButton clears the field before the action needs this row's
                    // position.
                    RecyclerView.ViewHolder holder = currentItemViewHolder;
                    boolean onButton = buttonRect(holder.itemView).contains(e.getX(), e.getY());
                    hideButton();
                    if (onButton) actions.onLeftClicked(holder.getAdapterPosition());
                    // Returning true claims the gesture, so a press anywhere just closes the row
                    // and does not also reach the rows below.
                    return true;
                }
            });
        }
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /** No swipe distance completes a swipe: the row always comes back, or stays open on the button. */
    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return Float.MAX_VALUE;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // Together with the threshold, this means no fling speed can finish a swipe either, so
        // onSwiped stays empty.
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            float width = buttonWidth(viewHolder.itemView);
            // While the finger is down, the offset decides whether the row opens: with a 180 px
            // width, dX -200 sets buttonShown and dX -100 clears it.
            if (isCurrentlyActive) {
                currentItemViewHolder = viewHolder;
                buttonShown = dX <= -width;
            } else if (buttonShown && viewHolder == currentItemViewHolder) {
                // After release ItemTouchHelper animates dX back toward 0; clamping holds an open
                // row at -width, so dX -50 is drawn at -180.
                dX = Math.min(dX, -width);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super.clearView resets the row's translation, so the reopening below must come after it.
        super.clearView(recyclerView, viewHolder);
        // The row swiped open stays open after the swipe ends.
        if (buttonShown && viewHolder == currentItemViewHolder) {
            viewHolder.itemView.setTranslationX(-buttonWidth(viewHolder.itemView));
        }
    }

    /** Draws the button behind the row being swiped or left open (called from an ItemDecoration). */
    public void onDraw(Canvas c) {
        // A row at rest has translation 0, so nothing is drawn unless a row is offset to the left.
        if (currentItemViewHolder == null || currentItemViewHolder.itemView.getTranslationX() >= 0) return;
        View itemView = currentItemViewHolder.itemView;
        RectF button = buttonRect(itemView);
        // Corners and text scale with the button: at 180 px the corner radius is 22.5 and the text
        // size is 36.
        float corners = button.width() / 8;
        paint.setColor(Color.RED);
        c.drawRoundRect(button, corners, corners, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(button.width() / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of ascent plus descent centres the glyphs;
        // ascent -30 and descent 8 put the baseline 11 px below the centre.
        c.drawText("Hide", button.centerX(), button.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
    }

    private void hideButton() {
        currentItemViewHolder.itemView.setTranslationX(0);
        currentItemViewHolder = null;
        buttonShown = false;
        // Invalidating runs onDraw again with no open row, so the button disappears.
        recyclerView.invalidate();
    }

    private static float buttonWidth(View itemView) {
        return BUTTON_WIDTH_DP * itemView.getResources().getDisplayMetrics().density;
    }

    private static RectF buttonRect(View itemView) {
        // Given in the list's coordinates, which match both the listener's touch event and
        // onDraw's canvas; getRight ignores translation, so the button stays at the row's right
        // edge.
        return new RectF(itemView.getRight() - buttonWidth(itemView), itemView.getTop(),
                itemView.getRight(), itemView.getBottom());
    }
}
