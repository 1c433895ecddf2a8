/*
 * Builds a JSON request from a login code and device id and passes it to WsDataManager.doLogin.
 * The outcome goes to the view given to the constructor: the raw response string on success, or
 * the VolleyError on failure.
 */
package com.cx.droid.xgg.presenter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cx.droid.xgg.model.WsDataManager;
import com.cx.droid.xgg.utils.AppLog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_CODE;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_DEVICE;

public class LoginPresenter implements LoginContract.Presenter{

    private final String TAG = AppLog.getLogTag(this);
    /**
     * The callbacks below use this view without a null check, so it has to be non-null whenever a
     * response arrives.
     */
    private LoginContract.View mView;
    public LoginPresenter(LoginContract.View view) {
        mView = view;
    }

    @Override
    public void login(String code, String deviceId) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_PARAM_CODE, code);
        params.put(KEY_PARAM_DEVICE, deviceId);
        JSONObject jParams = null;
        try {
            // The map is turned into JSON by Gson and then parsed into a JSONObject. If parsing
            // throws, only the stack trace is printed and jParams stays null, and that null is
            // still passed to doLogin.
            jParams = new JSONObject(new Gson().toJson(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WsDataManager.getInstance().doLogin(jParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.d(TAG, " Login response: " + response);
                // Any reply that Volley delivers as a success reaches loginSuccessful unparsed,
                // whatever its content.
                mView.loginSuccessful(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d(TAG, "status: " + error.getMessage());
                mView.showError(error);
            }
        });
    }
}
