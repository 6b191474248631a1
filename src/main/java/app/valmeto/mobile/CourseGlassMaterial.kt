/*
 * Holds constant tuning values for the course glass look; names ending in Dp are sizes in dp.
 */
package app.valmeto.mobile

// 课程模块毛玻璃液体材质参数。
object CourseGlassMaterial {
    const val blurDp = 8f
    const val refractionHeightDp = 18f
    const val refractionAmountDp = 26f
    const val tintAlpha = 0.42f
    const val cornerDp = 10f

    // 背景采集上限。
    const val captureLimit = 512
}
