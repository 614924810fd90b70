/*
 * Checks the My Products flow end to end. Each test puts products on the stub product server by
 * posting JSON the way the app does, then opens the list for one kind, which syncs into the local
 * database, and taps a row's actions: edit, delete, share, register, install request or complaint.
 * Each test runs in the same order: log in, add on the server, open the kind's list, act on the
 * first row, then wait with idleUntil for server or database state to change. Results are read
 * back through the app's action classes over DatabaseHelper, through StubServers, or through
 * direct server calls.
 */
package com.lorriro.ui;

import static com.lorriro.ui.AccountTest.clickDialogButton;
import static com.lorriro.ui.AccountTest.dialogSays;
import static com.lorriro.ui.AccountTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.PlugActions;
import com.lorriro.action.ProductActions;
import com.lorriro.action.StabilizerActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.action.VeranoActions;
import com.lorriro.entity.Product;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.models.ProductModel;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.inverter.ConfigureInfoActivity;
import com.lorriro.ui.plug.fragment.AddPlugFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Product kinds and the list of my products, synced to the database; what the list offers; complaints. */
public class ProductsTest extends AppTestBase {

    /**
     * A smart plug's profile as an add screen posts it. The serial number is the key the database
     * lookups below use, and the product code selects the kind list.
     */
    private static final String PLUG = "{\"serial_number\":\"MC6020000001\",\"product_id\":\"602\",\"product_code\":\"PLG\","
            + "\"ssid_name\":\"Desk\",\"purchase_date\":\"01/15/2026\"}";

    /**
     * For calls that need only the access token, the device token header is sent empty.
     */
    static org.json.JSONObject post(String call, String accessToken, String body) throws Exception {
        return post(call, accessToken, "", body);
    }

    /** A call to the product server as the app sends it. */
    static org.json.JSONObject post(String call, String accessToken, String deviceToken, String body) throws Exception {
        // Every call goes to the same script, with the call name as the whole query string.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://appserver.example/mobileapps/verano/index.php?" + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Both token headers are sent on every call, the device one empty when the caller passes
        // none.
        c.setRequestProperty("Access-Token", accessToken);
        c.setRequestProperty("Device-Token", deviceToken);
        // Closing the stream in try-with-resources ends the request body before the response code
        // is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the test here, before the body is parsed.
        assertEquals(200, c.getResponseCode());
        // The whole body is read as UTF-8 and parsed as one JSON object; a reply that is not an
        // object throws.
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String token(Activity a) {
        // Reads the access token stored at login from the app's preference table, so these server
        // calls act as the logged-in user.
        return new UserPreferenceActions(new DatabaseHelper(a)).getKeyValue("access_token");
    }

    /** Adds a product to the account through the product server, as the add screens post it; its device token. */
    private static String addProductOnServer(Activity a, String body, boolean registered) throws Exception {
        // The profile call answers with the device token the server gives the new product, which
        // later calls such as connectproduct and submitComplaint need.
        String device = post("Products/submitProductProfile", token(a), body).getString("device_token");
        // Only products passed as registered get the connect call; the others stay unregistered,
        // which decides what a tap on their row opens.
        if (registered) {
            post("connectproduct", token(a), "{\"device_token\":\"" + device + "\"}");
        }
        return device;
    }

    /** My products of one kind, as the drawer's products item and a tap on the kind open them, once n rows show. */
    public static RecyclerView myProducts(MainActivity main, String code, int n) {
        AccountTest.openDrawerItem(main, R.id.nave_my_products);
        // The kind list is built from the same model list the app uses, so a kind's index there is
        // its row position on screen.
        List<ProductModel> kinds = new ProductModel().initProductModels(main);
        int kind = 0;
        // Walks to the first kind whose model id equals the code; an unknown code runs past the
        // end and throws IndexOutOfBoundsException.
        while (!code.equals(kinds.get(kind).getModelId())) {
            kind++;
        }
        RecyclerView kindList = main.findViewById(R.id.recyclerView);
        // A RecyclerView that was never measured and laid out binds no rows, and
        // findViewHolderForAdapterPosition then returns null; the tall area lets rows further down
        // be bound too.
        kindList.measure(0, 0);
        kindList.layout(0, 0, 1000, 4000);
        kindList.findViewHolderForAdapterPosition(kind).itemView.performClick();
        // Runs pending main-thread work, here the fragment swap the tap posted, before the
        // container is read.
        idleUntil(() -> true);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(MyProductsFragment.class, shown.getClass());
        RecyclerView list = shown.requireView().findViewById(R.id.recyclerView);
        // Waits for the fetch to fill the list with exactly n rows; if the list never reaches n,
        // the wait fails.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n);
        return list;
    }

    private static View firstRow(RecyclerView list, int id) {
        return AccountTest.row(list, 0).findViewById(id);
    }

    /** Shares the first row's product with this email through its share dialog, until the app says it is shared. */
    private static void shareFirstRow(RecyclerView list, String email) {
        firstRow(list, R.id.ivShare).performClick();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.etShareEmail)).setText(email);
        // The positive button sends the share, and the wait ends on the success dialog, which is
        // left open for the caller to dismiss.
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialogSays("shared successfully"));
    }

    /** What a tap on this view of the only row of my products of one kind starts. */
    private static Intent startedFromFirstRow(MainActivity main, String code, int id) {
        // Waits for exactly one row, so callers must have added a single product of that kind.
        RecyclerView list = myProducts(main, code, 1);
        // Cleared so nextStarted reads only what the row tap starts.
        AccountTest.drainStarted(main);
        firstRow(list, id).performClick();
        return nextStarted(main);
    }

    @Test
    public void myPlugsAreListedAndStored() throws Exception {
        MainActivity main = startLoggedIn();
        // Added unregistered, yet it is still listed and stored, so the sync does not depend on
        // registration.
        addProductOnServer(main, PLUG, false);
        myProducts(main, "PLG", 1);
        // The stored row keeps the product code and has a model name, which the posted body never
        // sent.
        Product stored = new ProductActions(new DatabaseHelper(main)).getProductBySerialNumber("MC6020000001");
        assertEquals("PLG", stored.getProductCode());
        assertNotNull(stored.getModelName());
    }

    @Test
    public void myPlugIsRenamed() throws Exception {
        MainActivity main = startLoggedIn();
        addProductOnServer(main, PLUG, true);
        // Robolectric does not launch started activities itself, so the edit screen is built from
        // the intent the edit icon started.
        EditProductActivity edit = Robolectric.buildActivity(EditProductActivity.class,
                startedFromFirstRow(main, "PLG", R.id.imgEdit)).setup().get();
        idleUntil(() -> edit.findViewById(R.id.etNickName) != null);
        AccountTest.type(edit, R.id.etNickName, "Desk lamp");
        edit.findViewById(R.id.editLayout).performClick();
        // The screen finishes once the rename is saved, and the stub's first product then holds
        // the new nickname in ssid_name.
        idleUntil(edit::isFinishing);
        assertEquals("Desk lamp", StubServers.products().get(0).get("ssid_name"));
    }

    @Test
    public void myPlugIsDeleted() throws Exception {
        MainActivity main = startLoggedIn();
        addProductOnServer(main, PLUG, true);
        RecyclerView list = myProducts(main, "PLG", 1);
        // A long press selects the row, after which the main activity offers the delete action.
        firstRow(list, R.id.container).performLongClick();
        main.findViewById(R.id.action_delete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        // The deletion reaches the server as well as the list, since the stub holds no products
        // afterwards.
        assertTrue(StubServers.products().isEmpty());
    }

    @Test
    public void myStabilizerIsDeletedWithItsStoredRecord() throws Exception {
        MainActivity main = startLoggedIn();
        addProductOnServer(main, "{\"serial_number\":\"MC5010000001\",\"product_id\":\"501\",\"product_code\":\"STBR\","
                + "\"ssid_name\":\"Hall\",\"purchase_date\":\"01/15/2026\"}", true);
        RecyclerView list = myProducts(main, "STBR", 1);
        StabilizerActions stabilizers = new StabilizerActions(new DatabaseHelper(main));
        // The stabilizer's own record is stored after the list sync. Waiting for it here means the
        // null check at the end proves a deletion rather than a record that was never stored.
        idleUntil(() -> stabilizers.getStabilizer("MC5010000001") != null);
        firstRow(list, R.id.container).performLongClick();
        main.findViewById(R.id.action_delete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertNull(stabilizers.getStabilizer("MC5010000001"));
    }

    @Test
    public void myPlugIsSharedAndTheShareRemoved() throws Exception {
        // A second account is made because sharing accepts only an address that has an account, as
        // sharingNeedsAValidRegisteredAddress shows.
        createAccount("Ravi", "ravi@mail.example", "9876500000", "secret456");
        MainActivity main = startLoggedIn();
        addProductOnServer(main, PLUG, true);
        RecyclerView list = myProducts(main, "PLG", 1);
        shareFirstRow(list, "ravi@mail.example");
        // Dismisses the success dialog left by shareFirstRow before the row is tapped again.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        PlugActions plugs = new PlugActions(new DatabaseHelper(main));
        // The local plug record's shared list is refreshed from the server after the share, so the
        // wait ends once it names the new address.
        idleUntil(() -> plugs.getPlug("MC6020000001").getSharedList().contains("ravi@mail.example"));

        // Tapping the share text opens a dialog that lists who the plug is shared with.
        firstRow(list, R.id.tvShare).performClick();
        RecyclerView shares = ShadowDialog.getLatestDialog().findViewById(R.id.rvSharedList);
        // Laid out by hand for the same reason as the kind list, so the first entry's holder
        // exists.
        shares.measure(0, 0);
        shares.layout(0, 0, 1000, 1000);
        View entry = shares.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ravi@mail.example", ((TextView) entry.findViewById(R.id.ivShareEmail)).getText().toString());
        entry.findViewById(R.id.ivShareDelete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> shares.getAdapter().getItemCount() == 0);
        // The server is asked directly, and the first product's shared_products comes back as an
        // empty JSON array, whose text is "[]".
        org.json.JSONObject listed = post("getMyProducts", token(main), "{}").getJSONArray("product_list").getJSONObject(0);
        assertEquals("[]", listed.getString("shared_products"));
    }

    @Test
    public void sharingAProductLeavesAHeaterThatIsNotRegisteredUnregistered() throws Exception {
        createAccount("Ravi", "ravi@mail.example", "9876500000", "secret456");
        MainActivity main = startLoggedIn();
        addProductOnServer(main, "{\"serial_number\":\"MC3020000001\",\"product_id\":\"302\",\"product_code\":\"VR1\","
                + "\"ssid_name\":\"Bath\",\"purchase_date\":\"01/15/2026\"}", false);
        // The heater is added unregistered and the plug registered, so the list fetched after the
        // share mixes both states.
        addProductOnServer(main, PLUG, true);
        RecyclerView list = myProducts(main, "PLG", 1);
        shareFirstRow(list, "ravi@mail.example");
        // The list fetched after the share is stored in its order: the heater before the plug.
        PlugActions plugs = new PlugActions(new DatabaseHelper(main));
        idleUntil(() -> plugs.getPlug("MC6020000001").getSharedList().contains("ravi@mail.example"));
        // Storing the refreshed list must leave the heater's registered flag at 0, since it was
        // never connected.
        assertEquals(0, new VeranoActions(new DatabaseHelper(main)).getVerano("MC3020000001").getIsRegistered());
    }

    @Test
    public void sharingNeedsAValidRegisteredAddress() throws Exception {
        MainActivity main = startLoggedIn();
        addProductOnServer(main, PLUG, true);
        // Submitting with the address field empty is refused in the app: a toast appears and the
        // dialog stays open.
        firstRow(myProducts(main, "PLG", 1), R.id.ivShare).performClick();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.error_email_or_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isShowing());
        ((EditText) share.findViewById(R.id.etShareEmail)).setText("nobody@mail.example");
        // A well-formed address with no account goes to the server, and the toast repeats its
        // reply naming the address.
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "No user is registered with nobody@mail.example".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aConfiguredHeaterIsRegisteredFromTheList() throws Exception {
        MainActivity main = startLoggedIn();
        addProductOnServer(main, "{\"serial_number\":\"MC3010000001\",\"product_id\":\"301\",\"product_code\":\"VR1\","
                + "\"ssid_name\":\"Bath\",\"purchase_date\":\"01/15/2026\"}", false);
        // A tap on the unregistered heater's row starts the registration screen with its serial
        // number filled in.
        CRMRegisterActivity register = Robolectric.buildActivity(CRMRegisterActivity.class,
                startedFromFirstRow(main, "VR1", R.id.container)).setup().get();
        assertEquals("MC3010000001", ((TextView) register.findViewById(R.id.slNo)).getText().toString());
        register.findViewById(R.id.submit).performClick();
        // Submitting registration leads on to the heater tutorial and sets the stub product's
        // crm_status to 1; the value is read as a Number because parsed JSON may give an Integer
        // or a Long.
        Intent tutorial = nextStarted(register);
        assertEquals(com.lorriro.ui.verano.TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(1L, ((Number) StubServers.products().get(0).get("crm_status")).longValue());
    }

    @Test
    public void anInstallerVisitIsAskedForANewInverter() throws Exception {
        MainActivity main = startLoggedIn();
        // The configure screens take serial numbers of digits only.
        addProductOnServer(main, "{\"serial_number\":\"1010000042\",\"product_id\":\"101\",\"product_code\":\"INV\","
                + "\"ssid_name\":\"Home UPS\",\"purchase_date\":\"01/15/2026\"}", false);
        // The unregistered inverter's row starts the configure info screen, built here from that
        // intent.
        ConfigureInfoActivity info = Robolectric.buildActivity(ConfigureInfoActivity.class,
                startedFromFirstRow(main, "INV", R.id.container)).setup().get();
        info.findViewById(R.id.installRequest).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> dialogSays("Installation request"));
        // Exactly one visit is recorded, and it starts with the status Open.
        List<Map<String, Object>> visits = StubServers.records("installations");
        assertEquals(1, visits.size());
        assertEquals("Open", visits.get(0).get("status"));
    }

    @Test
    public void aScannedSerialNumberFillsTheAddForm() {
        startLoggedIn();
        // Grants the camera permission the scanner needs before the scan button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // PRODUCT_TYPE selects the add form; PLG is expected to give the plug fragment awaited
        // below.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AddProductActivity.class).putExtra(MyProductsFragment.PRODUCT_TYPE, "PLG");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class, open).setup().get();
        idleUntil(() -> add.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddPlugFragment
                && add.findViewById(R.id.scan) != null);
        add.findViewById(R.id.scan).performClick();
        // The scanner is started for a result, so its intent comes from the for-result queue and
        // is matched again in receiveResult below.
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
        // The code is typed into the scanner's text field, and Done finishes the scanner with it
        // as the result.
        AccountTest.type(scanner, R.id.scannedCode, "MC6020000007");
        scanner.findViewById(R.id.scannedCodeDone).performClick();
        assertTrue(scanner.isFinishing());
        // Robolectric does not pass results between activities itself, so the scanner's result
        // code and data are handed back to the add screen here.
        shadowOf(add).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        EditText serial = add.findViewById(R.id.serialNumber);
        idleUntil(() -> "MC6020000007".equals(serial.getText().toString()));
        // The scanned serial is locked against editing and a model is filled in from it.
        assertFalse(serial.isEnabled());
        assertFalse(((TextView) add.findViewById(R.id.model)).getText().toString().isEmpty());
    }

    @Test
    public void aComplaintIsRaisedForMyProduct() throws Exception {
        MainActivity main = startLoggedIn();
        // Complaints are taken for products registered after their setup.
        addProductOnServer(main, PLUG, true);
        AccountTest.openDrawerItem(main, R.id.nav_complaint);
        openComplaintProduct(main);
        ((EditText) main.findViewById(R.id.subject)).setText("No power");
        ((EditText) main.findViewById(R.id.message)).setText("The plug does not switch on");
        main.findViewById(R.id.submit).performClick();
        // The complaint shows up in the stub's records once the submit call completes.
        idleUntil(() -> !StubServers.records("complaints").isEmpty());
        assertEquals("No power", StubServers.records("complaints").get(0).get("subject"));
    }

    /** Picks my plug on a complaint screen once the screen has stored the products it fetched. */
    private static void openComplaintProduct(MainActivity main) {
        // The complaint screen fetches and stores the user's products itself, and the plug record
        // appearing shows that this fetch has been stored.
        PlugActions plugs = new PlugActions(new DatabaseHelper(main));
        idleUntil(() -> plugs.getPlug("MC6020000001") != null);
        main.findViewById(R.id.product).performClick();
        SolarTest.pickItem(5); // smart plug
        // The list of names is read from the database when the fetch has been stored.
        idleUntil(() -> {
            // The tap is repeated inside the wait because an early tap may show an empty list; the
            // loop ends once a showing list dialog has at least one entry.
            main.findViewById(R.id.nickName).performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() > 0;
        });
        // The first name is the plug's, the only product of that kind here.
        SolarTest.pickItem(0);
    }

    @Test
    public void theComplaintsStatusIsShownWithAResetOnlyWhenTheServiceDeskOffersOne() throws Exception {
        MainActivity main = startLoggedIn();
        String device = addProductOnServer(main, PLUG, true);
        // Raises the complaint straight on the server for the plug's device token; the reply gives
        // its service request code.
        String sr = post("Users/submitComplaint", token(main), device,
                "{\"subject\":\"No power\",\"feedback_description\":\"It does not switch on\"}").getString("sr_code");
        // Resolved with no reset offered, so the reset button must stay hidden on the first status
        // screen.
        StubServers.updateComplaint(sr, "Resolved", false);

        AccountTest.openDrawerItem(main, R.id.nav_complaint_status);
        openComplaintProduct(main);
        RecyclerView complaints = main.findViewById(R.id.recyclerView);
        idleUntil(() -> complaints.getAdapter().getItemCount() == 1);
        // Laid out by hand so the first complaint's holder exists for openComplaint.
        complaints.measure(0, 0);
        complaints.layout(0, 0, 1000, 1000);
        ComplaintStatusActivity status = openComplaint(main, complaints);
        assertEquals(sr, ((TextView) status.findViewById(R.id.compliantNumber)).getText().toString());
        assertEquals("Resolved", ((TextView) status.findViewById(R.id.statusText)).getText().toString());
        // "reset": "FALSE" has come when the progress spinner goes.
        idleUntil(() -> !status.progressHUD.isShowing());
        assertEquals(View.GONE, status.findViewById(R.id.resetBtn).getVisibility());

        // Now a reset is offered; a fresh status screen is opened to read the changed answer.
        StubServers.updateComplaint(sr, "Resolved", true);
        ComplaintStatusActivity again = openComplaint(main, complaints);
        idleUntil(() -> again.findViewById(R.id.resetBtn).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.reset), ((TextView) again.findViewById(R.id.resetBtn)).getText().toString());
    }

    /** The status screen of the first complaint listed, as a tap on it opens it. */
    private static ComplaintStatusActivity openComplaint(MainActivity main, RecyclerView complaints) {
        // Cleared so nextStarted returns the intent from the complaint tap.
        AccountTest.drainStarted(main);
        complaints.findViewHolderForAdapterPosition(0).itemView.performClick();
        return Robolectric.buildActivity(ComplaintStatusActivity.class, nextStarted(main)).setup().get();
    }
}
