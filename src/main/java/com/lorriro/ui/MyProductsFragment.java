/*
 * Shows the signed-in user's products of one type in a two-column grid, keeps a local database in
 * step with the server's product list, and offers Google Home and Alexa command dialogs for that
 * type. onCreateView reads the type code, builds the helpers and posts the product-list request.
 * SaveProductTask then merges each returned entry into a Product row and a per-type detail row
 * through the save methods, and deletes local products the server no longer lists.
 * initAddedProducts rebuilds the grid from the database after that save and on every resume.
 * Shared preferences carry flags between these steps: whether to show the loading HUD, the
 * selected serial number, one-shot redirect and update-dialog flags, and whether a local MAC
 * address should override the server's.
 */
package com.lorriro.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.weldavik.tookit.VolleyHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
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
import com.lorriro.adaptor.ProductAdaptor;
import com.lorriro.constant.Constants;
import com.lorriro.controller.ProductController;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.LanguageListener;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.ProductItem;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.models.AccessToken;
import com.lorriro.util.GridDividerBorderDecoration;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the floating add button, and the same instance is passed to
 * ProductAdaptor. The grid is never filled straight from the network response; every refresh is
 * written through saveProductsToLocal first and then read back by initAddedProducts.
 */
public class MyProductsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * A row of assistant icons inside this fragment's own layout. setAssistanceButtons hides it
     * first and shows it only for product types that pass its checks.
     */
    LinearLayout llAssistantLayout;
    ImageView ivGoogleAssistance,ivAlexa;
    private VeranoActions mVeranoActions;
    /**
     * The menu given to onCreateOptionsMenu. It is kept so setMenu can clear it and inflate the
     * language items again each time a product is saved. While it is null, setMenu skips its whole
     * body, including the header changes.
     */
    private Menu screenMenu;

    /**
     * Stores the product code under PRODUCT_TYPE in the argument bundle. initComponents reads that
     * argument without a null check, so the fragment must be created here or given the same
     * argument. For example, newInstance("PMP") gives a list with the pumps title that shows pump
     * products.
     */
    public static MyProductsFragment newInstance(String productType) {
        MyProductsFragment fragment = new MyProductsFragment();
        Bundle args = new Bundle();
        args.putString(PRODUCT_TYPE, productType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Key for both the argument bundle and the Intent extra. onClick reuses it so
     * AddProductActivity receives the same code this list was opened with.
     */
    public static final String PRODUCT_TYPE = "product_type";
    private RecyclerView mRecyclerView;
    private FloatingActionButton mFloatingActionButton;
    /**
     * Backing list passed to ProductAdaptor when it is built and again to updateData after each
     * refill. initAddedProducts clears and refills it in place; the field is final and is never
     * replaced.
     */
    private final ArrayList<ProductItem> mProductItems = new ArrayList<>();
    private ProductAdaptor mProductAdaptor;
    private DatabaseHelper mDatabaseHelper;
    private RequestHelper mRequestHelper;
    private ProductActions mProductActions;
    private InverterActions mInverterActions;
    private FanActions mFanActions;
    private PumpActions mPumpActions;
    private StabilizerActions mStabilizerActions;
    private PlugActions mPlugActions;
    private UserPreferenceActions mUserPreferenceActions;
    /**
     * Request code that onActivityResult checks together with the result codes 201, 701 and 801.
     */
    private final int REQUEST_ADD_PRODUCT = 101;
    /**
     * Product type code this list shows, for example "INV" or "VR1". It is read from the arguments
     * in initComponents. setAssistanceButtons, setMenu and setGoogleHomeDialog match it as a
     * substring, while getTitle matches it exactly.
     */
    private String mSelectedProductCode;
    private View mDivider;
    private RelativeLayout mNoProducts;
    /**
     * Serial number of the product last selected, read from preferences. "NONE" is the default
     * when nothing has been stored; the grid item whose serial number equals this value is marked
     * selected.
     */
    private String selectedProductSN;
    /**
     * Model name of the selected product. onResume reads it to decide which heater menu item to
     * open.
     */
    private String selectedPdtModel;
    /**
     * Reset to 0 every time initComponents runs.
     */
    public int stopCount = 0;

    public MyProductsFragment() {
        // Required empty public constructor
    }

    /**
     * The "Product_Type" preferences file, assigned in getTitle. getTitle records the code of the
     * list page last opened under "product_page".
     */
    SharedPreferences sharedpreferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registers for options-menu callbacks so onCreateOptionsMenu runs and passes the menu on
        // to setMenu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_products, container, false);
        initSharedPreference();
        // Must run before the steps below. It sets mSelectedProductCode, creates the Actions
        // objects and the RequestHelper that getProducts uses, and finds the views that
        // setAssistanceButtons and initAddedProducts change.
        initComponents(view);
        initHelpers();
        // Starts the server refresh. The response is written to the database in the background and
        // the grid is rebuilt when that finishes; meanwhile onResume fills the grid from whatever
        // is already stored.
        getProducts();
        initSharedPreference();
        setAssistanceButtons();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Stored before setMenu is called, because setMenu does nothing while this field is null.
        screenMenu = menu;
        setMenu();
    }

    /**
     * Shows the in-layout assistant row when the type matches. For inverters, pumps, stabilizers
     * and fans, a stored product of that kind must also report both BLE and Wi-Fi; heaters and
     * plugs need no capability check. Branches are tried in order and the first substring match
     * wins, so "STBR" fails the "INV" and "PMP" tests and reaches the third branch. Each branch
     * wires the Google icon to its type's dialog with true and the Alexa icon with false.
     */
    void setAssistanceButtons()
    {
        // Hidden first so that a code matching no branch, or the heater branch without an
        // activity, leaves the row hidden.
        llAssistantLayout.setVisibility(View.GONE);
        if (mSelectedProductCode.contains("INV") && mInverterActions.hasInverterWithBLE_WIFi()) {
            {
                llAssistantLayout.setVisibility(View.VISIBLE);
                ivGoogleAssistance.setOnClickListener(v -> showInfo(true));
                ivAlexa.setOnClickListener(v -> showInfo(false));
            }
        }
        else if (mSelectedProductCode.contains("PMP") && mPumpActions.hasPumpWithBLE_WIFi()) {
            llAssistantLayout.setVisibility(View.VISIBLE);
            ivGoogleAssistance.setOnClickListener(v -> showInfoPump(true));
            ivAlexa.setOnClickListener(v -> showInfoPump(false));
        }
        else if (mSelectedProductCode.contains("STBR") && mStabilizerActions.hasStabilizerWithBLE_WIFi()) {
            llAssistantLayout.setVisibility(View.VISIBLE);
            ivGoogleAssistance.setOnClickListener(v -> showInfoStabilizer(true));
            ivAlexa.setOnClickListener(v -> showInfoStabilizer(false));
        }

        else if (mSelectedProductCode.contains("VR1")) {
            // The heater case is guarded only by the activity check; it runs no stored-product
            // capability test.
            if(getActivity() != null )
            {
                llAssistantLayout.setVisibility(View.VISIBLE);
                ivGoogleAssistance.setOnClickListener(v -> showInfoVerano(true));
                ivAlexa.setOnClickListener(v -> showInfoVerano(false));
            }

        }
        else if (mSelectedProductCode.contains("PLG")) {
            // Plugs show the row with no capability test, the same as heaters.
            llAssistantLayout.setVisibility(View.VISIBLE);
               ivGoogleAssistance.setOnClickListener(v -> showInfoPlug(true));
                ivAlexa.setOnClickListener(v -> showInfoPlug(false));

        }
        else if (mSelectedProductCode.contains("SF1") && mFanActions.hasFanWithBLE_WIFi()) {
            llAssistantLayout.setVisibility(View.VISIBLE);
                ivGoogleAssistance.setOnClickListener(v -> showInfoFan(true));
                ivAlexa.setOnClickListener(v -> showInfoFan(false));

        }
        else
        {
            llAssistantLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Adjusts the host activity's header assistant controls for the current type and rebuilds the
     * options menu. The work is posted with runOnUiThread because saveProductsToLocal calls this
     * method from SaveProductTask's background thread, and views may only change on the main
     * thread. Nothing happens while the fragment is detached or before the menu exists.
     */
    private void setMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (screenMenu != null && activity.getMenuInflater() != null) {


                // Cleared before re-inflating, so repeated calls (one per saved product) do not
                // pile up duplicate language items.
                screenMenu.clear();

                // The MainActivity casts and header view lookups sit inside this try. A host of
                // another type, or a missing view, only prints a stack trace, and the language
                // step below still runs.
                try{

                    // If the header assistant layout is showing, the logo is made visible first.
                    // The type branches below then hide the logo again when they show the
                    // assistant layout.
                    if(((MainActivity)activity).assistantLayout.getVisibility() == View.VISIBLE)
                    {
                        ((MainActivity)activity).ivLogo.setVisibility(View.VISIBLE);
                    }



                    // Uses the same type tests, in the same order, as setAssistanceButtons. These
                    // branches drive MainActivity's header assistant layout instead, wiring its
                    // action_g_home and action_amazon views to the same dialogs with true and
                    // false.
                    if (mSelectedProductCode.contains("INV") && mInverterActions.hasInverterWithBLE_WIFi()) {
                        {
                            {
                                {

                                    ((MainActivity)activity).assistantLayout.setVisibility(View.VISIBLE);
                                    ((MainActivity)activity).ivLogo.setVisibility(View.GONE);
                                    ((MainActivity)activity).assistantLayout.findViewById(R.id.action_g_home).setOnClickListener(v2 -> showInfo(true));
                                    ((MainActivity)activity).assistantLayout.findViewById(R.id.action_amazon).setOnClickListener(v2 -> showInfo(false));
                                }
                            }
                        }
                    }
                    else if (mSelectedProductCode.contains("PMP") && mPumpActions.hasPumpWithBLE_WIFi()) {
                        ((MainActivity)activity).ivLogo.setVisibility(View.GONE);
                            {
                                {

                                    ((MainActivity)activity).assistantLayout.setVisibility(View.VISIBLE);
                                    ((MainActivity)activity).assistantLayout.findViewById(R.id.action_g_home).setOnClickListener(v2 -> showInfoPump(true));
                                    ((MainActivity)activity).assistantLayout.findViewById(R.id.action_amazon).setOnClickListener(v2 -> showInfoPump(false));
                                }
                            }
                    }
                    else if (mSelectedProductCode.contains("STBR") && mStabilizerActions.hasStabilizerWithBLE_WIFi()) {
                        ((MainActivity)activity).ivLogo.setVisibility(View.GONE);
                            {
                                {
                                    {

                                        {

                                            ((MainActivity)activity).assistantLayout.setVisibility(View.VISIBLE);
                                            ((MainActivity)activity).assistantLayout.findViewById(R.id.action_g_home).setOnClickListener(v2 -> showInfoStabilizer(true));
                                            ((MainActivity)activity).assistantLayout.findViewById(R.id.action_amazon).setOnClickListener(v2 -> showInfoStabilizer(false));
                                        }


                                    }
                                }
                            }
                    }





                    else if (mSelectedProductCode.contains("VR1")) {
                        // As in setAssistanceButtons, heaters only need an attached activity here.
                        if(getActivity() != null )
                        {
                            {
                                {
                                    ((MainActivity)activity).ivLogo.setVisibility(View.GONE);
                                    {

                                        {

                                            ((MainActivity)activity).assistantLayout.setVisibility(View.VISIBLE);
                                            ((MainActivity)activity).assistantLayout.findViewById(R.id.action_g_home).setOnClickListener(v2 -> showInfoVerano(true));
                                            ((MainActivity)activity).assistantLayout.findViewById(R.id.action_amazon).setOnClickListener(v2 -> showInfoVerano(false));
                                        }


                                    }
                                }
                            }
                        }

                    }
                    else if (mSelectedProductCode.contains("SF1") && mFanActions.hasFanWithBLE_WIFi()) {
                        ((MainActivity)activity).ivLogo.setVisibility(View.GONE);
                            {
                                {

                                    {

                                        ((MainActivity)activity).assistantLayout.setVisibility(View.VISIBLE);
                                        ((MainActivity)activity).assistantLayout.findViewById(R.id.action_g_home).setOnClickListener(v2 -> showInfoFan(true));
                                        ((MainActivity)activity).assistantLayout.findViewById(R.id.action_amazon).setOnClickListener(v2 -> showInfoFan(false));
                                    }


                                }
                            }
                    }



                    else if (mSelectedProductCode.contains("PLG")) {
                        // Plugs, like heaters, need only an attached activity and no BLE and Wi-Fi
                        // check.
                        if(getActivity() != null )
                        {
                            {
                                {
                                    ((MainActivity)activity).ivLogo.setVisibility(View.GONE);
                                    {

                                        {

                                            ((MainActivity)activity).assistantLayout.setVisibility(View.VISIBLE);
                                            ((MainActivity)activity).assistantLayout.findViewById(R.id.action_g_home).setOnClickListener(v2 -> showInfoPlug(true));
                                            ((MainActivity)activity).assistantLayout.findViewById(R.id.action_amazon).setOnClickListener(v2 -> showInfoPlug(false));
                                        }


                                    }
                                }
                            }
                        }

                    }

                    else {
                        ((MainActivity) activity).ivLogo.setVisibility(View.VISIBLE);
                        ((MainActivity) activity).assistantLayout.setVisibility(View.GONE);
                    }

                    ((MainActivity)activity).assistantLayout.setVisibility(View.GONE);
                    }
                    catch (Exception ex)
                    {
                        // Only logged, so a failure in the header handling never blocks the menu
                        // inflation that follows.
                        ex.printStackTrace();
                    }

                // isCountryIndia comes from the base class. Only when it is true is the
                // English/Hindi menu added; onOptionsItemSelected handles its two items.
                if (isCountryIndia()) {
                    activity.getMenuInflater().inflate(R.menu.menu_language, screenMenu);
                }
                }});

        }
    }

    @Override
    public void onDestroyView() {
        // Hides the header assistant layout that setMenu may have shown, so it does not stay on
        // screen after this view is gone. A null activity or a host of another type throws inside
        // the try and is only logged.
        try {
            ((MainActivity) getActivity()).assistantLayout.setVisibility(View.GONE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroyView();

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both language items call editLanguage with the item's own label, and the listener then
        // receives the language that was actually chosen. Any choice other than "English" is
        // treated as Hindi, so the two handlers behave the same whichever item opened the picker.
        switch (item.getItemId()) {
            case R.id.english:
                ((BaseActivity) getActivity()).editLanguage("English", new LanguageListener() {
                    @Override
                    public void onSelectLanguage(String selLanguage) {
                        if (selLanguage.equals("English")) {
                            // commit writes synchronously, so IS_LANGUAGE_SET already holds "en"
                            // or "hi" when changeAppLanguage is called.
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("en");
                        } else {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "hi").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("hi");
                        }

                    }
                });
                break;

            case R.id.hindi:
                ((BaseActivity) getActivity()).editLanguage("Hindi", new LanguageListener() {
                    @Override
                    public void onSelectLanguage(String selLanguage) {
                        if (selLanguage.equals("English")) {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("en");
                        } else {
                            getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "hi").commit();
                            ((BaseActivity) getActivity()).changeAppLanguage("hi");
                        }

                    }
                });
                break;
        }
        // Returns the base class result even for handled items, so this method does not itself
        // report the selection as consumed.
        return super.onOptionsItemSelected(item);

    }



    /**
     * Inverter assistant dialog. The dialog is shown first and its text filled in afterwards.
     * Google mode builds the command list in setGoogleHomeDialog; Alexa mode shows fixed HTML.
     * button3 calls openAssistant but leaves the dialog open; button4 only dismisses it.
     */
    private void showInfo(boolean googleHome) {
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_assistant_info_layout);
        // The window's layout params are read, widened to full screen width and written back. The
        // new size applies only once setAttributes is called with them.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        com.lorriro.view.TextView instructions = dialog.findViewById(R.id.fullText);
        if (googleHome) {
            setGoogleHomeDialog(dialog, instructions);
        } else {
            instructions.setText(Html.fromHtml("<ul>" +
                    "  <li> <b>&nbsp;(Alexa users) - </b> \"ask v guard smart\"</li>\n" +
                    " <li>&nbsp;For Connect to Device, \"Connect to &lt;PRODUCT NICK NAME given by you&gt; \" eg: if nick name is    \n" +
                    "        “SMART4500” then say \"Connect to smart four five zero zero\"</li>\n" +
                    " <li>&nbsp;\"inverter detailed status\" </li>\n" +
                    " <li>&nbsp;\"solar savings today \"</li>\n" +
                    " <li>&nbsp;\"solar savings yesterday\"</li>\n" +
                    " <li>&nbsp;\"solar savings total \"</li>\n" +
                    " <li>&nbsp;\"turn on inverter \" For switch OFF \"turn off inverter \"</li>\n" +
                    " <li>&nbsp;\"turn on holiday mode\" For deactivate \"turn off holiday mode\"</li>\n" +
                    " <li>&nbsp;\"increase performance\". For default Performance \"set default performance\"</li>\n" +
                    " <li>&nbsp;\"How many times mains failed\"</li>\n" +
                    " <li>&nbsp;\"Today mains fail duration\"</li>\n" +
                    " <li>&nbsp;\"status of mains voltage\"</li>\n" +
                    " <li>&nbsp;\"status of load percentage\"</li>\n" +
                    " <li>&nbsp;\"v guard customer care number\"</li>\n" +
                    " <li>&nbsp;\"bye\"</li>\n" +
                    "</ul>"));
        }
        // Both buttons are looked up after the content is set. The ids button3 and button4 must
        // exist in the layout, or setOnClickListener below throws.
        AppCompatButton implementProceed = dialog.findViewById(R.id.button3);
        AppCompatButton btnCancel = dialog.findViewById(R.id.button4);

        implementProceed.setOnClickListener(v -> {
            openAssistant(googleHome);
        });
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

    }

    /**
     * Fills the instructions with the Google Home command list for the current type and hides the
     * title view, so any title the caller set is not shown in this mode. If no code matches,
     * productType stays empty and the heading has a gap. Example: "SF1" gives "Fans" in the
     * heading and adds two speed commands to the seven common ones, nine items in all.
     */
    private void setGoogleHomeDialog(Dialog dialog, com.lorriro.view.TextView instructions) {
        String productType = "";
        if (mSelectedProductCode.contains("INV")) {
            productType = "Inverters";
        } else if (mSelectedProductCode.contains("PMP")) {
            productType = "Pumps";
        } else if (mSelectedProductCode.contains("STBR")) {
            productType = "Stabilizers";
        } else if (mSelectedProductCode.contains("VR1")) {
            productType = "Water Heaters";
        } else if (mSelectedProductCode.contains("SF1")) {
            productType = "Fans";
        } else if (mSelectedProductCode.contains("PLG")) {
            productType = "Plugs";
        }

        com.lorriro.view.TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.GONE);
        // The general instruction string from resources is set in italics and followed by two line
        // breaks, ahead of the heading.
        StringBuilder instructionsString = new StringBuilder("<i>" + getString(R.string.google_home_instruction) + "</i><br><br>");
        List<String> instructionsList = new ArrayList<>();
        instructionsList.add("Turn on <NICKNAME>");
        instructionsList.add("Power on <NICKNAME>");
        instructionsList.add("on <NICKNAME>");
        instructionsList.add("activate <NICKNAME>");
        instructionsList.add("Turn off <NICKNAME>");
        instructionsList.add("Power off <NICKNAME>");
        instructionsList.add("deactivate <NICKNAME>");
        // Extra commands depend on type: stabilizers get one temperature command, fans get two
        // speed commands, and every other type keeps only the seven common ones.
        if (mSelectedProductCode.contains("STBR")) {
            instructionsList.add("Set <NICKNAME> temperature to X degrees <br/><i> (Note: X is Temperature range compatible with AC </i>)");
        } else if (mSelectedProductCode.contains("SF1")) {
            instructionsList.add("Set <NICKNAME> speed to 1/2/3/4/5/boost");
            instructionsList.add("Set <NICKNAME> speed to low/medium/high");
        }
        // The heater heading carries an extra italic note; every other type uses the plain
        // heading.
        if (mSelectedProductCode.contains("VR1")) {
            instructionsString.append("<b>Google Home Commands for V Guard " + productType + " are </b><i>(*Not applicable to Verano)<b>:</b></i><br>");
        } else {
            instructionsString.append("<b>Google Home Commands for V Guard " + productType + " are:</b><br>");
        }

        instructionsString.append(getHtmlListString(instructionsList));
        // A fixed closing note is appended after the list items, with no line break in between.
        instructionsString.append("Note: We have upgraded the Google assistant to smart home action. Now you can directly connect with Google home by linking your product. Kindly share your valuable suggestions/feedback to feedback@support.example.");
        instructions.setText(Html.fromHtml(instructionsString.toString()));
    }

    /**
     * Wraps each command in an li element with a leading non-breaking space. The NICKNAME
     * placeholder is turned into entities so Html.fromHtml shows it as text rather than ignoring
     * it as an unknown tag. For example, "Turn on <NICKNAME>" becomes "<li>&nbsp;Turn on
     * &lt;NICKNAME&gt;</li>". Other markup inside an entry, such as the br and i tags in the
     * stabilizer note, is left as it is and still renders.
     */
    private String getHtmlListString(List<String> ls) {
        StringBuilder s = new StringBuilder();
        for (String string : ls) {
            s.append("<li>&nbsp;").append(string.replace("<NICKNAME>", "&lt;NICKNAME&gt;")).append("</li>");
        }
        return s.toString();
    }

    /**
     * Opens a deep link with ACTION_VIEW: the Google Home account-linking page when googleHome is
     * true, otherwise the Alexa skill page. startActivity throws when no app can handle the link;
     * the exception is caught and reported with a long toast, and each case uses its own message
     * string.
     */
    private void openAssistant(boolean googleHome) {
        if (googleHome) {
            String url = "https://madeby.google.com/home-app/?deeplink=setup%2Fha_linking%3Fagent_id%3DYOUR_AGENT_ID";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.unable_open_assistance), Toast.LENGTH_LONG).show();
            }
        } else {
            String url = "https://skills-store.amazon.in/deeplink/dp/YOUR_SKILL_ID?deviceType=app&share&refSuffix=ss_copy";

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.unable_open_link), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pump version of the assistant dialog, built only while the fragment has an activity. It uses
     * the pump dialog layout and a title string; in Google mode setGoogleHomeDialog replaces the
     * text and hides that title again. The Alexa text is fixed HTML that uses bullet entities and
     * br breaks rather than li items.
     */
    private void showInfoPump(boolean isGoogleHome) {
        if (getActivity() != null) {
            Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pump_assistant_info_layout);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);

            dialog.show();

            com.lorriro.view.TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            com.lorriro.view.TextView instructions = dialog.findViewById(R.id.fullText);
            // Only visible in Alexa mode, because the Google branch below hides tvTitle.
            tvTitle.setText(getString(R.string.alexa_command_title));


            if (isGoogleHome) {
                setGoogleHomeDialog(dialog, instructions);
            } else {
                instructions.setText(Html.fromHtml("<ul>" +
                        "  &#8226; <b>&nbsp;(Alexa users) - </b> \"ask v guard smart\"<br/>" +
                        " &#8226;&nbsp;For Connect to Device,eg: if nick name for\n" +
                        "        for the Product 1 is <b>“AQUASMART”</b>, Product 2 is <b>“SMARTFILL” </b> and Product 3 is <b>“AUTOLEVEL”</b>  \n" +
                        " then say...<br/>" +
                        " &#8226;&nbsp;\"Turn on auto mode in AQUASMART\"– The next command for AQUASMART, NICK NAME is not required. <br/>" +
                        " &#8226;&nbsp;\"Turn off auto mode \"<br/>" +
                        " &#8226;&nbsp;\"Turn on schedule 1 in SMARTFILL”\"– The next command for SMARTFILL, NICK NAME is not required.<br/>" +
                        " &#8226;&nbsp;\"Turn off schedule 1 \"<br/>" +
                        " &#8226;&nbsp;\"Turn on schedule 1 at 5pm for 1 hour \"<br/>" +
                        " &#8226;&nbsp;\"Status of schedule 1 \"<br/>" +
                        " &#8226;&nbsp;\"Turn on holiday mode from July 20 to august 20\"(example date format for Google assistant :20 July, for Alexa: July 20)<br/>" +
                        " &#8226;&nbsp;\"Turn off holiday mode \"<br/>" +
                        " &#8226;&nbsp;\"Turn on fill tank in AUTOLEVEL\" – The next command for AUTOLEVEL, NICK NAME is not required<br/>" +
                        " &#8226;&nbsp;\"Turn off fill tank \"<br/>" +
                        " &#8226;&nbsp;\"Today’s water consumption \"<br/>" +
                        " &#8226;&nbsp;\"Yesterday’s water consumption\u00a0 \"<br/>" +
                        " &#8226;&nbsp;\"Status of tank level\"<br/>" +
                        " &#8226;&nbsp;\"Status of motor\"<br/>" +
                        " &#8226;&nbsp;\"Status of mains voltage in AQUASMART\"– The next command for AQUASMART, NICK NAME is not required.<br/>" +
                        " &#8226;&nbsp;\"Detailed status\"<br/>" +
                        " &#8226;&nbsp;\"Today’s usage\"<br/>" +
                        " &#8226;&nbsp;\"Yesterday’s usage\"<br/>" +
                        " &#8226;&nbsp;\"Turn on gardening mode \"<br/>" +
                        " &#8226;&nbsp;\"Turn off gardening mode\"<br/>" +
                        " &#8226;&nbsp;\"Set dry sense delay to 3 minutes\"<br/>" +
                        " &#8226;&nbsp;\"Set retry pump to 1 hour\"<br/>" +
                        " &#8226;&nbsp;\"Tell me something about V Guard smart pump \"<br/>" +
                        " &#8226;&nbsp;\"What is V Guard customer care number\"<br/>" +
                        " &#8226;&nbsp;\"There is an issue with product what should I do\"<br/>" +
                        " &#8226;&nbsp;\"What are the commands in AUTOLEVEL\"<br/>" +
                        " &#8226;&nbsp;\"QR code in AUTOLEVEL\"<br/>" +
                        " <b>Note: - </b>If once we connected to one “NICK NAME”, by using any of these above listed \n" +
                        "commands, then the second time onwards “NICK NAME” is not required in the skillset, until \n" +
                        "switching to another product under the same user ID.<br><br>" +
                        "</ul>"));
            }

            AppCompatButton implementProceed = dialog.findViewById(R.id.button3);
            AppCompatButton btnCancel = dialog.findViewById(R.id.button4);

            // The proceed button passes the same mode flag on, so it opens the assistant whose
            // commands the dialog is showing.
            implementProceed.setOnClickListener(v -> {
                openAssistant(isGoogleHome);
            });
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }
    }
    /**
     * Plug version of the assistant dialog. It is built the same way as showInfoPump and shares
     * its layout, but uses the plug title string and a fixed plug command list for Alexa.
     */
    private void showInfoPlug(boolean isGoogleHome) {
        if (getActivity() != null) {
            Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pump_assistant_info_layout);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);

            dialog.show();

            com.lorriro.view.TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            com.lorriro.view.TextView instructions = dialog.findViewById(R.id.fullText);
            // The plug title appears only in Alexa mode; setGoogleHomeDialog hides it.
            tvTitle.setText(getString(R.string.alexa_command_title_plug));


            if (isGoogleHome) {
                setGoogleHomeDialog(dialog, instructions);
            } else {
                instructions.setText(Html.fromHtml("<ul>" +
                        "  &#8226;&nbsp;\"Ask v guard smart\"<br/><br/>" +
                        " For Connect to Device, eg: if nickname for the<br/>" +
                        " Product 1 is <b>“NICKNAME1”</b>, Product 2 is <b>“NICKNAME2” </b> and Product 3 is <b>“NICKNAME2”</b>, then say...<br/><br/>" +
                        " &#8226;&nbsp;For Turn on \"Turn on plug in NICKNAME1\"<br/>" +
                        " &#8226;&nbsp;For Turn off \"Turn off plug\"<br/>" +
                        " &#8226;&nbsp;For Schedule, \"Turn on schedule 1\" \"Turn off schedule 1\"<br/>" +
                        " &#8226;&nbsp;For Set schedule, \"Turn on plug from 5pm for 1 hour\"<br/>" +
                        " &#8226;&nbsp;For ITDS, \"Turn on ITDS in <NICKNAME2>\" \"Turn off ITDS\"<br/>" +
                        " &#8226;&nbsp;For power on state, \"turn on power on state\" \"turn off power on state\"<br/>" +
                        " &#8226;&nbsp;For Schedule status, \"status of schedule 1\"<br/>" +
                        " &#8226;&nbsp;For detail status, \"detail status\"<br/>" +
                        " &#8226;&nbsp;For low cut setting, \"Set low cut at 100 volts\"<br/>" +
                        " &#8226;&nbsp;For high cut setting, \"Set high cut at 230 volts\"<br/>" +
                        " &#8226;&nbsp;For current limit, \"Set current limit at 5A\"<br/>" +
                        " &#8226;&nbsp;For product information, \"Tell me something about V Guard smart plug\"<br/>" +
                        " &#8226;&nbsp;For V guard customer care support, \"What is V Guard customer care number\" \"There is an issue with product what should I do\"<br/>" +
                        " &#8226;&nbsp;For voice commands, \"What are the commands in NICKNAME3\"<br/>" +
                        " &#8226;&nbsp;For serial number, \"QR code\"<br/><br/>" +
                        " <b>Note: - </b>If once we connected to one “NICK NAME”, by using any of these above listed commands, then the second time onwards “NICK NAME” is not required in the skillset, until switching to another product under the same user ID.<br><br>" +
                        "</ul>"));
            }

            AppCompatButton implementProceed = dialog.findViewById(R.id.button3);
            AppCompatButton btnCancel = dialog.findViewById(R.id.button4);

            implementProceed.setOnClickListener(v -> {
                openAssistant(isGoogleHome);
            });
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }
    }
    /**
     * Fan version of the assistant dialog. It is built the same way as showInfoPump and shares its
     * layout, with the fan title string and a fixed fan command list for Alexa.
     */
    private void showInfoFan(boolean isGoogleHome) {
        if (getActivity() != null) {
            Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pump_assistant_info_layout);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);

            dialog.show();

            com.lorriro.view.TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            com.lorriro.view.TextView instructions = dialog.findViewById(R.id.fullText);
            // Like the other variants, this title is hidden again when Google mode is chosen.
            tvTitle.setText(getString(R.string.alexa_command_title_fan));


            if (isGoogleHome) {
                setGoogleHomeDialog(dialog, instructions);
            } else {
                instructions.setText(Html.fromHtml("<ul>" +
                        "  &#8226; <b>&nbsp;(Alexa users) - </b> \"ask v guard smart\"<br/>" +
                        " &#8226;&nbsp;For Connect to Device, e.g. if nick name for\n" +
                        "        for the Product 1 is <b>“NICKNAME1”</b>, Product 2 is <b>“NICKNAME2” </b> and Product 3 is <b>“NICKNAME2”</b>  \n" +
                        " then say...<br/><br/>" +
                        " &#8226;&nbsp;\"Turn on fan in NICKNAME1\"– For next command nickname is not required. <br/>" +
                        " &#8226;&nbsp;\"Turn off fan\"<br/>" +
                        " &#8226;&nbsp;\"Turn on schedule 1\"<br/>" +
                        " &#8226;&nbsp;\"Turn off schedule 1\"<br/>" +
                        " &#8226;&nbsp;\"Turn on fan at 4 speed from 3:00 pm for 1 hour\"<br/>" +
                        " &#8226;&nbsp;\"Turn on sleep mode in NICKNAME2\"- For next command for nickname is not required. <br/>" +
                        " &#8226;&nbsp;\"Turn off sleep mode\"<br/>" +
                        " &#8226;&nbsp;\"Turn on Breeze mode 1\"<br/>" +
                        " &#8226;&nbsp;\"Turn off Breeze mode 1\"<br/>" +
                        " &#8226;&nbsp;\"Set fan speed 4\"<br/>" +
                        " &#8226;&nbsp;\"Status of schedule 1\"<br/>" +
                        " &#8226;&nbsp;\"Detailed status in NICKNAME3\" - For next command nickname is not required.<br/>" +
                        " &#8226;&nbsp;\"Turn on holiday mode from 20 July to 20 august\"<br/>" +
                        " &#8226;&nbsp;\"Turn off holiday mode\"<br/>" +
                        " &#8226;&nbsp;\"Tell me something about V Guard smart fan\"<br/>" +
                        " &#8226;&nbsp;\"What is V Guard customer care number\"<br/>" +
                        " &#8226;&nbsp;\"There is an issue with product what should I do\"<br/>" +
                        " &#8226;&nbsp;\"What are the commands in NICKNAME3\"<br/>" +
                        " &#8226;&nbsp;\"QR code in NICKNAME3<br/><br/>" +
                        " <b>Note: - </b>If once we connected to one “NICK NAME”, by using any of these above listed commands, then the second time onwards “NICK NAME” is not required in the skillset, until switching to another product under the same user ID.<br><br>" +
                        "</ul>"));
            }

            AppCompatButton implementProceed = dialog.findViewById(R.id.button3);
            AppCompatButton btnCancel = dialog.findViewById(R.id.button4);

            implementProceed.setOnClickListener(v -> {
                openAssistant(isGoogleHome);
            });
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }
    }

    /**
     * Stabilizer version of the assistant dialog. It has the same construction and layout as the
     * pump version, with the stabilizer title string and a fixed command list for Alexa.
     */
    private void showInfoStabilizer(boolean isGoogleHome) {
        if (getActivity() != null) {
            Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pump_assistant_info_layout);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);

            dialog.show();

            com.lorriro.view.TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            com.lorriro.view.TextView instructions = dialog.findViewById(R.id.fullText);
            tvTitle.setText(getString(R.string.alexa_command_title_stabilizer));


            if (isGoogleHome) {
                setGoogleHomeDialog(dialog, instructions);
            } else {
                instructions.setText(Html.fromHtml("<ul>" +
                        "  &#8226; <b>&nbsp;(Alexa users) - </b> \"ask v guard smart \"<br/>" +
                        " &#8226;&nbsp;For Connect to Device, e.g. if nick name \n" +
                        "        for the Product 1 is “NICKNAME1”, Product 2 is “NICKNAME2” and Product 3 is “NICKNAME3”  \n" +
                        " then say...<br/>" +
                        " &#8226;&nbsp;\"Turn on ac in NICKNAME1\" – For next command nickname is not required. <br/>" +
                        " &#8226;&nbsp;\"Turn off ac\"<br/>" +
                        " &#8226;&nbsp;\"Turn on schedule 1\"<br/>" +
                        " &#8226;&nbsp;\"Turn off schedule 1\"<br/>" +
                        " &#8226;&nbsp;\"Turn on AC at 23 degrees from 3:00 pm for 1 hour\"<br/>" +
                        " &#8226;&nbsp;\"Turn on sleep mode at 23 degrees in NICKNAME2\" – For next command nickname is not required<br/>" +
                        " &#8226;&nbsp;\"Turn off sleep mode\"<br/>" +
                        " &#8226;&nbsp;\"Set AC fan speed low\"<br/>" +
                        " &#8226;&nbsp;\"Set temperature at 23 degrees\"<br/>" +
                        " &#8226;&nbsp;\"Set display brightness low\"<br/>" +
                        " &#8226;&nbsp;\"Status of schedule 1\"<br/>" +
                        " &#8226;&nbsp;\"Status of mains voltage\"<br/>" +
                        " &#8226;&nbsp;\"Detailed status NICKNAME3\" – For next command nickname is not required<br/>" +
                        " &#8226;&nbsp;\"Unit consumed today\"<br/>" +
                        " &#8226;&nbsp;\"Unit consumed yesterday\"<br/>" +
                        " &#8226;&nbsp;\"Unit consumed total\"<br/>" +
                        " &#8226;&nbsp;\"Turn on holiday mode from 20 July to 20 August\"<br/>" +
                        " &#8226;&nbsp;\"Turn off holiday mode \"<br/>" +
                        " &#8226;&nbsp;\"Tell me something about V Guard Smart Stabilizer\"<br/>" +
                        " &#8226;&nbsp;\"What is V Guard customer care number\"<br/>" +
                        " &#8226;&nbsp;\"There is an issue with product what should I do\"<br/>" +
                        " &#8226;&nbsp;\"What are the commands in NICKNAME3\"<br/>" +
                        " &#8226;&nbsp;\"QR code in NICKNAME3\"<br/>" +
                        " <b>Note: - </b>If once we connected to one “NICK NAME”, by using any of these above listed \n" +
                        "commands, then the second time onwards “NICK NAME” is not required in the skillset, until \n" +
                        "switching to another product under the same user ID.<br><br>" +
                        "</ul>"));
            }

            AppCompatButton implementProceed = dialog.findViewById(R.id.button3);
            AppCompatButton btnCancel = dialog.findViewById(R.id.button4);

            implementProceed.setOnClickListener(v -> {
                openAssistant(isGoogleHome);
            });
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }
    }

    /**
     * Heater version of the assistant dialog. It has the same construction and layout as the pump
     * version, with a combined title and a fixed command list for Alexa.
     */
    private void showInfoVerano(boolean isGoogleHome) {
        if (getActivity() != null) {
            Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pump_assistant_info_layout);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);

            dialog.show();

            com.lorriro.view.TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            com.lorriro.view.TextView instructions = dialog.findViewById(R.id.fullText);
            // Concatenating the parsed HTML with a String calls its toString, so the title gets
            // the plain text of the second string and loses any styling from its markup.
            tvTitle.setText(getString(R.string.alexa_command_title_verano) + " "
            + Html.fromHtml(getString(R.string.not_applicable)));

            if (isGoogleHome) {
                setGoogleHomeDialog(dialog, instructions);
            } else {
                instructions.setText(Html.fromHtml("<ul>" +
                        "  &#8226; <b>&nbsp;(Alexa users) - </b> \"ask v guard smart \"<br/>" +
                        " &#8226;&nbsp;For Connect to Device, e.g. if nick name \n" +
                        "        for the Product 1 is “NICKNAME1”, Product 2 is “NICKNAME2” and Product 3 is “NICKNAME3”  \n" +
                        " then say...<br/>" +
                        " &#8226;&nbsp;\"Turn on heater in NICKNAME1\" – For next command nickname is not required. <br/>" +
                        " &#8226;&nbsp;\"Turn off heater\"<br/>" +
                        " &#8226;&nbsp;\"What is present water temperature\"<br/>" +
                        " &#8226;&nbsp;\"Turn on schedule 1\"<br/>" +
                        " &#8226;&nbsp;\"Turn off schedule 1\"<br/>" +
                        " &#8226;&nbsp;\"Turn on heater at 50 degrees from 3:00 pm for 1 hour\"<br/>" +
                        " &#8226;&nbsp;\"I want to take bath at around 3pm with warm water\"<br/>" +
                        " &#8226;&nbsp;\"Turn on child lock in NICKNAME2\" – For next command nickname is not required<br/>" +
                        " &#8226;&nbsp;\"Turn off child lock\"<br/>" +
                        " &#8226;&nbsp;\"Set water temperature 50 degrees\"<br/>" +
                        " &#8226;&nbsp;\"Set luke temperature to ‘x’ degrees\"<br/>" +
                        " &#8226;&nbsp;\"Status of schedule 1\"<br/>" +
                        " &#8226;&nbsp;\"Status of mains voltage\"<br/>" +
                        " &#8226;&nbsp;\"Detailed status NICKNAME3\" – For next command nickname is not required<br/>" +
                        " &#8226;&nbsp;\"Unit consumed today\"<br/>" +
                        " &#8226;&nbsp;\"Unit consumed yesterday\"<br/>" +
                        " &#8226;&nbsp;\"Unit consumed total\"<br/>" +
                        " &#8226;&nbsp;\"Turn on holiday mode from 20 July to 20 august\"<br/>" +
                        " &#8226;&nbsp;\"Turn off holiday mode \"<br/>" +
                        " &#8226;&nbsp;\"Buzzer unmute\"<br/>" +
                        " &#8226;&nbsp;\"Buzzer mute\"<br/>" +
                        " &#8226;&nbsp;\"Tell me something about V Guard smart water heater\"<br/>" +
                        " &#8226;&nbsp;\"What is V Guard customer care number\"<br/>" +
                        " &#8226;&nbsp;\"There is an issue with product what should I do\"<br/>" +
                        " &#8226;&nbsp;\"What are the commands in NICKNAME3\"<br/>" +
                        " &#8226;&nbsp;\"QR code in NICKNAME3\"<br/>" +
                        " <b>Note: - </b>If once we connected to one “NICK NAME”, by using any of these above listed \n" +
                        "commands, then the second time onwards “NICK NAME” is not required in the skillset, until \n" +
                        "switching to another product under the same user ID.<br><br>" +
                        "</ul>"));
            }

            AppCompatButton implementProceed = dialog.findViewById(R.id.button3);
            AppCompatButton btnCancel = dialog.findViewById(R.id.button4);

            implementProceed.setOnClickListener(v -> {
                openAssistant(isGoogleHome);
            });
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }
    }

    /**
     * Reads the product code and sets the toolbar title. It then creates one DatabaseHelper shared
     * by every Actions object, so they all read and write the same local store. getProducts,
     * initAddedProducts and setAssistanceButtons all depend on fields set here, so this must run
     * before them.
     */
    private void initComponents(View view) {
        stopCount = 0;
        // getArguments() returns null when no bundle was set, so this line relies on the bundle
        // built by newInstance.
        mSelectedProductCode = getArguments().getString(PRODUCT_TYPE);
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getTitle());

        mDatabaseHelper = new DatabaseHelper(getActivity());
        mRequestHelper = new RequestHelper(getActivity());
        mProductActions = new ProductActions(mDatabaseHelper);
        mVeranoActions = new VeranoActions(mDatabaseHelper);
        mInverterActions = new InverterActions(mDatabaseHelper);
        mFanActions = new FanActions(mDatabaseHelper);
        mPumpActions = new PumpActions(mDatabaseHelper);
        mStabilizerActions = new StabilizerActions(mDatabaseHelper);
        mPlugActions = new PlugActions(mDatabaseHelper);
        mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);

        llAssistantLayout = view.findViewById(R.id.llAssistantLayout);
        ivGoogleAssistance = view.findViewById(R.id.ivGoogleAssistance);
        ivAlexa = view.findViewById(R.id.ivAlexa);

        mFloatingActionButton = view.findViewById(R.id.fab);
        mNoProducts = view.findViewById(R.id.noProducts);
        mDivider = view.findViewById(R.id.view_divider);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        // The grid divider decoration is added before the two-column layout manager and the
        // adapter are attached.
        mRecyclerView.addItemDecoration(new GridDividerBorderDecoration(getActivity()));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        // The adapter receives the same list instance that initAddedProducts later clears and
        // refills.
        mProductAdaptor = new ProductAdaptor(getActivity(), mProductItems, this);
        mRecyclerView.setAdapter(mProductAdaptor);
        mFloatingActionButton.setOnClickListener(this);
    }

    /**
     * Maps the product code to a toolbar title and, as a side effect, records the code under
     * "product_page" in the "Product_Type" preferences. The four fan codes share one title. An
     * unknown code falls back to the inverter title but still stores the code as given: "XYZ"
     * stores "XYZ" and shows the inverters label. A null code throws in the string switch.
     */
    private String getTitle() {
        sharedpreferences = getContext().getSharedPreferences("Product_Type", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        switch (mSelectedProductCode) {
            case "INV":
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_inverters);
            case "STBR":
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_stabilizers);
            case "VR1":
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_heaters);
            case "INSIGHT":
            case "SF1":
            case "ROMANZA":
            case "HUSHER":
                editor.putString("product_page", mSelectedProductCode);
                // The fan group saves with apply, which writes asynchronously, while the other
                // cases use commit. With either, the new value can be read back from the
                // preferences right away.
                editor.apply();
                return getString(R.string.label_my_fans);
            case "PMP":
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_pumps);
            case "PLG":
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_smart_plug);
            default:
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_inverters);
        }

    }

    /**
     * Rebuilds mProductItems from every product in the local database. Each item gets its icon,
     * selection state and a per-type configured status, and only items matching the current code
     * are kept. Products whose icon lookup returns -1 are deleted from the database and left out.
     * Called on the main thread from onResume and SaveProductTask.onPostExecute; it ends by
     * toggling the empty-state view and passing the list to the adapter.
     */
    private void initAddedProducts() {
        mProductItems.clear();
        // No item is marked selected unless a product's serial number equals the stored string;
        // "NONE" is the stored default.
        selectedProductSN = getSharedPreferences().getString("selectedProductSN", "NONE");
        List<Product> products = mProductActions.getAllProduct();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            ProductItem productItem = new ProductItem();
            productItem.setName(product.getProductName());
            productItem.setCode(product.getProductCode());
            productItem.setModel(product.getModelName());
            productItem.setDeviceToken(product.getDeviceToken());
            productItem.setIcon(ProductController.getProductIcon(product.getProductCode(), product.getModelName()));
            productItem.setSerialNumber(product.getSerialNumber());
            productItem.setSelected(false);
            // 0 is the starting status. It stays for codes the switch below does not handle, such
            // as "ROMANZA" or "HUSHER", and for a plug with no detail row.
            productItem.setConfiguredStatus(0);
            productItem.setProductType(product.getProductType());

            // Configured status: 1 = not configured, 2 = not registered, 3 = ready
            switch (product.getProductCode()) {
                // These cases read the detail row for the serial number and expect it to exist;
                // only the plug case checks for null before using it.
                case "INV":
                    Inverter inverter = mInverterActions.getInverter(product.getSerialNumber());
                    // Example: a row that is configured but not registered gives 2, and one that
                    // is both configured and registered gives 3.
                    productItem.setConfiguredStatus(!inverter.isConfigured() ? 1 : !inverter.isRegistered() ? 2 : 3);
                    break;

                case "STBR":
                    Stabilizer stabilizer = mStabilizerActions.getStabilizer(product.getSerialNumber());
                    productItem.setConfiguredStatus(!stabilizer.isConfigured() ? 1 : !stabilizer.isRegistered() ? 2 : 3);
                    break;

                case "PMP":
                    Pump pump = mPumpActions.getPump(product.getSerialNumber());
                    productItem.setConfiguredStatus(!pump.isConfigured() ? 1 : !pump.isRegistered() ? 2 : 3);
                    break;

                case "SF1":
                    Fan fan = mFanActions.getFan(product.getSerialNumber());
                    // Fans for which Util.isBldcFan is true use the three-step status and take
                    // their device code from the fan's model code. Other fans get 1 when
                    // registered and 2 otherwise.
                    if (Util.isBldcFan(product.getModelName())) {
                        productItem.setDeviceCode(fan.getModelCode());
                        productItem.setConfiguredStatus(!fan.isConfigured() ? 1 : !fan.isRegistered() ? 2 : 3);
                    } else {
                        productItem.setConfiguredStatus(fan.isRegistered() ? 1 : 2);
                    }
                    break;

                case "PLG":
                    Plug plug = mPlugActions.getPlug(product.getSerialNumber());
                    if (plug != null) {
                        productItem.setConfiguredStatus(!plug.isConfigured() ? 1 : !plug.isRegistered() ? 2 : 3);
                    }
                    break;

                case "VR1":
                    Verano verano = mVeranoActions.getVerano(product.getSerialNumber());
                    // For models where Util.isIrisOrPebble is true, the stored registration
                    // integer is mapped as follows. 2 gives status 2 and 1 gives status 3. 0 gives
                    // status 4 when no AP name is stored (null, or the text "null"), and 2 when
                    // one is. Any other value leaves status 0. Other heater models give 2 for
                    // registration value 0 and 3 for anything else.
                    if (Util.isIrisOrPebble(product.getModelName())) {
                        productItem.setDeviceCode(verano.getDeviceCode());
                        if (verano.getIsRegistered() == 2) {
                            productItem.setConfiguredStatus(2);
                        } else if (verano.getIsRegistered() == 1) {
                            productItem.setConfiguredStatus(3);
                        } else if (verano.getIsRegistered() == 0) {
                            if (verano.getApName() == null || verano.getApName().equals("null")) {
                                productItem.setConfiguredStatus(4);
                            } else {
                                productItem.setConfiguredStatus(2);
                            }
                        }
                    } else {
                        productItem.setConfiguredStatus(verano.getIsRegistered() == 0 ? 2 : 3);
                    }
                    break;

            }


            // Items are marked selected before the type filter, so the highlight survives only if
            // the selected product also belongs to this list.
            if (selectedProductSN.equals(product.getSerialNumber())) {
                productItem.setSelected(true);
            }

            // The icon is looked up a second time here. A value of -1 means ProductController has
            // no icon for this code and model, and such a product is removed from the local store
            // instead of being shown.
            if (ProductController.getProductIcon(product.getProductCode(), product.getModelName()) == -1) {
                mProductActions.deleteProduct(product.getSerialNumber());
            } else if (product.getProductCode().equalsIgnoreCase(mSelectedProductCode) || product.getModelName().toLowerCase().contains(mSelectedProductCode.toLowerCase())) {
                // An item is kept when its code equals mSelectedProductCode ignoring case, or when
                // its lowercased model name contains the lowercased code. For example, with "PLG"
                // a product of another code whose model name contains "plg" is also listed.
                mProductItems.add(productItem);
            }
        }

        // Switches between the empty-state view and the divider above the grid, depending on
        // whether any item passed the filter.
        if (mProductItems.size() == 0) {
            mNoProducts.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.GONE);
        } else {
            mDivider.setVisibility(View.VISIBLE);
            mNoProducts.setVisibility(View.GONE);
        }

        // The refilled list is handed back to the adapter, which then shows the new contents.
        mProductAdaptor.updateData(mProductItems);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // On Android 8.0 (API 26) and newer, the add button shows a new-version alert
                // whose button opens the Play Store listing through Util.showSmart2PlayStore. Only
                // older versions open AddProductActivity, for a result, passing the current
                // product code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mAlertHelper.showAlert(getString(R.string.new_version_available), getString(R.string.new_version_available_msg), getString(R.string.download_now), ((dialog, which) -> {
                        Util.showSmart2PlayStore(requireActivity());
                    }), false);
                } else {
                    Intent intent = new Intent(getActivity(), AddProductActivity.class);
                    intent.putExtra(PRODUCT_TYPE, mSelectedProductCode);
                    startActivityForResult(intent, REQUEST_ADD_PRODUCT);
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles three result codes from AddProductActivity: 201 for the inverter connect flow,
        // 701 for pumps and 801 for stabilizers. Each stores its product code, resets the selected
        // serial number to "NONE", swaps the drawer to that type's skip menu and selects its
        // connect item. Any other result, including a cancel, changes nothing.
        if (requestCode == REQUEST_ADD_PRODUCT && resultCode == 201) {
            getSharedPreferencesEditor().putString("selectedProductCode", "INV").apply();
            getSharedPreferencesEditor().putString("selectedProductSN", "NONE").apply();
            ((MainActivity) getActivity()).updateMenu(R.menu.menu_inverter_drawer_skip);
            ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_inverter_connect, false);
        } else if (requestCode == REQUEST_ADD_PRODUCT && resultCode == 701) {
            getSharedPreferencesEditor().putString("selectedProductCode", "PMP").apply();
            getSharedPreferencesEditor().putString("selectedProductSN", "NONE").apply();
            ((MainActivity) getActivity()).updateMenu(R.menu.menu_pump_drawer_skip);
            ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_pump_connect, false);
        } else if (requestCode == REQUEST_ADD_PRODUCT && resultCode == 801) {
            getSharedPreferencesEditor().putString("selectedProductCode", "STBR").apply();
            getSharedPreferencesEditor().putString("selectedProductSN", "NONE").apply();
            ((MainActivity) getActivity()).updateMenu(R.menu.menu_stabilizer_drawer_skip);
            ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_stabilizer_connect, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the grid from the database on every resume, so products added or removed on
        // other screens show up.
        initAddedProducts();

        // "goToConnect" is a one-shot request. It is cleared before being acted on, so the
        // redirect below happens once each time the flag is set.
        boolean isRequestDeviceApiCall = getSharedPreferences().getBoolean("goToConnect", false);
        if (isRequestDeviceApiCall) {
            getSharedPreferencesEditor().putBoolean("goToConnect", false).apply();

            selectedProductSN = getSharedPreferences().getString("selectedProductSN", "NONE");
            selectedPdtModel = getSharedPreferences().getString("selectedModelName", "NONE");
            // Redirects only when a product is selected and still exists locally. The drawer menu
            // is rebuilt for that product, the shared heater values in VeranoConstants are reset,
            // and the stored model chooses between the nave_verano_home item and the
            // nav_verano_connect item.
            if (!selectedProductSN.equals("NONE")) {
                Product selectedProduct = mProductActions.getProductBySerialNumber(selectedProductSN);
                if (selectedProduct != null) {
                    ((MainActivity) getActivity()).updateMenu(selectedProduct.getProductCode(), selectedProduct.getProductName(), selectedProduct.getSerialNumber(), false);
                    VeranoConstants.CURRENT_TEMPERATURE_VALUE = 0.0f;
                    VeranoConstants.isRelay = false;
                    if (Util.isIrisOrPebble(selectedPdtModel)) {
                        ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_verano_home, true);
                    } else {
                        ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_verano_connect, true);
                    }
                }
            }
        }

    }

    /**
     * Posts the stored user id to the product-list endpoint. The access token and platform "2" go
     * in the headers, and the refresh token is passed to simpleJsonAuthRequest. A successful
     * response is saved by SaveProductTask and may also carry mandatory-update flags; an error
     * only closes the HUD and re-checks those dialogs against the flags already stored. JSON
     * building errors are only logged and no request is sent.
     */
    public void getProducts() {
        try {
            JSONObject jsonObject = new JSONObject();
            String user_id = mUserPreferenceActions.getKeyValue("user_id");
            jsonObject.put("user_id", user_id);
            Map<String, String> requestHeader = Util.getSimpleJsonRequestHeader();
            requestHeader.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            requestHeader.put("platform", "2");
            String token = mUserPreferenceActions.getKeyValue("refresh_token");
            String accessToken = mUserPreferenceActions.getKeyValue("access_token");
            // "callProducts" defaults to true and is cleared by the first successful response. So
            // the loading HUD appears only until one load has succeeded, and later refreshes load
            // without it.
            boolean isRequestDeviceApiCall = getSharedPreferences().getBoolean("callProducts", true);
            if (isRequestDeviceApiCall) {
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setCustomView(new SpinView(getActivity()))
                        .setLabel(getString(R.string.info_loading_products))
                        .setDimAmount(0.5f)
                        .show();
            }

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://app.example/mobileapps/verano/index.php?getMyProducts", token, requestHeader, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Cleared before the save starts, so later refreshes skip the HUD even if
                        // this save then fails.
                        getSharedPreferencesEditor().putBoolean("callProducts", false).apply();
                        MyProductsFragment.SaveProductTask saveProductTask = new MyProductsFragment.SaveProductTask(response);
                        saveProductTask.execute();
                        // The server flags are stored only when mandatoryMobileVerification is
                        // present; a response without it ignores mandatoryAppUpdate and
                        // mandatoryAppUpdateCancelable too. getBoolean throws for anything other
                        // than a boolean or the text true/false, and the catch below only logs it.
                        if (response.has("mandatoryMobileVerification")) {

                            Boolean mandatoryMobileVerification = response.getBoolean("mandatoryMobileVerification");
                            getSharedPreferencesEditor().putBoolean("mandatory_mobile_verification_server", mandatoryMobileVerification).apply();
                            if (response.has("mandatoryAppUpdate")) {

                                Boolean mandatoryAppUpdate = response.getBoolean("mandatoryAppUpdate");
                                getSharedPreferencesEditor().putBoolean("mandatory_app_update_server", mandatoryAppUpdate).apply();
                            }
                            if (response.has("mandatoryAppUpdateCancelable")) {

                                Boolean mandatoryAppUpdateCancelable = response.getBoolean("mandatoryAppUpdateCancelable");
                                getSharedPreferencesEditor().putBoolean("mandatory_app_update_cancelable", mandatoryAppUpdateCancelable).apply();
                            }

                            // Called after the flags are stored, so the dialog choice sees this
                            // response's values.
                            showMobileVerificationOrAppUpdateDialog();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null) {
                        if (progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                    }
                    // On failure the dialogs are still checked, using whatever flags earlier
                    // responses stored.
                    showMobileVerificationOrAppUpdateDialog();
                    Log.i("getProducts", "onErrorResponse");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows at most one of two alerts. The mobile-verification alert needs country code "IND", an
     * unverified number and the local "mandatory_mobile_verification_app" flag, which defaults to
     * true. Failing that, the update alert needs "mandatory_app_update_server" to be true and the
     * local "mandatory_app_update_app" flag, which also defaults to true. Each alert clears its
     * own local flag right after it is shown, so it appears once until that flag is set again.
     */
    private void showMobileVerificationOrAppUpdateDialog() {
        // equalsIgnoreCase is called on the stored country code directly, so a country code must
        // have been stored under "country_code".
        boolean isIndia = mUserPreferenceActions.getKeyValue("country_code").equalsIgnoreCase("IND");
        boolean isMobileVerified = ((BaseActivity) getActivity()).isMobileVerified();
        if (isIndia && !isMobileVerified && mSharedPreferences.getBoolean("mandatory_mobile_verification_app", true)) {

            // Inverted server flag: a mandatory verification (true) gives isCancelable false, and
            // then null is passed instead of the cancel label.
            Boolean isCancelable = !mSharedPreferences.getBoolean("mandatory_mobile_verification_server", false);

            mAlertHelper.showAlert(getString(R.string.mobile_verification_alert_title), getString(R.string.mobile_verification_alert_message), getString(R.string.update), isCancelable ? getString(R.string.cancel) : null, ((dialog, which) -> {
                requireActivity().startActivity(new Intent(requireContext(), MobileVerificationActivity.class));
            }), (((dialog, which) -> {
                dialog.dismiss();
            })), false);

            getSharedPreferencesEditor().putBoolean("mandatory_mobile_verification_app", false).apply();

        } else if ((!isIndia || isMobileVerified) && mSharedPreferences.getBoolean("mandatory_app_update_server", false) && mSharedPreferences.getBoolean("mandatory_app_update_app", true)) {

            // Used as stored: true passes the cancel label, while false or an absent value passes
            // null.
            Boolean isCancelable = mSharedPreferences.getBoolean("mandatory_app_update_cancelable", false);

            mAlertHelper.showAlert(getString(R.string.new_version_available), getString(R.string.new_version_available_msg), getString(R.string.download_now), isCancelable ? getString(R.string.cancel) : null, ((dialog, which) -> {
                Util.showSmart2PlayStore(requireActivity());
            }), (((dialog, which) -> {
                dialog.dismiss();
            })), false);

            getSharedPreferencesEditor().putBoolean("mandatory_app_update_app", false).apply();
        }
    }

    /**
     * Runs saveProductsToLocal off the main thread and rebuilds the grid on the main thread
     * afterwards. onPreExecute shows the HUD from getProgressHUD on every save, even when
     * getProducts did not show one. onPostExecute leaves the HUD up while isLoading is true, so
     * heater key requests started during the save keep it visible until the last of them calls
     * hideProgressHead.
     */
    class SaveProductTask extends AsyncTask {

        /**
         * The whole response object; the product array is read from it on the background thread.
         */
        private final JSONObject productList;

        private SaveProductTask(JSONObject productList) {
            this.productList = productList;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            saveProductsToLocal(productList);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getProgressHUD().show();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs once every entry has been written, so the rebuilt grid reflects the saved rows.
            initAddedProducts();
            if (progressHUD != null) {
                if (progressHUD.isShowing() && !isLoading) {
                    progressHUD.dismiss();
                }
            }
        }
    }

    /**
     * GETs the key pair for one heater serial number, with the stored email and access token as
     * query parameters. isLast marks the last heater in the current list, and only its callback,
     * on success or error, hides the HUD and clears isLoading. On success the two keys are stored
     * both in the global PumpConstants fields and on the heater's row.
     */
    private void getKeyList(String serialNumber,boolean isLast) {
        mRequestHelper.simpleStringRequest(Request.Method.GET, "https://cloud.example:8443/resourceserver/NousCloud/webapi/generatekey/" + serialNumber + "?email=" + mSharedPreferences.getString("email", "")
                + "&access_token=" + mSharedPreferences.getString("access_token", ""), new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String response) {
                if (isLast) {
                    hideProgressHead();
                    isLoading = false;
                }
                // The response holds the two encryption keys as a comma separated pair
                response = response.replace("{", "").replace("}", "").trim().replace("\"", "");
                // Example: the body {"k1","k2"} becomes k1,k2 once braces and quotes are stripped,
                // and splits into the two parts k1 and k2.
                String[] arrayString = response.split(",");
                // PumpConstants is updated whenever there are at least two parts. The heater row
                // is updated only when there are exactly two and both are non-empty, so with three
                // parts the global keys change and the row keeps its old ones.
                if (arrayString.length >= 2) {
                    PumpConstants.KEY1 = arrayString[0];
                    PumpConstants.KEY2 = arrayString[1];
                }

                Verano verano = mVeranoActions.getVerano(serialNumber);
                if (arrayString.length == 2
                        && arrayString[0] != null && !arrayString[0].isEmpty() && arrayString[1] != null && !arrayString[1].isEmpty()) {
                    verano.setKey1(arrayString[0]);
                    verano.setKey2(arrayString[1]);
                }
                // The row is written back even when its keys were not replaced.
                mVeranoActions.updateVerano(verano);

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isLast) {
                    hideProgressHead();
                    isLoading = false;
                }
                Log.i("getProducts", error.toString());
            }
        });

    }

    /**
     * Requests an OAuth token using the password grant. The stored email and password go in the
     * form body, and the client credentials from string resources go in a Basic Authorization
     * header. On success the new access token is committed to preferences and getKeyList runs with
     * the same serial number and isLast flag. On failure, if the fragment is still added, the HUD
     * is hidden and the error is passed to handleVolleyError.
     */
    private void getPumpAccessToken(String serialNumber, boolean isLast) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.cloud.example/authorizationserver/oauth/token", response -> {
                    AccessToken accessToken = new Gson().fromJson(response, AccessToken.class);
                    // commit writes synchronously, so getKeyList, which reads the token from
                    // preferences, gets the new value.
                    getSharedPreferencesEditor().putString("access_token", accessToken.getAccessToken()).commit();
                    getKeyList(serialNumber,isLast);
                }, error -> {
            if (isAdded()) {
                hideProgressHead();
                handleVolleyError(error);
            }

        }) {


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(PumpConstants.USERNAME, Objects.requireNonNull(getSharedPreferences().getString("email", "")));
                params.put("password", Objects.requireNonNull(getSharedPreferences().getString("password", "")));
                params.put(PumpConstants.GRANT_TYPE, "password");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-type", "application/x-www-form-urlencoded");
                // The user name and password are joined with a colon and Base64-encoded; the
                // scheme word placed before them comes from a string resource.
                String auth = Base64.encode((MyProductsFragment.this.getString(R.string.basic_auth_username) + ":" + MyProductsFragment.this.getString(R.string.basic_auth_pwd)));
                headers.put("Authorization", ((MyProductsFragment.this.getActivity().getString(R.string.basic) + " " + auth)));

                return headers;
            }

            @Override
            public String getBodyContentType() {
                // Volley sends this as the Content-Type of the body it URL-encodes from getParams.
                return "application/x-www-form-urlencoded";
            }
        };
        // Queued on the VolleyHelper queue directly rather than through RequestHelper, because
        // this request needs its own params and headers.
        VolleyHelper.getInstance(requireContext()).addToRequestQueue(stringRequest);
    }

    /**
     * True from the moment saveProductsToLocal finds a heater that needs keys until the last such
     * heater's key callback runs. SaveProductTask.onPostExecute checks it before dismissing the
     * HUD.
     */
    public boolean isLoading = false;

    /**
     * Runs on SaveProductTask's background thread. A first pass finds the index of the last heater
     * entry whose model passes Util.isIrisOrPebble. A second pass writes a Product row and a
     * per-type detail row for each entry, collects the serial numbers, and ends by deleting local
     * products the server no longer lists. A missing "product_list" or a malformed entry throws
     * JSONException, which ends the loop and skips the sync step.
     */
    private void saveProductsToLocal(JSONObject jsonObjectProductList) {
        try {
            JSONArray productList = jsonObjectProductList.getJSONArray("product_list");
            ArrayList<String> serialNumbers = new ArrayList<>();
            int lastProduct = -1;
            for (int i = 0; i < productList.length(); i++) {
                JSONObject productIterator = productList.getJSONObject(i);
                // Example: the entries [INV, VR1 needing keys, PMP, VR1 needing keys] give
                // lastProduct 3, so only the fourth entry's key request counts as the last.
                if (productIterator.optString("product_code").equals("VR1") &&
                        Util.isIrisOrPebble(productIterator.optString("model_name"))) {
                    lastProduct = i;
                }
            }
            // Set before the writes begin, so onPostExecute, which runs after this method returns,
            // already sees pending key requests.
            if (lastProduct != -1) {
                isLoading = true;
            }
            for (int i = 0; i < productList.length(); i++) {
                JSONObject productItem = productList.getJSONObject(i);
                Product product = new Product();
                // optString returns an empty string for absent keys, so every Product field is
                // filled even when the server leaves it out. The SSID name also serves as the
                // product name.
                product.setProductName(productItem.optString("ssid_name"));
                product.setProductCode(productItem.optString("product_code"));
                product.setSerialNumber(productItem.optString("serial_number"));
                product.setDeviceToken(productItem.optString("device_token"));
                product.setDealerName(productItem.optString("dealer_name"));
                product.setDealerNumber(productItem.optString("dealer_contact"));
                product.setModelId(productItem.optString("product_id"));
                product.setModelName(productItem.optString("model_name"));
                product.setPurchaseDate(productItem.optString("purchase_date"));
                product.setDeviceCode(productItem.optString("device_code"));
                product.setUnit(productItem.optString("unit"));
                product.setCountryCode(productItem.optString("country_code"));
                product.setCountryName(productItem.optString("country_name"));
                product.setTimezoneId(productItem.optString("time_zone_id"));
                product.setTimezoneName(productItem.optString("time_zone_name"));
                // The Product row is written before its detail row, and its serial number is
                // recorded for the deletion sync at the end.
                mProductActions.updateProduct(product);
                serialNumbers.add(product.getSerialNumber());
                String productType = product.getProductCode();
                switch (productType) {
                    case "INV":
                        saveInverter(productItem, product);
                        // setMenu posts its work to the UI thread, so it can be called from this
                        // background loop. It runs once for each saved product of these types.
                        setMenu();
                        break;

                    case "STBR":
                        saveStabilizer(productItem, product);
                        setMenu();
                        break;

                    case "PMP":
                        savePump(productItem, product);
                        setMenu();
                        break;

                    // Four fan codes share one save path.
                    case "SF1":
                    case "ROMANZA":
                    case "HUSHER":
                    case "INSIGHT":
                        saveFan(productItem, product);
                        setMenu();
                        break;

                    case "VR1":
                        saveVerano(productItem, product);
                        // Only heater models passing Util.isIrisOrPebble fetch keys. A token is
                        // requested first when no access token is stored; otherwise the keys are
                        // fetched directly.
                        if (Util.isIrisOrPebble(product.getModelName())) {
                            final int finalI = i;
                            final int finalLastProduct = lastProduct;
                            // getActivity() returns null once the fragment is detached. So the HUD
                            // is prepared on the UI thread only while the fragment is added, and
                            // this is checked again inside the posted block because the fragment
                            // may detach in between.
                            if (isAdded()) {
                                getActivity().runOnUiThread(() -> {
                                    if (isAdded()) {
                                        getProgressHUD();
                                    }
                                });
                            }
                            try {
                                if (isAdded()) {
                                    if (mSharedPreferences.getString("access_token", "").equals("")) {
                                        // True only for the entry at the index found in the first
                                        // pass, so exactly one request chain clears isLoading.
                                        getPumpAccessToken(product.getSerialNumber(), finalI == finalLastProduct);
                                    } else {
                                        getKeyList(product.getSerialNumber(), finalI == finalLastProduct);
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                        }
                        break;

                    case "PLG":
                        savePlug(productItem, product);
                        setMenu();
                        break;
                }
            }
            // Reached only when every entry was processed, so the list holds every serial number
            // the server sent.
            syncProductsWithServer(serialNumbers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges one server entry into the plug's row, starting from the stored row or a new Plug.
     * Registration is true only when crm_status is present and equals 1. The configured flag keeps
     * the stored value, or for a new plug starts equal to registration. Everything is saved with
     * updatePlug at the end.
     */
    private void savePlug(JSONObject productItem, Product product) {
        Plug plug = mPlugActions.getPlug(product.getSerialNumber());
        if (plug == null) {
            plug = new Plug();
        }
        plug.setSerialNumber(product.getSerialNumber());
        plug.setName(product.getProductName());
        plug.setRegistered((productItem.has("crm_status") && productItem.optInt("crm_status") == 1));
        try {
            // getString throws when a key is absent and the catch skips the rest of the block. A
            // missing is_shared leaves both sharing fields unchanged; a missing shared_products
            // leaves only the list unchanged.
            plug.setShared(productItem.getString("is_shared"));
            plug.setSharedList(productItem.getString("shared_products"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The stored row is read again so its MAC can be compared with the server's.
        Plug temp = mPlugActions.getPlug(plug.getSerialNumber());
        // While "preference_update_mac" is set, a stored MAC that is non-empty and differs from
        // the server's takes priority: it is sent to the server through updateMacId and kept.
        // Otherwise the server MAC is used. Example: stored AA and server BB with the flag on
        // keeps AA and submits it; with the flag off, BB is stored.
        if (getSharedPreferences().getBoolean("preference_update_mac", false)) {
            if (temp != null && !TextUtils.isEmpty(temp.getMacAddress()) && !temp.getMacAddress().equals(productItem.optString("mac_id"))) {
                updateMacId(temp.getMacAddress(), product.getDeviceToken());
                plug.setMacAddress(temp.getMacAddress());
            } else {
                plug.setMacAddress(productItem.optString("mac_id"));
            }
        } else {
            plug.setMacAddress(productItem.optString("mac_id"));
        }
        plug.setProductUrl(productItem.optString("product_image"));
        // Example: a plug that is new locally, with crm_status 1, starts out configured; a stored
        // plug keeps its own configured flag whatever the server says.
        plug.setConfigured((temp != null ? temp.isConfigured() : plug.isRegistered()));
        plug.setHasBle(productItem.optString("is_ble"));
        plug.setHasWiFi(productItem.optString("is_wifi"));
        plug.setDeviceCode(productItem.optString("device_code"));
        plug.setDeviceToken(product.getDeviceToken());
        plug.setLastSyncEnergyTime(productItem.optString("last_energy_sync_time"));
        mPlugActions.updatePlug(plug);
    }

    /**
     * Same merge as savePlug. It also keeps the stored UUID when a row exists, falling back to the
     * server's "uuid" otherwise, and stores the model name, unit rate, last energy sync time and
     * device token.
     */
    private void saveStabilizer(JSONObject productItem, Product product) {
        Stabilizer stabilizer = mStabilizerActions.getStabilizer(product.getSerialNumber());
        if (stabilizer == null) {
            stabilizer = new Stabilizer();
        }
        stabilizer.setSerialNumber(product.getSerialNumber());
        stabilizer.setName(product.getProductName());
        stabilizer.setModelName(product.getModelName());
        stabilizer.setIsRegistered((productItem.has("crm_status") && productItem.optInt("crm_status") == 1));
        try {
            stabilizer.setShared(productItem.getString("is_shared"));
            stabilizer.setSharedList(productItem.getString("shared_products"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Stabilizer temp = mStabilizerActions.getStabilizer(stabilizer.getSerialNumber());
        if (getSharedPreferences().getBoolean("preference_update_mac", false)) {
            if (temp != null && !TextUtils.isEmpty(temp.getMacAddress()) && !temp.getMacAddress().equals(productItem.optString("mac_id"))) {
                updateMacId(temp.getMacAddress(), product.getDeviceToken());
                stabilizer.setMacAddress(temp.getMacAddress());
            } else {
                stabilizer.setMacAddress(productItem.optString("mac_id"));
            }
        } else {
            stabilizer.setMacAddress(productItem.optString("mac_id"));
        }
        stabilizer.setProductUrl(productItem.optString("product_image"));
        stabilizer.setConfigured((temp != null ? temp.isConfigured() : stabilizer.isRegistered()));
        stabilizer.setUuid((temp != null ? temp.getUuid() : productItem.optString("uuid")));
        stabilizer.setHasBle(productItem.optString("is_ble"));
        stabilizer.setHasWiFi(productItem.optString("is_wifi"));
        stabilizer.setUnitRate(productItem.optString("unit"));
        stabilizer.setLastSyncEnergyTime(productItem.optString("last_energy_sync_time"));
        stabilizer.setDeviceToken(product.getDeviceToken());
        mStabilizerActions.updateStabilizer(stabilizer);
    }

    /**
     * Starts from the stored fan or a new one. Every fan gets its serial number, name,
     * registration and model code. Only fans passing Util.isBldcFan also receive the sharing,
     * unit, MAC, image, configured, UUID, BLE and Wi-Fi fields; other fans keep their stored or
     * default values for those.
     */
    private void saveFan(JSONObject productItem, Product product) {
        Fan fan = new Fan();
        fan = mFanActions.getFan(product.getSerialNumber());
        if (fan == null) {
            fan = new Fan();
        }
        fan.setSerialNumber(product.getSerialNumber());
        fan.setName(product.getProductName());
        fan.setRegistered((productItem.has("crm_status") && productItem.optInt("crm_status") == 1));
        fan.setModelCode(productItem.optString("device_code"));
        if (Util.isBldcFan(product.getModelName())) {
            try {
                fan.setShared(productItem.getString("is_shared"));
                fan.setSharedList(productItem.getString("shared_products"));
                fan.setUnitRate(productItem.optString("unit"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Fan temp = mFanActions.getFan(fan.getSerialNumber());
            // Same MAC rule as savePlug: with the flag set, a differing non-empty local MAC is
            // sent to the server and kept.
            if (getSharedPreferences().getBoolean("preference_update_mac", false)) {
                if (temp != null && !TextUtils.isEmpty(temp.getMacAddress()) && !temp.getMacAddress().equals(productItem.optString("mac_id"))) {
                    updateMacId(temp.getMacAddress(), product.getDeviceToken());
                    fan.setMacAddress(temp.getMacAddress());
                } else {
                    fan.setMacAddress(productItem.optString("mac_id"));
                }
            } else {
                fan.setMacAddress(productItem.optString("mac_id"));
            }
            fan.setProductUrl(productItem.optString("product_image"));
            fan.setConfigured((temp != null ? temp.isConfigured() : fan.isRegistered()));
            fan.setUuid((temp != null ? temp.getUuid() : productItem.optString("uuid")));
            fan.setHasBle(productItem.optString("is_ble"));
            fan.setHasWiFi(productItem.optString("is_wifi"));
        }
        mFanActions.updateFan(fan);
    }

    /**
     * Same merge as savePlug, using crm_status for registration and keeping the stored configured
     * flag and UUID when a row exists. Unlike the stabilizer and inverter versions, it stores no
     * unit or device token.
     */
    private void savePump(JSONObject productItem, Product product) {
        Pump pump = new Pump();
        pump = mPumpActions.getPump(product.getSerialNumber());
        if (pump == null) {
            pump = new Pump();
        }
        pump.setSerialNumber(product.getSerialNumber());
        pump.setName(product.getProductName());
        pump.setIsRegistered((productItem.has("crm_status") && productItem.optInt("crm_status") == 1));
        try {
            pump.setShared(productItem.getString("is_shared"));
            pump.setSharedList(productItem.getString("shared_products"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Pump temp = mPumpActions.getPump(pump.getSerialNumber());
        if (getSharedPreferences().getBoolean("preference_update_mac", false)) {
            if (temp != null && !TextUtils.isEmpty(temp.getMacAddress()) && !temp.getMacAddress().equals(productItem.optString("mac_id"))) {
                updateMacId(temp.getMacAddress(), product.getDeviceToken());
                pump.setMacAddress(temp.getMacAddress());
            } else {
                pump.setMacAddress(productItem.optString("mac_id"));
            }
        } else {
            pump.setMacAddress(productItem.optString("mac_id"));
        }
        pump.setProductUrl(productItem.optString("product_image"));
        pump.setConfigured((temp != null ? temp.isConfigured() : pump.isRegistered()));
        pump.setUuid((temp != null ? temp.getUuid() : productItem.optString("uuid")));
        pump.setHasBle(productItem.optString("is_ble"));
        pump.setHasWiFi(productItem.optString("is_wifi"));
        mPumpActions.updatePump(pump);
    }

    /**
     * Deletes every local product whose serial number is not in the server list, except products
     * of type 1, which stay even when unlisted. Only heater and inverter products also lose their
     * detail rows; for other codes just the product row is deleted. Example: local serials A, B
     * and C with server list [A, C] deletes B unless B has type 1.
     */
    private void syncProductsWithServer(ArrayList<String> serialNumbers) {
        List<Product> pdtArrayList = mProductActions.getAllProduct();
        for (Product product : pdtArrayList
        ) {
            if (product.getProductType() != 1 && !serialNumbers.contains(product.getSerialNumber())) {
                mProductActions.deleteProduct(product.getSerialNumber());
                if ("VR1".equals(product.getProductCode())) {
                    mVeranoActions.deleteVerano(product.getSerialNumber());
                } else if ("INV".equals(product.getProductCode())) {
                    mInverterActions.deleteInverter(product.getSerialNumber());
                }
            }
        }
    }

    /**
     * Updates the stored heater in place, or a new Verano when none exists, and keeps two
     * local-only flags. The internet flag is true for a new heater, and the configured flag is
     * false for a new heater. ssid_name, serial_number, mac_id, ssid_password, device_token and
     * ap_name are read with getString, so a missing one skips the whole entry through the outer
     * catch. crm_status is stored as the raw integer (0 when absent), which initAddedProducts then
     * maps to a status.
     */
    private void saveVerano(JSONObject productItem, Product product) {
        try {
            Verano temp = mVeranoActions.getVerano(product.getSerialNumber());
            boolean isConnectedToInternet = (temp == null ? true : temp.isConnectInternet());
            boolean isConfigured = (temp != null && temp.isConfigured());
            Verano verano = (temp == null ? new Verano() : temp);
            verano.setName(productItem.getString("ssid_name"));
            verano.setSerialNumber(productItem.getString("serial_number"));
            verano.setSSID(productItem.getString("ssid_name"));
            verano.setMacAddress(productItem.getString("mac_id"));
            verano.setKey(productItem.getString("ssid_password"));
            verano.setModelId(productItem.has("product_id") ? productItem.getString("product_id") : "");
            verano.setModelName(productItem.has("model_name") ? productItem.getString("model_name") : "");
            verano.setDeviceCode(productItem.has("device_code") ? productItem.getString("device_code") : "");
            // Standby is reset to false on every sync, whatever it was before.
            verano.setStandByStatus(false);
            verano.setDeviceToken(productItem.getString("device_token"));
            // Stored as an integer rather than a boolean, because initAddedProducts tells the
            // values 0, 1 and 2 apart for heaters.
            verano.setIsRegistered((productItem.has("crm_status") ? productItem.getInt("crm_status") : 0));
            verano.setApName(productItem.getString("ap_name"));
            verano.setDeviceCode(productItem.has("device_code") ? productItem.getString("device_code") : "");
            verano.setConnectInternet(isConnectedToInternet);
            verano.setConfigured(isConfigured);
            verano.setProductImage(productItem.optString("product_image"));
            try {
                verano.setShared(productItem.getString("is_shared"));
                verano.setSharedList(productItem.getString("shared_products"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mVeranoActions.updateVerano(verano);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new Inverter from the server entry instead of editing the stored one, so any field
     * not set here takes the Inverter default. Only the MAC (under the same rule as savePlug), the
     * configured flag and the UUID carry over from the stored row. A missing ssid_name or
     * serial_number, or a crm_status that is not an integer, makes the outer catch skip the entry.
     */
    private void saveInverter(JSONObject productItem, Product product) {
        try {
            Inverter inverter = new Inverter();
            inverter.setName(productItem.getString("ssid_name"));
            inverter.setSerialNumber(productItem.getString("serial_number"));
            inverter.setBatteryBrand(productItem.optString("battery_brand"));
            inverter.setBatteryCapacity(productItem.optString("battery_capacity"));
            inverter.setBatterySerialNumber(productItem.optString("battery_serial_no"));
            inverter.setSolarSerialNumber(productItem.optString("panel_list"));
            inverter.setBatteryTypes(productItem.optString("battery_types"));
            inverter.setBatteryType(productItem.has("battery_type") ? productItem.getString("battery_type") : "");
            inverter.setRegistered((productItem.has("crm_status") && productItem.getInt("crm_status") == 1));
            try {
                inverter.setIsShared(productItem.getString("is_shared"));
                inverter.setSharedList(productItem.getString("shared_products"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Inverter temp = mInverterActions.getInverter(inverter.getSerialNumber());
            if (getSharedPreferences().getBoolean("preference_update_mac", false)) {
                if (temp != null && !TextUtils.isEmpty(temp.getMacAddress()) && !temp.getMacAddress().equals(productItem.optString("mac_id"))) {
                    updateMacId(temp.getMacAddress(), product.getDeviceToken());
                    inverter.setMacAddress(temp.getMacAddress());
                } else {
                    inverter.setMacAddress(productItem.optString("mac_id"));
                }
            } else {
                inverter.setMacAddress(productItem.optString("mac_id"));
            }
            inverter.setConfigured((temp != null ? temp.isConfigured() : inverter.isRegistered()));
            inverter.setUuid((temp != null ? temp.getUuid() : productItem.optString("uuid")));
            inverter.setProductUrl(productItem.optString("product_image"));
            inverter.setManualUrl(productItem.optString("product_manual"));
            inverter.setModelCode(productItem.optString("device_code"));
            // optDouble returns NaN when the key is absent or not a number, so latitude and
            // longitude can be stored as NaN.
            inverter.setLatitude(productItem.optDouble("latitude"));
            inverter.setLongitude(productItem.optDouble("longitude"));
            // isNull is true for an absent key or a JSON null; in either case the watt value keeps
            // its default.
            if (!productItem.isNull("solar_panels_watt")) {
                inverter.setSolarPanelWatt(productItem.optString("solar_panels_watt"));
            }
            inverter.setHasBle(productItem.optString("is_ble"));
            inverter.setHasWiFi(productItem.optString("is_wifi"));
            inverter.setSolar(productItem.optString("is_solar"));
            inverter.setUnitRate(productItem.optString("unit"));
            inverter.setSolarBundlePresent(productItem.optString("solar_bundle_product"));
            // optInt returns 0 when the key is absent or not a number, so both solar counts
            // default to 0.
            inverter.setPanelsWattLimit(productItem.optInt("panels_watt_limit"));
            inverter.setSolarPanelNo(productItem.optInt("no_solar_panels"));
            mInverterActions.updateInverter(inverter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the locally stored MAC for one device to the server, with the user id, the device
     * token and the phone's default time-zone id. Only a successful response clears
     * "preference_update_mac", so until one succeeds, each sync keeps preferring local MACs and
     * submits them again. Errors are ignored.
     */
    private void updateMacId(@NonNull String macId, String deviceToken) {
        try {
            JSONObject jsonObject = new JSONObject();
            String user_id = mUserPreferenceActions.getKeyValue("user_id");
            jsonObject.put("user_id", user_id);
            jsonObject.put("mac_id", macId);
            jsonObject.put("time_zone", TimeZone.getDefault().getID());
            jsonObject.put("device_token", deviceToken);
            jsonObject.put("mac_id", macId);

            Map<String, String> requestHeader = Util.getSimpleJsonRequestHeader();
            requestHeader.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String token = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://app.example/mobileapps/verano/index.php?submitMacId", token, requestHeader, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Once this flag is cleared, later syncs store the server's "mac_id" for
                        // every product.
                        getSharedPreferencesEditor().putBoolean("preference_update_mac", false).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes an encrypted command for the selected product through an HTTP endpoint. The
     * command bytes are encrypted with the two keys that getKeyList last stored in PumpConstants,
     * so keys must have been fetched first. The topic is TOPIC_APPS followed by the selected
     * serial number, sent with retained false and QoS 0. Success clears STOP_FLAG; failures are
     * ignored.
     */
    public void callPublish(String cmd) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PumpConstants.TOPIC, PumpConstants.TOPIC_APPS + getSharedPreferences().getString("selectedProductSN", ""));
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            // Base64.DEFAULT inserts line breaks into long output.
            String msg = android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, cmd.getBytes()), android.util.Base64.DEFAULT);
            jsonObject.put("message", msg);
            jsonObject.put(PumpConstants.RETAINED, false);
            jsonObject.put(PumpConstants.QOS, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> requestHeader = Util.getSimpleJsonRequestHeader();
        // The email and access token come from preferences, as empty strings when they are
        // missing, and are sent as query parameters.
        String verificationUrl = "https://cloud.example:8443/resourceserver/NousCloud/webapi/smarthome/mqtt/publish?email=" + getSharedPreferences().getString("email", "") + "&access_token="
                + getSharedPreferences().getString("access_token", "");
        mRequestHelper.simpleJsonRequest(Request.Method.POST, verificationUrl, requestHeader, jsonObject, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared only when the publish succeeds; on an error STOP_FLAG keeps its previous
                // value.
                STOP_FLAG = false;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

}
