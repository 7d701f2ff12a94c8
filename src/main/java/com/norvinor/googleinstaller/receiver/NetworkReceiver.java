/*
 * Forwards connectivity changes and package install or removal broadcasts to one optional
 * listener; events that arrive while no listener is set are dropped. register adds two
 * registrations because package broadcasts need a filter with the "package" data scheme, and a
 * filter with a scheme would not match the connectivity broadcast, which carries no data.
 * unregister removes both at once.
 */
package com.norvinor.googleinstaller.receiver;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvinor.googleinstaller.util.NetworkUtils;

public final class NetworkReceiver extends BroadcastReceiver {
    private NetworkListener listener;

    public NetworkReceiver() {
    }

    private final IntentFilter createFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a package: URI, and they need this scheme to match.
        intentFilter.addDataScheme("package");
        return intentFilter;
    }

    public final void register(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        context.registerReceiver(this, this.createFilter());
    }

    public final void setListener( NetworkListener listener) {
        this.listener = listener;
    }

    public final void unregister(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // unregisterReceiver drops every filter registered for this receiver; calling it without a
        // prior register makes the platform throw IllegalArgumentException.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        if(action != null) {
            // The action's hashCode picks a branch first, and equals then confirms it, since
            // different strings can share a hash.
            int hashCode = action.hashCode();
            if(hashCode != -1172645946) {
                if(hashCode != 525384130) {
                    if(hashCode == 1544582882) {
                        if(action.equals("android.intent.action.PACKAGE_ADDED")) {
                            // getDataString returns the whole URI, so the listener receives a
                            // value like "package:com.example.app", not a bare package name.
                            action = intent.getDataString();
                            if(action != null) {
                                NetworkListener addedListener = this.listener;
                                if(addedListener != null) {
                                    addedListener.onPackageAdded(action);
                                }
                            }
                        }
                    }
                } else if(action.equals("android.intent.action.PACKAGE_REMOVED")) {
                    action = intent.getDataString();
                    if(action != null) {
                        NetworkListener removedListener = this.listener;
                        if(removedListener != null) {
                            removedListener.onPackageRemoved(action);
                        }
                    }
                }
            } else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // The network type is read again at the moment the broadcast is received.
                int networkType = NetworkUtils.Companion.getNetworkType(context);
                NetworkListener connectivityListener = this.listener;
                if(connectivityListener != null) {
                    connectivityListener.onConnectivityChanged(networkType);
                }
            }
        }

    }

    /**
     * Callbacks run on the thread that calls onReceive, which for these registrations is the main
     * thread.
     */
    public interface NetworkListener {
        void onConnectivityChanged(int networkType);

        void onPackageAdded(String packageName);

        void onPackageRemoved(String packageName);
    }
}
