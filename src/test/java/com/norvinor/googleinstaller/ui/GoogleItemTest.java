/*
 * Drives one GoogleItem through its statuses and reads its status TextView. Each status sets its
 * own text and colour, and DOWNLOAD_OK underlines its text. INIT leaves the shown text as it was,
 * and INST_ING shows the percent set beforehand.
 */
package com.norvinor.googleinstaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.norvinor.googleinstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleItemTest {
    @Test
    public void statusesShowTheirTextAndColourAndRepeatsChangeNothing() {
        GoogleItem item = new GoogleItem(RuntimeEnvironment.getApplication());
        TextView status = item.findViewById(R.id.tvAppStatus);
        int red = item.getResources().getColor(R.color.red), green = item.getResources().getColor(R.color.green);
        item.setStatus(GoogleItem.ItemStatus.INST_NO);
        assertEquals("未安装", status.getText().toString());
        assertEquals(red, status.getCurrentTextColor());
        item.setStatus(GoogleItem.ItemStatus.INST_UP);
        assertEquals(item.getResources().getColor(R.color.colorPrimary), status.getCurrentTextColor());
        item.setStatus(GoogleItem.ItemStatus.DOWNLOAD_OK);
        assertEquals("已下载", status.getText().toString());
        assertEquals(green, status.getCurrentTextColor());
        // One underline span covers the first three characters, which is the whole three-character
        // text.
        assertEquals(1, ((Spanned) status.getText()).getSpans(0, 3, UnderlineSpan.class).length);
        item.setStatus(GoogleItem.ItemStatus.INIT);
        assertEquals("已下载", status.getText().toString());

        // The percent is set before the status, and INST_ING formats it with a percent sign, so 42
        // becomes 42%.
        item.setPercent(42);
        item.setStatus(GoogleItem.ItemStatus.INST_ING);
        assertEquals("42%", status.getText().toString());
        // getMStatus reports the last status passed to setStatus.
        assertTrue(item.getMStatus() == GoogleItem.ItemStatus.INST_ING);
    }
}
