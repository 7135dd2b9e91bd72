/*
 * Shows live charts for up to four device panels, with panel 0 always present and panels 1 to 3
 * only when Dataengine.devicepanel marks them. Portrait stacks the panels in one layout, while
 * landscape puts each on a ViewPager page with a tab header and a sliding cursor bar. onCreate
 * builds the views for the current orientation, then starts a thread whose run posts message 1 to
 * uiHander about once a second; the handler relabels the test buttons, redraws the charts and
 * writes each panel's latest current in amperes. Test buttons send commands through PHDMain.bt and
 * log through PHDMain.mainView, and whether they are shown lives in buttonsstatus, which survives
 * recreation through the saved instance state. In landscape, InitImageView must run before
 * InitViewPager, and listViews must be filled before buttonsShowHide or UpdateTestButtons touch
 * it.
 */
package com.calveria.phd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calveria.phd.io.Dataengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as both the activity and the Runnable of its own refresh thread; run is the thread body
 * started at the end of onCreate.
 */
public class PHDChart extends Activity implements Runnable {

	private ViewPager mPager;//页卡内容
	
	/**
	 * Page n is read back with listViews.get(n) as panel n, and MyOnClickListener, currIndex and
	 * testModeLandscape use the same numbering. A missing vacuum or temperature panel keeps its
	 * place as null, and the pager gets only the pages that are present.
	 */
	private List<View> listViews;
	/**
	 * Captured once in onCreate and read by every orientation branch, by the refresh handler, and
	 * by run on the background thread to decide when to stop.
	 */
	Configuration config;
	
	private ImageView cursor;// 动画图片
	private TextView t1, t2, t3, t4;// 页卡头标
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度

	/**
	 * Set first in onCreate, so a newly created screen replaces the previous one; the portrait
	 * refresh looks up its current labels through it.
	 */
	public static PHDChart m_view;
	/**
	 * Static, so each onCreate overwrites them with the newly built charts; vc, tt and sc are only
	 * assigned when their panel is present, and the handler guards every use of them with the same
	 * devicepanel flag.
	 */
	public static chartView pc, vc, sc;
	public static tempView tt;
	int screenWidth=0;
	/**
	 * Scale factor for text sizes, the screen's width in dp over 400; set in scaleView and read by
	 * the landscape pages in InitViewPager.
	 */
	public static float ratio;
	/**
	 * Whether the test buttons are meant to be shown; toggled by the test-mode button or the
	 * cancel dialog, saved under the key buttonstatus and reapplied after recreation.
	 */
	boolean buttonsstatus=false;
    @Override
    protected void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("buttonstatus", buttonsstatus);
    }
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
    	 super.onRestoreInstanceState(savedInstanceState);
    	 // onCreate has already laid out the buttons with the default false, so the restored value
    	 // must be applied again here.
    	 buttonsstatus =savedInstanceState.getBoolean("buttonstatus");
    	 buttonsShowHide(buttonsstatus);
    }
	@Override
	protected void onStop() {
		super.onStop();
		// Runs each time the screen leaves view, including before a rotation recreates the
		// activity.
		PHDMain.errorCount=3;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// m_view is set before anything else so the handler created below and outside code see
		// this instance.
		m_view = this;
		super.onCreate(savedInstanceState);
		config = this.getResources().getConfiguration();
		// Landscape picks its layout by device model: models from 13 up except 50, and also 10 and
		// 12, use the 10 layout; 11 and 50 use the 567 layout; 9 uses its own.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			if (PHDMain.device.getModel()>=13 && PHDMain.device.getModel()!=50){
				setContentView(R.layout.chart_landscape10);
			}else if (PHDMain.device.getModel()==12 || PHDMain.device.getModel()==10){
				setContentView(R.layout.chart_landscape10);
			}else if (PHDMain.device.getModel()==11 || PHDMain.device.getModel()==50){
				setContentView(R.layout.chart_landscape567);
			}else if (PHDMain.device.getModel()==9){
				setContentView(R.layout.chart_landscape9);
			}
			// The order matters: InitImageView sets offset and bmpW, which the page-change
			// listener built in InitViewPager reads when it is constructed, and InitViewPager
			// fills listViews, which UpdateTestButtons and the lines below need.
			InitTextView();
			InitImageView();
			InitViewPager();
			
			UpdateTestButtons();
			// Every page's test buttons start hidden here, and buttonsShowHide below then sets
			// them to match buttonsstatus; panel 3's page holds three servo buttons instead of
			// one.
			listViews.get(0).findViewById(R.id.testpresure).setVisibility(View.INVISIBLE);
			if (Dataengine.devicepanel[1]){
				listViews.get(1).findViewById(R.id.testpresure).setVisibility(View.INVISIBLE);
			}
			if (Dataengine.devicepanel[2]){
				listViews.get(2).findViewById(R.id.testpresure).setVisibility(View.INVISIBLE);
			}
			if (Dataengine.devicepanel[3]){
				listViews.get(3).findViewById(R.id.testservo1).setVisibility(View.INVISIBLE);
				listViews.get(3).findViewById(R.id.testservo2).setVisibility(View.INVISIBLE);
				listViews.get(3).findViewById(R.id.testservo3).setVisibility(View.INVISIBLE);
			}
			((TextView)findViewById(R.id.text1)).setTextColor(Color.rgb(255,0,0));

		}else{
			// Portrait stacks every panel in one layout and adds each chart view into its
			// container; a missing servo panel hides its whole container, while missing vacuum or
			// temperature panels leave theirs as laid out.
			setContentView(R.layout.chart);
			RelativeLayout ll = (RelativeLayout) findViewById(R.id.pcv);
			pc = new chartView(ll.getContext(), PHDMain.device.pc, 0, false);
			ll.addView(pc);
			if (Dataengine.devicepanel[1]){
				RelativeLayout ll2 = (RelativeLayout) findViewById(R.id.vcv);
				vc = new chartView(ll2.getContext(), PHDMain.device.vc, 1, false);
				ll2.addView(vc);
			}
			if (Dataengine.devicepanel[2]){
				RelativeLayout ll3 = (RelativeLayout) findViewById(R.id.temp);
				tt = new tempView(ll3.getContext(), PHDMain.device.ft,PHDMain.device.ht, false);
				ll3.addView(tt);
			}
			if (Dataengine.devicepanel[3]){
				RelativeLayout ll4 = (RelativeLayout) findViewById(R.id.scv);
				sc = new chartView(ll4.getContext(), PHDMain.device.sc, 2, false);
				ll4.addView(sc);
			}else{
				findViewById(R.id.container4).setVisibility(View.INVISIBLE);
			}
		}
		// Applies the stored button state, then relabels the buttons; UpdateTestButtons can show
		// the buttons again if the device reports a running test.
		buttonsShowHide(buttonsstatus);
		UpdateTestButtons();
		// Header texts come from the intent extras modelName, status and serverstatus.
		Bundle bundle = this.getIntent().getExtras();
		TextView modelnamehead = (TextView) this.findViewById(R.id.modelname);
		modelnamehead.setText(bundle.getString("modelName"));
		TextView btstath = (TextView) this.findViewById(R.id.btstatus);
		btstath.setText(bundle.getString("status"));
		TextView serverstath = (TextView) this.findViewById(R.id.serverstatus);
		serverstath.setText(bundle.getString("serverstatus"));
		// scaleView runs after the content is set because it resizes views found in that layout.
		scaleView();
		// Created on the UI thread, so its messages run there; message 1 is the periodic refresh,
		// and 2 to 5 replace the Bluetooth status text. Being public and static, it can be reached
		// from outside the instance, and each onCreate replaces it.
		uiHander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
							// The whole refresh sits in one try block, so an exception prints its
							// trace and skips the rest of this tick; the next tick tries again.
							try{
							UpdateTestButtons();
							pc.invalidate();
							if (Dataengine.devicepanel[1]){
								vc.invalidate();
							}
							if (Dataengine.devicepanel[3]){
								sc.invalidate();
							}
							if (Dataengine.devicepanel[2]){
								tt.invalidate();
							}
							String s;
							if (config.orientation != Configuration.ORIENTATION_LANDSCAPE){
								// The temperature warning shows when getTemp(1) is zero, or
								// getTemp(3) is zero while a heater is available; in portrait it
								// is forced hidden when there is no temperature panel.
								if ((PHDMain.device.getTemp(3) == 0 && PHDMain.device.isHeaterAvailable()) || PHDMain.device.getTemp(1) == 0) {
									if (Dataengine.devicepanel[2]){
										findViewById(R.id.temperror).setVisibility(View.VISIBLE);
									}else{
										findViewById(R.id.temperror).setVisibility(View.INVISIBLE);
									}
								}else{
									findViewById(R.id.temperror).setVisibility(View.INVISIBLE);
								}
								// latestCurrent is divided by 1000 and shown with two decimals and
								// an A suffix; for example 1234 gives 1.23A and 50 gives 0.05A.
								s = String.format("%.2f",((float) pc.latestCurrent / 1000.0)) + "A";
								TextView pm = (TextView) m_view.findViewById(R.id.pc);
								pm.setText(s);
								if (Dataengine.devicepanel[1]){
									s = String.format("%.2f",((float) vc.latestCurrent / 1000.0)) + "A";
									TextView vm = (TextView) m_view.findViewById(R.id.vc);
									vm.setText(s);
								}
								if (Dataengine.devicepanel[3]){
									s = String.format("%.2f",((float) sc.latestCurrent / 1000.0)) + "A";
									TextView sm = (TextView) m_view.findViewById(R.id.sc);
									sm.setText(s);
								}
							}else{
								// Landscape writes the same values into each page's current label;
								// the temperature page's label was hidden in InitViewPager, so it
								// gets none.
								if (((PHDMain.device.getTemp(3) == 0 && PHDMain.device.isHeaterAvailable()) || PHDMain.device.getTemp(1) == 0)) {
									if (Dataengine.devicepanel[2]){
										listViews.get(2).findViewById(R.id.temperror).setVisibility(View.VISIBLE);
									}
								}else{
									if (Dataengine.devicepanel[2]){
										listViews.get(2).findViewById(R.id.temperror).setVisibility(View.INVISIBLE);
									}
								}
								s = String.format("%.2f",((float) pc.latestCurrent / 1000.0)) + "A";
								TextView pm = (TextView) listViews.get(0).findViewById(R.id.current);
								pm.setText(s);
								if (Dataengine.devicepanel[1]){
									s = String.format("%.2f",((float) vc.latestCurrent / 1000.0)) + "A";
									TextView vm = (TextView) listViews.get(1).findViewById(R.id.current);
									vm.setText(s);
								}
								if (Dataengine.devicepanel[3]){
									s = String.format("%.2f",((float) sc.latestCurrent / 1000.0)) + "A";
									TextView sm = (TextView) listViews.get(3).findViewById(R.id.current);
									sm.setText(s);
								}
							}}catch (Exception e){
								e.printStackTrace();
							}
						break;
					// Messages 2 to 5 only replace the status text with fixed strings; any other
					// what value is ignored.
					case 2:
						TextView btstath = (TextView) findViewById(R.id.btstatus);
						btstath.setText("BT lost");
						break;
					case 3:
						TextView btstath1 = (TextView) findViewById(R.id.btstatus);
						btstath1.setText("Found Device...");
						break;

					case 4:
						TextView btstath2 = (TextView) findViewById(R.id.btstatus);
						btstath2.setText("BT Connected");
						break;
					case 5:
						TextView btstath3 = (TextView) findViewById(R.id.btstatus);
						btstath3.setText("Search...");
						break;
					default:
						break;
				}

			}
		};

		// The refresh thread starts last, after uiHander exists, because its first step is to post
		// to it.
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		// The orientation seen at start is kept. The loop ends when config reports a different
		// one or the screen is finishing. Because the refresh is posted before the check, one
		// more tick goes out after either.
		int startOrientation=config.orientation;
		while (true){
			// obtainMessage with what 1 takes a pooled message; the handler reads none of the
			// other arguments 0, -1 and null.
			uiHander.obtainMessage(1, 0, -1, null).sendToTarget();
			// stop refreshing once the orientation has changed or the screen is left
			if (startOrientation!=config.orientation || isFinishing()){
				return;
			}
			// An interrupted sleep prints the trace and the loop goes on without waiting, so the
			// next tick comes right away.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Converts dp to pixels with the screen density, adding 0.5 before truncating so positive
	 * values round to nearest; at density 1.5, 7 dp gives 10.5 plus 0.5, so 11 pixels.
	 */
	private int dip2px(float dpValue) {
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * The inverse of dip2px, rounding the same way; at density 1.5, 100 pixels gives 66.67 plus
	 * 0.5, so 67 dp.
	 */
	private int px2dip(float pxValue) {
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int) (pxValue / scale + 0.5f);
	}
	/**
	 * Sizes text by ratio in both orientations and, in portrait, splits the free height evenly
	 * among the present panels.
	 */
	private void scaleView(){
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int c4txtheight=20;
		// screenHeight leaves 20 dp off the display height for the text row at the bottom.
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight()-dip2px(c4txtheight);
		int referenceWidth=400;
		// ratio compares the width in dp to a 400 dp reference; a 360 dp wide screen gives 0.9, so
		// a 12 sp title becomes 10.8 sp.
		ratio = this.getResources().getConfiguration().screenWidthDp/(float)referenceWidth;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			int halfScreenWidth=screenWidth/2;
			((TextView)findViewById(R.id.titlestatus)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*ratio);
			((TextView)findViewById(R.id.text1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12*ratio);
			if (Dataengine.devicepanel[1]){
				((TextView)findViewById(R.id.text2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12*ratio);
			}
			if (Dataengine.devicepanel[2]){
				((TextView)findViewById(R.id.text3)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12*ratio);
			}
			if (Dataengine.devicepanel[3]){
				((TextView)findViewById(R.id.text4)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12*ratio);
			}
		}else{
			// panels counts the shown panels, from 1 to 4, since panel 0 is always present.
			int panels=4;
			if (!Dataengine.devicepanel[1]){
				panels--;
			}
			if (!Dataengine.devicepanel[2]){
				panels--;
			}
			if (!Dataengine.devicepanel[3]){
				panels--;
			}
			// 30 dp is taken off, 94 percent of the rest is kept, 16 dp more is removed, the
			// result is split among the panels and 7 dp taken from each share. At density 2 with a
			// 1600 pixel display: screenHeight is 1560, then 1500, 1410, 1378, divided by 4 gives
			// 344, minus 14 gives 330 pixels.
			int servoheight = (int) ((((float)screenHeight-dip2px(30))*0.94 -dip2px(16))/(float)panels)-dip2px(7);
			// Only containers of present panels get the new height; container 1, for panel 0,
			// always does.
			ViewGroup.LayoutParams container1=findViewById(R.id.container1).getLayoutParams();
			container1.height=servoheight;
			findViewById(R.id.container1).setLayoutParams(container1);
			if (Dataengine.devicepanel[1]){
				ViewGroup.LayoutParams container2=findViewById(R.id.container2).getLayoutParams();
				container2.height=servoheight;
				findViewById(R.id.container2).setLayoutParams(container2);
			}
			if (Dataengine.devicepanel[2]){
				ViewGroup.LayoutParams container3=findViewById(R.id.container3).getLayoutParams();
				container3.height=servoheight;
				findViewById(R.id.container3).setLayoutParams(container3);
			}
			if (Dataengine.devicepanel[3]){
				ViewGroup.LayoutParams container4 = findViewById(R.id.container4).getLayoutParams();
				container4.height=servoheight;
				findViewById(R.id.container4).setLayoutParams(container4);
			}
			
			((TextView)findViewById(R.id.sectionTitle)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12*ratio);
			((TextView)findViewById(R.id.sectionTitle2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12*ratio);
			((TextView)findViewById(R.id.sectionTitle3)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12*ratio);
			((TextView)findViewById(R.id.sectionTitle1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12*ratio);
			((TextView)findViewById(R.id.titlestatus)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
			((Button)findViewById(R.id.testvacuummode)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
			((Button)findViewById(R.id.testpresure)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
			((Button)findViewById(R.id.testheatermode)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
			((Button)findViewById(R.id.testservo2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
			((Button)findViewById(R.id.testservo3)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);

			
		}
		
	}
	/**
	 * 初始化动画
	 */
	private void InitImageView() {
		// pageCount counts visible pages, 1 to 4, the same way scaleView counts panels.
		DisplayMetrics dm= new DisplayMetrics();
		// Reads the display width in pixels, which is split into one slot per tab below.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int pageCount=4;
		if (!Dataengine.devicepanel[1]){
			pageCount--;
		}
		if (!Dataengine.devicepanel[2]){
			pageCount--;
		}
		if (!Dataengine.devicepanel[3]){
			pageCount--;
		}
		cursor = (ImageView) findViewById(R.id.cursor);
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.bar).getWidth();// 获取图片宽度
		// offset centers the bar within the first tab's slot: with 1280 pixels, 4 tabs and a 100
		// pixel bar, each slot is 320 and offset is 110; with 3 tabs, 1280/3 is 426 by integer
		// division and offset is 163.
		offset = (dm.widthPixels/pageCount - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		// The bar is drawn through an image matrix moved right by offset, which is its starting
		// place under the first tab.
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置

	}

	/**
	 * 初始化头标
	 */
	private void InitTextView() {
		// Each header switches the pager to its own panel; t1 is always wired, and t2, t3 and t4
		// only when their panel is present.
		t1 = (TextView) findViewById(R.id.text1);
		t1.setOnClickListener(new MyOnClickListener(0));
		t2 = (TextView) findViewById(R.id.text2);
		if (Dataengine.devicepanel[1]){
			t2.setOnClickListener(new MyOnClickListener(1));
		}
		if (Dataengine.devicepanel[2]){
			t3 = (TextView) findViewById(R.id.text3);
			t3.setOnClickListener(new MyOnClickListener(2));
		}
		if (Dataengine.devicepanel[3]){
			t4 = (TextView) findViewById(R.id.text4);
			t4.setOnClickListener(new MyOnClickListener(3));
		}
	}

	/**
	 * 初始化ViewPager
	 */
	private void InitViewPager() {
        mPager = (ViewPager) findViewById(R.id.vPager);
		// Pages are built only when listViews is still null, which on a new instance is always
		// true for the first call; a later call on the same instance takes the else branch and
		// takes the chart references from the existing pages.
		if (listViews == null) {
            listViews = new ArrayList<View>();
			LayoutInflater mLi = getLayoutInflater();
			// Inflated with no parent, so the pager becomes each page's parent when the adapter
			// adds it.
			View v1 = mLi.inflate(R.layout.chart_landscape_subview, null);
			listViews.add(v1);
			if (Dataengine.devicepanel[1]){
				View v2 = mLi.inflate(R.layout.chart_landscape_subview, null);
				listViews.add(v2);
			}else{
				// The null keeps slot 1 so the temperature page still lands at index 2.
				listViews.add(null);
			}
			// Each chart goes into its page's container with id view; landscape passes true as the
			// last constructor argument where portrait passes false.
			RelativeLayout ll = (RelativeLayout) listViews.get(0).findViewById(R.id.view);
			pc = new chartView(listViews.get(0).getContext(), PHDMain.device.pc, 0, true);
			ll.addView(pc);
			((Button)listViews.get(0).findViewById(R.id.testpresure)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
			if (Dataengine.devicepanel[1]){
				RelativeLayout ll2 = (RelativeLayout) listViews.get(1).findViewById(R.id.view);
				vc = new chartView(listViews.get(1).getContext(), PHDMain.device.vc, 1, true);
				ll2.addView(vc);
				((Button)listViews.get(1).findViewById(R.id.testpresure)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
			}
			
			if (Dataengine.devicepanel[2]){
				View v3 = mLi.inflate(R.layout.chart_landscape_subview, null);
				listViews.add(v3);
				RelativeLayout ll3 = (RelativeLayout) listViews.get(2).findViewById(R.id.view);
				((TextView) listViews.get(2).findViewById(R.id.sectionTitle)).setText("Temperature");
				tt = new tempView(listViews.get(2).getContext(), PHDMain.device.ft,PHDMain.device.ht, true);
				ll3.addView(tt);
				// The temperature page shows no current reading, so its current label is hidden
				// and the refresh never fills it.
				listViews.get(2).findViewById(R.id.current).setVisibility(View.INVISIBLE);
				((Button)listViews.get(2).findViewById(R.id.testpresure)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
			}else{
				listViews.add(null);
			}

			// When panel 3 is absent no null is added, since this file reads slot 3 only under
			// devicepanel[3].
			if (Dataengine.devicepanel[3]){
				// The servo page uses its own layout, which holds the three servo buttons.
				View v4 = mLi.inflate(R.layout.chart_landscape_servo_subview, null);
				listViews.add(v4);
				RelativeLayout ll4 = (RelativeLayout) listViews.get(3).findViewById(R.id.view);
				sc = new chartView(listViews.get(3).getContext(), PHDMain.device.sc, 2, true);
				ll4.addView(sc);
				((Button)listViews.get(3).findViewById(R.id.testservo1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
				((Button)listViews.get(3).findViewById(R.id.testservo2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
				((Button)listViews.get(3).findViewById(R.id.testservo3)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10*ratio);
			}
			// The pager gets a copy without nulls, so pager positions count only present pages
			// while listViews keeps panel numbering; with panel 1 missing, listViews is [p0, null,
			// p2, p3] and the pager sees [p0, p2, p3].
			List<View> pages = new ArrayList<View>(listViews);
			pages.removeAll(Collections.singleton(null));
			mPager.setAdapter(new MyPagerAdapter(pages));
			mPager.setCurrentItem(0);
			// The listener is constructed here and fixes its step sizes from offset and bmpW at
			// this moment.
			mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		}else{
			pc = (chartView) ((RelativeLayout) listViews.get(0).findViewById(R.id.view)).getRootView();
			if (Dataengine.devicepanel[1]){
				vc = (chartView) ((RelativeLayout) listViews.get(1).findViewById(R.id.view)).getRootView();
			}
			if (Dataengine.devicepanel[2]){
				tt = (tempView) ((RelativeLayout) listViews.get(2).findViewById(R.id.view)).getRootView();
			}
			if (Dataengine.devicepanel[3]){
				sc = (chartView) ((RelativeLayout) listViews.get(3).findViewById(R.id.view)).getRootView();
			}
		}
	}
	
	/**
	 * ViewPager适配器
	 */
	public class MyPagerAdapter extends PagerAdapter {
		/**
		 * Read by the click and page-change listeners to convert between pager positions and panel
		 * numbers.
		 */
		public List<View> mListViews;

		/**
		 * Keeps the given list itself rather than a copy.
		 */
		public MyPagerAdapter(List<View> mListViews) {
			// Keeps the caller's list itself, so later changes to that list change the pages.
			this.mListViews = mListViews;
		}

		/**
		 * Removes the page view at that position from the pager; the list still holds it, so
		 * instantiateItem can add it again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Adds the page at child index 0 and returns the view itself as the key, which
		 * isViewFromObject then matches by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No adapter state is saved, so restoreState has nothing to read.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Panel number of the header, not a pager position.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Maps the panel to its pager position by finding its page in the adapter's list; with
			// panel 1 missing, the third header (panel 2) finds p2 at position 1.
			mPager.setCurrentItem(((MyPagerAdapter) mPager.getAdapter()).mListViews.indexOf(listViews.get(index)));
		}
	};
	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * one is the width of a tab slot, twice offset plus the bar width, which is 320 in the
		 * 1280 pixel, 4 tab example; two and three are the distances to the third and fourth
		 * slots. All three are fixed when the listener is constructed.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量
		int three = one * 3;// 页卡1 -> 页卡4 偏移量

		@Override
		public void onPageSelected(int position) {
			// from here on position is the page's panel
			position = listViews.indexOf(((MyPagerAdapter) mPager.getAdapter()).mListViews.get(position));
			((TextView) findViewById(R.id.text1)).setTextColor(Color.rgb(0,0,0));
			// All present headers go back to black here, and the case below turns the selected one
			// red.
			if (Dataengine.devicepanel[1]){
				((TextView) findViewById(R.id.text2)).setTextColor(Color.rgb(0,0,0));
			}
			if (Dataengine.devicepanel[2]){
				((TextView) findViewById(R.id.text3)).setTextColor(Color.rgb(0,0,0));
			}
			if (Dataengine.devicepanel[3]){
				((TextView) findViewById(R.id.text4)).setTextColor(Color.rgb(0,0,0));
			}
			Animation animation = null;
			// Each case slides the bar from the slot of currIndex to the slot of the new panel,
			// using one, two and three as multiples of the slot width; the case for panel 0 moves
			// it back to 0.
			switch (position) {
				case 0:
					((TextView) findViewById(R.id.text1)).setTextColor(Color.rgb(255,0,0));
					if (currIndex == 1) {
						animation = new TranslateAnimation(one, 0, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two, 0, 0, 0);
					}else if (currIndex == 3) {
						animation = new TranslateAnimation(three, 0, 0, 0);
					}
					break;
				case 1:
					((TextView) findViewById(R.id.text2)).setTextColor(Color.rgb(255,0,0));
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, one, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two, one, 0, 0);
					}else if (currIndex == 3) {
						animation = new TranslateAnimation(three, one, 0, 0);
					}
					break;
				case 2:
					((TextView) findViewById(R.id.text3)).setTextColor(Color.rgb(255,0,0));
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, two, 0, 0);
					} else if (currIndex == 1) {
						animation = new TranslateAnimation(one, two, 0, 0);
					}else if (currIndex == 3) {
						animation = new TranslateAnimation(three, two, 0, 0);
					}
					break;
				case 3:
					((TextView) findViewById(R.id.text4)).setTextColor(Color.rgb(255,0,0));
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, three, 0, 0);
					} else if (currIndex == 1) {
						animation = new TranslateAnimation(one, three, 0, 0);
					}else if (currIndex == 2) {
						animation = new TranslateAnimation(two, three, 0, 0);
					}
					break;
			}
			// currIndex now holds the panel number of the shown page, which testModeLandscape
			// reads to choose its command.
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
	}

	/**
	 * The shown panel picks the test slot, 0 to 2, and the device's test mode for that slot
	 * decides between that slot's command and TE[00]. Each branch logs its matching string through
	 * PHDMain.mainView before writing. Panel 3 falls to default and sends nothing.
	 */
	public void testModeLandscape(View v) {
		switch (currIndex){
			case 0:
				if (!PHDMain.device.getTestMode(0)) {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testPressure),0);
					PHDMain.bt.write("TE[01]".getBytes());
				} else {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testPressureCanceled),0);
					PHDMain.bt.write("TE[00]".getBytes());
				}
				break;
			case 1:
				if (!PHDMain.device.getTestMode(1)) {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testVacuum),0);
					PHDMain.bt.write("TE[11]".getBytes());
				} else {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testVacuumCanceled),0);
					PHDMain.bt.write("TE[00]".getBytes());
				}
				break;
			case 2:
				if (!PHDMain.device.getTestMode(2)) {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testHeater),0);
					PHDMain.bt.write("TE[21]".getBytes());
				} else {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testHeaterCanceled),0);
					PHDMain.bt.write("TE[00]".getBytes());
				}
				break;
			default:
		}
	}
	/**
	 * Shows the test buttons at 35 dp tall or collapses them to height 0 and hides them, so hidden
	 * buttons take no space; at density 2, shown buttons are 70 pixels tall.
	 */
	public void buttonsShowHide(boolean dostat){
		int shiftbuttonheight=0;
		if (dostat){
			shiftbuttonheight=dip2px(35);
		}
		// Portrait touches all six buttons whatever panels are present; landscape only touches
		// buttons on present pages.
		if (config.orientation != Configuration.ORIENTATION_LANDSCAPE){
			ViewGroup.LayoutParams testpresure = findViewById(R.id.testpresure).getLayoutParams();
			testpresure.height=shiftbuttonheight;
			findViewById(R.id.testpresure).setLayoutParams(testpresure);
			ViewGroup.LayoutParams vacuum = findViewById(R.id.testvacuummode).getLayoutParams();
			vacuum.height=shiftbuttonheight;
			findViewById(R.id.testvacuummode).setLayoutParams(vacuum);
			ViewGroup.LayoutParams heater = findViewById(R.id.testheatermode).getLayoutParams();
			heater.height=shiftbuttonheight;
			findViewById(R.id.testheatermode).setLayoutParams(heater);
			ViewGroup.LayoutParams servo1 = findViewById(R.id.testservo1).getLayoutParams();
			servo1.height=shiftbuttonheight;
			findViewById(R.id.testservo1).setLayoutParams(servo1);
			ViewGroup.LayoutParams servo2 = findViewById(R.id.testservo2).getLayoutParams();
			servo2.height=shiftbuttonheight;
			findViewById(R.id.testservo2).setLayoutParams(servo2);
			ViewGroup.LayoutParams servo3 = findViewById(R.id.testservo3).getLayoutParams();
			servo3.height=shiftbuttonheight;
			findViewById(R.id.testservo3).setLayoutParams(servo3);
			findViewById(R.id.testpresure).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.testvacuummode).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.testheatermode).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.testservo1).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.testservo2).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.testservo3).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
		}else{
			// On landscape pages the pump, vacuum and heater buttons share the id testpresure, one
			// per page, so each is found inside its own page.
			ViewGroup.LayoutParams testpresure = listViews.get(0).findViewById(R.id.testpresure).getLayoutParams();
			testpresure.height=shiftbuttonheight;
			listViews.get(0).findViewById(R.id.testpresure).setLayoutParams(testpresure);
			if (Dataengine.devicepanel[1]){
				ViewGroup.LayoutParams vacuum = listViews.get(1).findViewById(R.id.testpresure).getLayoutParams();
				vacuum.height=shiftbuttonheight;
				listViews.get(1).findViewById(R.id.testpresure).setLayoutParams(vacuum);
			}
			if (Dataengine.devicepanel[2]){
				ViewGroup.LayoutParams heater = listViews.get(2).findViewById(R.id.testpresure).getLayoutParams();
				heater.height=shiftbuttonheight;
				listViews.get(2).findViewById(R.id.testpresure).setLayoutParams(heater);
			}
			if (Dataengine.devicepanel[3]){
				ViewGroup.LayoutParams servo1 = listViews.get(3).findViewById(R.id.testservo1).getLayoutParams();
				servo1.height=shiftbuttonheight;
				listViews.get(3).findViewById(R.id.testservo1).setLayoutParams(servo1);
				ViewGroup.LayoutParams servo2 = listViews.get(3).findViewById(R.id.testservo2).getLayoutParams();
				servo2.height=shiftbuttonheight;
				listViews.get(3).findViewById(R.id.testservo2).setLayoutParams(servo2);
				ViewGroup.LayoutParams servo3 = listViews.get(3).findViewById(R.id.testservo3).getLayoutParams();
				servo3.height=shiftbuttonheight;
				listViews.get(3).findViewById(R.id.testservo3).setLayoutParams(servo3);
			}
			listViews.get(0).findViewById(R.id.testpresure).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
			if (Dataengine.devicepanel[1]){
				listViews.get(1).findViewById(R.id.testpresure).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
			}
			if (Dataengine.devicepanel[2]){
				listViews.get(2).findViewById(R.id.testpresure).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
			}
			if (Dataengine.devicepanel[3]){
				listViews.get(3).findViewById(R.id.testservo1).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
				listViews.get(3).findViewById(R.id.testservo2).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
				listViews.get(3).findViewById(R.id.testservo3).setVisibility(dostat?View.VISIBLE:View.INVISIBLE);
			}
		}
	}
	/**
	 * Relabels each button from the device's test mode for slots 0 to 5: OFF or CLOSE while a test
	 * runs, ON or OPEN otherwise. Any running test also forces the buttons visible, but nothing
	 * here hides them, and buttonsstatus itself is left unchanged.
	 */
	public void UpdateTestButtons(){
		// The model picks the label: models up to 10 read Heater and higher ones Fan, so model 10
		// shows Heater ON and model 11 shows Fan ON.
		int heaterfanmodel=PHDMain.device.getModel();
		if (config.orientation != Configuration.ORIENTATION_LANDSCAPE){
			if (PHDMain.device.getTestMode(0)){
				buttonsShowHide(true);
				((TextView)findViewById(R.id.testpresure)).setText("Pumps OFF");
			}else{
				((TextView)findViewById(R.id.testpresure)).setText("Pumps ON");
			}
			if (Dataengine.devicepanel[1]){
				if (PHDMain.device.getTestMode(1)){
					buttonsShowHide(true);
					((TextView)findViewById(R.id.testvacuummode)).setText("Vacuum OFF");
				}else{
					((TextView)findViewById(R.id.testvacuummode)).setText("Vacuum ON");
				}
			}
			if (Dataengine.devicepanel[2]){
				if (PHDMain.device.getTestMode(2)){
					buttonsShowHide(true);
					((TextView)findViewById(R.id.testheatermode)).setText((heaterfanmodel<=10?"Heater ":"Fan ")+"OFF");
				}else{
					((TextView)findViewById(R.id.testheatermode)).setText((heaterfanmodel<=10?"Heater ":"Fan ")+"ON");
				}
			}
			if (Dataengine.devicepanel[3]){
				if (PHDMain.device.getTestMode(3)){
					buttonsShowHide(true);
					((TextView)findViewById(R.id.testservo1)).setText("Servo 1 CLOSE");
				}else{
					((TextView)findViewById(R.id.testservo1)).setText("Servo 1 OPEN");
				}
				if (PHDMain.device.getTestMode(4)){
					buttonsShowHide(true);
					((TextView)findViewById(R.id.testservo2)).setText("Servo 2 CLOSE");
				}else{
					((TextView)findViewById(R.id.testservo2)).setText("Servo 2 OPEN");
				}
				if (PHDMain.device.getTestMode(5)){
					buttonsShowHide(true);
					((TextView)findViewById(R.id.testservo3)).setText("Servo 3 CLOSE");
					}else{
					((TextView)findViewById(R.id.testservo3)).setText("Servo 3 OPEN");
				}
			}
		}else{
			if (PHDMain.device.getTestMode(0)){
				buttonsShowHide(true);
				((TextView)listViews.get(0).findViewById(R.id.testpresure)).setText("Pumps OFF");
			}else{
				((TextView)listViews.get(0).findViewById(R.id.testpresure)).setText("Pumps ON");
			}
			if (Dataengine.devicepanel[1]){
				if (PHDMain.device.getTestMode(1)){
					buttonsShowHide(true);
					((TextView)listViews.get(1).findViewById(R.id.testpresure)).setText("Vacuum OFF");
				}else{
					((TextView)listViews.get(1).findViewById(R.id.testpresure)).setText("Vacuum ON");
				}
			}
			if (Dataengine.devicepanel[2]){
				if (PHDMain.device.getTestMode(2)){
					buttonsShowHide(true);
					((TextView)listViews.get(2).findViewById(R.id.testpresure)).setText((heaterfanmodel<=10?"Heater ":"Fan ")+"OFF");
				}else{
					((TextView)listViews.get(2).findViewById(R.id.testpresure)).setText((heaterfanmodel<=10?"Heater ":"Fan ")+"ON");
				}
			}
			if (Dataengine.devicepanel[3]){
				if (PHDMain.device.getTestMode(3)){
					buttonsShowHide(true);
					((TextView)listViews.get(3).findViewById(R.id.testservo1)).setText("Servo 1 CLOSE");
				}else{
					((TextView)listViews.get(3).findViewById(R.id.testservo1)).setText("Servo 1 OPEN");
				}
				if (PHDMain.device.getTestMode(4)){
					buttonsShowHide(true);
					((TextView)listViews.get(3).findViewById(R.id.testservo2)).setText("Servo 2 CLOSE");
				}else{
					((TextView)listViews.get(3).findViewById(R.id.testservo2)).setText("Servo 2 OPEN");
				}
				if (PHDMain.device.getTestMode(5)){
					buttonsShowHide(true);
					((TextView)listViews.get(3).findViewById(R.id.testservo3)).setText("Servo 3 CLOSE");
					}else{
					((TextView)listViews.get(3).findViewById(R.id.testservo3)).setText("Servo 3 OPEN");
				}
			}
		}
	}
	/**
	 * Yes writes STOP to the device and then toggles the test buttons the same way the test-mode
	 * button does; No only closes the dialog.
	 */
	DialogInterface.OnClickListener dialogCancelProgress = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					PHDMain.bt.write("STOP".getBytes());
					buttonsstatus=true;
					// The new state is the opposite of what is shown: a visible pump button means
					// hide, anything else means show.
					if (findViewById(R.id.testpresure).getVisibility()==View.VISIBLE){
						buttonsstatus=false;
					}
					buttonsShowHide(buttonsstatus);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				default:
					break;
			}
		}
	};

	static public Handler uiHander;
	static public Thread t;
	/**
	 * Handles the portrait test buttons by view id. The test-mode button toggles the button row,
	 * but while getRunningStatus is nonzero it asks first and leaves the toggle to the dialog's
	 * Yes. Each other button maps to test slot 0 to 5 and sends that slot's command when its test
	 * is off, or TE[00] when it is on.
	 */
	public void testMode(View v) {
		switch (v.getId()) {
			case R.id.testModeButton:
				if (PHDMain.device.getRunningStatus()!=0){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Do you want to cancel the running cycle?").setPositiveButton("Yes", dialogCancelProgress).setNegativeButton("No", dialogCancelProgress);
					AlertDialog dialog = builder.create();
					dialog.show();
					// The break leaves the switch here, so the toggle below runs only when
					// getRunningStatus is zero.
					break;
				
				}buttonsstatus=true;
				if (findViewById(R.id.testpresure).getVisibility()==View.VISIBLE){
					buttonsstatus=false;
				}
				buttonsShowHide(buttonsstatus);
				break;
			case R.id.testpresure:
				if (!PHDMain.device.getTestMode(0)) {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testPressure),0);
					PHDMain.bt.write("TE[01]".getBytes());
				} else {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testPressureCanceled),0);
					PHDMain.bt.write("TE[00]".getBytes());
				}
				break;
			case R.id.testvacuummode:
				if (!PHDMain.device.getTestMode(1)) {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testVacuum),0);
					PHDMain.bt.write("TE[11]".getBytes());
				} else {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testVacuumCanceled),0);
					PHDMain.bt.write("TE[00]".getBytes());
				}
				break;
			case R.id.testheatermode:
				if (!PHDMain.device.getTestMode(2)) {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testHeater),0);
					PHDMain.bt.write("TE[21]".getBytes());
				} else {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testHeaterCanceled),0);
					PHDMain.bt.write("TE[00]".getBytes());
				}
				break;
			// The three servo buttons share the testServo log strings and differ only in slot and
			// command.
			case R.id.testservo1:
				if (!PHDMain.device.getTestMode(3)) {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testServo),0);
					PHDMain.bt.write("TE[31]".getBytes());
				} else {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testServoCanceled),0);
					PHDMain.bt.write("TE[00]".getBytes());
				}
				break;
			case R.id.testservo2:
				if (!PHDMain.device.getTestMode(4)) {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testServo),0);
					PHDMain.bt.write("TE[41]".getBytes());
				} else {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testServoCanceled),0);
					PHDMain.bt.write("TE[00]".getBytes());
				}
				break;
			case R.id.testservo3:
				if (!PHDMain.device.getTestMode(5)) {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testServo),0);
					PHDMain.bt.write("TE[51]".getBytes());
				} else {
					PHDMain.mainView.pushLog(getResources().getString(R.string.testServoCanceled),0);
					PHDMain.bt.write("TE[00]".getBytes());
				}
				break;

		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);   
	}
	
}
