/*
 * Sets up process-wide services when the app starts: StatService analytics first, then networking,
 * then preferences. initNetwork builds one OkHttp client with body logging and 60-second timeouts,
 * hands it to OkGo with a VersionCode header, and points OkDownload at the device download
 * directory. initPrefs opens the AppPrefs store, which must happen before any AppPrefs getter or
 * setter, since those throw until init has run.
 */
package com.norvinor.googleinstaller.config;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;
import android.content.Context;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okserver.OkDownload;
import com.norvinor.googleinstaller.util.AppPrefs;
import com.norvinor.googleinstaller.util.DeviceUtils;
import com.baidu.mobstat.StatService;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

public final class AiwuApplication extends Application {
    /**
     * Shared AppVersion instance; AppVersion's private constructor is reachable here because it is
     * nested in this class.
     */
    public static final AiwuApplication.AppVersion companion = new AiwuApplication.AppVersion();

    private void initNetwork() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("Installer");
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
        loggingInterceptor.setColorLevel(Level.INFO);
        builder.addInterceptor(loggingInterceptor);
        // Each of the read, write and connect timeouts is 60000 ms, or 60 seconds.
        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);

        // The header value is the version code as a decimal string, for example 12 becomes "12",
        // or "0" if the package lookup failed.
        HttpHeaders headers = new HttpHeaders("VersionCode", String.valueOf(AiwuApplication.companion.getVersionCode(this)));
        // Common headers are added by OkGo to the requests it sends, so every call made through
        // OkGo carries VersionCode.
        OkGo.getInstance().init(this).setOkHttpClient(builder.build()).addCommonHeaders(headers);
        OkDownload okDownload = OkDownload.getInstance();
        Intrinsics.checkNotNullExpressionValue(okDownload, "okDownload");


        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        // OkDownload tasks save their files into the directory that DeviceUtils returns for this
        // context.
        okDownload.setFolder(DeviceUtils.Companion.getDownloadDir(applicationContext));
    }

    private void initPrefs()
        {
            AppPrefs.instance.init(this);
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
            // Networking is set up only after super.onCreate, and before initPrefs.
            this.initNetwork();
            this.initPrefs();
        }

        public static final class AppVersion {
            private AppVersion() {
            }

            public final int getVersionCode(
                    Context context
            ) {
                Intrinsics.checkNotNullParameter(context, "context");
                int versionCode = 0;
                try {
                    // Flags 0 asks for no extra package details; only versionCode is read.
                    versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (Exception ex) {
                    // On any lookup failure the trace is printed and 0 is returned instead.
                    ex.printStackTrace();
                }

                return versionCode;
            }
        }
}
