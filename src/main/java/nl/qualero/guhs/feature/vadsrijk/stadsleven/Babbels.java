package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8Steden;

/**
 * Waar ‘t stadsleven over kletst. Hier verzinnen we geen gesprekken
 * maar {@link net.minecraft.network.chat.Component Components} met
 * {@code translatable}-sleutels. de client beslist uiteindelijk welke
 * taal een speler hoort.
 *
 * <p> elke pool heeft een eigen sleutel + max. index, zodat we een
 * willekeurig regeltje kunnen plukken dat in de taal van die speler
 * staat.
 *
 * <p>Roddels komen eerst uit de eigen pool van de stad; heeft die niets,
 * dan uit de pool van de zone.
 */
final class Babbels {
    static final int NJEG = 6;
    static final int KLETS = 14;
    static final int ROD = 10;
    static final int KIND = 8;
    static final int IJS = 3;
    static final int SOEP = 3;
    static final int MUZIEK = 4;
    static final int PICKNICK = 5;
    static final int WANDEL = 5;
    static final int KAT = 3;
    static final int SPEEL = 6;

    static final double HOOR = 20.0;
    static final int MAX_TEGELIJK = 3;

    static Boolean testHoort;

    private Babbels() {}

    static MutableComponent regel(String pool, int n, RandomSource r) {
        // n must be at least 1 (nextInt rejects 0). The key suffix runs from 0 to n-1, so n has to
        // match the number of lines in that pool.
        return Component.translatable("vadsrijk.stadsleven." + pool + "." + r.nextInt(n));
    }

    static MutableComponent kletsregel(Steden.Stad stad, RandomSource r) {
        // 9 op 20 roddel, 7 op 20 klets, 4 op 20 njeg
        int k = r.nextInt(20);
        if (k < 9) {
            String eigen = Z8Steden.roddel(stad.id(), r);
            if (eigen != null) return Component.translatable(eigen);
            // The zone is clamped to 1..9 so a pool key always exists. Zone 0 falls back to z1 and
            // zone 12 to z9.
            int z = Math.max(1, Math.min(9, stad.zone()));
            return regel("roddel.z" + z, ROD, r);
        }
        if (k < 16) return regel("klets", KLETS, r);
        return regel("njeg", NJEG, r);
    }

    static Component bubbel(MutableComponent tekst) {
        return Component.literal("“").append(tekst).append("”").withStyle(ChatFormatting.WHITE);
    }

    static boolean iemandHoort(ServerLevel sl, Vec3 p) {
        // When set, this answer replaces the player check entirely, both true and false.
        if (testHoort != null) return testHoort;
        for (ServerPlayer sp : sl.players()) {
            // The squared distance is compared against 20², which is a 20-block hearing radius.
            if (StadsLeven.ziet(sp) && sp.distanceToSqr(p) < 20.0 * 20.0) return true;
        }
        return false;
    }

    static boolean praat(
        ServerLevel sl, Groep g, List<LevenGuh> sprekers, MutableComponent tekst, int ticks) {
        if (g.t < g.volgendeBubbel || sprekers.isEmpty()) return false;
        // The next chance is set before the remaining checks, 70..179 ticks ahead, so a refused
        // bubble still waits a full interval.
        g.volgendeBubbel = g.t + 70 + sl.getRandom().nextInt(110);
        LevenGuh s = sprekers.get(sl.getRandom().nextInt(sprekers.size()));
        // If the chosen speaker is already talking, this turn is skipped rather than picking
        // someone else.
        if (s.praat()) return false;
        if (!iemandHoort(sl, s.position())) return false;
        // At most MAX_TEGELIJK bubbles may be open at once in one city.
        if (StadsLeven.bubbelsIn(g.stad) >= MAX_TEGELIJK) return false;
        s.zeg(bubbel(tekst), ticks);
        return true;
    }
}
