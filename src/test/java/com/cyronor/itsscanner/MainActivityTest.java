/*
 * Drives MainActivity under Robolectric against ApiServer. The tests cover loading today's miqaat,
 * typing and scanning ITS numbers into DatabaseHelper's store, verifying them with the server when
 * the users mode is 1, and uploading the stored rows. Each test stores a user through Session and
 * opens the activity with open, which starts one server per test; stop shuts that server and
 * clears DatabaseHelper's cached instance. Network loss is simulated by clearing the
 * ConnectivityManager's active network info and restoring it before the Snackbar retry is pressed.
 */
package com.cyronor.itsscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyronor.itsscanner.model.UserDTO;
import com.cyronor.itsscanner.util.DatabaseHelper;
import com.cyronor.itsscanner.util.Session;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import api.ApiServer;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ApiServer server;

    /** Each test gets its own database: DatabaseHelper keeps its first one for the whole process. */
    @After
    public void stop() throws Exception {
        // Every test calls open first, so server is set by the time this runs.
        server.stop();
        Field helper = DatabaseHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        // The field is static, so set takes null as its object; the next test's getHelper then
        // finds nothing cached.
        helper.set(null, null);
    }

    /** Logs in the stand-in's user 30300001 (mohalla 1) and opens MainActivity on today's miqaat. */
    private MainActivity open(int users) throws Exception {
        // Only the first open of a test starts the server; a second call, as in the upload test,
        // reuses it, and its users argument has no effect.
        if (server == null) server = Api.start(users);
        UserDTO user = new UserDTO();
        user.setIts("30300001");
        user.setMohalla(1);
        // The user is stored before MainActivity is built; this ITS is the uploader seen in the
        // upload test.
        Session.GetInstance(RuntimeEnvironment.getApplication()).setUserDetail(user);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits out the miqaat request's progress dialog so the screen shows the answer.
        Api.answered();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types an ITS into the "ITS Scan" dialog that the second button opens, and saves it. */
    private static void type(MainActivity activity, String its) throws Exception {
        activity.findViewById(R.id.fabw).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.its)).setText(its);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With users mode 1 the save sends a verify request; waiting here lets its toast and its
        // store finish before the caller's asserts.
        Api.answered();
    }

    private static int stored(MainActivity activity) {
        // Takes the same argument as getData(1) below and counts the rows kept through
        // DatabaseHelper.
        return DatabaseHelper.getHelper(activity).getTotal(1);
    }

    @Test
    public void todaysMiqaatIsShown() throws Exception {
        MainActivity activity = open(0);
        assertEquals("Urs Mubarak", text(activity, R.id.miqaat));
        // A fresh database gives 0, and with nothing uploaded yet the status reads Pending.
        assertEquals("Total ITS Scanned : 0", text(activity, R.id.total));
        assertEquals("Uplaod Status : Pending", text(activity, R.id.status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabw).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void noMiqaatTodayShowsTheErrorView() throws Exception {
        // -1 makes Api move the miqaat to another day, so no miqaat matches today's date and the
        // error view replaces the buttons.
        MainActivity activity = open(-1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void offlineLoadOffersRetry() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity activity = open(0);
        // Runs any work still queued on the main looper before the Snackbar text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Internet Connection.", text(activity, com.google.android.material.R.id.snackbar_text));
        shadowOf(network).setActiveNetworkInfo(online);
        // The Snackbar's action repeats the miqaat load, now with the network back.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Api.answered();
        assertEquals("Urs Mubarak", text(activity, R.id.miqaat));
    }

    @Test
    public void typedItsIsStoredWhenEightLong() throws Exception {
        MainActivity activity = open(0);
        // Seven digits are refused with a toast, and nothing is stored.
        type(activity, "3030000");
        assertEquals("Invalid ITS!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(activity));
        Thread.sleep(1100);
        // Taken before the save, so the stored time must not be earlier. The pattern has
        // fixed-width fields from year down to second, so text order matches time order.
        String typedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        type(activity, "30300002");
        assertEquals(1, stored(activity));
        assertEquals("Total ITS Scanned : 1", text(activity, R.id.total));
        // Column 1 of the row holds the time text compared below.
        Cursor row = DatabaseHelper.getHelper(activity).getData(1);
        row.moveToNext();
        assertTrue(row.getString(1).compareTo(typedAt) >= 0);
        row.close();
    }

    @Test
    public void verifiedItsIsStoredOnlyForAMember() throws Exception {
        // In mode 1 each saved ITS goes to the verify endpoint, which refuses one whose mohalla_id
        // differs from the mohalla sent; a refused ITS is not stored.
        MainActivity activity = open(1);
        type(activity, "30300003");
        assertEquals("Mustafa Taher is not of this Mohalla!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(activity));
        type(activity, "30300002");
        assertEquals("User : Fatema Yusuf", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored(activity));
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Offline, the save of 30300001 cannot be verified. The Snackbar retry, pressed after the
        // network is restored, sends it and stores it, which makes 2 rows.
        shadowOf(network).setActiveNetworkInfo(null);
        type(activity, "30300001");
        shadowOf(network).setActiveNetworkInfo(online);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Api.answered();
        assertEquals("User : Husain Ali", ShadowToast.getTextOfLatestToast());
        assertEquals(2, stored(activity));
    }

    @Test
    public void uploadSendsTheRowsAndIsKept() throws Exception {
        MainActivity activity = open(0);
        // With no rows stored, the menu shows this dialog and sends no request.
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals("No Data To Upload!", Api.whoops());
        type(activity, "30300002");
        shadowOf(activity).clickMenuItem(R.id.upload);
        Api.answered();
        assertEquals("Successful Uploaded", Api.whoops());
        // ApiServer keeps each uploaded row with the request's its as by, here the logged-in
        // 30300001.
        JsonObject row = server.uploads().get(0);
        assertEquals("30300002", row.get("its").getAsString());
        assertEquals("30300001", row.get("by").getAsString());
        // A new activity from open(0) still shows Uploaded, so the status outlives the activity;
        // the server is reused.
        assertEquals("Uplaod Status : Uploaded", text(open(0), R.id.status));
    }

    @Test
    public void scannedCodeIsStoredAndBackRefreshesTheTotal() throws Exception {
        MainActivity activity = open(0);
        // The permission is granted before the click, so the scanner view takes over the content
        // instead of a permission request being made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.fab).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ZBarScannerView);
        Result result = new Result();
        result.setContents("093900");
        // Results go straight to handleResult; this shorter code is refused.
        activity.handleResult(result);
        assertEquals("Invalid ITS!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(activity));
        // This code is accepted, and the toast shows the ITS the activity took from it.
        result.setContents("0939003010");
        activity.handleResult(result);
        assertEquals("ITS Scanned : 30300001", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored(activity));
        // Back leaves the scanner, and the shown total then counts the new row.
        activity.onBackPressed();
        assertEquals("Total ITS Scanned : 1", text(activity, R.id.total));
    }

    @Test
    public void refusedCameraShowsAToast() throws Exception {
        MainActivity activity = open(0);
        // Without a grant the click asks for the camera; the same permissions are then answered
        // with a denial.
        activity.findViewById(R.id.fab).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Please grant required permission", ShadowToast.getTextOfLatestToast());
    }
}
