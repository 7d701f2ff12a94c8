/*
 * Test helper that launches the app's launcher activity under Robolectric and then reads and taps
 * its views. launch serves a folder through StandInServer, takes the launch intent the package
 * manager resolves from the manifest, and drives the activity through setup. Every action then
 * calls settle, which advances the main looper's clock while real time passes for background
 * network and download threads. quiet is the condition settle waits for.
 */
package com.norvinor.googleinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lzy.okgo.OkGo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

/** Starts the app as Android does, from its manifest, with the stand-in server up, and reads its screen. */
public final class Screen {
    public final ActivityController<? extends Activity> controller;
    public final Activity activity;

    private Screen(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static Screen launch(File serverFolder) throws Exception {
        StandInServer.serve(serverFolder);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName needs the class name from the resolved component, and asSubclass fails at
        // once if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Screen screen = new Screen(Robolectric.buildActivity(launcher, launch).setup());
        screen.settle();
        return screen;
    }

    /** Runs the main looper for three seconds or more, until no call or download is running. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // quiet is only checked from the 31st round on, so at least 3.1 s of looper time
            // passes for delayed posts; at most 300 rounds, 30 s, are run.
            if (i >= 30 && quiet()) break;
            // Real time for OkGo calls and download threads, which the looper clock does not
            // drive.
            Thread.sleep(10);
        }
        // Runs whatever the finished background work posted during the last round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean quiet() {
        return OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0
                && Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("download "));
    }

    public String text(int id) {
        return text(activity.findViewById(id));
    }

    public static String text(View view) {
        // A view that is not a TextView throws ClassCastException here.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The status text of the item with this id. */
    public String status(int itemId) {
        return text(activity.findViewById(itemId).findViewById(R.id.tvAppStatus));
    }

    /** The dialog shown last, while it is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Clicks a view of the dialog shown last. */
    public void clickDialog(int id) throws InterruptedException {
        dialog().findViewById(id).performClick();
        settle();
    }
}
