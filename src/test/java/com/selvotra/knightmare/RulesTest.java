/*
 * Pins down the shell's behaviour one area per test, each test working on the shell field
 * inherited from HostedShell. A test calls shell methods or feeds devices, calls settle to run the
 * work they posted, then checks views, dialogText, and sent, which gives as a list the recorded
 * messages for one Unity object and method. Messages pile up in UnityPlayer.sMessages within a
 * test, so a test clears them before checks that must see only new traffic. Purchases, grants and
 * game state go through the External singleton, and the static switches IabHelper.setPaid and
 * PurchasingManager.setPaid are turned on before the purchases meant to go through.
 */
package com.selvotra.knightmare;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.bda.controller.Controller;
import com.bda.controller.MotionEvent;
import com.selvotra.knightmare.iabutil.IabHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends HostedShell {
    /**
     * Loads the store content, opens the store and lets it settle, then returns the item list's
     * adapter so tests can read the shown order and selection.
     */
    StoreItemAdapter store(String content) {
        shell.setStoreContent(content);
        shell.showStore();
        settle();
        return (StoreItemAdapter) ((ListView) shell.findViewById(R.id.itemList)).getAdapter();
    }

    /**
     * Identifiers in adapter order, separated by spaces; an empty list gives "".
     */
    static String names(StoreItemAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(((ItemRecord) adapter.getItem(i)).getIdentifier()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void storeSortsOwnedFirstLockedLastAndFiltersByTab() {
        StoreItemAdapter adapter = store("{\"heart_crown\":{\"attachPoint\":\"head\",\"price\":-1},"
                + "\"iron_helmet\":{\"attachPoint\":\"head\",\"price\":500},"
                + "\"chain_mail\":{\"attachPoint\":\"body\",\"price\":200},"
                + "\"round_shield\":{\"attachPoint\":\"shield\",\"price\":900},"
                + "\"no_name\":{\"attachPoint\":\"head\",\"price\":1},\"wallet_only\":{\"price\":1}}");
        // round_shield, the one inventory entry, is listed first although its flag is false, and
        // heart_crown, priced -1, comes last.
        shell.updateInventory("{\"items\":{\"round_shield\":false}}");
        settle();
        // Items without a name entry or an attach point are left out.
        assertEquals("round_shield chain_mail iron_helmet heart_crown", names(adapter));
        // DPAD_RIGHT moves to the next tab, which holds only head items; no_name stays out there
        // as well.
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle();
        assertEquals("iron_helmet heart_crown", names(adapter));

        // Selecting an unowned item equips it as a preview, and leaving asks first.
        adapter.selectNext();
        assertEquals(1, adapter.getPreviewItemEquippedCount());
        assertEquals("[iron_helmet]", sent("RunningKnight", "SetAttachmentAsPreview").toString());
        shell.exitStore();
        settle();
        // The leave question shows instead of closing, so no CloseStore message has been sent yet.
        assertEquals("Leave the store? | You have 1 item equipped as a preview. Leave anyway?", dialogText());
        assertTrue(sent("StoreManager", "CloseStore").isEmpty());
    }

    @Test
    public void inventoryShapesAndEmptyStore() {
        StoreItemAdapter adapter = store(CONTENT);
        shell.updateInventory("{\"items\":{\"iron_helmet\":true}}");
        settle();
        // No "items" key: the flags stay as they were.
        shell.updateInventory("{\"wallet\":120}");
        settle();
        // The wallet still reaches the balance when the update has no items.
        assertEquals(120, External.getInstance().balance());
        assertTrue(((ItemRecord) adapter.getItem(0)).getOwned());
        shell.exitStore();
        settle();
        // Leaving commits the last items object, unchanged and only once.
        assertEquals("[{\"items\":{\"iron_helmet\":true}}]", sent("StoreManager", "CommitInventory").toString());

        // Clearing the record lets the next checks see only the second store's messages.
        UnityPlayer.sMessages.clear();
        // A store whose only item has no attach point commits no inventory on leaving but still
        // closes once.
        store("{\"wallet_only\":{\"price\":1}}");
        shell.exitStore();
        settle();
        assertTrue(sent("StoreManager", "CommitInventory").isEmpty());
        assertEquals(1, sent("StoreManager", "CloseStore").size());
    }

    @Test
    public void checksumKeyAndIntegrityCheck() throws Exception {
        // The data holds non-ASCII letters and getBytes uses the default charset on both sides;
        // the mask compares only the low 32 bits, so a signed result from process still matches.
        String data = "{\"items\":{\"\u00e9p\u00e9e\":true}}";
        CRC32 crc = new CRC32();
        crc.update(data.getBytes());
        assertEquals(crc.getValue(), WindowTabManager.process(data) & 0xFFFFFFFFL);
        // Empty input gives 0, the CRC32 of no bytes.
        assertEquals(0, WindowTabManager.process(""));

        String state = "level 12, world 3, stars 0123456789 abcdefghijklmnopqrstuvwxyz";
        // Only the first output character is fixed, and postProcess with the same key 5 must
        // restore the input exactly.
        String hidden = WindowTabManager.preProcess(state, 5);
        assertEquals("g", hidden.substring(0, 1));
        assertEquals(state, WindowTabManager.postProcess(hidden, 5));

        // A one-entry zip in the app's files directory, its entry carrying the comment 100.
        File zip = new File(shell.getFilesDir(), "check.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipEntry entry = new ZipEntry("a.txt");
            entry.setComment("100");
            out.putNextEntry(entry);
            out.write("x".getBytes(StandardCharsets.US_ASCII));
            out.closeEntry();
        }
        // The hidden entry names are not decoded in this build, so no lookup succeeds.
        assertEquals(0, WindowTabManager.subtract(zip.getPath(), WindowTabManager.FILE1, WindowTabManager.FILE2));
        // A missing file also gives 0 rather than throwing, and compatibleDevice is false after
        // both checks.
        assertEquals(0, WindowTabManager.subtract("/no/such.apk", WindowTabManager.FILE1, WindowTabManager.FILE2));
        assertFalse(External.getInstance().compatibleDevice());
    }

    @Test
    public void incrementingTextModes() {
        IncrementingTextView view = new IncrementingTextView(shell);
        view.setMode(IncrementingTextView.MODE_TIME);
        view.setValue(3725);
        // 3725 seconds is 1 hour (3600), 2 minutes (120) and 5 seconds, printed without zero
        // padding.
        assertEquals("1:2:5", view.getText().toString());
        view.setMode(IncrementingTextView.MODE_PERCENT);
        view.setPrintAsDecimal(false);
        view.setValue(33.4f);
        // With decimals off, 33.4 shows as 33%.
        assertEquals("33%", view.getText().toString());
        view.setPrintAsDecimal(true);
        view.setTargetValue(500, 1f);
        // Right after setTargetValue the text still shows the current 33.4, now with its decimal,
        // so the target 500 is not shown at once.
        assertEquals("33.4%", view.getText().toString());
    }

    @Test
    public void resultsPercentPayoutAndOffline() {
        // The third and fourth arguments feed the coin line, where 1 of 250 prints as 1.0%; the
        // payout prints as +0 in red.
        shell.showResults(0, 0, 1, 250, 0, 900, 1000, 10, 7, 5);
        assertEquals("1/250 = 1.0%", ((TextView) shell.findViewById(R.id.coinCalculation)).getText().toString());
        TextView payout = (TextView) shell.findViewById(R.id.walletPayout);
        assertEquals("+0", payout.getText().toString());
        assertEquals(0xFFFF0000, payout.getCurrentTextColor());
        assertEquals(View.INVISIBLE, shell.findViewById(R.id.secretCollected).getVisibility());

        // With 0 coins out of 0, the rate prints as 100.0%.
        shell.showResults(0, 0, 0, 0, 5, 900, 1000, -1, 0, 0);
        assertEquals("0/0 = 100.0%", ((TextView) shell.findViewById(R.id.coinCalculation)).getText().toString());
        for (int id : new int[] {R.id.recordPoints, R.id.walletPoints}) {
            TextView counter = (TextView) shell.findViewById(id);
            // Each counter is drawn once before its text is read, and both then read Offline.
            counter.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
            assertEquals("Offline", counter.getText().toString());
        }
        // This time the payout reads "+ 0" with a space, it is not red, and the secret mark shows.
        assertEquals("+ 0", payout.getText().toString());
        assertNotEquals(0xFFFF0000, payout.getCurrentTextColor());
        assertEquals(View.VISIBLE, shell.findViewById(R.id.secretCollected).getVisibility());
    }

    @Test
    public void tipNumbersFollowWorldAndIndex() {
        shell.showTextDisplay(1, 0);
        assertEquals("Gameplay tip #100", ((TextView) shell.findViewById(R.id.tipName)).getText().toString());
        // Calling again with the same world moves on to another tip, as the changed number shows.
        shell.showTextDisplay(1, 0);
        // World 1 has four texts: index 1 gives 1 * 25 + 1 + 99.
        assertEquals("Tip #125", ((TextView) shell.findViewById(R.id.tipName)).getText().toString());
        // World -1 names the prologue, and world 7 with index 99 leaves the level name empty.
        shell.showTextDisplay(-1, 0);
        assertEquals("Prologue", ((TextView) shell.findViewById(R.id.levelName)).getText().toString());
        shell.showTextDisplay(7, 99);
        assertEquals("", ((TextView) shell.findViewById(R.id.levelName)).getText().toString());
    }

    @Test
    public void backKeyPriorityAndTouchWindow() {
        store(CONTENT);
        // Both the store and the main menu are open when back is pressed.
        shell.showMainMenu();
        settle();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        settle();
        // The store goes first; the main menu stays open.
        assertEquals(1, sent("StoreManager", "CloseStore").size());
        assertTrue(sent("UISoundPlayer", "PlayConfirm").isEmpty());

        External.getInstance().setControllerMode(true);
        // In controller mode a touch ends that mode, as the last assert checks; with the store
        // hidden, back is then consumed and still plays no confirm sound.
        shell.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        shell.hideStore();
        assertTrue(shell.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        settle();
        assertTrue(sent("UISoundPlayer", "PlayConfirm").isEmpty());
        assertFalse(External.getInstance().getControllerMode());
    }

    @Test
    public void mogaStickBecomesWasdKeys() {
        StoreItemAdapter adapter = store(CONTENT);
        Controller moga = Controller.getInstance(shell);
        // Pushed mostly along the second number, the stick leaves the selection at index 0.
        moga.feed(new MotionEvent(0, 0f, 0.8f));
        settle();
        assertEquals(0, adapter.mSelectedIndex);
        moga.feed(new MotionEvent(0, 0.9f, 0.2f));
        settle();
        // D moved to the next tab (head), which has only the helmet; A moves back to all items.
        assertEquals("iron_helmet", names(adapter));
        moga.feed(new MotionEvent(0, -0.8f, 0f));
        settle();
        assertEquals("iron_helmet long_sword", names(adapter));
        // Button B from the Moga device closes the store.
        moga.feed(new com.bda.controller.KeyEvent(0, com.bda.controller.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        settle();
        assertEquals(1, sent("StoreManager", "CloseStore").size());
    }

    @Test
    public void googleBillingPendingWaitsAndOnlyCurrencyIsConsumed() {
        GoogleBillingInterface billing = new GoogleBillingInterface(shell,
                new ArrayList<String>(Arrays.asList("unlockworld2_managed", "currency_1_managed")), "");
        // Before the inventory loads, a pending check is only remembered and no price is known.
        billing.requestPendingPurchases();
        assertFalse(billing.billingAvailable());
        assertEquals("", billing.getPrintablePrice("currency_1_managed"));
        // Settling lets the inventory load, after which billing is available and the queried skus
        // have prices.
        settle();
        assertTrue(billing.billingAvailable());
        assertFalse(billing.getPrintablePrice("currency_1_managed").isEmpty());
        // Only the skus that were queried have details.
        assertEquals("", billing.getPrintablePrice("currency_3_managed"));

        IabHelper.setPaid(true);
        billing.requestPurchase("unlockworld2_managed");
        // Only request code 10001 is claimed; -1 is Activity.RESULT_OK.
        assertFalse(billing.purchaseResult(5, -1, null));
        assertTrue(billing.purchaseResult(10001, -1, null));
        billing.requestPurchase("currency_1_managed");
        billing.purchaseResult(10001, -1, null);
        // After both are confirmed, the world unlock stays owned and the currency does not, since
        // only currency is consumed.
        billing.confirmPurchase("unlockworld2_managed");
        billing.confirmPurchase("currency_1_managed");
        settle();
        assertTrue(billing.getSkuOwned("unlockworld2_managed"));
        assertFalse(billing.getSkuOwned("currency_1_managed"));

        UnityPlayer.sMessages.clear();
        // A new pending check sends the owned unlock again as world index 1, one less than the 2
        // in its sku, and nothing for the consumed currency.
        billing.requestPendingPurchases();
        assertEquals("[1]", sent("GameProgressionController", "UnlockWorldExternal").toString());
        assertTrue(sent("InventoryController", "CurrencyPurchasedExternal").isEmpty());
    }

    @Test
    public void amazonStoreKnowsPricesAndUnlocksWhenPaid() {
        AmazonBillingInterface amazon = new AmazonBillingInterface();
        // Amazon billing is available as soon as it starts, and it has prices under its own sku
        // names such as currency4_2 but not under the Google names.
        amazon.start(shell, new Handler(Looper.getMainLooper()));
        assertTrue(amazon.billingAvailable());
        assertFalse(amazon.getPrintablePrice("currency4_2").isEmpty());
        assertEquals("", amazon.getPrintablePrice("currency_4_managed"));

        PurchasingManager.setPaid(true);
        // unlockworld3_managed unlocks index 2 and shows a confirmation dialog.
        amazon.requestPurchase("unlockworld3_managed");
        settle();
        assertEquals("[2]", sent("GameProgressionController", "UnlockWorldExternal").toString());
        assertEquals("Book unlocked | Book 3 is now unlocked.", dialogText());
    }

    @Test
    public void externalGrantsAndRefusals() {
        // Unknown products are worth 0, and the Google and Amazon names of one currency pack are
        // worth the same.
        assertEquals(0, External.getWorth("mystery"));
        assertEquals(External.getWorth("currency_4_managed"), External.getWorth("currency4_2"));
        assertTrue(External.getWorth("currency_1_managed") < External.getWorth("currency_2_managed"));
        assertFalse(External.getInstance().unlockProduct(shell, "mystery"));
        // specialoffer_2 sends unlocks for worlds 1, 2 and 3 and adds nothing to the balance.
        assertTrue(External.getInstance().unlockProduct(shell, "specialoffer_2"));
        assertEquals("[1, 2, 3]", sent("GameProgressionController", "UnlockWorldExternal").toString());
        assertEquals(0, External.getInstance().balance());

        External.getInstance().setGameState("saved");
        // reset empties the saved game state.
        External.getInstance().reset();
        assertEquals("", External.getInstance().getGameState());
    }

    @Test
    public void purchaseWithoutBillingAndResultRouting() {
        // On a Kindle the Amazon store is reached only once startGame starts billing.
        org.robolectric.shadows.ShadowBuild.setManufacturer("Amazon");
        // A second shell is built after the maker is set, so its creation sees Amazon.
        KnightmareShell fresh = Robolectric.buildActivity(KnightmareShell.class).setup().windowFocusChanged(true).get();
        assertTrue(fresh.isKindle());
        assertTrue(External.getInstance().getBillingInterface() instanceof AmazonBillingInterface);
        External.getInstance().requestPurchase("currency1");
        assertEquals("Purchase failed | The store cannot be reached.", dialogText());
        // Each failure dialog's button is clicked before the next step.
        click(R.id.button);
        fresh.startGame();
        assertTrue(External.getInstance().billingAvailable());
        External.getInstance().requestPurchase("currency1");
        // Once startGame has started billing the store is reached, but this purchase still fails.
        assertEquals("Purchase failed | The purchase could not be made.", dialogText());
        click(R.id.button);

        // Results that billing does not claim go to the games helper: a resolved sign-in connects.
        fresh.onActivityResult(9001, android.app.Activity.RESULT_CANCELED, null);
        fresh.showMainMenu();
        settle();
        assertEquals(View.VISIBLE, popup().findViewById(R.id.sign_in_button).getVisibility());
        // RESULT_OK for request 9001 swaps the sign-in button for the sign-out one.
        fresh.onActivityResult(9001, android.app.Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, popup().findViewById(R.id.sign_out_button).getVisibility());
    }

    @Test
    public void cloudConflictIsResolvedOnNextSave() {
        GameHelper helper = new GameHelper(shell);
        // The listener does nothing; the test checks the save manager's messages and the client
        // state instead.
        helper.setup(new GameHelper.GameHelperListener() {
            public void onSignInFailed() {
            }

            public void onSignInSucceeded() {
            }
        }, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_APPSTATE);
        helper.beginUserInitiatedSignIn();
        GoogleCloudSaveManager cloud = new GoogleCloudSaveManager(helper);
        // A conflict hands the server copy to Unity for merging.
        cloud.onStateConflict(0, "v7", "local".getBytes(), "server".getBytes());
        assertEquals("[server]", sent("InventoryController", "MergeCloudSave").toString());
        // The first save after a conflict is also sent to Unity, while the later plain save is
        // not.
        cloud.saveToCloud("merged");
        assertEquals("[server, merged]", sent("InventoryController", "MergeCloudSave").toString());
        cloud.saveToCloud("plain");
        // A load with status 1 sends nothing, and status 2 with null data leaves the client
        // connected.
        cloud.onStateLoaded(1, 0, "ignored".getBytes());
        assertEquals(2, sent("InventoryController", "MergeCloudSave").size());
        cloud.onStateLoaded(2, 0, null);
        assertTrue(helper.getAppStateClient().isConnected());
        // Loading then delivers the last saved state, plain.
        cloud.loadFromCloud();
        assertEquals("[server, merged, plain]", sent("InventoryController", "MergeCloudSave").toString());
    }
}
