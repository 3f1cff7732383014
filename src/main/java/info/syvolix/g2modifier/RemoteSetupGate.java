/*
 * Makes setup steps obsolete once a newer begin or any restore happens. run executes an action
 * under the lock only if its generation is still current, and restore bumps the generation before
 * running its own action under the same lock.
 */
package info.syvolix.g2modifier;

import java.util.concurrent.atomic.AtomicInteger;

final class RemoteSetupGate {

    interface Action {
        void run() throws Exception;
    }

    private final AtomicInteger generation = new AtomicInteger();

    int begin() {
        return generation.incrementAndGet();
    }

    synchronized boolean run(int expected, Action action) throws Exception {
        if (generation.get() != expected) return false;
        action.run();
        return true;
    }

    void restore(Action action) throws Exception {
        generation.incrementAndGet();
        synchronized (this) {
            action.run();
        }
    }
}
