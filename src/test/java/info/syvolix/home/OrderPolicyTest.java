/*
 * Unit tests for OrderPolicy's static list helpers. reconcile and complete fit a saved key order
 * to the keys now available, mergeVisible writes a reordered visible subset back into the full
 * order, and move shifts one key by an offset.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.List;

import org.junit.Test;

public class OrderPolicyTest {
    @Test public void completeAndReconcileKeepSavedOrder() {
        // reconcile keeps the saved order, dropping the unknown "x" and the second "c"; complete
        // does the same, then appends the missing "b" and "d" in available order.
        assertEquals(List.of("c", "a"), OrderPolicy.reconcile(List.of("c", "x", "a", "c"), List.of("a", "b", "c")));
        assertEquals(List.of("c", "a", "b", "d"),
                OrderPolicy.complete(List.of("c", "x", "a", "c"), List.of("a", "b", "c", "d")));
        assertEquals(List.of("a", "b"), OrderPolicy.complete(List.of(), List.of("a", "b")));
    }

    @Test public void mergeVisibleKeepsHiddenSlotsAndMoveClamps() {
        // The visible keys fill the slots the old visible keys held, so hidden "x" and "y" keep
        // their places; the new key "n" is appended.
        assertEquals(List.of("b", "x", "a", "y"),
                OrderPolicy.mergeVisible(List.of("a", "x", "b", "y"), List.of("b", "a")));
        assertEquals(List.of("b", "x", "a", "y", "n"),
                OrderPolicy.mergeVisible(List.of("a", "x", "b", "y"), List.of("b", "a", "n")));
        // Offsets clamp to the ends: +5 from index 0 lands last and -9 from index 2 lands first.
        // An unknown key returns an equal list that is a distinct object.
        assertEquals(List.of("b", "c", "a"), OrderPolicy.move(List.of("a", "b", "c"), "a", 5));
        assertEquals(List.of("c", "a", "b"), OrderPolicy.move(List.of("a", "b", "c"), "c", -9));
        assertEquals(List.of("b", "a", "c"), OrderPolicy.move(List.of("a", "b", "c"), "b", -1));
        List<String> order = List.of("a", "b");
        List<String> same = OrderPolicy.move(order, "z", 1);
        assertEquals(order, same);
        assertNotSame(order, same);
    }
}
