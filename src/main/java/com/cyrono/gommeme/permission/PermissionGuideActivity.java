/*
 * Explains why permissions are needed, asks for them, and moves on to MainActivity once all are
 * granted. onCreate highlights each quoted permission_allow label inside the guide text with
 * colorizeText, and the allow button hands AppConstants.PERMISSIONS to a PermissionHelper. The
 * system result returns through onRequestPermissionsResult, which asks the helper whether
 * everything was granted and closes this screen either way.
 */
package com.cyrono.gommeme.permission;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.main.MainActivity;

public class PermissionGuideActivity extends AppCompatActivity {

	private PermissionHelper permissionHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);

		// The listener reads permissionHelper only when clicked, which happens after onCreate has
		// assigned it below.
		findViewById(R.id.btn_allow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionHelper.requestPermissions(AppConstants.PERMISSIONS);
			}
		});

		permissionHelper = new PermissionHelper(this);

		TextView txtGuide = (TextView) findViewById(R.id.txt_allow_alert);
		try {
			// The label is wrapped in single quotes so that only its quoted mention inside the
			// description is colored.
			String allow_button = '\'' + getString(R.string.permission_allow) + '\'';
			String allow_description = getString(R.string.permission_guide_allow_alert);
			SpannableStringBuilder colorizedDescription = colorizeText(allow_description,
					allow_button,
					ContextCompat.getColor(getApplicationContext(), R.color.LightSlateBlue_100_9874FF));
			txtGuide.setText(colorizedDescription);
		} catch (Exception e) {
			e.printStackTrace();
			txtGuide.setText(R.string.permission_guide_allow_alert);
		}
	}

	public static SpannableStringBuilder colorizeText(String originText, String coloredText, int color){
		int coloredTextLength = coloredText.length();
		SpannableStringBuilder stringBuilderText = new SpannableStringBuilder(originText);
		int startIndexOfColoredText = 0;
		int indexOfColoredText;

		// Scans left to right; each match is colored and the search resumes just past it, so spans
		// never overlap. For "Press 'OK' or 'OK'" with "'OK'" (length 4), spans cover 6..10 and
		// 14..18.
		while (startIndexOfColoredText < originText.length() &&
				(indexOfColoredText = originText.indexOf(coloredText, startIndexOfColoredText)) >= 0) {
			ForegroundColorSpan foregroundColor = new ForegroundColorSpan(color);

			startIndexOfColoredText = indexOfColoredText + coloredTextLength;
			stringBuilderText.setSpan(foregroundColor, indexOfColoredText, startIndexOfColoredText,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return stringBuilderText;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean permissionAccepted = permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denial closes the screen without starting MainActivity; the helper may already have
		// opened the app's settings page.
		if (!permissionAccepted) {
			finish();
		} else {
			startActivity(new Intent(PermissionGuideActivity.this, MainActivity.class));
			finish();
		}
	}
}
