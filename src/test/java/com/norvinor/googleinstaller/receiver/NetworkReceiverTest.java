/*
 * Feeds NetworkReceiver intents directly and records each listener call, checking that each action
 * reaches exactly one handler and that other intents are ignored.
 */
package com.norvinor.googleinstaller.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {
    @Test
    public void eachActionReachesItsOwnHandlerAndOthersNone() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        NetworkReceiver receiver = new NetworkReceiver();
        // Arrives before any listener is set: it must not throw, and it records nothing, since
        // only the listener fills calls.
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a.b")));
        receiver.setListener(new NetworkReceiver.NetworkListener() {
            public void onConnectivityChanged(int networkType) { calls.add("network " + networkType); }
            // Gets the intent's whole data string with the scheme included, as the expected "added
            // package:a.b" shows.
            public void onPackageAdded(String packageName) { calls.add("added " + packageName); }
            public void onPackageRemoved(String packageName) { calls.add("removed " + packageName); }
        });
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a.b")));
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:c.d")));
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A package change and an intent with no action must reach no handler.
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:e.f")));
        receiver.onReceive(context, new Intent());
        // The expected type is whatever Robolectric's default active network reports, so the check
        // holds whatever that default is.
        int type = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType();
        assertEquals(List.of("added package:a.b", "removed package:c.d", "network " + type), calls);
    }
}
