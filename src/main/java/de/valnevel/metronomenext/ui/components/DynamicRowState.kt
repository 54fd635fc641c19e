/*
 * Keeps a keyed map of row items, each with mutable metadata for index, target center x, alpha and
 * deletion, and reconciles that map with every new item list. The constructor reconciles once
 * without an animation scope, so the first items appear in place at full alpha. Later update calls
 * pass a scope and specs, so moves and fades animate. Items dropped from the list are marked and
 * faded out, and they stay in the map until a later update finds them invisible.
 * determineBestPosition reads the target positions to pick a drop index.
 */
package de.valnevel.metronomenext.ui.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.mutableStateOf
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.CoroutineScope

internal class DynamicRowState<T>(
    initialItems: ImmutableList<T>, initialPositions: ImmutableList<Float>? = null,
    val obtainKey: (T) -> Long,
    val animationSpecDrag: AnimationSpec<Float> = spring(dampingRatio = 0.5f),
    val animationSpecFade: AnimationSpec<Float> = tween(durationMillis = 150)
) {
    /**
     * Held in Compose state so that each setItems replacement reaches readers of items; the
     * metadata inside entries is mutated in place instead.
     */
    private val itemsState = mutableStateOf<PersistentMap<Long, DynamicRowItemState<T>>>(persistentMapOf())
    val items get() = itemsState.value
    private fun setItems(map: PersistentMap<Long, DynamicRowItemState<T>>) {
        itemsState.value = map
    }

    private var positions = initialPositions ?: computeEquidistantCenterX(initialItems.size).toImmutableList()
    private var changeId = 0L

    init {
        updateImpl(initialItems, positions, null, null, null)
    }

    fun update(scope: CoroutineScope, items: ImmutableList<T>, newPositions: ImmutableList<Float>? = null) {
        // Old positions are reused only if the count is unchanged, so going from 3 to 4 items
        // recomputes equidistant positions for 4.
        val pos = newPositions ?: (if (positions.size == items.size) positions else computeEquidistantCenterX(items.size).toImmutableList())
        updateImpl(items, pos, scope, animationSpecDrag, animationSpecFade)
    }

    private var inputItemsList: ImmutableList<T>? = null
    private fun updateImpl(
        newItems: ImmutableList<T>,
        positions: ImmutableList<Float>,
        animationScope: CoroutineScope?,
        animationSpecDrag : AnimationSpec<Float>?,
        animationSpecFade : AnimationSpec<Float>?
    ) {
        // Skips everything, including the changeId bump, when both the list and the positions
        // equal the last ones.
        if (newItems == inputItemsList && this.positions == positions)
            return

        this.positions = positions
        inputItemsList = newItems

        // changeId is used to know whether an object is in the map for new positions or not.
        // Thereby, k is some cyclically incremented number.
        val k = if (changeId == Long.MAX_VALUE) 0L else (changeId + 1)

        // Starts from the current map, so entries missing from newItems survive this loop and
        // reach the fade-out step.
        val itemsMap = items.builder()

        for ((index, item) in newItems.withIndex()) {
            val key = obtainKey(item)
            val position = positions[index]
            val existing = items[key]
            if (existing != null) {
                existing.metaData.index = index
                existing.metaData.changeId = k
                if (animationScope != null) {
                        existing.metaData.moveToCenterX(animationScope, position, animationSpecDrag)
                }
                // Metadata changes above act on the shared object; the entry is replaced only when
                // the item value itself differs.
                if (existing.state != item)
                    itemsMap[key] = existing.copy(state = item)
                // An item that returns while it is fading out is unmarked and faded back to full
                // alpha.
                if (existing.metaData.isBeingDeleted) {
                    existing.metaData.isBeingDeleted = false
                    if (animationScope != null)
                        existing.metaData.fadeToAlpha(animationScope, 1f, animationSpecFade)
                }
            } else {
                // Without a scope, as during init, new items start at alpha 1 because no fade-in
                // will run.
                val newMetaData = DynamicRowItemMetaData(
                    key,
                    index,
                    position,
                    alpha = if (animationScope != null) 0f else 1f
                )
                newMetaData.changeId = k
                itemsMap[key] = DynamicRowItemState(
                    item,
                    newMetaData.also {
                        if (animationScope != null) {
                            it.fadeToAlpha(animationScope, 1f, animationSpecFade)
                        }
                    }
                )
            }
        }

        // Entries whose changeId is not k were absent from newItems; only those not already marked
        // get marked and faded to 0.
        val itemsToFadeOut = itemsMap.filter { it.value.metaData.changeId != k && !it.value.metaData.isBeingDeleted }

        for (x in itemsToFadeOut.values) {
            x.metaData.isBeingDeleted = true
            if (animationScope != null)
                x.metaData.fadeToAlpha(animationScope, 0f, animationSpecFade)
        }

        // An entry is removed only when it is both marked and invisible, so a fading item stays
        // until a later update.
        itemsMap.values.removeAll {
            it.metaData.isInvisible && it.metaData.isBeingDeleted
        }

        setItems(itemsMap.build())
        changeId++
    }

    /** Determine best position this item should move towards.
     * @param item The item under consideration which should be moved to the new position.
     * @param itemPosition Position were the item should go (e.g. due to dragging).
     * @param tolerance Tolerance when we accept that the item is already at a new position [will
     *   return the currently associated index]
     *
     * @return Best index
     */
    fun determineBestPosition(item: DynamicRowItemState<T>, itemPosition: Float, tolerance: Float): Int {
        val oldIndex = item.metaData.index

        // Only items that are being deleted are skipped, so the dragged item's own target still
        // counts.
        val items = items.filter { !it.value.metaData.isBeingDeleted }

        var nextDistance = Float.MAX_VALUE
        var nextIndex = -1
        var previousDistance = Float.MAX_VALUE
        var previousIndex = -1

        for (other in items.values) {
            val distanceFromOtherLeft = other.metaData.targetCenterX - itemPosition
            if (distanceFromOtherLeft >= -tolerance && distanceFromOtherLeft < nextDistance) {
                nextIndex = other.metaData.index
                nextDistance = distanceFromOtherLeft
            }
            if (distanceFromOtherLeft < tolerance) {
                val negativeDistance = -distanceFromOtherLeft
                if (negativeDistance < previousDistance) {
                    previousIndex = other.metaData.index
                    previousDistance = negativeDistance
                }
            }
        }

        // Example with targets 0, 100 and 200 at indices 0, 1 and 2, and a tolerance of 10.
        // Dragging index 0 to 130 gives next 2 and previous 1; since 1 is not below 0, the result
        // is 1. Dragging index 2 to 70 gives next 1 and previous 0; since 0 is below 2, the result
        // is 1. With no candidates at all, the result is -1.
        return if (previousIndex == -1 || (nextIndex != -1 && previousIndex < oldIndex))
            nextIndex
        else
            previousIndex
    }
}
