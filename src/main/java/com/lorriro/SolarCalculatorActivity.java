package com.lorriro;

import android.os.Bundle;

/**
 * Opens the on-grid solar calculator from the login screen, without an account. The calculator
 * closes this screen when it goes back.
 */
public class SolarCalculatorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        initToolBar(getString(R.string.on_grid_solar_calculator), true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SolarCalculatorFragment.newInstance(false))
                    .commit();
        }
    }
}
