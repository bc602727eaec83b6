/*
 * Plots a rolling line chart of up to 80 float samples, scaled so the smallest value in the buffer
 * lands at y = 0 and the largest at the measured height. addPulse appends a sample, rescans the
 * buffer for its minimum and maximum, drops the oldest once more than 80 are held, and requests a
 * redraw. onMeasure records the width and height that onDraw and realPoint scale by, so both read
 * 0 until a measure pass has run.
 */
package com.elbemex.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

public class HRSign extends View{
	/**
	 * Buffer capacity and the number of horizontal steps the width is divided into.
	 */
	private final int MAX_HR_COUNT = 80;
	Vector<Float> pointvec = new Vector<Float>();
	
	private int maxX, maxY;
	private float MAXHEARTRATE, MINHEARTRATE;

	public HRSign(Context context) {
		super(context);
	}
	
	public HRSign(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HRSign(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	/**
	 * Refills the buffer with 80 copies of half the current maximum, which gives 80 zeros before
	 * any sample is added. Minimum and maximum keep their old values until the next addPulse.
	 */
	public void reset(){
		pointvec.clear();
		float d = MAXHEARTRATE/2;
		for(int i=0; i<MAX_HR_COUNT; i++) pointvec.add(d);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    setMeasuredDimension(measureWidth(widthMeasureSpec), measureHight(heightMeasureSpec));
	}

	private int measureHight(int measureSpec) {
	    int result = 0;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
	        result = specSize;
	    }
	    
	    this.maxY = result;
	    return result;
	}

	private int measureWidth(int measureSpec) {
	    int result = 0;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
	        result = specSize;
	    }
	    
	    this.maxX = result;
	    return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(pointvec.isEmpty() == false){
			Paint ptL = new Paint();
			ptL.setColor(0xff0b610b);
			ptL.setStrokeWidth(3);
			
			// Draw from the right edge towards the left, one step per sample
			int iXStep= maxX/MAX_HR_COUNT;
			// Index 0, the oldest sample, starts at x = iXStep*MAX_HR_COUNT. A 400 px width gives a
			// step of 5.
			int nx = MAX_HR_COUNT;
			// Each pass joins sample i to i+1 over one step, moving left; with a full buffer, the
			// 79th segment ends at x = iXStep.
			for(int i=0; i<pointvec.size()-1; i++){
				float back = pointvec.get(i);
				float front = pointvec.get(i+1);
				canvas.drawLine(iXStep*nx, realPoint(back), iXStep*(nx-1), realPoint(front), ptL);
				if(--nx < 0) break;
			}
		}
	}
	
	public void addPulse(float pulse){
		pointvec.add(pulse);
		// This runs before the trim below, so the sample about to be dropped still counts toward
		// this frame's minimum and maximum.
		setMaxHR();
		
		if(pointvec.size() > MAX_HR_COUNT)
			pointvec.remove(0);
		
		invalidate();
	}
	
	private void setMaxHR(){
		MAXHEARTRATE = 0; MINHEARTRATE = 10000000000f;
		for(int i=0; i<pointvec.size(); i++){
			float h = pointvec.get(i);
			if(h > MAXHEARTRATE) MAXHEARTRATE = h;
			if(h < MINHEARTRATE) MINHEARTRATE = h;
		}
	}
	
	/**
	 * MINHEARTRATE maps to 0 and MAXHEARTRATE to maxY. With min 60, max 100, y 80 and maxY 200 the
	 * result is 100. When all values are equal they lie at maxY/2.
	 */
	public float realPoint(float y){
		float abs = Math.abs(MAXHEARTRATE) - Math.abs(MINHEARTRATE);
		float dgp = abs == 0 ? 50f : (y - MINHEARTRATE)*100f/abs;
		return (maxY*dgp)/100f;
	}
}
