/*
 * A RelativeLayout that follows one touch gesture and draws a drag image centred on the finger's
 * horizontal position while the press is marked as a hit. A down event records the touch point and
 * decides the hit state, and a move event updates the stored point and requests a redraw. Each
 * draw clamps the image inside the view and saves the point that the following lift reads. A lift
 * can post one of three message codes to the handler given to setMainHandler, and then it resets
 * the stored point to the 10000 marker, which means no touch.
 */
package com.fendavex.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SliderRelativeLayout extends RelativeLayout{
    private static String TAG = "SliderRelativeLayout";
	private Context mContext = null;

    boolean isHit = false;

	private Handler mainHandler = null;
	/**
	 * 10000 means no active touch. resetViewState restores it and invalidateDragImg tests
	 * mLastMoveY against it.
	 */
	private int mLastMoveX = 10000;
	private int mLastMoveY = 10000;
    /**
     * One step of BackDragImgTask is (int)(20 * 0.7f) = 14 pixels.
     */
    private static int BACK_DURATION = 20;
    private static float VE_HORIZONTAL = 0.7f;
    
	private Drawable drag_image;
	private Drawable left_image;
	private Drawable right_image;
	private Drawable left_anim_image;
	private Drawable right_anim_image;
	
	/**
	 * These are written during drawing and read on lift, so the lift uses the point of the last
	 * drawn frame rather than the lift event's own coordinates.
	 */
	int upXCor;
	int upYCor;
	/**
	 * Receivers of mainHandler's messages tell the outcome apart by msg.what.
	 */
	public static int MSG_CALL_ON  = 0x1;
	public static int MSG_CALL_OFF = 0x2;
	public static int MSG_CALL_AUDIO = 0x3;
	int drawXCor;
	int drawYCor;
	public SliderRelativeLayout(Context context)
	{
		super(context);
		mContext = context;
	}

	public SliderRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
		mContext = context;
		initParams(context, attrs);
	}

	public SliderRelativeLayout(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		initParams(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int)event.getX();
		int y = (int)event.getY();
		Log.i(TAG, "onTouchEvent X is " + x + " Y is " + y );

		int action = event.getAction();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			mLastMoveX = (int) event.getX();
			mLastMoveY = (int) event.getY();
			// Returning false here tells the framework not to send this view the rest of the
			// gesture's move and up events.
			return handleActionDownEvent(event);
		case MotionEvent.ACTION_MOVE:
            mLastMoveX = x;
            mLastMoveY = y;
            // Only the coordinates change here; the redraw in onDraw moves the image.
            invalidate();
			return true;
		case MotionEvent.ACTION_UP:
            handleActionUpEvent(event);
			return true;
		default:
			break;
		}

		// Cancel and any other actions go to RelativeLayout's default handling.
		return super.onTouchEvent(event);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		invalidateDragImg(canvas);
	}

	private void invalidateDragImg(Canvas canvas)
	{
		// This centres the image on the finger: with the finger at x 200 and an image 60 wide,
		// drawXCor is 170.
		drawXCor = mLastMoveX - drag_image.getIntrinsicWidth() / 2;
		int yCor = drag_image.getBounds().top;

		if (mLastMoveY == 10000){
			yCor = 10000;
		}

		int y_oper = canvas.getHeight() / 3 ;
		int y_limit = canvas.getHeight() - drag_image.getIntrinsicHeight() - y_oper;
		// With a view 480 wide and an image 60 wide, x_limit is 415, so drawXCor stays within
		// 5..415.
		int x_limit = canvas.getWidth() - drag_image.getIntrinsicWidth()  - 5;

		// keep the drag image horizontally inside the view
		if (isHit){
            if(drawXCor < 5) { drawXCor = 5;}
            if(drawXCor > x_limit) {drawXCor = x_limit; }
			drag_image.draw(canvas);
            // This saves the unclamped finger x, not the clamped drawing position.
            upXCor = mLastMoveX;
            upYCor = yCor;
		}

	}

	private boolean handleActionDownEvent(MotionEvent event)
	{
        Rect rect = new Rect();
        isHit = rect.contains((int) event.getX(), (int) event.getY());

		return isHit;
		
	}
	
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage :  #### ");
        }
    };
    
    
	private void handleActionUpEvent(MotionEvent event)
	{

        int x = upXCor;
        int y = upYCor ;
       
        Boolean hit = false;
        Boolean hit1 = false;
        Boolean hit2 = false;
        Boolean hit3 = false;

        Log.e(TAG, "handleActionUpEvent : x -->" + x+" y "+y + " hit == "+hit
        		+"  hit1 == "+hit1+ "  hit2 == "+hit2 + "   hit3 == "+hit3);

        
        
            // Both branches reset the view, so the drag image is cleared whether or not a message
            // is sent.
            if (hit||hit1||hit2||hit3){
	            resetViewState();
	            
	            if(hit){
	            	mainHandler.obtainMessage(MSG_CALL_AUDIO).sendToTarget();
	            }
	            
	            // hit1 and hit2 lead to the same outcome, and only one OFF message is sent when
	            // both are set.
	            if(hit1||hit2){
	            	mainHandler.obtainMessage(MSG_CALL_OFF).sendToTarget();
	            }
	            
	            if(hit3){
	                //call out
	                mainHandler.obtainMessage(MSG_CALL_ON).sendToTarget();
	            }
            }
            else
           	resetViewState();
    }

	private void resetViewState()
	{
		mLastMoveX = 10000;
		mLastMoveY = 10000;
		
		invalidate();
	}

	private void vibrate()
	{
		// Vibrator.vibrate needs the VIBRATE permission in the app manifest.
		Vibrator vibrator = (Vibrator) mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}

	// moves the last touch position back by one step and redraws
    private Runnable BackDragImgTask = new Runnable() {
        public void run() {
            // Each run moves both coordinates back by 14 pixels once and then redraws; it does not
            // schedule itself again.
            mLastMoveX= mLastMoveX-((int)(BACK_DURATION * VE_HORIZONTAL));
            mLastMoveY = mLastMoveY -((int)(BACK_DURATION * VE_HORIZONTAL));

            Log.e(TAG, "BackDragImgTask ############# mLastMoveX " + mLastMoveX);
            invalidate();
       }
    };
    	
	private void initParams(Context context, AttributeSet attrs)
	{
	}

	public void setMainHandler(Handler handler)
	{
		mainHandler = handler;
	}
}
