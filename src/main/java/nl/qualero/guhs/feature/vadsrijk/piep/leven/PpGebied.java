package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.indeling.VastelandVorm;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.KampvuurReizen;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldReizen;

/**
 * Het gebied van het paradijs: de vorm, of een speler erin is en waar een veilige landing ligt.
 */
public final class PpGebied {
    public static final String GEVONDEN = "pp_gevonden";

    private PpGebied() {}

    /** Boven deze hoogte telt een speler niet als in het paradijs. */
    static final int PLAFOND = 190;

    /** Ligt dit punt binnen de vorm van het paradijs? */
    public static boolean kom(double x, double z) {
        // Snelle afwijzing buiten het vierkant rond het paradijs.
        if (Math.abs(x - 4950) > 340 || Math.abs(z + 1380) > 340) return false;
        // Example: points outside x 4610 to 5290 or z -1720 to -1040 have already returned false.
        double[] r = VastelandVorm.ring(x, z);
        // Still counts as inside when r[0] exceeds r[1] by up to 3.
        return r[0] <= r[1] + 3;
    }

    /** In Vadsrijk, onder het plafond en binnen de vorm. */
    public static boolean in(ServerPlayer p) {
        // Y must be strictly below 190.
        return Vadsrijk.in(p) && p.getY() < PLAFOND && kom(p.getX(), p.getZ());
    }

    /** Of de speler het paradijs gevonden heeft (een Questlog-vlag). */
    public static boolean gevonden(ServerPlayer p) {
        return Questlog.vlag(p, GEVONDEN);
    }

    static boolean vasteland(double x, double y, double z) {
        // Only east of x 3200 and below y 150.
        return x > 3200 && y < 150 && VastelandVorm.vrij(x, z);
    }

    /** De westmond: de uitgang van het paradijs volgens de grauwe nevel. */
    static BlockPos westmond() {
        double[] u = GrauweNevel.paradijsUitgang();
        return BlockPos.containing(u[0], 66, u[1]);
    }

    /** Een veilige landing: bij picknickkleed 2 als het paradijs open is, anders op de grond bij de westmond. */
    public static Vec3 veilig(ServerLevel sl) {
        if (GrauweNevel.paradijsOpen) {
            // KLEEDJES must hold "pp_picknick_2", otherwise the next line fails on null.
            BlockPos kleed = PpLevenPlekken.KLEEDJES.get("pp_picknick_2");
            // Loads the chunk before the safe-place search. Example: x 4415 is in chunk 275.
            sl.getChunk(kleed.getX() >> 4, kleed.getZ() >> 4);
            BlockPos plek = KampvuurReizen.veiligePlek(sl, kleed);
            return plek != null ? Vec3.atBottomCenterOf(plek)
                : WereldReizen.veiligeLanding(sl, kleed);
        }
        BlockPos w = westmond();
        // &15 gives the local block coordinate, also for negative z: -1397 is local 11 in chunk
        // -88. The +1 puts the player on top of the surface.
        int y = sl.getChunk(w.getX() >> 4, w.getZ() >> 4)
            .getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, w.getX() & 15, w.getZ() & 15) + 1;
        // Adding 0.5 centres the player on the block.
        return new Vec3(w.getX() + 0.5, y, w.getZ() + 0.5);
    }
}
