package com.renridor.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

/**
 * The main volume slider: dragging sets the volume as on any SeekBar, and a tap that does not move
 * is told to the OnSliderClickListener.
 */
public class MySlider extends SeekBar {

	public interface OnSliderClickListener {
		public void OnClick();
	}

	private OnSliderClickListener m_clickListener;
	private float m_downX;
	private final int m_touchSlop;

	public MySlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSliderClickListener(OnSliderClickListener listener) {
		m_clickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			m_downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - m_downX) < m_touchSlop && m_clickListener != null) {
			m_clickListener.OnClick();
		}
		return super.onTouchEvent(event);
	}
}
