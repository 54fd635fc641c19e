/*
 * Lists the five selectable tick bar styles, including Off and FollowMainTheme.
 */
package de.valnevel.metronomenext.ui.visualticks

enum class TickBarStyle {
    Off,
    Alternate,
    Blink,
    Bounce,
    FollowMainTheme
}
