/*
 * Activity that only inflates the about layout and does nothing else.
 */
package com.garnetia.opldtcreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The app's name and version.
 */
public class about extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
