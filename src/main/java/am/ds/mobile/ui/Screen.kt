package am.ds.mobile.ui

/** Экраны приложения. */
sealed interface Screen {
    /**
     * Screens without state are data objects. Only Settings carries data.
     */
    data object Loading : Screen
    data object Login : Screen
    data object Registration : Screen
    data object PickLocation : Screen
    data object Home : Screen

    /** Настройки. [firstRun] — первый запуск; [back] — экран для возврата. */
    data class Settings(val firstRun: Boolean, val back: Screen?) : Screen
}
