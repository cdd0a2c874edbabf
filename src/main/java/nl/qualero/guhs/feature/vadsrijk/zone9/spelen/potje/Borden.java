package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.SpelBord;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelData;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;

/**
 * Scoreborden voor spelen zonder eigen potje, elk bij een vaste plek.
 */
public final class Borden {
    /**
     * The boolean is passed on as lagerIsBeter, meaning a lower score ranks higher.
     */
    public static final Map<String, SpelSoort> ALLE = Map.of(
            "niesbaan",
                    bord("z9_niesbaan", false),
            "linksom",
                    bord("z9_linksom", true),
            "bedjes",
                    bord("z9_bedjes", true),
            "klim",
                    bord("z9_klim", true));

    private static final Map<String, String> PLEK = Map.of(
            "z9_03_bord", "niesbaan",
            "z9_12_testrondje", "linksom",
            "z9_07_blubs", "bedjes",
            "z9_10_klim_start", "klim");

    private Borden() {}

    private static SpelSoort bord(String id, boolean lager) {
        return new SpelSoort(
                id, (s, l, seed) -> {
                  // These kinds only carry a board. Starting one as a real game always throws.
                  throw new IllegalStateException("only a board: " + id);
                }, 1, () -> Vec3.ZERO, 1, () -> Vec3.ZERO, new int[] {1, 1, 1}, lager, 0, 0, 0);
    }

    /** Schrijf {@code score} in het bord van spel {@code spel}. */
    public static void zet(ServerPlayer p, String spel, int score) {
        // spel must be a key of ALLE, such as "niesbaan", not the board id. An unknown key gives a
        // null kind.
        var s = ALLE.get(spel);
        Z8SpelData.get(p.level().getServer()).zet(p, s.id(), score, s.lagerIsBeter());
    }

    /** Welk bord hoort bij deze positie, of leeg als er geen in de buurt is. */
    public static String hier(BlockPos pos) {
        // This looks for the nearest board spot within 12 blocks. An empty string means none was
        // found, and open relies on that.
        var id = Z9Plek.dichtst(Vec3.atBottomCenterOf(pos), 12, PLEK.keySet());
        return id == null ? "" : PLEK.get(id);
    }

    /** Open het bord bij {@code pos}. Niets doen als daar geen bord hoort. */
    public static void open(ServerPlayer p, BlockPos pos) {
        var s = hier(pos);
        if (!s.isEmpty()) {
            SpelBord.open(p, ALLE.get(s));
        }
    }
}
