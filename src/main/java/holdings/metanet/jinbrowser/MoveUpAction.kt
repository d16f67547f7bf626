package holdings.metanet.jinbrowser

import java.util.Collections
import kotlin.jvm.internal.Ref

/** Move-up action: if unanswered (`answered` ref false) and not already first
 *  (`pos > 0`), swap the item at [pos] with the one above it in [order] and
 *  re-render via [drawOrder]. */
internal class MoveUpAction(
    private val answered: Ref.BooleanRef,
    private val pos: Int,
    private val order: MutableList<Int>,
    private val drawOrder: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Once answered, the order is frozen and taps do nothing.
        if (!answered.element) {
            if (pos > 0) {
                Collections.swap(order, pos, pos - 1)
                // `pos` was fixed when this action was built, so each redraw needs fresh actions.
                // It throws if drawOrder is unset.
                drawOrder.element!!.invoke()
            }
        }
    }
}
