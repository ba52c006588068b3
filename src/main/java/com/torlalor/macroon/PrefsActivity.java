/*
 * Settings screen. The activity hosts PrefsFragment and sets up the toolbar. The fragment loads
 * the preference XML, disables two hint entries, and links two entries to system settings screens.
 * While resumed, it shows the host name and port as summaries and keeps them current through a
 * change listener. It also shows or hides the important category based on battery optimization,
 * and keeps that category in importantCategory so it can be put back after removal.
 */
package com.torlalor.macroon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PrefsActivity extends AppCompatActivity
{


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // lifecycle methods
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////
	

	@Override
	@SuppressWarnings("deprecation")
	public final void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the theme applies when the layout is inflated.
		setTheme(R.style.ActivityTheme);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_prefs);

		// Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(R.id.container, new PrefsFragment(), "tagPrefsActivity").commit();

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);

			Spanned title = Html.fromHtml("<font color='#262119'>Settings</font>");
			bar.setTitle(title);

			Drawable icon = getResources().getDrawable(R.drawable.ic_baseline_arrow_back_24);
			icon.setColorFilter(getResources().getColor(R.color.colorPrimaryDarker), PorterDuff.Mode.SRC_ATOP);
			bar.setHomeAsUpIndicator(icon);
		}

		Window window = getWindow();
		window.setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
	}


	/** {@inheritDoc} */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
	
		return super.onOptionsItemSelected(item);
	}


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // PrefsFragment
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////


    public static final class PrefsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener 
    {

        /**
         * Captured in onCreate while the category is still on screen. onResume needs this
         * reference to add the category back, because findPreference cannot find it once removed.
         */
        public PreferenceCategory importantCategory = null;


        /** {@inheritDoc} */
        @Override
        public final void onCreate(Bundle savedInstanceState) 
		{
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

			PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_important");
			if (cat != null)
			{
				importantCategory = cat;
			}

			Preference pref = findPreference("pref_key_host_address_hint");
			if (pref != null)
			{
				// Disabled and unselectable, so the entry only shows text and ignores taps.
				pref.setEnabled(false);
				pref.setSelectable(false);
			}

			pref = findPreference("pref_key_battery_summary");
			if (pref != null)
			{
				pref.setEnabled(false);
				pref.setSelectable(false);
			}

			pref = findPreference("pref_key_open_battery");
			if (pref != null)
        	{
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
				{
					public boolean onPreferenceClick(Preference preference) 
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
							// Opens the system list of battery optimization settings. Below API 23
							// the tap does nothing but still returns true, marking it handled.
							getActivity().startActivity(intent);
						}

						return true;
					}
				});
			}

			pref = findPreference("pref_key_open_app_info");
			if (pref != null)
        	{
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
				{
					public boolean onPreferenceClick(Preference preference) 
					{
						try 
						{
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							// The package URI points the app-details screen at this app.
							Uri uri = Uri.parse("package:com.torlalor.macroon");
							intent.setData(uri);
							startActivity(intent);
						} 
						catch (ActivityNotFoundException e) 
						{
							// If no activity handles the app-details screen, the general
							// applications list opens instead.
							startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
						}

						return true;
					}
				});
			}
        }        	


        /** {@inheritDoc} */
        @Override
        public final void onResume() 
		{
            super.onResume();

			// These defaults match the change listener. A port that was never set shows 8090,
			// while an empty name shows the not-yet-specified text.
			String host_name = 
				PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_key_host_name", "");
			String host_port = 
				PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_key_host_port", "8090");
	
			Preference portPref = findPreference("pref_key_host_port");
			if (portPref != null)
			{
				if (host_port != null && !host_port.isEmpty())
				{
					portPref.setSummary(host_port);
				}
				else
				{
					portPref.setSummary(R.string.not_yet_specified);
				}
			}

			Preference namePref = findPreference("pref_key_host_name");
			if (namePref != null)
			{
				if (host_name != null && !host_name.isEmpty())
				{
					namePref.setSummary(host_name);
				}
				else
				{
					namePref.setSummary(R.string.not_yet_specified);
				}
            }

            // Registered here and unregistered in onPause, so summaries update only while the
            // fragment is resumed.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);


            // not yet ignoring battery optimizations?
			boolean isIgnoringBattery = false;
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		{
        		String packageName = getActivity().getPackageName();
				PowerManager pm = (PowerManager) (getActivity().getSystemService(Context.POWER_SERVICE));
        		isIgnoringBattery = pm.isIgnoringBatteryOptimizations(packageName);
				// After this inversion the flag is true when the app is still under battery
				// optimization. Example: for an exempt app, pm returns true, the flag becomes
				// false and the category is removed. Below API 23 the flag stays false, so the
				// category is removed too.
				isIgnoringBattery = !isIgnoringBattery;
    		}

			// indicate important options only in case of need
			if (!isIgnoringBattery)
			{
				PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_important");
				// Removal needs both the category on screen and the saved reference; otherwise
				// removal is skipped.
				if (cat != null && importantCategory != null)
				{
					PreferenceGroup screen = getPreferenceScreen();
					if (screen != null)
					{
						screen.removePreference(importantCategory);
					}
				}
			}
			else
			{
				PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_important");
				// Re-added only when missing, so resuming repeatedly never adds it twice.
				if (cat == null)
				{
					PreferenceGroup screen = getPreferenceScreen();
					if (screen != null)
					{
						screen.addPreference(importantCategory);
					}
				}
			}
        }


        @Override
        public final void onPause()
        {
            // Unregistering here pairs with the registration in onResume.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            super.onPause();
        }


		/** {@inheritDoc} */
		@Override
		public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
    		DebugLog.log("Preferences", "onSharedPreferenceChanged: key = " + key);
			{
    			// Only the port and name keys update summaries; any other key is only logged. The
    			// value is re-read from the default preferences, not from the sharedPreferences
    			// argument.
    			if (key.equals("pref_key_host_port"))
    			{
    				String hostPort = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_key_host_port", "8090");
    				Preference portPref = findPreference("pref_key_host_port");
    				if (portPref != null)
					{
    					if (hostPort != null && !hostPort.isEmpty())
						{
							portPref.setSummary(hostPort);
						}
						else
						{
							portPref.setSummary(R.string.not_yet_specified);
						}
        			}
      			}
				else if (key.equals("pref_key_host_name"))
				{
					String hostName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_key_host_name", "");
					Preference namePref = findPreference("pref_key_host_name");
					if (namePref != null)
					{
						if (hostName != null && !hostName.isEmpty())
						{
							namePref.setSummary(hostName);
						}
						else
						{
							namePref.setSummary(R.string.not_yet_specified);
                		}
           			}
    			}
			}
		}
    }
}
