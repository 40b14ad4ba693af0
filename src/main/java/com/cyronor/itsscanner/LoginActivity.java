/*
 * Signs a user in from an ID field and a password field. Tapping login checks that both are
 * filled, then Load posts them as a JSON body through the shared Volley queue. A progress dialog
 * stays up until either callback runs. A result of "1" turns the first element of the response's
 * data array into a UserDTO, stores it in Session and opens MainActivity in place of this screen;
 * any other result shows the server's message.
 */
package com.cyronor.itsscanner;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyronor.itsscanner.model.UserDTO;
import com.cyronor.itsscanner.server.Constants;
import com.cyronor.itsscanner.server.HttpRequestVolley;
import com.cyronor.itsscanner.util.DialogUtil;
import com.cyronor.itsscanner.util.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{
    private EditText its,password;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // finish() does not return from onCreate, so the views below are still looked up and wired
        // before the activity closes.
        if (Session.GetInstance(this).IsLogin()){
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }
        its=findViewById(R.id.itsid);
        password=findViewById(R.id.pass);
        findViewById(R.id.login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only empty fields are rejected here; input of spaces alone passes and is trimmed to an
        // empty string in Load.
        if (its.getText().length()==0){
            DialogUtil.showWhoopsDialog(this,"Please Enter ITS ID");
        }else if (password.getText().length()==0){
            DialogUtil.showWhoopsDialog(this,"Please Enter Sabeel Code");
        }else
            Load();
    }

    private void Load(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("its",its.getText().toString().trim());
            jsonObject.put("password",password.getText().toString().trim());
            // The JSON body is built before the connectivity check, so with no network nothing is
            // sent and only the no-internet notice appears.
            if (Constants.CheckInternet(this)){
                final Dialog dialog = DialogUtil.getDialog(this,"","Please wait...");
                dialog.show();
                JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST,
                        Constants.LOGIN, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed first, so the dialog closes whether the parsing below succeeds
                        // or throws.
                        dialog.dismiss();
                        try {
                            if (response.getString("result").equals("1")){
                                JSONArray jsonArray=response.getJSONArray("data");
                                UserDTO userDTO=new UserDTO();
                                // Only index 0 of data is read; an empty array or a missing key
                                // throws and falls into the catch, which shows the generic error.
                                userDTO.setIts(jsonArray.getJSONObject(0).getString("its"));
                                userDTO.setName(jsonArray.getJSONObject(0).getString("name"));
                                userDTO.setMohalla(jsonArray.getJSONObject(0).getInt("mohalla_id"));
                                Session.GetInstance(LoginActivity.this).setUserDetail(userDTO);
                                Intent intent=new Intent(LoginActivity.this,MainActivity.class);
                                startActivity(intent);
                                finish();
                            }else {
                                DialogUtil.showWhoopsDialog(LoginActivity.this,response.getString("message"));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            DialogUtil.showWhoopsDialog(LoginActivity.this,"Error on Call Request!");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtil.showWhoopsDialog(LoginActivity.this,"Error on Call Request!");
                        dialog.dismiss();
                    }
                });
                // Timeout, retry count and backoff multiplier come from HttpRequestVolley, so this
                // request follows that class's shared retry settings.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        HttpRequestVolley.MY_TIMEOUT,
                        HttpRequestVolley.MY_DEFAULT_MAX_RETRIES,
                        HttpRequestVolley.MY_DEFAULT_BACKOFF_MULT));
                HttpRequestVolley.getInstance(this).addToRequestQueue(jsonObjectRequest,"login");
            }else{
                DialogUtil.NoInternet(this);
            }
        }catch (Exception e){
            // An exception raised here is only printed, and the user sees no message.
            e.printStackTrace();
        }
    }
}
