/*
 * Draws a half-circle gauge whose needle eases toward the angle given to setAngle, or a red alert
 * in place of the needle when that angle is 999f. A Handler asks for a redraw every 50 ms while
 * the drawn angle differs from the target. Each onDraw moves the drawn angle by at most one
 * degree.
 */
package com.jalneren.missedcalllib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class GaugeView extends View {
	/**
	 * 999f means no angle has been set yet; onDraw draws nothing until a real angle arrives.
	 */
	private float currentAngle = 999f;
	private float targetAngle;
	private Drawable gauge;
	private Drawable needle;
	private Drawable alert;
	private int top;
	private int bottom;
	private int hcenter;
	private int vcenter;
	private boolean unknown;
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (currentAngle != targetAngle) {
				invalidate();
				mRedrawHandler.sleep(50);
			}
		}
		public void sleep(int delayMills) {
			removeMessages(0);
	    	Message msg = obtainMessage(0);
	    	sendMessageDelayed(msg, delayMills); 
	  	}
	 };

	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gauge = getResources().getDrawable(R.drawable.gauge);
	    needle = getResources().getDrawable(R.drawable.needle);
	    alert = getResources().getDrawable(R.drawable.red_large);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (currentAngle != 999f) {

			gauge.draw(canvas);
			
			if (!unknown) {
				canvas.save();
		
				if (currentAngle != targetAngle) {
					// Steps at most one degree per frame: from 0 toward 30 the needle reaches 30
					// after 30 redraws, about 1.5 s at the 50 ms tick.
					currentAngle += Math.max(-1f, Math.min(1f, targetAngle - currentAngle));
				}
				
				canvas.rotate(currentAngle, hcenter, bottom-5);
				needle.draw(canvas);
				canvas.restore();
		
			}
			else {
				needle.setVisible(false, false);
				alert.setVisible(true, false);
				alert.draw(canvas);
			}
		}
	}

	public void setAngle(float angle) {
		if (currentAngle == 999f) {
			// The first value is shown at once rather than animated from an arbitrary start.
			currentAngle = targetAngle = angle;
			invalidate();
		}
		
		if (angle == 999f) {
			unknown = true;
		}
		else {
			targetAngle = angle;
			unknown = false;
		}
		
		if (!unknown) {
			alert.setVisible(false, false);
			needle.setVisible(true, false);
			if (targetAngle > 90f) targetAngle = 90f;
			if (targetAngle < -90f) targetAngle = -90f;
			mRedrawHandler.sleep(50);
		}
		else {
			invalidate();
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The gauge fills the bottom w/2 pixels: for w=200, h=150 this gives top 50, hcenter 100,
		// vcenter 100, and the alert spans 60 to 140 on both axes.
		top 			= h - (w/2);
		bottom 	= h;
		hcenter 	= w/2;
		vcenter 	= (top+bottom) / 2;
		
		gauge.setBounds( 0, top, w, bottom);
		needle.setBounds(hcenter-5, top, hcenter+5, bottom-4);
		alert.setBounds(hcenter-40, vcenter-40, hcenter+40, vcenter+40);
	}

}
