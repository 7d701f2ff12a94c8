package com.norvinor.googleinstaller.ui;

/**
 * Indexed by Status ordinal. Listed statuses map to case numbers 1–4, and any other status keeps
 * 0.
 */
public final class InstallStateMap
{
    public static final int[] $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status = new int[GoogleItem.Status.values().length];

    static
    {
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.Status.INST_NO.ordinal()] = 1;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.Status.INST_UP.ordinal()] = 2;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.Status.DOWNLOAD_ERROR.ordinal()] = 3;
        $SwitchMap$com$aiwu$googleinstaller$ui$GoogleItem$Status[GoogleItem.Status.DOWNLOAD_OK.ordinal()] = 4;
    }
}
