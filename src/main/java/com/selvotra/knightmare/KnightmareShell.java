/*
 * Hosts the Unity player view and layers native Android screens above it: store, results, dialogs,
 * wallet notes, menus, loading and tip text, splash, intro and ending. It is also the bridge
 * between the game and the platform, since it sends messages back through
 * UnityPlayer.UnitySendMessage. onCreate extracts bundled data and sets up the External manager,
 * then calls super.onCreate, which reaches the overridden setContentView that builds the layered
 * root. After that it inflates each overlay once and wires up analytics, GameHelper sign-in and
 * the Controller gamepad library. Public methods that touch views post that work through
 * runOnUiThread, so callers need not be on the UI thread. Dialog methods queue Runnables on one
 * shared DialogManager. Key input from the touchscreen, gamepads and Controller events goes
 * through dispatchKeyEvent, which remaps buttons and offers each event to the visible overlay
 * before the Unity view gets it.
 */
package com.selvotra.knightmare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ExternalNotifier supplies externalInterfaceChanged and externalPointsEarned, both of which
 * refresh the wallet text. GameHelperListener supplies the sign-in callbacks that toggle the
 * options menu's sign-in buttons. Many fields are static, so a recreated activity shares managers,
 * fonts and sUnityRunning with the previous instance.
 */
public class KnightmareShell extends UnityPlayerActivity implements ExternalNotifier, GameHelper.GameHelperListener {
    /**
     * onCreateDialog builds a dialog only for this ID. Any other ID makes it return null.
     */
    public static final int NETWORK_ERROR_DIALOG = 1;
    public static final int QUIT_GAME_DIALOG = 0;

    /**
     * onCreate passes this to DebugLog.setDebugLogging, and onCreateOptionsMenu returns it. While
     * it is false, log output is off and no options menu is shown, so the debug items in
     * onMenuItemSelected cannot be reached.
     */
    public static final boolean DEBUG_BUILD = false;

    /**
     * This is the file name that getPreferences and writePreferences hand to External.read and
     * External.write.
     */
    private static final String PREFERENCES_FILE_NAME = "preferences";
    private static final String NEW_GAME_INVENTORY = "";

    /**
     * This is the outermost layer, created in setContentView. Children draw in the order they were
     * added: the Unity parent first, then mUIRootGroup, then whatever is added later (results,
     * achievement text, splash, intro) on top.
     */
    private FrameLayout mRootGroup;
    /**
     * This is the middle layer for the store, notes, loading spinner, tip text and ending. When
     * isOuyaDevice is true it is shrunk and centred, but the Unity view behind it is not.
     */
    private FrameLayout mUIRootGroup;

    /**
     * Set in onCreate before super.onCreate, so code run during creation already sees the current
     * activity. It is handed to the store manager, store adapter and upsell splash, and each new
     * instance overwrites it.
     */
    public static KnightmareShell sShellPointer;
    
    /**
     * These four menu item IDs are matched in onMenuItemSelected. Each sends a different message
     * to the "Debug Controller" object.
     */
    private static final int CHANGE_GRAPHICS_ID = 1;
    private static final int UNLOCK_ALL_LEVELS_ID = 2;
    private static final int ADD_NOTES_ID = 3;
    private static final int BEAT_LEVEL_ID = 4;
    
    // Intro
    private View mIntroMessageView;
    /**
     * Stays null while no ending is shown. showEndingView inflates only when it is null, and the
     * ending's next button sets it back to null after removing the view.
     */
    private View mEndingView;
    
    // The Unity view/GLView
    private GLSurfaceView mUnityGLView;
    /**
     * This is the view Unity passes to setContentView. mUnityGLView is the same object, but only
     * when that view is a GLSurfaceView; otherwise mUnityGLView stays null and onResume and
     * onPause skip the GL pause and resume calls.
     */
    private View mUnityView;
    
    @Override
    public void setContentView(View view) {
        // Unity calls this with its player view. The method wraps that view in a three-layer stack
        // instead of letting it become the content view directly.
        mRootGroup = new FrameLayout(this);
        // Keeps the display awake for as long as this tree is on screen.
        mRootGroup.setKeepScreenOn(true);

        // Add the unity view to a parent
        mUnityViewParent = new FrameLayout(this);
        // The Unity view gets its own parent so that, when useEGLHacks is set, onPause and
        // onWindowFocusChanged can remove and re-add it there. Re-adding it keeps it underneath
        // mUIRootGroup, where appending to mRootGroup would put it on top.
        mUnityViewParent.addView(view);
        mRootGroup.addView(mUnityViewParent);
        
        mUnityView = view;
        // The GLSurfaceView cast is kept separately because only that type has onPause and
        // onResume for the GL thread.
        if ( view instanceof GLSurfaceView )
        {
            mUnityGLView = (GLSurfaceView)view;
        }
        
        mUIRootGroup = new FrameLayout(this);

        if ( External.isOuyaDevice() )
        {
        	// makes the game area a little less big
        	Resources r = this.getResources();
            // Both dimensions are scaled by 0.9. For example, a 1920x1080 display gives a 1728x972
            // UI layer centred over the full-size Unity view.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( (int)(r.getDisplayMetrics().widthPixels * .9f), (int)(r.getDisplayMetrics().heightPixels * .9f), Gravity.CENTER);
            mUIRootGroup.setLayoutParams(params);
        }
        
        mRootGroup.addView(mUIRootGroup);

        // The framework receives the whole stack rather than the bare Unity view.
        super.setContentView(mRootGroup);
    }

    private FrameLayout mUnityViewParent;
    
    // CONSTANTS
    private static final int REQUEST_ACHIEVEMENTS = 10012345;

    /**
     * Back and menu key presses that arrive within this many milliseconds after the last screen
     * touch are swallowed by onKeyDown and onKeyUp.
     */
    private static final int EAT_KEYDOWNS_AFTER_SCREEN_TOUCH_DELAY = 400;

    /**
     * These tags are compared case-insensitively, in fixFonts, against each TextView's tag to
     * choose its typeface.
     */
    private static final String GOTHIC1_TAG = "gothic1";
    private static final String GOTHIC2_TAG = "gothic2";
    private static final String NORMAL1_TAG = "normal1";
    private static final String NORMAL2_TAG = "normal2";
    private static final String NO_FONT_TAG = "nofont";

    /**
     * These static typefaces are loaded in onCreate. sGothic2Font is always loaded; the other
     * three only when use_custom_fonts is true. fixFontFace applies a typeface only when
     * mUseCustomFonts is true, so the unloaded ones are never set on a view.
     */
    public static Typeface sGothic1Font;
    public static Typeface sGothic2Font;
    public static Typeface sNormal1Font;
    public static Typeface sNormal2Font;
    /**
     * Copied from the use_custom_fonts boolean resource in onCreate.
     */
    public boolean mUseCustomFonts;
    /**
     * Set from the scale_fonts resource. When it is true, onCreate also sets mFontSizeScale to
     * 0.45, and fixFontSize multiplies text sizes by that factor.
     */
    public boolean mScaleFonts;
    public float mFontSizeScale = 1.0f;
    public float mMinFontSize = 0;

    // References and utilities
    private PlatformVersionUtils mPlatformUtils;
    /**
     * Holds the same object as External.getInstance(), assigned in onCreate. startGame,
     * spendPoints, updateWallet and setGameState call it directly.
     */
    private static External sExternalManager;
    private GoogleAnalyticsTracker mTracker;
    /**
     * mStoreInitialized, mResultsInitialized and mDialogInitialized each guard one init method
     * against running twice.
     */
    private boolean mStoreInitialized;
    private boolean mResultsInitialized;
    private boolean mDialogInitialized;
    /**
     * Created when the activity is constructed, so it posts to the main thread. It is handed to
     * External.setup and to the results manager.
     */
    private Handler mHandler = new Handler();
    /**
     * True from a menu key down until its key up. While it is true, updateInventory also writes
     * the inventory to a debug file.
     */
    private boolean mMenuButtonDown;

    /**
     * Written by onTouchEvent. It is compared with the current time to swallow back and menu keys
     * shortly after a touch.
     */
    private long mLastScreenTouchedTime = 0;
    
    // Optionally force pause when we are resumed
    private boolean mPauseGameOnResume = false;

    /**
     * A static field, so it lives as long as the process. An activity recreated in the same
     * process does not show the splash again.
     */
    private static boolean sSplashShownOnce = false;
    /**
     * Set by unityStartupComplete and cleared in onDestroy. QueueUnityMessage only sends while it
     * is true.
     */
    private static boolean sUnityRunning = false;
    
    // Dialog and Store
    private static DialogManager sDialogManager;
    /**
     * The store, results and upsell managers are created once, when the class loads, and reused by
     * every activity instance. Their views are replaced by the init methods in each onCreate.
     */
    private static StoreManager sStoreManager = new StoreManager();
    private static ResultsScreenManager sResultsManager = new ResultsScreenManager();
    private static UpsellSplash sUpsellSplash = new UpsellSplash();
    /**
     * Set by showStore and hideStore on the calling thread. dispatchKeyEvent and onKeyDown read it
     * to send keys to the store.
     */
    private boolean mStoreVisible;
    /**
     * Set true by showUpsell (except when isOuyaDevice is true) and false by hideUpsell. onKeyDown
     * uses it so back closes the upsell.
     */
    private boolean mUpsellVisible;
    
    // Options and credits
    private boolean mMainMenuVisible;
    /**
     * Both popup windows are built in initMainMenu. mOptionsView is the options layout, whose
     * "frame" child is shown and hidden together with the options window.
     */
    private PopupWindowManager mOptionsWindow;
    private PopupWindowManager mCreditsWindow;
    private View mOptionsView;
    
    // Loading Screen and Notes
    private View mLoadingView;
    private View mNotesView;
    private View mSplashView;
    /**
     * This is the frame animation taken from the loading ImageView. showLoading starts it and
     * hideLoading stops it.
     */
    private AnimationDrawable mLoadingAnimation;
    
    // Animations
    private Animation mBackgroundAnim;
    private Animation mDialogAnim;
    
    // Achievements display
    private View mAchievementTextView;
    private TextView mAchievementTitle;
    private TextView mAchievementDescription;
    
    // Loading screen text
    private View mTextDisplayView;
    private TextView mLevelNameView;
    private TextView mLevelTextView;
    private TextView mLevelTipView;
    /**
     * Holds one shuffled text array per world, four rows in all, matching the worldIndex < 4 check
     * in showTextDisplay.
     */
    private String[][] mLoadingText;
    private String[] mGameplayTips;
    private String[] mLevelNames;
    /**
     * A single counter shared by all four worlds and the gameplay tip list. It is reset to 0 when
     * it reaches the length of the current world's array.
     */
    private int mLoadingTextIndex;
    /**
     * Both format strings take one integer, the tip number computed in showTextDisplay.
     */
    private String mTipFormat;
    private String mGameplayTipFormat;

    // Unity Interface
    private void extractDataFromAssets() {
        // One 2048-byte size serves both as the read chunk and as the output stream's buffer size.
        int BUFFER = 2048;
        
        String separator = "/";
        String dataFolderName = "data";
        String packageName = getPackageName();
        
        AssetManager assets = getAssets();
        // For a package named p, the target directory is "/data/data/p/", and an entry named
        // "a/b.bin" is written to "/data/data/p/a/b.bin".
        String destinationDir = separator + dataFolderName + separator + dataFolderName + separator
                + packageName + separator;
        ZipInputStream zis = null;
        try {
            // Unpack the bundled "data" archive into the app's data directory
            InputStream assetStream = assets.open(dataFolderName);
            zis = new ZipInputStream(assetStream);
            ZipEntry entry = null;
            // Iterate through all files and copy them
            while ((entry = zis.getNextEntry()) != null) {
                // The target path is the destination directory followed by the entry's stored
                // name.
                File item = new File(destinationDir + entry.getName());
                
                // Before we get all worried and copy over a new version of this file,
                // skip if it's already there
                if (!item.exists()) {
                    // Create the folder
                    if (entry.isDirectory()) {
                        if (!item.exists()) {
                            // mkdirs also creates any missing parent directories. File entries, by
                            // contrast, are written with FileOutputStream, which needs their
                            // parent directory to exist already; otherwise the exception ends the
                            // loop.
                            item.mkdirs();
                        }
                    } else {
                        byte data[] = new byte[BUFFER];
                        // Create the file
                        FileOutputStream fos = new FileOutputStream(item);
                        BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

                        int count;

                        try {
                            // On a ZipInputStream, read returns -1 at the end of the current
                            // entry, not the whole archive. The next getNextEntry call then moves
                            // on to the following entry.
                            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                                dest.write(data, 0, count);
                            }
                            dest.flush();
                        } finally {
                            // Closing in finally releases the file handle even when a write fails.
                            // Only the output stream is closed here; the zip stream stays open for
                            // the next entry.
                            dest.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // zis stays null if opening the asset failed, and then there is nothing to close.
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Nothing is queued or retried here. Before unityStartupComplete, or after onDestroy, the
     * message is dropped and false is returned, and false is also returned when UnitySendMessage
     * throws. The callers in this class ignore the result.
     */
    public static boolean QueueUnityMessage(String objectName, String function, String arguments) {
        boolean success = true;
        
        if (sUnityRunning) {
            try {
                UnityPlayer.UnitySendMessage(objectName, function, arguments);
            } catch (Exception e) {
                success = false;
            }
        } else {
            success = false;
        }
        
        return success;
    }

    /**
     * Returns null when the view Unity supplied is not a GLSurfaceView, or before setContentView
     * has run.
     */
    public GLSurfaceView getUnityGLView() {
        return mUnityGLView;
    }
    
    /**
     * Until this is called, every QueueUnityMessage call returns false without sending anything.
     */
    public void unityStartupComplete() {
        DebugLog.d("Game Studio", "Unity is now running.");
        sUnityRunning = true;
    }
    
    // Helper Functions
    private void initLoading() {
        // Adds the loading layout to the UI layer, hidden. If mUIRootGroup is null, mLoadingView
        // stays null and showLoading and hideLoading do nothing.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.loading, null);
        if (mUIRootGroup != null) {
            mUIRootGroup.addView(view);
            // findViewById on the activity searches the whole content tree, so it can find
            // R.id.loading only after the view has been added above.
            ImageView loadingImage = (ImageView) findViewById(R.id.loading);
            loadingImage.setImageResource(R.anim.loading);
            // The cast works only if R.anim.loading is a frame animation, the kind that produces
            // an AnimationDrawable.
            mLoadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
            mLoadingView = view;
            mLoadingView.setVisibility(View.GONE);
        }
    }

    private void initAchievementTextView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.achievements_text_display, null);

        // Fix fonts and forward them along for access later on
        fixFonts(view, false);
        if (mRootGroup != null) {
            // This view goes into mRootGroup after mUIRootGroup, so it draws above the store and
            // the other UI-layer screens.
            mRootGroup.addView(view);
            mAchievementTextView = view;
            mAchievementTitle = (TextView) view.findViewById(R.id.title);
            mAchievementDescription = (TextView) view.findViewById(R.id.message);
            mAchievementTextView.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        if (mLoadingView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Both the visibility change and starting the animation happen on the UI
                    // thread, whichever thread called this.
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingAnimation.start();
                }
            });
        }
    }

    public void hideLoading() {
        if (mLoadingView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                    mLoadingAnimation.stop();
                }
            });
        }
    }

    public void startGame() {
        // Starts the External manager, begins cloud sync with mGameHelper and pushes platform
        // state to the game. mGameHelper is only created at the end of onCreate, so this must run
        // after that.
        sExternalManager.start();
        External.getInstance().startCloud(mGameHelper);
        External.getInstance().syncPlatformToGame();
    }

    public String getLocale() {
        // Reads the locale string resource. showIntroView compares it with "ja" to choose how much
        // of the intro to restyle.
        return getResources().getString(R.string.locale);
    }
    
    protected void loadTextDisplay() {
        // Builds the level-load panel and loads the four world text arrays, level names and
        // gameplay tips. Each text array is shuffled once here, and showTextDisplay reshuffles a
        // world's array each time it runs through it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.text_display, null);
        // If mUIRootGroup is null, the view is not attached and the three TextView fields are not
        // looked up.
        if (mUIRootGroup != null) {
            mUIRootGroup.addView(view);

            fixFonts(view, false);
            view.setVisibility(View.GONE);

            mLevelNameView = (TextView)view.findViewById(R.id.levelName);
            mLevelTextView = (TextView)view.findViewById(R.id.message);
            mLevelTipView = (TextView)view.findViewById(R.id.tipName);
        }
        mTextDisplayView = view;
        mLoadingText = new String[4][];
        mLoadingText[0] = getResources().getStringArray(R.array.world_1_text);
        mLoadingText[1] = getResources().getStringArray(R.array.world_2_text);
        mLoadingText[2] = getResources().getStringArray(R.array.world_3_text);
        mLoadingText[3] = getResources().getStringArray(R.array.world_4_text);
        mLevelNames = getResources().getStringArray(R.array.level_names);
        mGameplayTips = getResources().getStringArray(R.array.gameplay_tips);

        // Shuffling means the order of loading texts differs from launch to launch.
        shuffleArray(mLoadingText[0]);
        shuffleArray(mLoadingText[1]);
        shuffleArray(mLoadingText[2]);
        shuffleArray(mLoadingText[3]);
        shuffleArray(mGameplayTips);

        mLoadingTextIndex = 0;

        mTipFormat = getResources().getString(R.string.tip);
        mGameplayTipFormat = getResources().getString(R.string.gameplay_tip);
    }

    /**
     * Shuffles in place: each position in turn swaps with a random index anywhere in the array,
     * which may be itself. An empty array is left unchanged, and a new Random is made on each
     * call.
     */
    private void shuffleArray(String[] stringArray) {
        Random rand = new Random();
        for (int x = 0; x < stringArray.length; x++)
        {
            String temp = stringArray[x];
            int index = rand.nextInt(stringArray.length);
            stringArray[x] = stringArray[index];
            stringArray[index] = temp;
        }
    }

    /**
     * Shows the level-load panel with a level name, a text line and a numbered tip. A negative
     * worldIndex shows only the intro title. A levelIndex outside level_names leaves the name
     * blank. A worldIndex of 4 or more shows only the name and does not advance the counter.
     */
    public void showTextDisplay(final int worldIndex, final int levelIndex) {
        if (mTextDisplayView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mTextDisplayView.setVisibility(View.VISIBLE);

                    // All three fields are cleared first, so a field this call does not set never
                    // shows text from the previous level.
                    mLevelNameView.setText("");
                    mLevelTextView.setText("");
                    mLevelTipView.setText("");

                    DebugLog.d("Game Studio", "World: " + worldIndex + ", Level: " + levelIndex);
                    
                    if (worldIndex < 0)
                    {
                        mLevelNameView.setText(R.string.introTitle);
                    }
                    else
                    {
                        if (levelIndex >= 0 && levelIndex < mLevelNames.length)
                        {
                            mLevelNameView.setText(mLevelNames[levelIndex]);
                        }
                        
                        if (worldIndex >= 0 && worldIndex < 4)
                        {
                            // Once the shared counter reaches the length of this world's array, it
                            // restarts at 0 and the array is reshuffled. This also happens when an
                            // index left over from a longer world exceeds this world's length.
                            if (mLoadingTextIndex >= mLoadingText[worldIndex].length) {
                                // Shuffle array and start again
                                mLoadingTextIndex = 0;
                                shuffleArray(mLoadingText[worldIndex]);
                            }

                            String tipFormat = mTipFormat;

                            // Indexes 0, 3, 6 and so on show a gameplay tip under the gameplay
                            // format; the other indexes show world text under the normal format.
                            // The gameplay tip is chosen by the counter modulo the number of tips,
                            // so gameplay_tips needs at least one entry.
                            if (mLoadingTextIndex % 3 == 0) {
                                // Display a gameplay tip
                                tipFormat = mGameplayTipFormat;
                                mLevelTextView.setText(mGameplayTips[mLoadingTextIndex % mGameplayTips.length]);
                            }
                            else {
                                mLevelTextView.setText(mLoadingText[worldIndex][mLoadingTextIndex]);
                            }

                            // The tip number spreads the counter over 1 to 100 and offsets it by
                            // 99 per world. For example, with 20 texts, tipsPerWorld is 5.0; index
                            // 3 in world 1 gives (int)(3*5.0)+1 = 16, plus 99, which is 115.
                            float tipsPerWorld = 100.0f / mLoadingText[worldIndex].length;
                            int tipValue = (int) (mLoadingTextIndex * tipsPerWorld) + 1;
                            tipValue += worldIndex * 99;
                            mLevelTipView.setText(String.format(tipFormat, tipValue));
                            // Advances on every call that reaches this branch, so consecutive
                            // loads show consecutive entries.
                            mLoadingTextIndex++;
                        }
                    }
                }
            });
        }
    }

    public void hideTextDisplay() {
        if (mTextDisplayView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mTextDisplayView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Adds the splash layout on top of mRootGroup. It stays there until hideSplash makes it GONE,
     * and it is never removed from the tree.
     */
    protected void showSplash() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.splash, null);
        if (mRootGroup != null) {
            mRootGroup.addView(view);
        }

        mSplashView = view;
    }
    
    public void hideSplash() {
        if (mSplashView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mSplashView.setVisibility(View.GONE);
                }
            });
        }
    }

    public void goToWebSite() {
        // This method and the launchers below open a URI with ACTION_VIEW. startActivity throws
        // ActivityNotFoundException when no installed app handles it.
        Uri uri = Uri.parse("http://gamestudio.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void launchTwitter() {
        final Uri uri = Uri.parse("https://twitter.com/#!/gamestudio");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    
    public void launchFacebook() {
        final Uri uri = Uri.parse("http://www.facebook.com/pages/gamestudio");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void launchGooglePlus() {
        final Uri uri = Uri.parse("https://plus.google.com/000000000000000000000");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void launchLink(String link) {
        // The link comes from the caller and is parsed without any checks.
        final Uri uri = Uri.parse(link);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public boolean isKindle() {
        return External.isKindleDevice();
    }

    // Externalized Android Interface
    @Override
    protected void onResume() {
        // super.onResume runs first, then the GL view is resumed, but only when EGL hacks are off;
        // with hacks on, the Unity view is re-added in onWindowFocusChanged instead.
        super.onResume();
        
        if ( !useEGLHacks && mUnityGLView != null)
        {
        	mUnityGLView.onResume();
        }
        
        // Skipped on the first resume after creation and after onPrepareDialog. Otherwise the game
        // is told to resume from sleep and External refreshes its state.
        if (mPauseGameOnResume) {
            QueueUnityMessage("Game Flow Controller", "ResumeFromSleep", "");
            External.getInstance().refresh();
        }
        mPauseGameOnResume = true;
        
        // mMogaController is created in onCreate, which always runs before onResume, so it is set
        // by this point.
        mMogaController.onResume();
        
        // Hides the system bar again, since the platform can restore it while the activity is in
        // the background.
        mPlatformUtils.hideSystemBar(mRootGroup);
    }

    /**
     * Set in onCreate from PlatformVersionUtils.requiresEGLHacks. It chooses between detaching the
     * Unity view on pause and calling the GLSurfaceView's pause and resume.
     */
    private boolean useEGLHacks = false;

    @Override
    protected void onPause() {
        if (useEGLHacks) {
            // With EGL hacks on, the Unity view is hidden and detached here. onWindowFocusChanged
            // later finds it GONE and puts it back.
            mUnityView.setVisibility(View.GONE);
            mUnityViewParent.removeView(mUnityView);
        } else if (mUnityGLView != null) {
            mUnityGLView.onPause();
        }
        
        // Pauses the dialog manager, then sends gathered analytics right away instead of waiting
        // for a later dispatch.
        sDialogManager.pause();
        dispatchTrackingInformation();
        
        mMogaController.onPause();
        
        // super.onPause is called last, after the views and helpers have been paused.
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The view is re-added only when it is GONE, the state onPause left it in. This keeps it
        // from being added to its parent twice when focus changes without a pause.
        if (useEGLHacks && hasFocus && mUnityView != null) {
        	if ( mUnityView.getVisibility() == View.GONE )
        	{
	            mUnityViewParent.addView(mUnityView);
	            mUnityView.setVisibility(View.VISIBLE);
        	}
        }
        
        if (hasFocus) {
            // The dialog manager hears about every focus gain, with or without EGL hacks.
            sDialogManager.focusGained();
        }
        
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Preparing a managed dialog, such as the network error dialog, clears the flag so the
        // onResume that follows does not send ResumeFromSleep or refresh External.
        mPauseGameOnResume = false;
        super.onPrepareDialog(id, dialog, args);
    }

    // Storage interfaces
    public void initStore() {
        // Prevent duplicate initialization
        if (mStoreInitialized) {
            // A repeat call does not build the store again; it only shows the existing one. The
            // flag is set before the view is built.
            showStore();
            return;
        }

        mStoreInitialized = true;

        DebugLog.d("Game Studio", "Setting up store view...");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = R.layout.store;
        if (layoutId != 0) {
            View view = inflater.inflate(layoutId, null);
            if (mUIRootGroup != null) {
                mUIRootGroup.addView(view);

                // Fix fonts and forward them along for access later on
                boolean fixBackground = false;
                // false means untagged TextViews in the store get the normal1 face and are
                // rescaled.
                fixFonts(view, fixBackground);

                // Wire up adapter to identified list
                sStoreManager.setContext(sShellPointer);
                // This activity-wide lookup finds the store's list only because the store view was
                // added to the tree just above.
                ListView itemListView = (ListView) findViewById(R.id.itemList);
                if (itemListView != null) {
                    StoreItemAdapter adapter = new StoreItemAdapter(sShellPointer);
                    sStoreManager.setAdapter(adapter);
                    itemListView.setAdapter(adapter);
                }
                
                if (sStoreManager == null) {
                    DebugLog.d("Game Studio", "StoreManager is null--what did you do!?");
                }
                
                // Hook up tabs

                sStoreManager.addTabView(view.findViewById(R.id.all_deselected), view.findViewById(R.id.all_selected), "");
                // Each tab is registered as a pair of deselected and selected views plus a
                // category string. The empty string belongs to the all tab, and the others filter
                // by head, body, weapon and shield.
                sStoreManager.addTabView(view.findViewById(R.id.head_deselected), view.findViewById(R.id.head_selected), "head");
                sStoreManager.addTabView(view.findViewById(R.id.body_deselected), view.findViewById(R.id.body_selected), "body");
                sStoreManager.addTabView(view.findViewById(R.id.weapon_deselected), view.findViewById(R.id.weapon_selected), "weapon");
                sStoreManager.addTabView(view.findViewById(R.id.shield_deselected), view.findViewById(R.id.shield_selected), "shield");

                // The all tab is selected when the store starts, before it is first shown.
                sStoreManager.selectTab(view.findViewById(R.id.all_deselected));

                // Hide the store, but keep it initialized
                sStoreManager.setView(view);
                
                // The buy-gold layout is inflated without a parent and handed to the store
                // manager, which decides where it goes.
                sStoreManager.setProductsView(inflater.inflate(R.layout.buy_gold_dialog, null));

                mStoreVisible = false;
                // The store stays built but hidden until showStore runs.
                sStoreManager.setStoreVisibility(false);
                
                DebugLog.d("Game Studio", "View setup complete.");
            }
        } else {
            DebugLog.d("Game Studio", "Store view not found!");
        }
    }
    
    public void initResults() {
        // Prevent duplicate initialization
        if (mResultsInitialized)
            return;
        
        mResultsInitialized = true;
        
        DebugLog.d("Game Studio", "Setting up results...");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = R.layout.results;
        if (layoutId != 0) {
            View view = inflater.inflate(layoutId, null);
            if (mRootGroup != null) {
                // Results go into mRootGroup above mUIRootGroup, so they cover the store and the
                // notes.
                mRootGroup.addView(view);
                
                // Fix fonts and forward them along for access later on
                boolean fixBackground = false;
                fixFonts(view, fixBackground);
                
                // The results manager receives the main-thread handler together with the view.
                sResultsManager.setView(view, mHandler);
                
                // Hide the results, but keep it initialized
                sResultsManager.hide();
                
                DebugLog.d("Game Studio", "Results setup complete.");
            }
        } else {
            DebugLog.d("Game Studio", "Results view not found!");
        }
    }

    /**
     * Unlike the other init methods, this one has no guard against running twice. The view is not
     * added here; mRootGroup is passed with it to UpsellSplash.setView.
     */
    public void initUpsell() {
        DebugLog.d("Game Studio", "Setting up upsell...");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int layoutId = R.layout.upsell;
        if (layoutId != 0)
        {
            View view = inflater.inflate(layoutId, null);
            if (mRootGroup != null) {
                // Forward the fonts along
                boolean fixBackground = false;
                fixFonts(view, fixBackground);
                sUpsellSplash.setView(view, mRootGroup, sShellPointer);
                DebugLog.d("Game Studio", "Upsell setup complete.");
            }
        }
        else {
            DebugLog.d("Game Studio", "Upsell view not found!");
        }
        // Cleared even when the view could not be set up, so onKeyDown never routes back to an
        // upsell that is not there.
        mUpsellVisible = false;
    }

    public void initDialog() {
        // Prevent duplicate initialization
        if (mDialogInitialized)
            return;
        
        mDialogInitialized = true;
        
        DebugLog.d("Game Studio", "Setting up dialog...");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = R.layout.dialog;
        if (layoutId != 0) {
            View view = inflater.inflate(layoutId, null);
            if (mRootGroup != null) {
                // Forward the fonts along
                
                boolean fixBackground = true;
                // true means TextViews without a recognised tag keep their layout font and size;
                // only tagged ones change.
                fixFonts(view, fixBackground);
                // sDialogManager must already exist; onCreate creates it just before the init
                // calls.
                sDialogManager.setView(view, mRootGroup);
                DebugLog.d("Game Studio", "Dialog setup complete.");
            }
        } else {
            DebugLog.d("Game Studio", "Dialog view not found!");
        }
    }

    /**
     * Adds the wallet corner panel to the UI layer, hidden.
     */
    public void initNotes() {
        DebugLog.d("Game Studio", "Setting up notes...");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = R.layout.corner_notes;
        if (layoutId != 0) {
            View view = inflater.inflate(layoutId, null);
            if (mUIRootGroup != null) {
                mUIRootGroup.addView(view);
                // Forward the fonts along
                boolean fixBackground = false;
                fixFonts(view, fixBackground);
                mNotesView = view;
                mNotesView.setVisibility(View.GONE);

                // From here on, External's change and earned callbacks reach
                // externalInterfaceChanged and externalPointsEarned, which refresh the wallet
                // text.
                External.getInstance().registerNotifier(this);
                
                DebugLog.d("Game Studio", "Notes setup complete.");
            }
        } else {
            DebugLog.d("Game Studio", "Notes view not found!");
        }
    }
    
    /**
     * Builds two popup windows over mRootGroup: credits, from the main_menu layout, and options,
     * from the options layout. Both start hidden, and showMainMenu opens options.
     */
    public void initMainMenu() {
        DebugLog.d("Game Studio", "Setting up options...");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (mRootGroup != null) {
            // Set up the credits view
            
            View view = inflater.inflate(R.layout.main_menu, null);
            fixFonts(view, false);
            
            mCreditsWindow = new PopupWindowManager(this);
            // The arguments are the layout, the parent it goes into, the dimming background child
            // and the content child.
            mCreditsWindow.setView(view,  mRootGroup, view.findViewById(R.id.background), view.findViewById(R.id.credits));
            view.findViewById(R.id.credits).setOnClickListener(new OnClickListener() {
                // A click anywhere on the credits content closes it and ends the main menu state.
                public void onClick(View v) { mCreditsWindow.hide(); mMainMenuVisible = false; }
            });
            
            view.findViewById(R.id.credits).setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    
                    // Keys close the credits only while they are visible and only on key down.
                    // SPACE and BUTTON_B close them and are consumed; every other key is passed
                    // on.
                    if (mCreditsWindow.visible())
                    {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) 
                        { 
                            if ( keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_BUTTON_B)
                            { 
                                mCreditsWindow.hide();
                                mMainMenuVisible = false;
                                result = true;
                            }
                        }
                    }
                    
                    return result;
                }
            });
            
            // Set up the buttons view
            
            mOptionsWindow = new PopupWindowManager(this);
            view = inflater.inflate(R.layout.options, null);
            // true leaves TextViews in the options layout without a recognised tag unchanged.
            fixFonts(view, true);
            mOptionsWindow.setView(view, mRootGroup, view.findViewById(R.id.background), view.findViewById(R.id.frame));
            mOptionsView = view;
            
            // Hide the frame
            mOptionsView.findViewById(R.id.frame).setVisibility(View.GONE);
            
            // The sign-in button is removed when isOuyaDevice or isKindleDevice is true, so
            // sign-in is not offered from this menu there.
            if ( External.isOuyaDevice() || External.isKindleDevice() )
            {
            	View gPlus = mOptionsView.findViewById(R.id.google_plus_sign_in_button);
            	if ( gPlus != null )
            	{
            		gPlus.setVisibility(View.GONE);
            	}
            }
            
            mOptionsView.findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
               public void onClick(View v) { 
                   // The frame is hidden together with the window, because showMainMenu makes it
                   // visible separately.
                   mOptionsWindow.hide();
                   mOptionsView.findViewById(R.id.frame).setVisibility(View.GONE);
                   mMainMenuVisible = false;
               }
            });
            
            mOptionsView.findViewById(R.id.reportAProblemButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) { 
                    // If the package lookup throws, the version defaults 0 and "unknown" go into
                    // the report.
                    int versionCode = 0;
                    String versionName = "unknown";
                    try {
                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    
                    // Each value is URL-encoded before it is added to the query. The game state
                    // string becomes the id parameter.
                    String state = External.getInstance().getGameState();
                    String url = "http://gamestudio.example/support.php?" + 
                            "id=" + Uri.encode(state) +
                            "&game=knightmare" +
                            "&versionName=" + Uri.encode(versionName) +
                            "&versionNumber=" + Uri.encode("" + versionCode) +
                            "&device=" + Uri.encode(Build.MODEL) +
                            "&os=" + Uri.encode("Android " + Build.VERSION.SDK_INT);
                    
                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    return;
                }
             });

            mOptionsView.findViewById(R.id.creditsButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // This swaps options for credits. mMainMenuVisible stays true, so back then
                    // calls hideMainMenu, which hides both windows.
                    mOptionsWindow.hide();
                    mOptionsView.findViewById(R.id.frame).setVisibility(View.GONE);
                    mCreditsWindow.show();
                }
            });
            
            mOptionsView.findViewById(R.id.privacyPolicyButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    String url = "http://gamestudio.example/blog/?page_id=299";
                    
                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            
            mOptionsView.findViewById(R.id.sign_in_button).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    signIn();
                }
            });
            
            mOptionsView.findViewById(R.id.sign_out_button).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    signOut();
                }
            });
            
            // initNotes has already registered this activity, so External receives the same
            // notifier a second time here.
            External.getInstance().registerNotifier(this);
            
            mBackgroundAnim = AnimationUtils.loadAnimation(this, R.anim.background_appear);
            mDialogAnim = AnimationUtils.loadAnimation(this, R.anim.popup_appear);
            
            DebugLog.d("Game Studio", "Main Menu setup complete.");
        }
        
        // Set even when mRootGroup was null and no windows were built.
        mMainMenuVisible = false;
    }
    
    public void hideStore() {
        // The flag changes right away on the calling thread, so key routing stops going to the
        // store before the view is actually hidden on the UI thread.
        mStoreVisible = false;
        runOnUiThread(new Runnable() {
            public void run() {
                sStoreManager.setStoreVisibility(false);
            }
        });
    }

    public void setSocialMediaPlugStatus(final boolean facebook, final boolean googlePlus) {
        runOnUiThread(new Runnable() {
            public void run() {
                sStoreManager.setSocialMediaPlugStatus(facebook, googlePlus);
            }
        });
    }
    
    public void showStore() {
        // The flag is set before the view appears, so keys are routed to the store from this
        // moment on.
        mStoreVisible = true;
        runOnUiThread(new Runnable() {
            public void run() {
                sStoreManager.setStoreVisibility(true);
            }
        });
    }

    /**
     * mStoreVisible is not changed here; only StoreManager.exitStore is called.
     */
    public void exitStore() {
        runOnUiThread(new Runnable() {
           public void run() { sStoreManager.exitStore(); } 
        });
    }

    public void setStoreContent(final String content) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The check runs on the UI thread when the Runnable executes. Content that arrives
                // before initStore is dropped, not kept for later.
                if (mStoreInitialized)
                {
                    sStoreManager.populateValues(content);
                }
            }
        });
    }

    public void hideResults() {
        runOnUiThread(new Runnable() {
            public void run() { sResultsManager.hide(); }
        });
    }
    
    public void hideUpsell() {
        runOnUiThread(new Runnable() {
            public void run() {
                sUpsellSplash.hide();
                mUpsellVisible = false;
            }
        });
    }
    
    public void showUpsell(final int world, final boolean previewUnlocked) {
        runOnUiThread(new Runnable() {
           public void run() {
               // When isOuyaDevice is true, a queued dialog is shown instead of the splash, and
               // mUpsellVisible stays false, so back does not target it.
               if (External.isOuyaDevice()) {
                   showOuyaUpsell();
               } else {
                   // Choosing the product: world 2 maps to unlockworld3_managed, world 3 to
                   // unlockworld4_managed, and any other value, such as 1, to
                   // unlockworld2_managed.
                   String product = "unlockworld2_managed";
                   if (world == 2) {
                       product = "unlockworld3_managed";
                   } else if (world == 3) {
                       product = "unlockworld4_managed";
                   }

                   String cost = External.getInstance().getBillingInterface()
                           .getPrintablePrice(product);
                   // The splash is shown with the product's worth from External.getWorth and the
                   // price string from the billing interface.
                   sUpsellSplash.show(world, previewUnlocked, External.getWorth(product), cost);
                   mUpsellVisible = true;
               }
           } 
        });
    }

    public void showOuyaUpsell() {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                // The price shown is that of specialoffer_2_managed, while the accept button
                // requests the product "unlockallworlds".
                final String cost = External.getInstance().getBillingInterface()
                        .getPrintablePrice("specialoffer_2_managed");
                final String title = getString(R.string.upsell_ouya_title);
                final String messageFormat = getString(R.string.upsell_ouya_message);
                final String acceptButton = getString(R.string.upsell_ouya_accept_button);
                final String cancelButton = getString(R.string.upsell_ouya_cancel_button);
                final String message = String.format(messageFormat, cost);

                trackEvent("Behavior", "Ouya Upsell Dialog", "Open", 1);
                sDialogManager.setMessage(title, message, acceptButton, cancelButton);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                        trackEvent("Behavior", "Ouya Upsell Dialog", "Attempt Purchase", 1);
                        External.getInstance().requestPurchase("unlockallworlds");
                    }
                });
                sDialogManager.setButton2ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        trackEvent("Behavior", "Ouya Upsell Dialog", "Closed", 1);
                        QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                    }
                });
                sDialogManager.show();
            }
        });
    }
    
    public void hideNotes() {
        runOnUiThread(new Runnable() {
            // mNotesView is set only by initNotes when it could attach the view.
            public void run() { mNotesView.setVisibility(View.GONE); }
        });
    }
    
    public void showNotes() {
        runOnUiThread(new Runnable() {
            public void run() {
                mNotesView.setVisibility(View.VISIBLE);
                // The wallet text is refreshed every time the panel is shown, not only when
                // External reports a change.
                updateNotes();
            }
        });
    }
    
    public void hideMainMenu() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Both popup windows are hidden whichever one is open, and the options frame is
                // hidden as well.
                mOptionsWindow.hide();
                mOptionsView.findViewById(R.id.frame).setVisibility(View.GONE);
                mCreditsWindow.hide();
                mMainMenuVisible = false;
            }
        });
    }

    public void showMainMenu() {
        runOnUiThread(new Runnable() {
            public void run() {
                mOptionsWindow.show();
                mOptionsView.findViewById(R.id.frame).setVisibility(View.VISIBLE);
                // Focus goes to the cancel button so that gamepad navigation starts there.
                mOptionsView.findViewById(R.id.cancelButton).requestFocus();
                
                mMainMenuVisible = true;
                
                // The sign-in state is read again each time the menu opens. signOut and the
                // sign-in callbacks only update the buttons while the menu is visible.
                if (mGameHelper.isSignedIn())
                {
                    mOptionsView.findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);
                    mOptionsView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
                    ((TextView)mOptionsView.findViewById(R.id.signInText)).setText(R.string.currently_signed_in);
                }
                else
                {
                    mOptionsView.findViewById(R.id.sign_out_button).setVisibility(View.GONE);
                    mOptionsView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                    ((TextView)mOptionsView.findViewById(R.id.signInText)).setText(R.string.sign_in_to_share);
                }
            }
        });
    }
    
    public void spendPoints(final int amount) {
        runOnUiThread(new Runnable() {
            public void run() { sExternalManager.spend(amount); }
        });
    }

    public void updateWallet(final int amount) {
        runOnUiThread(new Runnable() {
            public void run() { sExternalManager.setBalance(amount); }
        });
    }
    
    /**
     * Shows the level results with ten values passed to the results manager in this order. If
     * initResults has not completed, the call only logs and the results are dropped.
     */
    public void showResults(final int bonusPoints, final int coinPoints, final int coinCount,
            final int totalCoins, final int secretPoints, final int scorePoints,
            final int recordPoints, final int walletPoints, final int rank, final int extraPoints) {
        DebugLog.d("Game Studio", "Results: " + bonusPoints + ", " + coinPoints + ", " + coinCount + ", " + totalCoins + ", " + secretPoints + ", " + recordPoints + ", " + walletPoints);
        if (!mResultsInitialized)
        {
            DebugLog.d("Game Studio", "Results not ready yet!");
        }
        else
        {
            runOnUiThread(new Runnable() {
                public void run() { 
                    sResultsManager.setValues(bonusPoints, coinPoints, coinCount, totalCoins, secretPoints, scorePoints, recordPoints, walletPoints, rank, extraPoints);
                    sResultsManager.show();
                }
            });
        }
    }

    public void updateInventory(final String inventory) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The inventory is passed to the store first. The debug dump happens only while
                // the menu key is held down.
                sStoreManager.setInventory(inventory);
                
                // Dump the inventory to the SD card while the menu button is held
                if (mMenuButtonDown)
                {
                    External.write(inventory, sShellPointer, "/sdcard/wuk_debug.json");
                }
            }
        });
    }

    public String getInventory() {
        return StoreManager.getInventory(this);
    }
    
    public void writeInventory(final String inventory) {
        // On a device External reports as compatible, the inventory is stored as given. Otherwise
        // an empty inventory is stored and External is reset on the UI thread.
        if (External.getInstance().compatibleDevice()) {
            StoreManager.writeInventory(inventory, this);
        } else {
            StoreManager.writeInventory("", this);
            runOnUiThread(new Runnable() {
                public void run() {
                    External.getInstance().reset();
                }
            });
        }
    }

    public void checkPending() {
        runOnUiThread(new Runnable() {
            public void run() {
                External.getInstance().restorePending();
            }
        });
    }
    
    public void confirmPurchase(final String productId) {
        runOnUiThread(new Runnable() {
            public void run() { External.getInstance().confirmPurchase(productId); }
        });
    }
    
    // Preference interfaces
    public String getPreferences() {
        return External.read(this, PREFERENCES_FILE_NAME);
    }

    public void writePreferences(String prefs) {
        External.write(prefs, this, PREFERENCES_FILE_NAME);
    }

    // Dialog interfaces
    public void showItemRequiredDialog(final String requiredItemIdentifier) {
        
        DebugLog.d("Game Studio", "Showing Dialog: " + requiredItemIdentifier);

        if (requiredItemIdentifier.compareToIgnoreCase("specialOffer") == 0) {
            showSpecialOfferDialog(false);
            return;
        }
        if (requiredItemIdentifier.compareToIgnoreCase("specialOffer2") == 0 && !External.isOuyaDevice()) {
            showSpecialOfferDialog(true);
            return;
        }
        if (requiredItemIdentifier.compareToIgnoreCase("rateMePlease") == 0 && !External.isOuyaDevice()) {
            showRateMeDialog();
            return;
        }
        
        String message = null;
        if (requiredItemIdentifier.compareToIgnoreCase("head") == 0)
        {
            message = null;
        }
        else if (requiredItemIdentifier.compareToIgnoreCase("body") == 0)
        {
            message = null;
        }
        else if (requiredItemIdentifier.compareToIgnoreCase("weapon") == 0)
        {
            message = getResources().getString(R.string.need_sword_message);
        }
        else if (requiredItemIdentifier.compareToIgnoreCase("shield") == 0)
        {
            message = getResources().getString(R.string.need_shield_message);
        }
        else
        {
            // Any other identifier is looked up as a store item. When no item matches, message
            // stays null and no dialog is queued.
            ItemRecord item = sStoreManager.getItem(requiredItemIdentifier);
            if (item != null)
            {
                String text = getResources().getString(R.string.need_item_message);
                String itemName = item.getName();
                message = String.format(text,  itemName);
            }
        }
        
        if (message != null) {
            DebugLog.d("Game Studio", "Dialog Message:" + message);
            final String dialogMessage = message;
            sDialogManager.queueDialog(new Runnable() {
                @Override
                public void run() {
                    // Before the dialog opens, the store's weapon or shield tab is selected to
                    // match the missing item.
                    if (requiredItemIdentifier.compareToIgnoreCase("weapon") == 0)
                    {
                        sStoreManager.selectTab(sStoreManager.getView().findViewById(R.id.weapon_deselected));
                    }
                    else if (requiredItemIdentifier.compareToIgnoreCase("shield") == 0)
                    {
                        sStoreManager.selectTab(sStoreManager.getView().findViewById(R.id.shield_deselected));
                    }
                    
                    sDialogManager.setMessage(getResources().getString(R.string.need_item_title), dialogMessage,
                            getResources().getString(R.string.need_item_equip_button),
                            getResources().getString(R.string.need_item_button));
                    sDialogManager.setButton1ClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sDialogManager.hide();
                            hideResults();
                            QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                            // The first button closes the results and tells the game to equip the
                            // required item and continue. The identifier is passed back unchanged.
                            QueueUnityMessage("GameProgressionController", "EquipAndContinue", requiredItemIdentifier);
                        }
                    });
                    sDialogManager.setButton2ClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sDialogManager.hide();
                            hideResults();
                            QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                            // The second button closes the results, sends the game to the store
                            // and clears the previous level.
                            QueueUnityMessage("GameProgressionController", "GoToStore", "");
                            QueueUnityMessage("GameProgressionController", "ClearPreviousLevel", "");
                        }
                    });
                    sDialogManager.show();
                }
            });
        }
    }

    /**
     * Reports a purchase result: state 1 is success, 2 is cancelled, and anything else is an
     * error. Every state is tracked, but an error state never yields a dialog. The special offer
     * and all-worlds products show a dialog only on success; world and other products show one on
     * success or cancel.
     */
    public void showPurchaseResultDialog(final String itemId, final int state, final int amount) {
        String title = null;
        String message = null;
        String button = null;
        boolean success = false;
        
        // state: 1 = purchased, 2 = cancelled, anything else = error
        if (state == 1) {
            trackEvent("Purchases", "Purchased", itemId, 1);
        }
        else if (state == 2) {
            trackEvent("Purchases", "Cancelled", itemId, 1);
        }
        else {
            trackEvent("Purchases", "Error", itemId, 1);
        }
        
        // "unlockallworlds" is matched in this first group, before the world-product check below.
        if (itemId.compareToIgnoreCase("specialoffer_2_managed") == 0 || itemId.compareToIgnoreCase("specialoffer_2") == 0 || itemId.compareToIgnoreCase("unlockallworlds") == 0) {
            if (state == 1)
            {
                success = true;
                title = getResources().getString(R.string.special_offer_purchase_success_title);
                button = getResources().getString(R.string.special_offer_purchase_success_button);
                message = getResources().getString(R.string.special_offer_purchase_success_message);
            }
        } else if (itemId.contains(External.PRODUCT_WORLD_SUBSTRING)) {
            if (state == 1) {
                success = true;
                title = getResources().getString(R.string.world_purchase_success_title);
                button = getResources().getString(R.string.world_purchase_success_button);
                String text = getResources().getString(R.string.world_purchase_success_message);

                // The world number comes from digits in the product ID. For example,
                // unlockworld3_managed contains "3" and gives 3, an ID containing "4" but no "3"
                // gives 4, and anything else gives 2.
                int worldIndex = 2;
                if (itemId.contains("3")) {
                    worldIndex = 3;
                } else if (itemId.contains("4")) {
                    worldIndex = 4;
                }
                message = String.format(text, worldIndex);
            } else if (state == 2) {
                title = getResources().getString(R.string.purchase_canceled_title);
                button = getResources().getString(R.string.purchase_canceled_button);
                message = getResources().getString(R.string.purchase_canceled_message);
            }
        }
        else
        {
            if (state == 1) {
                success = true;
                title = getResources().getString(R.string.gold_purchase_success_title);
                button = getResources().getString(R.string.gold_purchase_success_button);
                String text = getResources().getString(R.string.gold_purchase_success_message);
                // Gold messages format the purchased amount into the text for both success and
                // cancel.
                message = String.format(text,  amount);
            } else if (state == 2) {
                title = getResources().getString(R.string.gold_purchase_canceled_title);
                button = getResources().getString(R.string.gold_purchase_canceled_button);
                String text = getResources().getString(R.string.gold_purchase_canceled_message);
                message = String.format(text,  amount);
            }
        }

        if (message != null) {
            DebugLog.d("Game Studio", "Dialog Message:" + message);
            
            final boolean isSuccess = success;
            final String dialogTitle = title;
            final String dialogMessage = message;
            final String dialogButton = button;
            sDialogManager.queueDialog(new Runnable() {
                public void run() {
                    // The payout sound plays only for a successful purchase, and only when the
                    // queued dialog actually runs.
                    if (isSuccess) {
                        QueueUnityMessage("UISoundPlayer", "PlayPayout", "");
                    }
                    // A null second button label gives a one-button dialog.
                    sDialogManager.setMessage(dialogTitle, dialogMessage, dialogButton, null);
                    sDialogManager.setButton1ClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sDialogManager.hide();
                            QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                        }
                    });
                    sDialogManager.show();
                }
            });
        }
    }
    public void showPurchaseErrorDialog(int purchaseResult) {
        final String title = getResources().getString(R.string.purchase_request_failed_title);
        final String button = getResources().getString(R.string.purchase_request_failed_button);
        String message = null;
        
        // Only codes 5, 4 and 3 choose a message, each mapped to its own failure string. Any other
        // code shows nothing.
        if (purchaseResult == 5) {
            message = getResources().getString(R.string.purchase_request_failed_no_network_message);
        }
        else if (purchaseResult == 4) {
            message = getResources().getString(R.string.purchase_request_failed_item_unavailable_message);
        }
        else if (purchaseResult == 3) {
            message = getResources().getString(R.string.purchase_request_failed_message);
        }

        if (message != null) {
            DebugLog.d("Game Studio", "Dialog Message:" + message);
            final String dialogMessage = message;
            sDialogManager.queueDialog(new Runnable() {
                public void run() {
                    sDialogManager.setMessage(title, dialogMessage, button, null);
                    sDialogManager.setButton1ClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sDialogManager.hide();
                            QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                        }
                    });
                    sDialogManager.show();
                }
            });
        }
    }

    public void showInsufficientFundsDialog(final int cost, final int balance) {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                final String title = getString(R.string.insufficient_gold_title);
                final String messageFormat = getString(R.string.insufficient_gold_message);
                // The balance is formatted before the cost, so the string resource must expect
                // them in that order.
                final String message = String.format(messageFormat,  balance, cost);
                final String okButton = getString(R.string.insufficient_gold_ok_button);
                final String storeButton = getString(R.string.insufficient_gold_store_button);
                sDialogManager.setMessage(title, message, okButton, storeButton);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                    }
                });
                sDialogManager.setButton2ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                        // The second button plays the confirm sound and sends the game to the
                        // store.
                        QueueUnityMessage("GameProgressionController", "GoToStore", "");
                    }
                });
                sDialogManager.show();
            }
        });
    }

    public void showSpecialOfferDialog(final boolean isSecondOffer) {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                // Every variant shows the price of specialoffer_2_managed, and the accept button
                // always requests that product.
                final String cost = External.getInstance().getBillingInterface()
                        .getPrintablePrice("specialoffer_2_managed");
                final String title;
                final String messageFormat;
                final String acceptButton;
                final String cancelButton;
                // The text is chosen in this order: the isOuyaDevice texts first, then the
                // second-offer texts, then the first-offer texts. isSecondOffer still decides the
                // tracking labels and the Unity messages on every device.
                if (External.isOuyaDevice()) {
                    title = getString(R.string.special_offer_ouya_title);
                    messageFormat = getString(R.string.special_offer_ouya_message);
                    acceptButton = getString(R.string.special_offer_ouya_accept_button);
                    cancelButton = getString(R.string.special_offer_ouya_cancel_button);
                } else if (isSecondOffer) {
                    title = getString(R.string.special_offer_2_title);
                    messageFormat = getString(R.string.special_offer_2_message);
                    acceptButton = getString(R.string.special_offer_2_accept_button);
                    cancelButton = getString(R.string.special_offer_2_cancel_button);
                } else {
                    title = getString(R.string.special_offer_title);
                    messageFormat = getString(R.string.special_offer_message);
                    acceptButton = getString(R.string.special_offer_accept_button);
                    cancelButton = getString(R.string.special_offer_cancel_button);
                }
                final String message = String.format(messageFormat, cost);

                if (!isSecondOffer) {
                    trackEvent("Behavior", "Special Offer Dialog", "Open", 1);
                } else {
                    trackEvent("Behavior", "Special Offer 2 Dialog", "Open", 1);
                }
                sDialogManager.setMessage(title, message, acceptButton, cancelButton);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                        if (!isSecondOffer) {
                            trackEvent("Behavior", "Special Offer Dialog", "Attempt Purchase", 1);
                            // The game is told which offer was accepted, or below which was
                            // declined, so it can record that offer as used.
                            QueueUnityMessage("InventoryController", "SpecialOfferUsedExternal", "");
                        } else {
                            trackEvent("Behavior", "Special Offer 2 Dialog", "Attempt Purchase", 1);
                            QueueUnityMessage("InventoryController", "SpecialOffer2UsedExternal", "");
                        }
                        External.getInstance().requestPurchase("specialoffer_2_managed");
                    }
                });
                sDialogManager.setButton2ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        if (!isSecondOffer) {
                            QueueUnityMessage("InventoryController", "SpecialOfferDeclinedExternal",
                                    "");
                            trackEvent("Behavior", "Special Offer Dialog", "Closed", 1);
                        } else {
                            QueueUnityMessage("InventoryController",
                                    "SpecialOffer2DeclinedExternal",
                                    "");
                            trackEvent("Behavior", "Special Offer 2 Dialog", "Closed", 1);
                        }
                        QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                    }
                });
                sDialogManager.show();
            }
        });
    }

    public void showRateMeDialog() {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                // isKindleDevice chooses both the message text and the store link that the accept
                // button opens.
                final boolean isKindle = External.isKindleDevice();
                final String title = getString(R.string.rate_me_title);
                final String message;
                if (isKindle) {
                    message = getString(R.string.rate_me_message_kindle);
                } else {
                    message = getString(R.string.rate_me_message);
                }
                final String acceptButton;
                if (isKindle) {
                    acceptButton = getString(R.string.rate_me_accept_button_kindle);
                } else {
                    acceptButton = getString(R.string.rate_me_accept_button);
                }
                final String cancelButton = getString(R.string.rate_me_cancel_button);
                trackEvent("Behavior", "Rate Me Dialog", "Open", 1);
                sDialogManager.setMessage(title, message, acceptButton, cancelButton);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        trackEvent("Behavior", "Rate Me Dialog", "To Market", 1);
                        // Accept and close both send RatedMeExternal, so the game gets the same
                        // notice whichever button is pressed.
                        QueueUnityMessage("InventoryController", "RatedMeExternal", "");
                        Intent goToMarket;
                        if (isKindle) {
                            goToMarket = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.selvotra.knightmare"));
                        } else {
                            goToMarket = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.selvotra.knightmare"));
                        }
                        startActivity(goToMarket);
                    }
                });
                sDialogManager.setButton2ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        trackEvent("Behavior", "Rate Me Dialog", "Close", 1);
                        QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                        QueueUnityMessage("InventoryController", "RatedMeExternal", "");
                    }
                });
                sDialogManager.show();
            }
        });
    }

    public void showSpecialItemDialog(final int world) {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                final String title = getString(R.string.special_item_unlocked_title);
                final String messageFormat = getString(R.string.special_item_unlocked_message);
                String substring = "";
                // World 0 to 3 each choose a different unlocked-item text. Any other value formats
                // an empty string into the message, and the dialog is still shown.
                switch (world) {
                    case 0:
                        substring = getString(R.string.special_item_unlocked_heart_message);
                        break;
                    case 1:
                        substring = getString(R.string.special_item_unlocked_spade_message);
                        break;
                    case 2:
                        substring = getString(R.string.special_item_unlocked_diamond_message);
                        break;
                    case 3:
                        substring = getString(R.string.special_item_unlocked_club_message);
                        break;
                    default:
                        break;
                }
                final String message = String.format(messageFormat, substring);
                final String okButton = getString(R.string.special_item_unlocked_ok_button);
                final String storeButton = getString(R.string.special_item_unlocked_store_button);
                QueueUnityMessage("UISoundPlayer", "PlayPayout", "");
                sDialogManager.setMessage(title, message, okButton, storeButton);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                    }
                });
                sDialogManager.setButton2ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        hideResults();
                        QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                        QueueUnityMessage("GameProgressionController", "GoToStore", "");
                        QueueUnityMessage("GameProgressionController", "ClearPreviousLevel", "");
                    }
                });
                sDialogManager.show();
            }
        });
    }

    public void showAwardItemDialog(final String awardedItem, final boolean showStoreButton) {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                final String title = getString(R.string.special_item_unlocked_title);
                final String messageFormat = getString(R.string.special_item_unlocked_award_message);
                String message = null;
                // An awarded item the store manager cannot find leaves message null, and then no
                // dialog is shown.
                ItemRecord item = sStoreManager.getItem(awardedItem);
                if (item != null) {
                    String itemName = item.getName();
                    message = String.format(messageFormat, itemName);
                }
                if (message != null) {
                    final String okButton = getString(R.string.special_item_unlocked_ok_button);
                    final String storeButton = getString(R.string.special_item_unlocked_store_button);
                    QueueUnityMessage("UISoundPlayer", "PlayPayout", "");
                    // When showStoreButton is false, the second label is null and no listener is
                    // set for it.
                    sDialogManager.setMessage(title, message, okButton, (showStoreButton ? storeButton : null));
                    sDialogManager.setButton1ClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sDialogManager.hide();
                            QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                        }
                    });
                    if (showStoreButton) {
                        sDialogManager.setButton2ClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sDialogManager.hide();
                                hideResults();
                                QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                                QueueUnityMessage("GameProgressionController", "GoToStore", "");
                                QueueUnityMessage("GameProgressionController", "ClearPreviousLevel", "");
                            }
                        });
                    }
                    sDialogManager.show();
                }
            }
        });
    }

    public void showCodeDialog() {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                final String title = getString(R.string.code_title);
                final String message = getString(R.string.code_message);
                final String acceptButton = getString(R.string.code_accept_button);
                final String cancelButton = getString(R.string.code_cancel_button);
                trackEvent("Behavior", "Code Input", "Open", 1);
                sDialogManager.setMessage(title, message, acceptButton, cancelButton);
                // The input field is enabled only for this dialog.
                sDialogManager.showInput();
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        trackEvent("Behavior", "Code Input", "Submit", 1);
                        // A non-empty code is passed to the game. An empty one only plays the
                        // cancel sound and sends nothing to the game.
                        if (sDialogManager.getInput().length() > 0) {
                            QueueUnityMessage("Main Menu Controller", "ProcessCodeExternal", sDialogManager.getInput());
                        } else {
                            QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                        }
                    }
                });
                sDialogManager.setButton2ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        trackEvent("Behavior", "Code Input", "Cancel", 1);
                        QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                        // Cancel sends an empty code to the game, unlike an empty submit, which
                        // sends nothing.
                        QueueUnityMessage("Main Menu Controller", "ProcessCodeExternal", "");
                    }
                });
                sDialogManager.show();
            }
        });
    }

    public void showCodeResultDialog(final String result) {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                final String title;
                final String message;
                final String acceptButton;
                // Matching is exact and case-sensitive, and any result other than SUCCESS, ERROR
                // or USED shows the invalid-code dialog. Only SUCCESS plays the payout sound.
                if (result.compareTo("SUCCESS") == 0) {
                    title = getString(R.string.code_success_title);
                    message = getString(R.string.code_success_message);
                    acceptButton = getString(R.string.code_success_accept_button);
                    QueueUnityMessage("UISoundPlayer", "PlayPayout", "");
                } else if (result.compareTo("ERROR") == 0) {
                    title = getString(R.string.code_error_title);
                    message = getString(R.string.code_error_message);
                    acceptButton = getString(R.string.code_error_accept_button);
                } else if (result.compareTo("USED") == 0) {
                    title = getString(R.string.code_used_title);
                    message = getString(R.string.code_used_message);
                    acceptButton = getString(R.string.code_used_accept_button);
                } else {
                    title = getString(R.string.code_invalid_title);
                    message = getString(R.string.code_invalid_message);
                    acceptButton = getString(R.string.code_invalid_accept_button);
                }
                sDialogManager.setMessage(title, message, acceptButton, null);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                    }
                });
                sDialogManager.show();
            }
        });
    }

    public void showKnightmareLockedDialog() {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                final String title = getString(R.string.knightmare_locked_title);
                final String message = getString(R.string.knightmare_locked_message);
                final String acceptButton = getString(R.string.knightmare_locked_accept_button);
                sDialogManager.setMessage(title, message, acceptButton, null);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                    }
                });
                sDialogManager.show();
            }
        });
    }

    public void showPurchaseConfirmationDialog(final View view, final View rootView, final String itemName, final int itemCost) {
        sDialogManager.queueDialog(new Runnable() {
            public void run() {
                final String title = getString(R.string.confirm_store_purchase_title);
                final String messageFormat = getString(R.string.confirm_store_purchase_message);
                // The item name is formatted before the cost.
                final String message = String.format(messageFormat, itemName, itemCost);
                final String acceptButton = getString(R.string.confirm_store_purchase_accept_button);
                final String cancelButton = getString(R.string.confirm_store_purchase_cancel_button);
                sDialogManager.setMessage(title, message, acceptButton, cancelButton);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        // Accepting buys through the store adapter, passing back the item view and
                        // root view that were given to this method.
                        sStoreManager.getAdapter().buyItem(view, rootView);
                    }
                });
                sDialogManager.setButton2ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                    }
                });
                sDialogManager.show();
            }
        });
    }

    // Achievements
    private void createAchievementsToast(String labelId) {
        int textId = getResources().getIdentifier(labelId, "string", getPackageName());
        int imageId = getResources().getIdentifier(labelId, "drawable", getPackageName());

        if (textId != 0 && imageId != 0) {
            // Use the layout to create a "Toast," the custom popup achievement message
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.achievements_toast, null);
            TextView text = (TextView) view.findViewById(R.id.text);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            fixFonts(view, false);

            Toast toast = new Toast(this);
            toast.setView(view);
            text.setText(textId);
            image.setImageResource(imageId);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        } else {
            if (textId == 0)
                DebugLog.d("Game Studio", "Couldn't find text resource for " + labelId);

            if (imageId == 0)
                DebugLog.d("Game Studio", "Couldn't find image resource for " + labelId);
        }
    }

    /**
     * Looks up string resources by name: the label itself for the title and the label plus
     * "_completed" or "_uncompleted" for the description. Each name must exist, since getString
     * throws Resources.NotFoundException for identifier 0. Resources are read on the calling
     * thread; only the view updates are posted.
     */
    public void showAchievementDetails(String labelId, boolean achieved, boolean secret) {
        final String title;
        final String description;

        // Hidden achievements keep their name secret until unlocked
        if (secret && !achieved)
        {
            title = getString(R.string.achievement_hidden);
        }
        else
        {
            int textId = getResources().getIdentifier(labelId, "string", getPackageName());
            title = getString(textId);
        }

        if (achieved)
        {
            int descriptionIdentifier = getResources().getIdentifier(labelId + "_completed", "string", getPackageName());
            description = getString(descriptionIdentifier);
        }
        else
        {
            int descriptionIdentifier = getResources().getIdentifier(labelId + "_uncompleted", "string", getPackageName());
            description = getString(descriptionIdentifier);
        }
        
        runOnUiThread(new Runnable() {
            public void run() {
                mAchievementTitle.setText(title);
                mAchievementDescription.setText(description);
                mAchievementTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideAchievementDetails() {
        runOnUiThread(new Runnable() {
            public void run() {
                mAchievementTextView.setVisibility(View.GONE);
            }
        });
    }
    
    public void setGameState(String state) {
        sExternalManager.setGameState(state);
    }

    // Font interface
    public void fixFonts(View view, boolean setBackground) {
        // Look for all text fields, parsing through any viewgroups
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int x = 0; x < count; x++) {
                View child = group.getChildAt(x);
                if (child instanceof TextView) {
                    // Tags are cast to String, so any other tag type would throw
                    // ClassCastException here.
                    String tag = (String) child.getTag();
                    TextView text = (TextView) child;
                    // The four font tags set both face and size, and "nofont" changes only the
                    // size. With setBackground false, an untagged or unknown tag gets normal1 and
                    // a size change; with true it is left entirely untouched.
                    if (tag != null && tag.compareToIgnoreCase(GOTHIC1_TAG) == 0) {
                        fixFontFace(text, sGothic1Font);
                        fixFontSize(text);
                    } else if (tag != null && tag.compareToIgnoreCase(GOTHIC2_TAG) == 0) {
                        fixFontFace(text, sGothic2Font);
                        fixFontSize(text);
                    } else if (tag != null && tag.compareToIgnoreCase(NORMAL1_TAG) == 0) {
                        fixFontFace(text, sNormal1Font);
                        fixFontSize(text);
                    } else if (tag != null && tag.compareToIgnoreCase(NORMAL2_TAG) == 0) {
                        fixFontFace(text, sNormal2Font);
                        fixFontSize(text);
                    } else if (tag != null && tag.compareToIgnoreCase(NO_FONT_TAG) == 0) {
                        fixFontSize(text);
                    } else if (!setBackground) {
                        //  just brute force it a little
                        fixFontFace(text, sNormal1Font);
                        fixFontSize(text);
                    }
                } else {
                    // Children that are not TextViews are searched recursively. A child that is
                    // not a ViewGroup, such as an ImageView, is then passed over.
                    fixFonts(child, setBackground);
                }
            }
        }
    }
    
    public void fixFontSize(TextView text) {
        if (mScaleFonts)
        {
            // getTextSize returns pixels, and the size is set back in pixels. Example: 20 sp at
            // density 2 reads as 40, times 0.45 gives 18 pixels. Each call shrinks the text again,
            // so a view must pass through fixFonts only once. mMinFontSize of 0 sets no floor.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(text.getTextSize() * mFontSizeScale, mMinFontSize));
        }
    }

    public void fixFontFace(TextView text, Typeface typeface) {
        if (mUseCustomFonts) {
            text.setTypeface(typeface);
        }
    }

    // Event interfaces
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // For the menu key, the menu-held flag is cleared first. Within the touch window the key
        // is swallowed and true is returned. Outside it, super handles the key but false is
        // returned whatever super did.
        boolean result = true;
        
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mMenuButtonDown = false;
            if (System.currentTimeMillis() - mLastScreenTouchedTime > EAT_KEYDOWNS_AFTER_SCREEN_TOUCH_DELAY) {
                super.onKeyUp(keyCode, event);
                result = false;
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        
        return result;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Records the touch time for the back and menu key window. A touch turns controller mode
        // off unless a connected Controller has forced it on.
        mLastScreenTouchedTime = System.currentTimeMillis();
        
        if ( !mForceControllerMode )
        {
        	External.getInstance().setControllerMode(false);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Remaps gamepad keys for the game: B to BACK, A to SPACE, X to SHIFT_LEFT and the d-pad
        // to W, A, S and D. A remapped key also turns controller mode on. For example, DPAD_LEFT
        // down with no overlay visible reaches super as KEYCODE_A down.
        DebugLog.d("GS Key", "" + event);
        
        int synthesizedKeyCode = 0;
        
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) synthesizedKeyCode = KeyEvent.KEYCODE_BACK;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) synthesizedKeyCode = KeyEvent.KEYCODE_SPACE;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X) synthesizedKeyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) synthesizedKeyCode = KeyEvent.KEYCODE_A;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) synthesizedKeyCode = KeyEvent.KEYCODE_D;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) synthesizedKeyCode = KeyEvent.KEYCODE_W;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) synthesizedKeyCode = KeyEvent.KEYCODE_S;

        // Mangle any fancy controller buttons to our own defaults
        KeyEvent newEvent = event;
        if (synthesizedKeyCode != 0)
        {
            // The copy keeps the down time, event time, action and repeat count. This constructor
            // sets the meta state to 0 and does not carry over the source device.
            newEvent = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), synthesizedKeyCode, event.getRepeatCount());

        	External.getInstance().setControllerMode(true);
        }
        
        boolean result = false;
        // Overlays see the original, unmapped event, checked in this order: dialog, store,
        // options, credits. Only the first visible one gets it.
        if (sDialogManager.visible())
        {
            result = sDialogManager.keyEvent(event);
        }
        else if (mStoreVisible)
        {
            result = sStoreManager.onKeyEvent(event);
        }
        else if (mOptionsWindow.visible())
        {
            result = mOptionsWindow.keyEvent(event);
        }
        else if (mCreditsWindow.visible())
        {
            result = mCreditsWindow.keyEvent(event);
        }
        
        
        // The remapped event is checked here, so both SPACE and gamepad A advance the intro, but
        // only while its second page is visible.
        if (newEvent.getKeyCode() == KeyEvent.KEYCODE_SPACE && newEvent.getAction() == KeyEvent.ACTION_DOWN &&
                mIntroMessageView != null && mIntroMessageView.getVisibility() == View.VISIBLE) {
            View view2 = mIntroMessageView.findViewById(R.id.introView2);
            if (view2.getVisibility() == View.VISIBLE) {
                View nextButton2 = mIntroMessageView.findViewById(R.id.nextButton2);
                mPlatformUtils.callOnClick(nextButton2);
                result = true;
            }
        }
        
        // Only events no overlay or intro step has consumed reach the activity and the Unity view,
        // and they arrive in their remapped form.
        if (!result) {
            result = super.dispatchKeyEvent(newEvent);
        }

        return result;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
    	boolean result = false;

        // Forward joystick
        float scrollAmount = mPlatformUtils.processJoystick(event);
        if ( scrollAmount != 0 )
        {
            External.getInstance().setControllerMode(true);
            if (mIntroMessageView != null && mIntroMessageView.getVisibility() == View.VISIBLE) {
                View view2 = mIntroMessageView.findViewById(R.id.introView2);
                if (view2.getVisibility() == View.VISIBLE) {
                    ScrollView scroll = (ScrollView) view2;
                    
                    // Scrolls by the joystick value times a tenth of the view's height. For
                    // example, 0.5 on a 600-pixel view scrolls 0.5 × 60 = 30 pixels. introView2
                    // must be a ScrollView for this cast.
                    scroll.scrollBy(0, (int) (float) (scrollAmount * (scroll.getHeight() * 0.1)));
                }            
            }
            else
            {
                // While the intro is visible but its second page is not, the event is consumed
                // without scrolling and without reaching super.
                result = super.dispatchGenericMotionEvent(event);
            }
        } else {
            result = super.dispatchGenericMotionEvent(event);
        }
        
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
    	
        // A back press is KEYCODE_BACK without Alt held, or BUTTON_B. Both get the same
        // touch-window check and overlay handling.
        final boolean backPressed =
                ((keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed() == false) ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_B);
        
        if (backPressed) {
        	// Back within 400 ms of a touch is swallowed with result true. For example, a touch at
        	// 10,000 ms and back at 10,250 ms gives 250, which is not above 400, so nothing
        	// happens.
        	if (System.currentTimeMillis() - mLastScreenTouchedTime > EAT_KEYDOWNS_AFTER_SCREEN_TOUCH_DELAY) {
                result = true;
            	// Back closes the first open item in this order: store, main menu, upsell. Only
            	// when none is open does the key go to super.
            	if (mStoreVisible)
                {
                    QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                    sStoreManager.exitStore();
                }
                else if (mMainMenuVisible)
                {
                    QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                    hideMainMenu();
                }
                else if (mUpsellVisible)
                {
                    QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                    hideUpsell();
                }
                else
                {
                    result = super.onKeyDown(keyCode, event);
                }
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) 
        {
            // The menu key sets the held flag before the time check, so the inventory dump can
            // start even when the key itself is swallowed.
            mMenuButtonDown = true;
            if (System.currentTimeMillis() - mLastScreenTouchedTime > EAT_KEYDOWNS_AFTER_SCREEN_TOUCH_DELAY) {
                super.onKeyDown(keyCode, event);
                result = false;
            }
        } 
        else 
        {
            result = super.onKeyDown(keyCode, event);
        }
        
        DebugLog.d("Game Studio", "Key Down: " + keyCode + ", event: " + event);
        
        return result;
    }

    public void quitGame() {
        // Unlike most dialogs here, this one is not queued. The dialog manager is filled and shown
        // directly on the UI thread, replacing whatever it held.
        runOnUiThread(new Runnable() {
            public void run() {
                String title = getResources().getString(R.string.quit_title);
                String message = getResources().getString(R.string.quit_message);
                String okButton = getString(R.string.quit_confirm);
                String cancelButton = getString(R.string.quit_cancel);
                sDialogManager.setMessage(title, message, okButton, cancelButton);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                        // Confirming closes the dialog and finishes the activity.
                        finish();
                    }
                });
                sDialogManager.setButton2ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                    }
                });
                sDialogManager.show();
            }
        });
    }

    public void showEndingView() {
        DebugLog.d("Game Studio", "Show Ending!");
        
        // The null check runs on the calling thread, while the view is created and assigned later
        // on the UI thread.
        if (mEndingView == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.ending, null);
                    if (mUIRootGroup != null) {
                        mUIRootGroup.addView(view);
                        mEndingView = view;

                        DebugLog.d("Game Studio", "Ending Showing!");
                        
                        final View nextButton = view.findViewById(R.id.nextButton);
                        nextButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                // remove mEndingView
                                mEndingView.setVisibility(View.GONE);
                                // The view is removed from the tree and the field cleared, so the
                                // next showEndingView builds it again.
                                mUIRootGroup.removeView(mEndingView);
                                mEndingView = null;
                            }
                        });
                        
                        // Forward key presses to the next button
                        mEndingView.setFocusableInTouchMode(true);
                        mEndingView.setOnKeyListener(new OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                boolean result = false;
                                // Only a SPACE key up on the visible ending clicks the next
                                // button. A key down is left for other handlers.
                                if (mEndingView.getVisibility() == View.VISIBLE && event.getAction() == KeyEvent.ACTION_UP) {
                                    if (keyCode == KeyEvent.KEYCODE_SPACE)
                                    {
                                        result = true;
                                        mPlatformUtils.callOnClick(nextButton);
                                    }
                                }
                                return result;
                            }
                        });
                    }
                }
            });
        }
    }

    public void showIntroView() {
        runOnUiThread(new Runnable() {
            public void run() {
                DebugLog.d("Game Studio", "Showing Intro View...");
                // The intro view is created once, from the text asset named by the introFile
                // resource. It starts on the first page, and setIntroViewStep moves it on. When
                // the text cannot be read, the error is logged and no view is built.
                if (mIntroMessageView == null)
                {
                    String text = null;
                    try {
                        String fileName = getString(R.string.introFile);
                        InputStream is = KnightmareShell.this.getAssets().open(fileName);
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();

                        // The bytes are decoded with the platform's default charset.
                        text = new String(buffer);
                    } catch (IOException ex) {
                        DebugLog.d("Game Studio", ex.getMessage());
                    }
                    
                    if (text != null)
                    {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        mIntroMessageView = inflater.inflate(R.layout.email_view, null);
                        
                        if (mRootGroup != null) {
                            // add mIntroMessageView
                            mRootGroup.addView(mIntroMessageView);
                            
                            View view1 = mIntroMessageView.findViewById(R.id.introView1);
                            View view2 = mIntroMessageView.findViewById(R.id.introView2);
                            view1.setVisibility(View.VISIBLE);
                            view2.setVisibility(View.GONE);
        
                            TextView message = ((TextView) mIntroMessageView
                                    .findViewById(R.id.messageText));
                            message.setText(text);
        
                            TextView centeredText = ((TextView) mIntroMessageView
                                    .findViewById(R.id.centeredMessage));
                            centeredText.setText(R.string.introText);
        
                            // For the "ja" locale the full tree is not walked, so the message and
                            // other text keep the fonts set in the layout.
                            if (getLocale().equals("ja")) {
                                fixFonts(centeredText, false);
                            } else {
                                fixFonts(mIntroMessageView, false);
                            }
        
                            View nextButton2 = mIntroMessageView.findViewById(R.id.nextButton2);
                            // When isOuyaDevice is true, the next button shows a different button
                            // image.
                            if (External.isOuyaDevice()) {
                                ImageView img = (ImageView)nextButton2;
                                if (img != null) {
                                    img.setImageResource(R.drawable.cb_green_o);
                                }
                            }
                            nextButton2.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    // remove mIntroMessageView
                                    mIntroMessageView.setVisibility(View.GONE);
                                    mRootGroup.removeView(mIntroMessageView);
                                    mIntroMessageView = null;
                                    // Closing the intro removes its view, clears the field and
                                    // tells the game the intro is finished.
                                    QueueUnityMessage("Intro Sequence Controller", "CompleteIntro", "");
                                }
                            });
                        }
                    }
                }
                mIntroMessageView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setIntroViewStep(final int step) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Step 0 changes nothing, step 1 swaps the centred text, and step 2 switches to
                // the scrollable second page and focuses it. The second page is what lets SPACE
                // and the joystick in the dispatch methods act on the intro. showIntroView must
                // have built the view first.
                if (step == 0) {
                } else if (step == 1) {
                    TextView centeredText = ((TextView) mIntroMessageView
                            .findViewById(R.id.centeredMessage));
                    centeredText.setText(R.string.introText2);
                } else if (step == 2) {
                    View view1 = mIntroMessageView.findViewById(R.id.introView1);
                    View view2 = mIntroMessageView.findViewById(R.id.introView2);

                    view1.setVisibility(View.GONE);
                    view2.setVisibility(View.VISIBLE);
                    view2.requestFocus();
                }
            }
        });
    }
    
    public void showExitStoreDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                String title = getResources().getString(R.string.exit_store_title);
                String message = getResources().getString(R.string.exit_store_message);
                int count = sStoreManager.getAdapter().getPreviewItemEquippedCount();
                // "item" is used unless count is above 1. For example, 1 gives "item", 2 gives the
                // plural, and 0 also gives "item".
                message = String.format(message,  count, count > 1 ? getResources().getString(R.string.item_plural) : getResources().getString(R.string.item));
                String okButton = getString(R.string.exit_store_confirm);
                String cancelButton = getString(R.string.exit_store_cancel);
                // The cancel label fills the first button slot and the confirm label the second,
                // so the second button is the one that saves and quits.
                sDialogManager.setMessage(title, message, cancelButton, okButton);
                sDialogManager.setButton1ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        QueueUnityMessage("UISoundPlayer", "PlayCancel", "");
                    }
                });
                sDialogManager.setButton2ClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sDialogManager.hide();
                        QueueUnityMessage("UISoundPlayer", "PlayConfirm", "");
                        sStoreManager.saveAndQuit();
                    }
                });
                sDialogManager.show();
            }
        });
    }

    // System message dialog interfaces
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only the network error ID gets a dialog: a title, a message and one button that just
        // closes it.
        if (id == NETWORK_ERROR_DIALOG) {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.network_error_title)
                    .setPositiveButton(R.string.network_error_confirm, null)
                    .setMessage(R.string.network_error_message).create();
        }
        return dialog;
    }

    // Usage tracking interfaces
    public void dispatchTrackingInformation() {
        DebugLog.d("Game Studio", "Tracker dispatch!");
        // Sends the events gathered so far. onPause calls this, so data is sent each time the
        // activity goes to the background.
        mTracker.dispatch(); // send the gathered data now
    }
    
    public void trackEvent(final String category, final String action, final String label,
            final int value) {
        DebugLog.d("Game Studio", "Tracker event: " + category + ", " + action + ", " + label + ", " + value);
        mTracker.trackEvent(category, action, label, value);
    }
    
    public void trackPageView(final String page) {
        DebugLog.d("Game Studio", "Tracker page view: " + page);
        mTracker.trackPageView(page);
    }
    
    public void trackTransaction(final String orderID, final String itemID, final float itemCost, final int itemQuantity, final String itemName, final String itemCategory) {
        // The total is the unit cost times the quantity; for example, 0.99 × 3 gives 2.97. The
        // transaction and its line item share the order ID and are sent on the next dispatch.
        float total = itemCost * itemQuantity;
        mTracker.addTransaction(new Transaction.Builder(orderID, total)
            .setStoreName("Android")
            .build());
        mTracker.addItem(new Item.Builder(orderID, itemID, itemCost, itemQuantity)
            .setItemName(itemName)
            .setItemCategory(itemCategory)
            .build());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static flag makes every later QueueUnityMessage call fail, until a new
        // activity's Unity startup sets it again.
        sUnityRunning = false;
        mTracker.stopSession();
        mMogaController.exit();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // No items are added here. The menu is shown only when DEBUG_BUILD is true.
        return DEBUG_BUILD;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;
        // IDs 1 to 4 each send one command to the game's debug object. Any other ID goes to super.
        switch (item.getItemId()) {
        
        case CHANGE_GRAPHICS_ID:
            QueueUnityMessage("Debug Controller", "ToggleGraphicsQuality", "");
            break;
        case UNLOCK_ALL_LEVELS_ID:
            QueueUnityMessage("Debug Controller", "UnlockAllLevels", "");
            break;
        case ADD_NOTES_ID:
            QueueUnityMessage("Debug Controller", "AddNotes", "");
            break;
        case BEAT_LEVEL_ID:
            QueueUnityMessage("Debug Controller", "BeatLevel", "");
            break;
        default:
            handled = super.onMenuItemSelected(featureId, item);
            break;
        }
        return handled;
    }

    // External interfaces
    @Override
    public void externalInterfaceChanged(boolean onlineMode, int walletSize) {
        // Both notifier callbacks ignore their arguments and just show the current External
        // balance.
        updateNotes();
    }

    @Override
    public void externalPointsEarned(int amount) {
        updateNotes();
    }
    
    /**
     * Updates the wallet text directly, without posting to the UI thread. It does nothing until
     * initNotes has built the panel.
     */
    private void updateNotes() {
        if (mNotesView != null) {
            TextView notesText = (TextView) mNotesView.findViewById(R.id.wallet);
            if (notesText != null) {
                notesText.setText("" + External.getInstance().balance());
            }
        }
    }
    
    public void setAchievementProgress(final String label, final float completion, final boolean hasBeenShown) {
        DebugLog.d("Game Studio", "Achievement update: " + label + ":" + completion);
        
        // When signed in, only complete, mapped achievements are unlocked with the games client;
        // nothing else is sent. When signed out, a local toast appears once at completion, unless
        // the game says it was already shown. For example, a completion of 0.99 does nothing in
        // either case.
        if (mGameHelper.isSignedIn())
        {
            if (completion >= 1.0f && mAchievementIDMap.containsKey(label))
            {
                mGameHelper.getGamesClient().unlockAchievement(mAchievementIDMap.get(label));
            }
        }
        else
        {
            if (!hasBeenShown && completion >= 1.0f) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        createAchievementsToast(label);
                    }
                });
            }
        }
    }

    public void signIn() {
        DebugLog.d("Game Studio", "Signing in...");
        // Sign-in starts only when not already signed in.
        if ( !mGameHelper.isSignedIn() )
        {
            mGameHelper.beginUserInitiatedSignIn();
        }
        else
        {
            DebugLog.d("Game Studio", "...already signed in!");
        }
    }
    public void signOut() {
        if ( mGameHelper.isSignedIn() )
        {
            mGameHelper.signOut();
            // The menu buttons are updated only if the menu is open, because showMainMenu reads
            // the sign-in state again when it next opens.
            if (mMainMenuVisible)
            {
                mOptionsView.findViewById(R.id.sign_out_button).setVisibility(View.GONE);
                mOptionsView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                ((TextView)mOptionsView.findViewById(R.id.signInText)).setText(R.string.sign_in_to_share);
            }
            trackEvent("Behavior", "GooglePlus", "SignedOut", 1);
        }
    }
    
    @Override
    public void onSignInFailed() {
        // Show the sign-in button again
        if (mMainMenuVisible)
        {
            mOptionsView.findViewById(R.id.sign_out_button).setVisibility(View.GONE);
            mOptionsView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            ((TextView)mOptionsView.findViewById(R.id.signInText)).setText(R.string.sign_in_to_share);
        }
    }

    @Override
    public void onSignInSucceeded() {
        if (mMainMenuVisible)
        {
            mOptionsView.findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);
            mOptionsView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            ((TextView)mOptionsView.findViewById(R.id.signInText)).setText(R.string.currently_signed_in);
        }
        // A successful sign-in restarts cloud sync and platform-to-game sync, just as startGame
        // does.
        External.getInstance().startCloud(mGameHelper);
        External.getInstance().syncPlatformToGame();
        trackEvent("Behavior", "GooglePlus", "SignedIn", 1);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The games helper follows the activity's start and stop. mGameHelper is created in
        // onCreate, which runs before onStart.
        mGameHelper.onStart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mGameHelper.onStop();
    }

    private GameHelper mGameHelper = null;
    
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // Results not consumed by billing go to the games helper
        if (!External.getInstance().purchaseResult(requestCode, responseCode, intent)) {
            mGameHelper.onActivityResult(requestCode, responseCode, intent);
        }
    }

    public void googlePlusGamesSignInButton() {
        // When signed in, this opens the achievements screen, whose result comes back through
        // onActivityResult. When signed out, it queues a dialog with a sign-in button that calls
        // signIn.
        if (mGameHelper.isSignedIn()) {
            startActivityForResult(mGameHelper.getGamesClient().getAchievementsIntent(), REQUEST_ACHIEVEMENTS);
        }
        else {
            sDialogManager.queueDialog(new Runnable() {
                public void run() {
                    final String title = getString(R.string.google_sign_in_title);
                    final String message = getString(R.string.google_sign_in_message);
                    final String acceptButton = getString(R.string.google_sign_in_cancel_button);
                    sDialogManager.setMessage(title, message, acceptButton, null);
                    sDialogManager.showGoogleSignIn();
                    sDialogManager.setButton1ClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sDialogManager.hide();
                        }
                    });
                    sDialogManager.setGoogleSignInClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sDialogManager.hide();
                            signIn();
                        }
                    });
                    sDialogManager.show();
                }
            });
        }
    }
    
    /**
     * Maps the game's achievement labels to the games service IDs stored in string resources.
     * Labels with no entry are never unlocked online.
     */
    private HashMap<String, String> mAchievementIDMap = new HashMap<String, String>();
    
    private void setupAchievementMap()
    {
        mAchievementIDMap.put("too_easy", getResources().getString(R.string.achievement_id_too_easy));
        mAchievementIDMap.put("booked1", getResources().getString(R.string.achievement_id_booked1));
        mAchievementIDMap.put("booked2", getResources().getString(R.string.achievement_id_booked2));
        mAchievementIDMap.put("booked3", getResources().getString(R.string.achievement_id_booked3));
        mAchievementIDMap.put("booked4", getResources().getString(R.string.achievement_id_booked4));
        mAchievementIDMap.put("what_a_knightmare", getResources().getString(R.string.achievement_id_what_a_knightmare));
        mAchievementIDMap.put("elite_knighthood", getResources().getString(R.string.achievement_id_elite_knighthood));
        mAchievementIDMap.put("decked_out", getResources().getString(R.string.achievement_id_decked_out));
        mAchievementIDMap.put("hard_headed", getResources().getString(R.string.achievement_id_hard_headed));
        
        mAchievementIDMap.put("too_hard", getResources().getString(R.string.achievement_id_too_hard));
        mAchievementIDMap.put("carded", getResources().getString(R.string.achievement_id_carded));
        mAchievementIDMap.put("passing_grades", getResources().getString(R.string.achievement_id_passing_grades));
        mAchievementIDMap.put("chicken", getResources().getString(R.string.achievement_id_chicken));
        mAchievementIDMap.put("davy_jones_locker", getResources().getString(R.string.achievement_id_davy_jones_locker));
        mAchievementIDMap.put("trolled", getResources().getString(R.string.achievement_id_trolled));
        mAchievementIDMap.put("short_changed", getResources().getString(R.string.achievement_id_short_changed));
    }

    public void loadFromCloud() {
        runOnUiThread(new Runnable() {
            public void run() {
                External.getInstance().loadFromCloud();
            }
        });
        
    }
    
    public boolean isOuya() {
        return External.isOuyaDevice();
    }
    
    public PlatformVersionUtils getPlatformUtils()
    {
        return mPlatformUtils;
    }

    protected void FlushPendingKeys()
    {
        // Runs on the UI thread, posted by addPendingKey. Queued events pass through
        // dispatchKeyEvent in arrival order, then the list is emptied and the flag cleared, so the
        // next event posts a fresh flush.
        synchronized (mPendingKeys)
        {
            int count = mPendingKeys.size();
            for(int x = 0; x < count; x++)
            {
                KeyEvent event = mPendingKeys.get(x);
                dispatchKeyEvent(event);
            }
            mPendingKeys.clear();
            mPendingKeysRegistered = false;
        }
    }
    
    private void addPendingKey(KeyEvent event)
    {
        // The Controller callbacks call this. The flag lets only one flush Runnable be pending for
        // a whole batch of events.
        synchronized (mPendingKeys)
        {
            mPendingKeys.add(event);
            if ( !mPendingKeysRegistered )
            {
                runOnUiThread(mFlushPendingKeys);
                mPendingKeysRegistered = true;
            }
        }
    }
    
    /**
     * Turns Controller key and stick events into Android KeyEvents and queues them for the UI
     * thread. dispatchKeyEvent later remaps these keys like any gamepad key.
     */
    class MogaControllerListener implements ControllerListener
    {
        /**
         * Holds the event time of each key code's latest ACTION_DOWN, so the matching up event can
         * use it as its down time.
         */
        private Map<Integer, Long> mDownTimes = new HashMap<Integer, Long>();
        /**
         * The last axis values beyond the ±0.5 threshold, or 0 after returning to centre. They are
         * used to send key up for the direction just released.
         */
        private float mLastAxisX = 0;
        private float mLastAxisY = 0;
        
        @Override
        public void onKeyEvent(com.bda.controller.KeyEvent event) {
            int action = KeyEvent.ACTION_DOWN;
            // Any action other than down or up stays ACTION_DOWN.
            switch(event.getAction()) {
            case com.bda.controller.KeyEvent.ACTION_DOWN:
                action = KeyEvent.ACTION_DOWN;
                mDownTimes.put(event.getKeyCode(), event.getEventTime());
                break;
            case com.bda.controller.KeyEvent.ACTION_UP:
                action = KeyEvent.ACTION_UP;
                break;
            }

            int keycode = 0;
            
            // Buttons map to the same key codes, except START, which becomes MENU. Any other code
            // leaves keycode at 0 and the event is dropped.
            switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: keycode = KeyEvent.KEYCODE_DPAD_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: keycode = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: keycode = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: keycode = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case KeyEvent.KEYCODE_BUTTON_A: keycode = KeyEvent.KEYCODE_BUTTON_A; break;
            case KeyEvent.KEYCODE_BUTTON_B: keycode = KeyEvent.KEYCODE_BUTTON_B; break;
            case KeyEvent.KEYCODE_BUTTON_X: keycode = KeyEvent.KEYCODE_BUTTON_X; break;
            case KeyEvent.KEYCODE_BUTTON_Y: keycode = KeyEvent.KEYCODE_BUTTON_Y; break;
            case KeyEvent.KEYCODE_BUTTON_START: keycode = KeyEvent.KEYCODE_MENU; break;
            }
            
            DebugLog.d("Game Studio", "MOGA Key: " + keycode + "(" + (action == KeyEvent.ACTION_DOWN ? "Down" : "Up") + ")");
            
            if ( keycode != 0 )
            {
                // The down time is the one stored for this key code on its last ACTION_DOWN, so
                // the down and the up share it; with no down recorded it is the event's own time.
                // The repeat count is always 0.
                Long downTime = mDownTimes.get(event.getKeyCode());
                KeyEvent newEvent = new KeyEvent(downTime != null ? downTime : event.getEventTime(), event.getEventTime(), action, keycode, 0);
                addPendingKey(newEvent);
            }
        }

        @Override
        public void onMotionEvent(com.bda.controller.MotionEvent event) {
            // Each axis becomes W, A, S or D past ±0.5. Crossing to the opposite side sends key up
            // for the old direction before key down for the new one, and returning inside ±0.5
            // sends only the up. For example, x going 0, 0.8, -0.7, 0.1 gives D down, then D up
            // and A down, then A up.
            float axisY = event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y);
            float axisX = event.getAxisValue(com.bda.controller.MotionEvent.AXIS_X);

            int xKeycode = 0;
            int xNegateKeycode = 0;
            int yKeycode = 0;
            int yNegateKeycode = 0;
            
            DebugLog.d("Game Studio", "MOGA Axis: " + axisX + ", " + axisY + ", time: " + event.getEventTime());
            
            // A value beyond the threshold sends a key down on every motion event, not just on the
            // first crossing.
            if ( axisX > 0.5f )
            {
                xKeycode = KeyEvent.KEYCODE_D;
                if ( mLastAxisX < -0.5f )
                {
                    xNegateKeycode = KeyEvent.KEYCODE_A;
                }

                mLastAxisX = axisX;
            }
            else if ( axisX < -0.5f )
            {
                xKeycode = KeyEvent.KEYCODE_A;
                if ( mLastAxisX > 0.5f )
                {
                    xNegateKeycode = KeyEvent.KEYCODE_D;
                }
                mLastAxisX = axisX;
            }
            else
            {
                if ( mLastAxisX > 0.5f) 
                {
                    xNegateKeycode = KeyEvent.KEYCODE_D;
                }
                else if ( mLastAxisX < -0.5f)
                {
                    xNegateKeycode = KeyEvent.KEYCODE_A;
                }
                mLastAxisX = 0.0f;
            }

            if ( axisY > 0.5f )
            {
                yKeycode = KeyEvent.KEYCODE_S;
                if ( mLastAxisY < -0.5f )
                {
                    yNegateKeycode = KeyEvent.KEYCODE_W;
                }
                mLastAxisY = axisY;
            }
            else if ( axisY < -0.5f )
            {
                yKeycode = KeyEvent.KEYCODE_W;
                if ( mLastAxisY > 0.5f )
                {
                    yNegateKeycode = KeyEvent.KEYCODE_S;
                }
                mLastAxisY = axisY;
            }
            else
            {
                if ( mLastAxisY > 0.5f) 
                {
                    yNegateKeycode = KeyEvent.KEYCODE_S;
                }
                else if ( mLastAxisY < -0.5f)
                {
                    yNegateKeycode = KeyEvent.KEYCODE_W;
                }
                mLastAxisY = 0.0f;
            }
            
            // Events are queued in this order: y up, y down, x up, x down.
            if ( yNegateKeycode != 0 )
            {
                // The two-argument constructor sets no down or event time on these key events.
                KeyEvent newEvent = new KeyEvent(KeyEvent.ACTION_UP, yNegateKeycode);
                addPendingKey(newEvent);
            }
            
            if ( yKeycode != 0 )
            {
                KeyEvent newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, yKeycode);
                addPendingKey(newEvent);
            }
            if ( xNegateKeycode != 0 )
            {
                KeyEvent newEvent = new KeyEvent(KeyEvent.ACTION_UP, xNegateKeycode);
                addPendingKey(newEvent);
            }
            
            if ( xKeycode != 0 )
            {
                KeyEvent newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, xKeycode);
                addPendingKey(newEvent);
            }
        }

        @Override
        public void onStateEvent(StateEvent event) {
          // Only connection changes are handled. A connection shows a toast and forces controller
          // mode, so touches stop clearing it; a disconnection clears both straight away on the
          // callback thread.
          switch(event.getState())
          {
          case StateEvent.STATE_CONNECTION:
            if(event.getAction() == StateEvent.ACTION_CONNECTED)
            {
              runOnUiThread(new Runnable() {
                public void run() {
                  Toast.makeText(getApplicationContext(), getString(R.string.moga_detected), Toast.LENGTH_SHORT).show();
                  External.getInstance().setControllerMode(true);
                  mForceControllerMode = true;
                }
              });
            }
            else if(event.getAction() == StateEvent.ACTION_DISCONNECTED)
            {
              External.getInstance().setControllerMode(false);
              mForceControllerMode = false;
            }
            break;
          }
        }
    }
    
    private final MogaControllerListener mMogaListener = new MogaControllerListener();
    /**
     * Created, initialised and given the listener at the end of onCreate. The lifecycle methods
     * pause, resume and exit it.
     */
    private Controller mMogaController = null;
    /**
     * While it is true, onTouchEvent leaves controller mode on.
     */
    private boolean mForceControllerMode = false;
    
    /**
     * Synchronised on itself. Controller callbacks add to it and the UI-thread flush empties it.
     */
    private ArrayList<KeyEvent> mPendingKeys = new ArrayList<KeyEvent>();
    private Runnable mFlushPendingKeys = new Runnable()
    {
        @Override
        public void run() {
            FlushPendingKeys();
        }
    };
    /**
     * True while a flush Runnable has been posted but has not yet run.
     */
    private boolean mPendingKeysRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	/**
         * Extract the internal data to where its needed
         */
        extractDataFromAssets();

        // Attempt to turn off all debug logging (disable if if not needed!)
        DebugLog.setDebugLogging(DEBUG_BUILD);
        
        // Set the screen orientation for the application.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Set up external manager utility class for intercepting or recording
        // purchase information
        sExternalManager = External.getInstance();

        // External is set up with this activity and the main-thread handler before super.onCreate.
        sExternalManager.setup(this, mHandler);

        // Forward the pointer to this activity along to the utility
        // functions (particularly in-app purchasing)
        sShellPointer = this;

        // super.onCreate is where the content view is set. mRootGroup, mUIRootGroup and mUnityView
        // are only valid after this line, and the init calls below depend on them.
        super.onCreate(savedInstanceState);
        mPlatformUtils = new PlatformVersionUtils();
        // The Unity view is set to keep its EGL context when paused, and the flag read next
        // decides how onPause and onResume treat it.
        mPlatformUtils.hideSystemBar(mRootGroup);
        mPlatformUtils.setPreserveEGLContextOnPause(mUnityView);

        useEGLHacks = mPlatformUtils.requiresEGLHacks();

        // Show the splash screen only once
        if (!sSplashShownOnce)
        {
            showSplash();
            sSplashShownOnce = true;
        }

        mUseCustomFonts = getResources().getBoolean(R.bool.use_custom_fonts);
        // The gothic2 face is always loaded, but fixFontFace applies it only when custom fonts are
        // enabled.
        sGothic2Font = Typeface.createFromAsset(getAssets(), "firstv2.ttf");

        if (mUseCustomFonts)
        {
            sGothic1Font = Typeface.createFromAsset(getAssets(), "Primitive.ttf");
            sNormal1Font = Typeface.createFromAsset(getAssets(), "Hoffmanhand.ttf");
            sNormal2Font = Typeface.createFromAsset(getAssets(), "RabioHead.ttf");
        }

        mScaleFonts = false;
        if (getResources().getBoolean(R.bool.scale_fonts))
        {
            mScaleFonts = true;
            // At 0.45 scale, a 40-pixel text size becomes 18 pixels.
            mFontSizeScale = 0.45f;
        }
        
        // Initialize the store, results, etc. but don't display it until
        // everything is configured
        mStoreVisible = false;
        mStoreInitialized = false;
        mResultsInitialized = false;
        
        // Set up the statistics tracking
        mTracker = GoogleAnalyticsTracker.getInstance();
        String trackingID = "UA-XXXXXXXX-X";
        // A new analytics session starts with this tracking ID. dispatchTrackingInformation sends
        // events and onDestroy ends the session.
        mTracker.startNewSession(trackingID, this);
        
        // The dialog manager must exist before initDialog and before the queued dialog methods, so
        // it is created ahead of the init calls.
        sDialogManager = new DialogManager(this);

        // Note that each of these methods specifically asks for a unique resource
        // Any modifications made to these methods must be careful to customize these items as well
        initNotes();    // "corner_notes"
        // The order of these calls decides the layering. Views added to the same parent later draw
        // on top, so the achievement text goes above the results in mRootGroup, and the loading
        // and tip text go above the store in the UI layer.
        initStore();    // "store"
        initResults();  // "results"
        initDialog();   // "dialog"
        initUpsell();     // "upsell"
        initMainMenu(); // "main_menu", "options"
        initLoading();  // "loading"
        initAchievementTextView(); // "achievements_text_display"
        loadTextDisplay();          // "text_display"
        
        // The loading spinner starts visible and animated, and stays until hideLoading is called.
        showLoading();
        setupAchievementMap();
        mGameHelper = new GameHelper(this);
        // The games helper is set up with the games and app-state clients and passed to External
        // for cloud sync. It must exist before onStart, which calls mGameHelper.onStart.
        mGameHelper.setup(this, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_APPSTATE);
        mGameHelper.enableDebugLog(true, "GS Games");
        sExternalManager.setGameHelper(mGameHelper);
        
        mMogaController = Controller.getInstance(this);
        mMogaController.init();
        // From here on, Controller events reach the listener and go through the pending key queue
        // into dispatchKeyEvent.
        mMogaController.setListener(mMogaListener, null);
    }
}
