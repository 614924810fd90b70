/*
 * Drives the demo product list: each ProductItem becomes one row showing its name, icon, selection
 * colours and configured status, plus share and edit icons read from the local Pump, Stabilizer
 * and Verano records. A tap on a row routes by configured status to registration, configuration or
 * product selection. A long tap opens a contextual delete mode unless the product was shared to
 * the user. The share dialog posts a share request, then getProducts reloads the user's products
 * and SaveProductTask writes them to the local database off the main thread. Rows, dialogs and
 * requests share mProductItems, mEmailList, the single mProgressHUD, and the "lorriro" preference
 * editor that holds the selectedDemo* keys. The context must be a DemoMainActivity, because
 * several paths cast it to one.
 */
package com.lorriro.adaptor.demo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.action.InverterActions;
import com.lorriro.action.ProductActions;
import com.lorriro.action.PumpActions;
import com.lorriro.action.StabilizerActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.action.VeranoActions;
import com.lorriro.controller.demo.DemoProductController;
import com.lorriro.entity.Inverter;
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
import com.lorriro.ui.demo.DemoMainActivity;
import com.lorriro.ui.demo.DemoMyProductsFragment;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.activity.OtaActivity;
import com.lorriro.ui.inverter.ConfigureInfoActivity;
import com.lorriro.ui.pump.ConfigInfoActivity;
import com.lorriro.ui.pump.adapter.SharedListAdapter;
import com.lorriro.ui.verano.ConfigureActivity;
import com.lorriro.ui.verano.iris.IrisConfigureActivity;
import com.lorriro.util.Util;
import com.lorriro.validators.InputValidator;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context passed in is cast to DemoMainActivity for the action mode and menu calls, so the
 * adapter only works inside that activity.
 */
public class DemoProductAdaptor extends RecyclerView.Adapter<DemoProductAdaptor.ProductViewHolder> {
    private Pump pump;
    private Inverter mInverter;
    private Stabilizer stabilizer;
    /**
     * Holds the pump last loaded by a bind or a click. Each use reloads it by serial number first,
     * so it carries no state between rows.
     */
    private Pump mPump;
    /**
     * Holds the Iris heater last loaded by a share-list or long-click handler. It is reloaded
     * before each use, like mPump.
     */
    private Verano mVerano;
    /**
     * Holds the stabilizer last loaded by a bind or a click. It is reloaded by serial number
     * before each use.
     */
    private Stabilizer mStabilizer;
    private KProgressHUD progressHUD;
    private ArrayList<String> emailList= new ArrayList<>();
    private int previousLength = 0;
    private boolean showShareList = false;
    private AlertDialog.Builder dialogBuilder;
    private View viewLayout;
    private SharedPreferences mSharedPreferences;
    private AlertDialog.Builder alertDialogue;
    /**
     * The open contextual delete mode, or null when none is open. A row tap finishes it, and its
     * destroy callback sets it back to null.
     */
    private ActionMode mActionMode;
    private SharedPreferences.Editor mEditor;
    /**
     * One progress spinner shared by share, delete, fan launch and refresh. Each flow replaces
     * this reference before showing, and every callback dismisses whatever it points to at that
     * moment, so two overlapping requests dismiss the newer spinner.
     */
    private KProgressHUD mProgressHUD;
    private View viewLayoutList;
    /**
     * Backs the shared-with dialog. getSharedList refills this same instance, and it is handed
     * straight to SharedListAdapter, so the dialog shows whatever the last refill put in it.
     */
    private final ArrayList<String> mEmailList = new ArrayList<>();
    private View alertLayout,alertLayoutList;
    /**
     * The list the adapter draws. Selection flags on its items are changed in place, and
     * deleteProduct removes entries from it.
     */
    private ArrayList<ProductItem> mProductItems;

    /**
     * Every action class is built on the one DatabaseHelper, so all product, pump, inverter,
     * stabilizer, Iris heater and preference reads go through the same helper. The two dialog
     * builders are created once and reused for every dialog, so each use must set its own view and
     * buttons again. The fragment is kept only so binding can add to its stopCount.
     */
    public DemoProductAdaptor(Context context, ArrayList<ProductItem> productItemArrayList, DemoMyProductsFragment fragment) {
        this.mContext = context;
        this.pump = new Pump();
        this.stabilizer = new Stabilizer();
        this.mAlertHelper = new AlertHelper(context);
        this.mDatabaseHelper = new DatabaseHelper(context);
        this.mRequestHelper = new RequestHelper(context);
        this.mProductActions = new ProductActions(this.mDatabaseHelper);
        this.mPumpActions = new PumpActions(this.mDatabaseHelper);
        this.mInverterActions = new InverterActions(this.mDatabaseHelper);
        this.mStabilizerActions = new StabilizerActions(this.mDatabaseHelper);
        this.mVeranoActions = new VeranoActions(this.mDatabaseHelper);
        this.mUserPreferenceActions = new UserPreferenceActions(this.mDatabaseHelper);
        this.mDialogBuilder = new AlertDialog.Builder(context);
        this.mAlertDialog = new AlertDialog.Builder(context);
        this.mProductItems = productItemArrayList;
        // All selection keys live in this private "lorriro" file. The editor is kept and reused for
        // every write.
        this.mSharedPreferences = context.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        this.mEditor = mSharedPreferences.edit();
        this.demoMyProductsFragment = fragment;
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later removals in deleteProduct
     * also change the caller's list. The call then redraws every row.
     */
    public void updateData(ArrayList<ProductItem> productItemArrayList) {
        this.mProductItems = productItemArrayList;
        notifyDataSetChanged();
    }
    /**
     * mAlertDialog builds the shared-with list dialog and mDialogBuilder builds the share input
     * dialog. Each click calls setView and the button setters again before create, which replaces
     * the previous settings.
     */
    private final AlertDialog.Builder mAlertDialog, mDialogBuilder;
    private Context mContext;
    private AlertHelper mAlertHelper;
    private DatabaseHelper mDatabaseHelper;
    private RequestHelper mRequestHelper;
    private ProductActions mProductActions;
    public final PumpActions mPumpActions;
    private InverterActions mInverterActions;
    private StabilizerActions mStabilizerActions;
    public final VeranoActions mVeranoActions;
    private UserPreferenceActions mUserPreferenceActions;

    private SharedPreferences mPreferences;
    private DemoMyProductsFragment demoMyProductsFragment;

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches the view
        // itself.
        View inflated = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product, parent, false);
        return new ProductViewHolder(inflated);
    }

    /**
     * Saves a getMyProducts response to the database on a background thread, then closes the
     * spinner on the main thread. getProducts shows that spinner and leaves it open on success, so
     * it stays up until the local save has finished.
     */
    class SaveProductTask extends AsyncTask {

        private final JSONObject productList;

        private SaveProductTask(JSONObject response) {
            productList = response;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Writes products, pumps, stabilizers and Iris heaters through the shared
            // DatabaseHelper. It runs off the UI thread, so it must not touch views.
            saveProductsToLocal(productList);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Closes only the spinner mProgressHUD points to when the save ends. If another flow
            // replaced it in the meantime, that newer spinner is the one dismissed.
            if (mProgressHUD != null && mProgressHUD.isShowing()) {
                mProgressHUD.dismiss();
            }
        }
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, final  int position) {
        // The item and position are read once at bind time and captured by every listener below.
        // notifyDataSetChanged rebinds all rows, so after a removal or a reselection the listeners
        // get fresh values.
        final ProductItem item = mProductItems.get(position);
        // Rows are not recycled, as in the product list, so a holder never keeps another row's
        // share and edit icons.
        holder.setIsRecyclable(false);
        // setNameAndIcon first makes the configured and status views INVISIBLE, so the status
        // switch below only has to turn on what applies to this row.
        setNameAndIcon(holder,item);

        // A selected row gets the primary background with white icon and edit tints. Other rows
        // get a black background, a yellow icon and a grey edit icon. The name text is white in
        // both cases.
        if (item.isSelected()) {
            setSelection(holder,R.color.colorPrimary,R.color.colorWhite,R.color.colorWhite);
        } else {
            setSelection(holder,R.color.colorBlack,R.color.md_yellow_750,R.color.md_grey_750);
        }

        // Pump, stabilizer and Iris heater rows with status 3 take their share and edit icons from
        // the stored record's is-shared flag and shared list, as handled in handleSharedList.
        if (item.getCode().equals("PMP") && item.getConfiguredStatus() == 3) {
            mPump = mPumpActions.getPump(item.getSerialNumber());
            handleSharedList(holder,mPump.getSharedList(),mPump.isShared());
        }else if (item.getCode().equals("STBR") && item.getConfiguredStatus() == 3){
            mStabilizer= mStabilizerActions.getStabilizer(item.getSerialNumber());
            handleSharedList(holder,mStabilizer.getSharedList(),mStabilizer.isShared());

        }else if (item.getCode().equals("VR1") && item.getConfiguredStatus() == 3){
            Verano verano = mVeranoActions.getVerano(item.getSerialNumber());
            if (verano.getModelName().contains(VeranoConstants.TYPE_IRIS)) {
                handleSharedList(holder,verano.getSharedList(),verano.isShared());
            }
        }else if (item.getCode().equals("INV") || item.getCode().equals("SF1") || item.getCode().equals("VR1")) {
            holder.mImgEdit.setVisibility(View.VISIBLE);

        }
        // The status switch below can make this view visible again for statuses 2 and 4. For
        // status 1 it only sets the text, and SF1 is not among the codes that make it visible.
        if(item.getCode().equals("SF1")) {
            holder.mStatus.setVisibility(View.GONE);
        }
        // Every bind of a pump row adds one to the fragment's stopCount, so rebinding the list
        // counts the same pumps again.
        if (item.getCode().equals("PMP")) {
            demoMyProductsFragment.stopCount++;
            if (PumpPref.getInstance(mContext).isPumpInWiFiMode()) {
                if (BaseFragment.STOP_FLAG) {
                }
            }
        }

        // 1: not configured, 2: not registered, 3: configured, 4: configure on product
        switch (item.getConfiguredStatus()) {

            // Status 2 always shows the "not registered" text, whatever the product code.
            case 2:
                holder.mStatus.setVisibility(View.VISIBLE);
                holder.mStatus.setText(mContext.getString(R.string.not_registered));
                break;

            // Only stabilizer, pump, PLG and inverter rows show the "not configured" text here.
            // For other codes the text is set but the view stays INVISIBLE from setNameAndIcon.
            case 1:
                if (item.getCode().equals("STBR") || item.getCode().equals("PMP") || item.getCode().equals("PLG") || item.getCode().equals("INV")) {
                    holder.mStatus.setVisibility(View.VISIBLE);
                }
                holder.mStatus.setText(mContext.getString(R.string.not_configured));
                break;

            // Status 3 shows the configured check icon instead of the status text.
            case 3:
                holder.mConfigured.setVisibility(View.VISIBLE);
                break;

            case 4:
                holder.mStatus.setVisibility(View.VISIBLE);
                holder.mStatus.setText(mContext.getString(R.string.not_configured));
                break;

        }

        // Opens a dialog listing who the product has been shared with. The record is reloaded from
        // the database, so the dialog reflects the latest saved shared list rather than the value
        // read at bind time.
        holder.mShareText.setOnClickListener(v -> {
            viewLayoutList = LayoutInflater.from(mContext).inflate(R.layout.dialogue_shared_list, null);
            RecyclerView rvSharedList= viewLayoutList.findViewById(R.id.rvSharedList);
            mAlertDialog.setView(viewLayoutList);
            mAlertDialog.setCancelable(false);

            // The Iris test here uses the row's own model string, while the bind step above uses
            // the stored Verano model name.
            if (item.getCode().equals("PMP")) {
                mPump = mPumpActions.getPump(item.getSerialNumber());
                getSharedList(mPump.getSharedList());
            }else if (item.getCode().equals("STBR")){
                mStabilizer = mStabilizerActions.getStabilizer(item.getSerialNumber());
                getSharedList(mStabilizer.getSharedList());
            }else if (item.getCode().equals("VR1") && item.getModel().contains(VeranoConstants.TYPE_IRIS)) {
                mVerano = mVeranoActions.getVerano(item.getSerialNumber());
                getSharedList(mVerano.getSharedList());
            }

            rvSharedList.setLayoutManager(new LinearLayoutManager(mContext));
            // Each entry handed to SharedListAdapter is the JSON text of one shared-list object,
            // produced by getSharedList.
            SharedListAdapter adapter = new SharedListAdapter(mEmailList,mContext);
            rvSharedList.setAdapter(adapter);
            notifyDataSetChanged();
            // On OK the record is read once more and editSharedList updates this row's share
            // icons, so a list that has become empty hides the share text.
            mAlertDialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                if (item.getCode().equals("PMP")) {
                    mPump = mPumpActions.getPump(item.getSerialNumber());
                    editSharedList(holder,mPump.getSharedList(),mPump.isShared());
                }else if (item.getCode().equals("STBR")){
                    mStabilizer = mStabilizerActions.getStabilizer(item.getSerialNumber());
                    editSharedList(holder,mStabilizer.getSharedList(),mStabilizer.isShared());
                }else if (item.getCode().equals("VR1") && item.getModel().contains(VeranoConstants.TYPE_IRIS)) {
                    mVerano = mVeranoActions.getVerano(item.getSerialNumber());
                    editSharedList(holder,mVerano.getSharedList(),mVerano.isShared());
                }
                dialogInterface.dismiss();
            });
            mAlertDialog.create().show();
        });

        // Opens a dialog that takes an email address or a mobile number and shares the product
        // with it.
        holder.mShare.setOnClickListener(v -> {
            viewLayout = LayoutInflater.from(mContext).inflate(R.layout.dialogue_share_input, null);
            mDialogBuilder.setView(viewLayout);
            final EditText editTextEmail = viewLayout.findViewById(R.id.etShareEmail);
            final EditText editTextPhone = viewLayout.findViewById(R.id.etSharePhone);
            // Both buttons are given null listeners here and real ones after show. This way a tap
            // on OK with invalid input does not close the dialog on its own.
            mDialogBuilder.setPositiveButton(R.string.ok, null);
            mDialogBuilder.setNegativeButton(R.string.cancel_btn_label, null);
            AlertDialog alertDialog = mDialogBuilder.create();
            alertDialog.show();
            // AlertDialog only creates its buttons during show, so getButton must come after the
            // show call.
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.color_tab_highlight_text));
            negativeButton.setOnClickListener(v1 -> alertDialog.dismiss());

            // OK closes the dialog only when the text passes validation. Otherwise validation's
            // toast explains the problem and the dialog stays open for correction.
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.color_tab_highlight_text));

            // The email field accepts either a mobile number or an email address
            positiveButton.setOnClickListener(v12 -> {
                // A value that validates as a mobile number is sent as contact_phone with an empty
                // email. A value that validates as an email is sent as email with an empty phone.
                if (validation(editTextEmail.getText().toString())) {
                    if (InputValidator.validateMobile(editTextEmail.getText().toString())) {
                        alertDialog.dismiss();
                        shareProduct("",editTextEmail.getText().toString(),item,holder.mShareText);
                    }
                    if (InputValidator.validateEmail(editTextEmail.getText().toString())) {
                        alertDialog.dismiss();
                        shareProduct(editTextEmail.getText().toString(),"",item,holder.mShareText);

                    }

                }
            });
        });

        // Product type 1 marks a dummy product, which cannot be edited. Inverter, fan, pump and
        // stabilizer rows, and any row whose model contains the Iris type, open
        // EditProductActivity with the serial and product code. All other rows get a "feature not
        // available" toast.
        holder.mImgEdit.setOnClickListener(v -> {
            if(item.getProductType() == 1)
            {
                try {
                    Toast.makeText(mContext, "You can't edit a dummy product.", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else
                if (item.getCode().equals("INV") || item.getCode().equals("SF1") || item.getCode().equals("PMP")
                    ||item.getCode().equals("STBR") || (item.getModel().contains(VeranoConstants.TYPE_IRIS))) {
                try {
                    Intent edit_intent = new Intent(mContext, EditProductActivity.class);
                    edit_intent.putExtra("serial_number", item.getSerialNumber());
                    edit_intent.putExtra("product_code", item.getCode());
                    mContext.startActivity(edit_intent);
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

        // Any open delete action mode is finished first, so it cannot stay on screen while the
        // user navigates away or changes the selection.
        holder.mContainer.setOnClickListener(v -> {
            if (mActionMode != null) {
                mActionMode.finish();
            }

            // Status 2 opens CRM registration. Status 1 starts the configuration flow for the
            // product code. Status 3 makes the row the selected product. Status 4 always opens
            // Iris configuration.
            switch (item.getConfiguredStatus()) {

                case 2:
                    Intent register_intent = new Intent(mContext, CRMRegisterActivity.class);
                    register_intent.putExtra("serial_number", item.getSerialNumber());
                    mContext.startActivity(register_intent);
                    break;

                case 1:
                    switch (item.getCode()) {

                        case "SF1":
                            onClickFanProduct(position, item);
                            break;

                        case "INV":
                            // The serial must be non-null, non-empty and contain no ASCII letter.
                            // For example, "1234567" opens ConfigureInfoActivity, while "AB1234"
                            // or "" shows the wrong-format alert, whose OK button opens
                            // EditProductActivity so the serial can be corrected.
                            if(item.getSerialNumber()!=null && !item.getSerialNumber().isEmpty() && !item.getSerialNumber().matches(".*[a-zA-Z]+.*")) {
                                Intent configure_intent = new Intent(mContext, ConfigureInfoActivity.class);
                                configure_intent.putExtra("serial_number", item.getSerialNumber());
                                configure_intent.putExtra("title", mContext.getString(R.string.configure));
                                mContext.startActivity(configure_intent);
                            }else {
                                mAlertHelper.showAlert("Product serial number in wrong format, please update and continue.",
                                        mContext.getString(R.string.ok),
                                        (dialog, which) -> {
                                            Intent edit_intent = new Intent(mContext, EditProductActivity.class);
                                            edit_intent.putExtra("serial_number", item.getSerialNumber());
                                            edit_intent.putExtra("product_code", item.getCode());
                                            mContext.startActivity(edit_intent);
                                        },false);
                                break;
                            }
                            break;
                        // Pumps use the same serial rule as inverters. The serial is stored as
                        // selectedDemoProductSN with commit, which writes synchronously, so the
                        // value is on disk before the configuration activity starts.
                        case "PMP":
                            if(item.getSerialNumber()!=null && !item.getSerialNumber().isEmpty() && !item.getSerialNumber().matches(".*[a-zA-Z]+.*")) {
                                Intent configure_pump = new Intent(mContext, ConfigInfoActivity.class);
                                configure_pump.putExtra("serial_number", item.getSerialNumber());
                                configure_pump.putExtra("title", mContext.getString(R.string.configure));
                                // Pumps and stabilizers launch the same ConfigInfoActivity. They
                                // differ only in this product_config_code extra.
                                configure_pump.putExtra("product_config_code", "PUMP");
                                mEditor.putString("selectedDemoProductSN", item.getSerialNumber()).commit();
                                mContext.startActivity(configure_pump);
                            }else {
                                mAlertHelper.showAlert("Product serial number in wrong format, please update and continue.",
                                        mContext.getString(R.string.ok),
                                        (dialog, which) -> {
                                            Intent edit_intent = new Intent(mContext, EditProductActivity.class);
                                            edit_intent.putExtra("serial_number", item.getSerialNumber());
                                            edit_intent.putExtra("product_code", item.getCode());
                                            mContext.startActivity(edit_intent);
                                        },false);
                                break;
                            }
                            break;
                        // The heater type comes from the stored Verano model name, tested against
                        // the literal "IRIS". Iris models also pass their device code to
                        // IrisConfigureActivity. Other heaters open ConfigureActivity.
                        case "VR1":
                            Verano veranoItem = mVeranoActions.getVerano(item.getSerialNumber());
                            if (veranoItem.getModelName().contains("IRIS")) {
                                Intent configure_iris = new Intent(mContext, IrisConfigureActivity.class);
                                configure_iris.putExtra("serial_number", item.getSerialNumber());
                                configure_iris.putExtra("title", mContext.getString(R.string.configure_heater));
                                configure_iris.putExtra("device_code", veranoItem.getDeviceCode());
                                mContext.startActivity(configure_iris);
                            } else {
                                Intent configure_water = new Intent(mContext, ConfigureActivity.class);
                                configure_water.putExtra("serial_number", item.getSerialNumber());
                                configure_water.putExtra("title", mContext.getString(R.string.configure));
                                mContext.startActivity(configure_water);
                            }
                            break;
                        // Stabilizers follow the same serial check and selection write as pumps,
                        // with "STABILIZER" as the config code.
                        case "STBR":
                            if(item.getSerialNumber()!=null && !item.getSerialNumber().isEmpty() && !item.getSerialNumber().matches(".*[a-zA-Z]+.*")) {
                                Intent configure_pump = new Intent(mContext, ConfigInfoActivity.class);
                                configure_pump.putExtra("serial_number", item.getSerialNumber());
                                configure_pump.putExtra("title", mContext.getString(R.string.configure));
                                configure_pump.putExtra("product_config_code", "STABILIZER");
                                mEditor.putString("selectedDemoProductSN", item.getSerialNumber()).commit();
                                mContext.startActivity(configure_pump);
                            }else {
                                mAlertHelper.showAlert("Product serial number in wrong format, please update and continue.",
                                        mContext.getString(R.string.ok),
                                        (dialog, which) -> {
                                            Intent edit_intent = new Intent(mContext, EditProductActivity.class);
                                            edit_intent.putExtra("serial_number", item.getSerialNumber());
                                            edit_intent.putExtra("product_code", item.getCode());
                                            mContext.startActivity(edit_intent);
                                        },false);
                                break;
                            }
                            break;
                    }
                    break;

                // A configured product becomes the selected product. updateSelected also moves the
                // menu to that product's home item.
                case 3:
                    updateSelected(position);
                    break;
                // Status 4 skips the code check and always opens Iris configuration, with the
                // device code read from the stored Verano.
                case 4:
                    Verano iris = mVeranoActions.getVerano(item.getSerialNumber());
                    Intent configure_iris = new Intent(mContext, IrisConfigureActivity.class);
                    configure_iris.putExtra("serial_number", item.getSerialNumber());
                    configure_iris.putExtra("title", mContext.getString(R.string.configure_heater));
                    configure_iris.putExtra("device_code", iris.getDeviceCode());
                    mContext.startActivity(configure_iris);
                    break;
            }
        });

        // Shared products can't be deleted by the user
        holder.mContainer.setOnLongClickListener(v -> {

            // A null is-shared value or "N" means the user owns the product, so the delete mode
            // may open. Any other value shows "unable to delete". Non-Iris heaters and every other
            // code skip the check. Returning true consumes the long press, so the tap handler does
            // not also run.
            if (item.getCode().equals("PMP")) {
                mPump = mPumpActions.getPump(item.getSerialNumber());
                if (mPump.isShared() != null && !mPump.isShared().equals("N")){
                    mAlertHelper.showAlert(mContext.getString(R.string.unable_to_delete), mContext.getString(R.string.ok), false);
                }else {
                    handlePdtWithoutShare(holder,position,item);
                }
            }else if (item.getCode().equals("STBR")) {
                mStabilizer = mStabilizerActions.getStabilizer(item.getSerialNumber());
                if (mStabilizer.isShared() != null && !mStabilizer.isShared().equals("N")){
                    mAlertHelper.showAlert(mContext.getString(R.string.unable_to_delete), mContext.getString(R.string.ok), false);
                }else {
                    handlePdtWithoutShare(holder,position,item);
                }
            }else if (item.getCode().equals("VR1")){
                if (item.getModel().contains(VeranoConstants.TYPE_IRIS)) {
                    mVerano = mVeranoActions.getVerano(item.getSerialNumber());
                    if (mVerano.isShared() != null && !mVerano.isShared().equals("N")){
                        mAlertHelper.showAlert(mContext.getString(R.string.unable_to_delete), mContext.getString(R.string.ok), false);
                    }else {
                        handlePdtWithoutShare(holder,position,item);
                    }
                }else {
                    handlePdtWithoutShare(holder,position,item);
                }
            } else {
                handlePdtWithoutShare(holder,position,item);
            }
            return true;
        });
    }

    /**
     * Changes the icons only for products the user owns (shared equal to "N"). The share icon is
     * shown, and the share text appears for a non-empty array or is hidden for "[]". Unlike
     * handleSharedList, this can hide the text again. Text that is not valid JSON, including "",
     * throws JSONException, which is logged, and the icons are left as they were.
     */
    private void editSharedList(ProductViewHolder holder, String sharedList, String shared) {
        try {
            JSONArray jsonArray = new JSONArray(sharedList);
            if (shared.equals("N")) {
                holder.mShare.setVisibility(View.VISIBLE);
                if (jsonArray.length() > 0){
                    holder.mShareText.setVisibility(View.VISIBLE);
                }else{
                    holder.mShareText.setVisibility(View.INVISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list first, then adds each array element as its JSON object text. For example, a
     * two-object array gives two entries. A parse error is logged and leaves the entries added
     * before it, or none.
     */
    private void getSharedList(String sharedList) {
        try {
            // The same list instance is handed to every SharedListAdapter.
            mEmailList.clear();
            JSONArray jsonArray = new JSONArray(sharedList);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    mEmailList.add(jsonObject.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a product the user owns ("N"), shows the share and edit icons, and shows the share text
     * only when the list is a non-empty JSON array. An empty string is checked before parsing. Any
     * other flag hides the edit and share icons. Every exception, including a null flag, is caught
     * and logged, and the icons keep the visibility already set.
     */
    private void handleSharedList(ProductViewHolder holder, String sharedList,
                                  String shared) {
        try {
            if (shared.equals("N")) {
                holder.mShare.setVisibility(View.VISIBLE);
                holder.mImgEdit.setVisibility(View.VISIBLE);
                if (!sharedList.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(sharedList);
                    if (jsonArray.length() > 0) {
                        holder.mShareText.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                holder.mImgEdit.setVisibility(View.INVISIBLE);
                holder.mShare.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a contextual action bar on the activity and keeps it in mActionMode. The row is
     * highlighted while the mode is open, its delete item runs deleteProduct, and closing the mode
     * restores the row's normal background.
     */
    private void handlePdtWithoutShare(final ProductViewHolder holder,final int position,final ProductItem item) {
        mActionMode = ((DemoMainActivity) mContext).startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (item.isSelected()) {
                    holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
                } else {
                    holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorLightGrey));

                }
                mode.getMenuInflater().inflate(R.menu.menu_product_option, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that the menu built in onCreateActionMode
                // needs no update.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item1) {
                if (item1.getItemId() == R.id.action_delete) {
                    deleteProduct(item, position);
                    // The mode is finished right after deleteProduct opens its confirm dialog, so
                    // the row leaves delete mode whether or not the user confirms.
                    mActionMode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The field is cleared so the row tap handler does not try to finish a mode that
                // is already closed. The restored background uses the same colours as
                // setSelection: primary when selected, white otherwise.
                mActionMode = null;
                if (item.isSelected()) {
                    holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                } else {
                    holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                }
            }
        });
    }

    /**
     * Besides name and icon, this resets the edit icon drawable and hides the status views, giving
     * every bind the same starting state.
     */
    private void setNameAndIcon(ProductViewHolder holder, ProductItem item) {
        holder.mProductName.setText(item.getName());
        holder.mProductIcon.setImageDrawable(ContextCompat.getDrawable(mContext, item.getIcon()));
        holder.mImgEdit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_edit_outline));
        holder.mConfigured.setVisibility(View.INVISIBLE);
        holder.mStatus.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the background, product icon and edit icon tints vary with selection. The configured
     * icon and the name are always white.
     */
    private void setSelection(ProductViewHolder holder, int bgColor, int iconColor, int imgColor) {
        holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, bgColor));
        holder.mProductIcon.setColorFilter(ContextCompat.getColor(mContext, iconColor));
        holder.mConfigured.setColorFilter(ContextCompat.getColor(mContext, R.color.colorWhite));
        holder.mProductName.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        holder.mImgEdit.setColorFilter(ContextCompat.getColor(mContext, imgColor));
    }

    /**
     * Returns true only when the text passes InputValidator as an email or as a mobile number. An
     * empty string and an invalid value each get a separate long toast and return false.
     */
    public boolean validation(String text) {
        boolean isValid = true;
        if (text.equals("")) {
            Toast.makeText(mContext, R.string.error_email_or_phone, Toast.LENGTH_LONG).show();
            isValid = false;
        } else if (!InputValidator.validateEmail(text) && !InputValidator.validateMobile(text)) {
            Toast.makeText(mContext, R.string.error_enter_valid_data, Toast.LENGTH_LONG).show();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Callers pass an email or a phone, leaving the other empty. The request carries the user id
     * and both contact fields, the access token and this product's device token go in headers, and
     * the refresh token is handed to the request helper.
     */
    public void shareProduct(String email, String phone, ProductItem item, TextView share){

        mProgressHUD = KProgressHUD.create(mContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(mContext))
                .setLabel(mContext.getString(R.string.info_wait))
                .setDimAmount(0.5F)
                .show();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                jsonObject.put("contact_phone", phone);
                jsonObject.put("email", email);
                Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
                headers.put("Device-Token",item.getDeviceToken());
                String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://backend.example/mobileapps/verano/index.php?shareProduct", refreshToken, headers, jsonObject,
                        new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e("jsonObject",response.toString());
                                // The spinner is dismissed before getProducts runs, because
                                // getProducts replaces mProgressHUD with its own spinner, and the
                                // share spinner would then stay up.
                                if (mProgressHUD != null && mProgressHUD.isShowing()) {
                                    mProgressHUD.dismiss();
                                }
                                // The view passed in is the row's share text, so the shared-with
                                // link appears as soon as the server accepts the share.
                                share.setVisibility(View.VISIBLE);
                                getProducts();
                                try {
                                    // The response is reparsed through its text. A response
                                    // without statusMessage throws here, which is caught, so no
                                    // alert is shown.
                                    JSONObject jsonObject = new JSONObject(response.toString());
                                    mAlertHelper.showAlert(jsonObject.getString("statusMessage"), mContext.getString(R.string.ok), true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure the spinner is closed and Util.handleResponse deals
                                // with the Volley error. The row's share text keeps its previous
                                // visibility.
                                showShareList = false;
                                Log.e("jsonObject",error.toString());
                                if (mProgressHUD != null && mProgressHUD.isShowing()) {
                                    mProgressHUD.dismiss();
                                }
                                Util.handleResponse(mContext, error);

                            }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    /**
     * Fan products (SF1) cannot be deleted here and only get an alert. Other products ask for
     * confirmation, and only "yes" sends the delete request. "no" just closes the dialog.
     */
    private void deleteProduct(final ProductItem item, final int position) {

        if ("SF1".equals(item.getCode())) {
            mAlertHelper.showAlert(mContext.getString(R.string.error_no_option), mContext.getString(R.string.ok), false);
        } else {            mAlertHelper.showAlert(null, mContext.getString(R.string.confirm_delete_product),
                    mContext.getString(R.string.yes), mContext.getString(R.string.no),
                    (dialog, which) -> {

                        mProgressHUD = KProgressHUD.create(mContext)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setCustomView(new SpinView(mContext))
                                .setLabel(mContext.getString(R.string.info_wait))
                                .setDimAmount(0.5F)
                                .show();

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                            jsonObject.put("product_code", item.getCode());
                            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
                            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
                            headers.put("Device-Token",item.getDeviceToken());
                            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

                            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://backend.example/mobileapps/verano/index.php?Products/deleteProduct", refreshToken, headers, jsonObject,
                                    new RequestHelper.Listener() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            if (mProgressHUD != null && mProgressHUD.isShowing()) {
                                                mProgressHUD.dismiss();
                                            }

                                            // Local rows are removed only after the server accepts
                                            // the delete. Each table is cleared by serial number,
                                            // whatever the product type.
                                            mProductActions.deleteProduct(item.getSerialNumber());
                                            mInverterActions.deleteInverter(item.getSerialNumber());
                                            mPumpActions.deletePump(item.getSerialNumber());
                                            mVeranoActions.deleteVerano(item.getSerialNumber());

                                            // If the deleted product was the selected one, the
                                            // three selection keys are set to "NONE" and the
                                            // activity menu is rebuilt with no product code.
                                            if (item.isSelected()) {
                                                mEditor.putString("selectedDemoProductCode", "NONE").apply();
                                                mEditor.putString("selectedDemoProductName", "NONE").apply();
                                                mEditor.putString("selectedDemoProductSN", "NONE").apply();
                                                ((DemoMainActivity) mContext).updateMenu("", item.getName(), "",false);
                                            }

                                            if ("VR1".equals(item.getCode())) {
                                                VeranoActions veranoActions = new VeranoActions(mDatabaseHelper);
                                                veranoActions.deleteVerano(item.getSerialNumber());
                                            }

                                            // With one item left, index 0 is removed whatever the
                                            // captured position. Otherwise the position captured
                                            // at bind time is removed. The full redraw that
                                            // follows rebinds every row, so each listener gets its
                                            // new position.
                                            mProductItems.remove(mProductItems.size() == 1 ? 0 : position);
                                            notifyDataSetChanged();

                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            if (mProgressHUD != null && mProgressHUD.isShowing()) {
                                                mProgressHUD.dismiss();
                                            }
                                            // On failure the spinner is closed and the local rows
                                            // and list stay as they were.
                                            Util.handleResponse(mContext, error);
                                        }
                                    });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }, (dialog, which) -> dialog.dismiss(), false);
        }
    }

    /**
     * Nothing happens if the fan is already selected. Otherwise every item is cleared and this one
     * is flagged, so at most one item stays selected. Only code, name and serial are stored; the
     * model name key is left as it was.
     */
    private void updateMenuForFan(int position) {
        if(!mProductItems.get(position).isSelected())
        {
            for (ProductItem item : mProductItems) {
                item.setSelected(false);
            }

            mProductItems.get(position).setSelected(true);
            notifyDataSetChanged();

            mEditor.putString("selectedDemoProductCode", mProductItems.get(position).getCode()).apply();
            mEditor.putString("selectedDemoProductName", mProductItems.get(position).getName()).apply();
            mEditor.putString("selectedDemoProductSN", mProductItems.get(position).getSerialNumber()).apply();
            ((DemoMainActivity) mContext).updateMenu(mProductItems.get(position).getCode(), mProductItems.get(position).getName(),
                    mProductItems.get(position).getSerialNumber(), false);
        }
    }

    /**
     * Selects a configured product. If it was not selected yet, flags only this item, stores its
     * code, model name, name and serial, rebuilds the menu, and resets the static heater
     * temperature and relay values. In every case it then moves the activity to the product's home
     * menu item.
     */
    private void updateSelected(int position) {
        int menuItemID;
        if(!mProductItems.get(position).isSelected())
        {
            for (ProductItem item : mProductItems) {
                item.setSelected(false);
            }

            mProductItems.get(position).setSelected(true);
            notifyDataSetChanged();
            mEditor.putString("selectedDemoProductCode", mProductItems.get(position)
                    .getCode()).apply();
            mEditor.putString("selectedDemoModelName", mProductItems.get(position)
                    .getModel()).apply();
            mEditor.putString("selectedDemoProductName", mProductItems.get(position)
                    .getName()).apply();
            mEditor.putString("selectedDemoProductSN",
                    mProductItems.get(position).getSerialNumber()).apply();
            ((DemoMainActivity) mContext).updateMenu(mProductItems.get(position).getCode(),
                    mProductItems.get(position).getName(),
                    mProductItems.get(position).getSerialNumber(), false);
            // These values are static, so they are reset here to keep the previous heater's
            // temperature and relay state from carrying over to the newly selected product.
            VeranoConstants.CURRENT_TEMPERATURE_VALUE = 0.0F;
            VeranoConstants.isRelay = false;
        }

        // This runs even when the row was already selected, so a tap on the selected configured
        // row takes the user back to its home menu item.
        menuItemID = DemoProductController.getProductHomeMenuID(
                mProductItems.get(position).getCode());
        ((DemoMainActivity) mContext).setSelectedMenu(menuItemID, true);
        validateMenuChecked(position, menuItemID);
    }

    /**
     * If the home menu item for this product is not inflated in the activity, the menu is rebuilt
     * for this product and the item selected again. This also covers an already selected row,
     * where updateSelected skipped updateMenu.
     */
    private void validateMenuChecked(int position, int menuItemID) {
        if (!((DemoMainActivity) mContext).isMenuItemInflated(menuItemID)) {
            ((DemoMainActivity) mContext).updateMenu(mProductItems.get(position).getCode(),
                    mProductItems.get(position).getName(),
                    mProductItems.get(position).getSerialNumber(), false);
            ((DemoMainActivity) mContext).setSelectedMenu(menuItemID, true);
        }
    }

    @Override
    public int getItemCount() {
        return mProductItems.size();
    }

    /**
     * Caches the row_product views once per row, so binding does not look them up again.
     */
    protected static class ProductViewHolder extends RecyclerView.ViewHolder {
        final TextView mProductName;
        final TextView mStatus,mShareText;
        final ImageView mProductIcon;
        final ImageView mConfigured,mShare;
        final LinearLayout mContainer;
        final ImageView mImgEdit;

        ProductViewHolder(View v) {
            super(v);
            mProductName = v.findViewById(R.id.productName);
            mStatus = v.findViewById(R.id.configureStatus);
            mProductIcon = v.findViewById(R.id.productIcon);
            mConfigured = v.findViewById(R.id.configured);
            mImgEdit = v.findViewById(R.id.imgEdit);
            mContainer = v.findViewById(R.id.container);
            mShare = v.findViewById(R.id.ivShare);
            mShareText = v.findViewById(R.id.tvShare);
        }
    }

        /**
         * An "ota_status" of true in the "lorriro" preferences means an earlier firmware update
         * was left unfinished. In that case the alert's OK button opens OtaActivity with the
         * failed-update action instead of the fan screen. Otherwise the fan is selected and a
         * spinner shows for 150 ms before FanActivity opens with the serial, product code and user
         * id.
         */
        private void onClickFanProduct(int position, final ProductItem item) {

            PreferenceManager.getDefaultSharedPreferences(mContext);
            if (mSharedPreferences.getBoolean("ota_status", false)) {
                new AlertHelper(mContext).showAlert(null, mContext.getString(R.string.info_continue_failed_ota),
                        mContext.getString(R.string.ok),
                        (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(mContext, OtaActivity.class);
                            // The device name comes from the "lorriro" preference file and is null
                            // if it was never stored.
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
                        .setDimAmount(0.5F);
                mProgressHUD.show();

                // new Handler() binds to the calling thread's looper, which is the main thread in
                // a click handler, so the delayed launch runs on the UI thread.
                new Handler().postDelayed(() -> {
                    if (mProgressHUD != null && mProgressHUD.isShowing()) {
                        mProgressHUD.dismiss();
                    }
                    Intent intent = new Intent(mContext, FanActivity.class);
                    intent.putExtra("serial_number", item.getSerialNumber());
                    intent.putExtra("product_code", item.getCode());
                    intent.putExtra("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                    mContext.startActivity(intent);
                }, 150);
            }
        }

    /**
     * Requests the user's product list with an App-Launch header of "false". On success the
     * response goes to SaveProductTask, which closes the spinner once the save is done. On failure
     * the spinner is closed here and only a log line is written.
     */
    public void getProducts() {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("App-Launch",String.valueOf(false));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mProgressHUD = KProgressHUD.create(mContext)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(mContext))
                    .setLabel(mContext.getString(R.string.info_wait))
                    .setDimAmount(0.5F)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://backend.example/mobileapps/verano/index.php?getMyProducts", refreshToken, headers, jsonObject,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.i("getProducts",mUserPreferenceActions.getKeyValue("user_id")+" response received");
                                new SaveProductTask(response).execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (mProgressHUD != null && mProgressHUD.isShowing()) {
                                mProgressHUD.dismiss();
                            }
                            Log.i("getProducts","onErrorResponse");
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from the stored pump or a new one, then sets serial and name from the product.
     * Registered means crm_status is present and equals 1. If is_shared is missing, the getString
     * call throws and the shared list is not updated either.
     */
    private void savePump(JSONObject object, Product product) {

        Pump oPump = mPumpActions.getPump(product.getSerialNumber());
        if (oPump == null) {

            oPump = new Pump();
        }
        oPump.setSerialNumber(product.getSerialNumber());
        oPump.setName(product.getProductName());
        oPump.setIsRegistered(object.has("crm_status") && object.optInt("crm_status") == 1);

        try {

            oPump.setShared(object.getString("is_shared"));
            oPump.setSharedList(object.getString("shared_products"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Pump temp = mPumpActions.getPump(oPump.getSerialNumber());
        // An existing record keeps its configured flag. A new pump is marked configured only when
        // registered. For example, a new pump with crm_status 1 becomes configured, while a stored
        // pump with configured false stays false.
        oPump.setConfigured(temp != null ? temp.isConfigured() : oPump.isRegistered());
        mPumpActions.updatePump(oPump);
    }

    /**
     * Works the same way as savePump: existing or new stabilizer, registered only when crm_status
     * equals 1, sharing fields taken only when is_shared is present.
     */
    private void saveStabilizer(JSONObject object, Product product) {

        Stabilizer oStabilizer = mStabilizerActions.getStabilizer(product.getSerialNumber());
        if (oStabilizer == null) {

            oStabilizer = new Stabilizer();
        }

        oStabilizer.setSerialNumber(product.getSerialNumber());
        oStabilizer.setName(product.getProductName());
        oStabilizer.setIsRegistered(object.has("crm_status") && object.optInt("crm_status") == 1);
        try {
            oStabilizer.setShared(object.getString("is_shared"));
            oStabilizer.setSharedList(object.getString("shared_products"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Stabilizer temp = mStabilizerActions.getStabilizer(oStabilizer.getSerialNumber());
        // A stored stabilizer keeps its configured flag. A new one takes its registered value.
        oStabilizer.setConfigured(temp != null ? temp.isConfigured() : oStabilizer.isRegistered());
        mStabilizerActions.updateStabilizer(oStabilizer);
    }

    /**
     * Runs on SaveProductTask's background thread. A response without product_list throws before
     * the loop, so nothing is saved. Missing fields become empty strings through optString. A
     * malformed entry stops the loop, and entries saved before it stay saved.
     */
    private void saveProductsToLocal(JSONObject response) {

        try {
            JSONArray productList = response.getJSONArray("product_list");
            ArrayList<String> productSerialNumberList = new ArrayList<>();

            for (int i = 0; i < productList.length(); i++) {
                JSONObject productListItem = productList.getJSONObject(i);

                Product product = new Product();
                product.setProductName(productListItem.optString("ssid_name"));
                product.setProductCode(productListItem.optString("product_code"));
                product.setSerialNumber(productListItem.optString("serial_number"));
                product.setDeviceToken(productListItem.optString("device_token"));
                product.setDealerName(productListItem.optString("dealer_name"));
                product.setDealerNumber(productListItem.optString("dealer_contact"));
                product.setModelId(productListItem.optString("product_id"));
                product.setModelName(productListItem.optString("model_name"));
                product.setPurchaseDate(productListItem.optString("purchase_date"));
                product.setCountryCode(productListItem.optString("country_code"));
                product.setCountryName(productListItem.optString("country_name"));
                product.setTimezoneId(productListItem.optString("time_zone_id"));
                product.setTimezoneName(productListItem.optString("time_zone_name"));
                // The Product row is saved before the type-specific record, so every listed
                // product gets a Product entry even when its code has no extra record.
                mProductActions.updateProduct(product);
                productSerialNumberList.add(product.getSerialNumber());
                // Only pumps, stabilizers and Iris heaters get a type-specific record. Inverters,
                // fans, non-Iris heaters and unknown or empty codes save only the Product row.
                switch (product.getProductCode()) {

                    case "PMP":
                        savePump(productListItem, product);
                        break;

                    case "INV":

                        break;

                    case "VR1":
                        if (product.getModelName().contains(VeranoConstants.TYPE_IRIS))
                            saveIris(productListItem, product);

                        break;
                    case "SF1":
                        break;

                    case "STBR":
                        saveStabilizer(productListItem, product);
                        break;

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * crm_status is stored as sent (1 registered, 0 not). A missing key leaves the stored
     * registration unchanged.
     */
    private void saveIris(JSONObject object, Product product) {

        // The existing heater record, if any, is updated in place, so fields not set here keep
        // their stored values.
        Verano temp = mVeranoActions.getVerano(product.getSerialNumber());
        if (temp == null) {
            temp = new Verano();
        }

        temp.setSerialNumber(product.getSerialNumber());
        temp.setName(product.getProductName());
        if (object.has("crm_status")){
            temp.setIsRegistered(object.optInt("crm_status"));
        }
        try {
            // If is_shared is missing, getString throws before the shared list is set, and both
            // fields keep their stored values.
            temp.setShared(object.getString("is_shared"));
            temp.setSharedList(object.getString("shared_products"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Verano oldVerano = mVeranoActions.getVerano(temp.getSerialNumber());
        // A stored heater keeps its configured flag. A new heater is configured only when
        // crm_status came in as 1. For example, a new heater with crm_status 0 stays unconfigured.
        if (oldVerano != null) {
            temp.setConfigured(oldVerano.isConfigured());
        }else if (temp.getIsRegistered() == 1) {
            temp.setConfigured(true);
        } else {
            temp.setConfigured(false);
        }
        mVeranoActions.updateVerano(temp);
    }
}
