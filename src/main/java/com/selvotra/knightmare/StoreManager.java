/*
 * Runs the in-game item store screen. It builds item records from a JSON catalog joined with a raw
 * name resource, hands them to a StoreItemAdapter, and filters that adapter by the category of the
 * selected tab. Each tab is a pair of views that point at each other through view tags, and
 * selecting a tab swaps which view of each pair is visible. Ownership and equip state come in as
 * JSON through setInventory and go back out through commitInventory, as queued engine messages
 * from saveAndQuit. setAdapter, setContext and setView must run before populateValues and
 * setStoreVisibility, which use those fields without null checks.
 */
package com.selvotra.knightmare;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreManager implements ExternalNotifier
{
	private static final int POPUP_WIDTH_DP = 350;
	private static final int POPUP_HEIGHT_DP = 300;
	private static final String STORE_FILENAME = "scratch";
	private static final String GAMESTATE_FILENAME = "cache";
	/**
	 * View tag keys. TAG_ALTERNATE_VIEW links each tab view to its partner in the other state, and
	 * TAG_CATEGORY holds the filter string that both views of a tab share.
	 */
	private static final int TAG_ALTERNATE_VIEW = R.id.store_item_alternate_view;
	private static final int TAG_CATEGORY = R.id.store_item_cateogry;
	private static final float MONEY_ANIMATION_INCREMENT = 10.0f;
	private static final String S_INVENTORY = "items";
	private StoreItemAdapter mAdapter;
	private PopupWindow mProductsPopup;
	private KnightmareShell mContext;
	private ListView mListView;
	/**
	 * These two lists are filled in step by addTabView, so the same position in each holds one
	 * tab. mSelectedTabIndex is a position in mTabsDeselected, so tab order is the order in which
	 * tabs were added.
	 */
	private ArrayList<View> mTabsDeselected = new ArrayList<View>();
	private ArrayList<View> mTabsSelected = new ArrayList<View>();
	/**
	 * Maps an identifier to its record for getItem. It is cleared and rebuilt by each
	 * populateValues call.
	 */
	private Hashtable<String, ItemRecord> mIdentifierMap = new Hashtable<String, ItemRecord>();
	/**
	 * Stays null until the first selectTab call. setInventory checks it so that it can fall back
	 * to an empty filter.
	 */
	private View mSelectedTab = null;
	private int mSelectedTabIndex = 0;

	private View mFrame;
	private View mBuyButtonView;
	private View mOffersButtonView;
	private TextView mWalletView;
	private View mView;
	private View mProductsView;
	private View mFacebookButton;
	private View mGooglePlusButton;
	private Animation mBackgroundAnim;
	private Animation mDialogAnim;

	private int mWallet;
	
	public StoreManager()
	{
		// Registration happens at construction, so callbacks can arrive before setContext or
		// setView. That is why those callbacks check their fields for null.
		External.getInstance().registerNotifier(this);
	}
	
	public void setAdapter(StoreItemAdapter adapter)
	{
		mAdapter = adapter;
	}
	
	public void setContext(KnightmareShell context)
	{
		mContext = context;
		// Both animations are loaded once and reused by the products popup and by
		// setStoreVisibility.
		mBackgroundAnim = AnimationUtils.loadAnimation(context, R.anim.background_appear);
		mDialogAnim = AnimationUtils.loadAnimation(context, R.anim.popup_appear);
	}
	
	/**
	 * Keeps only catalog entries that have an attachPoint and also appear in the item-names
	 * resource; all other entries are dropped without notice. Name and description come from the
	 * resource, while price, attachPoint and maxPurchasable (default 1) come from content. A
	 * JSONException stops parsing, but the items built so far still reach the adapter.
	 */
	public void populateValues(String content)
	{
		ArrayList<ItemRecord> items = new ArrayList<ItemRecord>();
		String name;
		String attachPoint;
		int price;
		String description;
		String descriptionOwned;
		int max;

		// Cleared first so that identifiers from an earlier catalog don't outlive a reload.
		mIdentifierMap.clear();
		
		mAdapter.setStoreManager(this);
		
		DebugLog.d("Robot Invader", "Populating store values...");

		try
		{
			// If the resource can't be read, readItemNames returns "{}". Every catalog entry then
			// fails the has() check below, and the store ends up empty.
			JSONObject descriptionJson = new JSONObject(readItemNames(mContext));

			JSONObject contentJson = new JSONObject(content);
			JSONArray names = contentJson.names();
			String itemIdentifier;
			JSONObject item;
			int count = names.length();
			for (int x=0; x<count; x++)
			{
				itemIdentifier = names.getString(x);
				item = contentJson.getJSONObject(itemIdentifier);
				
				if (item.has("attachPoint"))
				{
					if (descriptionJson.has(itemIdentifier))
					{
						JSONObject info = descriptionJson.getJSONObject(itemIdentifier);
						name = info.getString("name");
						if (info.has("description"))
							description = info.getString("description");
						else
							description = "";
						
						// Null rather than empty marks an item that has no separate text for its
						// owned state.
						descriptionOwned = null;
						if (info.has("description_owned"))
							descriptionOwned = info.getString("description_owned");
						
						attachPoint = item.getString("attachPoint");
						price = item.getInt("price");
						max = 1;
						if (item.has("maxPurchasable"))
							max = item.getInt("maxPurchasable");

						ItemRecord record = new ItemRecord(attachPoint, name, description, descriptionOwned, price, max, false, false, itemIdentifier); 
						mIdentifierMap.put(itemIdentifier, record);
						items.add(record);
						
						DebugLog.d("Robot Invader", name + "(" + itemIdentifier + ")");
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		mAdapter.setItems(items);
		mAdapter.getFilter().filter("");
	}
	
	/**
	 * tab is expected to be a deselected-state view, because its index is looked up in
	 * mTabsDeselected. Clicking the tab that is already selected skips the swap but still runs the
	 * filter again.
	 */
	public void selectTab(View tab)
	{
		String category;
		
		if (mSelectedTab != tab)
		{
			// toggleView ignores null, so on the first selection only the new tab is flipped.
			toggleView(mSelectedTab);
			toggleView(tab);
			mSelectedTab = tab;
			mSelectedTabIndex = mTabsDeselected.indexOf(tab);

			// Hide list view while filter adapter is running
			if (mListView != null)
			{
				mListView.setVisibility(View.GONE);
			}
		}
		
		category = (String)mSelectedTab.getTag(TAG_CATEGORY);
		mAdapter.getFilter().filter(category);		
	}

	/**
	 * Stops at the last tab. For example, with 3 tabs and index 2, the check 2+1<3 fails and
	 * nothing changes.
	 */
	private void selectNextTab()
	{
		if (mSelectedTabIndex + 1 < mTabsDeselected.size())
		{
			selectTab(mTabsDeselected.get(mSelectedTabIndex + 1));
		}
	}

	/**
	 * Stops at the first tab. At index 0, -1 >= 0 fails and nothing changes.
	 */
	private void selectPreviousTab()
	{
		if (mSelectedTabIndex - 1 >= 0)
		{
			selectTab(mTabsDeselected.get(mSelectedTabIndex - 1));
		}
	}

	/**
	 * Pairs with selectTab, which hides the list. This shows the list again and gives it focus, so
	 * key navigation works on the filtered items.
	 */
	public void filterComplete()
	{
		if (mListView != null)
		{
			mListView.setVisibility(View.VISIBLE);
			mListView.requestFocus();
		}
	}
	
	/**
	 * Links the two views of a tab to each other and gives both the category. Only the deselected
	 * view gets a click listener, because that is the view showing while the tab can still be
	 * chosen. A null view is logged and the tab is not added, so both lists keep the same length.
	 */
	public void addTabView(View deselected, View selected, String category)
	{
		if (deselected == null || selected == null)
		{
			DebugLog.d("Robot Invader", "Attempt to use null view in tab bar!");
			return;
		}
		else
		{
			mTabsDeselected.add(deselected);
			mTabsSelected.add(selected);
			deselected.setTag(TAG_ALTERNATE_VIEW, selected);
			selected.setTag(TAG_ALTERNATE_VIEW, deselected);
			deselected.setTag(TAG_CATEGORY, category);
			selected.setTag(TAG_CATEGORY, category);
			deselected.setClickable(true);
			deselected.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selectTab(v);
				}
			});
		}
	}
	
	/**
	 * Whichever of v and its partner is visible becomes GONE and the other is shown. It depends on
	 * the partner tag set in addTabView.
	 */
	private void toggleView(View v)
	{
		if (v != null)
		{
			View alternate = (View)v.getTag(TAG_ALTERNATE_VIEW);
			if (v.getVisibility() == View.VISIBLE)
			{
				v.setVisibility(View.GONE);
				alternate.setVisibility(View.VISIBLE);
			}
			else
			{
				v.setVisibility(View.VISIBLE);
				alternate.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The label is written only after setView has run; mWallet is updated in every case.
	 */
	public void setWallet(int walletAmount, boolean immediate)
	{
		if (mView != null && mWalletView != null)
		{
			mWalletView.setText(walletAmount + "");
		}
			
		mWallet = walletAmount;			
	}
	
	public View getView()
	{
		return mView;
	}
	
	/**
	 * Looks up the child views and wires their listeners. It must run before setStoreVisibility,
	 * showProducts or onKeyEvent, because all three use these fields directly.
	 */
	public void setView(View view)
	{
		mView = view;
		mWalletView = (TextView)mView.findViewById(R.id.wallet);
		// Left blank until setWallet supplies a balance.
		mWalletView.setText("");
		mBuyButtonView = view.findViewById(R.id.buy);
		mOffersButtonView = view.findViewById(R.id.offers);
		mFacebookButton = view.findViewById(R.id.facebook_button);
		mGooglePlusButton = view.findViewById(R.id.google_plus_button);

		mBuyButtonView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showProducts();
			}
		});

		if (!External.getInstance().billingAvailable())
			mBuyButtonView.setVisibility(View.GONE);
		else
			mBuyButtonView.setVisibility(View.VISIBLE);

		// The offers button works only when the billing backend is a GoogleBillingInterface. With
		// any other backend the button stays hidden and gets no listener.
		if (!(External.getInstance().getBillingInterface() instanceof GoogleBillingInterface))
		{
			mOffersButtonView.setVisibility(View.GONE);
		}
		else
		{
			mOffersButtonView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					External.getInstance().showOffers();
				}
			});
		}
		
		// On the device type that External flags, the social buttons are hidden and get no
		// listeners.
		if (External.isOuyaDevice())
		{
			mFacebookButton.setVisibility(View.GONE);
			mGooglePlusButton.setVisibility(View.GONE);
		}
		else
		{
			mFacebookButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mContext.launchFacebook();
					// The button hides itself at once. setSocialMediaPlugStatus later decides its
					// visibility again from the viewed flags.
					mFacebookButton.setVisibility(View.GONE);
					KnightmareShell.QueueUnityMessage("InventoryController", "SocialMediaPlugExternal", "facebook");
					External.getInstance().applySocialMediaPlug();
				}
			});
		
			mGooglePlusButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mContext.launchGooglePlus();
					mGooglePlusButton.setVisibility(View.GONE);
					KnightmareShell.QueueUnityMessage("InventoryController", "SocialMediaPlugExternal", "googleplus");
					External.getInstance().applySocialMediaPlug();
				}
			});
		}
		
		mListView = (ListView)view.findViewById(R.id.itemList);
		
		mFrame = view.findViewById(R.id.frame);
	}
	
	/**
	 * Shows a social button only if it has not been viewed yet. The whole method is skipped on the
	 * flagged device type, where setView already hid both buttons. Before setView, the null checks
	 * skip each button.
	 */
	public void setSocialMediaPlugStatus(boolean facebookViewed, boolean googlePlusViewed)
	{
		if (!External.isOuyaDevice())
		{
			if (mFacebookButton != null)
			{
				mFacebookButton.setVisibility(facebookViewed ? View.GONE : View.VISIBLE);
			}
			if (mGooglePlusButton != null)
			{
				mGooglePlusButton.setVisibility(googlePlusViewed ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	/**
	 * Wires the four buy buttons by position. Indexes 0 to 3 map to currency products 1 to 4 in
	 * buyProduct.
	 */
	public void setProductsView(View view)
	{
		mProductsView = view;

		View[] buttons = new View[4];
		buttons[0] = view.findViewById(R.id.buyButton1); 
		buttons[1] = view.findViewById(R.id.buyButton2); 
		buttons[2] = view.findViewById(R.id.buyButton3); 
		buttons[3] = view.findViewById(R.id.buyButton4); 
		
		for (int x=0; x<buttons.length; x++)
		{
			// A final copy made in each loop pass, because the anonymous listener can only capture
			// final locals. Each listener therefore keeps its own index.
			final int index = x;
			buttons[x].setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					KnightmareShell.QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
					buyProduct(index);
				}
			});
		}
	}
	
	/**
	 * Does nothing before setProductsView. Prices are filled only when a billing interface exists,
	 * so without one the labels keep their earlier text. Each call builds a new popup the size of
	 * the whole display and replaces mProductsPopup with it.
	 */
	public void showProducts()
	{
		if (mProductsView != null)
		{
			TextView price1 = (TextView)mProductsView.findViewById(R.id.price1);
			TextView price2 = (TextView)mProductsView.findViewById(R.id.price2);
			TextView price3 = (TextView)mProductsView.findViewById(R.id.price3);
			TextView price4 = (TextView)mProductsView.findViewById(R.id.price4);
			BillingInterface billing = External.getInstance().getBillingInterface();
			
			if (billing != null)
			{
				if (price1 != null) price1.setText(billing.getPrintablePrice("currency_1_managed"));
				if (price2 != null) price2.setText(billing.getPrintablePrice("currency_2_managed"));
				if (price3 != null) price3.setText(billing.getPrintablePrice("currency_3_managed"));
				if (price4 != null) price4.setText(billing.getPrintablePrice("currency_4_managed"));
			}
			
			Resources r = mContext.getResources();
			int popupWidthPx = r.getDisplayMetrics().widthPixels;
			int popupHeightPx = r.getDisplayMetrics().heightPixels;
			mProductsPopup = new PopupWindow(mProductsView, popupWidthPx, popupHeightPx, true);
			// PopupWindow needs a background drawable for outside touches and the back key to
			// dismiss it.
			mProductsPopup.setBackgroundDrawable(new BitmapDrawable());
			// Closed that way too, it leaves no popup for key events to go to.
			mProductsPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				public void onDismiss()
				{
					mProductsPopup = null;
				}
			});
			// Anchored to mView, so setView must have run before this.
			mProductsPopup.showAtLocation(mView, Gravity.CENTER, 0, 0);
			mProductsView.findViewById(R.id.background).startAnimation(mBackgroundAnim);
			mProductsView.findViewById(R.id.frame).startAnimation(mDialogAnim);
			// Gives d-pad navigation a starting point inside the popup. onKeyEvent forwards keys
			// to the popup while it is open.
			mProductsView.findViewById(R.id.notes1).requestFocus();
		}
	}

	/**
	 * Ignored when no popup is open, so a late click after dismissal requests nothing. An index
	 * outside 0 to 3 only closes the popup.
	 */
	private void buyProduct(int index)
	{
		if (mProductsPopup != null)
		{
			mProductsPopup.dismiss();
			// Also cleared here so that state is correct before the purchase request, whenever the
			// dismiss listener runs.
			mProductsPopup = null;
			
			switch (index)
			{
				case 0:
				{
					External.getInstance().requestPurchase("currency_1_managed");
					break;
				}
				
				case 1:
				{
					External.getInstance().requestPurchase("currency_2_managed");
					break;
				}
				
				case 2:
				{
					External.getInstance().requestPurchase("currency_3_managed");
					break;
				}
				
				case 3:
				{
					External.getInstance().requestPurchase("currency_4_managed");
					break;
				}
			}
		}
	}
	
	/**
	 * Steps back one level. An open products popup is closed first and the store stays open.
	 * Otherwise, if preview items are equipped, the shell asks the user. Otherwise the store saves
	 * and closes.
	 */
	protected void exitStore()
	{
		if (mProductsPopup != null)
		{
			mProductsPopup.dismiss();
			mProductsPopup = null;
		}
		else if (mAdapter.getPreviewItemEquippedCount() > 0)
			mContext.showExitStoreDialog();
		else
			saveAndQuit();
	}
	
	/**
	 * Equipment is validated and the preview count cleared before the commit, so the inventory
	 * sent is the validated one. When the adapter has no items, commitInventory returns null and
	 * only CloseStore is queued.
	 */
	public void saveAndQuit()
	{
		mAdapter.validateEquipment();
		mAdapter.resetPreviewItemEquippedCount();

		String inventory = commitInventory();
		
		if (inventory != null)
		{
			KnightmareShell.QueueUnityMessage("StoreManager", "CommitInventory", inventory);
		}
		
		KnightmareShell.QueueUnityMessage("StoreManager", "CloseStore", "");
	}
	
	public StoreItemAdapter getAdapter()
	{
		return mAdapter;
	}
	
	public void setStoreVisibility(boolean visible)
	{
		// Shown first, so the refresh below reaches the wallet label.
		mView.setVisibility(visible? View.VISIBLE : View.GONE);
		// Showing the store refreshes External and checks billing again for the buy button. Hiding
		// it only sets mView to GONE.
		if (visible)
		{
			External.getInstance().refresh();
			mBuyButtonView.setVisibility(External.getInstance().billingAvailable() ? View.VISIBLE : View.GONE);
			
			// The controller buy hint stays on the flagged device type and in controller mode. In
			// controller mode on other devices it gets a different icon. With neither, it is
			// hidden.
			if (External.isOuyaDevice() || External.getInstance().getControllerMode())
			{
				if (External.getInstance().getControllerMode() && !External.isOuyaDevice())
				{
					((ImageView)mBuyButtonView.findViewById(R.id.controllerBuyButton)).setImageResource(R.drawable.cb_blue_x);
				}
			}
			else
			{
				mBuyButtonView.findViewById(R.id.controllerBuyButton).setVisibility(View.GONE);
			}
			
			mFrame.startAnimation(mDialogAnim);

			mBuyButtonView.startAnimation(mBackgroundAnim);
			mOffersButtonView.startAnimation(mBackgroundAnim);
			if (mFacebookButton.getVisibility() == View.VISIBLE)
				mFacebookButton.startAnimation(mBackgroundAnim);
			if (mGooglePlusButton.getVisibility() == View.VISIBLE)
				mGooglePlusButton.startAnimation(mBackgroundAnim);

			// Reset on every entry, so exitStore's check counts only preview items equipped during
			// this visit.
			mAdapter.resetPreviewItemEquippedCount();
			
			mListView.requestFocus();
		}
	}
	
	/**
	 * Reads "wallet", a string parsed to an int, into External's balance, and "items", a map from
	 * identifier to equipped flag. Each adapter item listed in that map becomes owned with the
	 * given equipped value. Each unlisted item becomes unowned and unequipped. Without an items
	 * key, ownership is left unchanged. For example, {"items":{"sword":true}} makes sword owned
	 * and equipped and every other item unowned.
	 */
	public void setInventory(String inventory)
	{
		DebugLog.d("Robot Invader", inventory);
		try
		{
			JSONObject inventoryJSON = new JSONObject(inventory);
			String name;
			ItemRecord item;
			JSONObject itemList;
			String balanceString;
			int balance;
			
			if (inventoryJSON.has("wallet"))
			{
				balanceString = inventoryJSON.getString("wallet");
				// A non-integer wallet string throws NumberFormatException. The JSONException
				// catch does not handle it, so the method exits at this point.
				balance = Integer.parseInt(balanceString);
				External.getInstance().setBalance(balance);
			}
			
			ArrayList<ItemRecord> items = mAdapter.getItems();
			
			if (inventoryJSON.has(S_INVENTORY))
			{
				itemList = inventoryJSON.getJSONObject(S_INVENTORY);
				int count = items.size();
				for (int x=0; x<count; x++)
				{
					item = items.get(x);
					if (item != null)
					{
						name = item.getIdentifier();
						if (itemList.has(name))
						{
							DebugLog.d("Robot Invader", "JSON contains '" + name + "', value is " + itemList.getBoolean(name));
							item.setEquipped(itemList.getBoolean(name));
							item.setOwned(true);
						}
						else
						{
							item.setEquipped(false);
							item.setOwned(false);
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Also runs after a JSON parse failure, so the list is refreshed and filtered again with
		// whatever state was applied.
		mAdapter.equipmentChanged();
		mAdapter.notifyDataSetChanged();
		if (mSelectedTab != null)
		{
			mAdapter.getFilter().filter((String)mSelectedTab.getTag(TAG_CATEGORY));
		}
		else
		{
			mAdapter.getFilter().filter("");
		}
	}
	
	/**
	 * Builds {"items":{identifier:equipped,...}} from owned items only, which is the shape
	 * setInventory reads. Returns null when the adapter has no items. When there are items but
	 * none are owned, it returns an empty items object.
	 */
	private String commitInventory()
	{
		JSONObject json = new JSONObject();
		int count;		
		ArrayList<ItemRecord> items = mAdapter.getItems();
		count = items.size();
		if (count > 0)
		{
			ItemRecord item;
			for (int x=0; x<count; x++)
			{
				item = items.get(x);
				if (item != null)
				{
					if (item.getOwned())
					{
						try
						{
							json.put(item.getIdentifier(), item.getEquipped());
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			
			JSONObject inventoryJSON = new JSONObject();
			try
			{
				inventoryJSON.put(S_INVENTORY, json);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			String inventory = inventoryJSON.toString();

			DebugLog.d("Robot Invader", inventory);
			
			return inventory;
		}
		else
		{
			DebugLog.d("Robot Invader", "Store is empty!!");
			return null;
		}
	}
	
	/**
	 * Reads STORE_FILENAME only when the saved game state is non-empty. It then sets External's
	 * game state from postProcess of that state with the processed inventory. Without game state
	 * it returns "" and does not touch the store file.
	 */
	public static String getInventory(Context context)
	{
		String gameState = External.read(context, GAMESTATE_FILENAME);
		String inventory = "";
		
		if (gameState.length() > 0)
		{
			inventory = External.read(context, STORE_FILENAME);
			
			External.getInstance().setGameState(
					WindowTabManager.postProcess(gameState, WindowTabManager.process(inventory)));
		}
		
		return inventory;
	}
	
	/**
	 * Writes the raw inventory first, then the game state combined with the processed inventory
	 * through preProcess, then sends the inventory to the cloud. getInventory reads back the same
	 * two files.
	 */
	public static void writeInventory(String inventory, Context context)
	{
		DebugLog.d("Robot Invader", "Wrote Inventory: " + inventory);
		
		External.write(inventory, context, STORE_FILENAME);
		External.write(
				WindowTabManager.preProcess(
						External.getInstance().getGameState(), WindowTabManager.process(inventory)), 
						context, GAMESTATE_FILENAME);

		External.getInstance().writeToCloud(inventory);
	}
	
	/**
	 * Copies the raw resource into memory in 1 KB chunks and decodes it with the platform default
	 * charset. On IOException it returns "{}", so populateValues still gets a JSON object it can
	 * parse.
	 */
	private static String readItemNames(Context context)
	{
		String result = "{}";
		
		try
		{
			InputStream inputStream = context.getResources().openRawResource(R.raw.item_names);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) != -1)
				outputStream.write(buf, 0, len);
			outputStream.close();
			inputStream.close();

			result = outputStream.toString();
		}
		catch (IOException e)
		{
		}
		
		return result;
	}

	/**
	 * The wallet label changes only while the store is visible. The adapter receives the online
	 * state whenever an adapter is set.
	 */
	@Override
	public void externalInterfaceChanged(boolean online, int balance)
	{
		mWallet = balance;
		
		if (mView != null && mView.getVisibility() == View.VISIBLE)
			setWallet(balance, false);
		
		if (mAdapter != null)
			mAdapter.onlineOperationCompleted(online);
	}
	
	@Override
	public void externalPointsEarned(int amount)
	{
		// Before setContext there is no activity to show the dialog on.
		if (mContext != null)
			mContext.showPurchaseResultDialog("", 1, amount);
	}
	
	/**
	 * The null check covers calls that arrive before setView.
	 */
	public void billingAvailableChanged(boolean billingAvailable)
	{
		if (mBuyButtonView != null)
		{
			mBuyButtonView.setVisibility(billingAvailable ? View.VISIBLE : View.GONE);
		}
	}
	
	public ItemRecord getItem(String identifier)
	{
		return mIdentifierMap.get(identifier);
	}
	
	/**
	 * While the products popup is open, every event goes to its view. Otherwise only key-down
	 * events are handled. Keyboard A changes tabs, while gamepad BUTTON_A applies the selection.
	 * Returns whether the event was consumed.
	 */
	public boolean onKeyEvent(KeyEvent event)
	{
	    	boolean processedEvent = false;

		DebugLog.d("Robot Invader", "Store key event item: " + event);

		if (mProductsPopup != null)
		{
			processedEvent = mProductsView.dispatchKeyEvent(event);
		}
		else if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
	    		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_S)
	    		{
				mAdapter.selectNext();
				processedEvent = true;
	    		}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_W)
			{
				mAdapter.selectPrevious();
				processedEvent = true;
			}
    			else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A || event.getKeyCode() == KeyEvent.KEYCODE_SPACE)
			{
				mAdapter.applySelection();
				processedEvent = true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_A
							 || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2)
			{
				selectPreviousTab();
				processedEvent = true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_D
							 || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2)
			{
				selectNextTab();
				processedEvent = true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X || event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT)
			{
				// Open the currency purchase popup
				if (mBuyButtonView.getVisibility() == View.VISIBLE)
					mContext.getPlatformUtils().callOnClick(mBuyButtonView);
				// The key is consumed even when the buy button is hidden, so it does not fall
				// through to other handlers.
				processedEvent = true;
			}
		}
	    
		return processedEvent;
	}
	
	public ListView getList()
	{
		return mListView;
	}
}
