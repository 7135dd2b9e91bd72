package com.calveria.phd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

//module for current chart view
class chartView extends View{
	/**
	 * Plots the current samples (mA) with one sample per pixel, the threshold of this type as a
	 * guideline and samples above it in red. type 0 pressure, 1 vacuum, 2 servo.
	 */
	Paint paint = new Paint();
	int screenWidth = 0;
	int screenHeight = 0;
	/**
	 * the last sample drawn, in mA
	 */
	public int latestCurrent = 0;
	ArrayList<Integer> data;
	int type;
	boolean landscape;
	
	public chartView(Context context, ArrayList<Integer> samples, int _type, boolean _landscape){
		super(context);
		data = samples;
		type = _type;
		landscape = _landscape;
	}
	
	private int dip2px(float dpValue) {
	        final float scale = getResources().getDisplayMetrics().density;
	        return (int) (dpValue * scale + 0.5f);
	}
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right,int bottom){
		super.onLayout(changed, left, top, right, bottom);
		screenWidth = right - left;
		screenHeight = bottom - top;
	}
	
	private void drawGrid(Canvas canvas, float maxValue){
		if(!landscape) return;
		// Maps mA to pixels over 90% of the height, with a line every 100 mA and a label every 500.
		float pixelsPerMilliamp = (float)(screenHeight * 0.9) / maxValue;
		paint.setTextSize(PHDChart.ratio * 16);
		paint.setStrokeWidth(1);
		for(int i = 100; i < maxValue; i += 100){
			int j = (int)(screenHeight - i * pixelsPerMilliamp);
			paint.setColor(i % 500 == 0 ? Color.GRAY : Color.rgb(196, 196, 196));
			canvas.drawLine(0, j, screenWidth, j, paint);
			if(i % 500 == 0){
				canvas.drawText(String.format("%.1fA", i / 1000.0), dip2px(8), j - dip2px(2), paint);
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas){
		int width = (int)(screenWidth * 0.75);
		int space = landscape ? dip2px(40) : dip2px(10);
		// Only the newest samples that fit one a pixel are drawn.
		int start = Math.max(0, data.size() - (width - space));
		int threshold = PHDMain.device.getThreshold(type);
		float maxValue = threshold;
		for(int i = start; i < data.size(); i++){
			if(maxValue < data.get(i)) maxValue = data.get(i);
		}
		// headroom keeps the top sample and the guideline inside the chart
		maxValue = maxValue * 1.1f + 1;
		float pixelsPerMilliamp = (float)(screenHeight * 0.9) / maxValue;
		drawGrid(canvas, maxValue);

		//draw threshold guideline
		int y = (int)(screenHeight - threshold * pixelsPerMilliamp);
		paint.setTextSize(PHDChart.ratio * 16);
		paint.setStrokeWidth(1);
		paint.setColor(Color.rgb(158, 0, 0));
		canvas.drawLine(0, y, screenWidth, y, paint);
		canvas.drawText(String.format("%.2fA", threshold / 1000.0), screenWidth - PHDChart.ratio * 65, y - dip2px(2), paint);

		latestCurrent = 0;
		paint.setStrokeWidth(Math.max(1, (int)(PHDChart.ratio * 3)));
		for(int i = start; i < data.size(); i++){
			int current = data.get(i);
			paint.setColor(current > threshold ? Color.RED : Color.rgb(0, 100, 0));
			if(i > start){
				canvas.drawLine(space, screenHeight - latestCurrent * pixelsPerMilliamp,
						space + 1, screenHeight - current * pixelsPerMilliamp, paint);
			}
			space = space + 1;
			latestCurrent = current;
		}
	}
}
