// Stand-in for Google Play services' GoogleApiClient: holds the context, the managing activity and the added APIs.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only records what the builder was given and never connects to Play services; build() copies the
 * API list, so later addApi calls on the builder do not reach a built client.
 */
public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final Context context;
    private final FragmentActivity managingActivity;
    private final List<Api> apis;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        managingActivity = builder.managingActivity;
        apis = Collections.unmodifiableList(new ArrayList<>(builder.apis));
    }

    public Context getContext() {
        return context;
    }

    public FragmentActivity getManagingActivity() {
        return managingActivity;
    }

    public boolean hasApi(Api api) {
        return apis.contains(api);
    }

    public static class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private FragmentActivity managingActivity;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in always connects, so the listener is never called. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            managingActivity = activity;
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
