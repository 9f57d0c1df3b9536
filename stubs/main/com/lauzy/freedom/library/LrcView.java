// Stand-in for the lyric view of the third-party LyricView library (com.lauzy.freedom.library), which no registry here serves.
package com.lauzy.freedom.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows timed lyrics with the line of the current time in the middle, highlighted, and the lines
 * before and after it above and below. With no lines it shows the empty content text. The time
 * indicator (a line to drag the lyrics to a time) is not drawn by this stand-in; the flag is kept.
 */
public class LrcView extends View {
    private final List<Lrc> mLrcData = new ArrayList<>();
    private final Paint mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mEmptyContent = "";
    private int mCurrentLine = 0;
    private boolean mEnableShowIndicator = true;

    public LrcView(Context context) {
        this(context, null);
    }

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        mNormalPaint.setTextSize(textSize);
        mNormalPaint.setColor(Color.parseColor("#B0B0B0"));
        mNormalPaint.setTextAlign(Paint.Align.CENTER);
        mCurrentPaint.setTextSize(textSize * 1.15f);
        mCurrentPaint.setColor(Color.WHITE);
        mCurrentPaint.setFakeBoldText(true);
        mCurrentPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The lines to show, in time order; null or empty shows the empty content.
     */
    public void setLrcData(List<Lrc> lrcData) {
        mLrcData.clear();
        if (lrcData != null) {
            mLrcData.addAll(lrcData);
        }
        mCurrentLine = 0;
        invalidate();
    }

    public void setEmptyContent(String emptyContent) {
        mEmptyContent = emptyContent != null ? emptyContent : "";
        invalidate();
    }

    public void setEnableShowIndicator(boolean enable) {
        mEnableShowIndicator = enable;
    }

    /**
     * Moves the highlight to the last line that starts at or before time (milliseconds).
     */
    public void updateTime(long time) {
        int line = 0;
        for (int i = 0; i < mLrcData.size(); i++) {
            if (mLrcData.get(i).getTime() <= time) {
                line = i;
            } else {
                break;
            }
        }
        if (line != mCurrentLine) {
            mCurrentLine = line;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        if (mLrcData.isEmpty()) {
            canvas.drawText(mEmptyContent, centerX, centerY, mNormalPaint);
            return;
        }
        float lineHeight = mCurrentPaint.getTextSize() * 2f;
        for (int i = 0; i < mLrcData.size(); i++) {
            float y = centerY + (i - mCurrentLine) * lineHeight;
            if (y < -lineHeight || y > getHeight() + lineHeight) {
                continue;
            }
            String text = mLrcData.get(i).getText() != null ? mLrcData.get(i).getText() : "";
            canvas.drawText(text, centerX, y, i == mCurrentLine ? mCurrentPaint : mNormalPaint);
        }
    }
}
