package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rekent de lichtstraal uit over een vloer van spiegeltegels. Elke tegel heeft één van drie
 * standen (0 `\`, 1 `/`, 2 platliggend — laat door).
 */
public final class Lichtstraal {

    /** De bezochte cellen, het blok waar de straal stopte (of null) en of dat een slot was. */
    public record Pad(List<BlockPos> cellen, @Nullable BlockPos eind, boolean slot) {}

    private Lichtstraal() {}

    /**
     * Direction codes: 0 north (-Z), 1 east (+X), 2 south (+Z), 3 west (-X). Any other value gives
     * a zero step, so the beam would not move.
     */
    public static int dx(int r) { return r == 1 ? 1 : r == 3 ? -1 : 0; }
    public static int dz(int r) { return r == 2 ? 1 : r == 0 ? -1 : 0; }

    /** Richting na het kaatsen op tegel {@code stand}:
     *  `\` (0) ruilt noord↔oost en zuid↔west, `/` (1) ruilt noord↔west en oost↔zuid, `—` (2) laat door. */
    public static int kaats(int richting, int stand) {
        return switch (stand) {
            // Flipping the low bit swaps 0↔1 (north↔east) and 2↔3 (south↔west). This only holds
            // for directions 0..3.
            case 0 -> richting ^ 1;
            // Maps 0↔3 (north↔west) and 1↔2 (east↔south).
            case 1 -> 3 - richting;
            default -> richting;
        };
    }

    /** Volg de straal vanaf {@code bron} in {@code richting}; leest alleen blokstanden en wijzigt
     *  de wereld niet. Stopt bij een slot, een vast blok of na {@link #MAX} stappen. */
    public static Pad volg(BlockGetter level, BlockPos bron, int richting) {
        var cellen = new ArrayList<BlockPos>();
        BlockPos p = bron;
        int r = richting;
        // A closed ring of mirrors would loop forever, so the walk is capped at MAX steps. A cell
        // can then appear in the list more than once.
        for (int i = 0; i < MAX; i++) {
            // The step comes before the read, so bron itself is never tested or added.
            p = p.offset(dx(r), 0, dz(r));
            BlockState s = level.getBlockState(p);
            // Mirrors are tested before the solid-block check because a standing tile has a
            // near-full shape and would otherwise stop the beam. A flat tile (stand 2) also counts
            // as a visited cell.
            if (s.getBlock() instanceof SpiegelBlok) {
                cellen.add(p);
                r = kaats(r, s.getValue(SpiegelBlok.STAND));
            } else if (s.getBlock() instanceof KristalBlokken.Slot) {
                return new Pad(cellen, p, true);
            } else if (!s.isAir() && !s.getCollisionShape(level, p).isEmpty()) {
                // Een vast blok houdt de straal tegen.
                return new Pad(cellen, p, false);
            } else {
                cellen.add(p);
            }
        }
        // A null end means the beam ran out of steps without hitting anything.
        return new Pad(cellen, null, false);
    }

    public static final int MAX = 80;

    private static final DustParticleOptions LICHT = new DustParticleOptions(0xFFF4FC, 0.9f);

    /** Licht langs het pad, één deeltje per bezochte cel. */
    public static void toon(ServerLevel sl, Pad pad, DustParticleOptions stof) {
        for (BlockPos c : pad.cellen()) {
            // One particle per cell, centred and just above the floor, with little vertical spread
            // and zero speed.
            sl.sendParticles(stof, c.getX() + 0.5, c.getY() + 0.55, c.getZ() + 0.5,
                    1, 0.15, 0.03, 0.15, 0);
        }
    }

    public static void toon(ServerLevel sl, Pad pad) {
        toon(sl, pad, LICHT);
    }
}
