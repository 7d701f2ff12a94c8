/*
 * Base activity that stores itself in `activity` and applies an ImmersionBar on create. On destroy
 * it releases that bar and cancels the OkGo requests tagged with this activity. findCachedView
 * saves repeated findViewById lookups in a map that it creates on first use.
 */
package com.norvinor.googleinstaller.config;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.gyf.barlibrary.ImmersionBar;
import com.lzy.okgo.OkGo;

import java.util.HashMap;

public class BaseActivity extends AppCompatActivity {
    protected Activity activity;
    private HashMap viewCache;

    public View findCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A null lookup is cached too, but get still returns null for it, so that id is searched
        // again on every call.
        View cached = (View)this.viewCache.get(Integer.valueOf(id));
        View view;
        if(cached == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        } else {
            view = cached;
        }

        return view;
    }

    protected final Activity getActivity() {
        Activity current = this.activity;
        if(current == null) {
            // Throws if called before onCreate has set activity.
            Intrinsics.throwUninitializedPropertyAccessException("activity");
        }

        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        ImmersionBar.with(this).init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImmersionBar.with(this).destroy();
        OkGo okGo = OkGo.getInstance();
        Activity current = this.activity;
        if(current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("activity");
        }

        // Only requests whose OkGo tag is this activity are cancelled.
        okGo.cancelTag(current);
    }
}
