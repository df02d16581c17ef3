/*
 * Names two focus targets, Scan and Qty, separate from FocusTarget.
 */
package am.ds.mobile.ui

enum class InFocus { Scan, Qty }
