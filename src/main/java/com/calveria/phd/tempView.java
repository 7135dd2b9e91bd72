/*
 * A custom view that charts two temperature series, labelled FLUID and HEATER, one sample per
 * pixel column. Each series has a horizontal guide line at the device's current value from
 * getTemp(0) or getTemp(2). onLayout records the view size, and onDraw uses it to choose the
 * newest samples that fit, set the vertical scale and draw. drawGrid adds the grid in landscape
 * only. The lists are held by reference, so samples appended elsewhere show up on the next draw.
 */
package com.calveria.phd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;

//module for chart view
class tempView extends View{
	Paint paint = new Paint();
	/**
	 * Samples per pixel column, used to compute maxItems in onDraw.
	 */
	int nubersOfItemPrePix = 1;
	int screenWidth = 0;
	int screenHeight = 0;
	public float latestTemp = 0;
	Context parentContent;
	ArrayList<Float> ftData;
	ArrayList<Float> htData;
	boolean landscape;
	
	public tempView(Context context, ArrayList<Float> f_ftData,
			ArrayList<Float> h_htData, boolean _landscape){
		super(context);
		parentContent = context;
		ftData = f_ftData;
		htData = h_htData;
		landscape = _landscape;
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	private int dip2px(float dpValue) {
	        final float scale = getResources().getDisplayMetrics().density;
	        // Rounds to the nearest pixel: 10dp at density 2 gives (int)20.5 = 20.
	        return (int) (dpValue * scale + 0.5f);
	}
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right,int bottom){
		super.onLayout(changed, left, top, right, bottom);
		// Both sizes stay 0 until the first layout, and onDraw scales by them.
		screenWidth = right - left;
		screenHeight = bottom - top;
	}
	
	/**
	 * Finds the largest value at index start or later in either list, never below 0. The same
	 * start index is applied to htData, although it is derived from the size of ftData.
	 */
	private float getMaxValue(int start){
		float max = 0;
		for(int i = 0; i < ftData.size(); i++){
			if(start <= i&&max < ftData.get(i)) max = ftData.get(i);
		}

		for(int i = 0; i < htData.size(); i++){
			if(start <= i&&max < htData.get(i)) max = htData.get(i);
		}
		return max;
	}
	
	private void drawGrid(Canvas canvas,float maxValue){
		if(!landscape) return;
		float ft = PHDMain.device.getTemp(0);
		float ht = PHDMain.device.getTemp(2);
		// The top 10% of the height is left free. A height of 500 with a maximum of 100 gives 4.5
		// pixels per degree.
		float pixelsPerDegree = (float)(screenHeight * 0.9) / maxValue;

		paint.setTextSize(PHDChart.ratio * 16);
		
		// Lines are drawn every 5 degrees, in a lighter grey at 5, 15, 25 and so on. Labels appear
		// only at multiples of 10 and are skipped within 3 degrees of either guide value, so they
		// don't overlap the guide labels.
		for(int i = 0; i< maxValue; i+=5){
			int j = (int)(screenHeight - i * pixelsPerDegree);
			if(j == 0) j=1;
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(1);
			if(i%10 == 5){
				paint.setColor(Color.rgb(196, 196, 196));
			}
			canvas.drawLine(0, j, screenWidth, j, paint);

        	if(i > 0&&Math.abs(ft - i) > 3 && Math.abs(ht -i) > 3){
        		if(i % 10 == 0){
        			canvas.drawText(Integer.toString(i) + "\u00b0" + "C",
        					dip2px(10) - dip2px(2), j-dip2px(2), paint);
        		}
        	}
        	
		}
	}
	
	@Override
	public void onDraw(Canvas canvas){
		// For example, a width of 800 gives 600. A landscape space of 40dp at density 2 is 80,
		// leaving maxItems = 520, so with 600 samples drawing starts at index 80.
		int width = (int)(screenWidth * 0.75);
		int space = landscape ? dip2px(40) : dip2px(10);
		int maxItems = (width - space) * nubersOfItemPrePix;
		int start = 0;
		float ft = PHDMain.device.getTemp(0);
		float ht = PHDMain.device.getTemp(2);
		int deviceMode = PHDMain.device.getTempRegMode();
		paint.setTextSize(PHDChart.ratio * 16);
		
		if(ftData.size() > maxItems) start = ftData.size() - maxItems;
		float maxValue = getMaxValue(start);
		// If a current device value exceeds every sample, the scale top becomes that value plus 5.
		if(maxValue < ft) maxValue = ft + 5;
		if(maxValue < ht) maxValue = ht + 5;
		float pixelsPerDegree = (float)(screenHeight * 0.9) / maxValue;
		drawGrid(canvas,maxValue);

		//draw ft guidline
		int y = (int)(screenHeight - ft * pixelsPerDegree);
		paint.setColor(Color.rgb(158, 0, 0));
		paint.setStrokeWidth(1);
		canvas.drawLine(0, y, screenWidth, y, paint);
		canvas.drawText(Integer.toString((int)ft) + "\u00b0" + "C",
				dip2px(10) - dip2px(2), y-dip2px(2), paint);
		
		//draw ht guideline
		y = (int)(screenHeight - ht * pixelsPerDegree);
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(1);
		if(PHDMain.device.isHeaterAvailable()){
			canvas.drawLine(0, y, screenWidth, y, paint);
			canvas.drawText(Integer.toString((int)ht) + "\u00b0" + "C",
					dip2px(10) - dip2px(2), y-dip2px(2), paint);
		}

		// A previous value of 0 or less draws no segment, so the first sample only sets the
		// starting point. Each sample moves x one pixel to the right.
		latestTemp = 0;
		for(int i = start; i < ftData.size(); i++){
			float temp = ftData.get(i);
			float y1 = temp * pixelsPerDegree;

			if(temp > ft) paint.setColor(Color.RED);
			else paint.setColor(Color.rgb(158, 0, 0));
			
			//find best line width
			if(PHDChart.ratio > 1) paint.setStrokeWidth((int)(PHDChart.ratio * 3));
			else paint.setStrokeWidth((int)(PHDChart.ratio * 5));
			if(latestTemp > 0){
				canvas.drawLine(space, screenHeight - latestTemp * pixelsPerDegree,
						space + 1, screenHeight - y1, paint);
			}
						
			space = space + 1;
			latestTemp = temp;
		}
		
		//draw heater
		space = landscape ? dip2px(40) : dip2px(10);
		latestTemp = 0;		
		for(int i = start; i < htData.size(); i++){
			float temp = htData.get(i);
			float y1 = temp * pixelsPerDegree;
			
			if(temp > ht) paint.setColor(Color.RED);
			else paint.setColor(Color.BLUE);
			
			//find best line width
			if(PHDChart.ratio > 1) paint.setStrokeWidth((int)(PHDChart.ratio * 2));
			if(latestTemp > 0){
				canvas.drawLine(space, screenHeight - latestTemp * pixelsPerDegree,
						space + 1, screenHeight - y1, paint);
			}
			
			space = space + 1;
			latestTemp = temp;
		}
		
		//draw the legent
		y = screenHeight / 2;
		paint.setStrokeWidth(4);
		paint.setColor(Color.rgb(158, 0, 0));
		canvas.drawLine(screenWidth -  PHDChart.ratio * 90 , y - PHDChart.ratio * 15,
				screenWidth -  PHDChart.ratio * 70, y - PHDChart.ratio * 15, paint);
		if(PHDMain.device.isHeaterAvailable()){
			paint.setColor(Color.BLUE);
			canvas.drawLine(screenWidth -  PHDChart.ratio * 90 , y + PHDChart.ratio * 3,
					screenWidth -  PHDChart.ratio * 70, y + PHDChart.ratio * 3, paint);
		}
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		canvas.drawText("FLUID",
				screenWidth -  PHDChart.ratio * 65,
				y - PHDChart.ratio * 8, paint);
		if(PHDMain.device.isHeaterAvailable()){
			canvas.drawText("HEATER",
					screenWidth -  PHDChart.ratio * 65,
					y + PHDChart.ratio * 8, paint);
		}
		// Mode 1 shows COOLING, any other positive mode shows HEATING, and 0 or less shows
		// nothing.
		if(deviceMode > 0){
			if(deviceMode == 1) canvas.drawText("COOLING",
				screenWidth -  PHDChart.ratio * 70, 20, paint);
			else canvas.drawText("HEATING",
					screenWidth -  PHDChart.ratio * 70, 20, paint);
		}
	}
	
}
