/*
 * Launches the app from the checked-in server files and prints one line for each of these: the
 * device header, each item's name, size and status, and the download button's text and state. It
 * then prints the title and content of each dialog still showing. Nothing is asserted, so it only
 * shows what the screen holds after settle.
 */
package com.norvinor.googleinstaller;

import android.app.Dialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Not a test: starts the app with Robolectric as its host and prints what its screen shows.
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Screen screen = Screen.launch(new File("stubs/server/files"));
        System.out.println(screen.text(R.id.tvBrand) + " | " + screen.text(R.id.tvPhoneInfo) + " | " + screen.text(R.id.tvAndroidInfo));
        for (int id : new int[]{R.id.itemService, R.id.itemPlayService, R.id.itemLogin, R.id.itemPlay, R.id.itemMarket}) {
            System.out.println(screen.text(screen.activity.findViewById(id).findViewById(R.id.tvAppName)) + " | "
                    + screen.text(screen.activity.findViewById(id).findViewById(R.id.tvSize)) + " | " + screen.status(id));
        }
        Button button = screen.activity.findViewById(R.id.btnDownload);
        System.out.println("[" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
        // getShownDialogs lists every dialog ever shown, so dismissed ones are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog: " + Screen.text(dialog.findViewById(R.id.tvTitle)) + " | "
                        + Screen.text(dialog.findViewById(R.id.tvContent)));
            }
        }
    }
}
