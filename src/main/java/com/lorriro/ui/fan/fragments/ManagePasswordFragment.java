/*
 * Shows a screen where the user enters and confirms the fan's network password. The fields are
 * filled first from the stored "fan_password" preference and then from the controller's network
 * key phrase. The host activity must be both a Communicator and a DeviceController, and it is also
 * cast to FanActivity for its preferences and for setNewSecurity. Tapping save runs validate,
 * which checks the fields in a fixed order and stops at the first failure. Only when it passes
 * does savePassword persist the password, hide the keyboard, hand the password to the activity and
 * ask the communicator to show AssociationFragment.newInstance(0).
 */
package com.lorriro.ui.fan.fragments;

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

public class ManagePasswordFragment extends Fragment implements View.OnTouchListener {
    /**
     * Host activity seen through its device interface; it is set in onAttach, and onCreateView and
     * savePassword both depend on it.
     */
    private DeviceController mController;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    /**
     * Its checked state chooses plain or masked text and is also passed to setNewSecurity when
     * saving.
     */
    private SwitchView showPassword;
    private Communicator communicator;

    /**
     * Puts the given user id in the arguments under "user_id"; callers should create the fragment
     * this way rather than through the bare constructor.
     */
    public static Fragment newInstance(String user_id) {
        ManagePasswordFragment fragment = new ManagePasswordFragment();

        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context activity) {
        // This cast is outside the try, so a host that is not a Communicator fails with a plain
        // ClassCastException before super.onAttach runs.
        communicator = (Communicator) activity;
        // Registers this fragment with the host as the previous fragment before the fragment's own
        // attach work.
        communicator.setPreviousFragment(this);
        super.onAttach(activity);
        try {
            // A failed cast here is rethrown with a message naming the host, so the missing
            // interface is clear in the crash.
            mController = (DeviceController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DeviceController callback interface.");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before inflating; this relies on onAttach having already set mController.
        String keyphrase = mController.getNetworkKeyPhrase();
        View view = inflater.inflate(R.layout.fragment_manage_password, container, false);
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        passwordEditText = view.findViewById(R.id.network_pass);
        confirmPasswordEditText = view.findViewById(R.id.conform_network_pass);
        passwordLayout = view.findViewById(R.id.passwordLayout);
        confirmPasswordLayout = view.findViewById(R.id.confirmPasswordLayout);
        TextView bridgeAddressTextView = view.findViewById(R.id.mtextBridgeAddress);
        Button savePassword = view.findViewById(R.id.savePassword);

        bridgeAddressTextView.setText(mController.getBridgeAddress());
        // Hides the host's shared done control while this screen is shown.
        communicator.getDoneView().setVisibility(View.GONE);
        communicator.setPageTitle(getString(R.string.manage_network_password));
        // Null when no password has been saved yet, in which case this prefill is skipped.
        String fan_password = ((FanActivity) getActivity()).getSharedPreferences().getString("fan_password", null);
        if (fan_password != null) {
            passwordEditText.setText(fan_password);
            passwordEditText.setSelection(fan_password.length());
            confirmPasswordEditText.setText(fan_password);
        }
        // Applied after the stored password, so the key phrase wins when both exist: a stored
        // "abc123" and a key phrase "xyz789" leave both fields showing "xyz789".
        if (keyphrase != null) {
            passwordEditText.setText(keyphrase);
            // Moves the cursor to the end of the prefilled text.
            passwordEditText.setSelection(passwordEditText.getText().length());
            confirmPasswordEditText.setText(keyphrase);
        }

        showPassword = view.findViewById(R.id.mshow_password_switch);
        // Switches both fields together between plain and masked text, then puts each cursor back
        // at the end of its field.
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
        // Starts the screen with the switch off, meaning masked text.
        showPassword.setChecked(false);

        // Saving only happens when validate returns true; otherwise its error messages stay on the
        // layouts.
        savePassword.setOnClickListener(view1 -> {
            if (validate()) {
                savePassword();
            }
        });
        // Any touch on the background hides the keyboard; see onTouch.
        view.setOnTouchListener(this);

        return view;
    }

    /**
     * Writes "Connected" and "fan_password" with separate commits before the password goes to the
     * activity, so both preferences are stored even if the later steps fail.
     */
    private void savePassword() {
        ((FanActivity) getActivity()).getSharedPreferencesEditor().putBoolean("Connected", true).commit();
        ((FanActivity) getActivity()).getSharedPreferencesEditor().putString("fan_password", passwordEditText.getText().toString()).commit();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        ((FanActivity) mController).setNewSecurity(passwordEditText.getText().toString(), showPassword.isChecked());
        // Navigation happens last, after the password has been stored and the keyboard hidden.
        communicator.replaceFragment(AssociationFragment.newInstance(0));
    }

    /**
     * Clears old errors first so only the current problem shows. The checks run in order and stop
     * at the first failure: password empty, then confirm empty after trimming, then password
     * shorter than 6 after trimming, then an exact mismatch. For example, "  ab  " passes the
     * empty check but trims to 2 characters and gets the length error, while "secret1" against
     * "secret2" gets the mismatch error on the confirm field.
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

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Hides the keyboard for the touched view's window and returns false so the touch is not
     * consumed and normal handling goes on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return false;
    }
}
