/*
 * Shows a full-screen modal popup over a scene and routes key events to it while it is up. setView
 * must be called before show, which builds a new PopupWindow, plays the background and dialog
 * animations and focuses the frame. hide dismisses and drops the window, and visible reports
 * whether one is held.
 */
package com.selvotra.knightmare;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

public class PopupWindowManager
{
	private View mRootView;
	private View mSceneRoot;

	private View mBackground;
	private View mFrame;

	private Activity mContext;

	private Animation mBackgroundAnim;
	private Animation mDialogAnim;

	private PopupWindow mPopup;

	public PopupWindowManager(Activity activity)
	{
		// Load up popup animations
		mBackgroundAnim = AnimationUtils.loadAnimation(activity, R.anim.background_appear);
		mDialogAnim = AnimationUtils.loadAnimation(activity, R.anim.popup_appear);

		mContext = activity;
	}

	public void setView(View root, View rootScene, View background, View frame)
	{
		mRootView = root;
		mSceneRoot = rootScene;
		mBackground = background;
		mFrame = frame;
		// Lets the frame take focus in touch mode, so the requestFocus in show succeeds and key
		// events reach it.
		mFrame.setFocusableInTouchMode(true);
	}

	public synchronized void show()
	{
		Resources res = mContext.getResources();
		int pixelWidth  = res.getDisplayMetrics().widthPixels;
		int pixelHeight = res.getDisplayMetrics().heightPixels;
		
		// Always size the popup for landscape
		if (pixelWidth < pixelHeight)
		{
			// For example, a 720x1280 portrait display gives a 1280x720 popup.
			int temp = pixelWidth;
			pixelWidth = pixelHeight;
			pixelHeight = temp;
		}
		
		// The true argument makes the popup focusable so that it receives key input.
		mPopup = new PopupWindow(mRootView, pixelWidth, pixelHeight, true);
		mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mPopup.showAtLocation(mSceneRoot, Gravity.CENTER, 0, 0);

		mBackground.startAnimation(mBackgroundAnim);
		mFrame.startAnimation(mDialogAnim);

		mFrame.requestFocus();
	}

	public synchronized void hide()
	{
		// Call only while visible() is true, since mPopup is null otherwise.
		mPopup.dismiss();
		mPopup = null;
	}

	public boolean visible()
	{
		return mPopup != null;
	}

	public void pause()
	{
	}

	public void focusGained()
	{
	}

	public boolean keyEvent(KeyEvent event)
	{
		boolean result = false;

		if (visible())
		{
			// While the popup is visible, events go to the frame and are reported as handled
			// whatever the frame returns.
			mFrame.dispatchKeyEvent(event);
			result = true;
		}

		return result;
	}
}
