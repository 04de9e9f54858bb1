/*
 * Abstract with an empty default, so a subclass overrides onLeftClicked only when it needs it.
 */
package me.brasavel.houseclub.component;

/**
 * What SwipeController does when a revealed button is tapped; position is the row's adapter position.
 */
public abstract class SwipeControllerActions {

    public void onLeftClicked(int position) {
    }
}
