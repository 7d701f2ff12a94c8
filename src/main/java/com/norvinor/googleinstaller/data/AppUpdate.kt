/*
 * A Gson-mapped update response holding a result code, two flags and one app record. Fields
 * without @SerializedName are matched by their own Kotlin name.
 */
package com.norvinor.googleinstaller.data

import com.google.gson.annotations.SerializedName

data class AppUpdate(
    @SerializedName("Code") var code: Int,
    var isDubug: Boolean ,
    var isForce: Boolean ,
    @SerializedName("Data") var data: App
){
    /**
     * One app's identity, display data, download link, size, version and checksum, nested under
     * the "Data" key.
     */
    class App(
        var AppId: Long ,
        var GameId: Long ,
        var Title: String ,
        var Icon: String ,
        var FileSize: Long ,
        @SerializedName("PackageName") var packageName: String ,
        @SerializedName("FileLink") var fileLink: String ,
        @SerializedName("UpdateInfo") var updateInfo: String ,
        @SerializedName("VersionCode") var versionCode: Long ,
        @SerializedName("VersionName") var versionName: String ,
        var MD5: String
    )
}
