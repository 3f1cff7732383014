/*
 * A custom horizontal RecyclerView for one channel row, in which left and right D-pad focus moves
 * one adapter position at a time and stops at either end instead of leaving the row. When the next
 * tile is not laid out, focusSearch scrolls by about one tile width and then looks again.
 * firstOnEntry returns the first tile, and scrolls and lays out the list at once if needed.
 * forTarget finds the list that belongs to a focused tile or to a row's ChannelRowControls.
 */
package info.syvolix.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

final class ChannelRecyclerView extends RecyclerView {
    static final String FIRST_ON_ENTRY = "first-tile-on-row-entry";

    ChannelRecyclerView(Context context) {
        super(context);
    }

    /**
     * Returns the view at adapter position 0, or null when there is no adapter, no items or no
     * LinearLayoutManager. It stops any fling first, so the position it reads does not change
     * while it is checked.
     */
    View firstOnEntry() {
        if (getAdapter() == null || getAdapter().getItemCount() == 0
                || !(getLayoutManager() instanceof LinearLayoutManager)) return null;
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        stopScroll();
        View view = manager.findViewByPosition(0);
        // The first tile's left edge already sits at the left padding, so the row is at its start
        // and nothing needs to move.
        if (view != null && manager.getDecoratedLeft(view) == getPaddingLeft()) return view;
        // A layout cannot be forced during a layout pass or before the view has a size, so the
        // view found so far is returned as is, even if it is null or scrolled partly off screen.
        if (isComputingLayout() || getWidth() <= 0 || getHeight() <= 0) return view;
        // Scroll back to the start and lay out immediately so the first tile exists.
        manager.scrollToPositionWithOffset(0, 0);
        measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
        return manager.findViewByPosition(0);
    }

    /**
     * Finds the list that owns a focused view: the view's direct parent if that is the list, or
     * else, for a view inside ChannelRowControls, the first ChannelRecyclerView among the children
     * of the controls' parent. Returns null in every other case.
     */
    static ChannelRecyclerView forTarget(View target) {
        if (target == null) return null;
        if (target.getParent() instanceof ChannelRecyclerView)
            return (ChannelRecyclerView) target.getParent();
        if (!(target.getParent() instanceof ChannelRowControls)) return null;
        ViewParent parent = target.getParent().getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++)
                if (group.getChildAt(i) instanceof ChannelRecyclerView)
                    return (ChannelRecyclerView) group.getChildAt(i);
        }
        return null;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Only horizontal moves are handled here; up and down use the normal focus search.
        if (direction != FOCUS_LEFT && direction != FOCUS_RIGHT)
            return super.focusSearch(focused, direction);
        View view = findContainingItemView(focused);
        // Returning the focused view keeps focus where it is; this also happens at the first and
        // last tiles.
        if (view == null || getAdapter() == null) return focused;
        int position = getChildAdapterPosition(view);
        if (position == NO_POSITION || getLayoutManager() == null) return focused;
        int target = position + (direction == FOCUS_RIGHT ? 1 : -1);
        if (target < 0 || target >= getAdapter().getItemCount()) return focused;
        View child = getLayoutManager().findViewByPosition(target);
        if (child != null) return child;
        stopScroll();
        // Scrolls one tile width toward the target, at least 1 pixel so that a zero width still
        // moves, then reads the target again. If it is still not laid out, focus stays put.
        scrollBy(
                (direction == FOCUS_RIGHT ? 1 : -1)
                        * Math.max(1, getLayoutManager().getDecoratedMeasuredWidth(view)),
                0);
        child = getLayoutManager().findViewByPosition(target);
        return child == null ? focused : child;
    }
}
