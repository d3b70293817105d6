/*
 * Feeds the store list. It keeps the full item list and a separate visible list, which ItemFilter
 * rebuilds by category and sorts, and draws each visible row with its price, ownership and equip
 * state. Equipping, selecting and buying change flags on the item records and queue matching
 * messages for the character object, so the character wears the equipped attachment or a preview
 * of an unowned one. mPreviewItemCount tracks how many previews are on, and mEquippedItems
 * remembers owned equipped items for validateEquipment. setStoreManager must be called before
 * keyboard selection or buying, which use the store manager's list and wallet.
 */
package com.selvotra.knightmare;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StoreItemAdapter extends BaseAdapter implements View.OnClickListener, Filterable
{
    
    /**
     * Name of the object that receives every equip, unequip, preview and purchase message queued
     * here.
     */
    private static final String sCharacterObjectName = "RunningKnight";
    /**
     * Pixel offset from the top of the list used when scrolling to a row chosen by selectNext or
     * selectPrevious.
     */
    private static final int SELECTION_PIXELS_FROM_TOP_OFFSET = 100;
    /**
     * Every item, in the order setItems received them; equip searches and filtering read this
     * list.
     */
    private ArrayList<ItemRecord> mItems = new ArrayList<ItemRecord>();
    /**
     * Rows actually shown. Positions, tags and getItem all index this list, and publishResults
     * replaces it with the filtered list.
     */
    private ArrayList<ItemRecord> mVisibleItems = new ArrayList<ItemRecord>();
    /**
     * Category to owned, equipped item. equipmentChanged, equipItem and buyItem fill it, and
     * validateEquipment empties it.
     */
    private HashMap<String, ItemRecord> mEquippedItems = new HashMap<String, ItemRecord>();
    private Activity mContext;
    /**
     * Guards mItems and mVisibleItems while setItems replaces them and while the filter reads them
     * on its worker thread; also guards creation of mFilter.
     */
    private final Object mLock = new Object();
    private ItemFilter mFilter;
    private StoreManager mStoreManager;
    /**
     * Goes up when an unowned item is put on the character as a preview, and down when such a
     * preview ends or the item becomes owned.
     */
    private int mPreviewItemCount = 0;
    private boolean mOnline = false;
    private ItemRecord mSelected = null;
    /**
     * Row view last drawn for mSelected; applySelection clicks its price area.
     */
    private View mSelectedView;
    /**
     * Position of mSelected in mVisibleItems for keyboard navigation; -1 means nothing selected
     * yet.
     */
    public int mSelectedIndex = -1;

    public StoreItemAdapter(Activity context)
    {
        this.mContext = context;
    } // End StoreItemAdapter() method
    
    /**
     * Both lists get the items in the given order, unsorted until a filter runs. The preview count
     * and selection start over.
     */
    public void setItems(ArrayList<ItemRecord> items)
    {
    	// NEEDLESS TO SAY, IF YOU DON'T SYNCHRONIZE THIS
    	// AND ANOTHER THREAD IS READING THIS IN THE MIDDLE
    	// OF A clear() AND addAll() THE APPLICATION WILL FALL OVER.
        synchronized (mLock)
        {
            this.mItems.clear();
            this.mVisibleItems.clear();
            this.mItems.addAll(items);
            this.mVisibleItems.addAll(items);
            mPreviewItemCount = 0;
            mSelected = null;
        }
    } // End setItems() method
    
    /**
     * Records each owned, equipped item under its category; a later item in the list overwrites an
     * earlier one of the same category. Existing entries are not removed.
     */
    public void equipmentChanged()
    {
        int count = mItems.size();
        for(int x = 0; x < count; x++)
        {
            ItemRecord item = mItems.get(x);
            if(item.getEquipped() && item.getOwned())
            {
                mEquippedItems.put(item.getCategory(), item);
            }
        }
    } // End equipmentChanged() method
    
    /**
     * For each remembered item that is still owned but no longer equipped, whatever is equipped in
     * its category is cleared and the remembered item is marked equipped again. Only flags change
     * here; no message is queued. The map is then emptied.
     */
    public void validateEquipment()
    {
        Iterator<Map.Entry<String, ItemRecord>> it = mEquippedItems.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry<String, ItemRecord> pairs = it.next();
            ItemRecord item = pairs.getValue();
            if(item.getOwned() && !item.getEquipped())
            {
                clearEquipped(item.getCategory());
                item.setEquipped(true);
            }
            // Removing through the iterator, not the map, is what allows removal during the loop.
            it.remove(); // avoids a ConcurrentModificationException
        }
        this.notifyDataSetChanged();
    } // End validateEquipment() method

    @Override
    public int getCount()
    {
        return mVisibleItems.size();
    } // End getCount() method

    @Override
    public Object getItem(int pos)
    {
        return mVisibleItems.get(pos);
    } // End getItem() method

    @Override
    public long getItemId(int pos)
    {
        // The position serves as the id, so ids change whenever filtering reorders the rows.
        return pos;
    } // End getItemId() method
    
    public ArrayList<ItemRecord> getItems()
    {
        // Returns the live list, not a copy, so a caller's changes reach the adapter.
        return mItems;
    } // End getItems() method
    
    /**
     * Clears the other equipped item in this category first, so at most one item per category is
     * equipped. Owned items are remembered in mEquippedItems; unowned ones are sent as a preview
     * and counted.
     */
    public void equipItem(ItemRecord entry)
    {
        clearEquipped(entry.getCategory());
        entry.setEquipped(true);
        this.notifyDataSetChanged();
        
        // Now trigger in Unity the addition of this attachment
        // This is done regardless of ownership. If the item is not owned
        // then we override with the preview attachment.
        KnightmareShell.QueueUnityMessage(sCharacterObjectName, "Equip", "" + entry.getIdentifier());
        if(!entry.getOwned())
        {
            KnightmareShell.QueueUnityMessage(sCharacterObjectName, "SetAttachmentAsPreview", "" + entry.getIdentifier());
            mPreviewItemCount++;
        }
        else
        {
            mEquippedItems.put(entry.getCategory(), entry);
        }
        
        // The category is passed so the equip sound can be chosen per category.
        KnightmareShell.QueueUnityMessage("StoreManager", "PlayEquipSound", entry.getCategory());
        
    } // End equipItem() method
    
    public void unequipItem(ItemRecord entry)
    {
        // Only an equipped, unowned item was a counted preview, so only that case lowers the
        // count.
        if(entry.getEquipped() && !entry.getOwned())
        {
            mPreviewItemCount--;
        }
        entry.setEquipped(false);
        this.notifyDataSetChanged();
        KnightmareShell.QueueUnityMessage(sCharacterObjectName, "Unequip", "" + entry.getIdentifier());
    } // End unequipItem() method
    
    /**
     * Matches the category case-insensitively and stops at the first equipped item, since
     * equipItem keeps only one equipped per category.
     */
    public void clearEquipped(String category)
    {
        int count = mItems.size();
        for(int x = 0; x < count; x++)
        {
            ItemRecord item = mItems.get(x);
            if(item.getEquipped() && item.getCategory().equalsIgnoreCase(category))
            {
                item.setEquipped(false);
        
                if(!item.getOwned())
                {
                    // An unowned equipped item was a preview
                    mPreviewItemCount--;
                }
                break;
            }
        }
    } // End clearEquipped() method
    
    /**
     * Same search as clearEquipped, but returns the item instead of clearing it; null when nothing
     * in the category is equipped.
     */
    private ItemRecord getEquipped(String category)
    {
        ItemRecord equipped = null;
        int count = mItems.size();
        for(int x = 0; x < count; x++)
        {
            ItemRecord item = mItems.get(x);
            if(item.getEquipped() && item.getCategory().equalsIgnoreCase(category))
            {
                equipped = item;
                break;
            }
        }
        return equipped;
    } // End getEquipped() method
    
    /**
     * Moves down only while a next row exists; from -1 with 5 rows it goes to 0, and at the last
     * row it stays.
     */
    public void selectNext()
    {

        DebugLog.d("Robot Invader", "Select index: " + (mSelectedIndex + 1));
        if(mSelectedIndex + 1 < mVisibleItems.size())
        {
            mSelectedIndex++;
            selectItem(mVisibleItems.get(mSelectedIndex));
            mStoreManager.getList().setSelectionFromTop(mSelectedIndex, SELECTION_PIXELS_FROM_TOP_OFFSET);
        }

    } // End selectNext() method
    
    /**
     * Moves up only while the index stays at 0 or above, so from the first row nothing happens.
     */
    public void selectPrevious()
    {
        if(mSelectedIndex - 1 >= 0)
        {
            mSelectedIndex--;
            selectItem(mVisibleItems.get(mSelectedIndex));
            mStoreManager.getList().setSelectionFromTop(mSelectedIndex, SELECTION_PIXELS_FROM_TOP_OFFSET);
        }
    } // End selectPrevious() method
    
    /**
     * Picking the current selection again does nothing. Otherwise, the old selection's preview is
     * undone by deselect. An unequipped entry is then put on the character as a counted preview,
     * while an equipped one is only highlighted. The redraw lets getView paint the border and
     * record mSelectedView.
     */
    public void selectItem(ItemRecord entry)
    {

        DebugLog.d("Robot Invader", "Select item: " + entry);
        if(mSelected != entry)
        {
            deselect();
            mSelected = entry;
            if(!entry.getEquipped())
            {
                KnightmareShell.QueueUnityMessage(sCharacterObjectName, "Equip", "" + entry.getIdentifier());
                KnightmareShell.QueueUnityMessage(sCharacterObjectName, "SetAttachmentAsPreview", "" + entry.getIdentifier());
                mPreviewItemCount++;
            }
            this.notifyDataSetChanged();
        }
    } // End selectItem() method
    
    /**
     * Acts only when the selection is not equipped, which is the preview selectItem made. It
     * restores the category's equipped item, again as a preview if unowned, or removes the
     * attachment. It then drops the selection and its counted preview. An equipped selection stays
     * selected.
     */
    public void deselect()
    {
        if(mSelected != null)
        {
            if(!mSelected.getEquipped())
            {
                ItemRecord realEquipped = getEquipped(mSelected.getCategory());
                if(realEquipped != null)
                {
                    KnightmareShell.QueueUnityMessage(sCharacterObjectName, "Equip", "" + realEquipped.getIdentifier());
                    if(!realEquipped.getOwned())
                    {
                        KnightmareShell.QueueUnityMessage(sCharacterObjectName, "SetAttachmentAsPreview", "" + realEquipped.getIdentifier());
                    }
                }
                else
                {
                    KnightmareShell.QueueUnityMessage(sCharacterObjectName, "Unequip", "" + mSelected.getIdentifier());
                }
                
                mSelected = null;

                mPreviewItemCount--;
                this.notifyDataSetChanged();
            }
        }
    } // End deselect() method
    
    /**
     * An unowned item with a positive cost gets a simulated click on its row's price area, which
     * opens the purchase dialog set up in getView. Otherwise, an unequipped selection is equipped
     * for real.
     */
    public void applySelection()
    {
        if(mSelected != null)
        {
            if(!mSelected.getOwned() && mSelected.getCost() > 0)
            {
                if (mSelectedView != null) 
                {
                    View itemPriceArea = mSelectedView.findViewById(R.id.itemPriceArea);
                    KnightmareShell.sShellPointer.getPlatformUtils().callOnClick(itemPriceArea);
                }
            }
            else if(!mSelected.getEquipped())
            {
                equipItem(mSelected);
                KnightmareShell.QueueUnityMessage(sCharacterObjectName, "SetAttachmentAsOwned", "" + mSelected.getIdentifier());
                // Now set it as a real item so it doesn't reset on back
                mPreviewItemCount--;
            }
        }
    } // End applySelection() method
    
    /**
     * view is a row's price area and entryRoot the row itself, as passed to the purchase dialog
     * from getView. Nothing happens for an owned item, and a balance below the cost only plays a
     * buzzer.
     */
    public void buyItem(View view, final View entryRoot)
    {
        // The tag is the row's position in mVisibleItems, stored by getView.
        int index = (Integer)view.getTag();
        View ownedView = ((ViewGroup)view.getParent()).findViewById(R.id.itemOwned);
        ItemRecord entry = mVisibleItems.get(index);
        if(!entry.getOwned())
        {
            if(External.getInstance().balance() >= entry.getCost())
            {
                // The wallet display shows the balance minus the cost, read before spend is
                // called: a balance of 500 and a cost of 120 shows 380.
                mStoreManager.setWallet(External.getInstance().balance() - entry.getCost(), false);
            
                // Now trigger in Unity the addition of this attachment
                KnightmareShell.QueueUnityMessage(sCharacterObjectName, "BoughtItem", "" + entry.getIdentifier());

        
                // Update the GUI
                entry.setOwned(true);
                view.setVisibility(View.GONE);
                ownedView.setVisibility(View.VISIBLE);
        
                External.getInstance().spend(entry.getCost());


                KnightmareShell.QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");

                // An item equipped while unowned was a preview. Now owned, it is marked owned on
                // the character, leaves the preview count and is remembered. An unequipped item
                // has its row toggle switched and goes through equipItem, which now sees it owned.
                if(entry.getEquipped())
                {
                    //  If it was equipped, we need the code below
                    KnightmareShell.QueueUnityMessage(sCharacterObjectName, "SetAttachmentAsOwned", "" + entry.getIdentifier());
                    // Now set it as a real item so it doesn't reset on back
                    mPreviewItemCount--;
                    mEquippedItems.put(entry.getCategory(), entry);
                }
                else
                {
                    // If it wasn't equipped, start it equipped
                    final View itemNotEquipped = entryRoot.findViewById(R.id.equipped_empty);
                    final View itemEquipped = entryRoot.findViewById(R.id.equipped_equipped);
                    itemEquipped.setVisibility(View.VISIBLE);
                    itemNotEquipped.setVisibility(View.GONE);
                    equipItem(entry);
                }
        
                KnightmareShell.sShellPointer.trackEvent("Items", "Purchased", entry.getName(), 1);
                this.notifyDataSetChanged();
            }
            else
            {
                KnightmareShell.QueueUnityMessage("UISoundPlayer", "PlayBuzzer", "");
            }
        }
    } // End buyItem() method
    
    /**
     * Unequipping happens while the item is still owned, so unequipItem does not count it as a
     * preview ending.
     */
    private void returnItem(ItemRecord entry)
    {
        if(entry.getOwned())
        {
            if(entry.getEquipped())
            {
                unequipItem(entry);
            }
            entry.setOwned(false);
            this.notifyDataSetChanged();
        }
    } // End returnItem() method

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // An out-of-range position returns the given view unchanged, which may be null.
        if(position >= 0 && position < mVisibleItems.size())
        {
            ItemRecord entry = mVisibleItems.get(position);

            // A recycled row is reused; only a null view is inflated. Every field below is reset
            // for this entry.
            if (view == null) 
            {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.store_entry, null);

            }

            KnightmareShell shell = (KnightmareShell)mContext;
            TextView itemName = (TextView)view.findViewById(R.id.itemName);
            itemName.setText(entry.getName());
            itemName.setTypeface(KnightmareShell.sGothic1Font);

            TextView itemDescription = (TextView)view.findViewById(R.id.itemDescription);
            // The owned description replaces the normal one only when the item is owned and has
            // one.
            if(entry.getOwned() && entry.getDescriptionOwned() != null)
            {
                itemDescription.setText(entry.getDescriptionOwned());
            }
            else
            {
                itemDescription.setText(entry.getDescription());
            }
            itemDescription.setTypeface(KnightmareShell.sGothic1Font);

            View frame = view.findViewById(R.id.border);
            // Drawing the selected entry is how mSelectedView learns which row view shows it.
            if(mSelected == entry)
            {
                frame.setBackgroundResource(R.drawable.list_entry_selected_shape);
                mSelectedView = view;
            }
            else
            {
                // Recycled rows may carry the selected background, so it is cleared for every
                // other entry, and a recycled selected row is no longer the selection's.
                frame.setBackgroundResource(0);
                if(mSelectedView == view)
                {
                    mSelectedView = null;
                }
            }

            TextView itemPrice = (TextView)view.findViewById(R.id.itemPrice);
            itemPrice.setText(NumberFormat.getInstance().format(entry.getCost()));
            itemPrice.setTypeface(KnightmareShell.sGothic2Font);

            final View itemPriceArea = view.findViewById(R.id.itemPriceArea);
            TextView itemOwned = (TextView)view.findViewById(R.id.itemOwned);
            itemOwned.setTypeface(KnightmareShell.sGothic2Font);
            TextView itemLocked = (TextView)view.findViewById(R.id.itemLocked);
            itemLocked.setTypeface(KnightmareShell.sGothic2Font);
            // Three states: owned shows the owned label, a negative cost shows locked, and any
            // other cost shows the price area; an unowned item with cost -1 appears locked.
            if(entry.getOwned())
            {
                itemOwned.setVisibility(View.VISIBLE);
                itemPriceArea.setVisibility(View.GONE);
                itemLocked.setVisibility(View.GONE);
            }
            else if(entry.getCost() < 0)
            {
                itemOwned.setVisibility(View.GONE);
                itemPriceArea.setVisibility(View.GONE);
                itemLocked.setVisibility(View.VISIBLE);
            }
            else
            {
                itemOwned.setVisibility(View.GONE);
                itemPriceArea.setVisibility(View.VISIBLE);
                itemLocked.setVisibility(View.GONE);
            }
            // Tags hold the position, so the click handlers look up the entry the row shows at
            // click time.
            itemPriceArea.setTag(Integer.valueOf(position));
            final View entryRootView = view;
            // Opens the purchase confirmation with the price area, the row, and the item's name
            // and cost.
            itemPriceArea.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int index = (Integer)v.getTag();
                    ItemRecord entry = mVisibleItems.get(index);
                    KnightmareShell.sShellPointer.showPurchaseConfirmationDialog(v, entryRootView, entry.getName(), entry.getCost());
                }
            } );

            final View itemNotEquipped = view.findViewById(R.id.equipped_empty);
            final View itemEquipped = view.findViewById(R.id.equipped_equipped);
            itemNotEquipped.setTag(Integer.valueOf(position));
            // The toggle flips its own visuals before equipItem, whose redraw then repaints the
            // row from the item's flags.
            itemNotEquipped.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int index = (Integer)view.getTag();
                    view.setVisibility(View.GONE);
                    ((ViewGroup)view.getParent()).findViewById(R.id.equipped_equipped).setVisibility(View.VISIBLE);
                    ItemRecord entry = mVisibleItems.get(index);
                    equipItem(entry);
                }
            }
            );
        
            itemEquipped.setTag(Integer.valueOf(position));
        
            TextView itemEquippedText = (TextView)view.findViewById(R.id.equipped_equipped_text);
            itemEquippedText.setTypeface(KnightmareShell.sGothic2Font);
            TextView itemEquippedPreviewText = (TextView)view.findViewById(R.id.equipped_preview_text);
            itemEquippedPreviewText.setTypeface(KnightmareShell.sGothic2Font);
        
            // The equip toggle follows the item's flag, so a recycled row does not keep another
            // entry's state.
            if(entry.getEquipped())
            {
                itemEquipped.setVisibility(View.VISIBLE);
                itemNotEquipped.setVisibility(View.GONE);
            }
            else
            {
                itemEquipped.setVisibility(View.GONE);
                itemNotEquipped.setVisibility(View.VISIBLE);
            }

            // With custom fonts on, the shell adjusts text sizes for the price, locked, owned and
            // buy labels.
            if(shell.mUseCustomFonts)
            {
                shell.fixFontSize(itemPrice);
                shell.fixFontSize(itemLocked);
                shell.fixFontSize(itemOwned);
                TextView buyButton = (TextView)view.findViewById(R.id.buyButton);
                shell.fixFontSize(buyButton);
            }
        }

        return view;
    } // End getView() method

    @Override
    public void onClick(View view)
    {
    } // End onClick() method
    
    public void setStoreManager(StoreManager manager)
    {
        mStoreManager = manager;
    } // End setStoreManager() method

    @Override
    public Filter getFilter()
    {
        // The filter is created once, under the lock, and reused by every caller.
        synchronized(mLock)
        {
            if(mFilter == null)
            {
                mFilter = new ItemFilter();
            }
            return mFilter;
        }
    } // End getFilter() method
    
    private class ItemFilter extends Filter
    {
        /**
         * An empty or null prefix keeps every item. Otherwise, only items whose category equals
         * the prefix, ignoring case, are kept; a partial category matches nothing. The kept items
         * are sorted before returning.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix)
        {
            FilterResults results = new FilterResults();

            // Filter runs performFiltering on a worker thread, so mItems is read under mLock, as
            // setItems changes it, and the rows go into a new list that publishResults shows.
            final ArrayList<ItemRecord> visibleItems = new ArrayList<ItemRecord>();
            synchronized(mLock)
            {
                if (prefix == null || prefix.length() == 0) 
                {
                    visibleItems.addAll(mItems);
                    results.values = visibleItems;
                    results.count = visibleItems.size();
                }
                else
                {
                    String prefixString = prefix.toString().toLowerCase();
    
                    final ArrayList<ItemRecord> values = mItems;
                    final int count = values.size();
    
                    for (int i = 0; i < count; i++)
                    {
                        final ItemRecord value = values.get(i);
                        final String valueText = value.getCategory();
        
                        if (valueText.equalsIgnoreCase(prefixString)) 
                        {
                            visibleItems.add(value);
                        }
                    }
    
                    results.values = visibleItems;
                    results.count = visibleItems.size();
                }
                // Owned items come first, by name. Priced items follow, cheapest first, and locked
                // items with a negative cost come last, by name. For example: owned "Axe", then
                // costs 50 and 200, then a locked item.
                Collections.sort(visibleItems, new Comparator<ItemRecord>()
                {
                    @Override
                    public int compare(ItemRecord item1, ItemRecord item2)
                    {
                        // The cost difference only stands when neither item is owned and neither
                        // is locked.
                        int value = item1.getCost() - item2.getCost();
                        if(item1.getOwned() && item2.getOwned())
                        {
                            value = item1.getName().compareToIgnoreCase(item2.getName());
                        }
                        else if(item1.getOwned())
                        {
                            value = -1;
                        }
                        else if(item2.getOwned())
                        {
                            value = 1;
                        }
                        else if(item1.getCost() < 0 && item2.getCost() < 0)
                        {
                            // Both are locked so just order alphabetically
                            value = item1.getName().compareToIgnoreCase(item2.getName());
                        }
                        else if(item1.getCost() < 0)
                        {
                            value = 1;
                        }
                        else if(item2.getCost() < 0)
                        {
                            value = -1;
                        }

                        // The result is reduced to -1, 0 or 1, whichever rule set it.
                        if(value < 0)
                        {
                            return -1;
                        }
                        else if(value > 0)
                        {
                            return 1;
                        }
                        return 0;
                    }
                });

                return results;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // On the UI thread: the filtered rows replace the visible list, and the selection is
            // cleared because positions no longer match.
            deselect();
            mSelectedIndex = -1;
            mSelectedView = null;
            mVisibleItems = (ArrayList<ItemRecord>)results.values;
            // An empty result invalidates the data instead of only signalling a change.
            if(results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
            if(mStoreManager != null)
            {
                // The store manager is told once the visible list has been replaced.
                mStoreManager.filterComplete();
            }
        }
    } // End ItemFilter class

    /**
     * Number of unowned items currently worn as previews.
     */
    public int getPreviewItemEquippedCount()
    {
        return mPreviewItemCount;
    } // End getPreviewItemEquippedCount() method
    
    public void resetPreviewItemEquippedCount()
    {
        mPreviewItemCount = 0;
    } // End resetPreviewItemEquippedCount() method

    /**
     * The list is redrawn only when the online state actually changes.
     */
    public void onlineOperationCompleted(boolean online)
    {
        if(mOnline != online)
        {
            mOnline = online;
            this.notifyDataSetInvalidated();
        }
    } // End onlineOperationCompleted() method
    
} // End StoreItemAdapter class
