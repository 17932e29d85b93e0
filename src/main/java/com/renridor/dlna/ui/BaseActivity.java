package com.renridor.dlna.ui;

import android.os.Bundle;
import android.view.View;

import com.renridor.socket.util.ThreadPoolManager;

/**
 * Base of the app's screens: onCreate loads the layout, looks up the views, sets the listeners
 * and then runs the screen's logic. The activity is the click listener of its views.
 */
public abstract class BaseActivity extends UpnpListenerActivity implements View.OnClickListener {

	protected ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadViewLayout();
		findViewById();
		setListener();
		processLogic();
	}

	protected abstract void loadViewLayout();

	protected abstract void findViewById();

	protected abstract void setListener();

	protected abstract void processLogic();

	@Override
	public void onClick(View v) {
	}
}
