/*
 * These are aliases only: code written against the startup names runs the privacy package's
 * classes unchanged.
 */
package startup

/**
 * MainActivity's launch dialog is the start screen's privacy flow: the same consent, dialog and
 * next step.
 */
typealias LaunchDialogManager = privacy.PrivacyDialogManager

typealias StartClickListener = privacy.AgreeClickListener

typealias ActionClickListener = privacy.DisagreeClickListener
