package com.norvinor.googleinstaller.config;

import a.d.b.e;
import a.d.b.g;

import android.app.Application;
import android.content.Context;

import com.a.a.i.b;
import com.norvinor.googleinstaller.util.AppPrefs;
import com.norvinor.googleinstaller.util.DeviceUtils;
import com.baidu.mobstat.StatService;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class AiwuApplication extends Application {
    public static final AiwuApplication.AppVersion companion = new AiwuApplication.AppVersion((e)null);

    private void initNetwork() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        com.a.a.h.a_2 loggingInterceptor = new com.a.a.h.a_2("Installer");
        loggingInterceptor.a(com.a.a.h.a_2.a_3.BODY);
        loggingInterceptor.a(Level.INFO);
        Interceptor intercept= (Interceptor)loggingInterceptor;
        builder.addInterceptor(intercept);
        // 60000 ms is 60 s, and the same limit is used for read, write and connect.
        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);

        // Every request carries the installed versionCode. It is sent as "0" if the lookup failed.
        b headers = new b("VersionCode", String.valueOf(AiwuApplication.companion.getVersionCode((Context)this)));
        com.a.a.a_2.a().a((Application)this).a(builder.build()).a(headers);
        com.a.b.a_2 okDownload = com.a.b.a_2.a();
        g.a(okDownload, "okDownload");


        DeviceUtils.Companion deviceUtils = DeviceUtils.Companion;
        Context applicationContext = getApplicationContext();
        g.a(applicationContext, "applicationContext");
        okDownload.a(deviceUtils.getDownloadFolder(applicationContext));
    }

    private void initPrefs()
        {
            AppPrefs.instance.init((Context)this);
        }

        @Override
        public void onCreate() {
            StatService.setDebugOn(false);
            StatService.setAppKey("YOUR_BAIDU_APP_KEY");// 百度应用监测
            StatService.setStartType(true);
            StatService.autoTrace(this);
            StatService.setDebugOn(false);
            StatService.setAppKey("YOUR_BAIDU_APP_KEY");
            StatService.setStartType(true);
            StatService.autoTrace(this);
            super.onCreate();
            // Network setup runs before preferences are initialised, so nothing it calls may read
            // AppPrefs yet.
            this.initNetwork();
            this.initPrefs();
        }

        public static final class AppVersion {
            private AppVersion() {
            }

            public AppVersion(
                    e marker
            ) {
                this();
            }

            /**
             * Returns 0 when the package lookup throws; the exception is only printed.
             */
            public final int getVersionCode(
                    Context context
            ) {
                g.b(context, "context");
                int versionCode = 0;
                try {
                    versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return versionCode;
            }
        }
}
