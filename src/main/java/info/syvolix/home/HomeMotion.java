/*
 * Gates home-screen animations on a stored "animations" preference combined with the system
 * animator setting, and snaps views straight to their end state when motion is off. Static helpers
 * set up RecyclerView item animators, focus scaling, row slides that are captured before a layout
 * pass and replayed after it, and a horizontal row layout manager whose scrolling turns instant
 * without motion. apply walks a view tree after the setting changes, so running animations are
 * cancelled and views come to rest. HomeScroll is a vertical ScrollView that picks focus between
 * sections by horizontal centre, scrolls whole sections into view and hands its scroll to
 * row-reorder animations.
 */
package info.syvolix.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class HomeMotion {
    /**
     * Milliseconds shared by item moves, row slides and section scrolls, and used as the upper
     * bound of a smooth row scroll.
     */
    static final int DURATION = 220;

    /**
     * Reads only the user's choice, which defaults to true when it was never stored.
     */
    static boolean requested(Context context) {
        return new HomeStore(context).bool("animations", true);
    }

    /**
     * Both must hold: the preference is on and the system animator duration scale is not zero.
     */
    static boolean enabled(Context context) {
        return requested(context) && ValueAnimator.areAnimatorsEnabled();
    }

    static void configure(RecyclerView row) {
        if (!enabled(row.getContext())) {
            // Without an item animator, adapter changes are applied at once with no fade or move.
            row.setItemAnimator(null);
            return;
        }
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Change animations are off so that rebinding an item in place does not cross-fade between
        // two holders.
        animator.setSupportsChangeAnimations(false);
        animator.setMoveDuration(DURATION);
        row.setItemAnimator(animator);
    }

    static void focus(View view, boolean focused) {
        // The running focus animator lives in a view tag, so a quick focus then unfocus cancels
        // the first animator instead of letting two animators fight over the scale.
        Object old = view.getTag(R.id.home_focus_animator);
        if (old instanceof Animator) {
            ((Animator) old).cancel();
        }
        // A focused view grows by 4.5 percent, so a 200 px card becomes about 209 px.
        float scale = focused ? 1.045F : 1F;
        if (!enabled(view.getContext())) {
            view.setScaleX(scale);
            view.setScaleY(scale);
            return;
        }
        // With a single value, each holder animates from the current scale, so a cut-short
        // animation carries on from wherever it stopped.
        PropertyValuesHolder x = PropertyValuesHolder.ofFloat(View.SCALE_X, scale);
        PropertyValuesHolder y = PropertyValuesHolder.ofFloat(View.SCALE_Y, scale);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, x, y);
        animator.setDuration(140);
        animator.setInterpolator(new DecelerateInterpolator());
        view.setTag(R.id.home_focus_animator, animator);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator ended) {
                // The identity check stops an end callback from an older animator from clearing
                // the tag of a newer one.
                if (view.getTag(R.id.home_focus_animator) == ended) {
                    view.setTag(R.id.home_focus_animator, null);
                }
            }
        });
        animator.start();
    }

    /**
     * Re-applies the current motion setting to a view and then, depth-first, to every descendant;
     * run it after the setting changes.
     */
    static void apply(View view) {
        Appearance.refreshMotion(view);
        if (view instanceof RecyclerView) {
            RecyclerView row = (RecyclerView) view;
            // Stops any fling before the item animator is swapped, so the row does not keep
            // scrolling smoothly after motion is turned off.
            row.stopScroll();
            configure(row);
        }
        if (view instanceof HomeScroll) {
            ((HomeScroll) view).updateMotion();
        }
        // With motion off, focus scaling and ViewPropertyAnimator slides are cancelled and the
        // translations set by row slides are reset to zero.
        if (!enabled(view.getContext())) {
            Object old = view.getTag(R.id.home_focus_animator);
            boolean animating = old instanceof Animator;
            if (animating) {
                ((Animator) old).cancel();
            }
            view.animate().cancel();
            view.setTranslationX(0F);
            view.setTranslationY(0F);
            // The scale can only be part-way when a focus animator was cut short, so only then is
            // it snapped to 1.045 if the view or a descendant has focus, or to 1 otherwise.
            if (animating) {
                float scale = view.hasFocus() ? 1.045F : 1F;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                apply(((ViewGroup) view).getChildAt(index));
            }
        }
    }

    /**
     * Records getY for each direct child that has a String tag, before a layout change; untagged
     * children are skipped, and a repeated tag keeps the later child's value. Returns an empty map
     * when motion is off, which makes animateRows do nothing.
     */
    static Map<String, Float> captureRows(ViewGroup parent) {
        Map<String, Float> result = new HashMap<>();
        if (!enabled(parent.getContext())) {
            return result;
        }
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            if (child.getTag() instanceof String) {
                result.put((String) child.getTag(), child.getY());
            }
        }
        return result;
    }

    /**
     * Call after the layout change is requested and before the next frame: the one-shot pre-draw
     * listener runs once the new tops are known and before they are drawn.
     */
    static void animateRows(ViewGroup parent, Map<String, Float> old) {
        if (old.isEmpty() || !enabled(parent.getContext())) {
            return;
        }
        parent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // The listener removes itself first, so it runs only once even when it returns
                // early below.
                parent.getViewTreeObserver().removeOnPreDrawListener(this);
                // Motion may have been turned off between capture and draw.
                if (!enabled(parent.getContext())) {
                    return true;
                }
                for (int index = 0; index < parent.getChildCount(); index++) {
                    View child = parent.getChildAt(index);
                    Float previous = old.get(child.getTag());
                    if (previous == null) {
                        continue;
                    }
                    // Old getY includes any translation, so a row that is still sliding starts
                    // from where it was seen. For example, a row at 300 whose new top is 500 gets
                    // delta -200: it starts 200 px higher and slides down.
                    float delta = previous - child.getTop();
                    // Moves under one pixel are not worth animating.
                    if (Math.abs(delta) < 1F) {
                        continue;
                    }
                    child.animate().cancel();
                    child.setTranslationY(delta);
                    child.animate().translationY(0F).setDuration(DURATION)
                        .setInterpolator(new DecelerateInterpolator()).start();
                }
                return true;
            }
        });
    }

    /**
     * Horizontal, non-reversed LinearLayoutManager for content rows; its scrolling turns instant
     * while motion is off.
     */
    static LinearLayoutManager rowLayout(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] space) {
                super.calculateExtraLayoutSpace(state, space);
                // Reserves at least one item width of extra layout on each side, so off-screen
                // neighbours exist when focus moves to them. Uses the first child's width
                // including decoration insets, or 220 dp before any child is laid out.
                int width = getChildCount() > 0 ? getDecoratedMeasuredWidth(getChildAt(0)) : Ui.dp(context, 220);
                space[0] = Math.max(space[0], width);
                space[1] = Math.max(space[1], width);
            }

            @Override public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
                    boolean immediate, boolean focusedChildVisible) {
                // Forcing immediate when motion is off makes focus-driven scrolling jump instead
                // of glide.
                return super.requestChildRectangleOnScreen(parent, child, rect, immediate || !enabled(context),
                    focusedChildVisible);
            }

            @Override public void smoothScrollToPosition(RecyclerView row, RecyclerView.State state, int position) {
                // With motion off, the row jumps straight to the position instead of running a
                // scroller.
                if (!enabled(context)) {
                    scrollToPosition(position);
                    return;
                }
                LinearSmoothScroller scroller = new LinearSmoothScroller(context) {
                    @Override protected int calculateTimeForScrolling(int dx) {
                        // Keeps each scroll between 60 ms and DURATION: a computed 500 ms becomes
                        // 220, and a computed 20 ms becomes 60.
                        return Math.min(DURATION, Math.max(60, super.calculateTimeForScrolling(dx)));
                    }
                };
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }
        };
    }

    /**
     * Expects a single content ViewGroup as its child, whose direct children are the sections it
     * scrolls into view.
     */
    static final class HomeScroll extends ScrollView {
        /**
         * Section scroll started by moveTo; set to null when it ends or is replaced.
         */
        private ValueAnimator animator;
        /**
         * Slides rows and scroll during a reorder; cancelled by updateMotion, beginRowReorder and
         * detach.
         */
        private ValueAnimator rowAnimator;
        /**
         * Set when the size changes or a section has no height yet, so the next layout retries
         * revealing the focused section.
         */
        private boolean pendingReveal;
        /**
         * While true, the reorder animation drives scrollY; releaseRowScroll clears this flag
         * together with reordering.
         */
        private boolean rowOwnsScroll;
        private boolean reordering;
        /**
         * Destination of the running animator, so that moveTo can ignore a repeat request for the
         * same spot.
         */
        private int scrollDestination;
        /**
         * Raised by each new reorder and on detach, so pre-draw listeners and end callbacks from
         * older reorders do nothing.
         */
        private int reorderRevision;
        private android.view.View reorderTarget;

        HomeScroll(Context context) {
            super(context);
            // Sets smooth scrolling from the current setting and starts with no reorder ownership.
            updateMotion();
        }

        /**
         * Handles only up and down. It climbs from the focused view to its section, scans the
         * following sections in that direction, and picks the focusable whose horizontal centre is
         * nearest the focused view's centre. Other directions, and focus outside the content, use
         * the default search.
         */
        @Override public View focusSearch(View focused, int direction) {
            if ((direction != FOCUS_UP && direction != FOCUS_DOWN)
                || getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
                return super.focusSearch(focused, direction);
            }
            ViewGroup content = (ViewGroup) getChildAt(0);
            View section = focused;
            // Climbs parents until reaching a direct child of content; ends as null when the
            // focused view is not inside content.
            while (section != null && section.getParent() != content) {
                section = section.getParent() instanceof View ? (View) section.getParent() : null;
            }
            if (section == null) {
                return super.focusSearch(focused, direction);
            }
            Rect source = new Rect();
            focused.getDrawingRect(source);
            // Both rects are in this view's coordinates, so centres from different sections can be
            // compared.
            offsetDescendantRectToMyCoords(focused, source);
            // When leaving a card, a section that has any visible card offers only its cards as
            // targets, so other controls in that section are passed over.
            boolean horizontal = focused instanceof Appearance.Card;
            int step = direction == FOCUS_DOWN ? 1 : -1;
            // A section with no eligible focusable is skipped, and the scan moves on to the next
            // section.
            for (int index = content.indexOfChild(section) + step; index >= 0 && index < content.getChildCount(); index += step) {
                View candidateSection = content.getChildAt(index);
                ArrayList<View> candidates = candidateSection.getFocusables(direction);
                boolean onlyCards = false;
                if (horizontal) {
                    for (View candidate : candidates) {
                        if (candidate instanceof Appearance.Card && candidate.isShown()) {
                            onlyCards = true;
                            break;
                        }
                    }
                }
                View best = null;
                int bestDistance = Integer.MAX_VALUE;
                for (View candidate : candidates) {
                    if (!candidate.isShown() || !candidate.isEnabled() || !candidate.isFocusable()) {
                        continue;
                    }
                    if (onlyCards && !(candidate instanceof Appearance.Card)) {
                        continue;
                    }
                    Rect rect = new Rect();
                    candidate.getDrawingRect(rect);
                    offsetDescendantRectToMyCoords(candidate, rect);
                    // Only horizontal distance counts; on a tie, the candidate that comes first in
                    // getFocusables order wins.
                    int distance = Math.abs(rect.centerX() - source.centerX());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
                if (best != null) {
                    return best;
                }
            }
            // Past the last section, down keeps focus where it is; past the first, up uses the
            // default search, which may move focus out of this view.
            return direction == FOCUS_UP ? super.focusSearch(focused, direction) : focused;
        }

        /**
         * Cancels both animators, drops reorder ownership, and allows smooth scrolling only when
         * motion is on; runs from the constructor and from apply.
         */
        void updateMotion() {
            if (animator != null) {
                animator.cancel();
            }
            if (rowAnimator != null) {
                rowAnimator.cancel();
            }
            releaseRowScroll();
            setSmoothScrollingEnabled(enabled(getContext()));
        }

        /**
         * Hands the scroll back to focus-driven section reveals.
         */
        void releaseRowScroll() {
            rowOwnsScroll = false;
            reordering = false;
        }

        /**
         * Also clears pendingReveal, so a later layout does not scroll back to the focused
         * section.
         */
        void toTop(boolean immediate) {
            releaseRowScroll();
            pendingReveal = false;
            if (immediate) {
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                scrollTo(0, 0);
                return;
            }
            moveTo(0);
        }

        /**
         * Call before changing the row order and call animateRowReorder after it. Raising the
         * revision makes the previous reorder's listener and end callback ignore themselves.
         */
        void beginRowReorder() {
            reorderRevision++;
            if (animator != null) {
                animator.cancel();
            }
            if (rowAnimator != null) {
                rowAnimator.cancel();
            }
            reordering = true;
            rowOwnsScroll = true;
        }

        /**
         * old comes from captureRows and selected is the row being moved. scrollY is read now,
         * before the new layout can shift it.
         */
        void animateRowReorder(ViewGroup content, Map<String, Float> old, View selected) {
            reorderTarget = selected;
            final int revision = reorderRevision;
            final int current = getScrollY();
            content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    content.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (revision != reorderRevision) {
                        return true;
                    }
                    // Keeps the selected row inside the viewport with a margin of m = 8 dp, and
                    // the top rule wins when the row is too tall. With m = 8, height 1000 and
                    // current 0, a bottom at 1200 gives 1200 - 1000 + 8 = 208; a top at 900 is not
                    // below 216, so 208 stands.
                    int target = current;
                    if (selected != null) {
                        int margin = Ui.dp(getContext(), 8);
                        if (selected.getBottom() > current + getHeight() - margin) {
                            target = selected.getBottom() - getHeight() + margin;
                        }
                        if (selected.getTop() < target + margin) {
                            target = selected.getTop() - margin;
                        }
                    }
                    // Clamps to [0, content height - viewport]: content of 1500 in a 1000 viewport
                    // caps the target at 500.
                    int maximum = Math.max(0, content.getHeight() - getHeight());
                    final int clamped = Math.max(0, Math.min(maximum, target));
                    // With motion off, translations are cleared, the scroll jumps to the target if
                    // the reorder still owns it, and ownership ends.
                    if (!enabled(getContext())) {
                        for (int index = 0; index < content.getChildCount(); index++) {
                            content.getChildAt(index).setTranslationY(0F);
                        }
                        if (rowOwnsScroll) {
                            scrollTo(0, clamped);
                        }
                        releaseRowScroll();
                        return true;
                    }
                    Map<View, Float> deltas = new HashMap<>();
                    for (int index = 0; index < content.getChildCount(); index++) {
                        View child = content.getChildAt(index);
                        Float before = old.get(child.getTag());
                        // Uses the same before-minus-new-top delta as animateRows; children with
                        // no captured position start at 0 and do not slide.
                        float start = before == null ? 0F : before - child.getTop();
                        child.setTranslationY(start);
                        deltas.put(child, start);
                    }
                    if (rowOwnsScroll) {
                        // Holds the pre-layout scroll so the animation starts from what the user
                        // saw.
                        scrollTo(0, current);
                    }
                    rowAnimator = ValueAnimator.ofFloat(0F, 1F);
                    rowAnimator.setDuration(HomeMotion.DURATION);
                    rowAnimator.setInterpolator(new DecelerateInterpolator());
                    // Progress runs from 0 to 1 under deceleration. Each translation shrinks in
                    // proportion, so a delta of 200 is 100 at progress 0.5, while the scroll moves
                    // linearly in progress from current to clamped.
                    rowAnimator.addUpdateListener(animation -> {
                        float progress = (float) animation.getAnimatedValue();
                        for (Map.Entry<View, Float> entry : deltas.entrySet()) {
                            entry.getKey().setTranslationY(entry.getValue() * (1F - progress));
                        }
                        if (rowOwnsScroll) {
                            scrollTo(0, Math.round(current + (clamped - current) * progress));
                        }
                    });
                    rowAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator ended) {
                            // Only the latest reorder releases ownership; cancel in
                            // beginRowReorder runs after the revision is raised, so the old end
                            // callback is ignored.
                            if (revision == reorderRevision) {
                                releaseRowScroll();
                            }
                        }
                    });
                    rowAnimator.start();
                    return true;
                }
            });
        }

        /**
         * Returns true when a scroll started or jumped, and false when the view is already at the
         * target or already heading there.
         */
        private boolean moveTo(int target) {
            // A repeat reveal for the same destination leaves the running animation alone instead
            // of restarting it.
            if (animator != null && animator.isRunning() && scrollDestination == target) {
                return false;
            }
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            int current = getScrollY();
            // The destination is recorded even when no move is needed.
            scrollDestination = target;
            if (current == target) {
                return false;
            }
            if (!enabled(getContext())) {
                scrollTo(getScrollX(), target);
                return true;
            }
            animator = ValueAnimator.ofInt(current, target);
            animator.setDuration(HomeMotion.DURATION);
            animator.setInterpolator(new DecelerateInterpolator());
            // Plain scrollTo on each frame lets this animator own the timing and the curve.
            animator.addUpdateListener(animation -> scrollTo(getScrollX(), (int) animation.getAnimatedValue()));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator ended) {
                    // Clears the field only if it still holds this animator, so an old animator's
                    // end does not drop a newer one.
                    if (animator == ended) {
                        animator = null;
                    }
                }
            });
            animator.start();
            return true;
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Section positions may have shifted, so the reveal waits for the next onLayout.
            pendingReveal = true;
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Skipped during a reorder, because the reorder animation owns the scroll.
            if (pendingReveal && !reordering) {
                pendingReveal = false;
                revealSection(findFocus());
            }
        }

        @Override public void requestChildFocus(View child, View focused) {
            // Focus moving within the moving row returns without calling super, so neither the
            // default handling nor a reveal runs. Focus anywhere else ends the reorder's ownership
            // first.
            if (reordering && insideMovingRow(focused)) {
                return;
            }
            if (reordering) {
                releaseRowScroll();
            }
            super.requestChildFocus(child, focused);
            revealSection(focused);
        }

        /**
         * Same gating as requestChildFocus. The rectangle is ignored; the whole focused section is
         * revealed instead.
         */
        @Override public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
            if (reordering && insideMovingRow(findFocus())) {
                return false;
            }
            if (reordering) {
                releaseRowScroll();
            }
            return revealSection(findFocus());
        }

        // Scrolling is handled by revealSection, so the default child-rect scrolling is disabled.
        @Override protected int computeScrollDeltaToGetChildRectOnScreen(Rect rectangle) {
            return 0;
        }

        /**
         * Finds the focused view's section and converts its edges to scroll coordinates through
         * content's top. SectionViewport then supplies the target scrollY with an 8 dp margin, and
         * moveTo goes there. Returns false if there is no content, the view is outside it, or
         * sizes are still zero.
         */
        private boolean revealSection(View focused) {
            if (getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
                return false;
            }
            ViewGroup content = (ViewGroup) getChildAt(0);
            View section = focused;
            while (section != null && section.getParent() != content) {
                section = section.getParent() instanceof View ? (View) section.getParent() : null;
            }
            if (section == null) {
                return false;
            }
            if (section.getHeight() == 0 || getHeight() == 0) {
                // The section is not measured yet, so the reveal is retried after the next layout.
                pendingReveal = true;
                return false;
            }
            int sectionTop = content.getTop() + section.getTop();
            int sectionBottom = content.getTop() + section.getBottom();
            return moveTo(SectionViewport.target(
                getScrollY(), sectionTop, sectionBottom, getHeight(), content.getBottom(), Ui.dp(getContext(), 8)));
        }

        /**
         * True when view is reorderTarget or one of its descendants; false for null.
         */
        private boolean insideMovingRow(View view) {
            while (view != null) {
                if (view == reorderTarget) {
                    return true;
                }
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            return false;
        }

        @Override protected void onDetachedFromWindow() {
            // Raising the revision makes any queued pre-draw listener and later end callback
            // ignore themselves once the view is gone.
            reorderRevision++;
            if (animator != null) {
                animator.cancel();
            }
            if (rowAnimator != null) {
                rowAnimator.cancel();
            }
            releaseRowScroll();
            super.onDetachedFromWindow();
        }
    }
}
