/*
 * Shows SmartPlugHomeFragment in the container under a toolbar, and exposes the toolbar's logo and
 * assistant views as public fields.
 */
package com.lorriro.ui.plug.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.ui.plug.fragment.SmartPlugHomeFragment;

public class SmartPlugDemoActivity extends BaseActivity {
    public ImageView ivLogo;
    public LinearLayout assistantLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_plug_demo);
        initToolBar(null, false);
        initComponents();
        addFragment(new SmartPlugHomeFragment());
    }

    private void initComponents() {
        getToolbarTitleView().setSelected(true);
        assistantLayout = getToolbar().findViewById(R.id.assistantLayout);
        ivLogo = getToolbar().findViewById(R.id.logo);
    }

    /**
     * Replace removes any fragment already in the container, and the change is not added to the
     * back stack.
     */
    public void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .commit();
    }
}
