/*
 * Shows the static about layout inside the activity's content area. It keeps a reference to the
 * hosting activity and does nothing beyond inflating the view.
 */
package com.cx.droid.xgg.page.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cx.droid.xgg.R;
import com.cx.droid.xgg.page.SubstanceActivity;
import com.cx.droid.xgg.utils.AppLog;

public class AboutFragment extends Fragment {

    private final String TAG = AppLog.getLogTag(this);
    private View mRootView;
    private SubstanceActivity mAct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate.");
        // The cast needs SubstanceActivity as the host; any other activity throws
        // ClassCastException here.
        mAct = (SubstanceActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView.");
        mRootView = inflater.inflate(R.layout.frag_about, container, false);

        initViews();

        return mRootView;
    }

    private void initViews() {
    }
}
