package com.norvinor.googleinstaller.data

data class GoogleApp(
    var Code : Int,
    var Data: List<App>
){
    /**
     * A data class, so entries in Data compare and hash field by field.
     */
    data class App(
        var PackageName : String ,
        var VersionCode: Long,
        var DownUrl: String ,
        var FileSize: Long ,
        var MD5: String
    )
}
