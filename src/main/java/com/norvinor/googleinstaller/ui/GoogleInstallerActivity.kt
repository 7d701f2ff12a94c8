/*
 * Runs a screen that downloads and installs a fixed set of Google service packages, plus a market
 * app, from a list the server sends. loadGoogleApps fills apps. refreshItems then matches each
 * entry to its on-screen GoogleItem by package name and sets its status from the installed version
 * code and the MD5 of any downloaded APK. Clicks go through startItemInstall, which either starts
 * an OkDownload task or appends an APK that passed the check to installQueue. A Handler message
 * re-posted every 500 ms takes that queue one APK at a time. NetworkReceiver package events and
 * onResume re-run refreshItems through updateInstallState, which also moves the one-tap install
 * along or ends it.
 */
package com.norvinor.googleinstaller.ui

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.text.format.DateUtils
import android.view.View
import android.widget.Toast
import com.norvinor.googleinstaller.InstallerViewModel
import com.norvinor.googleinstaller.R
import com.norvinor.googleinstaller.config.AiwuApplication
import com.norvinor.googleinstaller.config.BaseActivity
import com.norvinor.googleinstaller.data.AppUpdate
import com.norvinor.googleinstaller.data.GoogleApp
import com.norvinor.googleinstaller.receiver.NetworkReceiver
import com.norvinor.googleinstaller.util.AppPrefs
import com.norvinor.googleinstaller.util.DeviceUtils
import com.norvinor.googleinstaller.util.NetworkUtils
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.AbsCallback
import com.lzy.okgo.db.DownloadManager
import com.lzy.okgo.exception.OkGoException
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okgo.utils.OkLogger
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadListener
import kotlinx.android.synthetic.main.activity_google_installer.*
import kotlinx.android.synthetic.main.dialog.view.*
import kotlinx.android.synthetic.main.dialog_update.view.progressBar
import kotlinx.android.synthetic.main.dialog_update.view.tvCancel
import java.io.File
import kotlin.concurrent.thread

class GoogleInstallerActivity : BaseActivity(), Handler.Callback, View.OnClickListener, NetworkReceiver.NetworkListener {
    /**
     * This is the only message code handleMessage acts on. Each handling re-posts it, so the
     * single send in onCreate keeps the queue poller alive until onDestroy removes it.
     */
    private val MSG_INSTALL = 1
    /**
     * The Handler is built lazily on first use, which happens in onCreate on the main thread. It
     * is therefore bound to the main looper, and handleMessage runs there.
     */
    private val handler by lazy { Handler(this) }
    /**
     * networkType is written by onConnectivityChanged and read by the observer registered in
     * initViews.
     */
    private val mViewModel by lazy { ViewModelProviders.of(this).get(InstallerViewModel::class.java) }
    /**
     * The no-network prompt is kept after it is dismissed, so later no-network events show the
     * same dialog again instead of stacking new ones.
     */
    private var updateDialog: AlertDialog? = null
    /**
     * The VPN hint dialog is created at most once by refreshItems and shown again whenever it is
     * hidden.
     */
    private var vpnDialog: AlertDialog? = null
    private val model = Build.MODEL
    private val androidRelease = Build.VERSION.RELEASE; //系统版本号

    /**
     * This holds the server list once loadGoogleApps succeeds. While it is null, refreshItems and
     * onPackageAdded return at once.
     */
    private var apps: List<GoogleApp.App>? = null
    /**
     * This is a first-in, first-out list of apps waiting for the installer. enqueueInstall appends
     * to it, and handleMessage always takes the head.
     */
    private val installQueue = ArrayList<GoogleApp.App>()
    /**
     * refreshItems rebuilds this list on every pass with the listed packages found on the device,
     * leaving out the market package. The uninstall action works through it.
     */
    private var installedApps = ArrayList<GoogleApp.App>()

    /**
     * This is set when the one-tap install starts. While it is set, Back goes to the home screen
     * and updateInstallState may start the Play Store install once the three base services are
     * present.
     */
    private var autoInstalling = false
    /**
     * Receiving the Play Store package sets this flag. The next refreshItems pass that finds
     * nothing left to install shows the VPN hint once and clears the flag.
     */
    private var vpnHintPending = false

    private val receiver by lazy { NetworkReceiver() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_installer)

        // The answer comes back in onRequestPermissionsResult with request code 1.
        requestStoragePermission()
        initViews();

        // The receiver feeds onConnectivityChanged, onPackageAdded and onPackageRemoved; onDestroy
        // unregisters it.
        receiver.register(activity)
        receiver.setListener(this)
        // This starts the install-queue poller; see handleMessage.
        handler.sendEmptyMessage(MSG_INSTALL)
    }

    private fun initViews() {
        tvBrand.text = Build.BRAND
        tvPhoneInfo.text = "机型:" + model
        tvAndroidInfo.text = "Android " + androidRelease

        tvUninstall.setOnClickListener(this)
        // Wi-Fi or mobile hides the no-network prompt and resumes downloads. The value -1 is
        // handled as no network and offers to switch Wi-Fi on. Any other value is ignored.
        mViewModel.networkType.observe(this, Observer {
            if (it == ConnectivityManager.TYPE_WIFI || it == ConnectivityManager.TYPE_MOBILE) {
                updateDialog?.dismiss()
                // Every OkDownload task not at Progress.FINISH is started again, both item
                // downloads and the self-update download.
                OkDownload.getInstance().taskMap.entries.forEach {
                    val task = it.value
                    if (task == null) {
                        OkLogger.w("can't find task with tag = ${it.key}")
                    } else {
                        if (task.progress.status != Progress.FINISH) {
                            task.start()
                        }
                    }
                }
            } else if (it == -1) {
                if (updateDialog == null) {
                    // The left button turns Wi-Fi on through WifiManager. Because hideRight keeps
                    // its default of false, the dialog can also be cancelled.
                    updateDialog = showMessageDialog("当前网络不可用，是否打开wifi?", leftListener = View.OnClickListener {
                        (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
                    })
                } else {
                    updateDialog!!.show()
                }
            }
        })
        //距上次重置超过一天时，重置下载状态
        if ((System.currentTimeMillis() - AppPrefs.instance.getCleanDownload(0)) > DateUtils.DAY_IN_MILLIS) {
            // The stored time defaults to 0, so on a first run the elapsed time always exceeds a
            // day and a reset happens.
            resetDownloadState()
        }
        // Both requests are tagged with the activity and run at the same time; their results
        // arrive in separate callbacks.
        checkUpdate()
        loadGoogleApps()

        //华为机型需先通过专用GMS安装器安装谷歌服务,使安装器可用
        if (DeviceUtils.getRomType() == "sys_emui" && DeviceUtils.isGmsCoreUninstalled(activity)) {
            // By the convention used in refreshItems, -1 means the package is not installed.
            val version = DeviceUtils.getVersionCode(activity, "com.norvinor.market")
            // If the market app is installed, the left button launches it; otherwise it opens a
            // web page. Either way the activity then finishes. hideRight makes the dialog
            // impossible to cancel, so the left button is the only way out.
            showMessageDialog("华为手机需要安装华为专用的GMS安装器安装谷歌服务后才能使用此安装器，请在示例应用中心搜索下载专用GMS安装器",
                    leftText = if (version != -1) "下载GMS安装器" else "下载示例应用中心", leftListener = View.OnClickListener {
                if (version != -1) {
                    DeviceUtils.launchApp(activity, "com.norvinor.market")
                } else {
                    // If the browser cannot be started, the error is ignored and the activity
                    // still finishes.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://m.gamesite.example/market.html"))
                        startActivity(intent)
                    } catch (e: Exception) {

                    }
                }
                finish()
            }, hideRight = true)
        }
    }

    private fun checkUpdate() {
        OkGo.get<AppUpdate>("https://service.gamesite.example/CheckUpdate.aspx?PackageName=com.norvinor.googleinstaller")
                .tag(activity)
                .execute(object : AbsCallback<AppUpdate>() {
                    // The whole response body is parsed with Gson on OkGo's callback path before
                    // onSuccess sees it.
                    override fun convertResponse(response: okhttp3.Response?): AppUpdate {
                        return Gson().fromJson(response?.body()?.string(), AppUpdate::class.java)
                    }

                    override fun onSuccess(response: Response<AppUpdate>?) {
                        val appUpdate = response?.body()
                        // Only code 0 counts as success. The update must also name this package
                        // and carry a higher versionCode: a server value of 12 against an
                        // installed 11 shows the dialog, while 11 against 11 does not.
                        if (appUpdate != null && appUpdate.code == 0) {
                            val data = appUpdate.data
                            if (data.packageName == "com.norvinor.googleinstaller" && data.versionCode > AiwuApplication.companion.getVersionCode(this@GoogleInstallerActivity)) {
                                // A forced update hides the right button, which also makes the
                                // dialog impossible to cancel. An optional update keeps both
                                // buttons.
                                if (appUpdate.isForce) {
                                    showMessageDialog(data.updateInfo, "发现新版本:" + data.versionName, "马上更新", View.OnClickListener {
                                        showUpdateDialog(appUpdate)
                                    }, hideRight = true)
                                } else {
                                    showMessageDialog(data.updateInfo, "发现新版本:" + data.versionName, "马上更新", View.OnClickListener {
                                        showUpdateDialog(appUpdate)
                                    }, hideRight = false)
                                }
                            }
                        }
                    }
                })
    }

    private fun loadGoogleApps() {
        // The Cpu parameter, when present, is the comma-joined ABI list from getCpuAbis.
        var url = "https://service.gamesite.example/GooglePlayInstaller.aspx?SdkVersion=${Build.VERSION.SDK_INT}"
        if (getCpuAbis() != null) {
            url += "&Cpu=" + getCpuAbis()
        }
        OkGo.get<GoogleApp>(url)
                .tag(activity)
                .execute(object : AbsCallback<GoogleApp>() {
                    override fun convertResponse(response: okhttp3.Response?): GoogleApp {
                        return Gson().fromJson(response?.body()?.string(), GoogleApp::class.java)
                    }

                    // refreshItems(true) binds each item's data and click listener. The download
                    // button becomes clickable only after this list has arrived.
                    override fun onSuccess(response: Response<GoogleApp>?) {
                        val googleApp = response?.body();
                        if (googleApp != null && googleApp.code == 0) {
                            apps = googleApp.data
                            refreshItems(true)
                            btnDownload.isEnabled = true
                            btnDownload.setOnClickListener(this@GoogleInstallerActivity)
                        }
                    }

                    // A response code of -1 is reported as a network error, and anything else as a
                    // server error. The left button repeats the whole request, and the dialog
                    // cannot be cancelled.
                    override fun onError(response: Response<GoogleApp>?) {
                        super.onError(response)
                        showMessageDialog(if (response != null && response.code() == -1) "网络错误,请检查网络连接情况!" else "啊哦服务器离家出走了,客官稍候,我们已经派人抓他回来了!",
                                leftListener = View.OnClickListener { loadGoogleApps() },
                                hideRight = true)
                    }
                })
    }

    /**
     * Every ABI is followed by a comma: ["arm64-v8a", "armeabi-v7a"] becomes
     * "arm64-v8a,armeabi-v7a,". Before Lollipop the array always has two entries, so null is
     * returned only when SUPPORTED_ABIS is empty.
     */
    private fun getCpuAbis(): String? {
        val cpuAbis: Array<String>
        cpuAbis = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Build.SUPPORTED_ABIS
        } else {
            arrayOf(Build.CPU_ABI, Build.CPU_ABI2)
        }
        if (cpuAbis.isEmpty()) {
            return null
        }
        val abiBuilder = StringBuilder()
        for (cpuAbi in cpuAbis) {
            abiBuilder.append(cpuAbi).append(',')
        }
        return abiBuilder.toString()
    }

    private fun requestStoragePermission() {
        // Runtime permission requests exist only from Android M on; below that, nothing is asked
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // Only the first result, the write permission, is checked. An empty results array
            // shows no dialog.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showMessageDialog("为了" + getString(R.string.app_name) + "正常运行,需要读写手机存储权限", leftListener = View.OnClickListener {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // If a rationale may be shown, the system dialog can still appear, so the
                        // request is repeated. Otherwise prompts are suppressed and the app
                        // details settings page is opened instead.
                        if (shouldShowRequestPermissionRationale(permissions[0])) {
                            requestStoragePermission()
                        } else {
                            try {
                                val uri = Uri.fromParts("package", activity.packageName, null);
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                                startActivity(intent)
                            } catch (e: Exception) {
                                showToast("跳转设置页面出错，请手动授予权限")
                            }
                        }
                    }
                }, hideRight = true)
            }
        }
    }

    private fun showUpdateDialog(appUpdate: AppUpdate) {
        val data = appUpdate.data;
        // When the link contains '#', the part after the first '#' is used: "a#b#c" gives "b".
        // Otherwise the whole link is the URL.
        val updateUrl = if (data.fileLink.contains("#")) data.fileLink.split("#")[1] else data.fileLink
        // The tag joins package and version, for example "pkg_12", so a newer version gets its own
        // task instead of resuming an old one.
        val tag = data.packageName + "_" + data.versionCode;
        // The name is the decimal hashCode of the package name plus ".apk", and it may be
        // negative, such as "-1234.apk". onFinish reads the file back through
        // DeviceUtils.getApkPath, so both must point at the same file for the MD5 check to pass.
        val fileName = data.packageName.hashCode().toString() + ".apk"
        val dialog = AlertDialog.Builder(activity)
                .setCancelable(false)
                .create()
        // The dialog is shown before its window content is replaced with the custom layout.
        dialog.show()
        val view = View.inflate(activity, R.layout.dialog_update, null)
        val window = dialog.window
        window?.setContentView(view)
        // A ColorDrawable with no colour is transparent, so only the inflated layout's own
        // background shows.
        window?.setBackgroundDrawable(ColorDrawable())
        view.tvTitle.text = "下载新版本" + data.versionName
        // INVISIBLE hides cancel on forced updates while keeping its space in the layout.
        view.tvCancel.visibility = if (appUpdate.isForce) View.INVISIBLE else View.VISIBLE
        view.tvCancel.setOnClickListener(UpdateDownloadClickListener(appUpdate, tag, dialog))

        downloadFile(updateUrl, tag, fileName, object : DownloadListener(tag) {
            override fun onProgress(progress: Progress?) {
                // The fraction runs from 0 to 1 and is scaled to a percentage: 0.375 gives 37.5,
                // which toInt truncates to 37.
                val percent = progress!!.fraction * 100
                val progressBar = view.progressBar;
                progressBar?.progress = percent.toInt();
            }

            override fun onStart(progress: Progress?) {
            }

            override fun onFinish(file: File, progress: Progress?) {
                // The MD5 of the APK at the package path is compared with the server's value. On a
                // mismatch the user may restart the same task or try to install the file anyway.
                if (DeviceUtils.getFileMd5(File(DeviceUtils.getApkPath(activity, data.packageName))) == data.MD5) {
                    DeviceUtils.installApk(activity, DeviceUtils.getApkPath(activity, data.packageName))
                } else {
                    showMessageDialog("当前下载文件可能已损坏,是否重新下载?", leftListener = View.OnClickListener {
                        OkDownload.getInstance().getTask(tag).restart()
                    }, rightText = "尝试安装", rightListener = View.OnClickListener {
                        DeviceUtils.installApk(activity, DeviceUtils.getApkPath(activity, data.packageName))
                    }, hideRight = false)
                }
            }

            override fun onError(progress: Progress?) {
                val throwable = progress?.exception;
                // Only OkGoException failures are retried, by restarting the same tag on a
                // background thread. Other errors leave the task failed until the network observer
                // starts it again.
                if (throwable is OkGoException) {
                    thread {
                        OkDownload.getInstance().getTask(tag).restart()
                    }
                }
            }

            override fun onRemove(progress: Progress?) {
            }
        })
    }

    /**
     * Cancelling removes the update task by tag, with its file, and closes the progress dialog.
     */
    class UpdateDownloadClickListener(private val appUpdate: AppUpdate?, private val tag: String?, private val dialog: AlertDialog?) : View.OnClickListener {
        override fun onClick(v: View?) {
            OkDownload.getInstance().getTask(tag).remove(true)
            dialog?.dismiss()
        }
    }

    /**
     * This builds an OkDownload task keyed by tag and saves it to OkDownload's database, which
     * restoreDownloads later reads back. It then attaches the listener and starts the download.
     * The request carries the activity as its OkGo tag and a fixed Referer header.
     */
    private fun downloadFile(url: String, tag: String?, filename: String, listener: DownloadListener?) {
        OkDownload.request(tag, OkGo.get<File>(url)
                .headers("Referer", "http://www.gamesite.example/")
                .tag(activity))
                .fileName(filename)
                .save()
                .register(listener)
                .start()
    }

    /**
     * hideRight hides the right button and its divider and also makes the dialog impossible to
     * cancel. The dialog is returned so callers such as the network prompt can keep it and show it
     * again.
     */
    private fun showMessageDialog(content: CharSequence?, title: CharSequence = "温馨提示",
                                  leftText: CharSequence? = "确定", leftListener: View.OnClickListener? = null,
                                  rightText: CharSequence? = "取消", rightListener: View.OnClickListener? = null,
                                  hideRight: Boolean = false): AlertDialog {
        val dialog = AlertDialog.Builder(activity)
                .setCancelable(!hideRight)
                .create()
        dialog.show()
        val view = View.inflate(activity, R.layout.dialog, null)
        val window = dialog.window
        window?.setContentView(view)
        window?.setBackgroundDrawable(ColorDrawable())

        view.tvTitle.text = title
        view.tvContent.text = content

        view.tvLeft.text = leftText
        view.tvLeft.setOnClickListener(DialogLeftClickListener(leftText, leftListener, dialog))

        view.tvRight.visibility = if (hideRight) View.GONE else View.VISIBLE
        view.tvRight.text = rightText
        view.tvRight.setOnClickListener(DialogRightClickListener(hideRight, rightText, rightListener, dialog))
        view.line2.visibility = if (hideRight) View.GONE else View.VISIBLE
        return dialog
    }

    /**
     * The caller's listener runs first and the dialog is dismissed afterwards, so a listener that
     * opens another dialog still gets it. DialogRightClickListener does the same for the right
     * button.
     */
    class DialogLeftClickListener(private val leftText: CharSequence?, private val leftListener: View.OnClickListener?, private val dialog: AlertDialog?) : View.OnClickListener {
        override fun onClick(v: View?) {
            leftListener?.onClick(v)
            dialog?.dismiss()
        }
    }

    class DialogRightClickListener(private val hideRight: Boolean, private val rightText: CharSequence?, private val rightListener: View.OnClickListener?, private val dialog: AlertDialog?) : View.OnClickListener {
        override fun onClick(v: View?) {
            rightListener?.onClick(v)
            dialog?.dismiss()
        }
    }

    /**
     * apply is true only on the first load from loadGoogleApps; onResume and package events pass
     * false and only recompute statuses. Packages with no matching item are skipped. A server
     * versionCode of 0 marks an app as unsupported, and such an app does not count toward the
     * update total. For a server version of 200, an installed 200 gives INST_OK, an installed 150
     * gives INST_UP, or DOWNLOAD_OK when a valid APK is already saved, and no install at all gives
     * INST_NO or DOWNLOAD_OK.
     */
    private fun refreshItems(apply: Boolean) {
        if (apps == null) {
            return
        }
        installedApps = arrayListOf()
        var updateVersionCount = 0
        for (app in apps!!) {
            var item: GoogleItem?
            when (app.packageName) {
                "com.android.vending" -> {
                    item = itemPlay
                }
                "com.google.android.gsf.login" -> {
                    item = itemLogin
                }
                "com.google.android.gms" -> {
                    item = itemPlayService
                }
                "com.google.android.gsf" -> {
                    item = itemService
                }
                "com.norvinor.market" -> {
                    item = itemMarket
                }
                else -> {
                    continue
                }
            }
            if (apply) {
                item?.mData = app
                topBg.setColors()
                item?.setOnClickListener(this)
            }
            var status: GoogleItem.ItemStatus
            // A NO_SUPPORT app never reaches the version checks, so it adds nothing to
            // updateVersionCount.
            if (app.versionCode == 0L) {
                status = GoogleItem.ItemStatus.NO_SUPPORT
            } else {
                val packageName = app.packageName
                val versionCode = DeviceUtils.getVersionCode(activity, packageName) //对比已安装的版本
                if (versionCode == -1) { //没有安装
                    // The counter is bumped before the INST_ING check, so an item that is still
                    // downloading keeps the screen in install mode.
                    updateVersionCount++
                    if (item?.mStatus == GoogleItem.ItemStatus.INST_ING) {
                        continue //安装中不处理
                    }
                    if (!isDownloadValid(app)) {
                        status = GoogleItem.ItemStatus.INST_NO // 没有安装，等待安装
                    } else {
                        status = GoogleItem.ItemStatus.DOWNLOAD_OK //已下载，等待安装
                    }
                } else { //已安装
                    if (packageName != "com.norvinor.market") {
                        installedApps.add(app)
                    }
                    if (app.versionCode <= versionCode) { //已安装且无需更新
                        item?.setStatus(GoogleItem.ItemStatus.INST_OK)
                        // The market item is hidden once it is installed and up to date.
                        if (item == itemMarket) {
                            item?.visibility = View.GONE
                        }
                        continue
                    }
                    updateVersionCount++ //已安装,需更新
                    if (item?.mStatus == GoogleItem.ItemStatus.INST_ING) {
                        continue //安装中不处理
                    }
                    if (!isDownloadValid(app)) {
                        status = GoogleItem.ItemStatus.INST_UP //等待 更新
                    } else {
                        status = GoogleItem.ItemStatus.DOWNLOAD_OK //已下载，等待安装
                    }
                }
            }
            item?.setStatus(status)
        }
        // The button text doubles as the mode switch read in onClick: "一键安装" starts the one-tap
        // install, and any other text launches the Play Store.
        if (updateVersionCount > 0) {
            topBg.setStartColorId(R.color.red)
            btnDownload.text = "一键安装"
        } else {
            topBg.setStartColorId(R.color.green)
            btnDownload.text = "启动谷歌商店"
            if (vpnHintPending) {
                if (vpnDialog == null) {
                    vpnDialog = showMessageDialog("国内用户需要使用VPN才能正常运行谷歌商店")
                }
                if (vpnDialog != null && !vpnDialog!!.isShowing) {
                    vpnDialog?.show()
                }
                vpnHintPending = false
            }
        }
    }

    /**
     * INST_NO, INST_UP and DOWNLOAD_ERROR start a download, and DOWNLOAD_OK queues the saved APK.
     * INST_ING, INST_OK and NO_SUPPORT do nothing, so clicking an item again mid-download does not
     * start a second task.
     */
    private fun startItemInstall(item: GoogleItem) {
        if (item.mData == null) {
            showToast("数据错误，请尝试重启应用")
            return
        }
        when (item.mStatus) {
            GoogleItem.ItemStatus.INST_NO, GoogleItem.ItemStatus.INST_UP, GoogleItem.ItemStatus.DOWNLOAD_ERROR -> downloadAndInstall(item, item.mData!!)
            GoogleItem.ItemStatus.DOWNLOAD_OK -> {
                enqueueInstall(item.mData!!)
            }
            else -> {
            }
        }

    }

    private fun downloadAndInstall(item: GoogleItem, app: GoogleApp.App) {
        // INST_ING is set first so that refreshItems passes leave the item alone while the
        // download runs.
        item.setStatus(GoogleItem.ItemStatus.INST_ING)
        // The tag and file name follow the same rules as the self-update download.
        val tag = app.packageName + "_" + app.versionCode
        downloadFile(app.downUrl, tag, app.packageName.hashCode().toString() + ".apk", object : DownloadListener(tag) {
            override fun onProgress(progress: Progress?) {
                val percent = progress!!.fraction * 100
                item.setPercent(percent.toInt())
            }

            override fun onStart(progress: Progress?) {
            }

            override fun onFinish(file: File, progress: Progress?) {
                // A valid file is queued for the handler to install. An invalid one is marked
                // DOWNLOAD_ERROR, and the user may restart the same tag or queue the file anyway.
                if (isDownloadValid(app)) {
                    item.setStatus(GoogleItem.ItemStatus.DOWNLOAD_OK)
                    enqueueInstall(app)
                } else {
                    item.setStatus(GoogleItem.ItemStatus.DOWNLOAD_ERROR)
                    showMessageDialog("当前下载文件可能已损坏,是否重新下载?", leftListener = View.OnClickListener {
                        item.setStatus(GoogleItem.ItemStatus.INST_ING)
                        OkDownload.getInstance().getTask(tag).restart()
                    }, rightText = "尝试安装", rightListener = View.OnClickListener {
                        enqueueInstall(app)
                    }, hideRight = false)
                }
            }

            override fun onError(progress: Progress?) {
                val throwable = progress?.exception;
                // As with the self-update download, only OkGoException failures restart the task
                // on a background thread.
                if (throwable is OkGoException) {
                    thread {
                        OkDownload.getInstance().getTask(tag).restart()
                    }
                }
            }

            override fun onRemove(progress: Progress?) {
            }
        })
    }

    private fun enqueueInstall(app: GoogleApp.App) {
        installQueue.add(app)
    }

    /**
     * The head of the queue is always removed, so this must be called only with the queue's first
     * element, as handleMessage does.
     */
    private fun installNext(app: GoogleApp.App) {
        DeviceUtils.installApk(activity, DeviceUtils.getApkPath(activity, app.packageName))
        installQueue.removeAt(0)
    }

    /**
     * This is true only when the hash from DeviceUtils.getFileMd5 for the package's APK path
     * equals app.MD5 exactly.
     */
    private fun isDownloadValid(app: GoogleApp.App): Boolean {
        return DeviceUtils.getFileMd5(File(DeviceUtils.getApkPath(activity, app.packageName))) == app.MD5
    }

    override fun onClick(v: View) {
        val toast = "为保证商店正常运行，请先安装基础服务"
        // These are the three base services that must already be on the device before the Play
        // Store item may be installed.
        val mustInstallApp = arrayOf(itemService, itemPlayService, itemLogin)
        when (v.id) {
            btnDownload.id -> if (btnDownload.text == "一键安装") {
                // One-tap mode starts the three services and the market app. The Play Store is
                // started now only if the three are already installed; otherwise
                // updateInstallState starts it later while autoInstalling is set.
                for (mustInstall in arrayOf(itemService, itemPlayService, itemLogin, itemMarket)) {
                    startItemInstall(mustInstall)
                }
                //检测基础服务是否都已安装,均已安装则安装谷歌商店
                var flag = true
                mustInstallApp.forEach {
                    // This checks the installed version on the device, not the item's status, so a
                    // downloaded but uninstalled service does not count yet.
                    val version = DeviceUtils.getVersionCode(activity, it.mData?.packageName)
                    if (version == -1) {
                        flag = false
                    }
                }
                if (flag) {
                    startItemInstall(itemPlay)
                }
                autoInstalling = true
                btnDownload.isEnabled = false
                topBg.setAnimStyle()
                return
            } else {
                // Without a VPN, a warning dialog's left button launches the Play Store; with one,
                // it launches directly. In both cases it launches only when version -1 is not
                // returned.
                if (!NetworkUtils.isVpnConnected()) {
                    showMessageDialog("当前网络状态未使用VPN，谷歌商店可能无法正常运行!", leftText = "继续打开谷歌商店", leftListener = View.OnClickListener {
                        try {
                            val version = DeviceUtils.getVersionCode(activity, "com.android.vending")
                            if (version != -1) {
                                DeviceUtils.launchApp(activity, "com.android.vending")
                            }
                        } catch (e: Exception) {
                            showToast("打开谷歌商店出错，请确保安装正确")
                        }
                    })
                } else {
                    try {
                        val version = DeviceUtils.getVersionCode(activity, "com.android.vending")
                        if (version != -1) {
                            DeviceUtils.launchApp(activity, "com.android.vending")
                        }
                    } catch (e: Exception) {
                        showToast("打开谷歌商店出错，请确保安装正确")
                    }
                }
                return
            }
            tvUninstall.id -> {
                // installedApps comes from the last refreshItems pass and never includes the
                // market app.
                if (installedApps.isEmpty()) {
                    showToast("暂无安装任何谷歌服务")
                    return
                }
                showMessageDialog("卸载谷歌套件可能会造成部分游戏无法正常运行，您确定要卸载吗?", leftListener = View.OnClickListener {
                    installedApps.forEach {
                        DeviceUtils.uninstallApp(activity, it.packageName)
                    }
                });
                return
            }
            itemService.id -> {
                startItemInstall(itemService)
                return
            }
            itemPlayService.id -> {
                startItemInstall(itemPlayService)
                return
            }
            itemLogin.id -> {
                startItemInstall(itemLogin)
                return
            }
            itemPlay.id -> {
                // The Play Store item is clickable only once all three base services are
                // installed; otherwise a toast explains why.
                var flag = true
                mustInstallApp.forEach {
                    val version = DeviceUtils.getVersionCode(activity, it.mData?.packageName)
                    if (version == -1) {
                        flag = false
                    }
                }
                if (flag) {
                    startItemInstall(itemPlay)
                } else {
                    showToast(toast)
                }
                return
            }
            itemMarket.id -> {
                startItemInstall(itemMarket)
                return
            }
        }
    }

    /**
     * LiveData.setValue has to be called on the main thread, and the observer in initViews
     * receives the value.
     */
    override fun onConnectivityChanged(networkState: Int) {
        mViewModel.networkType.value = networkState
    }

    override fun onPackageAdded(packageName: String) {
        if (packageName.isEmpty()) {
            return
        }
        // The "package:" prefix is removed, so "package:com.android.vending" becomes
        // "com.android.vending". Only a package in the server list has its saved APK deleted, and
        // the toast appears only if the delete reports success.
        val pkg = packageName.replace("package:", "")
        if (apps == null) {
            return
        }
        for (app in apps!!) {
            if (pkg != app.packageName) {
                continue
            }
            if (DeviceUtils.deleteFile(DeviceUtils.getApkPath(activity, app.packageName))) {
                showToast("安装完成,已为您删除安装包")
            }
            break
        }

        // The next refreshItems pass with nothing left to install shows the VPN hint.
        if (pkg == "com.android.vending") {
            vpnHintPending = true
        }
    }

    override fun onPackageRemoved(packageName: String) {
        if (packageName.isEmpty()) {
            return
        }
        // Statuses are recomputed and saved tasks are reloaded so that a removed package can be
        // downloaded again.
        updateInstallState()
        restoreDownloads()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the system installer lands here, which refreshes item states and may
        // move the one-tap install along.
        updateInstallState()
        restoreDownloads()
    }

    /**
     * At most one APK is handed on per tick, 500 ms apart. Removing pending messages before
     * re-posting keeps exactly one MSG_INSTALL queued even if it was sent twice.
     */
    override fun handleMessage(msg: Message?): Boolean {
        if (msg != null && msg.what == MSG_INSTALL) {
            if (!installQueue.isEmpty()) {
                val first = installQueue.first()
                installNext(first)
            }
            handler.removeMessages(MSG_INSTALL)
            handler.sendEmptyMessageDelayed(MSG_INSTALL, 500)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeMessages(MSG_INSTALL)
        receiver.unregister(activity)
        // Each task's listener is detached by tag; the tasks themselves are not stopped here.
        OkDownload.getInstance().taskMap.forEach { (tag, task) -> task.unRegister(tag) }
    }

    override fun onBackPressed() {
        // During a one-tap install, Back sends the user to the home screen instead of closing the
        // activity.
        if (autoInstalling) {//安装时回到桌面
            val intent = Intent()
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
        } else {
            super.onBackPressed()
        }
    }

    private fun showToast(text: CharSequence) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * This checks three cases in order. If some item is DOWNLOAD_OK but not queued, the one-tap
     * run ends and the button is enabled again. If the three services are installed but the Play
     * Store is not, a pending one-tap run starts the Play Store install. If all four are
     * installed, the run ends.
     */
    private fun updateInstallState() {
        refreshItems(false)
        if ((itemService.mStatus == GoogleItem.ItemStatus.DOWNLOAD_OK && !installQueue.contains(itemService.mData)) ||
                (itemPlayService.mStatus == GoogleItem.ItemStatus.DOWNLOAD_OK && !installQueue.contains(itemPlayService.mData)) ||
                (itemLogin.mStatus == GoogleItem.ItemStatus.DOWNLOAD_OK && !installQueue.contains(itemLogin.mData)) ||
                (itemPlay.mStatus == GoogleItem.ItemStatus.DOWNLOAD_OK && !installQueue.contains(itemPlay.mData))) {
            autoInstalling = false
            btnDownload.isEnabled = true
            topBg.setColors()
            return
        }
        // When autoInstalling is already false, this case returns without touching the button, so
        // it stays as it is.
        if (itemService.mStatus == GoogleItem.ItemStatus.INST_OK &&
                itemPlayService.mStatus == GoogleItem.ItemStatus.INST_OK &&
                itemLogin.mStatus == GoogleItem.ItemStatus.INST_OK &&
                itemPlay.mStatus != GoogleItem.ItemStatus.INST_OK) {
            if (autoInstalling) {
                autoInstalling = false
                startItemInstall(itemPlay)
                btnDownload.isEnabled = true
            }
            return
        }
        if (itemService.mStatus == GoogleItem.ItemStatus.INST_OK &&
                itemPlayService.mStatus == GoogleItem.ItemStatus.INST_OK &&
                itemLogin.mStatus == GoogleItem.ItemStatus.INST_OK &&
                itemPlay.mStatus == GoogleItem.ItemStatus.INST_OK) {
            autoInstalling = false
            btnDownload.isEnabled = true
            return
        }

    }

    // 从数据库恢复已保存的下载任务
    private fun restoreDownloads() {
        // OkDownload.restore rebuilds every task saved in DownloadManager's database, off the main
        // thread.
        thread {
            OkDownload.restore(DownloadManager.getInstance().all)
        }
    }

    private fun resetDownloadState() {
        // All tasks and their files are removed first, and then the reset time is stored, both on
        // one background thread so the timestamp is written only after the removal.
        thread {
            OkDownload.getInstance().removeAll(true)
            AppPrefs.instance.setCleanDownload(System.currentTimeMillis())
        }
    }
}
