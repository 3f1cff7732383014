/*
 * Picks one of two fixed su forms and builds quoted root commands from them.
 */
package info.syvolix.g2modifier;

final class X11RootPolicy {
    interface Probe {
        boolean root(String command);
    }

    static String detect(Probe probe) {
        for (String runner : new String[] {"su -c ", "su 0 sh -c "}) {
            if (probe.root(command(runner, "id -u"))) return runner;
        }
        return null;
    }

    /**
     * Only the two known forms are accepted; each embedded single quote closes, escapes and
     * reopens the quoting, so the command reaches the shell as one argument.
     */
    static String command(String runner, String command) {
        if (!"su -c ".equals(runner) && !"su 0 sh -c ".equals(runner)) {
            throw new IllegalArgumentException("Unverified root mode");
        }
        return runner + "'" + command.replace("'", "'\\''") + "'";
    }
}
