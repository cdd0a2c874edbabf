// Stand-in for Minecraft's ProblemReporter: only the members that the mod calls.
package net.minecraft.util;

public interface ProblemReporter {
    /** Drops every problem it is told of. */
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);
}
