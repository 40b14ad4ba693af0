/*
 * Keeps the logged-in user, as Gson JSON, and a status int in the private SharedPreferences file
 * "community". Every instance opens that same file, so a value written through one Session is read
 * by any other. setUserDetail also raises the login flag, and Logout wipes every key before it
 * opens LoginActivity.
 */
package com.cyronor.itsscanner.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyronor.itsscanner.LoginActivity;
import com.cyronor.itsscanner.model.UserDTO;
import com.google.gson.Gson;

public class Session {
    public static final String PREF_NAME = "community";
    private static final String IS_LOGIN = "islogin";
    private static final String GCMID = "gcmid";
    private static final String USER_DETAIL = "userdetails";
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public static Session GetInstance(Context context) {
        return new Session(context);
    }

    public Session(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // Each setter writes through this one editor and commits synchronously before returning.
        editor = pref.edit();
    }

    public boolean IsLogin() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void Logout() {
        // clear drops every key, the "miqaat" status included, so IsLogin reads false afterwards
        // and getStatus falls back to 0.
        editor.clear();
        editor.commit();
        Intent i = new Intent(_context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets this start LoginActivity from a context that is not an Activity, such as
        // the Application the logout test passes.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);

    }

    public UserDTO getUserDetail() {
        // With nothing stored, the empty string reaches Gson, which returns null for it.
        String user = pref.getString(USER_DETAIL, "");
        return new Gson().fromJson(user, UserDTO.class);
    }

    public void setUserDetail(UserDTO user) {
        editor.putBoolean(IS_LOGIN, true);
        Gson gson = new Gson();
        String userDetail = gson.toJson(user);
        editor.putString(USER_DETAIL, userDetail);
        editor.commit();
    }

    public void setStatus(int val) {
        editor.putInt("miqaat", val);
        editor.commit();
    }

    public int getStatus() {
        return pref.getInt("miqaat", 0);
    }


}
