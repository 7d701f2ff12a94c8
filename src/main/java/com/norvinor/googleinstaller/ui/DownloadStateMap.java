package com.norvinor.googleinstaller.ui;

/**
 * Same scheme over seven statuses (cases 1–7). A status missing here keeps 0, so a switch on this
 * array takes its default branch.
 */
public final class DownloadStateMap
{
    public static final int[] $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status = new int[GoogleItem.ItemStatus.values().length];

    static
    {
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.NO_SUPPORT.ordinal()] = 1;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.DOWNLOAD_ERROR.ordinal()] = 2;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.INST_NO.ordinal()] = 3;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.INST_ING.ordinal()] = 4;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.INST_OK.ordinal()] = 5;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.INST_UP.ordinal()] = 6;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.DOWNLOAD_OK.ordinal()] = 7;
    }
}
