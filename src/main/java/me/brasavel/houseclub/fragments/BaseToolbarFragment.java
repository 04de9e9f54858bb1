package me.brasavel.houseclub.fragments;

import me.brasavel.appkit.fragments.ToolbarFragment;

/**
 * A screen with the toolkit's toolbar above content that shows at once (nothing loads first).
 */
public abstract class BaseToolbarFragment extends ToolbarFragment {
}
