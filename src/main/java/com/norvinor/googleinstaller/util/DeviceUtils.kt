/*
 * Static device helpers for managing packages: they detect the vendor ROM from build properties,
 * build the local APK download path, hash and size downloaded files, and start the system
 * installer, the uninstaller or an app's launcher activity. getApkPath builds on getDownloadDir,
 * so asking for an APK path also creates the download directory. Several methods catch their own
 * exceptions and return a fallback such as an empty string, -1 or false instead of throwing.
 */
package com.norvinor.googleinstaller.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider
import android.text.TextUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.DecimalFormat
import java.util.Properties

class DeviceUtils {
    companion object {
        //获取系统属性字符串
        private fun getSystemProperty(key: String, defaultValue: String): String {
            // Reads a hidden platform property by reflection; the static get ignores the class
            // passed as receiver, and any failure, such as the class or method being unavailable,
            // yields defaultValue.
            try {
                val clz = Class.forName("android.os.SystemProperties")
                val method = clz.getMethod("get", String::class.java, String::class.java)
                return method.invoke(clz, key, defaultValue) as String
            } catch (e: Exception) {

            }
            return defaultValue
        }

        //外部存储是否可用(可读可写)
        private fun isExternalStorageMounted(): Boolean {
            return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        }

        //系统版本号
        private fun getDisplayId(): String {
            return getSystemProperty("ro.build.display.id", "")
        }

        /**
         * Returns sys_miui, sys_emui or sys_flyme when that ROM's marker properties are found,
         * checked in that order so the first match wins, and an empty string otherwise.
         */
        fun getRomType(): String {
            val romType = ""
            // Up to Android 7.1 the properties are loaded straight from build.prop under the
            // system root directory; newer versions query them through getSystemProperty instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                //7.1
                try {
                    val properties = Properties()
                    FileInputStream(File(Environment.getRootDirectory(), "build.prop")).use { properties.load(it) }
                    return when {
                        // Here a key counts as present even with an empty value, whereas the newer
                        // branch treats an empty value as missing.
                        properties.getProperty("ro.miui.ui.version.code", null) != null
                                || properties.getProperty("ro.miui.ui.version.name", null) != null
                                || properties.getProperty("ro.miui.internal.storage", null) != null -> {
                            "sys_miui"
                        }
                        properties.getProperty("ro.build.hw_emui_api_level", null) != null
                                || properties.getProperty("ro.build.version.emui", null) != null
                                || properties.getProperty("ro.confg.hw_systemversion", null) != null -> {
                            "sys_emui"
                        }
                        else -> {
                            // Flyme is detected from the display build id instead, matched
                            // case-insensitively, so an id containing FLYME also gives sys_flyme.
                            if (getDisplayId().lowercase().contains("flyme")) {
                                "sys_flyme"
                            } else {
                                ""
                            }
                        }
                    }.lowercase()
                } catch (e: IOException) {
                    // Read failures are printed and other throwables are dropped; both fall
                    // through to the final return.
                    e.printStackTrace()
                } catch (e: Throwable) {

                }
            } else {
                return if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.code", "")) ||
                    !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name", "")) ||
                    !TextUtils.isEmpty(getSystemProperty("ro.miui.internal.storage", ""))
                ) {
                    "sys_miui"
                } else if (!TextUtils.isEmpty(getSystemProperty("ro.build.hw_emui_api_level", "")) ||
                    !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui", "")) ||
                    !TextUtils.isEmpty(getSystemProperty("ro.confg.hw_systemversion", ""))
                ) {
                    "sys_emui"
                } else {
                    if (getDisplayId().lowercase().contains("flyme")) {
                        "sys_flyme"
                    } else {
                        ""
                    }
                }.lowercase()
            }
            // Only reached when the pre-7.1 branch threw, so this always returns an empty string.
            return romType.lowercase()
        }

        fun getDownloadDir(mContext: Context): String {
            // Falls back to the app cache directory when external storage is not mounted
            // read-write; for package a.b the result is <root>/Android/data/a.b/apk.
            var parentPath: File =
                if (isExternalStorageMounted()) Environment.getExternalStorageDirectory() else mContext.cacheDir
            val path = "${parentPath.path}/Android/data/${mContext.packageName}/apk"
            File(path).mkdirs()
            return path
        }

        fun getVersionCode(mContext: Context, packageName: String?): Int {
            if (packageName.isNullOrEmpty()) return -1
            try {
                val packManager = mContext.packageManager
                // Any lookup failure, such as a package that is not found, yields -1, so callers
                // read -1 as not installed.
                val packInfo = packManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
                return packInfo.versionCode
            } catch (e: Exception) {
            }
            return -1
        }

        fun getFileMd5(file: File?): String {
            if (file == null || !file.isFile || !file.exists()) return ""
            val digest = MessageDigest.getInstance("MD5")
            val sb = StringBuilder()
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(file)
                val buf = ByteArray(8192)
                var len: Int
                // Streams the file in 8192-byte chunks so large APKs are hashed without loading
                // them whole.
                while (fis.read(buf).also { len = it } != -1) {
                    digest.update(buf, 0, len)
                }
                val bs = digest.digest()
                bs.forEach { b ->
                    var tmpStr = Integer.toHexString(0xFF and b.toInt())
                    if (tmpStr.length == 1) {
                        tmpStr = "0$tmpStr"
                    }
                    sb.append(tmpStr)
                }
            } catch (e: Exception) {
                // If reading fails the digest is never appended, so the result is an empty string,
                // the same as for a missing file.
                e.printStackTrace()
            } finally {
                fis?.close()
            }
            return sb.toString().uppercase()
        }

        fun deleteFile(path: String): Boolean {
            val file = File(path)
            // Directories and missing paths return false without any delete attempt.
            return if (file.isFile) file.delete() else false
        }

        fun launchApp(mContext: Context, packageName: String) {
            val intent = mContext.packageManager.getLaunchIntentForPackage(packageName)
            // Does nothing when the package has no launcher activity or is not installed.
            intent?.apply { mContext.startActivity(this) }
        }

        fun formatFileSize(size: Long): String {
            // Converts bytes to mebibytes and switches to GB from 1000 upward, e.g. 1572864 bytes
            // gives 1.5MB and 2147483648 bytes gives 2GB, with at most one decimal shown.
            val value = size.toDouble() / 1024.0 / 1024
            val formatDecimal = DecimalFormat("#.#")
            return if (value < 1000) {
                "${formatDecimal.format(value)}MB"
            } else {
                "${formatDecimal.format(value / 1024.0)}GB"
            }
        }

        fun isGmsCoreUninstalled(mContext: Context): Boolean {
            return try {
                // The static method is invoked with a null receiver; if it is absent or fails, the
                // result is whether the com.google.android.gms package has no readable version
                // code.
                val clazz = Class.forName("com.huawei.android.app.PackageManagerEx")
                val method = clazz.getMethod("checkGmsCoreUninstalled")
                method.invoke(null) as Boolean
            } catch (e: Exception) {
                e.printStackTrace()
                getVersionCode(mContext, "com.google.android.gms") == -1
            }
        }

        fun getApkPath(mContext: Context, packageName: String): String {
            // Names the file after the package name's hash code, which may be negative, giving a
            // name such as -123.apk.
            return "${getDownloadDir(mContext)}/${packageName.hashCode()}.apk"
        }

        fun installApk(context: Context, filePath: String): Boolean {
            val intent = Intent(Intent.ACTION_VIEW)
            if (filePath.isNotEmpty()) {
                val file = File(filePath)
                // Only an existing, non-empty regular file is handed to the installer; otherwise
                // false is returned and no activity is started.
                if (file.exists() && file.isFile && file.length() > 0) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From Android 7.0 a content URI is used in place of a file URI; this
                        // authority must match a FileProvider declared for the app, and the file
                        // must lie in its configured paths.
                        val authority = "com.norvinor.googleinstaller.provider"
                        FileProvider.getUriForFile(context, authority, file).apply {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }
                    } else {
                        Uri.parse("file://${filePath}")
                    }
                    intent.setDataAndType(
                        uri,
                        "application/vnd.android.package-archive"
                    )
                    context.startActivity(intent)
                    // True means the installer screen was requested, not that installation
                    // succeeded.
                    return true
                }
            }
            return false
        }

        fun uninstallApp(context: Context, packageName: String?): Boolean {
            if (packageName.isNullOrEmpty()) return false
            val intent = Intent(Intent.ACTION_DELETE).apply {
                data = Uri.parse("package:${packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // True likewise only means the system uninstall prompt was started.
            context.startActivity(intent)
            return true
        }
    }
}
