/*
 * Shows the start screen: a title bar, the app version with an about text, and two buttons for the
 * easy and pro lines. Both buttons open StartupActivity_easy_pro with the extra "easy" set to
 * "easy" or "pro" and finish this screen. onCreate also stores the app's AssetManager in a public
 * static field.
 */
package de.ellano.pp60pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

public class StartupActivityLine extends Activity {

	private Intent intent;
	private TextView titleView;
	private TextView aboutView;
	private Button buttonEasyLine;
	private Button buttonProLine;
	private Button buttonBackup;
	/**
	 * Holds the AssetManager from the latest onCreate and stays null until this activity has been
	 * created once.
	 */
	public static AssetManager assetManager;

	private static InputMethodManager inputManager;
	private AlertDialog alert;
	private Resources res;
	private Context appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();
		appContext = getApplicationContext();

		assetManager = getAssets();

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.startup_screen_line);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		titleView = findViewById(R.id.title_left_text);
		titleView.setText(getString(R.string.app_name));

		aboutView = findViewById(R.id.projectAbout);
		String version = "";

		// If the package cannot be found, version stays empty and the about text shows only the
		// label.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		aboutView.setText(getString(R.string.version) + " " + version + "\n"
				+ getString(R.string.about));

		Drawable img = res.getDrawable(R.drawable.easy_nfc);
		Drawable placehoderimage = res.getDrawable(R.drawable.dummy);


		// The casts only work if both drawables are bitmap resources; any other drawable type
		// throws ClassCastException.
		Bitmap bitmap = ((BitmapDrawable) img).getBitmap();
		Bitmap placholderbitmap = ((BitmapDrawable) placehoderimage).getBitmap();

		float scale = getApplicationContext().getResources().getDisplayMetrics().density;

		// Icon size in pixels is 100 dp rounded, with height a third of width, capped at 300 by
		// 100. Example: density 2.0 gives 200 by 66; density 4.0 gives 400 by 133, capped to 300
		// by 100.
		int width = (int) (100 * scale + 0.5f);
		int height = (int) (width / 3f);

		width = width > 300 ? 300 : width;
		height = height > 100 ? 100 : height;

		Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
		Drawable placeholderdrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(placholderbitmap, width, height, true));

		buttonEasyLine = findViewById(R.id.projectEasy);
		// The scaled placeholder goes on the left and the logo on the right, both at the same
		// size.
		buttonEasyLine.setCompoundDrawablesWithIntrinsicBounds(placeholderdrawable, null, drawable, null);
		buttonEasyLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//call new activity
				Intent intent = new Intent(StartupActivityLine.this,
						StartupActivity_easy_pro.class);
				// The next activity gets the choice under the key "easy"; this button sends "easy"
				// and the pro button sends "pro".
				intent.putExtra("easy", "easy");
				startActivity(intent);
				// Finishing here means pressing back in the next screen does not return to this
				// one.
				finish();
			}

		});

		Drawable img1 = res.getDrawable(R.drawable.pro_bluetooth);

		// Reuses the same width and height, so both buttons show logos of equal size.
		bitmap = ((BitmapDrawable) img1).getBitmap();

		Drawable drawable1 = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));

		buttonProLine = findViewById(R.id.projectPro);
		buttonProLine.setCompoundDrawablesWithIntrinsicBounds(placeholderdrawable, null, drawable1, null);

		buttonProLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//call new activity
				Intent intent = new Intent(StartupActivityLine.this,
						StartupActivity_easy_pro.class);
				intent.putExtra("easy", "pro");
				startActivity(intent);
				finish();
			}

		});
	}

}
