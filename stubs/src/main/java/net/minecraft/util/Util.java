// Stand-in for Minecraft's Util: only the members that the mod calls.
package net.minecraft.util;

public class Util {

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Shuffles the list in place with the game's random. */
    public static <T> void shuffle(java.util.List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            T t = list.get(i);
            list.set(i, list.get(j));
            list.set(j, t);
        }
    }

    /** Puts {@code source} in place of {@code target}, keeping the old target as {@code backup}. */
    public static void safeReplaceFile(java.nio.file.Path target, java.nio.file.Path source, java.nio.file.Path backup) {
        // Here an IO failure throws at once; Minecraft's Util retries each move and moves the
        // backup back if the replace fails.
        try {
            if (java.nio.file.Files.exists(target)) {
                java.nio.file.Files.move(target, backup, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            java.nio.file.Files.move(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
