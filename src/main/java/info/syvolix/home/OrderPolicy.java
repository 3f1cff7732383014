package info.syvolix.home;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pure order math on lists of IDs.
 */
public final class OrderPolicy {

    /** Reconcile the ordered layout with the available list, appending IDs missing from the order. */
    public static List<String> complete(List<String> order, List<String> available) {
        // Keeps the saved order's sequence for IDs still available; new IDs follow in the order of
        // the available list. Empty order yields the available list without duplicates from the
        // order side.
        List<String> complete = reconcile(order, available);
        for (String id : available) if (!complete.contains(id)) complete.add(id);
        return complete;
    }

    /**
     * Reorder only the IDs currently visible.  Entries of the complete order that are not in the
     * reordered visible list remain at their absolute slots; the visible slots are filled in turn
     * from the reordered visible list.
     */
    public static List<String> mergeVisible(List<String> completeOrder,
                                            List<String> reorderedVisible) {
        List<String> merged = new ArrayList<>();
        Iterator<String> visible = reorderedVisible.iterator();
        for (String id : completeOrder) {
            // A slot belongs to the visible set when its ID appears in the reordered list; hidden
            // IDs keep their absolute position. Example: complete [a,x,b,y], reordered [b,a] gives
            // [b,x,a,y].
            if (reorderedVisible.contains(id)) {
                if (visible.hasNext()) merged.add(visible.next());
            } else {
                merged.add(id);
            }
        }
        // Append any reordered IDs that did not fit into a slot of the complete order.
        while (visible.hasNext()) merged.add(visible.next());
        return merged;
    }

    /** Entries of the order that are still available, without duplicates. */
    public static List<String> reconcile(List<String> order, List<String> available) {
        ArrayList<String> reconciled = new ArrayList<>();
        // Linear contains checks make this quadratic in list size; the first occurrence of a
        // duplicate wins.
        for (String id : order) if (available.contains(id) && !reconciled.contains(id)) reconciled.add(id);
        return reconciled;
    }

    /** Move an element by delta slots, clamped to the list bounds. */
    public static List<String> move(List<String> order, String id, int delta) {
        ArrayList<String> moved = new ArrayList<>(order);
        int index = moved.indexOf(id);
        // An unknown ID returns an unchanged copy, never the caller's list.
        if (index < 0) return moved;
        moved.remove(index);
        // Clamping uses the size after removal, so a large positive delta lands at the end.
        // Example: [a,b,c], move a by 5 gives [b,c,a].
        moved.add(Math.max(0, Math.min(moved.size(), index + delta)), id);
        return moved;
    }
}
