/*
 * Holds process-wide state shared between the Android shell and the game: the billing back end,
 * the gold balance, a game-state string, the controller-mode flag and the cloud-save manager.
 * setup must run before start and before any purchase call, because those calls use the billing
 * object without a null check; only billingAvailable tolerates its absence. Every balance change
 * goes through setBalance, which pushes the new value to each registered notifier through refresh.
 * unlockProduct turns a bought product id into gold or world unlocks, sent to the game as queued
 * Unity messages. Static helpers read and write files and detect the device type.
 */
package com.selvotra.knightmare;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Joins the shell to billing, the wallet, the saved game state and the cloud save. One instance
 * per process, reached through getInstance.
 */
public class External
{
    /**
     * Prefix shared by the world-unlock product ids; the character right after it is the world
     * digit that unlockProduct turns into a book index.
     */
    public static final String PRODUCT_WORLD_SUBSTRING = "unlockworld";

    /**
     * The Google Play licence key of the app; billing verifies purchases against it.
     */
    private static final String BASE64_PUBLIC_KEY = "";

    /**
     * Product ids handed to Google billing in setup; unlockProduct has a branch for each of them,
     * so a completed purchase of any one grants something.
     */
    private static final String[] GOOGLE_PRODUCTS = { "currency_1_managed", "currency_2_managed",
            "currency_3_managed", "currency_4_managed", "unlockworld2_managed", "unlockworld3_managed",
            "unlockworld4_managed", "specialoffer_2_managed" };

    /**
     * Gold added on each applySocialMediaPlug call; that method does not itself limit how often it
     * runs.
     */
    private static final int SOCIAL_MEDIA_PLUG_REWARD = 100;

    /**
     * Created on the first getInstance call and kept for the life of the process; reset clears its
     * game state and balance but not the instance.
     */
    private static External sInstance;

    private KnightmareShell mActivity;
    private Handler mHandler;
    private BillingInterface mBilling;
    /**
     * Listeners told of online and balance changes; registerNotifier keeps duplicates out, and
     * nothing here removes an entry.
     */
    private ArrayList<ExternalNotifier> mNotifiers = new ArrayList<ExternalNotifier>();
    /**
     * Changed only through setBalance, directly or through spend, unlockProduct,
     * applySocialMediaPlug and reset, so notifiers hear of every change.
     */
    private int mBalance = 0;
    private String mGameState = "";
    private boolean mControllerMode = false;
    private GameHelper mGameHelper;
    /**
     * The cloud manager and the helper it was built with; startCloud compares against mCloudHelper
     * to decide whether to rebuild.
     */
    private GoogleCloudSaveManager mCloud;
    private GameHelper mCloudHelper;

    public static synchronized External getInstance()
    {
        // The method is synchronized so two threads cannot each create an instance.
        if (sInstance == null)
        {
            sInstance = new External();
        }
        return sInstance;
    }

    public void setup(KnightmareShell activity, Handler handler)
    {
        mActivity = activity;
        mHandler = handler;
        // Amazon-made devices use Amazon billing; every other device gets Google billing with the
        // product list above.
        if (isKindleDevice())
        {
            mBilling = new AmazonBillingInterface();
        }
        else
        {
            // Arrays.asList is copied into a new ArrayList, so the billing object receives a
            // resizable list.
            mBilling = new GoogleBillingInterface(activity, new ArrayList<String>(Arrays.asList(GOOGLE_PRODUCTS)),
                    BASE64_PUBLIC_KEY);
        }
    }

    public void start()
    {
        // Needs setup to have run first; otherwise mBilling is null and this throws.
        mBilling.start(mActivity, mHandler);
    }

    public BillingInterface getBillingInterface()
    {
        return mBilling;
    }

    public boolean billingAvailable()
    {
        // Returns false before setup instead of throwing, so refresh can report offline at any
        // time.
        return mBilling != null && mBilling.billingAvailable();
    }

    public boolean purchaseResult(int requestCode, int responseCode, Intent data)
    {
        return mBilling.purchaseResult(requestCode, responseCode, data);
    }

    public void confirmPurchase(String productId)
    {
        mBilling.confirmPurchase(productId);
    }

    public void restorePending()
    {
        mBilling.requestPendingPurchases();
    }

    public void requestPurchase(String productId)
    {
        // When billing is down no request is made; the shell shows its error dialog instead.
        if (billingAvailable())
        {
            mBilling.requestPurchase(productId);
        }
        else
        {
            // 5: the no-network message
            mActivity.showPurchaseErrorDialog(5);
        }
    }

    // Wallet
    public int balance()
    {
        return mBalance;
    }

    public void setBalance(int balance)
    {
        mBalance = balance;
        // Each balance change, including the reset to 0, reaches the notifiers.
        refresh();
    }

    public void spend(int amount)
    {
        // No lower bound is applied: spending 200 from 150 leaves -50.
        setBalance(mBalance - amount);
    }

    public void registerNotifier(ExternalNotifier notifier)
    {
        if (!mNotifiers.contains(notifier))
        {
            mNotifiers.add(notifier);
        }
    }

    /**
     * Sends the current online state and balance to every notifier.
     */
    public void refresh()
    {
        // Read once, so every notifier in this pass receives the same online value.
        boolean online = billingAvailable();
        // Iterating a copy lets a notifier register another notifier from inside its callback
        // without a ConcurrentModificationException.
        for (ExternalNotifier notifier : new ArrayList<ExternalNotifier>(mNotifiers))
        {
            notifier.externalInterfaceChanged(online, mBalance);
        }
    }

    /**
     * Gold value of a product: what a currency pack grants, or the gold price of a world.
     */
    public static int getWorth(String productId)
    {
        // Each currency pack answers to two ids, the managed one and a shorter one; an unknown id
        // is worth 0.
        if (productId.equals("currency_1_managed") || productId.equals("currency1"))
            return 500;
        if (productId.equals("currency_2_managed") || productId.equals("currency2"))
            return 1200;
        if (productId.equals("currency_3_managed") || productId.equals("currency3"))
            return 2500;
        if (productId.equals("currency_4_managed") || productId.equals("currency4_2"))
            return 6000;
        // World prices rise with the world: world 2 costs 1000 gold, world 3 costs 1500 and world
        // 4 costs 2000.
        if (productId.equals("unlockworld2_managed"))
            return 1000;
        if (productId.equals("unlockworld3_managed"))
            return 1500;
        if (productId.equals("unlockworld4_managed"))
            return 2000;
        // specialoffer_2_managed also lands here, so it has no gold value even though
        // unlockProduct grants it.
        return 0;
    }

    /**
     * Grants a bought product. Returns whether a notice should be shown for it.
     */
    public boolean unlockProduct(KnightmareShell activity, String productId)
    {
        boolean unlocked = true;
        if (productId.startsWith("currency"))
        {
            // For currency_2_managed the amount is 1200, added to the balance and then sent to the
            // game as text.
            int amount = getWorth(productId);
            setBalance(mBalance + amount);
            KnightmareShell.QueueUnityMessage("InventoryController", "CurrencyPurchasedExternal", "" + amount);
        }
        else if (productId.startsWith(PRODUCT_WORLD_SUBSTRING) && productId.length() > PRODUCT_WORLD_SUBSTRING.length())
        {
            // unlockworld3_managed unlocks book index 2
            unlockWorld(productId.charAt(PRODUCT_WORLD_SUBSTRING.length()) - '1');
        }
        else if (productId.equals("specialoffer_2_managed") || productId.equals("specialoffer_2")
                || productId.equals("unlockallworlds"))
        {
            // Unlocks books 1 to 3, the same indices that unlockworld2, 3 and 4 reach one at a
            // time.
            for (int book = 1; book <= 3; book++)
            {
                unlockWorld(book);
            }
        }
        else
        {
            // Any other id grants nothing, and the false result tells the caller no notice is
            // needed.
            unlocked = false;
        }
        return unlocked;
    }

    private void unlockWorld(int book)
    {
        // The book index is sent as text to two game objects, the progression controller and the
        // level-select controller.
        KnightmareShell.QueueUnityMessage("GameProgressionController", "UnlockWorldExternal", book + "");
        KnightmareShell.QueueUnityMessage("Level Select Controller", "WorldUnlockedExternal", book + "");
    }

    public void applySocialMediaPlug()
    {
        // The balance is raised first, so notifiers see the new total through refresh before they
        // are told of the points earned.
        setBalance(mBalance + SOCIAL_MEDIA_PLUG_REWARD);
        for (ExternalNotifier notifier : new ArrayList<ExternalNotifier>(mNotifiers))
        {
            notifier.externalPointsEarned(SOCIAL_MEDIA_PLUG_REWARD);
        }
    }

    public void showOffers()
    {
        mActivity.showSpecialOfferDialog(false);
    }

    // Controller mode and device
    public boolean getControllerMode()
    {
        return mControllerMode;
    }

    public void setControllerMode(boolean controllerMode)
    {
        mControllerMode = controllerMode;
    }

    public static boolean isOuyaDevice()
    {
        // Prefixing with "" turns a null Build field into the text null instead of throwing;
        // either the maker or the model containing ouya, in any case, counts.
        return ("" + Build.MANUFACTURER).toLowerCase().contains("ouya")
                || ("" + Build.MODEL).toLowerCase().contains("ouya");
    }

    public static boolean isKindleDevice()
    {
        // Calling equalsIgnoreCase on the constant gives false for a null manufacturer.
        return "amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // Game state
    public String getGameState()
    {
        return mGameState;
    }

    public void setGameState(String state)
    {
        mGameState = state;
    }

    public void reset()
    {
        mGameState = "";
        // Goes through setBalance so notifiers see the 0 balance.
        setBalance(0);
    }

    // Files
    public static String read(Context context, String name)
    {
        try
        {
            InputStream in = context.openFileInput(name);
            // The buffer is sized from available(), then filled in a loop that stops at end of
            // stream; the String is built from the bytes actually read.
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length)
            {
                int count = in.read(data, read, data.length - read);
                if (count < 0)
                    break;
                read += count;
            }
            in.close();
            // Decodes with the platform default charset, the same one write uses through
            // getBytes().
            return new String(data, 0, read);
        }
        catch (IOException e)
        {
            // A missing or unreadable file reads as empty text, which callers cannot tell apart
            // from an empty file.
            return "";
        }
    }

    public static void write(String text, Context context, String name)
    {
        try
        {
            // A name starting with / is taken as an absolute path; any other name is a private
            // file of the app.
            OutputStream out = name.startsWith("/") ? new FileOutputStream(new File(name))
                    : context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(text.getBytes());
            out.close();
        }
        catch (IOException e)
        {
            // A failed write is only logged; the caller is not told.
            DebugLog.d("Game Studio", "Could not write " + name + ": " + e.getMessage());
        }
    }

    /**
     * Checks the app's own package: the comment of one entry less the CRC of another must agree
     * for both pairs of entries.
     */
    public boolean compatibleDevice()
    {
        // The path of the app's own installed package file.
        String apk = mActivity.getPackageCodePath();
        int first = WindowTabManager.subtract(apk, WindowTabManager.FILE1, WindowTabManager.FILE2);
        int second = WindowTabManager.subtract(apk, WindowTabManager.FILE4, WindowTabManager.FILE3);
        // A zero from the first pair fails the check even when the second pair also gives zero.
        return first != 0 && first == second;
    }

    // Cloud
    public void setGameHelper(GameHelper helper)
    {
        mGameHelper = helper;
    }

    public void startCloud(GameHelper helper)
    {
        // Rebuilt only when no manager exists or a different helper is passed; passing the same
        // helper again keeps the current manager.
        if (mCloud == null || mCloudHelper != helper)
        {
            mCloudHelper = helper;
            mCloud = new GoogleCloudSaveManager(helper);
        }
    }

    public void loadFromCloud()
    {
        // Before startCloud there is no manager, so the call does nothing.
        if (mCloud != null)
        {
            mCloud.loadFromCloud();
        }
    }

    public void writeToCloud(String data)
    {
        if (mCloud != null)
        {
            mCloud.saveToCloud(data);
        }
    }

    public void syncPlatformToGame()
    {
        // Same effect as loadFromCloud, including doing nothing before startCloud.
        loadFromCloud();
    }
}
