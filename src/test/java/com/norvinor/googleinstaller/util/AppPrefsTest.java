/*
 * Both the read and the write of the clean-download time must throw InstantiationException while
 * AppPrefs is uninitialised.
 */
package com.norvinor.googleinstaller.util;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Outside Robolectric, where nothing has called init(). */
public class AppPrefsTest {
    @Test
    public void readsAndWritesFailBeforeInit() {
        assertThrows(InstantiationException.class, () -> AppPrefs.instance.getCleanDownload(0));
        assertThrows(InstantiationException.class, () -> AppPrefs.instance.setCleanDownload(1));
    }
}
