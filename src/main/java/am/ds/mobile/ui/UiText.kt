package am.ds.mobile.ui

import androidx.annotation.StringRes

/** Сообщение экрана как данные: id строкового ресурса + аргументы + флаг ошибки. */
data class UiText(
    @StringRes val id: Int,
    val args: List<Any> = emptyList(),
    val isError: Boolean = false,
)
