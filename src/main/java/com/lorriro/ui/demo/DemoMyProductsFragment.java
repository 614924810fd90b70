/*
 * Lists demo products of one type in a two-column grid and starts AddProductActivity from the
 * floating button's click handler. The product code given to newInstance is read in initComponents
 * and turned into the toolbar title by getTitle, which also saves it under "product_page". The
 * same code is sent along when the add screen starts. Each onResume refills the shared
 * mProductItems list with one fixed demo product and hands it to the DemoProductAdaptor built in
 * initComponents. When the add screen returns one of three result codes, onActivityResult records
 * the matching demo product code and switches the host DemoMainActivity's drawer menu. The options
 * menu switches the app language, and the dialog methods show voice-assistant commands with a
 * button that opens the Google Home or Alexa link.
 */
package com.lorriro.ui.demo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorriro.BaseActivity;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.adaptor.demo.DemoProductAdaptor;
import com.lorriro.constant.Constants;
import com.lorriro.controller.demo.DemoProductController;
import com.lorriro.helper.LanguageListener;
import com.lorriro.models.ProductItem;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.util.GridDividerBorderDecoration;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.TextView;

import java.util.ArrayList;

/**
 * Acts as its own click listener so onClick can route the floating button; the same instance is
 * also handed to DemoProductAdaptor.
 */
public class DemoMyProductsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for the product code, and also the extra name used when the add screen is
     * started, so both sides share one key.
     */
    public static final String PRODUCT_TYPE = "product_type";
    private FloatingActionButton mFloatingActionButton;
    private RecyclerView mRecyclerView;
    private String mSelectedProductCode;
    private DemoProductAdaptor mProductAdaptor;
    /**
     * One list shared by reference with the adapter; initAddedProducts clears and refills it
     * rather than replacing it, then passes it to updateData.
     */
    private ArrayList<ProductItem> mProductItems = new ArrayList<>();
    /**
     * Request code for the add screen; onActivityResult only reacts when the returned request code
     * equals this value, 101.
     */
    private int REQUEST_ADD_PRODUCT = 101;
    private RelativeLayout mNoProducts;
    private View mDivider;
    /**
     * Holds the "Product_Type" preferences file opened in getTitle; it stays null until
     * initComponents has called getTitle.
     */
    SharedPreferences sharedpreferences;

    public DemoMyProductsFragment() {
    }

    /**
     * The code becomes the argument read in initComponents and switched on in getTitle; passing
     * null makes that switch throw NullPointerException.
     */
    public static DemoMyProductsFragment newInstance(String productCode) {
        DemoMyProductsFragment fragment = new DemoMyProductsFragment();
        Bundle args = new Bundle();
        args.putString(PRODUCT_TYPE, productCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_products, container, false);

        initSharedPreference();
        // initComponents creates mNoProducts, mDivider and mProductAdaptor, which
        // initAddedProducts uses when onResume runs later.
        initComponents(view);
        initHelpers();
        getProducts();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The cast and field access fail if the fragment is no longer attached or the host is
        // another activity; catching that keeps super.onDestroyView() reachable.
        try {
            ((DemoMainActivity) getActivity()).assistantLayout.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    public void getProducts() {
    }

    private Menu screenMenu;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //handle item selection
        switch (item.getItemId()) {
            case R.id.english:
                ((BaseActivity) getActivity()).editLanguage("English", new LanguageListener() {
                    @Override
                    public void onSelectLanguage(String selLanguage) {
                        // Any label other than "English" maps to "hi", so "Hindi" stores and
                        // applies "hi".
                        if (selLanguage.equals("English")) {
                            // commit writes synchronously, so the new language code is saved
                            // before changeAppLanguage runs.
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
            default:
                break;
        }

        // The superclass result is returned for every item, including the two language items, so
        // the selection is not marked as consumed here.
        return super.onOptionsItemSelected(item);
    }


    private void showInfo(boolean isGoogleHome) {

        //using custom dialog
        final Dialog dialog = new Dialog(getContext());
        // FEATURE_NO_TITLE must be requested before setContentView; requesting a window feature
        // after content is added throws an exception.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_assistant_info_layout);
        // The layout params are changed after the content is set, so the dialog spans the full
        // width while its height follows the content.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        TextView htmlTextView = dialog.findViewById(R.id.fullText);
        String customHtml = "<ul>" +
                "  <li> <b>&nbsp;(Alexa users) - </b> &quot;ask v guard smart&quot;</li>" +
                " <li> <b>&nbsp; (Google Assistant users) - </b> &quot;Talk to v guard smart&quot;</li>" +
                " <li>&nbsp;For Connect to Device, &quot;Connect to &lt;PRODUCT NICK NAME given by you&gt; &quot; eg: if nick name is    \n" +
                "        “SMART4500” then say &quot;Connect to smart four five zero zero&quot;</li>" +
                " <li>&nbsp;&quot;inverter detailed status&quot; </li>" +
                " <li>&nbsp;&quot;solar savings today &quot;</li>" +
                " <li>&nbsp;&quot;solar savings yesterday&quot;</li>" +
                " <li>&nbsp;&quot;solar savings total &quot;</li>" +
                " <li>&nbsp;&quot;turn on inverter &quot; For switch OFF &quot;turn off inverter &quot;</li>" +
                " <li>&nbsp;&quot;turn on holiday mode&quot; For deactivate &quot;turn off holiday mode&quot;</li>" +
                " <li>&nbsp;&quot;increase performance&quot. For default Performance &quot;set default performance&quot</li>" +
                " <li>&nbsp;&quot;How many times mains failed&quot;</li>" +
                " <li>&nbsp;&quot;Today mains fail duration&quot;</li>" +
                " <li>&nbsp;&quot;status of mains voltage&quot;</li>" +
                " <li>&nbsp;&quot;status of load percentage&quot;</li>" +
                " <li>&nbsp;&quot;v guard customer care number&quot;</li>" +
                " <li>&nbsp;&quot;bye&quot;</li></ul>";

        // Html.fromHtml turns the markup into styled text, so entities such as &quot; and &nbsp;
        // show as quote marks and non-breaking spaces.
        htmlTextView.setText(Html.fromHtml(customHtml));
        AppCompatButton btnYes = dialog.findViewById(R.id.button3);
        AppCompatButton btnNo = dialog.findViewById(R.id.button4);
        // The positive button opens the assistant link but leaves the dialog showing; only the
        // negative button dismisses it.
        btnYes.setOnClickListener(view -> openAssistant(isGoogleHome));
        btnNo.setOnClickListener(view -> {
            dialog.dismiss();
        });

    }

    /**
     * this method will open the google or alexa assistant appls
     *
     * @param isGoogleHome true to open Google Home, false to open the Alexa skill
     */
    private void openAssistant(boolean isGoogleHome) {
        if (isGoogleHome) {
            // Each branch sends an ACTION_VIEW intent for a link, which any installed app that
            // handles that link may open.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://madeby.google.com/home-app/?deeplink=setup%2Fha_linking%3Fagent_id%3DYOUR_AGENT_ID"));
            try {
                // startActivity throws ActivityNotFoundException when nothing can handle the
                // intent; the catch turns that into a long toast instead of a crash.
                startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.unable_open_assistance), Toast.LENGTH_LONG).show();
            }
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://skills-store.amazon.in/deeplink/dp/YOUR_SKILL_ID?deviceType=app&share&refSuffix=ss_copy"));
            try {
                startActivity(browserIntent);
            } catch (Exception e) {
                // This branch shows a different message string from the Google Home branch.
                Toast.makeText(getActivity(), getString(R.string.unable_open_link), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * this method will show the AlexaVoice commands
     */

    private void showInfoPump(boolean isGoogleHome) {
        // getActivity() is null once the fragment is detached; without this check getContext()
        // would give the Dialog no context.
        if (getActivity() != null) {
            //using custom dialog

            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pump_assistant_info_layout);

            //Getting window attributes
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            //Setting the height and width of the dialog
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            //Assigning the attributes to the window
            dialog.getWindow().setAttributes(lp);

            //Displaying the dialog
            dialog.show();

            //dialog views
            TextView titleTextView = dialog.findViewById(R.id.tvTitle);
            TextView htmlTextView = dialog.findViewById(R.id.fullText);

            titleTextView.setText(getString(R.string.alexa_command_title));
            // Bullets are written as &#8226; with <br/> rather than <li>. That keeps each command
            // on its own line inside the TextView.
            String customHtml =
                    "<ul>" + "  &#8226; <b>&nbsp;(Alexa users) - </b> &quot;ask v guard smart&quot;<br/>" + " &#8226; <b>&nbsp; (Google Assistant users) - </b> &quot;Talk to v guard smart&quot;<br/>" + " &#8226;&nbsp;For Connect to Device,eg: if nick name for\n" +
                            "        for the Product 1 is <b>“AQUASMART”</b>, Product 2 is <b>“SMARTFILL” </b>" +
                            " and Product 3 is <b>“AUTOLEVEL”</b>  \n" +
                            " then say...<br/>" +
                            " &#8226;&nbsp;&quot;Turn on auto mode in AQUASMART&quot;– The next command for AQUASMART, NICK NAME is not required. <br/>" +
                            " &#8226;&nbsp;&quot;Turn off auto mode &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn on schedule 1 in SMARTFILL”&quot;– The next command for SMARTFILL, NICK NAME is not required.<br/>" +
                            " &#8226;&nbsp;&quot;Turn off schedule 1 &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn on schedule 1 at 5pm for 1 hour &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Status of schedule 1 &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn on holiday mode from July 20 to august 20&quot;(example date format for Google assistant :20 July, for Alexa: July 20)<br/>" +
                            " &#8226;&nbsp;&quot;Turn off holiday mode &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn on fill tank in AUTOLEVEL&quot; – The next command for AUTOLEVEL, NICK NAME is not required<br/>" +
                            " &#8226;&nbsp;&quot;Turn off fill tank &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Today’s water consumption &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Yesterday’s water consumption\u00a0 &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Status of tank level&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Status of motor&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Status of mains voltage in AQUASMART&quot;– The next command for AQUASMART, NICK NAME is not required.<br/>" +
                            " &#8226;&nbsp;&quot;Detailed status&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Today’s usage&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Yesterday’s usage&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn on gardening mode &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn off gardening mode&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Set dry sense delay to 3 minutes&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Set retry pump to 1 hour&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Tell me something about V Guard smart pump &quot;<br/>" +
                            " &#8226;&nbsp;&quot;What is V Guard customer care number&quot;<br/>" +
                            " &#8226;&nbsp;&quot;There is an issue with product what should I do&quot;<br/>" +
                            " &#8226;&nbsp;&quot;What are the commands in AUTOLEVEL&quot;<br/>" +
                            " &#8226;&nbsp;&quot;QR code in AUTOLEVEL&quot;<br/> <b>Note: - </b>If once we connected to one “NICK NAME”, by using any of these above listed \n" +
                            "commands, then the second time onwards “NICK NAME” is not required in the skillset, until \n" +
                            "switching to another product under the same user ID." +
                            "<br><br></ul>";

            htmlTextView.setText(Html.fromHtml(customHtml));

            //Declaring all the dialog buttons and assigning them click events
            AppCompatButton btnYes = dialog.findViewById(R.id.button3);
            AppCompatButton btnNo = dialog.findViewById(R.id.button4);
            // As in showInfo, the positive button keeps the dialog open while launching the link.
            btnYes.setOnClickListener(v -> openAssistant(isGoogleHome));
            btnNo.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }

    }

    private void showInfoVerano(boolean isGoogleHome) {
        // Uses the same detached-fragment guard and the same layout as showInfoPump, but fills it
        // with a heater command list.
        if (getActivity() != null) {
            //using custom dialog
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pump_assistant_info_layout);

            //Getting window attributes
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            //Setting the height and width of the dialog
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            //Assigning the attributes to the window
            dialog.getWindow().setAttributes(lp);

            //Displaying the dialog
            dialog.show();

            //dialog views
            TextView titleTextView = dialog.findViewById(R.id.tvTitle);
            TextView htmlTextView = dialog.findViewById(R.id.fullText);

            // Html.fromHtml returns styled text, but concatenating it with + calls toString, so
            // only its plain characters reach the title.
            titleTextView.setText(getString(R.string.alexa_command_title_verano) + " " + Html.fromHtml(getString(R.string.not_applicable)));
            String customHtml =
                    "<ul>" +
                            "  &#8226; <b>&nbsp;(Alexa users) - </b> &quot;ask v guard smart &quot;<br/>" +
                            " &#8226; <b>&nbsp;(Google Assistant users) - </b> &quot;Talk to v guard smart &quot;<br/>" +
                            " &#8226;&nbsp;For Connect to Device, e.g. if nick name \n" +
                            "        for the Product 1 is “NICKNAME1”, Product 2 is “NICKNAME2” and Product 3 is “NICKNAME3”  \n" +
                            " then say...<br/>" +
                            " &#8226;&nbsp;&quot;Turn on heater in NICKNAME1&quot; – For next command nickname is not required. <br/>" +
                            " &#8226;&nbsp;&quot;Turn off heater&quot;<br/>" +
                            " &#8226;&nbsp;&quot;What is present water temperature&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn on schedule 1&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn off schedule 1&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn on heater at 50 degrees from 3:00 pm for 1 hour&quot;<br/>" +
                            " &#8226;&nbsp;&quot;I want to take bath at around 3pm with warm water&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn on child lock in NICKNAME2&quot; – For next command nickname is not required<br/>" +
                            " &#8226;&nbsp;&quot;Turn off child lock&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Set water temperature 50 degrees&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Set luke temperature to ‘x’ degrees&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Status of schedule 1&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Status of mains voltage&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Detailed status NICKNAME3&quot; – For next command nickname is not required<br/>" +
                            " &#8226;&nbsp;&quot;Unit consumed today&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Unit consumed yesterday&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Unit consumed total&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn on holiday mode from 20 July to 20 august&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Turn off holiday mode &quot;<br/>" +
                            " &#8226;&nbsp;&quot;Buzzer unmute&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Buzzer mute&quot;<br/>" +
                            " &#8226;&nbsp;&quot;Tell me something about V Guard smart water heater&quot;<br/>" +
                            " &#8226;&nbsp;&quot;What is V Guard customer care number&quot;<br/>" +
                            " &#8226;&nbsp;&quot;There is an issue with product what should I do&quot;<br/>" +
                            " &#8226;&nbsp;&quot;What are the commands in NICKNAME3&quot;<br/>" +
                            " &#8226;&nbsp;&quot;QR code in NICKNAME3&quot;<br/> <b>Note: - </b>If once we connected to one “NICK NAME”, by using any of these above listed \n" +
                            "commands, then the second time onwards “NICK NAME” is not required in the skillset, until \n" +
                            "switching to another product under the same user ID." +
                            "<br><br></ul>";

            htmlTextView.setText(Html.fromHtml(customHtml));

            //Declaring all the dialog buttons and assigning them click events
            AppCompatButton btnYes = dialog.findViewById(R.id.button3);
            AppCompatButton btnNo = dialog.findViewById(R.id.button4);
            btnYes.setOnClickListener(v -> openAssistant(isGoogleHome));
            btnNo.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }

    }

    private void initComponents(View view) {
        // stopCount goes back to 0 each time the view is rebuilt.
        stopCount = 0;
        // Reads the code stored by newInstance; getArguments() is null if the fragment was created
        // without it.
        mSelectedProductCode = getArguments().getString(PRODUCT_TYPE);
        ((DemoMainActivity) getActivity()).getToolbarTitleView().setText(getTitle());
        mFloatingActionButton = view.findViewById(R.id.fab);
        // The button starts hidden, but its click listener is still attached at the end of this
        // method.
        mFloatingActionButton.setVisibility(View.GONE);
        mNoProducts = view.findViewById(R.id.noProducts);
        mDivider=view.findViewById(R.id.view_divider);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        // The RecyclerView is freshly inflated on each onCreateView, so adding the decoration here
        // does not stack decorations on one view.
        mRecyclerView.addItemDecoration(new GridDividerBorderDecoration(getActivity()));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // The adapter keeps the mProductItems reference, and the fragment itself is passed as the
        // third argument.
        mProductAdaptor = new DemoProductAdaptor(getActivity(), mProductItems, this);
        mRecyclerView.setAdapter(mProductAdaptor);

        mFloatingActionButton.setOnClickListener(this);
    }

    private String getTitle() {

        // Whichever branch runs below, the code is saved under "product_page" in the
        // "Product_Type" file.
        sharedpreferences = getContext().getSharedPreferences("Product_Type", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // A switch on a String compares with equals, and a null code throws NullPointerException
        // here. "PMP" stores "PMP" and returns the pumps label; an unknown code such as "XYZ" is
        // still stored as "XYZ" but gets the inverters label.
        switch (mSelectedProductCode) {
            case "INV":
                editor.putString("product_page", mSelectedProductCode);
                // commit is synchronous, so the page code is on disk before the title is returned.
                editor.commit();
                return getString(R.string.label_my_inverters);
            case "PMP":
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_pumps);
            case "STBR":
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_stabilizers);
            case "VR1":
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_heaters);
            case "SF1":
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_fans);
            default:
                editor.putString("product_page", mSelectedProductCode);
                editor.commit();
                return getString(R.string.label_my_inverters);
        }
    }

    private void initAddedProducts() {
        // Clearing first means repeated onResume calls leave exactly one demo item instead of
        // adding another each time.
        mProductItems.clear();
        // Every field of the demo item is a literal, so the list shows the same inverter entry on
        // each refresh; its icon comes from DemoProductController for code "INV".
        ProductItem mProductItem1 = new ProductItem();
        mProductItem1.setName("SOLSMART4750");
        mProductItem1.setCode("INV");
        mProductItem1.setModel("SOLSMART 4750");
        mProductItem1.setDeviceToken("11150497");
        mProductItem1.setIcon(DemoProductController.getProductIcon("INV",""));
        mProductItem1.setSerialNumber("9952138531953097");
        mProductItem1.setSelected(false);
        mProductItem1.setConfiguredStatus(3);
        mProductItem1.setProductType(1);
        mProductItems.add(mProductItem1);
        // An empty list shows the no-products view and hides the divider, and a non-empty list
        // does the reverse, so exactly one of the two is visible.
        if (mProductItems.size() == 0) {
            mNoProducts.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.GONE);
        } else {
            mDivider.setVisibility(View.VISIBLE);
            mNoProducts.setVisibility(View.GONE);
        }
        // updateData receives the same list object the adapter was built with.
        mProductAdaptor.updateData(mProductItems);
    }

    /**
     * Public counter that initComponents resets to 0.
     */
    public int stopCount = 0;


    @Override
    public void onClick(View v) {
        // Only the floating button is handled; clicks from any other view passed to this listener
        // do nothing.
        if (v.getId() == R.id.fab) {
            Intent intent = new Intent(getActivity(), AddProductActivity.class);
            intent.putExtra(PRODUCT_TYPE, mSelectedProductCode);
            // Sends the current product code under PRODUCT_TYPE, and the result comes back to
            // onActivityResult with request code 101.
            startActivityForResult(intent, REQUEST_ADD_PRODUCT);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes pick the product: 201 gives "INV", 701 gives "PMP" and 801 gives "STBR".
        // Any other result code, or another request code, changes nothing.
        if (requestCode == REQUEST_ADD_PRODUCT && resultCode == 201) {
            // apply writes asynchronously, and the serial is reset to the literal "NONE" next to
            // the code.
            getSharedPreferencesEditor().putString("selectedDemoProductCode", "INV").apply();
            // After the two writes the host's drawer is switched to the matching menu and its
            // connect item is selected, which requires the host to be DemoMainActivity.
            getSharedPreferencesEditor().putString("selectedDemoProductSN", "NONE").apply();
            ((DemoMainActivity) getActivity()).updateMenu(R.menu.menu_inverter_drawer_skip);
            ((DemoMainActivity) getActivity()).setSelectedMenu(R.id.nave_inverter_connect, false);
        } else if (requestCode == REQUEST_ADD_PRODUCT && resultCode == 701) {
            getSharedPreferencesEditor().putString("selectedDemoProductCode", "PMP").apply();
            getSharedPreferencesEditor().putString("selectedDemoProductSN", "NONE").apply();
            ((DemoMainActivity) getActivity()).updateMenu(R.menu.menu_pump_drawer_skip);
            ((DemoMainActivity) getActivity()).setSelectedMenu(R.id.nave_pump_connect, false);
        } else if (requestCode == REQUEST_ADD_PRODUCT && resultCode == 801) {
            getSharedPreferencesEditor().putString("selectedDemoProductCode", "STBR").apply();
            getSharedPreferencesEditor().putString("selectedDemoProductSN", "NONE").apply();
            ((DemoMainActivity) getActivity()).updateMenu(R.menu.menu_stabilizer_drawer_skip);
            ((DemoMainActivity) getActivity()).setSelectedMenu(R.id.nave_stabilizer_connect, false);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, after onCreateView has created the views and
        // adapter that initAddedProducts uses.
        initAddedProducts();
    }
}
