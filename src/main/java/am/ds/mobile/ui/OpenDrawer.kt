/*
 * Opens a Material 3 drawer; it suspends, so call it from a coroutine.
 */
package am.ds.mobile.ui

import androidx.compose.material3.DrawerState

internal suspend fun DrawerState.openDrawer() = open()
