/*
 * Shows a screen for setting the fan network password, with a second entry field to confirm it and
 * a switch that shows or masks both. It prefills only the password field, from the controller's
 * network key phrase, so the user must retype it in the confirm field. The toolbar navigation is
 * made to act as back. On save, validate checks the fields in a fixed order and shows the first
 * error. Only when it passes does savePassword store the preferences, hide the keyboard, call
 * setSecurity on the controller and mark the key phrase as set in both the activity and the
 * preferences. The screen stays open afterwards, since no navigation follows the save.
 */
package com.lorriro.ui.fan.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.lorriro.R;
import com.lorriro.product.fan.interfaces.Communicator;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.views.SwitchView;

/**
 * Fragment for setting the fan network password.
 */
public class SecuritySettingsFragment extends Fragment implements View.OnTouchListener {

    /**
     * Host activity seen through its device interface; it is assigned in onAttach and used in
     * onCreateView and savePassword.
     */
    private DeviceController mController;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    private SwitchView showPassword;
    /**
     * Kept as a field even though its click listener is the only use; it shares its name with the
     * savePassword method.
     */
    private Button savePassword;
    private Communicator communicator;

    /**
     * Puts the given string in the arguments under "user_id".
     */
    public static SecuritySettingsFragment newInstance(String userString) {
        SecuritySettingsFragment fragment = new SecuritySettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("user_id", userString);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context activity) {
        // The Communicator cast is guarded by an Activity check. The DeviceController cast below
        // is wrapped so that a failure names the host in its message.
        if (activity instanceof Activity)
            communicator = (Communicator) activity;
        // Registers this fragment as the previous fragment before calling the superclass attach.
        communicator.setPreviousFragment(this);
        super.onAttach(activity);
        try {
            mController = (DeviceController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DeviceController callback interface.");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before inflating, which relies on onAttach having set mController.
        String keyphrase = mController.getNetworkKeyPhrase();
        View view = inflater.inflate(R.layout.security_settings_fragment, container, false);
        passwordEditText = view.findViewById(R.id.network_pass);
        confirmPasswordEditText = view.findViewById(R.id.conform_network_pass);
        passwordLayout = view.findViewById(R.id.passwordLayout);
        confirmPasswordLayout = view.findViewById(R.id.confirmPasswordLayout);
        TextView bridgeAddressTextView = view.findViewById(R.id.textBridgeAddress);
        savePassword = view.findViewById(R.id.savePassword);
        bridgeAddressTextView.setText(mController.getBridgeAddress());
        communicator.getDoneView().setVisibility(View.GONE);
        communicator.setPageTitle(getString(R.string.manage_network_password));
        // Passes true to the host's drawer toggle, and the following line rewires the toolbar
        // navigation icon to trigger a back press while this screen is in use.
        communicator.toggleDrawer(true);
        ((FanActivity) getActivity()).getToolbar().setNavigationOnClickListener(view12 -> getActivity().onBackPressed());


        // Only the password field is filled. The confirm field starts empty, so validate fails
        // with the confirm error until the user retypes the password.
        if (keyphrase != null) {
            passwordEditText.setText(keyphrase);
        }

        showPassword = view.findViewById(R.id.show_password_switch);
        // Flips both fields between plain and masked text and keeps each cursor at the end of its
        // text.
        showPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                confirmPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordEditText.setSelection(passwordEditText.getText().length());
                confirmPasswordEditText.setSelection(confirmPasswordEditText.getText().length());

            } else {
                confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordEditText.setSelection(passwordEditText.getText().length());
                confirmPasswordEditText.setSelection(confirmPasswordEditText.getText().length());
            }
        });

        // Runs savePassword only when every check in validate passes.
        savePassword.setOnClickListener(view1 -> {
            if (validate()) {
                savePassword();
            }
        });
        view.setOnTouchListener(this);
        return view;
    }

    /**
     * Stores "Connected" and "fan_password" with their own commits and hides the keyboard through
     * the activity before calling the controller.
     */
    private void savePassword() {
        ((FanActivity) getActivity()).getSharedPreferencesEditor().putBoolean("Connected", true).commit();
        ((FanActivity) getActivity()).getSharedPreferencesEditor().putString("fan_password", passwordEditText.getText().toString()).commit();
        ((FanActivity) getActivity()).hideKeyBoard(passwordEditText);
        // The controller gets the password and the show-password state; the two lines after it
        // then mark the key phrase as set on the activity and persist "PasswordSet".
        mController.setSecurity(passwordEditText.getText().toString(), showPassword.isChecked());
        ((FanActivity) mController).networkKeyPhraseSet = true;
        ((FanActivity) mController).getSharedPreferencesEditor().putBoolean("PasswordSet", true).commit();


    }

    /**
     * Resets both errors, then stops at the first failing check: password empty, confirm empty
     * after trimming, password under 6 characters after trimming, or the fields not exactly equal.
     * For example, "abcdef" against "abcdeg" passes the first three checks and shows the mismatch
     * error on the confirm field.
     */
    private boolean validate() {
        boolean valid = true;
        passwordLayout.setError(null);
        confirmPasswordLayout.setError(null);
        if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
            passwordLayout.setError(getString(R.string.error_enter_password));
            valid = false;
        } else if (TextUtils.isEmpty(confirmPasswordEditText.getText().toString().trim())) {
            confirmPasswordLayout.setError(getString(R.string.error_confirm_password));
            valid = false;
        } else if (passwordEditText.getText().toString().trim().length() < 6) {
            passwordLayout.setError(getString(R.string.error_length_password));
            valid = false;
        } else if (!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
            confirmPasswordLayout.setError(getString(R.string.error_password_do_not_match));
            valid = false;
        }
        return valid;
    }

    /**
     * Hides the keyboard for the touched view and returns false so the event keeps flowing to
     * other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return false;
    }

}
