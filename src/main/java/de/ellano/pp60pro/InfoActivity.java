/*
 * Shows an info screen with the app title, total and free storage, the channel count and, when
 * supplied, the clock type and project file name. All values except the title and channel count
 * come from extras on the launching Intent. The storage fields start with a "?" placeholder and
 * are overwritten only when the matching extras are present. The back button closes the screen and
 * the home button opens StartupActivityLine.
 */
package de.ellano.pp60pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.ellano.pp60pro.clocks.CkgData;

public class InfoActivity extends Activity {

    private TextView titleView;
    private Button backBtn;
    private Button homeBtn;
    private TextView totalStorage;
    private TextView freeStorage;
    private TextView channelCount;
    private TextView tvInfoTyp;
    private TextView tvInfoFileName;
    /**
     * Total storage from DATA_COUNT, kept as a field so the free-storage line can be computed from
     * it; stays 0 when that extra is missing.
     */
    private int dataCount;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The custom title feature must be requested before setContentView; the title layout is
        // then attached by setFeatureInt below.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.info_activity);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
        titleView = (TextView) findViewById(R.id.title_left_text);

        totalStorage = (TextView) findViewById(R.id.InfoTotalStorage);
        freeStorage = (TextView) findViewById(R.id.InfoFreeStorage);
        channelCount = (TextView) findViewById(R.id.InfoChannelsCount);

        titleView.setText(getString(R.string.app_name));
        // The "?" placeholders stay visible unless the DATA_COUNT / DATA_COUNT_USED extras replace
        // them further down.
        totalStorage.setText(getString(R.string.totalStorage) + " ?");
        freeStorage.setText(getString(R.string.freeStorage) + " ?");
        channelCount.setText(getString(R.string.channels) + " " + CkgData.channelCount());

        backBtn = (Button) findViewById(R.id.btnBackInfo);
        homeBtn = (Button) findViewById(R.id.buttonHomeInfo);

        backBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        homeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Started without flags, so this screen stays on the back stack beneath the new
                // StartupActivityLine.
                Intent i = new Intent(InfoActivity.this, StartupActivityLine.class);
                startActivity(i);

            }
        });



        Intent iInfo = getIntent();
        if(iInfo.hasExtra("CLOCK_NAME")){
            String clockName = iInfo.getStringExtra("CLOCK_NAME");

            // These views are looked up only when the extra exists; otherwise the fields stay null
            // and the layout keeps its default text.
            tvInfoTyp = (TextView) findViewById(R.id.tvInfoTyp);
            tvInfoTyp.setText((getResources().getString(R.string.infoTextTyp)) + ": " + clockName);
        }

        if(iInfo.hasExtra("PROJECT_FILENAME")){
            String fileName = iInfo.getStringExtra("PROJECT_FILENAME");

            tvInfoFileName = (TextView) findViewById(R.id.tvInfoProject);
            tvInfoFileName.setText((getResources().getString(R.string.infoTextFilename)) + ": " + fileName);
        }

        if(iInfo.hasExtra("DATA_COUNT")){
            dataCount = iInfo.getIntExtra("DATA_COUNT",0);
            totalStorage.setText(getString(R.string.totalStorage) + " " + dataCount);
        }
        // Must run after the DATA_COUNT branch, because free space is dataCount minus the used
        // count. For example, DATA_COUNT 100 and DATA_COUNT_USED 30 show 70; without DATA_COUNT,
        // dataCount is 0.
        if(iInfo.hasExtra("DATA_COUNT_USED")){
            int dataCountUsed = iInfo.getIntExtra("DATA_COUNT_USED", 0);

            freeStorage.setText(getString(R.string.freeStorage) + " " + (dataCount - dataCountUsed));

        }
    }



}
