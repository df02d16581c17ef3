/*
 * Names two focus targets, Scan and Packs, for picking the focused field.
 */
package am.ds.mobile.ui

enum class FocusTarget { Scan, Packs }
