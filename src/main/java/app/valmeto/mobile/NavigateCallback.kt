/*
 * Binds navigate to a model and both state holders, giving a callback that only needs the target
 * string.
 */
package app.valmeto.mobile

import androidx.compose.runtime.MutableState

internal fun navigateCallback(
    model: ValmetoViewModel,
    leaveTarget: MutableState<String>,
    screen: MutableState<String>
): (String) -> Unit = {
    navigate(model, leaveTarget, screen, it)
}
