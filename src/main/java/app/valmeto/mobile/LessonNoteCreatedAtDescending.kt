/*
 * Sorts lesson notes newest first by swapping the arguments; a null note throws.
 */
package app.valmeto.mobile

import kotlin.comparisons.compareValues

class LessonNoteCreatedAtDescending : Comparator<LessonNote?> {
    override fun compare(a: LessonNote?, b: LessonNote?): Int =
        compareValues(b!!.createdAt, a!!.createdAt)
}
