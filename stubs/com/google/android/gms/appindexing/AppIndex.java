// Stand-in for Google Play services' App Indexing entry point (AppIndex.API and
// AppIndex.AppIndexApi), offline: start and end of a viewed page are accepted and dropped.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
        }
    };

    private AppIndex() {
    }

    /** Reports the start and end of a user action such as viewing a page. */
    public interface AppIndexApi {
        /**
         * Both return nothing and drop the action; the library's start and end return a
         * PendingResult and send the action to Google.
         */
        void start(GoogleApiClient client, Action action);

        void end(GoogleApiClient client, Action action);
    }
}
