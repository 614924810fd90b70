/*
 * Opens an edit screen for one stored product: onCreate looks the product up by the
 * "serial_number" extra and, by its product code, puts the matching form fragment into the
 * container, while the edit button passes whichever form is shown to saveForm. For the "PMP" code
 * the form is built only after a POST for nicknames returns. The listed names, minus those already
 * used by stored pumps, become the array given to AddPumpFragment. mSelectedFragment is the shared
 * state: it is set whenever a form is shown and is later read by the click handler and by
 * onActivityResult.
 */
package com.lorriro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.fan.fragments.AddFanFragment;
import com.lorriro.ui.inverter.AddInverterFragment;
import com.lorriro.ui.plug.fragment.AddPlugFragment;
import com.lorriro.ui.pump.AddPumpFragment;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.stabilizer.AddStabilizerFragment;
import com.lorriro.ui.verano.AddVeranoFragment;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProductActivity extends BaseActivity implements View.OnClickListener {
	private Product mProduct;
	private Fragment mSelectedFragment;
	private RelativeLayout mEdit;
	/**
	 * Names offered to the pump or stabilizer form; null until a nickname response has been
	 * parsed.
	 */
	private String[] nicknames;
	/**
	 * Working list that each nickname handler replaces, not appends to, before copying it into
	 * nicknames.
	 */
	private ArrayList<String> filteredNickNames = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_product);
		initToolBar(getString(R.string.edit_product), true);
		initSharedPreference();
		initHelpers();
		initActions();
		// The product must already be stored locally, and its code picks the form below; a code
		// not listed in the switch shows no form and leaves mSelectedFragment null.
		mProduct = mProductActions.getProductBySerialNumber(getIntent().getStringExtra("serial_number"));
		switch (mProduct.getProductCode()) {
			case "INV":
				mSelectedFragment = AddInverterFragment.newInstance(mProduct.getSerialNumber());
				this.setFragment(mSelectedFragment);
				break;
			case "SF1":
				mSelectedFragment = AddFanFragment.newInstance(mProduct.getSerialNumber());
				this.setFragment(mSelectedFragment);
				break;
			case "PMP":
				try {
					// The pump form is shown from the nickname callback, so mSelectedFragment
					// stays unset until the response arrives; "4" routes that callback to the pump
					// handler.
					fetchNickname("4");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "STBR":
				mSelectedFragment = AddStabilizerFragment.newInstance(mProduct.getSerialNumber(), nicknames);
				this.setFragment(mSelectedFragment);
				break;
			case "PLG":
				mSelectedFragment = AddPlugFragment.newInstance(mProduct.getSerialNumber());
				this.setFragment(mSelectedFragment);
				break;
			case "VR1":
				mSelectedFragment = AddVeranoFragment.newInstance(mProduct.getSerialNumber(), mProduct.getModelName());
				this.setFragment(mSelectedFragment);
				break;
		}
		mEdit = findViewById(R.id.editLayout);
		mEdit.setOnClickListener(this);
	}

	/**
	 * Sends the user id and the category id with the stored access and refresh tokens, and shows a
	 * modal spinner; on success it dispatches by category, "4" to the pump handler and any other
	 * id to the stabilizer handler.
	 */
	private void fetchNickname(String categoryId) throws JSONException {
		final Map<String, String> mHeaders = Util.getSimpleJsonRequestHeader();
		mHeaders.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
		final String refresh_token = mUserPreferenceActions.getKeyValue("refresh_token");
		JSONObject map = new JSONObject();
		map.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
		map.put(PumpConstants.CATEGORY_ID, categoryId);
		// The spinner is not cancellable, so the screen stays blocked until one of the two
		// callbacks dismisses it.
		progressHUD = KProgressHUD.create(this)
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setCancellable(false)
				.setAnimationSpeed(2)
				.setCustomView(new SpinView(this))
				.setLabel(getString(R.string.info_loading))
				.setDimAmount(0.5f)
				.show();
		mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?getNicknames", refresh_token, mHeaders, map, new RequestHelper.Listener() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Dismissed before parsing, so a failure in the handlers, which is only
					// printed, does not leave the spinner up.
					if (progressHUD != null && progressHUD.isShowing())
						progressHUD.dismiss();
					if(categoryId.equals("4")){
						handleNicknamesSuccess(response);
					}else {
						handleStNicknamesSuccess(response);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// Once the activity is closing, the error is neither shown nor passed on, so no
				// dialog opens on a finishing window.
				if (isFinishing()) {
					return;
				}
				if (progressHUD != null && progressHUD.isShowing()) {
					progressHUD.dismiss();
				}
				Util.handleResponse(EditProductActivity.this, error);
			}
		});
	}

	private void handleStNicknamesSuccess(JSONObject response) {
		try {
			JSONArray responseData = response.getJSONArray(PumpConstants.LISTING);
			filteredNickNames = handleStNicknameValidation(responseData);
			// If parsing throws, nicknames keeps its earlier value and the stabilizer form is
			// still shown with it.
			nicknames = new String[filteredNickNames.size()];
			for(int i = 0; i<nicknames.length;i++) {
				nicknames[i] = filteredNickNames.get(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mSelectedFragment = AddStabilizerFragment.newInstance(mProduct.getSerialNumber(),nicknames);
		setFragment(mSelectedFragment);
	}

	/**
	 * Returns the server's names minus every name held by a stored stabilizer. Example: server [A,
	 * B, C] and stored [B] give [A, C]. removeAll drops every copy of a match, so a repeated B
	 * would go too.
	 */
	private ArrayList<String> handleStNicknameValidation(JSONArray responseData) throws JSONException {
		ArrayList<String> allNicknames = new ArrayList<>();
		ArrayList<String> slectedNickNames = new ArrayList<>();

		if (responseData != null) {
			allNicknames.clear();
			for (int i = 0; i < responseData.length(); i++) {
				allNicknames.add(responseData.getString(i));
			}
		}

		// Names already taken on this device; the returned list is emptied once its names are
		// copied.
		List<Stabilizer> veranoEntities = mStabilizerActions.getCurrentNickNames();

		if (veranoEntities != null) {
			slectedNickNames.clear();
			for (int i = 0; i < veranoEntities.size(); i++) {
				slectedNickNames.add(veranoEntities.get(i).getName());
			}
		}
		veranoEntities.clear();
		// When no name is in use, nothing is removed.
		if (!slectedNickNames.isEmpty()) {
			allNicknames.removeAll(slectedNickNames);
		}
		return allNicknames;
	}

	/**
	 * Pump counterpart of handleStNicknamesSuccess; the form is shown even when parsing failed.
	 */
	private void handleNicknamesSuccess(JSONObject response) {
		try {
			JSONArray responseData = response.getJSONArray(PumpConstants.LISTING);
			filteredNickNames = handleNicknameValidation(responseData);
			nicknames = new String[filteredNickNames.size()];
			for(int i = 0; i<nicknames.length;i++) {
				nicknames[i] = filteredNickNames.get(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mSelectedFragment = AddPumpFragment.newInstance(mProduct.getSerialNumber(), nicknames);
		setFragment(mSelectedFragment);
	}

	/**
	 * Same filtering as the stabilizer version, but against the names of stored pumps. For
	 * example, server [P1, P2] and stored [P1] give [P2].
	 */
	private ArrayList<String> handleNicknameValidation(JSONArray responseData) throws JSONException {
		ArrayList<String> allNicknames = new ArrayList<>();
		ArrayList<String> slectedNickNames = new ArrayList<>();

		if (responseData != null) {
			allNicknames.clear();
			for (int i = 0; i < responseData.length(); i++) {
				allNicknames.add(responseData.getString(i));
			}
		}

		List<Pump> veranoEntities = mPumpActions.getCurrentNickNames();

		if (veranoEntities != null) {
			slectedNickNames.clear();
			for (int i = 0; i < veranoEntities.size(); i++) {
				slectedNickNames.add(veranoEntities.get(i).getName());
			}
		}
		veranoEntities.clear();
		if (!slectedNickNames.isEmpty()) {
			allNicknames.removeAll(slectedNickNames);
		}
		return allNicknames;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.editLayout: {
				saveForm(mSelectedFragment, "ACTION_EDIT");
			}
			break;
		}
	}

	/**
	 * Saves the shown product form, here with "ACTION_EDIT" and from AddProductActivity with
	 * "ACTION_ADD". Each form exposes a different save entry point; the first five pass the action
	 * where their method takes one.
	 */
	static void saveForm(Fragment form, String action) {
		// A null form, or a fragment of any type not listed here, matches no branch and nothing is
		// saved.
		if (form instanceof AddInverterFragment) {
			((AddInverterFragment) form).addProduct(action);
		} else if (form instanceof AddFanFragment) {
			((AddFanFragment) form).addProduct();
		} else if (form instanceof AddPumpFragment) {
			((AddPumpFragment) form).addProduct(action);
		} else if (form instanceof AddStabilizerFragment) {
			((AddStabilizerFragment) form).addProduct(action);
		} else if (form instanceof AddVeranoFragment) {
			((AddVeranoFragment) form).addProduct(action);
		} else if (form instanceof AddPlugFragment) {
			((AddPlugFragment) form).addOrEditProduct();
		}
	}

	protected void setFragment(Fragment frag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.container, frag);
		// commitAllowingStateLoss lets the swap run even after the activity has saved its state,
		// as when the nickname callback arrives late; the change may then be lost if the activity
		// is restored.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is forwarded to the shown form; other results stop at the base
		// class.
		if (requestCode == 1) {
			mSelectedFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
