/*
 * Draws a random derangement by rejection: shuffle, test with geldig, and repeat until it passes.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.Random;

/**
 * De trekking van de lootjes: een willekeurige derangement, zodat niemand zichzelf trekt en
 * iedereen precies één keer getrokken wordt.
 */
public final class Trekking {

    private Trekking() {
    }

    /**
     * p[i] is de index van de ontvanger van deelnemer i. Onder twee deelnemers is er geen
     * trekking en komt er een lege array uit.
     */
    public static int[] trek(int n, Random random) {
        // Below 2 no derangement exists: a single person could only be assigned to themselves.
        if (n < 2) return new int[0];
        int[] p = new int[n];
        // Shuffle until no one keeps their own index; for any n >= 2 about 1 in e draws succeeds.
        do {
            // Each attempt starts again from the order 0..n−1. With n = 2 the swap happens when
            // nextInt(2) is 0, giving [1, 0]; otherwise [0, 1] fails and the loop repeats.
            for (int i = 0; i < n; i++) p[i] = i;
            for (int i = n - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = p[i];
                p[i] = p[j];
                p[j] = t;
            }
        } while (!geldig(p));
        return p;
    }

    /** Of p een derangement is: elke index komt één keer voor en niemand krijgt zichzelf. */
    public static boolean geldig(int[] p) {
        boolean[] gezien = new boolean[p.length];
        for (int i = 0; i < p.length; i++) {
            // An empty array passes, since it has no entries to fail.
            if (p[i] < 0 || p[i] >= p.length || p[i] == i || gezien[p[i]]) return false;
            gezien[p[i]] = true;
        }
        return true;
    }
}
