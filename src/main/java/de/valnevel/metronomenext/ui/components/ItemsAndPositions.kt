/*
 * Pairs an item list with an optional list of float positions.
 */
package de.valnevel.metronomenext.ui.components

import kotlinx.collections.immutable.ImmutableList

internal class ItemsAndPositions<T>(
    val items: ImmutableList<T>, val positions: ImmutableList<Float>?
)
