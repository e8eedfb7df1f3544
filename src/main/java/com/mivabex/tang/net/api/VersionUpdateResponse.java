/*
 * The Gson reply of the version check. upgrade_info holds the update type, the download url and
 * the text to show.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.net.BaseResponse;

/**
 * Reply of the version check. upgrade_info must be present: the callers read it without a null
 * check.
 */
public class VersionUpdateResponse implements BaseResponse {

    @Expose
    public UpgradeInfo upgrade_info;

    /**
     * type: 1 no update, 2 optional update, any other value a required update.
     */
    public static class UpgradeInfo {
        /**
         * The nested class is static, which lets Gson build it without an outer instance.
         */
        @Expose
        public int type;
        @Expose
        public String url;
        @Expose
        public String description;

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getDescription() {
            return description;
        }
    }
}
