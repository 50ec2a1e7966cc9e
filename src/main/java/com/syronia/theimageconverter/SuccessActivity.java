/*
 * Shows the result of a finished conversion: it reads the output path, a multizip flag and the old
 * extension from the launching intent, then shows the file name and its folder. From there the
 * user can share, open, rate, report an issue or start another conversion. onCreate fills toFile
 * and toFilePath, which share, open and rate reuse later, so those actions depend on onCreate
 * having run first. Each resume builds a new Notifier and cancels it. When sharing or opening
 * finds no handler, a dialog appears; depending on the store integer resource it offers a market
 * search plus Cancel, or only Cancel, which also closes the screen.
 */
package com.syronia.theimageconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.freshdesk.mobihelp.Mobihelp;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class SuccessActivity extends Activity {
	Notifier notifier;
	/**
	 * Built from toFilePath in onCreate; share and open both hand it to other apps as a file Uri.
	 */
	File toFile;
	String toFilePath;
	Analytics analytics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = new Analytics();
		
		setContentView(R.layout.activity_success);
		Intent intent = getIntent();
	
		dumpIntent(intent);
		// The launching intent must supply toFilePath, because the File constructor below rejects
		// null.
		toFilePath = intent.getStringExtra("toFilePath");
		boolean multizip = intent.getBooleanExtra("multizip",false);
		// oldExt is read only when multizip is true, and it must then be present because
		// toUpperCase is called on it.
		String oldExt = intent.getStringExtra("oldExt");
		
		Log.v("AIC", "CREATE: " + toFilePath);

		toFile = new File(toFilePath);
		
		final TextView mainFilename = (TextView) findViewById(R.id.mainFilename);
		final TextView mainFilepath = (TextView) findViewById(R.id.mainFilepath);
		final TextView multizipText = (TextView) findViewById(R.id.messageTitle);
		
		if (multizip) {
			// For oldExt "png" the title becomes the zip_contains text, then "PNG", then the
			// each_page text.
			multizipText.setText(getString(R.string.zip_contains) + oldExt.toUpperCase() + getString(R.string.each_page));
			multizipText.setVisibility(View.VISIBLE);
		}
		mainFilename.setText(toFile.getName());
		// Only the containing folder goes here because the name is already shown in the line
		// above.
		mainFilepath.setText(FileUtils.getPathWithoutFilename(toFile).getAbsolutePath());
	}
	
	/**
	 * Logs every extra as [key=value] at error level under tag DI, between start and end markers,
	 * and does nothing when the intent has no extras.
	 */
	public static void dumpIntent(Intent i){
		final String LOG_TAG = "DI";
		
	    Bundle bundle = i.getExtras();
	    if (bundle != null) {
	      Set<String> keys = bundle.keySet();
	      Iterator<String> it = keys.iterator();
	      Log.e(LOG_TAG,"Dumping Intent start");
	      while (it.hasNext()) {
	        String key = it.next();
	        Log.e(LOG_TAG,"[" + key + "=" + bundle.get(key)+"]");
	      }
	      Log.e(LOG_TAG,"Dumping Intent end");
	    }
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		Log.v("AIC", "ON NEW INTENT");
		Log.v("intent data string", "" + intent.toString());
		dumpIntent(intent);
		// The new intent is only logged and never passed to setIntent, so the fields keep the
		// values set in onCreate.
		super.onNewIntent(intent);
	}

	@Override
	public void onResume() {
		Log.v("AIC", "RESUME!");
		super.onResume();
		// A fresh Notifier is built on every resume, so cancel runs each time the screen comes
		// back to the foreground.
		notifier = new Notifier((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), SuccessActivity.this, null);
		notifier.cancel();
	}

	public void tapShare(View v) {
		share();
	}

	public void tapOpen(View v) {
		open();
	}

	public void tapAnother(View v) {
		another();
	}
	
	public void tapSubmitIssue(View v) {
		submitIssue();
	}

	public void tapRateUs(View v) {
		rate();
	}

	public void share() {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			// The MIME type is looked up from the output file's extension; an unknown extension
			// yields null.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExt(toFilePath));
			share.setType(mimeType);
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toFile));
			// If starting the chooser throws, the catch block logs the failure, records a
			// can't-share event and shows the dialog.
			startActivity(Intent.createChooser(share, "Share File"));
		} catch (Exception e) {
			Crashlytics.log("No apps to share file");
			analytics.eventCantShare(FileUtils.getExt(toFilePath), toFilePath);
			e.printStackTrace();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					SuccessActivity.this);
			// For any store value other than 2, the dialog adds a market search button; for 2 it
			// offers only Cancel.
			if(getResources().getInteger(R.integer.store) != 2) {
				builder.setMessage(R.string.you_don_t_have_any_apps_that_can_share)
						.setCancelable(false)
						.setPositiveButton("Search in market",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// For a pdf output the market search query is "pdf file".
										Intent updateIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://search?q="
														+ FileUtils.getExt(toFilePath)
														+ " file"));
										startActivity(updateIntent);
									}
								}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										// Cancel closes this screen as well as the dialog.
										finish();
									}
								});
			} else {
				builder.setMessage(R.string.you_don_t_have_any_apps_that_can)
				.setCancelable(false)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
			}
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void open() {
		// Computed before the try so that the catch block and the dialog listener, which needs a
		// final local, can both use it.
		final String toExt = FileUtils.getExt(toFilePath);
		try {
			Intent open = new Intent(Intent.ACTION_VIEW);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(toExt);
			open.setDataAndType(Uri.fromFile(toFile), mimeType);
			startActivity(Intent.createChooser(open, "Open File"));
		} catch (Exception e) {
			Crashlytics.log("No apps to open");
			analytics.eventCantOpen(toExt, toFilePath);
			e.printStackTrace();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					SuccessActivity.this);
			if(getResources().getInteger(R.integer.store) != 2) {
				builder.setMessage(
						R.string.you_don_t_have_any_apps_that_can_open_this_type_of_file_you_can_search_for_one_in_the_market)
						.setCancelable(false)
						.setPositiveButton("Search in market",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// For a pdf output the market search query is "pdf
										// reader".
										Intent updateIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://search?q="
														+ toExt + " reader"));
										startActivity(updateIntent);
									}
								}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										finish();
									}
								});
			} else {
				builder.setMessage(
						R.string.you_don_t_have_any_apps_that_can_open_this_type_of_file_try_looking_for_one_on_the_app_store)
						.setCancelable(false).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										finish();
									}
								});
			}
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void another() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	
	public void rate() {
		String toExt = FileUtils.getExt(toFilePath);
		// The rate event is recorded before any store link is tried, so it counts taps even when
		// launching fails.
		analytics.eventRate(toExt);
		try {
			Intent goToMarket;
			// A store value of 2 selects a web listing link and any other value selects a market:
			// URI; both use package_str as the app id.
			if(getResources().getInteger(R.integer.store) != 2) {
				goToMarket = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + getString(R.string.package_str)));
			} else {
				goToMarket = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.amazon.com/gp/mas/dl/android?p="
								+ getString(R.string.package_str)));
			}
			startActivity(goToMarket);
		} catch (Exception e) {
			// Fallback used when the first link cannot be opened; an exception thrown from this
			// second startActivity is not caught.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.package_str)));
			startActivity(goToMarket);
		}
	}
	
	public void submitIssue() {
	    Mobihelp.showConversations(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first starts MainActivity and then still passes the key on to the default
			// handling.
			another();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.success, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action, while the share item runs the same
		// path as the share button.
		if (id == R.id.action_settings) {
			return true;
		} else if (id == R.id.menu_item_share) {
			share();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
