/*
 * Emails the stored network password to an address the user types. The send button checks the
 * address with isEmailValid. If it passes, it opens a chooser for an ACTION_SEND message whose
 * body holds the password from the host's shared preferences; if not, it shows an error dialog.
 * The host must be a FanActivity implementing Communicator. onAttach registers this fragment as
 * the previous one and then throws, so attaching it always fails. When the chooser returns,
 * onActivityResult swaps in CreateGroupFragment and records MAIL_SENT as true, and touching the
 * root view hides the keyboard.
 */
package com.lorriro.ui.fan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.product.fan.interfaces.Communicator;
import com.lorriro.ui.fan.activity.FanActivity;

public class Email extends BaseFragment implements View.OnTouchListener {
	int PRIVATE_MODE = 0;
	/**
	 * Preference key written as true in onActivityResult.
	 */
	private String MAIL_SENT = "MAIL_SENT";

	public static boolean isEmailValid(final String email) {

		String emailReg;

		emailReg = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

		java.util.regex.Pattern pattern;
		java.util.regex.Matcher match;

		pattern = java.util.regex.Pattern.compile(emailReg,
				java.util.regex.Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(email);

		return match.matches();

	}
	private Communicator communicator;
	EditText recoveryMail;
	Button sendMail;
	Context _context;
	SharedPreferences pref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_email, container, false);
		// Relies on onAttach having stored communicator before the view is built.
		communicator.setPageTitle("Email");
		communicator.toggleDrawer(true);
		_context=getActivity();
		recoveryMail=view.findViewById(R.id.recover_mail_id);
		sendMail = view.findViewById(R.id.fetch_network_key_btn);
		sendMail.setOnClickListener(v -> {
			if(isEmailValid(recoveryMail.getText().toString())) {

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle mail.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { recoveryMail
								.getText().toString() });
				emailIntent
						.putExtra(android.content.Intent.EXTRA_SUBJECT,
								"Northwind Smart Network password recovery");

				emailIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								"Network Password: "
										+ ((FanActivity) getActivity()).getSharedPreferences().getString("fan_password", null));
				try {
					// Request code 1 is never checked; onActivityResult ignores both codes, so any
					// return, including a cancel, counts as sent.
					startActivityForResult(
							Intent.createChooser(emailIntent, "Send mail..."),
							1);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(),
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}
			}
			else{
				new AlertDialog.Builder(getActivity())
						.setTitle("Error")
						.setMessage(
								"Please enter valid email id!")
						.setPositiveButton(
								"Okay",
								new DialogInterface.OnClickListener() {

									// Left empty because the positive button already dismisses the
									// dialog.
									public void onClick(DialogInterface dialog, int which) {
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();

			}





		});

		view.setOnTouchListener(this);
		return view;

	}

	@Override
	public void onAttach(Context context) {

		if (context instanceof Activity) {
			communicator = (Communicator) context;
			// Registration happens before super.onAttach and before the throw below.
			communicator.setPreviousFragment(this);
		}

		super.onAttach(context);
		throw new RuntimeException("Email Fragment should NOT open in Acme App");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {

		communicator.replaceFragment(new CreateGroupFragment());
		((FanActivity)getActivity()).getSharedPreferencesEditor().putBoolean(MAIL_SENT, true);
		((FanActivity)getActivity()).getSharedPreferencesEditor().commit();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch still reaches other handlers after the keyboard is hidden.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return false;
	}



}
