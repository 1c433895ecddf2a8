/*
 * Collects the parameters that Updater.download reads. A Builder sets them through setters that
 * each return the builder, so calls can be chained. The fields are package-private, so Updater
 * reads them directly without getters.
 */
package com.cx.droid.xgg.update;

import android.content.Context;

/**
 * 下载新版本的参数
 */
public class UpdaterConfig {
    Context mContext;
    String mTitle;
    String mDescription;
    String mFileUrl;
    boolean mCanMediaScanner;

    public static class Builder {
        /**
         * build returns this same object rather than a copy, so any setter called after build
         * still changes a config that was already built.
         */
        private final UpdaterConfig mConfig = new UpdaterConfig();

        public Builder(Context context) {
            // Only the application context is stored, so a config does not keep an Activity alive.
            mConfig.mContext = context.getApplicationContext();
        }

        public Builder setTitle(String title) {
            mConfig.mTitle = title;
            return this;
        }

        public Builder setDescription(String description) {
            mConfig.mDescription = description;
            return this;
        }

        public Builder setFileUrl(String fileUrl) {
            mConfig.mFileUrl = fileUrl;
            return this;
        }

        public Builder setCanMediaScanner(boolean canMediaScanner) {
            mConfig.mCanMediaScanner = canMediaScanner;
            return this;
        }

        public UpdaterConfig build() {
            return mConfig;
        }
    }
}
