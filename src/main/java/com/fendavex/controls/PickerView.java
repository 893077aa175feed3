package com.fendavex.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A cyclic vertical wheel of texts, five rows high. Dragging turns it; on release it settles on the
 * centred row and reports that row's text. Indices wrap, so setSelected(24) on a 24-item hour list
 * shows "00" (an end of 24:00).
 */
public class PickerView extends View {

	public interface onSelectListener {
		void onSelect(String text);
	}

	private List<String> mDataList = new ArrayList<String>();
	private int mCurrentSelected = 0;
	private float mMoveOffset = 0;
	private float mLastDownY;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private onSelectListener mSelectListener;

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.BLACK);
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	public void setData(List<String> datas) {
		mDataList = datas;
		mCurrentSelected = 0;
		invalidate();
	}

	public void setSelected(int selected) {
		mCurrentSelected = selected % mDataList.size();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mDataList.size();
		if (count == 0)
			return;
		float itemHeight = getHeight() / 5f;
		float centerY = getHeight() / 2f;
		for (int i = -3; i <= 3; i++) {
			float y = centerY + i * itemHeight + mMoveOffset;
			// Rows shrink and fade with their distance from the centre.
			float scale = Math.max(0f, 1f - Math.abs(y - centerY) / (getHeight() / 2f));
			mPaint.setTextSize(itemHeight * (0.4f + 0.3f * scale));
			mPaint.setAlpha((int) (60 + 195 * scale));
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			String text = mDataList.get(((mCurrentSelected + i) % count + count) % count);
			canvas.drawText(text, getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = mDataList.size();
		if (count == 0)
			return false;
		float itemHeight = getHeight() / 5f;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
				mLastDownY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				mMoveOffset += event.getY() - mLastDownY;
				mLastDownY = event.getY();
				// Dragging down brings the row above to the centre, and up the row below.
				while (mMoveOffset > itemHeight / 2) {
					mCurrentSelected = (mCurrentSelected - 1 + count) % count;
					mMoveOffset -= itemHeight;
				}
				while (mMoveOffset < -itemHeight / 2) {
					mCurrentSelected = (mCurrentSelected + 1) % count;
					mMoveOffset += itemHeight;
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mMoveOffset = 0;
				invalidate();
				if (mSelectListener != null)
					mSelectListener.onSelect(mDataList.get(mCurrentSelected));
				break;
		}
		return true;
	}
}
