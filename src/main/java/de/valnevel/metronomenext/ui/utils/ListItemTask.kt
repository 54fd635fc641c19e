/*
 * Enumerates four kinds of list item task, carrying no data.
 */
package de.valnevel.metronomenext.ui.utils

enum class ListItemTask {
    Copy,
    Edit,
    Delete,
    Info,
}
