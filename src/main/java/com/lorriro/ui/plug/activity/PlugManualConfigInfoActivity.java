/*
 * Shows the manual-setup instructions and, on Next, opens the internet settings screen marked as
 * coming from configuration with the manual config type, then closes itself.
 */
package com.lorriro.ui.plug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.view.TextView;

public class PlugManualConfigInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_manual_config_info);
        initToolBar(getString(R.string.manual_mode), true);
        initViews();
    }

    private void initViews() {
        TextView tvInfo = findViewById(R.id.tvInfo);
        // The instruction string is rendered as HTML, so markup in the resource shows as
        // formatting.
        tvInfo.setText(Html.fromHtml(getString(R.string.info_plug_manual_config)));

        findViewById(R.id.btnNext).setOnClickListener(view -> {
            Intent intent = new Intent(PlugManualConfigInfoActivity.this,
                    PlugInternetSettingsActivity.class);
            intent.putExtra("FROM_CONFIG", true);
            intent.putExtra("CONFIG_TYPE",
                    PlugConstants.ConfigType.MANUAL);
            startActivity(intent);
            // finish() removes this screen from the back stack, so going back from the settings
            // screen skips the instructions.
            finish();
        });
    }
}
