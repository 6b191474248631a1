/*
 * A plain account profile whose derived properties decide membership, a display label for the
 * role, and the AI and audio quota that remains, with null limits treated as unmetered.
 */
package app.valmeto.mobile

import kotlin.ranges.coerceAtLeast

data class AccountProfile(
    val role: String = "default",
    val aiPoints: Int? = 0,
    val aiTokenLimit: Long? = 0,
    val aiTokenUsed: Long = 0,
    val audioSecondsLimit: Int? = 0,
    val audioSecondsUsed: Int = 0,
    val audioBonusSeconds: Int = 0,
    val updateRewardSeconds: Int = 0,
    val membershipExpiresAt: String? = null,
    val aiAssistant: Boolean = false,
    val audioSummary: Boolean = false,
    val widgetBackground: Boolean = false,
    val multipleCloudSlots: Boolean = false,
) {
    /**
     * Any of the four paid roles counts as a member, and so does any one of the three feature
     * flags set to true, whatever the role.
     */
    val isMember: Boolean get() = role in setOf("plus", "pro", "supporter", "developer") || aiAssistant || widgetBackground || multipleCloudSlots
    val isDeveloper: Boolean get() = role == "developer"
    val roleLabel: String get() = when (role) { "developer" -> "开发者"; "supporter", "plus" -> "Plus"; "pro" -> "Pro"; else -> "普通用户" }
    /**
     * A null limit gives 100. A limit of 0 or less gives 0. Otherwise the unused share is rounded
     * down: limit 1000 and used 250 gives 75, and used above the limit gives 0.
     */
    val aiPercentRemaining: Int get() = aiTokenLimit?.let { limit ->
        if (limit <= 0) 0 else (((limit - aiTokenUsed).coerceAtLeast(0) * 100) / limit).toInt()
    } ?: 100
    /**
     * Null means no audio limit. Bonus seconds add to the limit, so limit 600, bonus 60 and used
     * 700 gives 0, never a negative number.
     */
    val audioSecondsRemaining: Int? get() = audioSecondsLimit?.let {
        (it + audioBonusSeconds - audioSecondsUsed).coerceAtLeast(0)
    }
}
