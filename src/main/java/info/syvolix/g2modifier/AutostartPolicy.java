/*
 * Decides whether autostart should launch now, from the stored selection, the state of the chosen
 * app and whether a launch already happened. Only READY makes shouldLaunch true.
 */
package info.syvolix.g2modifier;

/** Fail-closed decision model for the one-shot autostart feature. */
final class AutostartPolicy {
    private AutostartPolicy() {}

    static Decision evaluate(Selection selection, Candidate candidate,
                             String ownPackage, boolean alreadyLaunched) {
        // Checks run in a fixed order and the first match wins. A selection naming this app's own
        // package gives FORBIDDEN even when a launch already happened, and ALREADY_LAUNCHED is
        // reported before the candidate is looked at.
        if (selection == null || !selection.enabled) return new Decision(Status.DISABLED);
        if (selection.packageName.equals(ownPackage)) return new Decision(Status.FORBIDDEN);
        if (alreadyLaunched) return new Decision(Status.ALREADY_LAUNCHED);
        // A null candidate, or one that is not installed, disabled or unresolvable, gives
        // UNAVAILABLE; all three flags must be true.
        if (candidate == null || !candidate.installed || !candidate.enabled
                || !candidate.resolvable) {
            return new Decision(Status.UNAVAILABLE);
        }
        return new Decision(Status.READY);
    }

    enum Status { DISABLED, READY, UNAVAILABLE, ALREADY_LAUNCHED, FORBIDDEN }

    static final class Selection {
        final boolean enabled;
        final String packageName;
        final String className;

        private Selection(boolean enabled, String packageName, String className) {
            this.enabled = enabled;
            // Null names become empty strings, so evaluate can call equals on packageName without
            // a null check.
            this.packageName = packageName == null ? "" : packageName;
            this.className = className == null ? "" : className;
        }

        static Selection disabled() {
            return new Selection(false, "", "");
        }

        static Selection enabled(String packageName, String className) {
            return new Selection(true, packageName, className);
        }
    }

    static final class Candidate {
        final boolean installed;
        final boolean enabled;
        final boolean resolvable;

        Candidate(boolean installed, boolean enabled, boolean resolvable) {
            this.installed = installed;
            this.enabled = enabled;
            this.resolvable = resolvable;
        }
    }

    static final class Decision {
        final Status status;

        Decision(Status status) { this.status = status; }

        boolean shouldLaunch() { return status == Status.READY; }
    }
}
