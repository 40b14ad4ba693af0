/*
 * Drives LoginActivity under Robolectric against ApiServer, which Api's proxy setup makes
 * reachable. The tests check what ends up in Session and which activity starts next. A test that
 * needs the server keeps it in a field so that stop can shut it down; the other tests either send
 * no request or reach a port that is already closed.
 */
package com.cyronor.itsscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.cyronor.itsscanner.model.UserDTO;
import com.cyronor.itsscanner.util.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Stays null in tests that never start a server, hence the null check in stop.
     */
    private ApiServer server;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
    }

    /**
     * Fills in both fields and clicks login; what follows depends on the activity's own checks and
     * on any request it sends.
     */
    private static void login(LoginActivity activity, String its, String code) {
        ((EditText) activity.findViewById(R.id.itsid)).setText(its);
        ((EditText) activity.findViewById(R.id.pass)).setText(code);
        activity.findViewById(R.id.login).performClick();
    }

    @Test
    public void keptUserGoesStraightToMain() {
        UserDTO user = new UserDTO();
        user.setIts("30300001");
        // Storing a user raises the login flag, so during setup LoginActivity hands straight over
        // to MainActivity and finishes itself.
        Session.GetInstance(RuntimeEnvironment.getApplication()).setUserDetail(user);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rightPairIsKeptAndOpensMain() throws Exception {
        // Mode 0 puts the first miqaat on today's date; login itself only reads the users from
        // stubs/data.json.
        server = Api.start(0);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "30300001", "1001");
        // Idles until no ProgressDialog is showing, so the login response is handled before the
        // asserts run.
        Api.answered();
        UserDTO user = Session.GetInstance(activity).getUserDetail();
        assertEquals("Husain Ali", user.getName());
        // ApiServer sends mohalla_id inside the data array, and the kept UserDTO reads it back as
        // 1.
        assertEquals(1, user.getMohalla());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPairShowsTheServersMessage() throws Exception {
        server = Api.start(0);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "30300001", "9999");
        Api.answered();
        // The server answers with result 0 and this message, which the activity shows in the
        // Whoops dialog.
        assertEquals("Invalid ITS ID or Sabeel Code", Api.whoops());
        assertFalse(Session.GetInstance(activity).IsLogin());
    }

    @Test
    public void emptyFieldsAndNoNetworkSendNothing() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each empty field is refused before any request is made, each with its own Whoops
        // message.
        login(activity, "", "1001");
        assertEquals("Please Enter ITS ID", Api.whoops());
        login(activity, "30300001", "");
        assertEquals("Please Enter Sabeel Code", Api.whoops());
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the activity show the No Internet dialog instead of calling
        // out.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(activity, "30300001", "1001");
        assertEquals("No Internet Connection.", Api.whoops());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
    }

    @Test
    public void unreachableServerShowsError() throws Exception {
        // Stopping the server at once leaves the proxy settings pointing at a closed port, so the
        // request fails to connect.
        Api.start(0).stop();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "30300001", "1001");
        Api.answered();
        assertEquals("Error on Call Request!", Api.whoops());
    }

    @Test
    public void logoutClearsSessionAndOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        Session.GetInstance(app).setUserDetail(new UserDTO());
        // Logout is called with the Application context rather than an Activity.
        Session.GetInstance(app).Logout();
        assertFalse(Session.GetInstance(app).IsLogin());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
