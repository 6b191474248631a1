package app.valmeto.mobile

/** Widget corner radius and paddings, in dp. */
data class WidgetStyle(
    val cornerRadius: Float = 24f,
    val top: Float = 14f,
    val bottom: Float = 14f,
    val left: Float = 14f,
    val right: Float = 14f,
) {
    /** Non-finite values fall back to the default; others are clamped to the usable range. */
    fun normalized() = WidgetStyle(
        fit(cornerRadius, 24f, 40f),
        fit(top, 14f, 32f),
        fit(bottom, 14f, 32f),
        fit(left, 14f, 32f),
        fit(right, 14f, 32f),
    )

    private fun fit(value: Float, default: Float, max: Float) =
        if (value.isFinite()) value.coerceIn(0f, max) else default
}
