package am.ds.mobile.ui

import am.ds.mobile.R
import androidx.compose.runtime.MutableState

import java.net.InetSocketAddress
import java.net.Socket

/** Пробует открыть TCP-соединение с хостом и портом (таймаут 5 с). Возвращает результат, не бросая ошибок. */
internal suspend fun testConnection(
    port: Int,
    hostState: MutableState<String>,
): UiText {
    return try {
        // use closes the socket whether connect succeeds or throws. Surrounding spaces are trimmed
        // from the host.
        Socket().use { it.connect(InetSocketAddress(hostState.value.trim(), port), 5000) }
        UiText(R.string.settings_test_ok)
    } catch (e: Exception) {
        UiText(R.string.settings_test_fail, listOf(e.message ?: e.javaClass.simpleName), true)
    }
}
