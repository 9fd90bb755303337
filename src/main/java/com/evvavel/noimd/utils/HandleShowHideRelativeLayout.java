/*
 * A RelativeLayout that infers soft-keyboard visibility from height changes while measuring and
 * tells registered KeyboardChanged listeners. Listeners are added and removed through the public
 * methods and are called in the order they were added.
 */
package com.evvavel.noimd.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class HandleShowHideRelativeLayout extends RelativeLayout {

	/**
	 * A listener added twice is called twice, and each remove call takes out only one entry.
	 */
	private ArrayList<KeyboardChanged> keyboardListener = new ArrayList<KeyboardChanged>();

	public void addKeyboardStateChangedListener(KeyboardChanged listener) {
		keyboardListener.add(listener);
	}

	public void removeKeyboardStateChangedListener(KeyboardChanged listener) {
		keyboardListener.remove(listener);
	}

	public HandleShowHideRelativeLayout(Context context) {
		super(context);
	}

	public HandleShowHideRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HandleShowHideRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
		// getHeight is the height from the last layout, so on the first measure it is 0 and any
		// positive proposed height reports the keyboard as hidden. For example, a change from 1200
		// to 700 reports it as shown, and an unchanged height reports nothing.
		final int actualHeight = getHeight();

		// A shrinking layout means the soft keyboard appeared; a growing one means it was hidden.
        if (actualHeight > proposedHeight) {
			notifyKeyboardShown();
        } else if (actualHeight < proposedHeight) {
        	notifyKeyboardHidden();
        }
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void notifyKeyboardHidden() {
		for (KeyboardChanged listener : keyboardListener) {
			listener.onKeyboardHidden();
		}
	}

	private void notifyKeyboardShown() {
		for (KeyboardChanged listener : keyboardListener) {
			listener.onKeyboardShown();
		}
	}

	public static interface KeyboardChanged {
		public void onKeyboardShown();

		public void onKeyboardHidden();
	}
}
