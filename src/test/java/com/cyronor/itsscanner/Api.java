package com.cyronor.itsscanner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import api.ApiServer;

/** Runs the API stand-in from stubs/ for a test, and waits for the app's requests to be answered. */
final class Api {
    /**
     * Starts the stand-in with the users of stubs/data.json and its miqaat 1 set to today with
     * the given users mode (to another day when users is -1), and points the app's requests at it.
     */
    static ApiServer start(int users) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/data.json"))).getAsJsonObject();
        JsonObject miqaat = data.getAsJsonArray("miqaats").get(0).getAsJsonObject();
        miqaat.addProperty("date", users < 0 ? "2000-01-01" : new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        miqaat.addProperty("users", users);
        Path file = Files.createTempFile("api", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, data.toString());
        return start(file);
    }

    /** Starts the stand-in on a free port with the data file given, and points the app's requests at it. */
    static ApiServer start(Path data) throws Exception {
        ApiServer server = new ApiServer(data);
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(server.start(0)));
        HttpsURLConnection.setDefaultSSLSocketFactory(ApiServer.tls().getSocketFactory());
        return server;
    }

    /** The message of the latest dialog, such as the Whoops dialog. */
    static String whoops() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Idles the main looper until no "Please wait..." dialog is showing. */
    static void answered() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())) return;
            Thread.sleep(25);
        }
        fail("no answer from the API stand-in");
    }
}
