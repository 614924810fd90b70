/*
 * Fragment built through newInstance, which stores the title in its arguments. When its view is
 * created, it writes that title into MainActivity's toolbar if that is the host. It then fills the
 * version line with the installed version name read from the package manager.
 */
package com.lorriro.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorriro.R;
import com.lorriro.view.TextView;

/**
 * About screen: the app's name and installed version, under the drawer item's title.
 */
public class AboutFragment extends Fragment {

    private static final String TITLE = "title";

    public static AboutFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any other host leaves its toolbar alone. Arguments are read without a null check, so the
        // fragment must be created through newInstance.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        }
        TextView version = view.findViewById(R.id.aboutVersion);
        version.setText(getString(R.string.about_version, getVersionName()));
    }

    private String getVersionName() {
        try {
            PackageInfo info = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            // An empty string takes the place of a missing version name, so the about_version text
            // still formats.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // This is reached only if the app's own package cannot be found; the version line then
            // shows an empty version.
            return "";
        }
    }
}
