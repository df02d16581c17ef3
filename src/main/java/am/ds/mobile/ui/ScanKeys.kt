/*
 * Sorts hardware key events into scanner input and ordinary typing. onKey copies each qualifying
 * press into held and its character into text, and restarts a RELEASE_MS timer on the main looper.
 * An Enter that arrives soon enough after at least MIN_LENGTH characters sends the text to scans
 * and drops the held events. A long gap, a key with no character, an early Enter or the timer
 * firing calls flush, which replays the held events through deliver in their original order.
 */
package am.ds.mobile.ui

import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Отделяет быстрый ввод сканера от обычных нажатий физической клавиатуры.
 *
 * Нажатия удерживаются в буфере; если за быстрым набором сразу следует Enter, набранный текст
 * уходит в [scans], иначе удержанные нажатия возвращаются через [deliver].
 */
internal class ScanKeys(
    private val scans: MutableSharedFlow<String>,
    private val deliver: (KeyEvent) -> Boolean,
) {
    /** Нажатия, удержанные до решения, скан это или ручной ввод. */
    private val held = mutableListOf<KeyEvent>()
    /**
     * Only key-down events append here; Shift and key-up events are held but add no character.
     */
    private val text = StringBuilder()
    /**
     * Starts at 0, but a gap is only checked while text is non-empty, so the first key never
     * flushes.
     */
    private var lastDown = 0L
    /**
     * Set when Enter ends a scan, so the matching Enter release is consumed instead of reaching
     * the UI.
     */
    private var swallowEnterUp = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires when no key has arrived for RELEASE_MS, so typing that never ends in Enter is still
     * delivered.
     */
    private val release = Runnable { flush() }

    fun onKey(e: KeyEvent): Boolean {
        if (!fromHardware(e)) return false
        // With no collector on scans, all keys pass through untouched.
        if (scans.subscriptionCount.value == 0) return false

        return when {
            e.keyCode == KeyEvent.KEYCODE_ENTER || e.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // Only the one release that follows a scan-ending Enter is swallowed; after that
                // the flag is off.
                if (e.action == KeyEvent.ACTION_UP && swallowEnterUp) {
                    swallowEnterUp = false
                    true
                } else if (e.action == KeyEvent.ACTION_DOWN && text.length >= MIN_LENGTH &&
                    e.eventTime - lastDown <= MAX_GAP_MS
                ) {
                    // Example: 4, 6, 0, 1 arrive 20 ms apart and Enter comes 20 ms later, so
                    // "4601" is emitted. Three characters, or an Enter 100 ms late, would go to
                    // the else branch instead.
                    val code = text.toString()
                    handler.removeCallbacks(release)
                    held.clear()
                    text.setLength(0)
                    swallowEnterUp = true
                    scans.tryEmit(code)
                    true
                } else {
                    // The held keys are replayed first and false is returned, so the Enter is
                    // handled after them, in its original order.
                    flush()
                    false
                }
            }

            else -> {
                val ch = e.getUnicodeChar(e.metaState)
                // Shift produces no character but is held, so capital letters inside a burst stay
                // in the same burst.
                if (ch == 0 && e.keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && e.keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
                    flush()
                    false
                } else {
                    if (e.action == KeyEvent.ACTION_DOWN) {
                        // A gap over MAX_GAP_MS means the earlier keys were typed by hand, so they
                        // are replayed and a new burst starts with this key.
                        if (text.isNotEmpty() && e.eventTime - lastDown > MAX_GAP_MS) flush()
                        if (ch != 0) text.append(ch.toChar())
                        lastDown = e.eventTime
                    }
                    held.add(KeyEvent(e))
                    handler.removeCallbacks(release)
                    // Each held key pushes the deadline back, so the RELEASE_MS timer runs from
                    // the last key.
                    handler.postDelayed(release, RELEASE_MS)
                    true
                }
            }
        }
    }

    /** Отдаёт удержанные нажатия в [deliver] и очищает буфер. */
    private fun flush() {
        handler.removeCallbacks(release)
        // The buffers are copied and cleared before replay, so the replay does not walk the list
        // being reset.
        val replay = held.toList()
        held.clear()
        text.setLength(0)
        replay.forEach { deliver(it) }
    }

    private fun fromHardware(e: KeyEvent): Boolean =
        e.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD &&
                (e.source and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD

    companion object {
        const val MAX_GAP_MS = 60L
        const val MIN_LENGTH = 4
        const val RELEASE_MS = 150L
    }
}
