package com.obdelio.spellcheck.util;

/**
 * Helper class for processing command-line options.
 */
public class CLOptions {
    String[] args;
    int argp = 0;
    String lastArg;
    String usage;

    public CLOptions(String[] args, String usage) {
        this.args = args;
        this.usage = usage;
    }

    public boolean more() {
        return argp < args.length;
    }

    public String next() {
        if (argp >= args.length) {
            usage();
        }
        // usage() exits the VM, so this index is never past the end.
        return args[argp++];
    }

    /**
     * Only the argument at the cursor is compared, so callers test each option in turn until none
     * matches.
     */
    public boolean withoutArg(String option) {
        if (argp < args.length && args[argp].equals(option)) {
            ++argp;
            return true;
        }

        return false;
    }

    /**
     * An option given as the last argument prints an error and exits instead of returning.
     */
    public boolean withArg(String option) {
        if (argp < args.length && args[argp].equals(option)) {
            ++argp;
            if (argp >= args.length) {
                System.err.println("*** error: option '" + option +
                                   "' requires an argument");
                usage();
            }
            lastArg = args[argp++];
            return true;
        }
        
        return false;
    }

    /**
     * Sticky options (such as <pre>-P10000</pre>) are not supported.
     *
     * @param option command-line option to parse.
     * @return always {@code false}.
     */
    public boolean stickyArg(String option) {
        return false;
    }

    /**
     * Returns the argument of the last option matched by
     * {@link #withArg(String)}.
     */
    public String getArg() {
        // null until withArg has matched once.
        return lastArg;
    }

    /**
     * Returns the argument of the last matched option, parsed as an integer.
     */
    public int getIntArg() {
        // Throws NumberFormatException when the argument is not a decimal integer.
        return Integer.parseInt(lastArg);
    }

    public void usage() {
        System.err.print("usage: ");
        if (usage != null) {
            System.err.println(usage);
        } else {
            System.err.println("?");
        }

        // Never returns: callers rely on the exit with status 1.
        System.exit(1);
    }
}
