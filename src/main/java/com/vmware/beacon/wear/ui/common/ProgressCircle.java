/*
 * Draws a filled disc, a thin background ring and a progress arc that runs clockwise from the top,
 * with centered, possibly multi-line text over them. Colors and sizes come from styled attributes
 * at construction. onSizeChanged recomputes the bounds and paints through setupDraw, and onDraw
 * uses them. The text is mText when it is set, or else the progress number.
 */
package com.vmware.beacon.wear.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.vmware.beacon.R;

public class ProgressCircle extends View {

	private int mWidth; 
	private int mHeight;
	
	/**
	 * Defaults used when an attribute is absent; sizes are in pixels.
	 */
	private int mRingWidth = 18;
	private int mRingColor = 0xFFFFFFFF;
	private int mRingBackground = 0xFFC1C1C1;
	private int mCircleColor =0xFF2878FF;
	private int mTextColor = 0xFFFFFFFF;
	private int mTextSize = 18;
	
    private Paint mRingPaint = new Paint();
    private Paint mRingBkgPaint = new Paint();
    private Paint mCirclePaint = new Paint();
    private Paint mTextPaint = new Paint();
    private RectF mCircleBounds = new RectF();
    
    private String mText = null;
    private int mProgress = 0;
    
    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(
        	attrs, R.styleable.ProgressCircle);
        readAttributes(typedArray);
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // keep the view square, using the smaller of the measured sides
        int minDimen = getMeasuredWidth();
        int maxDimen = getMeasuredHeight();
        if (minDimen > maxDimen) {
        	minDimen = maxDimen;
        }
        int measuredDimension = minDimen;

        setMeasuredDimension(measuredDimension, measuredDimension);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        mWidth = w;
        mHeight = h;
        setupDraw();
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // A 360-degree sweep draws the whole oval: filled by the circle paint, then stroked at
        // half the ring width for the background track.
        canvas.drawArc(mCircleBounds, 360, 360, false, mCirclePaint);
        canvas.drawArc(mCircleBounds, 360, 360, false, mRingBkgPaint);
        
        // Integer math, so progress 25 gives 90 degrees and 33 gives 118. Starting at -90 puts the
        // arc's start at the top.
        int nDegree = (mProgress * 360 / 100);
        canvas.drawArc(mCircleBounds, -90, nDegree, false, mRingPaint);

        float xOffset;
        // yOffset moves the baseline so that a line's vertical middle sits on y. The start y lifts
        // the block by half its extra lines: with 3 lines, drawing begins one lineHeight above
        // center.
        float yOffset = (mTextPaint.descent() - mTextPaint.ascent()) / 2 - mTextPaint.descent();
        String text = mText != null ? mText : String.valueOf(mProgress);
        String[] texts = text.split("\n");
        float lineHeight = mTextPaint.descent() - mTextPaint.ascent();
        float y = getHeight() / 2 + yOffset - (texts.length - 1) * lineHeight / 2;
        for (String txtLn : texts) {
        	xOffset = mTextPaint.measureText(txtLn) / 2;
        	canvas.drawText(txtLn, getWidth()/2 - xOffset, y, mTextPaint);
        	y += lineHeight;
        }
    }

    private void readAttributes(TypedArray typedArray) {
    	// Each value keeps its current default when the attribute is not set. The TypedArray is
    	// recycled after reading, so it cannot be used again.
    	mRingWidth = (int)typedArray.getDimension(5, mRingWidth);
    	mRingColor = typedArray.getColor(3, mRingColor);
    	mRingBackground = typedArray.getColor(4, mRingBackground);
    	mTextSize = (int)typedArray.getDimension(2, mTextSize);
    	mTextColor = typedArray.getColor(1, mTextColor);
    	mCircleColor = typedArray.getColor(6, mCircleColor);
    	typedArray.recycle();
    }

    private void setupDraw() {
        // Centers a square in the view and insets it by the ring width so the stroke stays inside.
        // Example: 200x160 with ring 18 gives size 160, left offset 20, and bounds 38,18 to
        // 162,142.
        int size = Math.min(mWidth, mHeight);
        int deltaX = mWidth - size;
        int deltaY = mHeight - size;
        int topOffset = deltaY / 2;
        int bottomOffset = deltaY / 2;
        int leftOffset = deltaX / 2;
        int rightOffset = deltaX / 2;

        mCircleBounds = new RectF(leftOffset + mRingWidth, topOffset + mRingWidth,
        		mWidth - rightOffset - mRingWidth,
        		mHeight - bottomOffset - mRingWidth);
        
        mRingPaint.setColor(mRingColor);
        mRingPaint.setAntiAlias(true);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingWidth);
        
        mRingBkgPaint.setColor(mRingBackground);
        mRingBkgPaint.setAntiAlias(true);
        mRingBkgPaint.setStyle(Paint.Style.STROKE);
        mRingBkgPaint.setStrokeWidth(mRingWidth/2);
        
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);
        
        mTextPaint.setColor(mTextColor);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
    }
    
    /**
     * Only stores the value; it appears on the next draw. The degree math expects 0 to 100.
     */
    public void setProgress(int progress) {
		mProgress = progress;
	}
}
