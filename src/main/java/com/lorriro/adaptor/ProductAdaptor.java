/*
 * Binds the user's product list to RecyclerView rows and handles each row's taps, long presses,
 * sharing and deletion. Binding sets each row's name, icon, colours and status from its configured
 * status value, and reads the per-type record by serial number to decide whether the share and
 * edit icons appear. A tap opens a configuration, registration or control screen, or makes the
 * product the selected one. Selection is kept both in the ProductItem flags and in shared
 * preferences, and MainActivity's menu is then updated, so the context must be a MainActivity. A
 * share call on the server is followed by getProducts, whose SaveProductTask writes every returned
 * product and its type record to the database on a background thread.
 */
package com.lorriro.adaptor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.action.FanActions;
import com.lorriro.action.InverterActions;
import com.lorriro.action.PlugActions;
import com.lorriro.action.ProductActions;
import com.lorriro.action.PumpActions;
import com.lorriro.action.StabilizerActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.action.VeranoActions;
import com.lorriro.controller.ProductController;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.ProductItem;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.EditProductActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.MyProductsFragment;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.activity.OtaActivity;
import com.lorriro.ui.inverter.ConfigureInfoActivity;
import com.lorriro.ui.plug.activity.PlugBluetoothConfigInfoActivity;
import com.lorriro.ui.pump.ConfigInfoActivity;
import com.lorriro.ui.pump.adapter.SharedListAdapter;
import com.lorriro.ui.verano.ConfigInfoPebbleActivity;
import com.lorriro.ui.verano.ConfigureActivity;
import com.lorriro.ui.verano.iris.IrisConfigureActivity;
import com.lorriro.util.Util;
import com.lorriro.validators.InputValidator;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-type action objects are all built around one DatabaseHelper. Bind and click code reads
 * records through them by serial number and never keeps them between calls.
 */
public class ProductAdaptor extends RecyclerView.Adapter<ProductAdaptor.ProductViewHolder> {
    /**
     * Used to inflate layouts, read resources and start activities. It is also cast to
     * MainActivity for the action mode and menu updates, and to AppCompatActivity in addFragment.
     */
    private final Context mContext;
    /**
     * The list is held by reference and replaced by updateData. Selection changes set the flags on
     * its items in place, and a delete removes the item from this same list.
     */
    private ArrayList<ProductItem> mProductItems;
    private final SharedPreferences mSharedPreferences;
    /**
     * A single editor is reused for every selection key written below. Each put is followed by
     * apply or commit, so no write waits for a later call.
     */
    private final SharedPreferences.Editor mEditor;
    /**
     * mProgressHUD always refers to the most recently created spinner. Each new request overwrites
     * it, so a callback that checks isShowing dismisses whichever spinner is current, not
     * necessarily the one it started.
     */
    private KProgressHUD progressHUD, mProgressHUD;
    private final AlertHelper mAlertHelper;
    private final DatabaseHelper mDatabaseHelper;
    private final RequestHelper mRequestHelper;
    private final ProductActions mProductActions;
    public final PumpActions mPumpActions;
    public final FanActions mFanActions;
    private final InverterActions mInverterActions;
    private final StabilizerActions mStabilizerActions;
    private final PlugActions mPlugActions;
    public final VeranoActions mVeranoActions;
    private final UserPreferenceActions mUserPreferenceActions;
    /**
     * The builder for the share input dialog. It is reused on every tap, and each tap gives it a
     * newly inflated view before create.
     */
    private final AlertDialog.Builder mDialogBuilder;
    /**
     * Not null while the delete action mode is open. onDestroyActionMode sets it back to null, and
     * a tap on any row finishes it first.
     */
    private ActionMode mActionMode;
    /**
     * The fragment's stopCount and callPublish are used while PMP rows are bound.
     */
    private final MyProductsFragment myProductsFragment;
    private AlertDialog.Builder dialogBuilder;
    /**
     * The builder for the shared-list dialog. Like mDialogBuilder, it gets a new view and a new OK
     * listener on each tap.
     */
    private final AlertDialog.Builder mAlertDialog;
    private android.view.View viewLayout;
    private final ArrayList<String> emailList = new ArrayList<>();
    private AlertDialog.Builder alertDialogue;
    private android.view.View alertLayout;
    private android.view.View alertLayoutList;
    private android.view.View viewLayoutList;
    private SharedPreferences mPreferences;
    private final Pump pump;
    /**
     * Together with the mInverter, plug, mStabilizer, mVerano and mFan fields, this holds the
     * record most recently looked up. Every bind and click overwrites it, so it is only meaningful
     * right after the lookup that set it.
     */
    private Pump mPump;
    private Inverter mInverter;
    private final Stabilizer stabilizer;
    private Plug plug;
    private Stabilizer mStabilizer;
    private Verano mVerano;
    private final int previousLength = 0;
    private boolean showShareList = false;
    private Fan mFan;
    /**
     * Filled by getSharedList and handed to the SharedListAdapter in the shared-list dialog. It is
     * cleared before each fill.
     */
    private final ArrayList<String> mEmailList = new ArrayList<>();


    /**
     * All helpers are created here once per adapter. The context passed in must be a MainActivity,
     * or the casts in the selection and delete paths fail.
     */
    public ProductAdaptor(Context context, ArrayList<ProductItem> productItems, MyProductsFragment mProductFragment) {
        mContext = context;
        pump = new Pump();
        stabilizer = new Stabilizer();
        mAlertHelper = new AlertHelper(mContext);
        mDatabaseHelper = new DatabaseHelper(context);
        mRequestHelper = new RequestHelper(mContext);
        mProductActions = new ProductActions(mDatabaseHelper);
        mPumpActions = new PumpActions(mDatabaseHelper);
        mFanActions = new FanActions(mDatabaseHelper);
        mInverterActions = new InverterActions(mDatabaseHelper);
        mStabilizerActions = new StabilizerActions(mDatabaseHelper);
        mPlugActions = new PlugActions(mDatabaseHelper);
        mVeranoActions = new VeranoActions(mDatabaseHelper);
        mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
        mDialogBuilder = new AlertDialog.Builder(context);
        mAlertDialog = new AlertDialog.Builder(context);
        mProductItems = productItems;
        mSharedPreferences = context.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        myProductsFragment = mProductFragment;
    }

    /**
     * The new list is stored as given, not copied, and notifyDataSetChanged rebinds every visible
     * row from it. A null list would make getItemCount throw.
     */
    public void updateData(ArrayList<ProductItem> productItems) {
        mProductItems = productItems;

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProductViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_product, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(@NonNull final ProductViewHolder holder, final int position) {
        boolean showMenu = true;
        final ProductItem productItem = mProductItems.get(position);
        // Turning recycling off keeps each holder tied to one row. Visibility set for one product
        // is never carried into another product's row.
        holder.setIsRecyclable(false);
        // This must come first, because it hides the configured tick and the status text, which
        // the rules below then show as needed.
        setNameAndIcon(holder, productItem);
        // A selected row gets the primary background with white icon and edit tint. Any other row
        // gets a black background, a yellow icon tint and a grey edit tint.
        if (productItem.isSelected()) setSelection(holder, R.color.colorPrimary, R.color.colorWhite, R.color.colorWhite);
        else setSelection(holder, R.color.colorBlack, R.color.md_yellow_750, R.color.md_grey_750);

        // For status 3, the per-type record is read from the database and handleSharedList sets
        // the share and edit icons from its is_shared flag and its shared list. VR1 rows are only
        // handled this way when the model name is Iris or Pebble.
        if (productItem.getCode().equals("PMP") && productItem.getConfiguredStatus() == 3) {
            mPump = mPumpActions.getPump(productItem.getSerialNumber());
            handleSharedList(holder, mPump.getSharedList(), mPump.isShared());
        } else if (productItem.getCode().equals("INV") && productItem.getConfiguredStatus() == 3) {
            mInverter = mInverterActions.getInverter(productItem.getSerialNumber());
            handleSharedList(holder, mInverter.getSharedList(), mInverter.getIsShared());
        } else if (productItem.getCode().equals("STBR") && productItem.getConfiguredStatus() == 3) {
            mStabilizer = mStabilizerActions.getStabilizer(productItem.getSerialNumber());
            handleSharedList(holder, mStabilizer.getSharedList(), mStabilizer.isShared());
        } else if (productItem.getCode().equals("PLG") && productItem.getConfiguredStatus() == 3) {
            plug = mPlugActions.getPlug(productItem.getSerialNumber());
            handleSharedList(holder, plug.getSharedList(), plug.isShared());
        } else if (productItem.getCode().equals("VR1") && productItem.getConfiguredStatus() == 3) {
            Verano mVerano = mVeranoActions.getVerano(productItem.getSerialNumber());
            if (Util.isIrisOrPebble(mVerano.getModelName())) {
                handleSharedList(holder, mVerano.getSharedList(), mVerano.isShared());
            }
        } else if (productItem.getCode().equals("INV") || productItem.getCode().equals("SF1") || productItem.getCode().equals("VR1") || productItem.getCode().equals("PLG")) {
            holder.mImgEdit.setVisibility(View.VISIBLE);
        }

        // Only BLDC fans with status 3 get the shared-list handling, and only when a Fan record
        // exists. Every other SF1 row has its status text removed, though the status switch below
        // can make it visible again for status 2 or 4.
        if (productItem.getCode().equals("SF1")) { // for fan, checking with bldc or non bldc type
            if (Util.isBldcFan(productItem.getModel()) && productItem.getConfiguredStatus() == 3) {
                mFan = mFanActions.getFan(productItem.getSerialNumber());
                if (mFan != null) {
                    handleSharedList(holder, mFan.getSharedList(), mFan.isShared());
                }
            } else {
                holder.mStatus.setVisibility(View.GONE);
            }
        }

        // stopCount goes up on every bind of a PMP row and is not reset here. Example: the first
        // PMP row bound takes it to 1 and publishes "stop" if the pump is in WiFi mode and
        // STOP_FLAG is set, while later binds give 2, 3 and so on and publish nothing.
        if (productItem.getCode().equals("PMP")) {
            myProductsFragment.stopCount++;
            if ((PumpPref.getInstance(mContext).isPumpInWiFiMode() && BaseFragment.STOP_FLAG && myProductsFragment.stopCount == 1)) {
                myProductsFragment.callPublish("stop");
            }
        }

        // Status 3 shows the configured tick and status 2 shows the not-registered text. Status 1
        // sets the not-configured text but only makes it visible for STBR, PMP, PLG and INV, so
        // VR1 and SF1 rows keep it hidden. Status 4 always shows it, and any other value leaves
        // both hidden.
        switch (productItem.getConfiguredStatus()) {
            case 3:
                holder.mConfigured.setVisibility(View.VISIBLE);

                break;
            case 2:
                holder.mStatus.setVisibility(View.VISIBLE);
                holder.mStatus.setText(mContext.getString(R.string.not_registered));

                break;
            case 1:
                if (productItem.getCode().equals("STBR") || productItem.getCode().equals("PMP") || productItem.getCode().equals("PLG") || productItem.getCode().equals("INV")) {
                    holder.mStatus.setVisibility(View.VISIBLE);
                }
                holder.mStatus.setText(mContext.getString(R.string.not_configured));
                break;
            case 4:
                holder.mStatus.setVisibility(View.VISIBLE);
                holder.mStatus.setText(mContext.getString(R.string.not_configured));

                break;
            default:

        }

        // Tapping the share text opens a dialog listing the shared entries. Each tap inflates a
        // new layout, getSharedList fills mEmailList from the record's JSON array, and a new
        // SharedListAdapter is built over that list.
        holder.mShareText.setOnClickListener(v -> {
            viewLayoutList = LayoutInflater.from(mContext).inflate(R.layout.dialogue_shared_list, null);
            RecyclerView rvList = viewLayoutList.findViewById(R.id.rvSharedList);
            mAlertDialog.setView(viewLayoutList);
            mAlertDialog.setCancelable(false);

            if (productItem.getCode().equals("PMP")) {
                mPump = mPumpActions.getPump(productItem.getSerialNumber());
                getSharedList(mPump.getSharedList());
            } else if (productItem.getCode().equals("INV")) {
                mInverter = mInverterActions.getInverter(productItem.getSerialNumber());
                getSharedList(mInverter.getSharedList());
            } else if (productItem.getCode().equals("STBR")) {
                mStabilizer = mStabilizerActions.getStabilizer(productItem.getSerialNumber());
                getSharedList(mStabilizer.getSharedList());
            } else if (productItem.getCode().equals("VR1")) {
                // For VR1 and SF1 the list is only loaded for Iris or Pebble models and for BLDC
                // fans. For any other model mEmailList keeps its previous contents.
                if (Util.isIrisOrPebble(productItem.getModel())) {
                    mVerano = mVeranoActions.getVerano(productItem.getSerialNumber());
                    getSharedList(mVerano.getSharedList());
                }
            } else if (productItem.getCode().equals("SF1")) {
                if (Util.isBldcFan(productItem.getModel())) {
                    mFan = mFanActions.getFan(productItem.getSerialNumber());
                    getSharedList(mFan.getSharedList());
                }
            } else if (productItem.getCode().equals("PLG")) {
                plug = mPlugActions.getPlug(productItem.getSerialNumber());
                getSharedList(plug.getSharedList());
            }

            rvList.setLayoutManager(new LinearLayoutManager(mContext));
            SharedListAdapter adapter = new SharedListAdapter(mEmailList, mContext);
            rvList.setAdapter(adapter);
            // This redraws this adapter's product rows. The dialog's list gets its data from the
            // SharedListAdapter just created.
            notifyDataSetChanged();

            // On OK the record is read again and editSharedList refreshes the share icons. PLG has
            // no branch here, so a plug row's icons are left as they were.
            mAlertDialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                if (productItem.getCode().equals("PMP")) {
                    mPump = mPumpActions.getPump(productItem.getSerialNumber());
                    editSharedList(holder, mPump.getSharedList(), mPump.isShared());
                } else if (productItem.getCode().equals("INV")) {
                    mInverter = mInverterActions.getInverter(productItem.getSerialNumber());
                    editSharedList(holder, mInverter.getSharedList(), mInverter.getIsShared());
                } else if (productItem.getCode().equals("STBR")) {
                    mStabilizer = mStabilizerActions.getStabilizer(productItem.getSerialNumber());
                    editSharedList(holder, mStabilizer.getSharedList(), mStabilizer.isShared());
                } else if (productItem.getCode().equals("VR1")) {
                    if (Util.isIrisOrPebble(productItem.getModel())) {
                        mVerano = mVeranoActions.getVerano(productItem.getSerialNumber());
                        editSharedList(holder, mVerano.getSharedList(), mVerano.isShared());
                    }
                } else if (productItem.getCode().equals("SF1")) {
                    if (Util.isBldcFan(productItem.getModel())) {
                        mFan = mFanActions.getFan(productItem.getSerialNumber());
                        editSharedList(holder, mFan.getSharedList(), mFan.isShared());
                    }
                }

                dialogInterface.dismiss();
            });

            AlertDialog alert = mAlertDialog.create();
            alert.show();
        });

        // The share icon opens an input dialog for an email or phone number. Both buttons are
        // given null listeners and are wired only after show, because getButton returns the
        // buttons only once the dialog is shown.
        holder.mShare.setOnClickListener(v -> {
            viewLayout = LayoutInflater.from(mContext).inflate(R.layout.dialogue_share_input, null);
            mDialogBuilder.setView(viewLayout);
            final EditText etShareEmail = viewLayout.findViewById(R.id.etShareEmail);
            final EditText etSharePhone = viewLayout.findViewById(R.id.etSharePhone);
            mDialogBuilder.setPositiveButton(R.string.ok, null);
            mDialogBuilder.setNegativeButton(R.string.cancel_btn_label, null);
            AlertDialog alert = mDialogBuilder.create();
            alert.show();

            Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.color_tab_highlight_text));
            negativeButton.setOnClickListener(v1 -> alert.dismiss());
            Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.color_tab_highlight_text));
            // Replacing the OK listener keeps the dialog open when input fails validation. Only
            // the etShareEmail field is read. A value accepted as a mobile number is sent as the
            // phone with an empty email, and a value accepted as an email is sent the other way
            // round.
            positiveButton.setOnClickListener(v12 -> {
                if (validation(etShareEmail.getText().toString())) {
                    if (InputValidator.validateMobile(etShareEmail.getText().toString())) {
                        alert.dismiss();
                        shareProduct("", etShareEmail.getText().toString(), productItem, holder.mShareText);
                    }
                    if (InputValidator.validateEmail(etShareEmail.getText().toString())) {
                        alert.dismiss();
                        shareProduct(etShareEmail.getText().toString(), "", productItem, holder.mShareText);
                    }
                }
            });
        });

        // A dummy product (product type 1) only gets a toast. The listed codes, and any Iris or
        // Pebble model, open EditProductActivity with the serial number and code, and everything
        // else gets the feature-not-available toast.
        holder.mImgEdit.setOnClickListener(v -> {
            if (productItem.getProductType() == 1) {
                try { //for dummy product
                    android.widget.Toast.makeText(mContext, "You can't edit a dummy product.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (productItem.getCode().equals("INV") || productItem.getCode().equals("SF1") || productItem.getCode().equals("PMP") || productItem.getCode().equals("STBR") || productItem.getCode().equals("PLG") || Util.isIrisOrPebble(productItem.getModel())) {
                try {
                    Intent intent = new Intent(mContext, EditProductActivity.class);
                    intent.putExtra("serial_number", productItem.getSerialNumber());
                    intent.putExtra("product_code", productItem.getCode());
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Toast.makeText(mContext, R.string.error_feature_not_available, Toast.LENGTH_SHORT).show();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // Any tap first ends an open delete action mode, so the delete menu never stays over a
        // different row. The configured status then picks the route.
        holder.mContainer.setOnClickListener(v -> {
            if (mActionMode != null) {
                mActionMode.finish();
            }

            switch (productItem.getConfiguredStatus()) {
                case 1:
                    switch (productItem.getCode()) {
                        case "INV": // for inverter
                            // The serial must be present and contain no ASCII letter, because the
                            // regex matches any string with at least one letter. Example: "10452"
                            // goes on to configuration, while "AB104" or an empty serial shows the
                            // alert, whose OK opens EditProductActivity to correct it.
                            if (productItem.getSerialNumber() == null || productItem.getSerialNumber().isEmpty() || productItem.getSerialNumber().matches(".*[a-zA-Z]+.*")) {
                                mAlertHelper.showAlert("Product serial number in wrong format, please update and continue.", mContext.getString(R.string.ok), (dialog, which) -> {
                                    Intent intent = new Intent(mContext, EditProductActivity.class);
                                    intent.putExtra("serial_number", productItem.getSerialNumber());
                                    intent.putExtra("product_code", productItem.getCode());
                                    mContext.startActivity(intent);
                                }, false);
                            } else {
                                Intent intent = new Intent(mContext, ConfigureInfoActivity.class);
                                intent.putExtra("serial_number", productItem.getSerialNumber());
                                intent.putExtra("title", mContext.getString(R.string.configure));
                                mContext.startActivity(intent);
                            }

                            break;
                        // The model name here comes from the stored Verano record, not the list
                        // item. Iris and Pebble heaters go to their own configure screens, and
                        // every other VR1 model goes to ConfigureActivity.
                        case "VR1":
                            Intent intent1;
                            if (Util.isIrisOrPebble(mVeranoActions.getVerano(productItem.getSerialNumber()).getModelName())) {
                                gotoIrisOrPebbleConfigurePage(productItem);
                            } else { // for heaters other than Iris and Pebble
                                intent1 = new Intent(mContext, ConfigureActivity.class);
                                intent1.putExtra("serial_number", productItem.getSerialNumber());
                                intent1.putExtra("title", mContext.getString(R.string.configure));
                                mContext.startActivity(intent1);
                            }

                            break;
                        // PMP, BLDC SF1 and STBR all share ConfigInfoActivity and are told apart
                        // by product_config_code. The serial is also committed to preferences
                        // before the activity starts.
                        case "PMP":
                            if (productItem.getSerialNumber() == null || productItem.getSerialNumber().isEmpty() || productItem.getSerialNumber().matches(".*[a-zA-Z]+.*")) {
                                mAlertHelper.showAlert("Product serial number in wrong format, please update and continue.", mContext.getString(R.string.ok), (dialog, which) -> {
                                    Intent intent = new Intent(mContext, EditProductActivity.class);
                                    intent.putExtra("serial_number", productItem.getSerialNumber());
                                    intent.putExtra("product_code", productItem.getCode());
                                    mContext.startActivity(intent);
                                }, false);
                            } else {
                                intent1 = new Intent(mContext, ConfigInfoActivity.class);
                                intent1.putExtra("serial_number", productItem.getSerialNumber());
                                intent1.putExtra("title", mContext.getString(R.string.configure));
                                intent1.putExtra("product_config_code", "PUMP");
                                // commit writes the preference synchronously, so the serial is
                                // saved before startActivity runs.
                                mEditor.putString("selectedProductSN", productItem.getSerialNumber()).commit();
                                mContext.startActivity(intent1);
                            }

                            break;
                        case "SF1":
                            // BLDC fans also pass their device code. Non-BLDC fans skip the serial
                            // check and go to onClickFanProduct, which selects the product and
                            // opens the fan screen.
                            if (Util.isBldcFan(productItem.getModel())) { // for BLDC fan
                                if (productItem.getSerialNumber() == null || productItem.getSerialNumber().isEmpty() || productItem.getSerialNumber().matches(".*[a-zA-Z]+.*")) {
                                    mAlertHelper.showAlert("Product serial number in wrong format, please update and continue.", mContext.getString(R.string.ok), (dialog, which) -> {
                                        Intent intent = new Intent(mContext, EditProductActivity.class);
                                        intent.putExtra("serial_number", productItem.getSerialNumber());
                                        intent.putExtra("product_code", productItem.getCode());
                                        mContext.startActivity(intent);
                                    }, false);
                                } else {
                                    intent1 = new Intent(mContext, ConfigInfoActivity.class);
                                    intent1.putExtra("serial_number", productItem.getSerialNumber());
                                    intent1.putExtra("device_code", productItem.getDeviceCode());
                                    intent1.putExtra("title", mContext.getString(R.string.configure));
                                    intent1.putExtra("product_config_code", "FAN");
                                    mEditor.putString("selectedProductSN", productItem.getSerialNumber()).commit();
                                    mContext.startActivity(intent1);
                                }
                            } else { // for non-BLDC fan
                                onClickFanProduct(position, productItem);
                            }

                            break;
                        case "STBR":
                            if (productItem.getSerialNumber() == null || productItem.getSerialNumber().isEmpty() || productItem.getSerialNumber().matches(".*[a-zA-Z]+.*")) {
                                mAlertHelper.showAlert("Product serial number in wrong format, please update and continue.", mContext.getString(R.string.ok), (dialog, which) -> {
                                    Intent intent = new Intent(mContext, EditProductActivity.class);
                                    intent.putExtra("serial_number", productItem.getSerialNumber());
                                    intent.putExtra("product_code", productItem.getCode());
                                    mContext.startActivity(intent);
                                }, false);
                            } else {
                                intent1 = new Intent(mContext, ConfigInfoActivity.class);
                                intent1.putExtra("serial_number", productItem.getSerialNumber());
                                intent1.putExtra("title", mContext.getString(R.string.configure));
                                intent1.putExtra("product_config_code", "STABILIZER");
                                mEditor.putString("selectedProductSN", productItem.getSerialNumber()).commit();
                                mContext.startActivity(intent1);
                            }
                            break;
                        // PLG shows the wrong-format message from a string resource. On success it
                        // passes no extras, so the code and serial reach
                        // PlugBluetoothConfigInfoActivity only through preferences.
                        case "PLG":
                            if (productItem.getSerialNumber() == null || productItem.getSerialNumber().isEmpty() || productItem.getSerialNumber().matches(".*[a-zA-Z]+.*")) {
                                mAlertHelper.showAlert(mContext.getString(R.string.wrong_serial_number_format), mContext.getString(R.string.ok), (dialog, which) -> {
                                    Intent intent = new Intent(mContext, EditProductActivity.class);
                                    intent.putExtra("serial_number", productItem.getSerialNumber());
                                    intent.putExtra("product_code", productItem.getCode());
                                    mContext.startActivity(intent);
                                }, false);
                            } else {
                                mEditor.putString("selectedProductCode", "PLG").apply();
                                mEditor.putString("selectedProductSN", productItem.getSerialNumber()).apply();
                                intent1 = new Intent(mContext, PlugBluetoothConfigInfoActivity.class);
                                mContext.startActivity(intent1);
                            }

                            break;
                    }

                    break;
                // Status 4 goes to the Iris or Pebble configure page whatever the product code.
                case 4:
                    gotoIrisOrPebbleConfigurePage(productItem);
                    break;
                case 2:
                    Intent intent = new Intent(mContext, CRMRegisterActivity.class);
                    intent.putExtra("serial_number", productItem.getSerialNumber());
                    mContext.startActivity(intent);
                    break;
                // Status 3 makes the row the selected product. Iris and Pebble heaters first pass
                // permission gates, and every other code goes straight to updateSelected.
                case 3:
                    switch (productItem.getCode()) {
                        case "VR1":
                            Verano verano = mVeranoActions.getVerano(productItem.getSerialNumber());
                            // Pebble needs the exact-alarm permission on Android 12 and above.
                            // Without it the rationale alert is shown and the tap ends without
                            // selecting. Both models then need fine location; if it is missing,
                            // the disclosure dialog is shown and selection happens only when it is
                            // accepted.
                            if (verano.getModelName().contains("IRIS") || verano.getModelName().contains(VeranoConstants.TYPE_PEBBLE)) {
                                if (verano.getModelName().contains(VeranoConstants.TYPE_PEBBLE)) {
                                    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                                        showAlarmPermissionAlert();
                                        return;
                                    }
                                }

                                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    showDisclosureDialog(position, verano.getModelName().contains(VeranoConstants.TYPE_PEBBLE));
                                } else {
                                    updateSelected(position);
                                }
                            } else {
                                updateSelected(position);
                            }
                            break;
                        default:
                            updateSelected(position);
                            break;
                    }

                    break;
                default:
            }
        });

        // A long press opens the delete action mode, but not for a record whose is_shared is set
        // and is not "N". Such records get the unable-to-delete alert. A VR1 that is not Iris or
        // Pebble, or an SF1 that is not BLDC, does nothing.
        holder.mContainer.setOnLongClickListener(v -> {
            if (productItem.getCode().equals("PMP")) {
                mPump = mPumpActions.getPump(productItem.getSerialNumber());
                if (mPump.isShared() != null && !mPump.isShared().equals("N")) {
                    mAlertHelper.showAlert(mContext.getString(R.string.unable_to_delete), mContext.getString(R.string.ok), false);
                } else {
                    handlePdtWithoutShare(holder, position, productItem);
                }
            } else if (productItem.getCode().equals("INV")) {
                mInverter = mInverterActions.getInverter(productItem.getSerialNumber());
                if (mInverter.getIsShared() != null && !mInverter.getIsShared().equals("N")) {
                    mAlertHelper.showAlert(mContext.getString(R.string.unable_to_delete), mContext.getString(R.string.ok), false);
                } else {
                    handlePdtWithoutShare(holder, position, productItem);
                }
            } else if (productItem.getCode().equals("STBR")) {
                mStabilizer = mStabilizerActions.getStabilizer(productItem.getSerialNumber());
                if (mStabilizer.isShared() != null && !mStabilizer.isShared().equals("N")) {
                    mAlertHelper.showAlert(mContext.getString(R.string.unable_to_delete), mContext.getString(R.string.ok), false);
                } else {
                    handlePdtWithoutShare(holder, position, productItem);
                }
            } else if (productItem.getCode().equals("VR1")) {
                if (Util.isIrisOrPebble(productItem.getModel())) {
                    mVerano = mVeranoActions.getVerano(productItem.getSerialNumber());
                    if (mVerano.isShared() != null && !mVerano.isShared().equals("N")) {
                        mAlertHelper.showAlert(mContext.getString(R.string.unable_to_delete), mContext.getString(R.string.ok), false);
                    } else {
                        handlePdtWithoutShare(holder, position, productItem);
                    }
                }
            } else if (productItem.getCode().equals("SF1")) {
                if (Util.isBldcFan(productItem.getModel())) {
                    mFan = mFanActions.getFan(productItem.getSerialNumber());
                    if (mFan.isShared() != null && !mFan.isShared().equals("N")) {
                        mAlertHelper.showAlert(mContext.getString(R.string.unable_to_delete), mContext.getString(R.string.ok), false);
                    } else {
                        handlePdtWithoutShare(holder, position, productItem);
                    }
                }
            } else {
                // PLG and any other code go straight to the action mode without checking the share
                // flag.
                handlePdtWithoutShare(holder, position, productItem);
            }

            // Always true, so the long press is consumed and no click follows it.
            return showMenu;
        });
    }

    /**
     * Explains why exact alarms are needed. The positive button opens the system screen for
     * granting exact alarms through its settings action string, and the negative button only
     * closes the alert.
     */
    private void showAlarmPermissionAlert() {
        mAlertHelper.showAlert(null, R.string.alarm_rationale, mContext.getString(R.string.enable_alarm_permission), mContext.getString(R.string.cancel_alarm_permission),
                (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");

                    mContext.startActivity(intent);
                },
                (dialog1, which) -> dialog1.dismiss(),
                false);
    }

    /**
     * Builds the configure intent from the serial, a title and the device code from the stored
     * Verano record. The class is chosen by whether the list item's model contains the Iris or the
     * Pebble type, and only the Pebble screen gets the config code and model extras.
     */
    private void gotoIrisOrPebbleConfigurePage(ProductItem productItem) {
        Verano verano = mVeranoActions.getVerano(productItem.getSerialNumber());
        Intent intent = new Intent();
        intent.putExtra("serial_number", productItem.getSerialNumber());
        intent.putExtra("title", mContext.getString(R.string.configure_heater));
        intent.putExtra("device_code", verano.getDeviceCode());

        if (productItem.getModel().contains(VeranoConstants.TYPE_IRIS)) {
            intent.setClass(mContext, IrisConfigureActivity.class);
        } else if (productItem.getModel().contains(VeranoConstants.TYPE_PEBBLE)) {
            intent.setClass(mContext, ConfigInfoPebbleActivity.class);
            intent.putExtra("product_config_code", "WATER_HEATER");
            intent.putExtra("productModel", VeranoConstants.TYPE_PEBBLE);
        }

        mContext.startActivity(intent);
    }

    /**
     * Shows the location disclosure before the Iris or Pebble product is selected. Close and Deny
     * only dismiss it. Accept dismisses it and then calls updateSelected with the position
     * captured at bind time.
     */
    private void showDisclosureDialog(final int position, boolean isPebble) {
        Dialog dialog_master = new Dialog(mContext);
        dialog_master.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_master.setContentView(R.layout.dialog_disclosure);
        // The attributes are changed after setContentView, so the window spans the full width and
        // wraps its height.
        WindowManager.LayoutParams lp = dialog_master.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog_master.getWindow().setAttributes(lp);
        dialog_master.show();

        AppCompatButton btnDeny = dialog_master.findViewById(R.id.btnDeny);
        btnDeny.setText(R.string.cancel);
        AppCompatButton btnAccept = dialog_master.findViewById(R.id.btnAccept);
        btnAccept.setText(R.string.ok);

        if (isPebble) {
            TextView dialogDescText = dialog_master.findViewById(R.id.tvDisclosure);
            dialogDescText.setText(R.string.location_disclosure_msg_pebble);
        } else {
            TextView dialogDescText = dialog_master.findViewById(R.id.tvDisclosure);
            dialogDescText.setText(R.string.location_disclosure_msg_iris);
        }

        // The tvTxtV10 view is hidden here and shown again at the end only on Android 10 and
        // above. The last call decides its visibility.
        dialog_master.findViewById(R.id.tvTxtV10).setVisibility(View.GONE);

        dialog_master.findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_master.dismiss();
            }
        });

        dialog_master.findViewById(R.id.btnDeny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_master.dismiss();
            }
        });

        dialog_master.findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_master.dismiss();
                updateSelected(position);
            }
        });

        dialog_master.findViewById(R.id.tvTxtV10).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? View.VISIBLE : View.GONE);
    }

    /**
     * Called after the shared-list dialog closes. Only a product with is_shared "N" is changed:
     * the share icon is shown, and the share text is visible when the array has entries and
     * invisible otherwise. Example: "[]" hides the text. A parse error leaves visibility
     * unchanged.
     */
    private void editSharedList(ProductViewHolder holder, String sharedList, String isShared) {
        try {
            JSONArray jsonArray = new JSONArray(sharedList);
            //visibility change
            if (isShared.equals("N")) {
                holder.mShare.setVisibility(View.VISIBLE);
                if (jsonArray.length() > 0) {
                    holder.mShareText.setVisibility(View.VISIBLE);
                } else {
                    holder.mShareText.setVisibility(View.INVISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array element is stored as its JSON object string. The list is cleared first, so an
     * empty array leaves it empty. If parsing fails partway, the entries added before the error
     * stay.
     */
    private void getSharedList(String sharedList) {
        try {
            mEmailList.clear();
            JSONArray jsonArray = new JSONArray(sharedList);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonobject = jsonArray.getJSONObject(i);
                    mEmailList.add(jsonobject.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When is_shared is "N", the share and edit icons are shown, and the share text is shown only
     * for a non-empty string that parses to a non-empty array. Any other value hides both icons. A
     * null flag or bad JSON is caught and leaves visibility as earlier steps set it.
     */
    private void handleSharedList(ProductViewHolder holder, String sharedList, String isShared) {
        try {
            if (isShared.equals("N")) {
                holder.mShare.setVisibility(View.VISIBLE);
                holder.mImgEdit.setVisibility(View.VISIBLE);
                if (!sharedList.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(sharedList);
                    if (jsonArray.length() > 0) {
                        holder.mShareText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                holder.mImgEdit.setVisibility(View.INVISIBLE);
                holder.mShare.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the contextual delete menu on MainActivity. The row is highlighted while the mode is
     * open, and its selected or plain colour is restored when the mode ends.
     */
    private void handlePdtWithoutShare(final ProductViewHolder holder, final int position, final ProductItem productItem) {
        mActionMode = ((MainActivity) mContext).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                if (productItem.isSelected()) {
                    holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
                } else {
                    holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorLightGrey));
                }

                mode.getMenuInflater().inflate(R.menu.menu_product_option, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                // Returning false means the menu needs no change after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
                // Delete goes through deleteProduct, which asks for confirmation before any
                // request. Finishing the mode then triggers onDestroyActionMode, which resets
                // mActionMode and the row colour.
                if (item.getItemId() == R.id.action_delete) {
                    deleteProduct(productItem, position);
                    mActionMode.finish();

                    return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
                // Clearing the field lets the next row tap or long press start from no open mode.
                // The unselected colour restored here is white, while a fresh bind uses black.
                mActionMode = null;

                if (productItem.isSelected()) {
                    holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                } else {
                    holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                }
            }
        });
    }

    /**
     * The icon is a drawable resource id held by the item. The configured tick and status text are
     * hidden here so the later rules in onBindViewHolder start from a hidden state.
     */
    private void setNameAndIcon(ProductViewHolder holder, ProductItem productItem) {
        holder.mProductName.setText(productItem.getName());
        holder.mProductIcon.setImageDrawable(ContextCompat.getDrawable(mContext, productItem.getIcon()));
        holder.mImgEdit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_edit_outline));
        holder.mConfigured.setVisibility(View.INVISIBLE);
        holder.mStatus.setVisibility(View.INVISIBLE);
    }

    /**
     * The first argument is the row background, the second the product icon tint and the third the
     * edit icon tint. The name text and configured tick are always tinted white.
     */
    private void setSelection(ProductViewHolder holder, int colorPrimarySet, int colorWhiteSet, int yellowGereySet) {
        holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, colorPrimarySet));
        holder.mProductIcon.setColorFilter(ContextCompat.getColor(mContext, colorWhiteSet));
        holder.mConfigured.setColorFilter(ContextCompat.getColor(mContext, R.color.colorWhite));
        holder.mProductName.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        holder.mImgEdit.setColorFilter(ContextCompat.getColor(mContext, yellowGereySet));
    }

    /**
     * An empty value and a value that is neither a valid email nor a valid mobile number each show
     * their own toast and return false. The value is not trimmed before checking.
     */
    public boolean validation(String value) {
        if (value.equals("")) {
            Toast.makeText(mContext, R.string.error_email_or_phone, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!InputValidator.validateEmail(value) && !InputValidator.validateMobile(value)) {
            Toast.makeText(mContext, R.string.error_enter_valid_data, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Sends the user id and either a phone number or an email, with the other left empty, to the
     * server's share endpoint. The access token and the product's device token go in the headers,
     * and the refresh token goes to RequestHelper. A spinner is shown until the response or the
     * error arrives.
     */
    public void shareProduct(final String emailShare, String phoneShare, final ProductItem productItem, final android.widget.TextView mShareText) {
        mProgressHUD = KProgressHUD.create(mContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(mContext))
                .setLabel(mContext.getString(R.string.info_wait))
                .setDimAmount(0.5f)
                .show();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            jsonObject.put("contact_phone", phoneShare);
            jsonObject.put("email", emailShare);
            Map<String, String> mHeaders = Util.getSimpleJsonRequestHeader();
            mHeaders.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            mHeaders.put("Device-Token", productItem.getDeviceToken());
            String url = "https://appserver.example/mobileapps/verano/index.php?shareProduct";

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, mHeaders, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("jsonObject", response.toString());
                    if (mProgressHUD != null && mProgressHUD.isShowing()) {
                        mProgressHUD.dismiss();
                    }

                    // On success the share text is made visible before the product list is fetched
                    // again, so the row can open the shared-list dialog.
                    mShareText.setVisibility(View.VISIBLE);

                    // The spinner is dismissed before this call, because getProducts replaces
                    // mProgressHUD with its own spinner, which SaveProductTask dismisses later.
                    getProducts();
                    try {
                        // If the response has no statusMessage, the JSONException is only logged
                        // and no alert is shown.
                        JSONObject jsonObject = new JSONObject(response.toString());
                        mAlertHelper.showAlert(jsonObject.getString("statusMessage"), mContext.getString(R.string.ok), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    showShareList = false;
                    Log.e("jsonObject", error.toString());
                    if (mProgressHUD != null && mProgressHUD.isShowing()) {
                        mProgressHUD.dismiss();
                    }
                    Util.handleResponse(mContext, error);
                }
            });
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Non-BLDC fans cannot be deleted and get the no-option alert instead. Every other product
     * goes to the confirmation dialog.
     */
    private void deleteProduct(final ProductItem productItem, final int position) {
        if ("SF1".equals(productItem.getCode())) {
            if (Util.isBldcFan(productItem.getModel())) {
                handleDeleteProduct(productItem, position);
            } else {
                mAlertHelper.showAlert(mContext.getString(R.string.error_no_option), mContext.getString(R.string.ok), false);
            }
        } else {
            handleDeleteProduct(productItem, position);
        }
    }

    /**
     * After confirmation, the product code is posted with the user id and device token. Only a
     * successful response removes local data: the product, inverter, pump and verano rows are
     * deleted for every code, then the record for the row's own type.
     */
    private void handleDeleteProduct(final ProductItem productItem, final int position) {
        mAlertHelper.showAlert(null, mContext.getString(R.string.confirm_delete_product),
                mContext.getString(R.string.yes), mContext.getString(R.string.no), (dialog, which) -> {
                    mProgressHUD = KProgressHUD.create(mContext)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setCancellable(false)
                            .setAnimationSpeed(2)
                            .setCustomView(new SpinView(mContext))
                            .setLabel(mContext.getString(R.string.info_wait))
                            .setDimAmount(0.5f)
                            .show();
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                        jsonObject.put("product_code", productItem.getCode());
                        Map<String, String> mHeaders = Util.getSimpleJsonRequestHeader();
                        mHeaders.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
                        mHeaders.put("Device-Token", productItem.getDeviceToken());
                        String url = "https://appserver.example/mobileapps/verano/index.php?Products/deleteProduct";
                        String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

                        mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, mHeaders, jsonObject, new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (mProgressHUD != null && mProgressHUD.isShowing()) {
                                    mProgressHUD.dismiss();
                                }

                                mProductActions.deleteProduct(productItem.getSerialNumber());
                                mInverterActions.deleteInverter(productItem.getSerialNumber());
                                mPumpActions.deletePump(productItem.getSerialNumber());
                                mVeranoActions.deleteVerano(productItem.getSerialNumber());
                                // Deleting the selected product resets the three selection keys to
                                // "NONE" and rebuilds MainActivity's menu with an empty code.
                                if (productItem.isSelected()) {
                                    mEditor.putString("selectedProductCode", "NONE").apply();
                                    mEditor.putString("selectedProductName", "NONE").apply();
                                    mEditor.putString("selectedProductSN", "NONE").apply();
                                    ((MainActivity) mContext).
                                            updateMenu("", productItem.getName(), "", false);
                                }

                                if ("VR1".equals(productItem.getCode())) {
                                    VeranoActions mVeranoActions = new VeranoActions(mDatabaseHelper);
                                    mVeranoActions.deleteVerano(productItem.getSerialNumber());
                                }

                                if ("SF1".equals(productItem.getCode())) {
                                    mFanActions.deleteFan(productItem.getSerialNumber());
                                }

                                if ("PLG".equals(productItem.getCode())) {
                                    mPlugActions.deletePlug(productItem.getSerialNumber());
                                }

                                if ("STBR".equals(productItem.getCode())) {
                                    mStabilizerActions.deletestabilizer(productItem.getSerialNumber());
                                }

                                // With one item left, index 0 is removed whatever the position.
                                // Otherwise the position captured when the row was bound is used.
                                // Example: a list of 3 with position 2 removes the third item.
                                mProductItems.remove(mProductItems.size() == 1 ? 0 : position);

                                // A full redraw rebinds every row, so the click handlers pick up
                                // positions that match the shortened list.
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (mProgressHUD != null && mProgressHUD.isShowing()) {
                                    mProgressHUD.dismiss();
                                }

                                Util.handleResponse(mContext, error);
                            }
                        });
                    } catch (JSONException exc) {
                        exc.printStackTrace();
                    }
                }, (dialog, which) -> dialog.dismiss(), false);

    }

    /**
     * Runs only when the fan row is not already selected. It clears every item's flag, sets this
     * one, redraws, stores the code, name and serial, and rebuilds MainActivity's menu. It does
     * not store the model name or change the home menu, unlike updateSelected.
     */
    private void updateMenuForFan(int position) {
        if (!mProductItems.get(position).isSelected()) {
            for (ProductItem currentItem : mProductItems) {
                currentItem.setSelected(false);
            }

            mProductItems.get(position).setSelected(true);

            notifyDataSetChanged();

            mEditor.putString("selectedProductCode", mProductItems.get(position).getCode()).apply();
            mEditor.putString("selectedProductName", mProductItems.get(position).getName()).apply();
            mEditor.putString("selectedProductSN", mProductItems.get(position).getSerialNumber()).apply();
            ((MainActivity) mContext).
                    updateMenu(mProductItems.get(position).getCode(),
                            mProductItems.get(position).getName(),
                            mProductItems.get(position).getSerialNumber(),
                            false);
        }
    }

    /**
     * Makes the product at position the only selected item and stores its code, model, name and
     * serial for other screens. It always switches MainActivity to the product's home menu item,
     * even when the product was already selected.
     */
    private void updateSelected(int position) {
        if (!mProductItems.get(position).isSelected()) {
            for (ProductItem currentItem : mProductItems) {
                currentItem.setSelected(false);
            }

            mProductItems.get(position).setSelected(true);
            notifyDataSetChanged();
            mEditor.putString("selectedProductCode", mProductItems.get(position).getCode()).apply();
            mEditor.putString("selectedModelName", mProductItems.get(position).getModel()).apply();
            mEditor.putString("selectedProductName", mProductItems.get(position).getName()).apply();
            mEditor.putString("selectedProductSN", mProductItems.get(position).getSerialNumber()).apply();

            ((MainActivity) mContext).
                    updateMenu(mProductItems.get(position).getCode(),
                            mProductItems.get(position).getName(),
                            mProductItems.get(position).getSerialNumber(),
                            false);
            // These shared static values are reset only when the selection changes. Tapping the
            // already selected product keeps them.
            VeranoConstants.CURRENT_TEMPERATURE_VALUE = 0;
            VeranoConstants.isRelay = false;
        }

        // ProductController maps the product code to the menu item id that is checked next.
        int productHomeMenuID = ProductController.getProductHomeMenuID(mProductItems.get(position).getCode());
        ((MainActivity) mContext).setSelectedMenu(productHomeMenuID, true);

        validateMenuChecked(position, productHomeMenuID);
    }

    /**
     * If MainActivity has not inflated the home menu item, the menu is rebuilt for the product and
     * the item is selected again. Otherwise nothing is done, because updateSelected has already
     * selected it.
     */
    private void validateMenuChecked(int position, int productHomeMenuID) {
        if (!((MainActivity) mContext).isMenuItemInflated(productHomeMenuID)) {
            ((MainActivity) mContext).
                    updateMenu(mProductItems.get(position).getCode(),
                            mProductItems.get(position).getName(),
                            mProductItems.get(position).getSerialNumber(),
                            false);
            ((MainActivity) mContext).setSelectedMenu(productHomeMenuID, true);
        }
    }

    @Override
    public int getItemCount() {
        return mProductItems.size();
    }

    /**
     * Looks up the row's child views once per inflated row. Because recycling is turned off, each
     * holder serves a single product.
     */
    protected static class ProductViewHolder extends RecyclerView.ViewHolder {
        final android.widget.TextView mProductName;
        final android.widget.TextView mStatus;
        final ImageView mProductIcon;
        final ImageView mConfigured;
        final ImageView mImgEdit;
        final LinearLayout mContainer;
        final ImageView mShare;
        final android.widget.TextView mShareText;

        ProductViewHolder(View view) {
            super(view);
            mProductName = view.findViewById(R.id.productName);
            mStatus = view.findViewById(R.id.configureStatus);
            mProductIcon = view.findViewById(R.id.productIcon);
            mConfigured = view.findViewById(R.id.configured);
            mImgEdit = view.findViewById(R.id.imgEdit);
            mContainer = view.findViewById(R.id.container);
            mShare = view.findViewById(R.id.ivShare);
            mShareText = view.findViewById(R.id.tvShare);
        }
    }

    /**
     * When a previous OTA update is recorded as failed, an alert offers to resume it, and on OK
     * OtaActivity opens with the stored device name and the failed-update action. Otherwise the
     * fan becomes selected, a spinner shows briefly, and FanActivity opens with the serial, code
     * and user id.
     */
    private void onClickFanProduct(int position, final ProductItem productItem) {
        PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mSharedPreferences.getBoolean("ota_status", false)) {
            new AlertHelper(mContext).showAlert(null, mContext.getString(R.string.info_continue_failed_ota), mContext.getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                Intent intent = new Intent(mContext, OtaActivity.class);
                intent.putExtra("ota.device.extra.NAME", mSharedPreferences.getString("ota.device.extra.NAME", null));
                mContext.startActivity(intent.setAction("ACTION_UPDATE_OTA_FAILED"));
            }, false);
        } else {
            updateMenuForFan(position);

            mProgressHUD = KProgressHUD.create(mContext)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(mContext))
                    .setDimAmount(0.5f)
            ;
            mProgressHUD.show();

            // The Handler uses the current thread's looper, here the main thread, so the launch
            // runs 150 ms later on the UI thread after the spinner is dismissed.
            new Handler().postDelayed(() -> {
                if (mProgressHUD != null && mProgressHUD.isShowing()) {
                    mProgressHUD.dismiss();
                }

                Intent intent = new Intent(mContext, FanActivity.class);
                intent.putExtra("serial_number", productItem.getSerialNumber());
                intent.putExtra("product_code", productItem.getCode());
                intent.putExtra("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                mContext.startActivity(intent);
            }, 150);

        }
    }

    /**
     * Posts the user id with an App-Launch header of "false" to fetch the user's products. A
     * success only hands the response to SaveProductTask, which saves to the database. This method
     * does not change mProductItems or redraw the list.
     */
    public void getProducts() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            String url = "https://appserver.example/mobileapps/verano/index.php?getMyProducts";
            Map<String, String> mHeaders = Util.getSimpleJsonRequestHeader();
            mHeaders.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            mHeaders.put("App-Launch", String.valueOf(false));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mProgressHUD = KProgressHUD.create(mContext)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(mContext))
                    .setLabel(mContext.getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, mHeaders, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // the response carries device tokens, so it is not logged
                        Log.i("getProducts", "onResponse");
                        SaveProductTask saveProductTask = new SaveProductTask(response);
                        // The spinner stays up during the database writes and is dismissed in
                        // onPostExecute. On error it is dismissed right away.
                        saveProductTask.execute();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mProgressHUD != null && mProgressHUD.isShowing()) {
                        mProgressHUD.dismiss();
                    }

                    Log.i("getProducts", "onErrorResponse");
                }
            });
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Loads the stored inverter or starts a new one, then copies the name and registration. It
     * counts as registered only when crm_status exists and equals 1. Example: a new inverter with
     * crm_status 1 becomes configured, while an existing one keeps its stored configured value
     * whatever the server says.
     */
    private void saveInverter(JSONObject rowItem, Product product) {
        Inverter inverter = mInverterActions.getInverter(product.getSerialNumber());
        if (inverter == null) {
            inverter = new Inverter();
        }

        inverter.setSerialNumber(product.getSerialNumber());
        inverter.setName(product.getProductName());
        inverter.setRegistered(rowItem.has("crm_status") && rowItem.optInt("crm_status") == 1);

        try {
            // Share data is read only for registered inverters. A missing key is logged, and the
            // values already on the record stay.
            if (inverter.isRegistered()) {
                inverter.setIsShared(rowItem.getString("is_shared"));
                inverter.setSharedList(rowItem.getString("shared_products"));
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        Inverter temp = mInverterActions.getInverter(inverter.getSerialNumber());
        inverter.setConfigured(temp != null ? temp.isConfigured() : inverter.isRegistered());

        mInverterActions.updateInverter(inverter);
    }

    /**
     * Works like saveInverter, but the share fields are read whatever the registration. A missing
     * is_shared throws before shared_products is read, so the stored list is kept too.
     */
    private void savePump(JSONObject rowItem, Product product) {
        Pump pump = mPumpActions.getPump(product.getSerialNumber());
        if (pump == null) {
            pump = new Pump();
        }

        pump.setSerialNumber(product.getSerialNumber());
        pump.setName(product.getProductName());
        pump.setIsRegistered(rowItem.has("crm_status") && rowItem.optInt("crm_status") == 1);

        try {
            pump.setShared(rowItem.getString("is_shared"));
            pump.setSharedList(rowItem.getString("shared_products"));
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        Pump temp = mPumpActions.getPump(pump.getSerialNumber());
        pump.setConfigured(temp != null ? temp.isConfigured() : pump.isRegistered());

        mPumpActions.updatePump(pump);
    }

    /**
     * Only BLDC fans get a Fan record, and other fan models are skipped. Fields and configured
     * status follow the same rules as the pump.
     */
    private void saveFan(JSONObject rowItem, Product product) {
        if (Util.isBldcFan(product.getModelName())) {
            Fan fan = mFanActions.getFan(product.getSerialNumber());
            if (fan == null) {
                fan = new Fan();
            }

            fan.setSerialNumber(product.getSerialNumber());
            fan.setName(product.getProductName());
            fan.setRegistered(rowItem.has("crm_status") && rowItem.optInt("crm_status") == 1);

            try {
                fan.setShared(rowItem.getString("is_shared"));
                fan.setSharedList(rowItem.getString("shared_products"));
            } catch (JSONException exc) {
                exc.printStackTrace();
            }

            Fan temp = mFanActions.getFan(fan.getSerialNumber());
            fan.setConfigured(temp != null ? temp.isConfigured() : fan.isRegistered());

            mFanActions.updateFan(fan);
        }
    }

    /**
     * Same upsert as savePump. The configured flag comes from the stored record, or from
     * registration when no record exists yet.
     */
    private void saveStabilizer(JSONObject rowItem, Product product) {
        new Stabilizer();

        Stabilizer stabilizer = mStabilizerActions.getStabilizer(product.getSerialNumber());
        if (stabilizer == null) {
            stabilizer = new Stabilizer();
        }

        stabilizer.setSerialNumber(product.getSerialNumber());
        stabilizer.setName(product.getProductName());
        stabilizer.setIsRegistered(rowItem.has("crm_status") && rowItem.optInt("crm_status") == 1);

        try {
            stabilizer.setShared(rowItem.getString("is_shared"));
            stabilizer.setSharedList(rowItem.getString("shared_products"));
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        Stabilizer temp = mStabilizerActions.getStabilizer(stabilizer.getSerialNumber());
        stabilizer.setConfigured(temp != null ? temp.isConfigured() : stabilizer.isRegistered());

        mStabilizerActions.updateStabilizer(stabilizer);
    }

    /**
     * Runs on SaveProductTask's background thread. Each entry of product_list is saved as a
     * Product and then as its per-type record. Missing fields become empty strings through
     * optString. Products stored locally but absent from the response are not removed here.
     */
    private void saveProductsToLocal(JSONObject response) {
        try {
            // A missing product_list throws at once and nothing is saved. A JSONException on a row
            // stops every row after it, but rows already saved stay.
            JSONArray list = response.getJSONArray("product_list");
            ArrayList<String> serialNumbers = new ArrayList<>();
            for (int z = 0; z < list.length(); z++) {
                JSONObject rowItem = list.getJSONObject(z);

                Product product = new Product();
                product.setProductName(rowItem.optString("ssid_name"));
                product.setProductCode(rowItem.optString("product_code"));
                product.setSerialNumber(rowItem.optString("serial_number"));
                product.setDeviceToken(rowItem.optString("device_token"));
                product.setDealerName(rowItem.optString("dealer_name"));
                product.setDealerNumber(rowItem.optString("dealer_contact"));
                product.setModelId(rowItem.optString("product_id"));
                product.setModelName(rowItem.optString("model_name"));
                product.setPurchaseDate(rowItem.optString("purchase_date"));
                product.setCountryCode(rowItem.optString("country_code"));
                product.setCountryName(rowItem.optString("country_name"));
                product.setTimezoneId(rowItem.optString("time_zone_id"));
                product.setTimezoneName(rowItem.optString("time_zone_name"));

                mProductActions.updateProduct(product);
                serialNumbers.add(product.getSerialNumber());

                // A missing product code is an empty string and falls to default. VR1 rows get a
                // Verano record only for Iris or Pebble model names.
                switch (product.getProductCode()) {
                    case "VR1":
                        if (Util.isIrisOrPebble(product.getModelName())) {
                            saveIris(rowItem, product);
                        }
                        break;
                    case "INV":
                        saveInverter(rowItem, product);
                        break;
                    case "PMP":
                        savePump(rowItem, product);
                        break;
                    case "SF1":
                        saveFan(rowItem, product);
                        break;
                    case "STBR":
                        saveStabilizer(rowItem, product);
                        break;
                    case "PLG":
                        savePlug(rowItem, product);
                        break;
                    default:
                        break;
                }
            }

        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Same upsert as the pump, and it also stores the product image, the BLE and WiFi flags and
     * the device token. Missing values for these become empty strings.
     */
    private void savePlug(JSONObject rowItem, Product product) {
        Plug plug = mPlugActions.getPlug(product.getSerialNumber());
        if (plug == null) {
            plug = new Plug();
        }

        plug.setSerialNumber(product.getSerialNumber());
        plug.setName(product.getProductName());
        plug.setRegistered(rowItem.has("crm_status") && rowItem.optInt("crm_status") == 1);

        try {
            plug.setShared(rowItem.getString("is_shared"));
            plug.setSharedList(rowItem.getString("shared_products"));
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        Plug temp = mPlugActions.getPlug(plug.getSerialNumber());
        plug.setProductUrl(rowItem.optString("product_image"));
        plug.setConfigured(temp != null ? temp.isConfigured() : plug.isRegistered());
        plug.setHasBle(rowItem.optString("is_ble"));
        plug.setHasWiFi(rowItem.optString("is_wifi"));
        plug.setDeviceToken(product.getDeviceToken());
        mPlugActions.updatePlug(plug);
    }

    /**
     * Runs the database writes off the main thread, and onPostExecute runs back on the main thread
     * to dismiss the spinner started by getProducts. As an inner class it holds a reference to the
     * adapter while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    class SaveProductTask extends AsyncTask {
        private final JSONObject productList;

        private SaveProductTask(JSONObject response) {
            productList = response;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            saveProductsToLocal(productList);

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (mProgressHUD != null && mProgressHUD.isShowing()) {
                mProgressHUD.dismiss();
            }
        }
    }

    /**
     * Upserts the Verano record for an Iris or Pebble heater. For a new record, configured is set
     * when the stored registration value equals 1. An existing record keeps its configured flag.
     */
    private void saveIris(JSONObject rowItem, Product product) {
        Verano verano = mVeranoActions.getVerano(product.getSerialNumber());

        if (verano == null) {
            verano = new Verano();
        }

        verano.setSerialNumber(product.getSerialNumber());
        verano.setName(product.getProductName());
        // crm_status is stored as sent (1 registered, 0 not), as MyProductsFragment stores it.
        // Without the key the stored value stays.
        if (rowItem.has("crm_status")) {
            verano.setIsRegistered(rowItem.optInt("crm_status"));
        }

        try {
            verano.setShared(rowItem.getString("is_shared"));
            verano.setSharedList(rowItem.getString("shared_products"));
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        Verano temp = mVeranoActions.getVerano(verano.getSerialNumber());
        if (temp != null) {
            verano.setConfigured(temp.isConfigured());
        } else {
            verano.setConfigured(verano.getIsRegistered() == 1);
        }

        mVeranoActions.updateVerano(verano);
    }

    /**
     * Replaces the view with id container in the hosting activity and adds the transaction to the
     * back stack under the fragment's class name. The context must be an AppCompatActivity.
     */
    public void addFragment(Fragment fragment) {
        ((AppCompatActivity) mContext).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }
}
