/*
 * Shows an info screen that lists the clock type and the project file name passed in the intent
 * extras CLOCK_NAME and PROJECT_FILENAME. Each line is filled only when its extra is present;
 * otherwise the text from the layout stays. Back closes the screen, and Home opens the start
 * screen.
 */
package de.ellano.pp60pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProgrammInfoActivity extends Activity {

	Button backBtn;
	Button homeBtn;
	RelativeLayout titleLayout;
	TextView titleView;
	TextView tvInfoTyp;
	TextView tvInfoFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView and setFeatureInt after it, or the
		// custom title bar is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.info_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		titleLayout = findViewById(R.id.title_layout);
		titleView = findViewById(R.id.title_left_text);
		titleView.setText(getString(R.string.app_name));

		backBtn = findViewById(R.id.btnBackInfo);
		homeBtn = findViewById(R.id.buttonHomeInfo);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a new StartupActivityLine without finishing this activity, so this screen
				// stays on the back stack.
				Intent intent = new Intent(ProgrammInfoActivity.this, StartupActivityLine.class);
				startActivity(intent);
			}
		});

		Intent intent = getIntent();

		if (intent.hasExtra("CLOCK_NAME")) {
			String clockName = intent.getStringExtra("CLOCK_NAME");

			tvInfoTyp = findViewById(R.id.tvInfoTyp);
			// Label and value are joined as "label: value" from the infoTextTyp string.
			tvInfoTyp.setText(getResources().getString(R.string.infoTextTyp)
					+ ": " + clockName);
		}

		if (intent.hasExtra("PROJECT_FILENAME")) {
			String fileName = intent.getStringExtra("PROJECT_FILENAME");

			tvInfoFileName = findViewById(R.id.tvInfoProject);
			tvInfoFileName.setText(getResources().getString(
					R.string.infoTextFilename)
					+ ": " + fileName);
		}

	}
}
