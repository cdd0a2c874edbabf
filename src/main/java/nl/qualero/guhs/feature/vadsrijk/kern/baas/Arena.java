package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import net.minecraft.core.BlockPos;

/**
 * Eén baas-ring: een cilinder om een anker, horizontaal een straal,
 * verticaal een band van {@code onder} tot {@code boven} rond het anker.
 */
public record Arena(String id, BlockPos centrum, int straal, BlockPos deur, int respawnSeconden,
                    BlockPos bord, String titelKey,
                    /** Verticale rand-slack van de pops: {@code centrum.y - onder .. centrum.y + boven} (excl.). */
                    int onder, int boven) {

    /** Standaard-slack onder en boven. */
    public static final int STANDAARD_HOOGTE = 24;

    /** Een arena met standaard-slack. */
    public Arena(String id, BlockPos centrum, int straal, BlockPos deur, int respawnSeconden,
                 BlockPos bord, String titelKey) {
        this(id, centrum, straal, deur, respawnSeconden, bord, titelKey,
                STANDAARD_HOOGTE, STANDAARD_HOOGTE);
    }

    /** Valt deze x/y/z in de ring (cilinder + slack)? */
    public boolean binnen(double x, double y, double z) {
        // Horizontal distance is measured from the block centre; height is measured from the block
        // bottom.
        double dx = x - (centrum.getX() + 0.5), dz = z - (centrum.getZ() + 0.5);
        double dy = y - centrum.getY();
        // The radius is inclusive, while both vertical bounds are exclusive.
        return dx * dx + dz * dz <= (double) straal * straal
                && dy > -onder && dy < boven;
    }

    /** Dezelfde ring met een andere straal en slack. */
    public Arena met(int straal, int onder, int boven) {
        return new Arena(id, centrum, straal, deur, respawnSeconden, bord, titelKey, onder, boven);
    }

    /** Kruisen de pops van twee ringen (cirkeloverlap én slack-overlap)? */
    public boolean overlapt(Arena o) {
        double dx = centrum.getX() - o.centrum.getX();
        double dz = centrum.getZ() - o.centrum.getZ();
        // Circles that only touch, at distance exactly the sum of the radii, do not overlap.
        if (dx * dx + dz * dz >= Math.pow(straal + o.straal, 2)) return false;
        // Interval-overlap van de slack-banden [y-onder, y+boven).
        int a0 = centrum.getY() - onder, a1 = centrum.getY() + boven;
        int b0 = o.centrum.getY() - o.onder, b1 = o.centrum.getY() + o.boven;
        // The bands are half-open, so two bands that meet at one y do not overlap.
        return a0 < b1 && b0 < a1;
    }
}
