package com.cymeza.totaldom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the game with the launching intent's data and extras, then finishes.
 */
public class SplashScreen extends Activity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		startActivity(new Intent(getIntent()).setClass(this, TotalDominationActivity.class));
		finish();
	}
}
