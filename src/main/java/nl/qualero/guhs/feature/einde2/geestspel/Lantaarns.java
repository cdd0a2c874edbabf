package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestWezen;
import nl.qualero.guhs.feature.einde2.geestwezens.Libelkonijnguh;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De **verdwaalde lantaarngeesten**.
 * Acht geesten zweven verspreid door de zones; klik er één aan en hij volgt je,
 * breng hem bij de **lantaarnboom** en hij hangt aan zijn haak.
 * Alle acht thuis → Libelkonijnguh verschijnt.
 *
 * <p>Gevolgde geesten zweven elke tick in een boogje achter de speler mee.
 */
public final class Lantaarns {

    /** Hoe dicht bij de boom telt "thuisgebracht". */
    public static final double THUIS = 7.0;
    /** Per speler: de nummers van de lantaarns die hem volgen. */
    private static final Map<UUID, Set<Integer>> VOLGT = new ConcurrentHashMap<>();

    private Lantaarns() {}

    private static Verhaallijn lijn() { return GeestLijnen.lantaarns(); }

    /** Lantaarnen die al thuis zijn (quest-vlaggen). */
    static boolean thuis(ServerPlayer p, int n) { return lijn().vlag(p, "thuis_" + n); }

    /** In welke zone een marker ligt (null = geen). */
    static @Nullable String zoneVan(String marker) {
        // Null when the marker has no midpoint.
        Vec3 v = GeestPlek.midden(marker);
        if (v == null) return null;
        // The first zone whose box holds the marker's midpoint wins.
        for (String z : nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld.ZONES) {
            AABB d = GeestPlek.doos("zone_" + z);
            if (d != null && d.contains(v)) return z;
        }
        return null;
    }

    /** Een lantaarn in een gesloten zone is nog niet bereikbaar. */
    static boolean bereikbaar(ServerPlayer p, int n) {
        String z = zoneVan("verdwaalde_lantaarn_" + n);
        // A lantern outside every zone is always reachable.
        return z == null || GeestToegang.zoneOpen(p, z);
    }

    /** Dichtstbijzijnde bereikbare verdwaalde-marker die nog niet thuis is. */
    static @Nullable String volgende(ServerPlayer p) {
        String best = null;
        double afstand = Double.MAX_VALUE;
        for (int n = 1; n <= 8; n++) {
            if (thuis(p, n) || !bereikbaar(p, n)) continue;
            Vec3 v = GeestPlek.midden("verdwaalde_lantaarn_" + n);
            // Squared distances are compared. The strict < keeps the lower number on a tie.
            if (v != null && v.distanceToSqr(p.position()) < afstand) {
                afstand = v.distanceToSqr(p.position());
                best = "verdwaalde_lantaarn_" + n;
            }
        }
        return best;
    }

    /** Elke tick: laat de gevolgde geesten in een boogje achter de speler meezweven. */
    static void elkeTick(ServerPlayer p) {
        java.util.Set<Integer> volgt = VOLGT.get(p.getUUID());
        if (volgt == null || volgt.isEmpty()) return;
        int i = 0;
        // i counts only the lanterns whose actor exists, so missing ones leave no gap in the arc.
        for (int n : volgt) {
            net.minecraft.world.entity.Entity e = GeestActeurs.van(p, "lantaarn_" + n);
            if (e == null) continue;
            // Elk om z'n eigen hoek achter de speler; ver weg → direct erheen.
            double hoek = Math.toRadians(p.getYRot() + 140 + i * 45)
                    + Math.sin((p.tickCount + n * 9) * 0.08) * 0.2;
            // Radius 1.6 blocks around the player, with a height of 1.6 ± 0.25.
            Vec3 doel = p.position().add(-Math.sin(hoek) * 1.6,
                    1.6 + Math.sin((p.tickCount + n * 13) * 0.12) * 0.25,
                    Math.cos(hoek) * 1.6);
            Vec3 nu = e.position();
            Vec3 stap = doel.subtract(nu);
            // More than 20 blocks away it jumps straight to the target. Closer, it covers a
            // quarter of the remaining gap each tick.
            if (stap.lengthSqr() > 20 * 20) e.teleportTo(doel.x, doel.y, doel.z);
            else e.setPos(nu.add(stap.scale(0.25)));
            i++;
        }
    }

    /**
     * Verdwaalde lantaarns verschijnen als de speler dichtbij is, gevolgde worden
     * bij de boom thuisgebracht, en thuisgebrachte hangen aan hun haak.
     */
    static void tick(ServerPlayer p) {
        // Counts lanterns already home plus those handed in during this tick.
        int thuisN = 0;
        Vec3 boom = GeestPlek.midden("lantaarnboom");
        java.util.Set<Integer> volgt = VOLGT.computeIfAbsent(p.getUUID(),
                k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
        // --- nog verdwaald: volgen / in-de-wereld ---
        for (int n = 1; n <= 8; n++) {
            String naam = "lantaarn_" + n;
            if (thuis(p, n)) { thuisN++; continue; }
            if (volgt.contains(n)) {
                // gevolgd, nog niet thuis: bij de boom → thuis.
                if (boom != null && p.position().closerThan(boom, THUIS)) {
                    breng(p, n); thuisN++;
                }
                continue; // zweeft — elkeTick beweegt hem
            }
            Vec3 plek = GeestPlek.midden("verdwaalde_lantaarn_" + n);
            // Spawned within 48 blocks, removed when farther away or when its zone is closed.
            boolean wil = plek != null && bereikbaar(p, n)
                    && p.position().closerThan(plek, 48);
            if (wil) {
                GeestActeurs.zorg(p, naam, "guhs:lantaarngeest",
                        plek.add(0, 0.8, 0), p.getRandom().nextFloat() * 360, t -> {
                            // The & 3 keeps the type in 0..3.
                            t.putInt("Soort", naam.hashCode() & 3);
                            t.putBoolean("Stil", true);
                        });
            } else if (GeestActeurs.heeft(p, naam)) {
                GeestActeurs.weg(p, naam, false);
            }
        }
        // --- thuis: aan hun haak in de boom ---
        int k = 0;
        for (int n = 1; n <= 8; n++) {
            if (!thuis(p, n)) continue;
            k++;
            String naam = "haak_" + k;
            Vec3 haak = GeestPlek.midden("lantaarnboom_haak_" + k);
            boolean wil = haak != null && p.position().closerThan(haak, 56);
            if (wil) {
                int soort = n & 3;
                GeestActeurs.zorg(p, naam, "guhs:lantaarngeest",
                        haak.add(0, -1.1, 0), 0f, t -> {
                            t.putInt("Soort", soort); t.putBoolean("Stil", true);
                        });
            } else if (GeestActeurs.heeft(p, naam)) {
                GeestActeurs.weg(p, naam, false);
            }
        }
        // Only raises the stored step and never lowers it.
        if (thuisN > lijn().stap(p)) lijn().zet(p, thuisN);
    }

    /** Klik een zwevende geest: begin te volgen. */
    static boolean klik(ServerPlayer p, GeestWezen w) {
        String naam = GeestActeurs.naam(w);
        // Only the player's own actor named "lantaarn_<number>" counts.
        if (naam == null || !p.getUUID().equals(GeestActeurs.eigenaar(w))
                || !naam.startsWith("lantaarn_")) return false;
        int n;
        try { n = Integer.parseInt(naam.substring("lantaarn_".length())); }
        catch (NumberFormatException e) { return false; }
        java.util.Set<Integer> volgt = VOLGT.computeIfAbsent(p.getUUID(),
                k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
        // add is false when the lantern already follows; the click is still consumed.
        if (volgt.add(n)) {
            lijn().begin(p);
            w.zetAnimatie("knipoog");
            GeestSpel.geluid(p, "geest.lantaarn_tinkel", 0.9F, 1.2F);
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lantaarn.volgt");
            // Uitleg alleen bij de allereerste volger.
            if (lijn().stap(p) == 0 && volgt.size() == 1) {
                GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lantaarn.uitleg");
            }
        }
        return true;
    }

    private static void breng(ServerPlayer p, int n) {
        java.util.Set<Integer> volgt = VOLGT.get(p.getUUID());
        if (volgt != null) volgt.remove(n);
        net.minecraft.world.entity.Entity e = GeestActeurs.van(p, "lantaarn_" + n);
        if (e != null) p.level().sendParticles(p, ParticleTypes.END_ROD, false, false,
                e.getX(), e.getY() + 0.5, e.getZ(), 12, 0.2, 0.3, 0.2, 0.05);
        GeestActeurs.weg(p, "lantaarn_" + n, true);
        lijn().vlag(p, "thuis_" + n, true);
        int thuis = 0;
        // Recounted from the flags, so bringing the same number twice does not count it twice.
        for (int i = 1; i <= 8; i++) if (thuis(p, i)) thuis++;
        lijn().zet(p, thuis);
        GeestSpel.geluid(p, "geest.lantaarn_tinkel", 1.0F, 0.9F + thuis * 0.05F);
        GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lantaarn.thuis", thuis, 8);
        // Runs again on every breng while all eight are home.
        if (thuis >= 8) klaar(p);
    }

    static void klaar(ServerPlayer p) {
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lantaarn.klaar");
        GeestSpel.geluid(p, "stinger.opgelost", 1.0F, 1.0F);
        Vec3 boom = GeestPlek.midden("lantaarnboom");
        if (boom != null) p.level().sendParticles(p, ParticleTypes.END_ROD, false, false,
                boom.x, boom.y + 8, boom.z, 120, 4, 4, 4, 0.04);
        // The guard keeps Libelkonijnguh from being given twice.
        if (!Libelkonijnguh.heeft(p)) Libelkonijnguh.geef(p);
        nl.qualero.guhs.quest.GuhAdvancements.grant(p, "einde2_geest_spel_lantaarns");
        nl.qualero.guhs.feature.bestaand.Schijn.straks(p);
        Mysterie.bloeiCheck(p);
    }

    /**
     * Forgets the followers only; the actors themselves are not removed here.
     */
    static void vergeet(ServerPlayer p) { VOLGT.remove(p.getUUID()); }

    static void testVolg(ServerPlayer p, int n) {
        VOLGT.computeIfAbsent(p.getUUID(), k ->
                java.util.concurrent.ConcurrentHashMap.newKeySet()).add(n);
    }
    static void testBreng(ServerPlayer p, int n) { breng(p, n); }
    static java.util.List<Integer> volgers(ServerPlayer p) {
        java.util.Set<Integer> s = VOLGT.get(p.getUUID());
        // Returns a copy, so callers never see later changes to the set.
        return s == null ? java.util.List.of() : java.util.List.copyOf(s);
    }
}
