/*
 * Tracks one pending sleep dispatch by its token and a sending flag, with every method
 * synchronized on the instance. queue stores a token, begin sets sending only for that same token,
 * and finish clears both. cancel succeeds only before begin, so once sending starts the dispatch
 * can only be finished, not cancelled.
 */
package info.syvolix.g2modifier;

final class SleepDispatchGate {
    private boolean sending;
    private String token = "";

    synchronized boolean queue(String value) {
        if (sending || value == null || value.isEmpty()) {
            return false;
        }
        token = value;
        return true;
    }

    synchronized boolean begin(String value) {
        if (sending || token.isEmpty() || !token.equals(value)) {
            return false;
        }
        sending = true;
        return true;
    }

    synchronized boolean cancel() {
        if (sending) {
            return false;
        }
        token = "";
        return true;
    }

    synchronized boolean finish(String value) {
        if (token.isEmpty() || !token.equals(value)) {
            return false;
        }
        token = "";
        sending = false;
        return true;
    }

    synchronized boolean sending() {
        return sending;
    }

    synchronized boolean inFlight() {
        return !token.isEmpty();
    }
}
