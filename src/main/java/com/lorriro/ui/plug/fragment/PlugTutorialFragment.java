/*
 * Shows one page of the plug tutorial: newInstance stores a page index, and initComponents uses it
 * to pick one of seven images for the shared tutorial layout. The title, description and scroll
 * views are found and exposed as public fields, but this class does not set their content.
 */
package com.lorriro.ui.plug.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.lorriro.R;
import com.lorriro.view.TextView;

public class PlugTutorialFragment extends Fragment {
    /**
     * Argument key for the page index.
     */
    private static final String POSITION = "position";
    private ImageView ivHelp;
    private int drawableId;
    public TextView tvTitle, tvDescription;
    public NestedScrollView nestedScrollView;

    /**
     * The index is stored in the arguments bundle, so it survives when the fragment is recreated.
     */
    public static PlugTutorialFragment newInstance(int position) {
        PlugTutorialFragment dashboardBluetoothHelpFragment = new PlugTutorialFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        dashboardBluetoothHelpFragment.setArguments(args);
        return dashboardBluetoothHelpFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_bldc_fan, container, false);
        initComponents(view);
        return view;
    }

    private void initComponents(View view) {
        // getInt returns 0 when the key is absent, which selects the first image.
        int position = getArguments().getInt(POSITION);
        ivHelp = view.findViewById(R.id.ivHelp);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvDescription = view.findViewById(R.id.tvDescription);
        nestedScrollView = view.findViewById(R.id.nestedScrollView);
        // Index n selects plug_tut_(n+1); for example, position 3 gives plug_tut_4.
        switch (position) {
            case 0:
                drawableId = R.drawable.plug_tut_1;
                break;

            case 1:
                drawableId = R.drawable.plug_tut_2;
                break;

            case 2:
                drawableId = R.drawable.plug_tut_3;
                break;

            case 3:
                drawableId = R.drawable.plug_tut_4;
                break;

            case 4:
                drawableId = R.drawable.plug_tut_5;
                break;

            case 5:
                drawableId = R.drawable.plug_tut_6;
                break;

            case 6:
                drawableId = R.drawable.plug_tut_7;
                break;
        }
        // requireActivity supplies the context for loading the drawable chosen by the switch.
        ivHelp.setImageDrawable(ContextCompat.getDrawable(requireActivity(), drawableId));
    }
}
