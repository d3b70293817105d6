/*
 * Text view that counts its displayed number toward a target value, one step per redraw.
 * setTargetValue with a delay records a start time and a step size. onDraw then moves
 * mCurrentValue by mIncrement each time at least mDelayTime has passed, and schedules the next
 * redraw 10 ms later until the target is reached. setTextToValue formats the current value as a
 * plain number, a percentage or an h:m:s time, depending on mMode.
 */
package com.selvotra.knightmare;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

public class IncrementingTextView extends TextView
{
    public IncrementingTextView(Context context)
    {
        super(context);
    }

    public IncrementingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public IncrementingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private static final int INCREMENT_DELAY_MS = 10;
    private float mIncrement = 1;
    private float mCurrentValue = 0;
    private float mTargetValue;
    private long mDelayTime;
    private long mLastTime = 0;
    private int mMode = 0;
    public static final int MODE_NONE = 0;
    public static final int MODE_PERCENT = 1;
    public static final int MODE_TIME = 2;
    private boolean mPrintAsDecimal = true;

    /**
     * With mLastTime at 0, the first onDraw sees a large elapsed time, so counting starts on that
     * redraw using the existing mIncrement.
     */
    public void setTargetValue(float value)
    {
        mTargetValue = value;
        mDelayTime = 0;
        mLastTime = 0;
        setTextToValue();

        postInvalidate();
    }

    public void setTargetValue(float value, float delay)
    {
        mTargetValue = value;
        mDelayTime = (long) (delay * 1000);
        mLastTime = SystemClock.uptimeMillis();

        // The step size limits the count to about 100 steps: a jump from 0 to 500 uses steps of 5,
        // while a jump of 40 takes 40 steps of 1.
        float diff = Math.abs(mTargetValue - mCurrentValue);
        if (diff > 100)
        {
            mIncrement = diff / 100.0f;
        }
        else
        {
            mIncrement = 1;
        }

        setTextToValue();

        // The first redraw comes after the delay; until then the text still shows the current
        // value.
        postInvalidateDelayed(mDelayTime);
    }

    public void setMode(int mode)
    {
        mMode = mode;
    }

    public void setIncrement(float value)
    {
        mIncrement = value;
    }

    /**
     * Jumps straight to the value with no counting, because current and target now match.
     */
    public void setValue(float value)
    {
        mCurrentValue = value;
        mTargetValue  = value;
        setTextToValue();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        long newTime = SystemClock.uptimeMillis();
        long deltaTime = newTime - mLastTime;

        // After the first delay has passed, mDelayTime becomes 10 ms, so later steps run at that
        // rate.
        if (deltaTime >= mDelayTime)
        {
            if (mCurrentValue != mTargetValue)
            {
                if (mCurrentValue < mTargetValue)
                {
                    mCurrentValue += mIncrement;
                    // Clamping stops overshoot when the step does not divide the gap; for example,
                    // 98 plus a step of 5 stops at 100.
                    mCurrentValue = Math.min(mCurrentValue, mTargetValue);
                }
                else
                {
                    mCurrentValue -= mIncrement;
                    mCurrentValue = Math.max(mCurrentValue, mTargetValue);
                }

                setTextToValue();

                postInvalidateDelayed(INCREMENT_DELAY_MS);
                mDelayTime = INCREMENT_DELAY_MS;
                mLastTime = newTime;
            }
        }
        else if (mCurrentValue != mTargetValue)
        {
            // The redraw came early, so a new one is scheduled for the rest of the delay.
            postInvalidateDelayed(mDelayTime - deltaTime);
        }

        super.onDraw(canvas);
    }

    public void setTextToValue()
    {
        String text;

        if (mMode == MODE_PERCENT)
        {
            if (mPrintAsDecimal)
            {
                text = String.valueOf(mCurrentValue) + "%";
            }
            else
            {
                text = Integer.toString(Math.round(mCurrentValue)) + "%";
            }
        }
        else if (mMode == MODE_TIME)
        {
            // For example, 3725 seconds gives h 1, m 2 and s 5, shown as 1:2:5 with no zero
            // padding.
            float minutes = mCurrentValue / 60.0f;
            float hours   = minutes / 60.0f;

            int h = (int) Math.floor(hours);
            int m = (int) (minutes - (h * 60));
            int s = (int) (mCurrentValue - ((m * 60) + (h * 60 * 60)));

            text = String.valueOf(h) + ":" + m + ":" + s;
        }
        else
        {
            if (mPrintAsDecimal)
            {
                text = String.valueOf(mCurrentValue);
            }
            else
            {
                text = Integer.toString(Math.round(mCurrentValue));
            }
        }

        setText(text);
    }

    public void setPrintAsDecimal(boolean printAsDecimal)
    {
        mPrintAsDecimal = printAsDecimal;
    }
}
