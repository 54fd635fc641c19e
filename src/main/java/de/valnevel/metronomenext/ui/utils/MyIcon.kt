package de.valnevel.metronomenext.ui.utils

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import de.valnevel.metronomenext.R

/**
 * Icons of the editable list's overflow menu, each with its drawable.
 */
enum class MyIcons(val resId: Int) {
    OverflowMenu(R.drawable.more_vert_24px),
    Delete(R.drawable.delete_24px),
    Share(R.drawable.share_24px),
    Export(R.drawable.ic_archive),
    Import(R.drawable.ic_unarchive)
}

@Composable
fun MyIcon(icon: MyIcons, contentDescription: String) {
    Icon(ImageVector.vectorResource(icon.resId), contentDescription)
}
