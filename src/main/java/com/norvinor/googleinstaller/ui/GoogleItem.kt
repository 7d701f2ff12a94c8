/*
 * A list row that inflates its own layout and takes the app name from an XML attribute. Assigning
 * mData refreshes the size text. setStatus maps each ItemStatus to a label, colour and icon, and
 * ignores a status equal to the current one. setPercent forces mStatus to INST_ING and shows the
 * percentage without touching the icon. Because of that, a later setStatus(INST_ING) returns
 * early, so it neither sets the processing icon nor starts its animation.
 */
package com.norvinor.googleinstaller.ui

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.norvinor.googleinstaller.R
import com.norvinor.googleinstaller.data.GoogleApp
import com.norvinor.googleinstaller.util.DeviceUtils

/**
 * 谷歌应用列表Item
 */
class GoogleItem : RelativeLayout {
    var mStatus: ItemStatus = ItemStatus.INIT
    /**
     * The setter formats FileSize into the size label, and null data shows a size of 0.
     */
    var mData: GoogleApp.App? = null
        set(value) {
            field = value
            mAppSize.text = DeviceUtils.formatFileSize(mData?.FileSize ?: 0L)
        }
    /**
     * These lazy lookups only resolve after item_google has been inflated into this view in
     * applyAttributes; read earlier, the cast of a null result throws.
     */
    private val mAppName: TextView by lazy { findViewById(R.id.tvAppName) as TextView }
    private val mAppSize: TextView by lazy { findViewById(R.id.tvSize) as TextView }
    private val mTvStatus: TextView by lazy { findViewById(R.id.tvAppStatus) as TextView }
    private val mIvStatus: ImageView by lazy { findViewById(R.id.ivAppStatus) as ImageView }
    /**
     * INIT has no branch in setStatus, so switching to it leaves the row's text and icon
     * unchanged.
     */
    enum class ItemStatus {
        INIT,
        DOWNLOAD_ERROR,//可能损坏
        NO_SUPPORT,//不支持
        INST_NO,//未安装
        INST_ING,//安装中
        DOWNLOAD_OK,// 已下载
        INST_OK,//已安装
        INST_UP//有更新
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Both shorter constructors delegate here with a null AttributeSet and a 0 style.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        // Inflating with this as root attaches the layout's views as children, which the lazy view
        // fields depend on.
        LayoutInflater.from(context).inflate(R.layout.item_google, this)
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.GoogleItem)
            mAppName.text = typedArray.getString(R.styleable.GoogleItem_gi_app_name)
            // The TypedArray is recycled once the single attribute has been read.
            typedArray.recycle()
        }
    }

    /**
     * Each call overwrites the status text, e.g. 42 shows "42%" in green; the icon stays whatever
     * the last setStatus set.
     */
    fun setPercent(percent: Int) {
        if (mStatus != ItemStatus.INST_ING) {
            mStatus = ItemStatus.INST_ING
        }
        mTvStatus.text = "$percent%"
        mTvStatus.setTextColor(resources.getColor(R.color.green))
    }

    fun setStatus(status: ItemStatus) {
        // The early return keeps repeated calls from reapplying resources and restarting the
        // INST_ING animation.
        if (mStatus == status)
            return
        mStatus = status
        when (mStatus) {
            ItemStatus.NO_SUPPORT -> {
                mTvStatus.text = "不支持"
                mTvStatus.setTextColor(resources.getColor(R.color.red))
                mIvStatus.setBackgroundResource(R.mipmap.ic_warning)
            }
            ItemStatus.DOWNLOAD_ERROR -> {
                mTvStatus.text = "可能损坏"
                mTvStatus.setTextColor(resources.getColor(R.color.red))
                mIvStatus.setBackgroundResource(R.mipmap.ic_warning)
            }
            ItemStatus.INST_NO -> {
                mTvStatus.text = "未安装"
                mTvStatus.setTextColor(resources.getColor(R.color.red))
                mIvStatus.setBackgroundResource(R.mipmap.ic_warning)
            }
            ItemStatus.INST_ING -> {
                mTvStatus.text = "安装中"
                mTvStatus.setTextColor(resources.getColor(R.color.green))
                // The processing drawable must be an AnimationDrawable; the cast and start act on
                // the background just set.
                mIvStatus.setBackgroundResource(R.drawable.google_item_status_processing)
                (mIvStatus.background as AnimationDrawable).start()
            }
            ItemStatus.INST_OK -> {
                mTvStatus.text = "已安装"
                mTvStatus.setTextColor(resources.getColor(R.color.green))
                mIvStatus.setBackgroundResource(R.mipmap.ic_ok)
            }
            ItemStatus.INST_UP -> {
                mTvStatus.text = "有更新"
                mTvStatus.setTextColor(resources.getColor(R.color.colorPrimary))
                mIvStatus.setBackgroundResource(R.mipmap.ic_update)
            }
            ItemStatus.DOWNLOAD_OK -> {
                // The underline span covers the whole label, from index 0 to its length.
                val spanText = SpannableString("已下载")
                spanText.setSpan(UnderlineSpan(), 0, spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                mTvStatus.text = spanText
                mTvStatus.setTextColor(resources.getColor(R.color.green))
                mIvStatus.setBackgroundResource(R.mipmap.ic_ok)
            }
            else -> {
            }
        }
    }

}
