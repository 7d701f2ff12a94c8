/*
 * Maps INST_NO, INST_UP, DOWNLOAD_ERROR and DOWNLOAD_OK, by ordinal, to cases 1 to 4; every other
 * ItemStatus, such as INST_OK, stays 0.
 */
package com.norvinor.googleinstaller.ui;

public final class InstallStateMap
{
    public static final int[] CASE_BY_STATUS = new int[GoogleItem.ItemStatus.values().length];

    static
    {
        CASE_BY_STATUS[GoogleItem.ItemStatus.INST_NO.ordinal()] = 1;
        CASE_BY_STATUS[GoogleItem.ItemStatus.INST_UP.ordinal()] = 2;
        CASE_BY_STATUS[GoogleItem.ItemStatus.DOWNLOAD_ERROR.ordinal()] = 3;
        CASE_BY_STATUS[GoogleItem.ItemStatus.DOWNLOAD_OK.ordinal()] = 4;
    }
}
