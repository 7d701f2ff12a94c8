package com.norvinor.googleinstaller.ui;

/**
 * Indexed by Status ordinal. Listed statuses map to case numbers 1–4, and any other status keeps
 * 0.
 */
public final class InstallStateMap
{
    public static final int[] $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status = new int[GoogleItem.ItemStatus.values().length];

    static
    {
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.INST_NO.ordinal()] = 1;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.INST_UP.ordinal()] = 2;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.DOWNLOAD_ERROR.ordinal()] = 3;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.ItemStatus.DOWNLOAD_OK.ordinal()] = 4;
    }
}
