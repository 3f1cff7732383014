package info.syvolix.home;

/** Pure reveal arithmetic for scrolling a section into view. */
final class SectionViewport {
	/** Keep the selected section visible, moving the scroll position only when needed. */
	static int target(int current, int sectionTop, int sectionBottom, int viewportHeight,
			int contentHeight, int padding) {
		int target = current;
		// Bottom is handled first; if the section is taller than the view, the top check then wins
		// and the top stays visible.
		if (sectionBottom > current + viewportHeight - padding)
			target = sectionBottom - viewportHeight + padding;
		if (sectionTop < target + padding)
			target = sectionTop - padding;
		// Clamped to the scroll range; content shorter than the viewport always yields 0.
		return Math.max(0, Math.min(Math.max(0, contentHeight - viewportHeight), target));
	}
}
