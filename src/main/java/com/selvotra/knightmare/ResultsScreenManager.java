/*
 * Drives the end-of-level results screen. setView binds its counters, labels and rank stamp, and
 * must run before the other methods, which use those fields. setValues starts the bonus, coin,
 * secret and score counters toward their targets and fills in the record, wallet and payout, or an
 * offline message. It also sets the coin percentage and the secret marker, and posts a delayed
 * task that plays the stamp sound and shows the rank image. hide resets every display to zero or
 * empty and cancels a stamp still waiting on the shared Handler, so a hidden screen never stamps
 * later.
 */
package com.selvotra.knightmare;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ResultsScreenManager
{
    private View mRootView;
    private IncrementingTextView mBonusView;
    private IncrementingTextView mCoinsView;
    private IncrementingTextView mSecretView;
    private IncrementingTextView mScoreView;
    private IncrementingTextView mRecordView;
    private IncrementingTextView mWalletView;
    private TextView mCoinCalculationView;
    private TextView mSecretCollectedView;
    private TextView mWalletPayoutView;
    private ImageView mRankView;
    /**
     * Payout text colour, read in setView before setValues can turn it red. It is put back when
     * there are no extra points or the player is offline.
     */
    private int originalTextColor;
    private Handler mHandler;
    /**
     * Pending stamp task, kept so that hide and the next setValues can remove it from mHandler
     * before it runs.
     */
    private Runnable mStampTask;

    public void setView(View view, Handler handler)
    {
        mRootView = view;
        mHandler = handler;
        mBonusView = (IncrementingTextView)mRootView.findViewById(R.id.bonusPoints);
        mCoinsView = (IncrementingTextView)mRootView.findViewById(R.id.coinPoints);
        mSecretView = (IncrementingTextView)mRootView.findViewById(R.id.secretPoints);
        mScoreView = (IncrementingTextView)mRootView.findViewById(R.id.scorePoints);
        mRecordView = (IncrementingTextView)mRootView.findViewById(R.id.recordPoints);
        mWalletView = (IncrementingTextView)mRootView.findViewById(R.id.walletPoints);

        mBonusView.setPrintAsDecimal(false);
        mCoinsView.setPrintAsDecimal(false);
        mSecretView.setPrintAsDecimal(false);
        mScoreView.setPrintAsDecimal(false);
        mRecordView.setPrintAsDecimal(false);
        mWalletView.setPrintAsDecimal(false);

        mCoinCalculationView = (TextView)mRootView.findViewById(R.id.coinCalculation);
        mSecretCollectedView = (TextView)mRootView.findViewById(R.id.secretCollected);
        mWalletPayoutView = (TextView)mRootView.findViewById(R.id.walletPayout);
        // Read here, while the payout text still has its layout colour, because later calls may
        // leave it red.
        originalTextColor = mWalletPayoutView.getCurrentTextColor();
        mRankView = (ImageView)mRootView.findViewById(R.id.rankStamp);
        mRankView.setVisibility(View.GONE);
    } // End setView() method
    
    public void show()
    {
        mRootView.setVisibility(View.VISIBLE);
    } // End show() method
    
    public void hide()
    {
        mRootView.setVisibility(View.GONE);
        mHandler.removeCallbacks(mStampTask);
        mBonusView.setValue(0f);
        mCoinsView.setValue(0f);
        mSecretView.setValue(0f);
        mScoreView.setValue(0f);
        mRecordView.setValue(0f);
        mWalletView.setValue(0f);
        mCoinCalculationView.setText("");
        mSecretCollectedView.setVisibility(View.INVISIBLE);
        mWalletPayoutView.setText("");
        mRankView.setVisibility(View.GONE);
    } // End hide() method
    
    // Rank is 0 for C, 1 for B... etc
    public void setValues(int bonusPoints, int coinPoints, int coinCount, int totalCoins, 
        int secretPoints, int scorePoints, int recordPoints, int walletPoints, int rank, int extraPoints)
    {
        mBonusView.setTargetValue(bonusPoints);
        mCoinsView.setTargetValue(coinPoints, 1f);
        mSecretView.setTargetValue(secretPoints, 2f);
        mScoreView.setTargetValue(scorePoints, 3f);

        mRankView.setVisibility(View.GONE);
		// Ranks outside 0 to 3 fall back to the C stamp; for example, rank 5 shows rank_c.
		int targetImage = 0;
		switch (rank)
		{
 			case 0: targetImage = R.drawable.rank_c; break;
			case 1: targetImage = R.drawable.rank_b; break;
			case 2: targetImage = R.drawable.rank_a; break;
			case 3: targetImage = R.drawable.rank_s; break;
			default: targetImage = R.drawable.rank_c; break;
		}
		// A final copy lets the anonymous Runnable capture the chosen drawable.
		final int rankImage = targetImage;
        // The stamp sound and the stamp image go together, 6000 ms after the values are set. An
        // earlier screen's stamp that is still to come is dropped.
        mHandler.removeCallbacks(mStampTask);
        mStampTask = new Runnable() {
            @Override
            public void run() 
            {
				KnightmareShell.QueueUnityMessage("UISoundPlayer", "PlayStamp", "");
                mRankView.setVisibility(View.VISIBLE);
				mRankView.setImageDrawable(mRankView.getContext().getResources().getDrawable(rankImage));
            }
		};
        mHandler.postDelayed(mStampTask, 6000);
 		


        // A wallet value of -1 or less marks the player as offline, so record and wallet are not
        // shown as numbers.
        if(walletPoints > -1)
        {
            // Record and wallet jump to their starting values at once; only the wallet may then
            // count upward.
            mRecordView.setValue(recordPoints);
            mWalletView.setValue(walletPoints);

            int payout = 0;
            // Only a score above the record pays into the wallet. A score of 1200 with a record of
            // 1000 gives a payout of 200, and the wallet counts from walletPoints to walletPoints
            // + 200. A score at or below the record leaves the payout at 0 and the wallet fixed.
            if(scorePoints > recordPoints)
            {
                payout = scorePoints - recordPoints;
                mWalletView.setTargetValue(walletPoints + payout, 4f);
            }

            // extraPoints only colours the payout text red; it is not added to the payout.
            if(extraPoints > 0)
            {
                mWalletPayoutView.setTextColor(Color.RED);
            }
            else
            {
                mWalletPayoutView.setTextColor(originalTextColor);
            }

            mWalletPayoutView.setText("+" + payout);
        }
        else
        {
            // Offline, both fields show the offline string instead of a number, and the payout
            // reads "+ 0" in the normal colour.
            mRecordView.setText(mRootView.getContext().getResources().getString(R.string.offline));
            mWalletView.setText(mRootView.getContext().getResources().getString(R.string.offline));
            mWalletPayoutView.setText("+ 0");
            mWalletPayoutView.setTextColor(originalTextColor);
        }

        float percent;
        if (totalCoins > 0) 
        {
        	// The percentage is rounded down to a whole number: 7 of 9 coins is 77.77, shown as
        	// "7/9 = 77.0%" because the float prints with one decimal place.
        	percent = (float)Math.floor((float)coinCount / totalCoins * 100f);
        } 
        else 
        {
        	// A level with no coins counts as 100 percent.
        	percent = 100f;
        }
        // Flooring alone could show 0 percent after collecting coins, since 1 of 200 is 0.5. Any
        // collected coin therefore shows at least 1 percent.
        if (percent < 1.0f && coinCount > 0) 
        {
        	percent = 1.0f;
        }
        mCoinCalculationView.setText(coinCount + "/" + totalCoins + " = " + percent + "%");

        // The secret marker shows only when secret points were earned; INVISIBLE keeps its space
        // in the layout.
        if(secretPoints > 0)
        {
            mSecretCollectedView.setVisibility(View.VISIBLE);
        }
        else
        {
            mSecretCollectedView.setVisibility(View.INVISIBLE);
        }

        DebugLog.d("Robot Invader", "Rank: " + rank);

    } // End setValues() method
    
} // End ResultsScreenManager class
