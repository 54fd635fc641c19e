package de.valnevel.metronomenext.ui.widgets

import de.valnevel.metronomenext.serializers.PersistentListSerializer

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import kotlin.random.Random

/** List of widgets on main screen.
 * @property widgets List of widgets. Do not modify this directly. Use provided functions to
 *   change this.
 */
@Serializable
data class WidgetList(
    @Serializable(with = PersistentListSerializer::class)
    val widgets: PersistentList<Widget>
) {
    /**
     * The callback is not serialized. After deserialization it is an empty lambda until
     * setOnPropertyChangedListener is called.
     */
    @Transient
    private var onPropertyChanged : () -> Unit = { }

    constructor(vararg widgets: Widget): this(persistentListOf(*widgets))
    val size: Int
        get() = widgets.size
    operator fun get(i: Int) = widgets[i]
    /** Create a deep copy of this object including all properties.
     * @return Deep copy of this object.
     */
    fun deepCopy(): WidgetList {
        // Every method that returns a new list copies this callback over, so a listener set once
        // follows all later versions.
        val onPropertyChanged = this.onPropertyChanged
        return WidgetList(widgets.map { it.clone() }.toPersistentList()).also {
            it.onPropertyChanged = onPropertyChanged
        }
    }

    /** Set callback which gets informed when one of the contained widgets has changed.
     * If we created a widget list, we should set a function by which this and its
     * contained widget can inform us that something has changed.
     * @param listener Callback function which gets called if any of the widgets in this list
     *   has changed its properties somehow.
     */
    fun setOnPropertyChangedListener(listener: () -> Unit) {
        // The listener is stored so widgets added later get it too.
        onPropertyChanged = listener
        for (w in widgets)
            w.setOnPropertyChangedListener(listener)
    }

    /** Add a widget to this list.
     * @param widget Widget which we want to add.
     * @param index Index at which widget shall be inserted at.
     */
    fun add(widget: Widget, index: Int): WidgetList {
        val key = widget.key
        var untakenWidget = widget

        // Long.MAX_VALUE marks a widget without a key. Such a widget, or one whose key is already
        // taken, is cloned with a fresh key.
        if (key == Widget.NO_KEY) {
            untakenWidget = widget.clone(createNewWidgetKey())
        }
        else {
            untakenWidget = if (widgets.firstOrNull { it.key == key } == null)
                widget
            else
                widget.clone(createNewWidgetKey())
        }

        // The listener is attached to the widget being inserted, which may be the caller's own
        // object. The index must lie in 0..size.
        widgets.addingAt(index, untakenWidget.also {
            it.setOnPropertyChangedListener(onPropertyChanged)
        }).let {
            return WidgetList(it).also {it.onPropertyChanged = onPropertyChanged }
        }
    }
    /** Modify a widget in this list.
     * @param widget Widget with which the corresponding widget within this list will be replaced
     *   with. The widget is identified by its key property.
     */
    fun modify(widget: Widget): WidgetList {
        var index = -1
        for (i in widgets.indices) {
            if (widgets[i].key == widget.key) {
                index = i
                break
            }
        }
        // An unknown key leaves this list unchanged.
        if (index >= 0) {
            widgets.builder().apply {
                widget.setOnPropertyChangedListener(onPropertyChanged)
                set(index, widget)
            }.build().let {
                return WidgetList(it).also {it.onPropertyChanged = onPropertyChanged }
            }
        }
        return this
    }
    /** Remove a widget within this list.
     * @param key Key of the widget which will be removed.
     */
    fun remove(key: Long): WidgetList {
        widgets.removingAll { it.key == key }.let {
            // The same instance means nothing matched, so no new list is made.
            return if (it === widgets) this
            else WidgetList(it).also {it.onPropertyChanged = onPropertyChanged }
        }
    }

    /** Return new widget list holding the widgets of the other list and the callback of this list.
     * @param other List whose widgets will be taken over.
     * @return New widget list with the widgets of other.
     */
    fun adopt(other: WidgetList): WidgetList {
        // The widgets of other are shared, not cloned, and keep whatever listener they had.
        return WidgetList(other.widgets).also {
            it.onPropertyChanged = onPropertyChanged
        }
    }

    /** Move a widget in the list by a certain number of positions.
     * @param key Key of the widget we want to move.
     * @param numPositions By how many positions the widget should move. This can be negative or
     *   positive.
     * @param doNotMoveBeyond The widget is neither moved from nor to this position or beyond.
     * @return This object (unmodified) if something goes wrong, or a new WidgetList object,
     *   where the widget is moved.
     */
    fun moveWidget(key: Long, numPositions: Int, doNotMoveBeyond: Int = widgets.size): WidgetList {
        if (numPositions == 0)
            return this
        var index = -1
        for (i in widgets.indices) {
            if (widgets[i].key == key) {
                index = i
                break
            }
        }
        // An unknown key gives -1 and fails here. Widgets at doNotMoveBeyond or later never move.
        if (index !in 0 until doNotMoveBeyond)
            return this
        // A widget already at the edge in the move direction returns this instead of an identical
        // copy.
        if (index == 0 && numPositions < 0)
            return this
        if (index == doNotMoveBeyond - 1 && numPositions > 0)
            return this

        // The position applies to the list after removal. With size 5, doNotMoveBeyond 3, index 1
        // and +5, the widget is inserted at 2.
        val insertPosition = (index + numPositions).coerceIn(0, doNotMoveBeyond - 1)
        val insertWidget = widgets[index]
        return WidgetList(widgets.removingAt(index).addingAt(insertPosition, insertWidget)).also {
            it.onPropertyChanged = onPropertyChanged
        }
    }

    /**
     * Long.MAX_VALUE is skipped because it means "no key". Drawing repeats until the key is
     * unused.
     */
    private fun createNewWidgetKey(): Long {
        var key: Long
        do {
            key = Random.nextLong()
        } while(key == Widget.NO_KEY || widgets.any { it.key == key })
        return key
    }
}
