// Stand-in for Minecraft's LogUtils: only the members that the mod calls.
package com.mojang.logging;

public class LogUtils {
    /** The logger of the calling class, from slf4j. */
    public static org.slf4j.Logger getLogger() {
        return org.slf4j.LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
