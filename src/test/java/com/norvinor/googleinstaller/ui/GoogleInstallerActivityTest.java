/*
 * Exercises the whole app through Screen. Each test copies the server files into a temporary
 * folder, reshapes them or the shadow package manager, and launches the manifest's launcher
 * activity. It then checks what the screen, dialogs, toasts and started intents show. The private
 * helpers install fake packages with launcher activities, rewrite the catalogue, drain started
 * intents and draw the header. setUp empties the process-wide caches that Robolectric carries from
 * one test to the next. started drains its queue, so a second call sees only intents started after
 * the first.
 */
package com.norvinor.googleinstaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.lzy.okserver.OkDownload;
import com.norvinor.googleinstaller.R;
import com.norvinor.googleinstaller.Screen;
import com.norvinor.googleinstaller.util.AppPrefs;
import com.norvinor.googleinstaller.util.DeviceUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The app's jobs, from the manifest's launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleInstallerActivityTest {
    /**
     * Package names of the five items in ITEMS order: itemService is GSF, itemPlay is VENDING and
     * itemMarket is MARKET.
     */
    private static final String GSF = "com.google.android.gsf", GMS = "com.google.android.gms",
            LOGIN = "com.google.android.gsf.login", VENDING = "com.android.vending", MARKET = "com.norvinor.market";
    private static final int[] ITEMS = {R.id.itemService, R.id.itemPlayService, R.id.itemLogin, R.id.itemPlay, R.id.itemMarket};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private File server;

    @Before
    public void setUp() throws Exception {
        // The process-wide state that Robolectric keeps from one test to the next.
        OkDownload.getInstance().getTaskMap().clear();
        // FileProvider caches its path roots per authority in the static sCache map; clearing it
        // makes this test's first content URI rebuild them from the current application.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        server = temp.newFolder("server");
        // Copies the checked-in folder rather than serving it, so tests can move, damage or
        // rewrite files without touching the originals.
        for (File file : new File("stubs/server/files").listFiles()) {
            Files.copy(file.toPath(), new File(server, file.getName()).toPath());
        }
    }

    /** Rewrites the stand-in's catalogue without the lines of one package, and with others added. */
    private void catalogue(String drop, String... add) throws IOException {
        File catalogue = new File(server, "catalogue.txt");
        // Matching drop plus a space removes only that package's own lines: dropping GSF keeps
        // LOGIN's lines, since LOGIN continues GSF with a dot.
        List<String> lines = Files.readAllLines(catalogue.toPath()).stream()
                .filter(line -> !line.startsWith(drop + " ")).collect(Collectors.toList());
        lines.addAll(List.of(add));
        Files.write(catalogue.toPath(), lines);
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity named after the package lets the app start it, as the later VENDING
        // and MARKET launches require.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private File apk(String packageName) {
        return new File(DeviceUtils.Companion.getApkPath(app, packageName));
    }

    private static List<Intent> started(Screen screen) {
        List<Intent> intents = new ArrayList<>();
        // Each getNextStartedActivity call consumes one intent, so this empties the queue and
        // later calls return only newer starts.
        for (Intent intent; (intent = shadowOf(screen.activity).getNextStartedActivity()) != null; ) intents.add(intent);
        return intents;
    }

    private static Intent installerFor(List<Intent> intents, String packageName) {
        // Expects the APK file to be named by the package name's String hashCode, which can be
        // negative, and compares only the end of the URI.
        String name = packageName.hashCode() + ".apk";
        return intents.stream().filter(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData().toString().endsWith(name)).findFirst().orElse(null);
    }

    private static Bitmap header(Screen screen) {
        View header = screen.activity.findViewById(R.id.topBg);
        // createBitmap rejects a zero width or height, so this needs the laid-out activity that
        // setup gives.
        Bitmap bitmap = Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888);
        header.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String dialogText(int id) {
        return Screen.text(Screen.dialog().findViewById(id));
    }

    private void network(NetworkInfo info) throws InterruptedException {
        // A null info means no active network. The broadcast lets the app's receiver react, and
        // callers settle to run its work.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void startShowsTheDeviceAndTheFiveItems() throws Exception {
        Screen screen = Screen.launch(server);
        assertEquals(Build.BRAND, screen.text(R.id.tvBrand));
        assertEquals("机型:" + Build.MODEL, screen.text(R.id.tvPhoneInfo));
        assertEquals("Android " + Build.VERSION.RELEASE, screen.text(R.id.tvAndroidInfo));
        List<String> names = new ArrayList<>();
        for (int id : ITEMS) names.add(Screen.text(screen.activity.findViewById(id).findViewById(R.id.tvAppName)));
        assertEquals(List.of("谷歌服务框架", "谷歌Play服务", "谷歌账户管理", "谷歌Play商店", "示例应用中心"), names);
        // Launch must have set OkDownload's folder to the DeviceUtils download directory and
        // created it.
        assertTrue(new File(OkDownload.getInstance().getFolder()).isDirectory());
        assertEquals(DeviceUtils.Companion.getDownloadDir(app), OkDownload.getInstance().getFolder());
    }

    @Test
    public void theListShowsEachItemsSizeAndStatus() throws Exception {
        // 1572864 bytes is 1.5 × 1024 × 1024, which the item shows as 1.5MB.
        Files.write(new File(server, "gsf.apk").toPath(), new byte[1572864]);
        // Each setup below gives one item its own status, in ITEMS order: GSF untouched, GMS at
        // version 1, LOGIN at 28, VENDING's file already at its APK path, and MARKET with no
        // catalogue line.
        catalogue(MARKET);
        install(GMS, 1);
        install(LOGIN, 28);
        Files.copy(new File(server, "vending.apk").toPath(), apk(VENDING).toPath());
        Screen screen = Screen.launch(server);
        assertEquals("1.5MB", Screen.text(screen.activity.findViewById(R.id.itemService).findViewById(R.id.tvSize)));
        List<String> statuses = new ArrayList<>();
        for (int id : ITEMS) statuses.add(screen.status(id));
        assertEquals(List.of("未安装", "有更新", "已安装", "已下载", "不支持"), statuses);
        assertEquals("一键安装", screen.text(R.id.btnDownload));
        // Pixel (1, 1) lies at the header's top corner, above the waves, so it shows the header
        // colour: red here, green once everything is installed.
        assertEquals(app.getColor(R.color.red), header(screen).getPixel(1, 1));
    }

    @Test
    public void aServerErrorOpensTheDialogThatTriesAgain() throws Exception {
        File catalogue = new File(server, "catalogue.txt"), aside = new File(temp.getRoot(), "catalogue.txt");
        // Without the catalogue the server request fails, which opens the error dialog and leaves
        // the button disabled.
        Files.move(catalogue.toPath(), aside.toPath());
        Screen screen = Screen.launch(server);
        assertEquals("啊哦服务器离家出走了,客官稍候,我们已经派人抓他回来了!", dialogText(R.id.tvContent));
        assertFalse(screen.activity.findViewById(R.id.btnDownload).isEnabled());
        Files.move(aside.toPath(), catalogue.toPath());
        // The left button retries against the restored catalogue, and settle lets the new request
        // finish before the button and status are read.
        screen.clickDialog(R.id.tvLeft);
        assertTrue(screen.activity.findViewById(R.id.btnDownload).isEnabled());
        assertEquals("未安装", screen.status(R.id.itemService));
    }

    @Test
    public void tappingAnItemDownloadsChecksAndHandsItToTheInstaller() throws Exception {
        Screen screen = Screen.launch(server);
        // Uses performClick rather than click, so the main looper stays still while the download
        // runs on its own threads.
        screen.activity.findViewById(R.id.itemService).performClick();
        while (!Screen.quiet()) Thread.sleep(10);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Running one posted task at a time catches a passing progress text, such as 100%,
            // before the final status replaces it.
            shadowOf(Looper.getMainLooper()).runOneTask();
            seen.add(screen.status(R.id.itemService));
        }
        screen.settle();
        assertTrue(seen.toString(), seen.contains("100%"));
        assertEquals("已下载", screen.status(R.id.itemService));
        Intent install = installerFor(started(screen), GSF);
        // The install intent carries a content URI from the app's FileProvider authority and the
        // APK MIME type.
        assertEquals("com.norvinor.googleinstaller.provider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Play needs the base services installed first, so tapping it now only shows a toast.
        screen.click(R.id.itemPlay);
        assertEquals("为保证商店正常运行，请先安装基础服务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDamagedDownloadOffersToDownloadAgain() throws Exception {
        Screen screen = Screen.launch(server);
        File gsf = new File(server, "gsf.apk"), original = new File(temp.getRoot(), "gsf.apk");
        Files.move(gsf.toPath(), original.toPath());
        // The served gsf.apk is now seven bytes, so the finished download is taken as damaged; the
        // real file goes back before the retry.
        Files.write(gsf.toPath(), "damaged".getBytes());
        screen.click(R.id.itemService);
        assertEquals("可能损坏", screen.status(R.id.itemService));
        assertEquals("当前下载文件可能已损坏,是否重新下载?", dialogText(R.id.tvContent));
        Files.move(original.toPath(), gsf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        screen.clickDialog(R.id.tvLeft);
        assertEquals("已下载", screen.status(R.id.itemService));
    }

    @Test
    public void oneClickInstallsTheBaseAndMarketThenPlay() throws Exception {
        Screen screen = Screen.launch(server);
        screen.click(R.id.btnDownload);
        // While the one-click run lasts, the button stays disabled and each draw shifts the waves,
        // so two draws in a row differ.
        assertFalse(screen.activity.findViewById(R.id.btnDownload).isEnabled());
        assertFalse("the waves move", header(screen).sameAs(header(screen)));
        // Back during the run starts a HOME intent, which is found among the drained starts below.
        screen.activity.onBackPressed();
        screen.settle();
        List<Intent> intents = started(screen);
        assertTrue(intents.stream().anyMatch(intent -> intent.hasCategory(Intent.CATEGORY_HOME)));
        // GSF, GMS, LOGIN and MARKET are handed over, while VENDING waits for the three base
        // packages.
        for (String packageName : new String[]{GSF, GMS, LOGIN, MARKET}) {
            assertTrue(packageName, installerFor(intents, packageName) != null);
        }
        assertEquals("未安装", screen.status(R.id.itemPlay));
        install(GSF, 28);
        install(GMS, 242632038);
        install(LOGIN, 28);
        // Pausing and resuming makes the activity check the installed packages again. It now finds
        // the three base ones, so Play is downloaded and handed over too.
        screen.controller.pause().resume();
        screen.settle();
        assertEquals("已下载", screen.status(R.id.itemPlay));
        assertTrue(installerFor(started(screen), VENDING) != null);
    }

    @Test
    public void withAllInstalledTheButtonOpensPlayAfterTheVpnWarning() throws Exception {
        install(GSF, 28);
        install(GMS, 242632038);
        install(LOGIN, 28);
        install(VENDING, 84122130);
        install(MARKET, 15);
        Screen screen = Screen.launch(server);
        assertEquals("启动谷歌商店", screen.text(R.id.btnDownload));
        assertEquals(app.getColor(R.color.green), header(screen).getPixel(1, 1));
        // The button first warns that no VPN is in use; the left button goes on and starts VENDING
        // through the launcher activity that install registered.
        screen.click(R.id.btnDownload);
        assertEquals("当前网络状态未使用VPN，谷歌商店可能无法正常运行!", dialogText(R.id.tvContent));
        screen.clickDialog(R.id.tvLeft);
        assertEquals(VENDING, started(screen).get(0).getComponent().getPackageName());
    }

    @Test
    public void uninstallAsksThenRemovesEachInstalledGooglePackage() throws Exception {
        Screen screen = Screen.launch(server);
        screen.click(R.id.tvUninstall);
        // With nothing installed, the uninstall action only shows a toast.
        assertEquals("暂无安装任何谷歌服务", ShadowToast.getTextOfLatestToast());
        install(GSF, 28);
        install(GMS, 1);
        install(MARKET, 15);
        // Pause and resume refresh the list after the installs, so the next tap sees them.
        screen.controller.pause().resume();
        screen.click(R.id.tvUninstall);
        screen.clickDialog(R.id.tvLeft);
        // Only delete intents count. MARKET is installed too but is not among those removed, and
        // sorting makes the check independent of start order.
        List<String> removed = started(screen).stream().filter(intent -> Intent.ACTION_DELETE.equals(intent.getAction()))
                .map(intent -> intent.getData().toString()).sorted().collect(Collectors.toList());
        assertEquals(List.of("package:" + GMS, "package:" + GSF), removed);
    }

    @Test
    public void packageEventsDeleteTheFileAndRefreshTheStatuses() throws Exception {
        Screen screen = Screen.launch(server);
        screen.click(R.id.itemService);
        assertTrue(apk(GSF).exists());
        install(GSF, 28);
        // The package-added broadcast makes the app delete the downloaded APK and say so in a
        // toast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GSF)));
        screen.settle();
        assertFalse(apk(GSF).exists());
        assertEquals("安装完成,已为您删除安装包", ShadowToast.getTextOfLatestToast());
        screen.controller.pause().resume();
        assertEquals("已安装", screen.status(R.id.itemService));

        // Emptied so the check below passes only if the removal broadcast creates the download
        // task again.
        OkDownload.getInstance().getTaskMap().clear();
        shadowOf(app.getPackageManager()).removePackage(GSF);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GSF)));
        screen.settle();
        assertEquals("未安装", screen.status(R.id.itemService));
        // Task keys join a package name and a version with an underscore, like the updater's _2
        // after a catalogue line with version 2.
        assertTrue(OkDownload.getInstance().getTaskMap().containsKey(GSF + "_28"));
    }

    @Test
    public void losingTheNetworkOffersWifiAndItsReturnResumesDownloads() throws Exception {
        Screen screen = Screen.launch(server);
        File gsf = new File(server, "gsf.apk"), aside = new File(temp.getRoot(), "gsf.apk");
        // With gsf.apk gone the download cannot finish, so the item stays in its installing status
        // while the network drops.
        Files.move(gsf.toPath(), aside.toPath());
        screen.click(R.id.itemService);
        assertEquals("安装中", screen.status(R.id.itemService));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi off and no active network make the app offer to turn Wi-Fi on, and its left button
        // does so.
        wifi.setWifiEnabled(false);
        network(null);
        screen.settle();
        assertEquals("当前网络不可用，是否打开wifi?", dialogText(R.id.tvContent));
        screen.clickDialog(R.id.tvLeft);
        assertTrue(wifi.isWifiEnabled());
        // The file is back before the connected broadcast, so the resumed download completes.
        Files.move(aside.toPath(), gsf.toPath());
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        screen.settle();
        assertEquals("已下载", screen.status(R.id.itemService));
    }

    @Test
    public void aNewerInstallerIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Replaces the app's own catalogue line with version 2 and release notes. The dialog title
        // then shows the version name 2.0, and the notes become its content.
        catalogue("com.norvinor.googleinstaller",
                "com.norvinor.googleinstaller 2 2.0 21 35 any installer.apk false 修复了下载问题");
        Screen screen = Screen.launch(server);
        assertEquals("发现新版本:2.0", dialogText(R.id.tvTitle));
        assertEquals("修复了下载问题", dialogText(R.id.tvContent));
        // The left button downloads inside the dialog, whose progress bar reaches 100, and then
        // hands the APK to the installer.
        screen.clickDialog(R.id.tvLeft);
        assertEquals(100, ((android.widget.ProgressBar) Screen.dialog().findViewById(R.id.progressBar)).getProgress());
        assertTrue(installerFor(started(screen), "com.norvinor.googleinstaller") != null);
        screen.clickDialog(R.id.tvCancel);
        // Cancel removes the task and deletes the downloaded file.
        assertEquals(null, OkDownload.getInstance().getTask("com.norvinor.googleinstaller_2"));
        assertFalse(apk("com.norvinor.googleinstaller").exists());
    }

    @Test
    public void aForcedUpdateHasNoCancel() throws Exception {
        // Only true in place of false differs from the previous test's line. It hides the dialog's
        // second button and, during the download, its cancel.
        catalogue("com.norvinor.googleinstaller", "com.norvinor.googleinstaller 2 2.0 21 35 any installer.apk true 必须更新");
        Screen screen = Screen.launch(server);
        assertEquals(View.GONE, Screen.dialog().findViewById(R.id.tvRight).getVisibility());
        screen.clickDialog(R.id.tvLeft);
        assertEquals(View.INVISIBLE, Screen.dialog().findViewById(R.id.tvCancel).getVisibility());
    }

    @Test
    public void aDeniedStoragePermissionIsExplainedThenAskedAgainOrSentToSettings() throws Exception {
        Screen screen = Screen.launch(server);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        ShadowActivity.PermissionsRequest first = shadowOf(screen.activity).getLastRequestedPermission();
        // Whether Android offers a rationale decides the path: true leads to the explanation
        // dialog, false to the app's settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        screen.activity.onRequestPermissionsResult(1, storage, denied);
        assertEquals("为了谷歌安装器正常运行,需要读写手机存储权限", dialogText(R.id.tvContent));
        screen.clickDialog(R.id.tvLeft);
        // A new request object shows that the left button asked for the permissions again.
        assertNotSame(first, shadowOf(screen.activity).getLastRequestedPermission());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        screen.activity.onRequestPermissionsResult(1, storage, denied);
        screen.clickDialog(R.id.tvLeft);
        // With no rationale, the left button opens the application details settings for this app.
        Intent settings = started(screen).get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.norvinor.googleinstaller", settings.getData().toString());
    }

    @Test
    public void anEmuiPhoneWithoutGoogleServicesIsSentToTheMarketApp() throws Exception {
        // Setting the ro.build.version.emui property makes launch open a dialog whose left button
        // depends on whether MARKET is installed.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0");
        Screen screen = Screen.launch(server);
        assertEquals("下载示例应用中心", dialogText(R.id.tvLeft));
        screen.clickDialog(R.id.tvLeft);
        assertEquals("https://m.gamesite.example/market.html", started(screen).get(0).getData().toString());
        // Without MARKET, the left button opens a web page and finishes the activity.
        assertTrue(screen.activity.isFinishing());

        // With MARKET installed, a fresh launch offers to open it, and the button starts its
        // launcher activity.
        install(MARKET, 15);
        screen = Screen.launch(server);
        assertEquals("下载GMS安装器", dialogText(R.id.tvLeft));
        screen.clickDialog(R.id.tvLeft);
        assertEquals(MARKET, started(screen).get(0).getComponent().getPackageName());
    }

    @Test
    public void downloadsOlderThanADayAreClearedAtStartAndTheTimeIsKept() throws Exception {
        // A clean time of now keeps the APK that the first launch downloaded across the second
        // launch.
        AppPrefs.instance.setCleanDownload(System.currentTimeMillis());
        Screen.launch(server).click(R.id.itemService);
        Screen.launch(server);
        assertTrue(apk(GSF).exists());

        // The task map is emptied before the third launch, and the clean time is moved two days
        // back, 172,800,000 ms, past the one-day limit.
        OkDownload.getInstance().getTaskMap().clear();
        AppPrefs.instance.setCleanDownload(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Screen.launch(server);
        assertFalse(apk(GSF).exists());
        // Clearing stores the current time, so the stored time reads less than a minute old.
        assertTrue(System.currentTimeMillis() - AppPrefs.instance.getCleanDownload(0) < 60 * 1000);
    }
}
