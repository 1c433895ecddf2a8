/*
 * Settings screen with a single update button. If the application reports a new version, the
 * stored version JSON is parsed into VerInfo. An UpdaterConfig is then built with the app name, a
 * download description, the softpath URL and media scanning enabled, and handed to the shared
 * Updater to download. Otherwise a "no version" toast is shown. The host must be a
 * SubstanceActivity.
 */
package com.cx.droid.xgg.page.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cx.droid.xgg.R;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.entity.VerInfo;
import com.cx.droid.xgg.page.SubstanceActivity;
import com.cx.droid.xgg.update.Updater;
import com.cx.droid.xgg.update.UpdaterConfig;
import com.cx.droid.xgg.utils.AppLog;
import com.google.gson.Gson;

public class SettingFragment extends Fragment {
    private final String TAG = AppLog.getLogTag(this);

    private SubstanceActivity mAct;
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate.");
        // The cast throws ClassCastException if the host is any other activity; mAct is also the
        // builder context and the toast source.
        mAct = (SubstanceActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView.");
        mRootView = inflater.inflate(R.layout.frag_settings, container, false);

        initViews();
        return mRootView;
    }

    private void initViews() {
        Button btnUpdate = mRootView.findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "Update button was clicked.");

                // The stored version JSON is parsed only when the new-version flag is set, so this
                // path relies on the info having been stored together with the flag.
                if(XggApp.getApp().hasNewVer()) {
                    VerInfo verInfo = new Gson().fromJson(XggApp.getApp().getVerInfo(), VerInfo.class);
                    UpdaterConfig config = new UpdaterConfig.Builder(mAct)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setDescription(getString(R.string.system_download_description))
                            .setFileUrl(verInfo.getSoftpath())
                            .setCanMediaScanner(true)
                            .build();
                    // The download is handed off to Updater; this fragment does not track its
                    // progress or result.
                    Updater.get().download(config);
                } else {
                    mAct.showShortToast(mAct.getResources().getString(R.string.msg_no_version));
                }
            }
        });
    }
}
