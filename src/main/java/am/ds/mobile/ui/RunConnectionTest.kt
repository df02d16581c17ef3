package am.ds.mobile.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Запускает [testConnection] в фоне и выставляет результат в [testResult].
 * [port] — уже разобранный номер порта.
 */
internal suspend fun runConnectionTest(
    port: Int,
    hostState: MutableState<String>,
    testResult: MutableState<UiText?>,
) {
    // The blocking connect runs on IO. The state is written in the caller's context.
    val result = withContext(Dispatchers.IO) { testConnection(port, hostState) }
    testResult.value = result
}
