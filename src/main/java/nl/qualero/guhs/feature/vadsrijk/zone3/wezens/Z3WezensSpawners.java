/*
 * Builds every creature spawner of Zone 3 and hands each one to the shared Spawners registry.
 * registreer empties three public collections and then fills them layer by layer in a fixed order:
 * a jittered grid for three layers, paired spawners on both sides of each branch path, eight
 * points per ring in the bark town, and five leaders at named positions. The grid and branch
 * layouts widen their spacing until the summed instance caps of the plan fit MAX_LEVEND. Any point
 * too close to a path or to a safe place is dropped. Fixed Random seeds make the layout repeat for
 * the same zone data, and laagVan reads the LAAG_VAN map built along the way.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * De spawners van de wezens in Zone 3: een raster per laag, spawners langs de
 * takken, ringen in de schorsstad en de leiders op vaste plekken.
 */
public final class Z3WezensSpawners {
    /** Bovengrens voor de som van de max-waarden van één raster. */
    public static final int MAX_LEVEND = 100;
    /** Elite-kans van de rasterspawners. */
    public static final double ELITE = 0.06;

    /** Eén soort in een mix: type, gewicht, instantieplafond, respawnvertraging, trefstraal. */
    record Soort(String naam, Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                 int gewicht, int max, int respawn, int straal) {
        /**
         * Returns a copy with only the weight replaced, so a mix can reweight a base kind per zone
         * and keep its cap, respawn delay and radius.
         */
        Soort metGewicht(int g) {
            return new Soort(naam, type, g, max, respawn, straal);
        }
    }

    /**
     * kies draws from the returned list with k % total weight, so every list must be non-empty and
     * have a positive total weight.
     */
    interface Mix {
        List<Soort> op(Z3WezensPlekken.Zone zone);
    }

    /** Opgetelde max-waarden per laag-id. */
    public static final Map<String, Integer> MAX_PER_GEBIED = new LinkedHashMap<>();

    /** Alle geregistreerde spawners van Zone 3. */
    public static final List<Spawners.Spawner> ALLE = new ArrayList<>();

    /** Spawner-id → laag. */
    public static final Map<String, Z3WezensPlekken.Laag> LAAG_VAN = new LinkedHashMap<>();

    /**
     * Keeps the forbidden-spawn predicate from being added to Spawners.VERBODEN again when
     * registreer runs more than once; the spawner lists themselves are rebuilt on every call.
     */
    private static boolean geregistreerd;

    private Z3WezensSpawners() {}

    private static Soort soort(String naam,
            Supplier<? extends EntityType<? extends VadsrijkMob>> type,
            int gewicht, int max, int respawn, int straal) {
        return new Soort(naam, type, gewicht, max, respawn, straal);
    }

    /** Bouwt alle spawners van Zone 3 opnieuw op; het spawnverbod wordt maar één keer toegevoegd. */
    public static void registreer() {
        // Clearing first makes a repeated call rebuild instead of append. MAX_PER_GEBIED must be
        // empty before the per-layer registreer reads its running total, or totals would grow
        // across calls.
        ALLE.clear();
        MAX_PER_GEBIED.clear();
        LAAG_VAN.clear();
        if (!geregistreerd) {
            geregistreerd = true;
            // A block position is reported when it lies in Zone 3 and its block centre is either
            // under 5 blocks from a path or within 4 blocks of a safe place.
            Spawners.VERBODEN.add((BiPredicate<ServerLevel, BlockPos>)
                    (sl, p) -> Z3WezensPlekken.inZone(p.getX(), p.getZ())
                            && (Z3WezensPlekken.padAfstand(p.getX() + 0.5, p.getY(), p.getZ() + 0.5) < 5.0
                            || Z3WezensPlekken.veilig(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 4.0)));
        }
        // Order matters: spawner ids take their index from ALLE.size(), so reordering these calls
        // renames the ids of later layers.
        raster(Z3WezensPlekken.KRUINZEE, 3001L, Z3WezensSpawners::kruinMix);
        takken();
        schorsstad();
        raster(Z3WezensPlekken.WORTELVELDEN, 3004L, Z3WezensSpawners::veldMix);
        raster(Z3WezensPlekken.WORTELDUISTER, 3005L, Z3WezensSpawners::duisterMix);
        leiders();
    }

    // ---- Mixen per zone -------------------------------------------------

    private static List<Soort> kruinMix(Z3WezensPlekken.Zone z) {
        Soort rover = soort("bladrover", Z3WezensRegistry.BLADROVER, 2, 3, 700, 14);
        Soort rups = soort("grauwe_rups", Z3WezensRegistry.GRAUWE_RUPS, 3, 2, 800, 16);
        Soort bloem = soort("bijtbloesem", Z3WezensRegistry.BIJTBLOESEM, 3, 3, 700, 12);
        // With weights 6 and 1, k % 7 gives a rover for 0..5 and a caterpillar only for 6; the
        // biting blossom is left out of these zones.
        if (z.id().contains("zeppelin")) {
            return List.of(rover.metGewicht(6), rups.metGewicht(1));
        }
        // Weights 1, 3, 3 give a total of 7; the caterpillar keeps its base weight of 3.
        return List.of(rover.metGewicht(1), rups, bloem);
    }

    private static List<Soort> veldMix(Z3WezensPlekken.Zone z) {
        Soort zwijn = soort("rotzwijn", Z3WezensRegistry.ROTZWIJN, 3, 2, 800, 16);
        Soort slang = soort("wortelslang", Z3WezensRegistry.WORTELSLANG, 2, 2, 800, 14);
        Soort boer = soort("mika_schimmelboer", Z3WezensRegistry.MIKA_SCHIMMELBOER, 2, 2, 800, 14);
        // The schimmel test runs first, so an id that also contains honingmoeras gets the schimmel
        // mix.
        if (z.id().contains("schimmel")) {
            return List.of(zwijn.metGewicht(2), boer.metGewicht(5));
        }
        if (z.id().contains("honingmoeras") || z.id().contains("paddenbloesem")) {
            return List.of(zwijn.metGewicht(2), slang.metGewicht(4), boer.metGewicht(1));
        }
        return List.of(zwijn.metGewicht(4), slang.metGewicht(1), boer.metGewicht(1));
    }

    private static List<Soort> duisterMix(Z3WezensPlekken.Zone z) {
        Soort schim = soort("wortelschim", Z3WezensRegistry.WORTELSCHIM, 4, 3, 700, 14);
        Soort ziener = soort("dove_ziener", Z3WezensRegistry.DOVE_ZIENER, 1, 1, 1200, 10);
        Soort boer = soort("mika_schimmelboer", Z3WezensRegistry.MIKA_SCHIMMELBOER, 2, 2, 800, 12);
        // Corridor zones leave out the seer, so it only spawns in other deep-dark zones.
        if (z.id().contains("gang")) {
            return List.of(schim.metGewicht(5), boer.metGewicht(1));
        }
        return List.of(schim, ziener, boer);
    }

    // ---- Het raster -----------------------------------------------------

    /** Eén geplande spawner. */
    private record Plan(int x, int z, Soort soort, int straal, int minY, int maxY,
                        int minLevel, int maxLevel) {}

    /**
     * Of de plek op een hoogte in de laag (stappen van 8, plus de bovenkant)
     * binnen straal + 6 van een veilige plek ligt.
     */
    private static boolean veiligInLaag(double x, double z, double straal, int minY, int maxY) {
        // Samples heights from minY in steps of 8, then maxY itself, because the step can skip it:
        // for 182..224 it checks 182, 190, …, 222 and then 224.
        for (int y = minY; y <= maxY; y += 8) {
            if (Z3WezensPlekken.veilig(x, y, z, straal + 6.0)) return true;
        }
        return Z3WezensPlekken.veilig(x, maxY, z, straal + 6.0);
    }

    /** De zone waar een XZ-punt in ligt, null als geen. */
    @Nullable
    private static Z3WezensPlekken.Zone zoneOp(List<Z3WezensPlekken.Zone> zones, double x, double z) {
        // With overlapping zones the first one in list order wins.
        for (Z3WezensPlekken.Zone g : zones) {
            if (g.bevatPlat(x, z)) return g;
        }
        return null;
    }

    /**
     * Vlakdekkend raster over de laag: probeert dicht naar ruim en neemt
     * de dichtste afstand waarbij de som van de max-waarden niet boven
     * MAX_LEVEND komt.
     */
    private static void raster(Z3WezensPlekken.Laag laag, long seed, Mix mix) {
        List<Z3WezensPlekken.Zone> zones = Z3WezensPlekken.zonesVan(laag);
        List<Plan> plan = List.of();
        // Tries spacings 18, 20, …, 200 and stops at the first one whose cap sum fits. If none
        // fits, the plan for spacing 200 is still registered.
        for (int afstand = 18; afstand <= 200; afstand += 2) {
            plan = plan(zones, seed, mix, afstand);
            if (plan.stream().mapToInt(p -> p.soort().max()).sum() <= MAX_LEVEND) break;
        }
        registreer(laag, plan);
    }

    /** Rooster over de omhullende doos van de zones, deterministisch verschoven via de seed. */
    private static List<Plan> plan(List<Z3WezensPlekken.Zone> zones, long seed, Mix mix, int afstand) {
        // A fresh Random with the same seed for each spacing makes every attempt reproducible.
        Random r = new Random(seed);
        // At spacing 18 the jitter is 6, so each point moves −6..6 blocks on each axis; the floor
        // of 3 only applies below spacing 9.
        int jitter = Math.max(3, afstand / 3);
        int x0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (Z3WezensPlekken.Zone g : zones) {
            // The merge reads the box as minX, minZ, maxX, maxZ.
            int[] d = g.doos();
            x0 = Math.min(x0, d[0]);
            z0 = Math.min(z0, d[1]);
            x1 = Math.max(x1, d[2]);
            z1 = Math.max(z1, d[3]);
        }
        List<Plan> uit = new ArrayList<>();
        // Grid cells start half a spacing in from the box corner.
        for (int x = x0 + afstand / 2; x <= x1; x += afstand) {
            for (int z = z0 + afstand / 2; z <= z1; z += afstand) {
                int px = x + r.nextInt(2 * jitter + 1) - jitter;
                int pz = z + r.nextInt(2 * jitter + 1) - jitter;
                // All three draws happen before the point can be skipped, so later cells get the
                // same numbers no matter which earlier cells are dropped.
                int k = r.nextInt(1000);
                Z3WezensPlekken.Zone g = zoneOp(zones, px, pz);
                // Points that fall outside every zone of the layer, or outside Zone 3 itself, are
                // skipped.
                if (g == null || !Z3WezensPlekken.inZone(px, pz)) continue;
                Soort s = kies(mix.op(g), k);
                // Straal begrensd op 5 blokken afstand van het pad.
                int straal = (int) Math.floor(Math.min(s.straal(),
                        Z3WezensPlekken.padAfstand(px, pz, g.minY(), g.maxY()) - 5.0));
                // The radius is the kind's radius cut to the path distance minus 5. A path 8
                // blocks away gives 3, so that point is dropped.
                if (straal < 4) continue;
                if (veiligInLaag(px, pz, straal, g.minY(), g.maxY())) continue;
                uit.add(new Plan(px, pz, s, straal, g.minY(), g.maxY(), g.minLevel(), g.maxLevel()));
            }
        }
        return uit;
    }

    private static Soort kies(List<Soort> mix, int k) {
        // Example: weights 2, 3, 3 (total 8) and k = 517 give t = 5. The rover leaves 3 and the
        // caterpillar leaves 0, neither below zero, so the blossom is chosen at −3.
        int som = mix.stream().mapToInt(Soort::gewicht).sum();
        int t = k % som;
        for (Soort m : mix) {
            t -= m.gewicht();
            if (t < 0) return m;
        }
        return mix.get(0);
    }

    private static void registreer(Z3WezensPlekken.Laag laag, List<Plan> plan) {
        // Continues the layer's running total and numbers ids from ALLE.size(), so ids stay
        // distinct across all layers of one run.
        int max = MAX_PER_GEBIED.getOrDefault(laag.id(), 0);
        int i = ALLE.size();
        for (Plan p : plan) {
            Soort s = p.soort();
            // The centre height is the middle of the layer's vertical band, and the full band is
            // passed to grot.
            BlockPos c = new BlockPos(p.x(), (p.minY() + p.maxY()) / 2, p.z());
            Spawners.Spawner sp = new Spawners.Spawner(
                    "z3wezens:" + laag.id() + "_" + (i++) + "_" + s.naam(), c, p.straal(),
                    s.type(), s.max(), s.respawn(), p.minLevel(), p.maxLevel(), null, ELITE)
                    .grot(p.minY(), p.maxY());
            Spawners.registreer(sp);
            ALLE.add(sp);
            LAAG_VAN.put(sp.id(), laag);
            // The layer total adds up instance caps, the same measure the spacing loops compare
            // with MAX_LEVEND.
            max += s.max();
        }
        MAX_PER_GEBIED.put(laag.id(), max);
    }

    // ---- De takkenlaag --------------------------------------------------

    /**
     * Spawners langs de paden van de takken, aan weerszijden van het pad;
     * de stap wordt vergroot tot de som van de max-waarden niet boven
     * MAX_LEVEND komt.
     */
    private static void takken() {
        Z3WezensPlekken.Laag laag = Z3WezensPlekken.TAKKENBANEN;
        List<Soort> mix = List.of(
                soort("kaasschutter", Z3WezensRegistry.KAASSCHUTTER, 3, 3, 700, 7),
                soort("schorsmarter", Z3WezensRegistry.SCHORSMARTER, 3, 2, 700, 7),
                soort("grauwe_wesp", Z3WezensRegistry.GRAUWE_WESP, 2, 2, 700, 7));
        List<Plan> plan = List.of();
        // Step lengths run from 10 to 120 blocks along the path. As with the grid, the last plan
        // is registered if none fits.
        for (int stap = 10; stap <= 120; stap += 2) {
            plan = takPlan(mix, stap);
            if (plan.stream().mapToInt(p -> p.soort().max()).sum() <= MAX_LEVEND) break;
        }
        registreer(laag, plan);
    }

    private static List<Plan> takPlan(List<Soort> mix, int stap) {
        List<Z3WezensPlekken.Zone> zones = Z3WezensPlekken.zonesVan(Z3WezensPlekken.TAKKENBANEN);
        // A fixed seed per attempt; one draw per sample point, so both sides of a point share one
        // kind.
        Random r = new Random(3002L);
        List<Plan> uit = new ArrayList<>();
        // kant lives across all branches and segments, so the side placed first alternates from
        // one sample point to the next.
        int kant = 1;
        for (Z3WezensPlekken.Tak tak : Z3WezensPlekken.TAKKEN) {
            Z3WezensPlekken.Pad pad = Z3WezensPlekken.pad(tak.pad());
            if (pad == null) continue;
            int[][] p = pad.punten();
            double totaal = 0;
            // The first pass sums the whole path length, so langs below is the fraction along the
            // full branch and not along the segment.
            for (int i = 0; i + 1 < p.length; i++) {
                totaal += Math.hypot(p[i + 1][0] - p[i][0], p[i + 1][1] - p[i][1]);
            }
            double gedaan = 0;
            for (int i = 0; i + 1 < p.length; i++) {
                double ax = p[i][0], az = p[i][1], bx = p[i + 1][0], bz = p[i + 1][1];
                double len = Math.hypot(bx - ax, bz - az);
                if (len < 1) continue;
                // Only the first segment starts half a step in. Each later segment restarts at 0,
                // so leftover distance is not carried over.
                for (double t = (i == 0 ? stap / 2.0 : 0); t < len; t += stap) {
                    double f = t / len;
                    // max(1.0, …) avoids a division by zero on a path with zero length.
                    double langs = (gedaan + t) / Math.max(1.0, totaal);
                    double x = ax + (bx - ax) * f;
                    double z = az + (bz - az) * f;
                    // Takstraal loopt van stam naar punt over het pad.
                    double rt = tak.rStam() + (tak.rPunt() - tak.rStam()) * Math.min(1.0, langs * 1.4);
                    Soort s = kies(mix, r.nextInt(1000));
                    // Radius is half the branch radius, clamped between 4 and the kind's radius:
                    // rt 12 gives min(7, 6) = 6, and then zij = 3.25 + 6 + 1 = 10.25.
                    int straal = (int) Math.max(4, Math.min(s.straal(), rt * 0.5));
                    // Zijwaartse afstand van het pad.
                    double zij = 3.25 + straal + 1.0;
                    // One flip here plus two in the loop makes a net flip per point: the first
                    // point places +1 then −1, the next −1 then +1.
                    kant = -kant;
                    // Unit normal of the segment in the XZ plane; multiplied by zij and ±1, it
                    // puts the spawners across the path.
                    double nx = -(bz - az) / len;
                    double nz = (bx - ax) / len;
                    for (int kk = 0; kk < 2; kk++) {
                        kant = -kant; // beide kanten van het pad
                        int wx = (int) Math.round(x + nx * zij * kant);
                        int wz = (int) Math.round(z + nz * zij * kant);
                        Z3WezensPlekken.Zone g = zoneOp(zones, wx, wz);
                        if (g == null) continue;
                        // Branch spawners use a fixed band of 182..224 instead of the zone's own
                        // band.
                        int minY = 182;
                        int maxY = 224;
                        int st = (int) Math.floor(Math.min(straal, Z3WezensPlekken.padAfstand(wx, wz, minY, maxY) - 5.0));
                        if (st < 4 || veiligInLaag(wx, wz, st, minY, maxY)) continue;
                        uit.add(new Plan(wx, wz, s, st, minY, maxY, g.minLevel(), g.maxLevel()));
                    }
                }
                gedaan += len;
            }
        }
        return uit;
    }

    // ---- De schorsstad --------------------------------------------------

    /** Acht spawners op een cirkel per ring van de schorsstad. */
    private static void schorsstad() {
        Z3WezensPlekken.Laag laag = Z3WezensPlekken.SCHORSSTAD;
        List<Soort> mix = List.of(
                soort("schorskruiper", Z3WezensRegistry.SCHORSKRUIPER, 3, 2, 800, 7),
                soort("lantaarnloze", Z3WezensRegistry.LANTAARNLOZE, 2, 2, 800, 7),
                soort("harsgolem", Z3WezensRegistry.HARSGOLEM, 2, 2, 900, 7));
        // There is no spacing loop here, so this layer holds at most eight spawners per ring,
        // whatever MAX_LEVEND allows.
        Random r = new Random(3003L);
        List<Plan> plan = new ArrayList<>();
        for (int ring = 0; ring < Z3WezensPlekken.RINGEN.length; ring++) {
            int y = Z3WezensPlekken.RINGEN[ring];
            for (int k = 0; k < 8; k++) {
                // Each ring is turned 23° further, on top of an 11° base, so ring points don't
                // line up vertically; ring 0 starts at 11°.
                double a = Math.toRadians(k * 45 + ring * 23 + 11);
                // Points lie on a circle of radius 19 around (1404, −576).
                int x = (int) Math.round(1404.0 + Math.cos(a) * 19.0);
                int z = (int) Math.round(-576.0 + Math.sin(a) * 19.0);
                Soort s = kies(mix, r.nextInt(1000));
                // The band reaches 4 blocks below and 8 above the ring height.
                int minY = y - 4;
                int maxY = y + 8;
                int st = (int) Math.floor(Math.min(s.straal(), Z3WezensPlekken.padAfstand(x, z, minY, maxY) - 5.0));
                if (st < 4 || veiligInLaag(x, z, st, minY, maxY)) continue;
                // Levels come from the layer, not from a zone.
                plan.add(new Plan(x, z, s, st, minY, maxY, laag.minLevel(), laag.maxLevel()));
            }
        }
        registreer(laag, plan);
    }

    // ---- De leiders -----------------------------------------------------

    private static void leiders() {
        leider("rupsenmoeder", Z3WezensRegistry.GRAUWE_RUPS, Z3WezensPlekken.KRUINZEE);
        leider("kapitein_bladrover", Z3WezensRegistry.BLADROVER, Z3WezensPlekken.KRUINZEE);
        leider("harskolos", Z3WezensRegistry.HARSGOLEM, Z3WezensPlekken.SCHORSSTAD);
        leider("wilde_rotkeiler", Z3WezensRegistry.ROTZWIJN, Z3WezensPlekken.WORTELVELDEN);
        leider("ziener_oudste", Z3WezensRegistry.DOVE_ZIENER, Z3WezensPlekken.WORTELDUISTER);
    }

    /** Eén leider op een vaste plek, buiten het raster. */
    private static void leider(String naam, Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                               Z3WezensPlekken.Laag laag) {
        BlockPos p = Z3WezensPlekken.LEIDERS.get(naam);
        // Level is the layer maximum plus 3, capped at 50: a maximum of 40 gives 43, and 48 gives
        // 50. It serves as both minimum and maximum.
        int lv = Math.min(50, laag.maxLevel() + 3);
        // Radius 5, one instance, respawn 6000 and elite chance 1.0; the band runs from 24 below
        // to 10 above the leader position.
        Spawners.Spawner sp = new Spawners.Spawner(
                "z3wezens:leider_" + naam, p, 5, type, 1, 6000, lv, lv, null, 1.0)
                .grot(p.getY() - 24, p.getY() + 10);
        Spawners.registreer(sp);
        ALLE.add(sp);
        LAAG_VAN.put(sp.id(), laag);
        // Adds 1 to the total that registreer already set. Leaders are added after the MAX_LEVEND
        // check, so a layer total can exceed it by its leaders.
        MAX_PER_GEBIED.merge(laag.id(), 1, Integer::sum);
    }

    /** De laag van een spawner, of null als onbekend. */
    public static Z3WezensPlekken.Laag laagVan(Spawners.Spawner s) {
        // Returns null for any spawner id not registered by the latest registreer run.
        return LAAG_VAN.get(s.id());
    }
}
