package com.norvinor.googleinstaller.data

/**
 * App below is not a data class, so AppUpdate equality compares Data by reference.
 */
data class AppUpdate(
    var Code: Int,
    var isDubug: Boolean ,
    var isForce: Boolean ,
    var Data: App
){
    class App(
        var AppId: Long ,
        var GameId: Long ,
        var Title: String ,
        var Icon: String ,
        var FileSize: Long ,
        var PackageName: String ,
        var FileLink: String ,
        var UpdateInfo: String ,
        var VersionCode: Long ,
        var VersionName: String ,
        var MD5: String
    )
}
