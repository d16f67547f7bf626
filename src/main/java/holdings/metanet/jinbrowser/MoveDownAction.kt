package holdings.metanet.jinbrowser

import java.util.Collections
import kotlin.jvm.internal.Ref

/** Move-down action: if unanswered and not already last, swap the item at
 *  [pos] with the one below it in [order] and re-render via [drawOrder]. */
internal class MoveDownAction(
    private val answered: Ref.BooleanRef,
    private val pos: Int,
    private val order: MutableList<Int>,
    private val drawOrder: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The last index is size - 1. With 4 items, pos 3 cannot move down.
        if (!answered.element && pos < order.size - 1) {
            Collections.swap(order, pos, pos + 1)
            // The `!!` throws if drawOrder hasn't been assigned yet.
            drawOrder.element!!.invoke()
        }
    }
}
