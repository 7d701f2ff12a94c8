package com.norvinor.googleinstaller;

import a.d.b.g;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.m;

/**
 * Kept in a ViewModel, so the result survives activity recreation such as rotation.
 */
public final class InstallerViewModel extends AndroidViewModel {
    private m<Integer> result;

    public InstallerViewModel(Application application) {
        super(application);
        g.b(application, "application");
        this.result = new m();
    }

    public final m<Integer> getResult() {
        return this.result;
    }
}
