/*
 * Maps each GoogleItem.ItemStatus, by its ordinal, to a case number from 1 to 7 for switch
 * dispatch.
 */
package com.norvinor.googleinstaller.ui;

public final class DownloadStateMap
{
    /**
     * Sized to the number of enum values; statuses that are not assigned keep 0.
     */
    public static final int[] CASE_BY_STATUS = new int[GoogleItem.ItemStatus.values().length];

    static
    {
        CASE_BY_STATUS[GoogleItem.ItemStatus.NO_SUPPORT.ordinal()] = 1;
        CASE_BY_STATUS[GoogleItem.ItemStatus.DOWNLOAD_ERROR.ordinal()] = 2;
        CASE_BY_STATUS[GoogleItem.ItemStatus.INST_NO.ordinal()] = 3;
        CASE_BY_STATUS[GoogleItem.ItemStatus.INST_ING.ordinal()] = 4;
        CASE_BY_STATUS[GoogleItem.ItemStatus.INST_OK.ordinal()] = 5;
        CASE_BY_STATUS[GoogleItem.ItemStatus.INST_UP.ordinal()] = 6;
        CASE_BY_STATUS[GoogleItem.ItemStatus.DOWNLOAD_OK.ordinal()] = 7;
    }
}
