/*
 * Snaps the badge alpha to fully opaque, then fades it to transparent over 2000 ms, restarting any
 * fade in progress.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun speedWheelBadgeFade(badgeAlpha: Animatable<Float, AnimationVector1D>) {
    badgeAlpha.snapTo(1f)
    badgeAlpha.animateTo(0f, animationSpec = tween(2000))
}
