/*
 * Fetches the current account profile from the cloud client and suspends until it returns.
 */
package app.valmeto.mobile

internal suspend fun ValmetoViewModel.refreshedAccountProfile(): AccountProfile = cloud.refreshProfile()
