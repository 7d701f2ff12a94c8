/*
 * A Gson-mapped list response: a result code plus one record per app with its package name,
 * version code, download URL, size and checksum.
 */
package com.norvinor.googleinstaller.data

import com.google.gson.annotations.SerializedName

data class GoogleApp(
    @SerializedName("Code") var code: Int,
    @SerializedName("Data") var data: List<App>
){
    data class App(
        @SerializedName("PackageName") var packageName: String ,
        @SerializedName("VersionCode") var versionCode: Long,
        @SerializedName("DownUrl") var downUrl: String ,
        var FileSize: Long ,
        var MD5: String
    )
}
