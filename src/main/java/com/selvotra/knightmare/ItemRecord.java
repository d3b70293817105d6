/*
 * Holds one shop item's data. Only the owned and equipped flags can change after construction,
 * through their setters.
 */
package com.selvotra.knightmare;

public class ItemRecord
{
    private String mCategory;
    private String mName;
    private String mDescription;
    private String mDescriptionOwned;
    private int mCost;
    private int mMax;

    private String mIdentifier;
    private boolean mOwned;
    private boolean mEquipped;

    /**
     * Package-private. The identifier is the last argument, and boughtAlready and alreadyEquipped
     * give the starting owned and equipped state.
     */
    ItemRecord(final String category,
                final String name,
                final String desc,
                final String descOwned,
                final int cost,
                final int max,
                final boolean boughtAlready,
                final boolean alreadyEquipped,
                final String theIdentifier)
    {
        mCategory = category;
        mName = name;
        mDescription = desc;
        mDescriptionOwned = descOwned;
        mCost = cost;
        mMax = max;
        mIdentifier=theIdentifier;

        mOwned = boughtAlready;
        mEquipped = alreadyEquipped;
    }

    String getCategory()
    {
        return mCategory;
    }

    String getName()
    {
        return mName;
    }

    int getCost()
    {
        return mCost;
    }

    String getDescription()
    {
        return mDescription;
    }

    String getDescriptionOwned()
    {
        return mDescriptionOwned;
    }

    int getMax()
    {
        return mMax;
    }

    boolean getOwned()
    {
        return mOwned;
    }

    boolean getEquipped()
    {
        return mEquipped;
    }

    String getIdentifier()
    {
        return mIdentifier;
    }

    public void setEquipped(boolean equipped)
    {
        mEquipped = equipped;
    }

    public void setOwned(boolean owned)
    {
        mOwned = owned;
    }
}
