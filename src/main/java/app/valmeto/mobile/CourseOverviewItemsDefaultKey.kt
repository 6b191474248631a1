/*
 * Key function that ignores its item and always returns null.
 */
package app.valmeto.mobile

inline val CourseOverviewItemsDefaultKey: (Any?) -> Nothing? get() = { null }
