package com.mirivex.indoor.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.mirivex.links.sdk.OYMLinks;
import com.mirivex.links.sdk.search.SearchRequest;
import com.mirivex.links.sdk.search.SearchResult;
import com.mirivex.links.sdk.search.Term;

import java.util.List;

/**
 * Checks the credentials, fetches settings, then starts IndoorLocationService and relays its
 * results to an IndoorLocationBroadcast.
 */
public class IndoorLocationLib {
        /**
         * OnYourMap URL
         */
        public static final String KEY_URL = "OYM_URL";
        /**
         * OnYourMap User
         */
        public static final String KEY_USER = "OYM_USER";
        /**
         * OnYourMap Password
         */
        public static final String KEY_PASSWORD = "OYM_PASSWORD";
        /**
         * Refresh time
         */
        public static final String KEY_REFRESH = "OYM_REFRESH";
        
        public static final String KEY_SETTINGS = "OYM_SETTINGS";
        
        public static final String KEY_TYPE = "OYM_TYPE";
        
        /**
         * Values for the type extra passed to the service. The four-argument constructor uses
         * TYPE_AVERAGE.
         */
        public static final int TYPE_AVERAGE = 0;
        public static final int TYPE_CLOSEST = 1;

        public static final String OYM_URL = "https://maps.example:8443/links";

        /**
         * Set on the main thread after the service starts. Cleared by stopLocate.
         */
        public boolean isRunning = false;

        private final Context context;
        private final String oymLinksWebServiceURL;
        private final String oymLinksUsername;
        private final String oymLinksPassword;
        private final int type;
        private Intent intent;
        private long refresh;
        private AsyncTask<Void, Void, Boolean> task;

        private IndoorLocationBroadcast br;

        public interface StartLocateCallback {
            public void onSucceed();

            public void onFailure(Exception e);
        }

        public IndoorLocationLib(
                Context context,
                String oymLinksWebServiceURL,
                String oymLinksUsername,
                String oymLinksPassword) {
            this.context = context;
            this.oymLinksWebServiceURL = oymLinksWebServiceURL;
            this.oymLinksUsername = oymLinksUsername;
            this.oymLinksPassword = oymLinksPassword;
            this.type = TYPE_AVERAGE;
        }
        
        public IndoorLocationLib(
                Context context,
                String oymLinksWebServiceURL,
                String oymLinksUsername,
                String oymLinksPassword,
                int type) {
            this.context = context;
            this.oymLinksWebServiceURL = oymLinksWebServiceURL;
            this.oymLinksUsername = oymLinksUsername;
            this.oymLinksPassword = oymLinksPassword;
            this.type = type;
        }

        /**
         * Starts locating.
         * 
         * @param br
         *            An extension of IndoorLocationBroadcast which implementh onReceive such that it catches the new positions calculated.
         * @param callback
         *            An extension of StartLocateCallback in order to track the locate status (succeed or fail)
         */
        public void startLocate(IndoorLocationBroadcast br, final StartLocateCallback callback) {
            // Default refresh is 1000 ms.
            startLocate(br, callback, IndoorLocationService.DEFAULT_REFRESH);
        }
        
        /**
         * Starts locating.
         * 
         * @param br
         *            An extension of IndoorLocationBroadcast which implementh onReceive such that it catches the new positions calculated.
         * @param callback
         *            An extension of StartLocateCallback in order to track the locate status (succeed or fail)
         * @param refresh
         *            In mseconds the desire refresh
         */
        public void startLocate(IndoorLocationBroadcast br, final StartLocateCallback callback, long refresh) {
            // The receiver and refresh are stored now but used only when the background check
            // succeeds. A receiver registered by an earlier start is unregistered first.
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.br);
            this.br = br;
            this.refresh = refresh;
            task = new CheckCredentialsAndStartService(oymLinksUsername, oymLinksPassword, oymLinksWebServiceURL, callback).execute();
        }

        /**
         * Stops the locate and service.
         */
        public void stopLocate() {
            // A check still running is cancelled, so it neither starts the service nor calls back.
            if (task != null) task.cancel(false);
            // Stop service IndoorLocation
            if (intent != null) context.stopService(intent);
            // Unregisters the receiver passed to the last startLocate.
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(br);
            isRunning = false;
        }

        /**
         * Logs in and loads settings off the main thread, then starts the service from
         * onPostExecute on the main thread.
         */
        private class CheckCredentialsAndStartService extends AsyncTask<Void, Void, Boolean> {
            private String user;
            private String password;
            private String url;
            private String settingsJson;
            private StartLocateCallback callback;
            private Exception exc;

            public CheckCredentialsAndStartService(String user, String password, String url, StartLocateCallback callback) {
                this.user = user;
                this.password = password;
                this.url = url;
                this.callback = callback;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    OYMLinks oymLinks = new OYMLinks(url);
                    String sessionId = oymLinks.Users.login(user, password);
                    // A null session id is a failure without an exception, so onFailure then
                    // receives null.
                    if (sessionId != null) {
                        IndoorLocationSettings settings = null;
                        // Matches objects whose properties.type is exactly INDOORLOCATIONSETTINGS.
                        Term[] tagsTerms = { new Term("STRING", IndoorLocationSettings.PROP_TYPE, "MATCH_EXACT", IndoorLocationSettings.TYPE) };
                        Term[][] tagsTermsArray = { tagsTerms };

                        SearchRequest req = new SearchRequest((short) 1, null, tagsTermsArray, null, 0, 5000);
                        List<SearchResult> res = oymLinks.Searches.searchObjects(sessionId, req).searchResults;
                        
                        // If several settings objects match, the last one wins. If none match, the
                        // defaults are used.
                        for(SearchResult sr : res){
                            settings = new IndoorLocationSettings(((SearchResult.Item) sr).getObject());
                        }
                        if(settings == null)
                            settings = new IndoorLocationSettings();
                        
                        // Settings reach the service as JSON in the KEY_SETTINGS extra.
                        settingsJson = settings.toLog();
                        return true;
                    }
                } catch (Exception e) {
                    exc = e;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                // The receiver is registered before startService so the service's first broadcasts
                // can reach it. Both callbacks run on the main thread.
                if (succeeded) {
                    // Start service IndoorLocation with the user and password
                    // characteristics
                    intent = new Intent(context, IndoorLocationService.class);
                    intent.putExtra(KEY_URL, url);
                    intent.putExtra(KEY_USER, user);
                    intent.putExtra(KEY_PASSWORD, password);
                    intent.putExtra(KEY_REFRESH, refresh);
                    intent.putExtra(KEY_TYPE, type);
                    intent.putExtra(KEY_SETTINGS, settingsJson);

                    // Register to receive messages. We are registering an
                    // BroadcastReceiver with a new IntentFilter. When we
                    // send the LocalBroadcastManager a new Broadcast Intent
                    // that matches the filter we will receive it here.
                    LocalBroadcastManager.getInstance(context).registerReceiver(br, new IntentFilter(IndoorLocationBroadcast.KEY_INTENT));

                    // Start service IndoorLocation with the user and password
                    // characteristics
                    context.startService(intent);
                    isRunning = true;
                    callback.onSucceed();
                } else {
                    // exc is null when login returned no session.
                    callback.onFailure(exc);
                }

            }

        }

    }
