package de.valnevel.metronomenext.ui.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Drag handling for one item. The detector is keyed on the item key, so it restarts when a
 * different item takes this slot. Drag amounts are turned into fractions of the row size, so
 * positions stay normalised to 0..1.
 */
private fun <T> Modifier.dragElement(
    scope: CoroutineScope,
    item: DynamicRowItemState<T>,
    onDrag: (T, Dp, Dp) -> Unit,
    onDragEnd: (T) -> Unit,
    onItemPositionChange: (T, Int, Int) -> Unit,
    totalSize: IntSizeContainer,
    allowVerticalMovement: Boolean,
    state: DynamicRowState<T>,
): Modifier =
    then(Modifier.pointerInput(item.metaData.key) {
        detectDragGestures(
            onDragStart = {
                scope.launch { startDragging(item) }
            },
            onDragEnd = {
                scope.launch { endDragging(item) }
                scope.launch { animateCenterXAfterEnd(item, scope, state) }
                if (allowVerticalMovement)
                    scope.launch { animateTopYAfterEnd(item, scope, state) }
                onDragEnd(item.state)
            },
            onDragCancel = {
                scope.launch { cancelDragging(item) }
                scope.launch { animateCenterXAfterCancel(item, scope, state) }
                if (allowVerticalMovement)
                    scope.launch { animateTopYAfterCancel(item, scope, state) }
                onDragEnd(item.state)
            },
            onDrag = { change, dragAmount ->
                change.consume()
                val dragAmountFractionX = dragAmount.x / totalSize.width
                val dragAmountFractionY = dragAmount.y / totalSize.height
                onDrag(
                    item.state,
                    dragAmount.x.toDp(),
                    dragAmount.y.toDp()
                )
                scope.launch {
                    moveWhileDragging(item,
                        scope,
                        dragAmountFractionX,
                        allowVerticalMovement,
                        dragAmountFractionY
                    )
                }
                val bestIdx = state.determineBestPosition(
                    item,
                    item.metaData.centerX + dragAmountFractionX,
                    tolerance = 10.dp.toPx() / totalSize.width
                )
                if (bestIdx != item.metaData.index) {
                    onItemPositionChange(
                        item.state,
                        item.metaData.index,
                        bestIdx
                    )
                }
            }
        )
    })

/**
 * Compute center (x) positions for a list which should be spread equidistantly.
 * This would for example be used to setup new states, if no positions are provided.
 * @param numItems Number of items in the list.
 * @return List with position of each object.
 */
fun computeEquidistantCenterX(numItems: Int): List<Float> {
    // Centres of numItems equal slots. For 4 items this gives 0.125, 0.375, 0.625 and 0.875. For 0
    // items the range is empty, so the list is empty and nothing is divided.
    return (0..<numItems).map { idx ->
        idx.toFloat() / numItems + 1.0f / (2 * numItems)
    }
}

/**
 * Helper function to create a dynamic row state.
 * @param initialList The initial list of items to display.
 * @param obtainKey Function which provides keys.
 * @param initialPositions Initial positions of the individual items of the list. This must be
 *   a list in the range [0.0f, 1.0f]. If null, positions for the list will be computed with
 *   the _computeEquidistantCenterX_ function to spread the list equidistantly over the entire
 *   area.
 * @param animationSpecDrag Animation to use, when items are brought in and out of their positions.
 * @param animationSpecFade Animation to use for fading items.
 * @return State of the dynamic row.
 */
@Composable
private fun <T> rememberDynamicRowState(
    initialList: ImmutableList<T>,
    obtainKey: (T) -> Long,
    initialPositions: ImmutableList<Float>? = null,
    animationSpecDrag: AnimationSpec<Float> = spring(dampingRatio = 1f),
    animationSpecFade: AnimationSpec<Float> = tween(durationMillis = 150),
) : DynamicRowState<T> = remember {
    // remember has no keys, so later changes to these arguments are ignored here. New lists and
    // positions reach the state only through update.
    DynamicRowState(
        initialList,
        initialPositions,
        obtainKey,
        animationSpecDrag,
        animationSpecFade
    )
}

/**
 * Dynamic row which places the children horizontally next to each other.
 * This layout shows a list of items which can be freely moved around the space, just as if they were
 * placed on a table.
 * Items will be placed according to their position in the normalized range from 0 to 1.
 * I.e. the context provided elements Center position 0.5 would be placed in the middle of the
 * given horizontal context.
 * @param state State of the dynamic row.
 * @param singleItemContent Content of single item. I.e this is like a @Composable block from a
 *   a lazy list, but you should not pass a key to it, since this is handled internally.
 * @param modifier Modifier to apply to layout
 * @param onItemClicked Callback to be called when an item was clicked.
 * @param onItemLongClicked Callback to be called, when an item is long-clicked.
 * @param onDrag Callback to be called whenever an item is dragged.
 * @param onDragEnd Callback to be called when an item was dragged, but drag operation ends.
 * @param enableDrag If true, dragging will be enabled.
 * @param allowVerticalMovement If true, the items can be freely moved in vertical direction,
 *   otherwise, the vertical position is frozen after dragging.
 * @param onItemPositionChange Callback which is called while dragging, when the dragged item
 *   should move to another index. The parameters are the item, its current index and the new
 *   index.
 */
@Composable
private fun <T> DynamicRowImpl(
    state: DynamicRowState<T>,
    singleItemContent: @Composable (T, Modifier) -> Unit,
    modifier: Modifier,
    onItemClicked: ((T) -> Unit)?,
    onItemLongClicked: ((T) -> Unit)?,
    onDrag: (T, Dp, Dp) -> Unit,
    onDragEnd: (T) -> Unit,
    enableDrag: Boolean,
    allowVerticalMovement: Boolean,
    onItemPositionChange: (T, Int, Int) -> Unit,
) {
    // Provide a CoroutineScope, which you can use to launch animations or events.
    val scope = rememberCoroutineScope()

    // Size of the layout, updated whenever the layout is positioned.
    val boxSize = remember { IntSizeContainer(IntSize(0, 0)) }

    val haptics = LocalHapticFeedback.current

    Layout(
        content = {
            for ((key, item) in state.items) {
                val itemState = item.state
                val metaData = item.metaData

                // Click handling is attached only if at least one callback exists and the item is
                // not being deleted.
                val clickableModifier =
                    if ((onItemLongClicked != null || onItemClicked != null)
                        && !metaData.isBeingDeleted) {
                        val interactionSource = remember { MutableInteractionSource() }
                        val indication = LocalIndication.current
                        // This is null without a long-click callback, so combinedClickable then
                        // does not react to long presses. Otherwise haptic feedback is played
                        // before the callback.
                        val longClickCallback = onItemLongClicked?.let { onItemLongClickedInvoke ->
                            {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onItemLongClickedInvoke(itemState)
                            }
                        }
                        Modifier
                            .combinedClickable(
                                interactionSource = interactionSource,
                                indication = indication,
                                onLongClick = longClickCallback,
                                onClick = { onItemClicked?.invoke(itemState) }
                            )
                    } else {
                        Modifier
                    }

                // alpha and zIndex come from the item's metadata, so fading and raising a dragged
                // item above the others need no recomposition of the content. The ripple and hover
                // share metaData.interactionSource. Items being deleted get no hover, drag or
                // click handling while they fade.
                val currentElementModifier = Modifier
                    .graphicsLayer {
                        alpha = metaData.alpha
                    }
                    .layoutId(key)
                    .zIndex(metaData.elevation)
                    .indication(
                        metaData.interactionSource,
                        indication = ripple(
                            bounded = true,
                            radius = 40.dp
                        )
                    )
                    .then(if (!metaData.isBeingDeleted)
                        Modifier.hoverable(metaData.interactionSource) else Modifier)
                    .then(
                        if (enableDrag && !metaData.isBeingDeleted) Modifier.dragElement(
                            scope, item, onDrag, onDragEnd, onItemPositionChange, boxSize,
                            allowVerticalMovement, state
                        ) else Modifier
                    )
                    .then(clickableModifier)

                // The modifier must be applied to the content's root. The measure policy casts
                // each child's layoutId to Long, and a child without this modifier has no
                // layoutId, so the cast throws.
                singleItemContent(itemState, currentElementModifier)
            }
        },
        modifier = modifier
            .onGloballyPositioned {
                // Updated on every positioning. Drag handlers read this holder when an event
                // arrives, not at composition.
                boxSize.set(it.size)
            },
        measurePolicy = remember(state) { object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Every child may use the full row width, but minWidth 0 lets it be narrower.
                val contextWidth = constraints.maxWidth
                val placeables = measurables.map { measurable ->
                    val key = measurable.layoutId as Long
                    // Measure each children
                    val placeable = measurable.measure(
                        constraints = constraints.copy(
                            minWidth = 0,
                            maxWidth = contextWidth
                        )
                    )
                    key to placeable
                }
                // The row is as tall as its tallest child, or 0 without children.
                val maxHeight = placeables.maxOfOrNull { (_, placeable) ->
                    placeable.height
                } ?: 0

                // Full available width, height of the tallest child
                return layout(contextWidth, maxHeight) {
                    // Place the children
                    for (placeableKeyValue in placeables) {
                        val key = placeableKeyValue.first
                        val placeable = placeableKeyValue.second
                        // Children whose key is no longer in state.items are measured but not
                        // placed.
                        val item = state.items[key]
                        val metaData = item?.metaData
                        if (item != null && metaData != null) {
                            // centerX is the child's centre as a fraction of the width. For
                            // example, 0.5 on a 400 px row with a 50 px child gives x = 200 - 25 =
                            // 175. topY is the top edge as a fraction of the row height: 0.2 with
                            // a height of 100 gives y = 20.
                            val positionX = (metaData.centerX * contextWidth - placeable.width * 0.5f).roundToInt()
                            val positionY = (metaData.topY * maxHeight).roundToInt()
                            placeable.place(x = positionX, y = positionY)
                        }
                    }
                }
            }

            // All intrinsic sizes use the default MeasurePolicy behaviour.
        } }
    )
}

/**
 * Dynamic row which places the children horizontally next to each other.
 * This layout shows a list of items which can be freely moved around the space, just as if they were
 * placed on a table.
 * Items will be placed according to their position in the normalized range from 0 to 1.
 * I.e. the context provided elements Center position 0.5 would be placed in the middle of the
 * given horizontal context.
 * @param items List of items (see also [obtainKey] and [positions]).
 * @param singleItemContent Content of single item. I.e this is like a @Composable block from a
 *   a lazy list, but you should not pass a key to it, since this is handled internally by
 *   [obtainKey].
 * @param obtainKey Function which provides keys.
 * @param modifier Modifier to apply to layout
 * @param positions Positions of the items in the range from 0 to 1, or null.
 * @param onItemClicked Callback to be called when an item was clicked.
 * @param onItemLongClicked Callback to be called, when an item is long-clicked.
 * @param onDrag Callback to be called whenever an item is dragged.
 * @param onDragEnd Callback to be called when an item was dragged, but drag operation ends.
 * @param enableDrag If true, dragging will be enabled.
 * @param allowVerticalMovement If true, the items can be freely moved in vertical direction,
 *   otherwise, the vertical position is frozen after dragging.
 * @param onItemPositionChange Callback which is called while dragging, when the dragged item
 *   should move to another index. The parameters are the item, its current index and the new
 *   index.
 */
@Composable
fun <T> DynamicRow(
    items: ImmutableList<T>,
    singleItemContent: @Composable (T, Modifier) -> Unit,
    obtainKey: (T) -> Long,
    modifier: Modifier = Modifier,
    positions: ImmutableList<Float>? = null,
    onItemClicked: ((T) -> Unit)? = null,
    onItemLongClicked: ((T) -> Unit)? = null,
    onDrag: (T, Dp, Dp) -> Unit = { _, _, _ ->  },
    onDragEnd: (T) -> Unit = { },
    enableDrag: Boolean = true,
    allowVerticalMovement: Boolean = true,
    onItemPositionChange: (T, Int, Int) -> Unit = { _, _, _ -> },
) {
    // The state is created once from the first items and positions. Later values arrive through
    // the channel below.
    val state = rememberDynamicRowState(items, obtainKey, positions)

    // The channel is conflated, so only the latest items and positions wait to be processed. If
    // several compositions happen while one update is still running, the intermediate lists are
    // dropped. trySend never suspends.
    val channel = remember { Channel<ItemsAndPositions<T>>(Channel.CONFLATED) }

    // This runs after every successful composition, so each new items/positions pair reaches the
    // state only after it was committed.
    SideEffect {
        channel.trySend(ItemsAndPositions(items, positions))
    }

    // The channel is remembered, so this loop starts once for the composition's lifetime. Updates
    // are applied one after another, and each gets this scope for its animations.
    LaunchedEffect(channel) {
        for (itemAndPosition in channel) {
            state.update(this, itemAndPosition.items, itemAndPosition.positions)
        }
    }

    DynamicRowImpl(
        state,
        singleItemContent,
        modifier,
        onItemClicked,
        onItemLongClicked,
        onDrag,
        onDragEnd,
        enableDrag,
        allowVerticalMovement,
        onItemPositionChange
    )
}

@Preview
@Composable
fun DynamicRowPreview() {
    val items = remember { mutableStateOf(
        persistentListOf(TestEntry("C", 2, xCenterPosition = 0.1f),
            TestEntry("A", 0, xCenterPosition = 0.5f),
            TestEntry("B", 1, xCenterPosition = 0.8f),
            TestEntry("D", 3, xCenterPosition = 0.9f),
        )
    ) }

    DynamicRow(
        items.value,
        singleItemContent = {it, modifierInner ->
            Box(modifier = modifierInner
                .size(50.dp)
                .background(
                    Color.Red,
                    shape = MaterialTheme.shapes.large
                )
            ) {
                Text(it.text)
            }
        },
        obtainKey = { it.key },
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Clicking the row cuts every entry back to its first character. slice(0..0) needs
                // a non-empty text, which every entry here has.
                val newList = items.value.builder()
                items.value.forEachIndexed { idx, v ->
                    newList[idx] = v.copy(text = v.text.slice(0..0))
                }
                items.value = newList.build()
            },
        onItemClicked = { item ->
            val newValue = items.value.builder()
            val newItem = item.copy(text = item.text + "I")
            val index = items.value.indexOf(item)
            if (index >= 0 && index < items.value.size)
                newValue[index] = newItem
            items.value = newValue.build()
        },
        onItemPositionChange = { _: TestEntry, from: Int, to: Int ->
            val newValue = items.value.builder()
            newValue.add(to, newValue.removeAt(from))
            items.value = newValue.build()
        },
        enableDrag = true,
        allowVerticalMovement = false
    )
}

@Preview
@Composable
fun DynamicRowPreview2() {
    val items = remember { mutableStateOf(
        persistentListOf(
            TestEntry("A", 0, xCenterPosition = 0.5f),
        )
    ) }

    Column {
        DynamicRow(
            items.value,
            singleItemContent = {it, modifierInner ->
                Box(modifier = modifierInner
                    .size(50.dp)
                    .background(
                        Color.Red,
                        shape = MaterialTheme.shapes.large
                    )
                ) {
                    Text(it.text)
                }
            },
            obtainKey = { it.key },
            modifier = Modifier
                .fillMaxWidth(),
            enableDrag = false,
            allowVerticalMovement = false
        )
        Button({
            // Each press uses a new key, so the row sees one item removed and another added rather
            // than one item changed.
            items.value = persistentListOf(TestEntry((if (items.value[0].text == "A") "B" else "A"), items.value[0].key + 1, xCenterPosition = 0.5f))
        }) {
            Text("Add text")
        }
    }
}
