/*
 * Shows the about screen. It makes the toolbar an up-navigating action bar, tints the navigation
 * bar, and fills a version line from a packed integer kept in the AppData preferences. The up
 * arrow goes back through onBackPressed. onPrivacyStatement opens the privacy policy page in
 * whatever app handles web links, if one exists.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Locale;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity
{

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // lifecycle methods
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////
	

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so it is in effect when the content view below is
		// inflated.
		setTheme(R.style.ActivityTheme);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);

			// The support action bar is the layout's Toolbar, so title and icon go to it.
			Spanned title = Html.fromHtml("<font color='#262119'>About macro.on</font>");
			bar.setTitle(title);

			Drawable icon = getResources().getDrawable(R.drawable.ic_baseline_arrow_back_24);
			icon.setColorFilter(getResources().getColor(R.color.colorPrimaryDarker), PorterDuff.Mode.SRC_ATOP);
			bar.setHomeAsUpIndicator(icon);
		}

		Window window = getWindow();
		window.setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));

		SharedPreferences appSharedPref = getSharedPreferences("AppData", Context.MODE_PRIVATE);
		// The version is one int that packs three byte fields; with the default 0 the screen shows
		// 0, 0 and 0.
		int appVersion = appSharedPref.getInt("roonextversion", 0);
		String aboutTxt = getString(R.string.about_txt);
		// about_txt is used as a format string that takes three integers, from bits 16–23, 8–15
		// and 0–7; for example 0x010203 yields 1, 2 and 3.
		String aboutVersion = String.format(Locale.getDefault(), aboutTxt, 
			(appVersion >> 16) & 0xff, (appVersion >> 8) & 0xff, appVersion & 0xff);
		TextView view = findViewById(R.id.about_version);
		view.setText(aboutVersion);
	}


	/** {@inheritDoc} */
    @Override
    public final void onResume()
    {
		super.onResume();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // public methods
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public final boolean onOptionsItemSelected(MenuItem item) 
	{
		// android.R.id.home is the up arrow enabled in onCreate, so tapping it acts like the back
		// key.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
	
		return super.onOptionsItemSelected(item);
	}


	/**
	 * The View argument is not read; the method only logs and launches the view intent.
	 */
	public void onPrivacyStatement(View view)
	{
		DebugLog.log("AboutActivity", "onPrivacyStatement...");
		Uri uri = Uri.parse("https://privacy.example/macroon/privacy_policy.html");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// With no app to handle the intent, startActivity would throw ActivityNotFoundException,
		// so the tap is ignored instead.
		if (intent.resolveActivity(getPackageManager()) != null) 
		{
			startActivity(intent);
		}
	}
}
