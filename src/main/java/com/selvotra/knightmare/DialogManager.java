package com.selvotra.knightmare;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Manage dialogs and simplify their creation, removal, etc.
 */
public class DialogManager extends PopupWindowManager {
	private TextView mTitleView;
	private TextView mMessageView;
	private TextView mButtonTitleView;
	private TextView mButton2TitleView;
	private View mButton;
	private View mButton2;
	private EditText mInput;
	private View mGoogleSignIn;
	private View mRootView;
	private boolean dialogPending = false;
	private boolean windowHasFocus = false;
	private PlatformVersionUtils mPlatformUtils = new PlatformVersionUtils();

	private ArrayList<Runnable> mDialogQueue = new ArrayList<Runnable>(); 
	private Activity mContext;
	
	/**
	 * Use the provided context (which must be the application's main activity)
	 * for accessing views and resources.
	 * @param context the application's main activity context
	 */
	public DialogManager(Activity context) {
		super(context);
		mContext = context;
	}

	/**
	 * Queue the given dialog to show up promptly whenever user is not
	 * interacting with an existing dialog. The dialog is shown on the 
	 * UI thread.
	 * @param dialog the dialog to show
	 */
	public synchronized void queueDialog(final Runnable dialog) {
		if (windowHasFocus && !visible() && !dialogPending) {
			//Nothing else is shown or pending: show this dialog right away.
			dialogPending = true;
			mContext.runOnUiThread(dialog);
		} else {
			//Add dialogs behind existing dialogs in queue
			mDialogQueue.add(dialog);
		}
	}

	/** 
	 * Set the root view (a scene), and fetch UI elements. This should only 
	 * be called once.
	 */
	public void setView(View newView, View sceneRoot) {
		mRootView = newView;
        View layout = mRootView.findViewById(R.id.background);
        View frame = mRootView.findViewById(R.id.frame);
        frame.setFocusableInTouchMode(true);
        super.setView(newView, sceneRoot, layout, frame);
        mTitleView = (TextView) mRootView.findViewById(R.id.title);
        mMessageView = (TextView) mRootView.findViewById(R.id.message);
        mButtonTitleView = (TextView) mRootView.findViewById(R.id.buttonTitle);
        mButton2TitleView = (TextView) mRootView.findViewById(R.id.button2Title);
        mButton = mRootView.findViewById(R.id.button);
        mButton2 = mRootView.findViewById(R.id.button2);
        mInput = (EditText) mRootView.findViewById(R.id.input);
        mGoogleSignIn = mRootView.findViewById(R.id.sign_in_button);
        frame.requestFocus();
        
        updateButtonImages();
        
        frame.setOnKeyListener(new View.OnKeyListener(){
        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event){
        		return handleKeyEvent(event);
        	}
        });
	}
	
    @Override
    /** Show the dialog. Also sets image for controller input buttons
     * and selects input field. */
    public synchronized void show() {
    	super.show();
    	updateButtonImages();
    	
    	//Display keyboard for input if visible
        if(mInput.getVisibility() == View.VISIBLE){
        	mInput.requestFocus();
        }
        dialogPending = false;
    }
    
    @Override
    /** Hide the dialog and display the next queued dialog, if any. */
    public synchronized void hide() {
    	super.hide();
    	
    	//If additional dialog(s) is queued
    	if (mDialogQueue.size() > 0) {
    		Runnable nextDialog = mDialogQueue.remove(0);
    		mContext.runOnUiThread(nextDialog);
    	}
    }

    /** 
     * Set the dialog's (pre-loaded) view to display all given values.
     * If button2 is null, only one button (button) is used.
     * Keyboard and google sign on buttons are reset.
     * @param title the dialog's title
     * @param message the dialog's contents
     * @param button button1 title
     * @param button2 button2 title, or null if unused
     */
    public void setMessage(String title, String message,
    		String button, String button2) {
        mTitleView.setText(title);
        mMessageView.setText(message);
    	mButtonTitleView.setText(button);
    	mInput.setVisibility(View.GONE);
    	mGoogleSignIn.setVisibility(View.GONE);
    	if (button2 != null) {
    		mButton2TitleView.setText(button2);
    		mButton2.setVisibility(View.VISIBLE);
    	} else {
    		mButton2.setVisibility(View.GONE);
    	}
    }
    
    /** Shows an input field for a text dialog. */
    public void showInput(){
    	mInput.setText("");
        mInput.setVisibility(View.VISIBLE);
        mInput.requestFocus();
    }

    /** Shows the Google Sign In button. */
    public void showGoogleSignIn(){
        mGoogleSignIn.setVisibility(View.VISIBLE);
    }
    
    /** Returns all text from the input view. */
    public String getInput() {
    	return mInput.getText().toString();
    }

    /** Attach an OnClickListener to button. */
    public void setButton1ClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }
    
    /** Attach an OnClickListener to button2. */
    public void setButton2ClickListener(View.OnClickListener listener) {
        mButton2.setOnClickListener(listener);
    }
    
    /** Attach an OnClickListener to the Google Sign In button. */
    public void setGoogleSignInClickListener(View.OnClickListener listener) {
        mGoogleSignIn.setOnClickListener(listener);
    }

    /** Make note of the game window losing focus when the game is paused. */
	@Override
	public void pause() {
		windowHasFocus = false;
	}
    /** Mark the game window as focused again, and if no dialog is currently
     * shown, display any pending dialog. */
	@Override
	public synchronized void focusGained() {
		windowHasFocus = true;
	    if (!visible() && !dialogPending) {
	    	//If additional dialog(s) is queued, show next one
	    	if (mDialogQueue.size() > 0) {
	    		dialogPending = true;
	    		Runnable nextDialog = mDialogQueue.remove(0);
	    		mContext.runOnUiThread(nextDialog);
	    	}
	    }
	}

	/**
	 * Simulate a button press for the "accept" button of the Dialogmanager.
	 */
	public void acceptButtonPressed() {
		if(visible()) {
    		mPlatformUtils.callOnClick(mButton);
    	}
	}
	
	/**
	 * Simulate a button press for the "cancel" button of the Dialogmanager. 
	 * If no cancel button exists, the same as accept button press happens.
	 */
	public void cancelButtonPressed() {
		if(visible()) {
			if(mButton2.getVisibility() == View.VISIBLE) {
				mPlatformUtils.callOnClick(mButton2);
			} else {
				mPlatformUtils.callOnClick(mButton);
			}
		}
	}
	
	@Override
	public boolean keyEvent(KeyEvent event){
		return handleKeyEvent(event);
	}
	
	private boolean handleKeyEvent(KeyEvent event){
		boolean result = true;
		if(visible()){
    		if(event.getAction() == KeyEvent.ACTION_DOWN){
    			if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && mButton.getVisibility() == View.VISIBLE){
    				result = true;
    				mPlatformUtils.callOnClick(mButton);
    			} else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B && mButton2.getVisibility() == View.VISIBLE){
    				result = true;
					mPlatformUtils.callOnClick(mButton2);
    			}
    		}
    	}
		
		return result;
	}

	private void updateButtonImages(){
		View controllerIconAccept = mRootView.findViewById(R.id.controllerAcceptButton);
	    View controllerIconCancel = mRootView.findViewById(R.id.controllerCancelButton);
		
		if(External.getInstance().getControllerMode()){
        	controllerIconAccept.setVisibility(View.VISIBLE);
        	controllerIconCancel.setVisibility(View.VISIBLE);
        	if (External.isOuyaDevice())
        	{
        		//Keep the default button images.
        	} else {
        		((ImageView)controllerIconAccept).setImageResource(R.drawable.cb_green_a);
                ((ImageView)controllerIconCancel).setImageResource(R.drawable.cb_red_b);
            }
        } else {
        	if (!External.isOuyaDevice())
        	{
        		controllerIconAccept.setVisibility(View.GONE);
        		controllerIconCancel.setVisibility(View.GONE);
        	} else {
        		//Ouya always has a controller
        	}
        }
	}
}
