package am.ds.mobile

import am.ds.mobile.ui.ScanKeys

import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Hosts the Compose UI, drawn edge-to-edge. */
class MainActivity : ComponentActivity() {
    /**
     * Lazy because application is not yet attached while the activity is being constructed.
     */
    private val scanKeys by lazy {
        // The fallback calls super directly, so events ScanKeys passes on skip this override and
        // never loop back into ScanKeys.
        ScanKeys((application as DsApp).keyboardScans) { super.dispatchKeyEvent(it) }
    }

    /**
     * Key events go to [ScanKeys] first; only what it does not consume reaches the
     * normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        scanKeys.onKey(event) || super.dispatchKeyEvent(event)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark style means light status-bar icons over content drawn beneath the transparent bar.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()))
        setContent(content = MainActivityComposables.themedContent)
    }
}
