/*
 * Shows one help image picked by a page index: newInstance stores the index under the "position"
 * key, and once the view exists initView maps it to a drawable and sets it on the image view.
 */
package com.lorriro.ui.fan.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.lorriro.BaseFragment;
import com.lorriro.R;

public class HelpSwipeFragment extends BaseFragment {

    private static final String ARG_PAGE = "image";
    private static final String POSITION = "position";

    private ImageView mImageView;
    private int drawableId;


    /**
     * The image parameter carries the page index, not a drawable id.
     */
    public static HelpSwipeFragment newInstance(int image) {
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, image);

        HelpSwipeFragment slideFragment = new HelpSwipeFragment();
        slideFragment.setArguments(bundle);

        return slideFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_swipe_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        int index = getArguments().getInt(POSITION);

        mImageView = view.findViewById(R.id.imageView);
        // Indices 0 through 8 each pick a fixed help drawable; any other value falls to the
        // default image, e.g. 9 or -1 both give the fan-control picture.
        switch (index){
            case 0:
                drawableId =R.drawable.ic_product_list_1;
                break;
            case 1:
                drawableId =R.drawable.ic_add_fan_1;
                break;
            case 2:
                drawableId =R.drawable.ic_set_language_1;
                break;
            case 3:
                drawableId =R.drawable.ic_password_1;
                break;
            case 4:
                drawableId =R.drawable.ic_fan_list_help_1;
                break;
            case 5:
                drawableId =R.drawable.ic_swipe_fan_1;
                break;
            case 6:
                drawableId =R.drawable.ic_add_to_group_1;
                break;
            case 7:
                drawableId =R.drawable.ic_swipe_group_1;
                break;
            case 8:
                drawableId =R.drawable.ic_paired_select_1;
                break;
            default:
                drawableId =R.drawable.ic_fan_control_1;
                break;
        }
        // Uses the activity as context, so the fragment must still be attached when this runs.
        mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),drawableId));
    }
}
