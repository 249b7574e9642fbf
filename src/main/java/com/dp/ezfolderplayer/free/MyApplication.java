package com.dp.ezfolderplayer.free;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Held statically for the whole process lifetime.
		appContext=getApplicationContext();
	}

}
