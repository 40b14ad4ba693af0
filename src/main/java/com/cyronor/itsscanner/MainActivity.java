/*
 * Loads the day's miqaat from the server, then records ITS numbers against it, either read from a
 * barcode with the camera or typed into a dialog. onCreate calls load(), which sets miqaat_id and
 * MODE and reveals the buttons. Each ITS then goes one of three ways: a lookup in the parallel
 * its/names lists, a server check in verifyIts, or straight into DatabaseHelper with the shared
 * date field as its timestamp. The upload menu item reads this miqaat's stored rows, sends them as
 * a JSON array, and on success records the miqaat id in Session as uploaded. isScanning and
 * snackbar carry screen state across Back, onPause and onResume.
 */
package com.cyronor.itsscanner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyronor.itsscanner.server.Constants;
import com.cyronor.itsscanner.server.HttpRequestVolley;
import com.cyronor.itsscanner.util.DatabaseHelper;
import com.cyronor.itsscanner.util.DialogUtil;
import com.cyronor.itsscanner.util.Session;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {
    /**
     * fab opens the camera scanner and fabw opens the typing dialog; load makes both visible once
     * the miqaat is known.
     */
    FloatingActionButton fab,fabw;
    private ZBarScannerView scannerView;
    /**
     * The main layout is kept so it can be put back after the scanner view has replaced it, and so
     * its views can be updated while the scanner is on screen.
     */
    private View rootView;
    /**
     * True while the scanner view is on screen; Back, onPause and onResume use it to decide
     * whether the camera is theirs to stop or restart.
     */
    private boolean isScanning=false;
    /**
     * Set from the "id" field of load's response and used as the key for storing, counting and
     * uploading rows; it stays 0 until load succeeds.
     */
    private int miqaat_id;
    /**
     * Set from the "users" field of load's response. A value of 1 sends each ITS to verifyIts
     * before storing it; any other value stores it at once.
     */
    private static int MODE;
    /**
     * Timestamp pattern for stored rows, a 24-hour clock in the device's default time zone.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The time the latest ITS was scanned or typed: the row stored for it takes this time.
    private Date date=new Date();
    /**
     * The pending "No Internet" snackbar; onPause hides it and onResume shows it again. It is null
     * when no retry is waiting.
     */
    private Snackbar snackbar=null;
    /**
     * Parallel lists: names.get(i) is the name for its.get(i). While its is non-empty, lookups in
     * it replace the MODE check.
     */
    private ArrayList<String> its=new ArrayList<>();
    private ArrayList<String> names=new ArrayList<>();
    private static final int TYPE=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView=getLayoutInflater().inflate(R.layout.activity_main,null);
        setContentView(rootView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Created once and reused for every scan. It only appears on screen through startScanning.
        scannerView=new ZBarScannerView(this);
        scannerView.setAutoFocus(true);
        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanCode();
            }
        });
        fabw = rootView.findViewById(R.id.fabw);
        fabw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               showItsDialog();
            }
        });
        // Until this request answers, the miqaat is unknown and the buttons stay as the layout
        // defines them.
        load();
    }

    @Override
    public void onBackPressed() {
        // While scanning, Back closes the camera and returns to the main layout instead of leaving
        // the activity. The total is re-read because scans may have added rows.
        if(isScanning){
            scannerView.stopCamera();
            isScanning=false;
            setContentView(rootView);
            ((TextView)rootView.findViewById(R.id.total)).setText("Total ITS Scanned : "+String.valueOf(DatabaseHelper.getHelper(this).getTotal(miqaat_id)));
            return;
        }
        super.onBackPressed();
    }

    private void scanCode() {
        // A runtime permission is needed only from Android M; on earlier versions the camera
        // permission is granted at install.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            String[] permission={Manifest.permission.CAMERA};
            if(checkSelfPermission(Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
                startScanning();
            }else {
                // Request code 100 is matched in onRequestPermissionsResult, which starts scanning
                // once the user grants it.
                ActivityCompat.requestPermissions(this,permission,100);
            }
        }else {
            startScanning();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code, or a denial, falls through to the toast.
        if(requestCode==100){
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                startScanning();
                return;
            }
        }
        Toast.makeText(this,"Please grant required permission",Toast.LENGTH_SHORT).show();
    }

    private void startScanning() {
        // The scanner replaces the main layout as the content view; rootView stays in memory for
        // onBackPressed to restore.
        setContentView(scannerView);
        // The handler is set before the camera starts. The same stop, set-handler, start sequence
        // is used after each result to scan the next code.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        isScanning=true;
    }

    private void showItsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog can't be dismissed by tapping outside it, so only Save or Cancel closes it.
        builder.setCancelable(false);
        builder.setTitle("ITS Scan");
        View v=getLayoutInflater().inflate(R.layout.its_scan_dialog,null);
        EditText itsText=v.findViewById(R.id.its);
        builder.setView(v);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Only the length is checked, and it must be exactly 8 characters, so "1234567" is
                // refused. The dialog is already dismissed, so the user has to reopen it.
                if(itsText.getText().toString().length()!=8) {
                    Toast.makeText(MainActivity.this,"Invalid ITS!!",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The time is taken before storing or verifying; verifyIts's callback reads this
                // field for the row's timestamp.
                date=new Date();

                // Local lookup: only an ITS found in its is stored, and its name is read at the
                // same index.
                if(its.size()>0){
                    int index = its.indexOf(itsText.getText().toString());
                    String msg = "";
                    if (index == -1) {
                        msg = "User Not Found!!";
                    }else {
                        DatabaseHelper.getHelper(MainActivity.this).insertData(itsText.getText().toString(), format.format(date),miqaat_id);
                        msg = "User : "+ names.get(index);
                    }
                    Toast.makeText(MainActivity.this,msg,Toast.LENGTH_LONG).show();
                }else {
                    // Passing 0 tells verifyIts the caller is the dialog, so on a response it
                    // refreshes the total instead of restarting the camera.
                    if (MODE == 1) {
                        verifyIts(itsText.getText().toString(), 0);
                    } else {
                        // Without verification the ITS is stored at once and the total is
                        // refreshed right away.
                        DatabaseHelper.getHelper(MainActivity.this).insertData(itsText.getText().toString(), format.format(date),miqaat_id);
                        Toast.makeText(MainActivity.this,"",Toast.LENGTH_LONG).show();
                        ((TextView)rootView.findViewById(R.id.total)).setText("Total ITS Scanned : "+String.valueOf(DatabaseHelper.getHelper(MainActivity.this).getTotal(miqaat_id)));
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Upload is the only menu item handled here; other items go to the superclass.
        if(id==R.id.upload){
            upload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleResult(Result result) {
        // A code shorter than 10 characters holds no ITS: it is refused and the next code is
        // scanned. Characters 1 and 3 and anything past index 9 are ignored. For example,
        // "ABCDEFGHIJ" gives "GFCHEAJI", which is 8 characters, the same length the typing dialog
        // requires.
        String contents = result.getContents();
        if(contents.length()<10){
            Toast.makeText(this,"Invalid ITS!!",Toast.LENGTH_SHORT).show();
            // The camera is restarted with the handler set again so the next code can be read.
            scannerView.stopCamera();
            scannerView.setResultHandler(MainActivity.this);
            scannerView.startCamera();
            return;
        }
        // The scan time is set before the ITS is stored or sent to verifyIts.
        date=new Date();
        // The ITS number is taken from fixed positions of the scanned code
        StringBuilder builder=new StringBuilder();
        builder.append(contents.charAt(6));
        builder.append(contents.charAt(5));
        builder.append(contents.charAt(2));
        builder.append(contents.charAt(7));
        builder.append(contents.charAt(4));
        builder.append(contents.charAt(0));
        builder.append(contents.charAt(9));
        builder.append(contents.charAt(8));
        // A 200 ms vibration confirms the read. From API 26 it uses VibrationEffect, and on older
        // versions the plain duration overload.
        Vibrator v=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            v.vibrate(VibrationEffect.createOneShot(200,VibrationEffect.DEFAULT_AMPLITUDE));
        }else {
            v.vibrate(200);
        }
        StringBuilder msgBuilder=new StringBuilder();
        msgBuilder.append("ITS Scanned : ");
        msgBuilder.append(builder.toString());
        // Local lookup: only an ITS found in its is stored, and the toast adds the matching name
        // or "User Not Found!!".
        if(its.size()>0){
            int i=its.indexOf(builder.toString());
            if(i==-1){
                msgBuilder.append("\nUser Not Found!!");
            }else {
                DatabaseHelper.getHelper(this).insertData(builder.toString(), format.format(date),miqaat_id);
                msgBuilder.append("\nUser : ");
                msgBuilder.append(names.get(i));
            }
            Toast.makeText(this,msgBuilder.toString(),Toast.LENGTH_LONG).show();
        }
        else {
            // Passing 1 makes verifyIts restart the camera once the server answers or the request
            // fails.
            if (MODE == 1) {
                verifyIts(builder.toString(), 1);
            } else {
                // Stored without any check, then the camera restarts so scanning goes on.
                DatabaseHelper.getHelper(this).insertData(builder.toString(), format.format(date),miqaat_id);
                Toast.makeText(this, msgBuilder.toString(), Toast.LENGTH_LONG).show();
                scannerView.stopCamera();
                scannerView.setResultHandler(MainActivity.this);
                scannerView.startCamera();
            }
        }
    }

    /**
     * Posts the ITS, miqaat id and the session user's mohalla to the verify endpoint. Only when
     * "result" is "1" is the ITS stored, with the current date field as its time. The server's
     * "message" is shown either way. mode 1 means the caller is the scanner and the camera is
     * restarted; any other value refreshes the total. A JSON error in the response only closes the
     * progress dialog. Offline, an indefinite snackbar offers Retry.
     */
    private void verifyIts(final String itsNumber, final int mode) {
        try{
            JSONObject params = new JSONObject();
            params.put("its",itsNumber);
            params.put("miqaat",miqaat_id);
            params.put("mohalla", Session.GetInstance(this).getUserDetail().getMohalla());
            if(Constants.CheckInternet(this)){
                // Each callback path dismisses this progress dialog, including the catch block.
                final Dialog localDialog = DialogUtil.getDialog(this, "", "Please wait...");
                localDialog.show();
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Constants.VERIFY, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (jsonObject.getString("result").equals("1")) {
                             DatabaseHelper.getHelper(MainActivity.this).insertData(itsNumber, format.format(date),miqaat_id);
                            }
                            Toast.makeText(MainActivity.this,jsonObject.getString("message"),Toast.LENGTH_LONG).show();
                            localDialog.dismiss();
                            if (mode == 1) {
                                scannerView.stopCamera();
                                scannerView.setResultHandler(MainActivity.this);
                                scannerView.startCamera();
                            }
                            else{
                                ((TextView)rootView.findViewById(R.id.total)).setText("Total ITS Scanned : "+String.valueOf(DatabaseHelper.getHelper(MainActivity.this).getTotal(miqaat_id)));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            localDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        DialogUtil.showWhoopsDialog(MainActivity.this, "Error on Call Request!");
                        localDialog.dismiss();
                        if (mode == 1) {
                            scannerView.stopCamera();
                            scannerView.setResultHandler(MainActivity.this);
                            scannerView.startCamera();
                        }
                    }
                });
                // Timeout, retry count and backoff come from HttpRequestVolley, and all three
                // requests in this activity use the same values.
                req.setRetryPolicy(new DefaultRetryPolicy(HttpRequestVolley.MY_TIMEOUT, HttpRequestVolley.MY_DEFAULT_MAX_RETRIES, HttpRequestVolley.MY_DEFAULT_BACKOFF_MULT));
                // It is queued under the same "miqaat" tag that load uses.
                HttpRequestVolley.getInstance(this).addToRequestQueue(req,"miqaat");
            }else {
                snackbar = Snackbar.make(rootView,"No Internet Connection.",Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                        snackbar = null;
                        // The snackbar shows only on the main layout, after Back has closed the
                        // scanner, so the ITS is retried as from the dialog: the total is
                        // refreshed and the camera stays closed.
                        verifyIts(itsNumber, 0);
                    }
                });
                snackbar.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts today's date, formatted yyyy-MM-dd in the device time zone, to the miqaat endpoint.
     * When "result" is "1", it stores the id and MODE, shows the miqaat name, the local total and
     * the upload status, and reveals the views and both buttons. Any other result shows the error
     * view. A network failure shows a dialog, and offline a Retry snackbar calls load again.
     */
    private void load() {
        try{
            JSONObject params = new JSONObject();
            params.put("date",new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            if(Constants.CheckInternet(this)){
                final Dialog localDialog = DialogUtil.getDialog(this, "", "Please wait...");
                localDialog.show();
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Constants.MIQAAT, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (jsonObject.getString("result").equals("1")) {
                                miqaat_id = jsonObject.getInt("id");
                                MODE = jsonObject.getInt("users");
                                ((TextView) rootView.findViewById(R.id.miqaat)).setText(jsonObject.getString("miqaat"));
                                ((TextView) rootView.findViewById(R.id.total)).setText("Total ITS Scanned : " + String.valueOf(DatabaseHelper.getHelper(MainActivity.this).getTotal(miqaat_id)));
                                // Session holds the id of the last miqaat uploaded successfully,
                                // so a match means this miqaat's rows were already sent.
                                if (miqaat_id == Session.GetInstance(MainActivity.this).getStatus()) {
                                    ((TextView) rootView.findViewById(R.id.status)).setText("Uplaod Status : Uploaded");
                                } else {
                                    ((TextView) rootView.findViewById(R.id.status)).setText("Uplaod Status : Pending");
                                }
                                rootView.findViewById(R.id.miqaat).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.total).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.status).setVisibility(View.VISIBLE);
                                fab.setVisibility(View.VISIBLE);
                                fabw.setVisibility(View.VISIBLE);
                                localDialog.dismiss();
                            } else {
                                // With no miqaat the buttons stay hidden, so no ITS can be
                                // recorded under an unset id.
                                rootView.findViewById(R.id.error).setVisibility(View.VISIBLE);
                                localDialog.dismiss();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            localDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        DialogUtil.showWhoopsDialog(MainActivity.this, "Error on Call Request!");
                        localDialog.dismiss();
                    }
                });
                req.setRetryPolicy(new DefaultRetryPolicy(HttpRequestVolley.MY_TIMEOUT, HttpRequestVolley.MY_DEFAULT_MAX_RETRIES, HttpRequestVolley.MY_DEFAULT_BACKOFF_MULT));
                HttpRequestVolley.getInstance(this).addToRequestQueue(req,"miqaat");
            }else {
                snackbar = Snackbar.make(rootView,"No Internet Connection.",Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is cleared so onResume no longer re-shows this snackbar.
                        snackbar.dismiss();
                        snackbar = null;
                        load();
                    }
                });
                snackbar.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause dismissed the snackbar, but the field is still set until Retry clears it, so it
        // is shown again here.
        if(snackbar!=null){
            snackbar.show();
        }
        // The camera is reopened only if the scanner was on screen when the activity paused.
        if(isScanning){
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(snackbar!=null){
            snackbar.dismiss();
        }
        if(isScanning){
            // The camera is released while the activity is not in the foreground.
            scannerView.stopCamera();
        }
    }

    private void upload() {
        try{
            // The rows stored for the current miqaat are read; cur2Json closes the cursor.
            JSONArray rows = cur2Json(DatabaseHelper.getHelper(this).getData(miqaat_id));
            // With no rows nothing is sent, and a dialog says so.
            if(rows.length()==0) {
                DialogUtil.showWhoopsDialog(MainActivity.this, "No Data To Upload!");
                return;
            }
            JSONObject params = new JSONObject();
            // The uploader is identified by the ITS of the logged-in session user.
            params.put("its",Session.GetInstance(this).getUserDetail().getIts());
            params.put("miqaat_id",miqaat_id);
            params.put("data",rows);
            if(Constants.CheckInternet(this)) {
                final Dialog localDialog = DialogUtil.getDialog(this, "", "Please wait...");
                localDialog.show();
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Constants.UPLOAD, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The dialog is dismissed before parsing, so it closes even if reading
                        // "result" throws.
                        localDialog.dismiss();
                        try {
                            if (jsonObject.getString("result").equals("1")) {
                                // Recording the id makes load report "Uploaded" for this miqaat on
                                // later starts. The local rows are not deleted here.
                                Session.GetInstance(MainActivity.this).setStatus(miqaat_id);
                                ((TextView) rootView.findViewById(R.id.status)).setText("Uplaod Status : Uploaded");
                                DialogUtil.showWhoopsDialog(MainActivity.this, "Successful Uploaded");
                            }
                            else{
                                DialogUtil.showWhoopsDialog(MainActivity.this, jsonObject.getString("message"));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        DialogUtil.showWhoopsDialog(MainActivity.this, "Error on Call Request!");
                        localDialog.dismiss();
                    }
                });
                req.setRetryPolicy(new DefaultRetryPolicy(HttpRequestVolley.MY_TIMEOUT, HttpRequestVolley.MY_DEFAULT_MAX_RETRIES, HttpRequestVolley.MY_DEFAULT_BACKOFF_MULT));
                HttpRequestVolley.getInstance(this).addToRequestQueue(req,"upload");
            }else {
                // Unlike load and verifyIts, offline upload shows a dialog and offers no Retry
                // snackbar.
                DialogUtil.NoInternet(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns each cursor row into a JSON object keyed by column name, reading INTEGER columns with
     * getInt, FLOAT columns as double and TEXT columns as strings. NULL and BLOB columns match no
     * case and are left out. For example, a row whose first column is INTEGER 5 and whose second
     * is NULL gives an object with only the first column, set to 5. An empty cursor gives an empty
     * array.
     */
    public JSONArray cur2Json(Cursor cursor) {
        JSONArray resultSet = new JSONArray();
        // Rows are read from the cursor's current position, so a cursor that was already moved
        // loses the rows before it.
        while (cursor.moveToNext())
        {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for (int i = 0; i < totalColumn; i++)
            {
                try{
                    switch (cursor.getType(i)){
                        case Cursor.FIELD_TYPE_INTEGER:
                            rowObject.put(cursor.getColumnName(i) , cursor.getInt(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            rowObject.put(cursor.getColumnName(i) , cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            rowObject.put(cursor.getColumnName(i) ,
                                    cursor.getString(i));
                            break;
                    }
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            resultSet.put(rowObject);
        }
        // The cursor is closed here, so the caller must not use it again.
        cursor.close();
        return resultSet;
    }

}
