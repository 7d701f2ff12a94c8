/*
 * Checks three DeviceUtils helpers directly: the file digest, the size text, and the ROM type read
 * from system properties, which Robolectric lets each test override.
 */
package com.norvinor.googleinstaller.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void md5IsUpperCaseHexAndEmptyWithoutAFile() throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), "abc".getBytes());
        // The expected value is the MD5 digest of the three bytes of "abc" in upper-case hex; a
        // missing file and a directory both give an empty string.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DeviceUtils.Companion.getFileMd5(file));
        assertEquals("", DeviceUtils.Companion.getFileMd5(new File(temp.getRoot(), "missing")));
        assertEquals("", DeviceUtils.Companion.getFileMd5(temp.getRoot()));
    }

    @Test
    public void sizesAreInMbBelow1000MbThenInGb() {
        assertEquals("1.5MB", DeviceUtils.Companion.formatFileSize(1572864));
        // 999 MiB stays in MB with no decimals. 1024 MiB reaches the 1000 MB limit and is shown as
        // 1GB, a whole number without .0.
        assertEquals("999MB", DeviceUtils.Companion.formatFileSize(999L * 1024 * 1024));
        assertEquals("1GB", DeviceUtils.Companion.formatFileSize(1024L * 1024 * 1024));
    }

    @Test
    public void romTypeChecksMiuiThenEmuiThenFlyme() {
        assertEquals("", DeviceUtils.Companion.getRomType());
        // Each later override outranks the earlier ones: the Flyme display id alone gives
        // sys_flyme, the emui key beats it, and the miui key beats both.
        ShadowSystemProperties.override("ro.build.display.id", "Flyme 8.0");
        assertEquals("sys_flyme", DeviceUtils.Companion.getRomType());
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        assertEquals("sys_emui", DeviceUtils.Companion.getRomType());
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        assertEquals("sys_miui", DeviceUtils.Companion.getRomType());
    }
}
