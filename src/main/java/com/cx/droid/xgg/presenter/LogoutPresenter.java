/*
 * Builds a JSON request from a user name and token and passes it to WsDataManager.doLogout. A
 * successful reply goes unparsed to the view's delLoginInfo, and an error reported by Volley goes
 * to showError.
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

import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_TOKEN;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_USER;

public class LogoutPresenter implements LogoutContract.Presenter{
    private final String TAG = AppLog.getLogTag(this);
    private LogoutContract.View mView;
    public LogoutPresenter(LogoutContract.View view) {
        mView = view;
    }

    @Override
    public void logout(String userName, String token) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_PARAM_USER, userName);
        params.put(KEY_PARAM_TOKEN, token);
        JSONObject jParams = null;
        try {
            // Gson serializes the map and the result is parsed back into a JSONObject. On a
            // JSONException, jParams stays null and is still handed to doLogout.
            jParams = new JSONObject(new Gson().toJson(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This builds a second JSONObject directly from the map, used only for the log line.
        AppLog.d(TAG, "params: " + new JSONObject(params).toString());
        WsDataManager.getInstance().doLogout(jParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.d(TAG, "response: " + response);
                // Every success reply reaches delLoginInfo, including one the server may mean as a
                // refusal, because nothing here inspects the body.
                mView.delLoginInfo(response);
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
