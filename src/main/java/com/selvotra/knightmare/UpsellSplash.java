/*
 * Shows a full-screen popup that offers to unlock a locked book, either with in-game gold or
 * through a real-money purchase, and optionally lets the player try a preview. setView must run
 * first to supply the layout, the anchor view and the activity. show fills in the text, wires the
 * buttons and opens the popup, and hide dismisses it. The buttons report to the engine through
 * queued messages and close the popup through the activity's hideUpsell.
 */
package com.selvotra.knightmare;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

public class UpsellSplash
{
	private static final int POPUP_WIDTH_DP = 480;
	private static final int POPUP_HEIGHT_DP = 310;	
	/**
	 * Loads both animations once so every show call can reuse them.
	 */
	public void setView(View view, View sceneRoot, KnightmareShell activity)
	{
		mRoot = view;
		mSceneRoot = sceneRoot;
		mContext = activity;
		mBackgroundAnim = AnimationUtils.loadAnimation(activity, R.anim.background_appear);
		mDialogAnim = AnimationUtils.loadAnimation(activity, R.anim.popup_appear);
	}
	
	/**
	 * bookID is zero-based, so the title shows bookID + 1; for example, bookID 1 appears as 2.
	 * Listeners are attached again on every call, replacing the ones from the previous call.
	 */
	public void show(final int bookID, boolean previewUnlocked, final int goldCost, String cost)
	{
		TextView title = (TextView)mRoot.findViewById(R.id.bookTitle);
		title.setText(String.format(mContext.getResources().getString(R.string.book_locked_title), bookID + 1));
		TextView price = (TextView)mRoot.findViewById(R.id.signInText);
		price.setText(String.format(mContext.getResources().getString(R.string.locked_book_description), goldCost, cost));
		
		View previewButton = mRoot.findViewById(R.id.cancelButton);
		View previewLockedView = mRoot.findViewById(R.id.previewLocked);
		// Without an unlocked preview, the preview button is replaced by a locked notice.
		if (!previewUnlocked)
		{
			previewButton.setVisibility(View.GONE);
			previewLockedView.setVisibility(View.VISIBLE);
		}
		else
		{
			previewButton.setVisibility(View.VISIBLE);
			previewLockedView.setVisibility(View.GONE);
			previewButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					KnightmareShell.QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
					KnightmareShell.QueueUnityMessage("Level Select Controller", "PlayPreviewExternal", "");
					mContext.hideUpsell();
				}
			});
		}
		
		View payWithGoldButton = mRoot.findViewById(R.id.payWithGold);
		View payWithMoneyButton = mRoot.findViewById(R.id.payWithMoney);

		payWithGoldButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The popup closes before the balance check. For example, with goldCost 500 and a
				// balance of 300, the insufficient-funds dialog appears and nothing is spent.
				mContext.hideUpsell();
				if (External.getInstance().balance() >= goldCost)
				{
					External.getInstance().spend(goldCost);
					KnightmareShell.QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
					KnightmareShell.QueueUnityMessage("GameProgressionController", "UnlockWorldExternal", bookID + "");
					KnightmareShell.QueueUnityMessage("Level Select Controller", "WorldUnlockedExternal", bookID + "");
				}
				else
					mContext.showInsufficientFundsDialog(goldCost, External.getInstance().balance());

			}
		});
		
		
		payWithMoneyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				KnightmareShell.QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
				
				// Only bookIDs 1 to 3 map to products. Any other ID requests nothing, but the
				// popup still closes.
				switch (bookID)
				{
					case 1:
						External.getInstance().requestPurchase("unlockworld2_managed");
						break;
					case 2:
						External.getInstance().requestPurchase("unlockworld3_managed");
						break;
					case 3:
						External.getInstance().requestPurchase("unlockworld4_managed");
						break;					
				}
				mContext.hideUpsell();
			}
		});
		
		View backToLevelSelect = mRoot.findViewById(R.id.backToLevelSelect);
		backToLevelSelect.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		mContext.hideUpsell();
        		KnightmareShell.QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
        	}
        });

		
		Resources r = mContext.getResources();
		int popupWidthPx = r.getDisplayMetrics().widthPixels;
		int popupHeightPx = r.getDisplayMetrics().heightPixels;
		// Each show call builds a new full-display, focusable popup and replaces mPopup with it.
		mPopup = new PopupWindow(mRoot, popupWidthPx, popupHeightPx, true);
		mPopup.setBackgroundDrawable(new BitmapDrawable());
		mPopup.showAtLocation(mSceneRoot, Gravity.CENTER, 0, 0);
		mRoot.findViewById(R.id.background).startAnimation(mBackgroundAnim);
		mRoot.findViewById(R.id.frame).startAnimation(mDialogAnim);
		
	}
	
	/**
	 * Does nothing when no popup is open. Clearing the reference makes a second call a no-op.
	 */
	public void hide()
	{
		if (mPopup != null)
		{
			mPopup.dismiss();
			mPopup = null;
		}
	}
	
	private PopupWindow mPopup;
	private View mSceneRoot;
	private View mRoot;
	private KnightmareShell mContext;
	private Animation mBackgroundAnim;
	private Animation mDialogAnim;

}
