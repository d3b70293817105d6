/*
 * Drives the hosted shell through each feature and checks what it shows, which Unity messages it
 * sends and how External's balance moves. Each test inherits a fresh activity, a reset External
 * and a cleared message list from the base class, so message counts cover only the test's own
 * steps. Popups are read with dialogText and pressed with click, which also settles the main
 * looper. storeWithItems gives several tests a store holding CONTENT with 150 gold.
 */
package com.selvotra.knightmare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.StateEvent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.selvotra.knightmare.iabutil.IabHelper;
import com.unity3d.player.UnityPlayer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** One test per job in shared/JOBS.md, through the activity as Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends HostedShell {
    /**
     * Loads both items with 150 gold, opens the store and returns the list's adapter, which tests
     * use to build rows directly.
     */
    StoreItemAdapter storeWithItems() {
        shell.setStoreContent(CONTENT);
        shell.updateWallet(150);
        shell.showStore();
        settle();
        return (StoreItemAdapter) ((ListView) shown(R.id.itemList)).getAdapter();
    }

    @Test
    public void j01_startBuildsOverlayAndStopsCleanly() {
        assertNotNull(shown(R.id.itemList));
        assertNotNull(shown(R.id.bonusPoints));
        assertEquals(View.VISIBLE, ((View) shown(R.id.loading).getParent()).getVisibility());
        assertTrue(External.getInstance().getBillingInterface() instanceof GoogleBillingInterface);
        // Robolectric's default build is not made by Amazon, so Google billing is chosen and
        // reports itself available.
        assertTrue(External.getInstance().billingAvailable());
        controller.pause().stop().destroy();
        // Once the activity is destroyed, queueing a Unity message is refused with false.
        assertFalse(KnightmareShell.QueueUnityMessage("Any", "Call", ""));
    }

    @Test
    public void j02_textDisplayShowsLevelNameAndNumberedTip() {
        shell.showTextDisplay(0, 1);
        TextView name = (TextView) shown(R.id.levelName);
        // The second argument, 1, selects index 1 of level_names and the tip number shown.
        assertEquals(shell.getResources().getStringArray(R.array.level_names)[1], name.getText().toString());
        assertEquals("Gameplay tip #1", ((TextView) shown(R.id.tipName)).getText().toString());
        shell.hideTextDisplay();
        shell.hideLoading();
        assertFalse(name.isShown());
        assertEquals(View.GONE, ((View) shown(R.id.loading).getParent()).getVisibility());
    }

    @Test
    public void j03_storeBuysWithGoldAndCommitsOnExit() {
        StoreItemAdapter adapter = storeWithItems();
        // Both CONTENT entries become rows, the helmet at index 0.
        assertEquals(2, adapter.getCount());
        assertEquals("150", shownText(shell.getWindow().getDecorView(), R.id.wallet));
        ItemRecord helmet = (ItemRecord) adapter.getItem(0);
        assertEquals("Iron Helmet", helmet.getName());
        View row = adapter.getView(0, null, null);
        assertTrue(row.findViewById(R.id.itemPriceArea).performClick());
        settle();
        // The helmet costs 100 and the wallet holds 150, so the buy dialog appears.
        assertEquals("Buy item? | Buy Iron Helmet for 100 gold?", dialogText());
        click(R.id.button);
        assertEquals("[iron_helmet]", sent("RunningKnight", "BoughtItem").toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.itemOwned).getVisibility());
        // 150 - 100 = 50 after buying the helmet.
        assertEquals(50, External.getInstance().balance());

        View swordRow = adapter.getView(1, null, null);
        swordRow.findViewById(R.id.itemPriceArea).performClick();
        settle();
        // The sword costs 900 with 50 left, so confirming plays the buzzer once instead of buying.
        click(R.id.button);
        assertEquals(1, sent("UISoundPlayer", "PlayBuzzer").size());

        shell.exitStore();
        settle();
        // Only the bought helmet is committed, as a single JSON argument.
        assertEquals("[{\"items\":{\"iron_helmet\":true}}]", sent("StoreManager", "CommitInventory").toString());
        assertEquals(1, sent("StoreManager", "CloseStore").size());

        // Back in the gold popup's own window closes it, and keys move through the list again.
        assertTrue(shown(R.id.buy).performClick());
        settle();
        View gold = popup().getRootView();
        gold.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gold.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back down then up in the popup's own window dismisses it, leaving no popup.
        assertNull(popup());
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // After two DPAD_DOWN presses the selection rests on index 1, the sword.
        assertEquals(1, adapter.mSelectedIndex);
        // The selected sword's row is recycled for the helmet: A no longer buys through it.
        View selectedRow = adapter.getView(1, null, null);
        adapter.getView(0, selectedRow, null);
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        settle();
        assertNull(dialogText());
    }

    @Test
    public void j04_inventoryAndPreferencesAreKeptInFiles() {
        shell.setStoreContent(CONTENT);
        settle();
        shell.updateInventory("{\"wallet\":\"70\",\"items\":{\"long_sword\":true}}");
        settle();
        // The inventory's wallet field, 70, becomes the balance.
        assertEquals(70, External.getInstance().balance());
        StoreItemAdapter adapter = (StoreItemAdapter) ((ListView) shown(R.id.itemList)).getAdapter();
        ItemRecord sword = (ItemRecord) adapter.getItem(0);
        // The owned sword is also marked equipped from the inventory.
        assertTrue(sword.getOwned() && sword.getEquipped());

        External.getInstance().setGameState("level 3");
        shell.writeInventory("{\"items\":{\"long_sword\":true}}");
        settle();
        // The integrity check refuses here, so an empty inventory is written and External reset.
        assertEquals("", External.read(shell, "scratch"));
        // The reset that follows the refused check drops the balance from 70 to 0.
        assertEquals(0, External.getInstance().balance());
        assertEquals("", shell.getInventory());

        shell.writePreferences("{\"music\":false}");
        // Preferences are written and read back unchanged.
        assertEquals("{\"music\":false}", shell.getPreferences());
    }

    @Test
    public void j05_walletShowsInCornerNotes() {
        shell.showNotes();
        shell.updateWallet(300);
        shell.spendPoints(120);
        TextView wallet = (TextView) shown(R.id.wallet);
        assertTrue(wallet.isShown());
        // 300 - 120 = 180, shown in the corner wallet.
        assertEquals("180", wallet.getText().toString());
        shell.hideNotes();
        assertFalse(wallet.isShown());
    }

    @Test
    public void j06_resultsCountPayoutAndStampRank() {
        shell.showResults(10, 20, 1, 3, 0, 1200, 1000, 50, 3, 0);
        assertEquals("1/3 = 33.0%", ((TextView) shown(R.id.coinCalculation)).getText().toString());
        assertEquals("+200", ((TextView) shown(R.id.walletPayout)).getText().toString());
        View stamp = shown(R.id.rankStamp);
        // The rank stamp starts hidden; six seconds of looper time is enough for its delayed
        // reveal and stamp sound.
        assertEquals(View.GONE, stamp.getVisibility());
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, stamp.getVisibility());
        assertEquals(1, sent("UISoundPlayer", "PlayStamp").size());
        shell.hideResults();
        assertFalse(stamp.isShown());
    }

    @Test
    public void j07_upsellPaysWithGoldOrAsksForMore() {
        shell.initUpsell();
        shell.updateWallet(5000);
        shell.showUpsell(2, false);
        settle();
        assertEquals("Book 3 is locked", ((TextView) popup().findViewById(R.id.bookTitle)).getText().toString());
        assertEquals(View.VISIBLE, popup().findViewById(R.id.previewLocked).getVisibility());
        String price = External.getInstance().getBillingInterface().getPrintablePrice("unlockworld3_managed");
        // The text joins the gold worth, 1500 for unlockworld3_managed, with the billing fake's
        // printable price.
        assertEquals("Unlock it for " + External.getWorth("unlockworld3_managed") + " gold or " + price + ".",
                ((TextView) popup().findViewById(R.id.signInText)).getText().toString());
        assertFalse(price.isEmpty());
        click(R.id.payWithGold);
        // showUpsell(2, ...) unlocks book index 2, the index unlockworld3_managed also maps to.
        assertEquals("[2]", sent("GameProgressionController", "UnlockWorldExternal").toString());
        assertEquals("[2]", sent("Level Select Controller", "WorldUnlockedExternal").toString());
        // 5000 - 1500 leaves 3500 gold.
        assertEquals(5000 - External.getWorth("unlockworld3_managed"), External.getInstance().balance());

        External.getInstance().setBalance(0);
        shell.showUpsell(1, true);
        settle();
        click(R.id.payWithGold);
        // With 0 gold, book 1's price comes from unlockworld2_managed, 1000 gold.
        assertEquals("Not enough gold | You have 0 gold but need " + External.getWorth("unlockworld2_managed") + ".",
                dialogText());
    }

    @Test
    public void j08_dialogsQueueAndGamepadPressesButtons() {
        shell.showCodeDialog();
        shell.showKnightmareLockedDialog();
        settle();
        // Both dialogs were requested; the code dialog shows first while the locked one waits.
        assertEquals("Enter a code | Type your code below.", dialogText());
        assertEquals(View.VISIBLE, popup().findViewById(R.id.input).getVisibility());
        click(R.id.button);
        assertEquals(1, sent("UISoundPlayer", "PlayCancel").size());
        assertEquals("Locked | Finish the other books first.", dialogText());
        // A gamepad A press and release acts as the dialog's button and leaves no popup.
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        settle();
        assertNull(popup());

        // Each special offer reports only its own use, once.
        shell.showSpecialOfferDialog(false);
        settle();
        click(R.id.button);
        shell.showSpecialOfferDialog(true);
        settle();
        click(R.id.button);
        assertEquals(1, sent("InventoryController", "SpecialOfferUsedExternal").size());
        assertEquals(1, sent("InventoryController", "SpecialOffer2UsedExternal").size());
    }

    @Test
    public void j09_mainMenuReportsProblemWithGameState() {
        External.getInstance().setGameState("w2 l5");
        shell.showMainMenu();
        settle();
        click(R.id.reportAProblemButton);
        Intent intent = shadowOf(shell).getNextStartedActivity();
        // The game-state text is URL-encoded into the support address, its space becoming %20.
        assertTrue(intent.getData().toString().startsWith("http://gamestudio.example/support.php?id=w2%20l5&game=knightmare"));
        click(R.id.cancelButton);
        assertNull(popup());
    }

    @Test
    public void j10_introReadsAssetAndNextCompletesIt() {
        shell.showIntroView();
        TextView message = (TextView) shown(R.id.messageText);
        assertTrue(message.getText().toString().startsWith("Dear knight,"));
        shell.setIntroViewStep(2);
        assertTrue(shown(R.id.introView2).isShown());
        assertTrue(shown(R.id.nextButton2).performClick());
        assertEquals(1, sent("Intro Sequence Controller", "CompleteIntro").size());
        // Completing the intro removes its views, so the lookup finds nothing.
        assertNull(shown(R.id.messageText));
        shell.showEndingView();
        assertTrue(shown(R.id.nextButton).performClick());
        assertNull(shown(R.id.nextButton));
    }

    @Test
    public void j11_achievementToastWhenSignedOutUnlockWhenSignedIn() {
        shell.setAchievementProgress("too_easy", 1.0f, false);
        settle();
        // Signed out, full progress shows a toast instead of unlocking anything.
        assertEquals(1, ShadowToast.shownToastCount());
        shell.showAchievementDetails("carded", true, false);
        assertEquals("You earned Carded.", shownText(shell.getWindow().getDecorView(), R.id.message));
        shell.signIn();
        shell.setAchievementProgress("booked2", 1.0f, true);
        GameHelper helper = gameHelper();
        // Signed in, the achievement is unlocked on the games client under its ach_ prefixed id.
        assertEquals("[ach_booked2]", helper.getGamesClient().mUnlocked.toString());
    }

    /**
     * Reads the shell's private mGameHelper by reflection; if that field is renamed the test fails
     * with an AssertionError here.
     */
    GameHelper gameHelper() {
        try {
            java.lang.reflect.Field field = KnightmareShell.class.getDeclaredField("mGameHelper");
            field.setAccessible(true);
            return (GameHelper) field.get(shell);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void j12_signInFromMenuThenCloudSaveComesBack() {
        shell.showMainMenu();
        settle();
        click(R.id.sign_in_button);
        // After signing in, the menu shows the sign-out button.
        assertEquals(View.VISIBLE, popup().findViewById(R.id.sign_out_button).getVisibility());
        shell.writeInventory("{\"items\":{}}");
        // Cleared so the MergeCloudSave count below comes only from this load.
        UnityPlayer.sMessages.clear();
        shell.loadFromCloud();
        assertEquals(1, sent("InventoryController", "MergeCloudSave").size());
        click(R.id.sign_out_button);
        assertEquals(View.VISIBLE, popup().findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void j13_purchaseCreditsGoldOnlyWhenPaid() {
        StoreItemAdapter adapter = storeWithItems();
        External.getInstance().requestPurchase("currency_2_managed");
        // The purchase starts an activity for result under code 10001, which the test then answers
        // itself.
        assertEquals(10001, shadowOf(shell).getNextStartedActivityForResult().requestCode);
        // Result 0 is RESULT_CANCELED, so the balance stays at 150.
        shell.onActivityResult(10001, 0, null);
        assertEquals(150, External.getInstance().balance());

        IabHelper.setPaid(true);
        External.getInstance().requestPurchase("currency_2_managed");
        // Result -1 is RESULT_OK; with the fake set to paid, 150 + 1200 = 1350 gold.
        shell.onActivityResult(10001, -1, null);
        settle();
        int worth = External.getWorth("currency_2_managed");
        assertEquals(150 + worth, External.getInstance().balance());
        assertEquals("Gold bought | You received " + worth + " gold.", dialogText());
        assertEquals("[" + worth + "]", sent("InventoryController", "CurrencyPurchasedExternal").toString());
        assertNotNull(adapter);
    }

    @Test
    public void j14_analyticsDispatchedOnPause() {
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        shell.trackEvent("Behavior", "Tap", "Play", 1);
        shell.trackTransaction("o1", "currency_1_managed", 0.5f, 3, "Gold", "Currency");
        assertEquals(3, tracker.mPending.size());
        // The hit at index 1 carries 1.5, the product of the 0.5 price and quantity 3 passed.
        assertTrue(tracker.mPending.get(1).contains("1.5"));
        controller.pause();
        // Pausing the activity sends every pending hit, emptying the list.
        assertTrue(tracker.mPending.isEmpty());
    }

    @Test
    public void j15_gamepadBackClosesStoreAndMogaConnects() {
        storeWithItems();
        // Gamepad B in the store closes it, just as exitStore does.
        shell.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        settle();
        assertEquals(1, sent("StoreManager", "CloseStore").size());
        // A Moga release whose press was never seen still reaches the game as a gamepad key.
        External.getInstance().setControllerMode(false);
        Controller.getInstance(shell).feed(new com.bda.controller.KeyEvent(5,
                com.bda.controller.KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        settle();
        // A Moga key, even a lone release, switches the shell into controller mode.
        assertTrue(External.getInstance().getControllerMode());
        Controller.getInstance(shell).feed(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
        settle();
        assertTrue(External.getInstance().getControllerMode());
        // A Moga connection event keeps controller mode and shows a toast.
        assertEquals("Controller connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j16_linksOpenBrowser() {
        shell.launchLink("http://example.org/news");
        assertEquals("http://example.org/news", shadowOf(shell).getNextStartedActivity().getDataString());
        shell.launchFacebook();
        // The Facebook link is only checked to open as a view intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(shell).getNextStartedActivity().getAction());
    }

    @Test
    public void j17_platformQueriesAndResume() {
        assertEquals("en", shell.getLocale());
        assertFalse(shell.isKindle());
        assertFalse(shell.isOuya());
        controller.pause().resume();
        // A plain pause and resume sends one ResumeFromSleep.
        assertEquals(1, sent("Game Flow Controller", "ResumeFromSleep").size());
        // The shell offers no options menu.
        assertFalse(shell.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(shell)));

        // Unity shows the network error through showDialog; the resume after it is not a wake-up.
        shell.showDialog(KnightmareShell.NETWORK_ERROR_DIALOG, new android.os.Bundle());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Network error", shadowOf((android.app.AlertDialog) dialog).getTitle().toString());
        controller.pause().resume();
        // Still one: the resume after the network dialog sends no second ResumeFromSleep.
        assertEquals(1, sent("Game Flow Controller", "ResumeFromSleep").size());

        // An Ouya keeps the layouts' icons, its own O, A and U buttons.
        org.robolectric.shadows.ShadowBuild.setManufacturer("OUYA");
        KnightmareShell ouya = Robolectric.buildActivity(KnightmareShell.class).setup().windowFocusChanged(true).get();
        assertTrue(ouya.isOuya());
        ouya.showOuyaUpsell();
        ouya.showStore();
        settle();
        // Each icon is checked by the drawable resource it was created from, through the icon
        // helper.
        assertEquals(R.drawable.cb_green_o, icon(popup(), R.id.controllerAcceptButton));
        assertEquals(R.drawable.cb_red_a, icon(popup(), R.id.controllerCancelButton));
        assertEquals(R.drawable.cb_blue_u, icon(ouya.getWindow().getDecorView(), R.id.controllerBuyButton));
    }

    static int icon(View root, int id) {
        return shadowOf(((android.widget.ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void j18_socialButtonRewardsOnce() {
        storeWithItems();
        View facebook = shown(R.id.facebook_button);
        assertTrue(facebook.performClick());
        settle();
        assertEquals("[facebook]", sent("InventoryController", "SocialMediaPlugExternal").toString());
        // 150 + the 100 reward = 250, and the button hides after use.
        assertEquals(250, External.getInstance().balance());
        assertEquals(View.GONE, facebook.getVisibility());
        shell.setSocialMediaPlugStatus(false, true);
        // setSocialMediaPlugStatus(false, true) shows the Facebook button again and hides the
        // Google Plus one.
        assertEquals(View.VISIBLE, facebook.getVisibility());
        assertEquals(View.GONE, shown(R.id.google_plus_button).getVisibility());

        // A store manager that has no activity yet takes the reward without a dialog.
        new StoreManager();
        External.getInstance().applySocialMediaPlug();
        // 250 + 100 = 350.
        assertEquals(350, External.getInstance().balance());
    }
}
