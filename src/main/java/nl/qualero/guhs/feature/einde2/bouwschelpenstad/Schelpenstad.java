package nl.qualero.guhs.feature.einde2.bouwschelpenstad;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/**
 * E2-bouw: de schelpenstad. Wie de pier-kop bereikt, krijgt de zee-stap van de gids.
 */
public final class Schelpenstad {

    /** Gids-stap die bij het bereiken van de pier-kop wordt toegekend. */
    public static final String ZEE = "guheinde/einde2_bouw_schelpenstad_zee";
    /** Plek van de pier-kop. */
    public static final String PIERKOP = "hasselguh_opstap";

    // Overige plekken in de schelpenstad.
    public static final String PARKEER = "kroeg_parkeer";
    public static final String RAND_WEST = "loopgraaf_rand_west";
    public static final String RAND_OOST = "loopgraaf_rand_oost";
    public static final String DROOGTAFEL = "droogtafel";
    public static final String KROON = "kroon";

    /**
     * Check period in ticks; 40 ticks is two seconds at 20 ticks per second.
     */
    private static final int INTERVAL = 40;
    private static final int BIJ = 4;
    private static final int HOOG = 3;

    private Schelpenstad() {}

    /** Wereldpositie van een plek, vanaf de {@code schelpenstad}-ankers. */
    @Nullable
    public static BlockPos wereld(ServerLevel guheinde, String plek) {
        return Plekken.wereld(guheinde, "schelpenstad", plek);
    }

    /** Op de pier-kop: {@code true} als de positie binnen 4 horizontaal en 3 verticaal van de kop ligt. */
    public static boolean opDePier(BlockPos kop, BlockPos pos) {
        // Inclusive box around the kop: 9 by 9 blocks across (-4 to +4) and 7 blocks high (-3 to
        // +3).
        return Math.abs(pos.getX() - kop.getX()) <= BIJ
                && Math.abs(pos.getZ() - kop.getZ()) <= BIJ
                && Math.abs(pos.getY() - kop.getY()) <= HOOG;
    }

    public static void bereikt(ServerPlayer player) {
        // Called again on every check while the player stays on the pier.
        GidsFeature.grant(player, ZEE);
    }

    // Per speler gespreid, eens per INTERVAL ticks, kijken of die op de pier staat.
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Adding the entity id spreads players over the 40 ticks, so their checks do not all land
        // on the same tick. Spectators never get the step.
        if ((player.tickCount + player.getId()) % INTERVAL != 0 || player.isSpectator()) return;
        // The anchors are looked up in the guheinde level only.
        if (player.level().dimension() != GuheindeFeature.GUHEINDE) return;
        // A plek that cannot be resolved gives null, and then nothing is granted.
        BlockPos kop = wereld(player.level(), PIERKOP);
        if (kop != null && opDePier(kop, player.blockPosition())) bereikt(player);
    }
}
