/*
 * Supplies the release notes for the current app version: a fixed version string and version code,
 * plus bullet items. The items are chosen by AppLanguage.english each time they are read.
 */
package app.valmeto.mobile

object CurrentReleaseNotes {
    const val version = "2.5.6"
    const val versionCode = 88L
    /**
     * A custom getter, so the language check runs and a fresh list is built on every access. The
     * English and Chinese lists both hold five items in the same order.
     */
    val items: List<String>
        get() = if (AppLanguage.english) listOf(
            "File recognition previews now appear when background processing finishes while you stay in the app. There is no need to switch apps to refresh the result.",
            "Long-running schedule requests pause automatic polling after 15 minutes; the original request remains available in task history.",
            "Course widgets show the next class before it starts and keep the current class visible until it ends.",
            "New notebook questions prioritize your notes and may search the web to fill public knowledge gaps. Historical retries keep their original search preference.",
            "Existing recordings, notebooks, folders and conversations are preserved."
        ) else listOf(
            "文件识别后台完成后，停留在应用内也会立即显示预览，无须切换应用或重新进入页面刷新结果。",
            "日程任务长时间未结束时，15 分钟后暂停自动查询；原请求保留在任务历史，可继续查询，不会重复添加日程。",
            "课程小组件在上课前显示下一节，上课期间持续显示本节课，结束后再切换。",
            "新建笔记本问答优先参考笔记，资料不足时按需联网补充公开知识；旧问题重试保留原联网设置。",
            "既有录音、笔记本、文件夹和对话记录保持保留。"
        )
}
