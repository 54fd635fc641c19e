package de.valnevel.metronomenext.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Meta data associated with an item inside a lazy row.
 * @param key Key of the item.
 * @param index The index of the item on creation time.
 * @param centerX The target center x position.
 * @param alpha The target alpha.
 */
internal class DynamicRowItemMetaData(val key: Long, index: Int, centerX: Float, alpha: Float) {
    /** Actual index of the item. Can be changed during a drag operation. */
    @Volatile var index: Int = index

    /** Target center x position of the item. */
    @Volatile var targetCenterX: Float = centerX
        /**
         * Only moveToCenterX changes the target.
         */
        private set
    /**
     * The Animatable starts at the target, so a new item does not animate into place.
     */
    private val _centerX = Animatable(centerX)
    /** Actual center x position of the item. */
    val centerX: Float
        get() = _centerX.value

    /** Target top y position. */
    @Volatile private var targetTopY: Float = 0f
    /**
     * Both target and actual top y start at 0.
     */
    private val _topY = Animatable(0f)
    /** Actual top position of the item. */
    val topY: Float
        get() = _topY.value

    /** Target alpha of the item. */
    @Volatile private var targetAlpha: Float = alpha
    private val _alpha = Animatable(alpha)
    /** Actual alpha of the item. */
    val alpha: Float
        get() = _alpha.value

    /** Is the item meant to be invisible (alpha == 0). */
    val isInvisible: Boolean by derivedStateOf {
        // derivedStateOf lets readers react only when invisibility flips, not on every animated
        // alpha frame.
        _alpha.value == 0f
    }

    /** Elevation of the item (e.g. to put a dragged item on top od other). */
    var elevation by mutableFloatStateOf(0f)
        private set

    /** Is the item currently being dragged. */
    var isDragging = false
        private set

    /** Is the item currently in deletion state. */
    @Volatile var isBeingDeleted = false

    /** Mutable interaction source for drag actions. */
    val interactionSource = MutableInteractionSource()

    /** Change id. */
    @Volatile var changeId: Long = -1L

    /** Interaction object for drags in @see interactionSource. */
    private var interaction: DragInteraction.Start? = null

    /** Move the item to a specific center x position.
     * @param scope CoroutineScope, needs to stay in composition while item is moved.
     * @param centerX Desired center x position.
     * @param animationSpec The animation spec for using if wee want to animate the change.
     */
    fun moveToCenterX(scope: CoroutineScope, centerX: Float, animationSpec: AnimationSpec<Float>?) {
        // Skipping an unchanged target avoids relaunching an animation. A position set by
        // moveTemporarilyToCenterX therefore stays until animateToTargetCenterX is called.
        if (centerX == targetCenterX)
            return
        targetCenterX = centerX
        // While dragging, only the target is stored and the shown position is left alone.
        // animateToTargetCenterX can later bring the item to the stored target.
        if (!isDragging) {
            scope.launch {
                if (animationSpec != null)
                    _centerX.animateTo(centerX, animationSpec)
                else
                    _centerX.snapTo(centerX)

            }
        }
    }

    /** Animate to after snapTo was called so that values of @see centerX equals @see targetCenterX.
     * @param scope CouroutineScope in composition.
     */
    fun animateToTargetCenterX(scope: CoroutineScope, animationSpec: AnimationSpec<Float>) {
        // A new animateTo cancels any x animation still running on this Animatable.
        scope.launch {
            _centerX.animateTo(targetCenterX, animationSpec)
        }
    }

    /** Immediately move to a new center x position, but target keeps unchanged.
     * Such that we can later animate with it again to the actual target position.
     * @param scope CoroutineScope, needs to stay in composition while item is moved.
     * @param centerX The temporary target.
     */
    fun moveTemporarilyToCenterX(scope: CoroutineScope, centerX: Float) {
        scope.launch {
            // snapTo stops any running x animation, and the target stays as it was.
            _centerX.snapTo(centerX)
        }
    }

    /** Move the item to a specific top y position.
     * @param scope CoroutineScope, needs to stay in composition while item is moved.
     * @param topY Desired top y position.
     * @param animationSpec The animation spec for using if wee want to animate the change.
     */
    fun moveToTopY(scope: CoroutineScope, topY: Float, animationSpec: AnimationSpec<Float>?) {
        // As with x, an unchanged target returns early and nothing runs while dragging.
        if (topY == targetTopY)
            return
        targetTopY = topY
        if (!isDragging) {
            scope.launch {
                if (animationSpec != null)
                    _topY.animateTo(topY, animationSpec)
                else
                    _topY.snapTo(topY)
            }
        }
    }

    /** Animate to after snapTo was called so that values of @see topY equals @see targetTopY.
     * @param scope CouroutineScope in composition.
     */
    fun animateToTargetTopY(scope: CoroutineScope, animationSpec: AnimationSpec<Float> = spring(Spring.DampingRatioMediumBouncy)) {
        scope.launch {
            _topY.animateTo(targetTopY, animationSpec)
        }
    }

    /** Immediately move to a top y position, but target keeps unchanged.
     * Such that we can later animate with it again to the actual target position.
     * @param scope CoroutineScope, needs to stay in composition while item is moved.
     * @param topY The temporary target.
     */
    fun moveTemporarilyToTopY(scope: CoroutineScope, topY: Float) {
        scope.launch {
            _topY.snapTo(topY)
        }
    }

    /** Set target alpha and animate there.
     * @param scope CoroutineScope in composition.
     * @param alpha The target alpha.
     * @param animationSpec Animation spec if we want to animate the change. If null, set the alpha without animation.
     */
    fun fadeToAlpha(scope: CoroutineScope, alpha: Float, animationSpec: AnimationSpec<Float>?) {
        if (alpha == targetAlpha)
            return
        targetAlpha = alpha
        // Alpha follows its target even during a drag, unlike the position.
        scope.launch {
            if (animationSpec != null)
                _alpha.animateTo(alpha, animationSpec)
            else {
                _alpha.snapTo(alpha)
            }
        }
    }

    suspend fun startDragging() {
        // Any earlier drag gets a Cancel before the new Start is emitted, so the interaction
        // source never holds two open drags from this item.
        cancelDragging()
        val interaction = DragInteraction.Start()
        // The interaction is stored only after emit returns, which may suspend.
        interactionSource.emit(interaction)
        this.interaction = interaction
        isDragging = true
        // The dragged item gets 2. After a drag it falls back to 1, not to the initial 0.
        elevation = 2f
    }

    suspend fun  endDragging() {
        interaction?.let {
            interactionSource.emit(DragInteraction.Stop(it))
        }
        interaction = null
        isDragging = false
        elevation = 1f
    }

    suspend fun cancelDragging() {
        interaction?.let {
            interactionSource.emit(DragInteraction.Cancel(it))
        }
        interaction = null
        isDragging = false
        elevation = 1f
    }
}
