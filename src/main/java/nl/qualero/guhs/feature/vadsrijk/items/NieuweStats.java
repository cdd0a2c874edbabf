package nl.qualero.guhs.feature.vadsrijk.items;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Werking van de nieuwe stats: verdediging negeren, bazenschade, leven per treffer
 * en kans op een elementeffect.
 */
public final class NieuweStats {

    private NieuweStats() {}

    /** Deel van de verdediging dat genegeerd wordt (0..1), begrensd door de balans. */
    public static double negeren(Stats s) {
        // The stat is a percentage, clamped to 0..negeren_max before dividing. Example: 30 with a
        // cap of 25 gives 0.25.
        return Math.max(0, Math.min(ItemsBalans.get("negeren_max"),
                s.get(Stat.VERDEDIGING_NEGEREN))) / 100.0;
    }

    /** Schade na een aanval: extra tegen bazen en een deel van de elementweerstand genegeerd. */
    public static double naAanval(double n, Stats s, LivingEntity doel, double ef, double negeren) {
        // A negative boss-damage stat is ignored. Example: 20 gives ×1.2.
        if (doel instanceof VadsrijkBaas) n *= 1 + Math.max(0, s.get(Stat.BAZENSCHADE)) / 100.0;
        // Rescales damage already taken at factor ef to the factor elementNa would give. Example:
        // ef 0.5, negeren 0.2 gives 0.6 / 0.5 = ×1.2. The ef > 0 check avoids dividing by zero.
        if (ef > 0 && ef < 1 && negeren > 0) n *= (ef + (1 - ef) * negeren) / ef;
        return n;
    }

    /** Elementfactor na negeren. */
    public static double elementNa(double ef, double negeren) {
        if (ef >= 1) return ef;   // geen weerstand: niets te negeren
        return ef + (1 - ef) * negeren;
    }

    static void installeer() {
        Schade.NA_KLAP.add(NieuweStats::naKlap);
    }

    private static void naKlap(Schade.Uitkomst u) {
        Schade.Klap k = u.klap();
        // Alleen echte klappen van een speler op een Vadsrijk-wezen.
        if (!(k.bron() instanceof ServerPlayer speler)
                || !(k.doel() instanceof VadsrijkMob m) || u.schade() <= 0
                || k.soort() == Schade.Soort.WAAR || "status".equals(k.skillId())) return;
        Stats s = Spelers.stats(speler);
        double leven = s.get(Stat.LEVEN_PER_TREFFER);
        if (leven > 0 && magHealen(speler)) Schade.heal(speler, speler, leven);
        // Chance is a percentage capped by effect_max; nextDouble * 100 turns the roll into the
        // same 0..100 range.
        double kans = Math.min(ItemsBalans.get("effect_max"), s.get(Stat.KANS_OP_EFFECT));
        if (kans > 0 && !m.geplofd() && speler.getRandom().nextDouble() * 100 < kans)
            zetEffect(k.element(), m, u.schade(), speler);
    }

    // Aantal heals per speler per tik: [tik, aantal].
    private static final Map<UUID, long[]> HEALS = new ConcurrentHashMap<>();

    private static boolean magHealen(ServerPlayer p) {
        long nu = p.level().getGameTime();
        // The counter restarts whenever the game time differs from the stored tick. With
        // leven_per_tik 3, the fourth hit in one tick does not heal.
        long[] t = HEALS.computeIfAbsent(p.getUUID(), x -> new long[2]);
        if (t[0] != nu) { t[0] = nu; t[1] = 0; }
        return ++t[1] <= ItemsBalans.get("leven_per_tik");
    }

    /** Welk statuseffect bij welk element hoort; null = geen effect. */
    @Nullable
    public static Status effectVan(Element e, boolean baas) {
        return switch (e) {
            case VUUR -> Status.BRANDEND;
            case WATER -> Status.PLAKKERIG;
            case NATUUR -> Status.GESPOREN;
            case ROZE -> baas ? null : Status.VERDOOFD;   // een baas wordt niet verdoofd
            default -> null;
        };
    }

    static void zetEffect(Element e, VadsrijkMob m, double schade, ServerPlayer p) {
        Status st = effectVan(e, m instanceof VadsrijkBaas);
        if (st == null) return;
        switch (st) {
            // The strength floor of 1 matters on small hits. Example: 5 damage gives 0.5, raised
            // to 1.
            case BRANDEND -> Statussen.geef(m, st, 60, Math.max(1, schade * 0.1), p);
            case GESPOREN -> Statussen.geef(m, st, 60, Math.max(1, schade * 0.08), p);
            case PLAKKERIG -> Statussen.geef(m, st, 40, 0.35, p);
            case VERDOOFD -> Statussen.geef(m, st, 10, 1, p);
            default -> {}
        }
    }

    static void vergeet(UUID id) { HEALS.remove(id); }
}
