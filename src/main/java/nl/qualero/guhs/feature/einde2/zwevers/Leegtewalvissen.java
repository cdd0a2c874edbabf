package nl.qualero.guhs.feature.einde2.zwevers;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.world.WildeDieren;

/**
 * Laat af en toe een leegtewalvis verschijnen op enige afstand van een speler,
 * ver van het midden van de wereld en niet te dicht bij een andere walvis.
 */
public final class Leegtewalvissen {

    /** Om de hoeveel ticks er een poging komt. */
    public static final int TIJD = 600;

    /** Kans van 1 op {@code KANS} per speler per poging. */
    public static final int KANS = 3;

    /** Minimale afstand tot de dichtstbijzijnde andere walvis. */
    public static final int BEREIK = 256;

    /** Kleinste afstand tot de speler waarop een walvis verschijnt. */
    public static final int MIN_AFSTAND = 72;

    /** Grootste afstand tot de speler waarop een walvis verschijnt. */
    public static final int MAX_AFSTAND = 120;

    /** Extra voorwaarde per speler of er een walvis mag komen. */
    public static volatile Predicate<ServerPlayer> MAG_KOMEN = p -> true;

    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        // Phase 250 of 600 keeps this off the tick used by Kruimelkwallen.
        if (!GuheindeFeature.isGuheinde(level) || level.getGameTime() % TIJD != 250L)
            return;

        for (ServerPlayer player : level.players()) {
            if (level.getRandom().nextInt(KANS) != 0)
                continue;
            aanvullen(level, player, level.getRandom());
        }
    }

    /**
     * Of er een walvis bij mag: de speler ziet ze, staat verder dan 960 blokken van
     * het midden, en er is geen andere walvis binnen {@link #BEREIK}.
     */
    public static boolean magErbij(boolean ziet, double x, double z, double dichtsteWalvis) {
        return ziet
                && x * x + z * z > 921600.0
                && (dichtsteWalvis < 0 || dichtsteWalvis > BEREIK);
    }

    /** Afstand tot de dichtstbijzijnde walvis, of {@code -1} als er geen is. */
    public static double dichtste(ServerLevel level, Vec3 plek) {
        double best = -1;
        for (LeegtewalvisguhEntity w : LeegtewalvisguhEntity.alle(level)) {
            double d = Math.sqrt(w.distanceToSqr(plek));
            best = best < 0 ? d : Math.min(best, d);
        }
        return best;
    }

    /** Probeert een walvis te laten verschijnen rond de speler. */
    @Nullable
    public static LeegtewalvisguhEntity aanvullen(ServerLevel level, ServerPlayer player, RandomSource random) {
        if (!MAG_KOMEN.test(player))
            return null;
        if (!magErbij(Walviszicht.ziet(player), player.getX(), player.getZ(), dichtste(level, player.position())))
            return null;

        double a = random.nextDouble() * Math.PI * 2;
        // nextInt(49) gives 0..48, so 72 to 120 blocks.
        double d = MIN_AFSTAND + random.nextInt(MAX_AFSTAND - MIN_AFSTAND + 1);
        double x = player.getX() + Math.cos(a) * d;
        double z = player.getZ() + Math.sin(a) * d;
        // From the player's height -24 to +11, kept within 86..104.
        int y = Mth.clamp(player.getBlockY() - 24 + random.nextInt(36), 86, 104);

        // koers naar een punt opzij van de speler, zodat de walvis langs zwemt
        Vec3 langs = new Vec3(player.getX() - Math.sin(a) * 40, y, player.getZ() + Math.cos(a) * 40);
        // 57.2957... is degrees per radian; subtracting 90 turns the atan2 angle into Minecraft
        // yaw, where 0 faces +Z.
        float koers = (float) (Mth.atan2(langs.z - z, langs.x - x) * 57.2957763671875) - 90;

        return op(level, new Vec3(x, y, z), koers);
    }

    /**
     * Zet een walvis neer op de plek met de gegeven koers, tenzij de plek niet
     * tikt of de weg versperd is.
     */
    @Nullable
    public static LeegtewalvisguhEntity op(ServerLevel level, Vec3 plek, float koers) {
        // Only in entity-ticking chunks, so a new whale moves right away.
        if (!level.isPositionEntityTicking(BlockPos.containing(plek)))
            return null;

        LeegtewalvisguhEntity walvis = E2ZweversFeature.LEEGTEWALVISGUH.get().create(level,
                EntitySpawnReason.TRIGGERED);
        if (walvis == null)
            return null;
        walvis.snapTo(plek.x, plek.y, plek.z, koers, 0f);

        // controleer een paar punten langs de koers op obstakels
        Vec3 f = LeegtewalvisguhEntity.vooruit(koers);
        // Samples from 24 blocks behind to 48 ahead along the course.
        for (int d : new int[] { -24, 0, 24, 48 }) {
            if (walvis.inDeWeg(level, plek.x + f.x * d, plek.z + f.z * d)) {
                // The whale was never added to the level, so discarding it leaves nothing behind.
                walvis.discard();
                return null;
            }
        }

        walvis.setYBodyRot(koers);
        walvis.setYHeadRot(koers);
        WildeDieren.markeer(walvis);
        level.addFreshEntity(walvis);
        return walvis;
    }

    private Leegtewalvissen() {
    }
}
