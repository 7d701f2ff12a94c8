package com.norvinor.googleinstaller;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

/**
 * Kept in a ViewModel, so the result survives activity recreation such as rotation.
 */
public final class InstallerViewModel extends AndroidViewModel {
    private MutableLiveData<Integer> result;

    public InstallerViewModel(Application application) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
        this.result = new MutableLiveData();
    }

    public final MutableLiveData<Integer> getResult() {
        return this.result;
    }
}
