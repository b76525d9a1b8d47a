package com.bridador.tv


// بازامتحان فهرست بخش‌های اضافی همان عنوان.
internal class DownloadExtrasRetry(
    private val activity: MainActivity,
    private val title: OfflineTitle,
) : Function0<Unit>
{
    /**
     * Retry lists the extras of the same captured title again.
     */
    override fun invoke() { activity.downloadExtras(title) }
}
