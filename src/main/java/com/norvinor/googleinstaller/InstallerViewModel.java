package com.norvinor.googleinstaller;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

/**
 * Kept in a ViewModel, so the network type survives activity recreation such as rotation.
 */
public final class InstallerViewModel extends AndroidViewModel {
    private MutableLiveData<Integer> networkType;

    public InstallerViewModel(Application application) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
        this.networkType = new MutableLiveData();
    }

    public final MutableLiveData<Integer> getNetworkType() {
        return this.networkType;
    }
}
