package nl.qualero.guhs.feature.vadsrijk.zone7.deco;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Animatiehoeken van de deco. Ze zijn geen blokstaat-eigenschap maar een
 * functie van {@code gameTime} + partiële ticks en de blokpositie.
 */
public final class VwAnim {
    private VwAnim() {}

    /** Een vaste fase per blok, uit de positie gehasht, tussen 0 en 2π. */
    public static float fase(BlockPos pos) {
        // Multiplying by the large odd constant scatters neighbouring positions; the top 24 bits
        // give 0 to 16777215, and % 6283 / 1000 maps that onto 0.000 to 6.282, just under 2π.
        long h = pos.asLong() * -7046029254386353131L;
        return (h >>> 40) % 6_283 / 1000F;
    }

    /** Waar een kant van de sproeier nu uitspuwt, in graden. */
    public static float sproeiHoek(int arm, double t, BlockPos pos) {
        // Arm 0 centres on 180° and arm 1 on 0°. The added π flips the sine, so the arms swing in
        // mirror by ±55°, one cycle in about 105 ticks.
        return (arm == 0 ? 180F : 0F) + 55F * (float)Math.sin(t * 0.06 + fase(pos) + arm * Math.PI);
    }

    /** De plaats in de wereld van een sproeitip. */
    public static double[] sproeiTip(VwBlok blok, BlockState s, BlockPos pos, int arm, long gameTime, float pt) {
        double hoek = Math.toRadians(sproeiHoek(arm, gameTime + pt, pos));
        // Coordinates are in sixteenths of a block: each tip circles at radius 5 around x 3.5 or
        // 12.5, at height 11, and is divided by 16 at the end.
        double px = (arm == 0 ? 3.5D : 12.5D) + 5D * Math.cos(hoek);
        double pz = 8D - 5D * Math.sin(hoek);
        double[] p = blok.punt(new double[]{px, 11D, pz}, s);
        return new double[]{pos.getX() + p[0] / 16, pos.getY() + p[1] / 16, pos.getZ() + p[2] / 16};
    }

    /** De windhoek in graden: een trage zwaai over 9000 ticks, met bijwind per blok. */
    public static float windHoek(double t, BlockPos pos) {
        // The three swings add up to at most 89°.
        return (float)(70D * Math.sin(t / 9000D * Math.PI * 2) + 14D * Math.sin(t * 0.045 + fase(pos))
                + 5D * Math.sin(t * 0.21));
    }
}
