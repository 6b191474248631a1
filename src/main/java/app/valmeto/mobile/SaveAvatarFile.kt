/*
 * Stores the picked avatar image for the user through LocalMediaStore and returns the file.
 */
package app.valmeto.mobile

import android.app.Application
import android.net.Uri
import java.io.File

internal fun ValmetoViewModel.saveAvatarFile(userId: String, uri: Uri): File =
    LocalMediaStore.saveAvatar(getApplication<Application>(), userId, uri)
