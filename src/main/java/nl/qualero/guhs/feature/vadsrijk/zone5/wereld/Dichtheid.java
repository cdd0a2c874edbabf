package nl.qualero.guhs.feature.vadsrijk.zone5.wereld;

/**
 * The shared churchgoer function: a hash of the position, compared to a
 * density. Pure — so the test sees the same choice as the world.
 */
public final class Dichtheid {

    private Dichtheid() {}

    /** Het vaste getal (0..1) voor een plek — hoger betekent eerder wegvallen. */
    public static double getal(double x, double y, double z) {
        // Rounds to half blocks: x 3.1 and 3.2 hash alike, 3.3 does not.
        long h = Math.round(x * 2.0) * 0x9E3779B97F4A7C15L
                ^ Math.round(y * 2.0) * 0xC2B2AE3D27D4EB4FL
                ^ Math.round(z * 2.0) * 1609587929392839161L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        // The top 53 bits become a fraction in [0, 1), never 1.
        h ^= h >>> 33;
        // Een getal tussen 0 en 1, keer op keer hetzelfde.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** Blijft hij staan bij deze dichtheid? — vast per positie. */
    public static boolean blijft(double x, double y, double z, double dichtheid) {
        // So density 1 keeps everyone and 0 keeps nobody.
        return getal(x, y, z) < dichtheid;
    }
}
