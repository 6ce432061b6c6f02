/*
 * Shows the settings screen: two encoding options backed by AppPrefs, an information section, and
 * buttons that open other apps or their store pages. onCreate registers every clickable view with
 * the single onClick switch, which dispatches by view id to the dialog, email, browser or store
 * helpers. The encoding string arrays loaded in setupViews are shared with the dialogs, and each
 * stored preference is a position in one of them, so setupViews must run before
 * refreshEncodingLabels and before any dialog opens. After a choice is saved,
 * refreshEncodingLabels rereads both preferences to update the labels.
 */
package com.cyrono.gommeme.main.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.util.AppStoreUtils;
import com.cyrono.gommeme.util.AppPrefs;
import com.cyrono.gommeme.loading.ConfirmDialog;
import com.cyrono.gommeme.loading.SingleChoiceDialog;
import com.cyrono.gommeme.main.BaseActivity;

import java.util.Locale;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Label for the current quality, set only by refreshEncodingLabels from encodingQualities.
	 */
	private TextView encodingQualityView;
	/**
	 * Display strings from the encoding_quality array; a position in this array is the value kept
	 * in preferences.
	 */
	private String[] encodingQualities;

	private TextView encodingTimeView;
	private String[] encodingTimes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// getSupportActionBar can return null, hence the check; when present it shows the up arrow
		// and hides the title.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
		}

		// setupViews must come first because refreshEncodingLabels reads the arrays and label
		// views it assigns.
		setupViews();
		refreshEncodingLabels();
	}

	private void setupViews() {
		findViewById(R.id.btn_settings_encoding_quality).setOnClickListener(this);
		encodingQualityView = (TextView) findViewById(R.id.txt_settings_encoding_quality);
		encodingQualities = getResources().getStringArray(R.array.encoding_quality);

		findViewById(R.id.btn_settings_encoding_time).setOnClickListener(this);
		encodingTimeView = (TextView) findViewById(R.id.txt_settings_encoding_time);
		encodingTimes = getResources().getStringArray(R.array.encoding_time);

		TextView versionView = (TextView) findViewById(R.id.txt_settings_information_version);
		versionView.setText("1.0.2");

		findViewById(R.id.lin_settings_information_storage).setOnClickListener(this);
		findViewById(R.id.lin_settings_information_email_to).setOnClickListener(this);
		findViewById(R.id.lin_settings_information_privacy_policy).setOnClickListener(this);

		findViewById(R.id.btn_app_gomplayer).setOnClickListener(this);
		findViewById(R.id.btn_app_gomaudio).setOnClickListener(this);
		findViewById(R.id.btn_app_gomrecorder).setOnClickListener(this);
		findViewById(R.id.btn_app_gomremote).setOnClickListener(this);
		findViewById(R.id.btn_app_gomtv).setOnClickListener(this);
		findViewById(R.id.btn_app_gomsaver).setOnClickListener(this);

		// Only the country part of the default locale is compared with Korea's, so the language
		// setting alone does not decide whether the button shows.
		boolean isKorea = Locale.getDefault().getCountry().equals(Locale.KOREA.getCountry());
		findViewById(R.id.btn_app_gomtv).setVisibility(isKorea ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each stored preference is used directly as an array index and must lie within the matching
	 * string array; for example, a stored quality of 2 shows encodingQualities[2].
	 */
	private void refreshEncodingLabels() {
		int qualityIndex = AppPrefs.getEncodingQuality(getApplicationContext());
		encodingQualityView.setText(encodingQualities[qualityIndex]);

		int timeIndex = AppPrefs.getEncodingTime(getApplicationContext());
		encodingTimeView.setText(encodingTimes[timeIndex]);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow arrives as android.R.id.home and closes the screen; the item is
		// still passed to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	private void showEncodingQualityDialog() {
		final String TAG_DIALOG_QUALITY = "TAG_DIALOG_QUALITY";

		// An existing dialog is looked up by tag first, so a repeated tap, or a dialog restored by
		// the fragment manager, does not stack a second copy; in that case nothing new is shown.
		SingleChoiceDialog layerDialog = (SingleChoiceDialog) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_QUALITY);
		if (layerDialog == null) {
			// The stored index is passed as the preselected row.
			layerDialog = SingleChoiceDialog.newSingleChoiceInstance(R.string.settings_encoding_quality,
					encodingQualities, AppPrefs.getEncodingQuality(getApplicationContext()));
			layerDialog.setOnClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the chosen row's position; it is saved as is and shown through
					// refreshEncodingLabels before the dialog closes.
					AppPrefs.setEncodingQuality(getApplicationContext(), which);
					refreshEncodingLabels();
					dialog.dismiss();
				}
			});
			layerDialog.show(getSupportFragmentManager(), TAG_DIALOG_QUALITY);
		}
	}

	private void showEncodingTimeDialog() {
		final String TAG_DIALOG_TIME = "TAG_DIALOG_TIME";

		// Same pattern as the quality dialog, with its own tag so the two are tracked separately.
		SingleChoiceDialog layerDialog = (SingleChoiceDialog) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_TIME);
		if (layerDialog == null) {
			layerDialog = SingleChoiceDialog.newSingleChoiceInstance(R.string.settings_encoding_time,
					encodingTimes, AppPrefs.getEncodingTime(getApplicationContext()));
			layerDialog.setOnClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppPrefs.setEncodingTime(getApplicationContext(), which);
					refreshEncodingLabels();
					dialog.dismiss();
				}
			});
			layerDialog.show(getSupportFragmentManager(), TAG_DIALOG_TIME);
		}
	}

	private void showSaveDirectoryDialog() {
		final String TAG_DIALOG_SAVE_DIR = "TAG_DIALOG_SAVE_DIR";

		ConfirmDialog layerDialog = (ConfirmDialog) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_SAVE_DIR);
		if (layerDialog == null) {
			// The description is formatted with AppConstants.SAVE_DIR_PATH, and the only button is
			// OK, which just closes the dialog.
			layerDialog = ConfirmDialog.newInstanceWithText(R.string.settings_information_storage_title,
					getString(R.string.settings_information_storage_description, AppConstants.SAVE_DIR_PATH),
					R.string.ok, 0, false);
			layerDialog.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			layerDialog.show(getSupportFragmentManager(), TAG_DIALOG_SAVE_DIR);
		}
	}

	private void sendFeedbackEmail() {
		// The body is prefilled with device details, for example "Android OS : 8.0.0(26)" followed
		// by "Device : " and the model name.
		String info = "Android OS : " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
		info += "\nDevice : " + Build.MODEL;
		PackageInfo packageInfo = AppStoreUtils.getOwnPackageInfo(this);
		// The version line is added only when package info could be read; otherwise the body holds
		// just the OS and device lines.
		if (packageInfo != null) {
			info += "\nver. " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
		}
		// A divider followed by blank lines leaves room for the user's message below the details.
		info += "\n------------------------------------------------\n\n\n";
		Intent i = new Intent(Intent.ACTION_SEND);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setType("text/plain");
		// The subject reads as the app name in brackets followed by the email label.
		i.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name) + "] "
				+ getString(R.string.settings_information_email_to));
		i.putExtra(Intent.EXTRA_TEXT, info);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
		// Wrapping the intent in a chooser lets the user pick the sending app each time.
		startActivity(Intent.createChooser(i, getString(R.string.settings_information_email_to)));
	}

	private void openPrivacyPolicy() {
		Intent policyIntent = new Intent(Intent.ACTION_VIEW);
		policyIntent.setData(Uri.parse("https://www.privacy-page.example/privacy/"));
		startActivity(policyIntent);
	}

	@Override
	public void onClick(View v) {
		// Single dispatcher for every view registered in setupViews; an id with no case does
		// nothing.
		switch (v.getId()) {
			case R.id.btn_settings_encoding_quality:
				showEncodingQualityDialog();
				break;

			case R.id.btn_settings_encoding_time:
				showEncodingTimeDialog();
				break;

			case R.id.lin_settings_information_storage:
				showSaveDirectoryDialog();
				break;

			case R.id.lin_settings_information_email_to:
				sendFeedbackEmail();
				break;

			case R.id.lin_settings_information_privacy_policy:
				openPrivacyPolicy();
				break;

			// Each app button hands a package name and a second store argument to
			// AppStoreUtils.launchAppOrStore; one button passes AppStoreUtils.STORE_NAME instead
			// of a literal.
			case R.id.btn_app_gomplayer:
				AppStoreUtils.launchAppOrStore(this, "com.gretech.gomplayerko", "0000684971");
				break;

			case R.id.btn_app_gomaudio:
				AppStoreUtils.launchAppOrStore(this, "com.gomtv.gomaudio", "0000713722");
				break;

			case R.id.btn_app_gomrecorder:
				AppStoreUtils.launchAppOrStore(this, "com.cyrono.gomrecorder", "0000721403");
				break;

			case R.id.btn_app_gomremote:
				AppStoreUtils.launchAppOrStore(this, "com.gretech.remote", "0000713719");
				break;

			case R.id.btn_app_gomsaver:
				AppStoreUtils.launchAppOrStore(this, "com.cyrono.gomsaver", AppStoreUtils.STORE_NAME);
				break;

			case R.id.btn_app_gomtv:
				AppStoreUtils.launchAppOrStore(this, "com.gretech.gomtv", "0000278046");
				break;
		}
	}
}
