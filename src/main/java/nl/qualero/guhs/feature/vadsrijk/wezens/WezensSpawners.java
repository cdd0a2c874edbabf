package nl.qualero.guhs.feature.vadsrijk.wezens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.GrotRuimte;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * De spawners van de wezens.
 *
 * <p><b>Waar mogen wezens staan?</b> De paden worden bij {@link Spawners}
 * geregistreerd ({@link Spawners#registreerPad}); oppervlak-spawners die op een
 * pad zouden vallen worden er haaks naast gezet ({@link #naastPad}).
 *
 * <p>Per gebied: patrouilles en losse plekken langs de paden, kampen op open
 * plekken, vaste elites en grot-spawners in gangen en zalen.
 */
public final class WezensSpawners {

    /** Kans op een ELITE-versie bij gewone spawners. */
    public static final double ELITE = 0.06;

    /** Maximum aantal wezens per gebied. */
    public static final Map<String, Integer> GEBIED_MAX = Map.of(
            "klodderweide",  80,
            "sporenwoud",    90,
            "druipgrotten",  55,
            "zwamtempel",    30,
            "ring",          30);

    // ---------------------------------------------------------------- soorten

    private record Soort(String naam, Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                         int min, int max, Element e) {}

    // water
    private static final Soort KLODDER    = new Soort("klodder",        WezensRegistry.KLODDER,        1, 4,  Element.WATER);
    private static final Soort BUBBEL    = new Soort("bubbelklodder",  WezensRegistry.BUBBELKLODDER,  2, 5,  Element.WATER);
    private static final Soort STUITER   = new Soort("stuiterklodder", WezensRegistry.STUITERKLODDER, 3, 6,  Element.WATER);
    private static final Soort MOEDER    = new Soort("moederklodder",  WezensRegistry.MOEDERKLODDER,  5, 6,  Element.WATER);
    // natuur
    private static final Soort HOEDJES   = new Soort("hoedjesbol",     WezensRegistry.HOEDJESBOL,     6, 10, Element.NATUUR);
    private static final Soort PUFFER    = new Soort("sporenpuffer",   WezensRegistry.SPORENPUFFER,   7, 11, Element.NATUUR);
    private static final Soort WACHTER   = new Soort("zwamwachter",    WezensRegistry.ZWAMWACHTER,    9, 13, Element.NATUUR);
    private static final Soort MOSGEEST  = new Soort("mosgeest",       WezensRegistry.MOSGEEST,       8, 13, Element.NATUUR);
    // druipgrotten
    private static final Soort DRUIP     = new Soort("druipslijm",     WezensRegistry.DRUIPSLIJM,     12, 16, Element.WATER);
    private static final Soort KRISTAL   = new Soort("kristalklodder", WezensRegistry.KRISTALKLODDER, 13, 17, Element.WATER);
    private static final Soort KNAAG     = new Soort("knaag",          WezensRegistry.KNAAG,          12, 17, Element.GEEN);
    private static final Soort GLIM      = new Soort("glimzwam",       WezensRegistry.GLIMZWAM,       13, 18, Element.NATUUR);
    // zwamtempel
    private static final Soort RIDDER    = new Soort("tempelridder",   WezensRegistry.TEMPELRIDDER,   18, 20, Element.NATUUR);
    private static final Soort PRIESTER  = new Soort("sporenpriester", WezensRegistry.SPORENPRIESTER, 18, 20, Element.NATUUR);

    private static int oppervlak, vloer;
    /** spawner-id → wandelroute [punt A, punt B]. */
    private static final Map<String, BlockPos[]> ROUTES = new HashMap<>();

    private WezensSpawners() {}

    // ---------------------------------------------------------- paadvriendelijk

    /**
     * Zoekt een plek haaks naast het dichtstbijzijnde pad. Ligt er geen pad
     * dichtbij, dan blijft het punt zelf staan. Geeft <b>null</b> als er naast
     * het pad geen vrije plek is.
     */
    @Nullable
    static double[] naastPad(String gebied, double x, double z, int straal, int[][] nietHier) {
        // The point must stay at least straal + 6 blocks from the path. For example, radius 3
        // needs 9.
        double nodig = straal + 5 + 1;
        // Here d[0],d[1] act as the foot point on the path and d[2] as the distance compared with
        // nodig. The perpendicular (-d[4], d[3]) of d[3],d[4] is the fallback direction.
        double[] d = Spawners.dichtstbijPad(x, z);
        if (d == null || d[2] >= nodig) return new double[]{x, z}; // geen pad dichtbij
        // wijk haaks uit, eerst aan de kant waar het punt al ligt
        double nx = x - d[0], nz = z - d[1];
        double L = Math.hypot(nx, nz);
        // When the point lies within half a block of the foot point, its own direction is too
        // short to normalise, so the path's perpendicular is used instead.
        if (L < 0.5) { nx = -d[4]; nz = d[3]; } else { nx /= L; nz /= L; }
        double breedte = L - d[2];
        // There are six candidates: extra distance 0, 4 and 8, each tried on the point's own side
        // first and then on the opposite side.
        for (int verder = 0; verder <= 8; verder += 4) {
            for (int kant = 1; kant >= -1; kant -= 2) {
                double a = breedte + nodig + verder;
                double tx = d[0] + kant * nx * a;
                double tz = d[1] + kant * nz * a;
                if (Spawners.padAfstand(tx, tz) >= nodig && vrij(gebied, tx, tz, straal, nietHier))
                    return new double[]{tx, tz};
            }
        }
        // This happens only when all six candidates lie too close to a path or fail vrij.
        return null;
    }

    /**
     * {@link #naastPad} als blokpositie. Geeft het punt zelf als er geen pad
     * dichtbij ligt of geen plek naast het pad is. {@code tel} = meetellen in
     * {@link #verschoven}/{@link #nietVerschoven}.
     */
    private static BlockPos vanPadAf(String gebied, BlockPos c, int straal, boolean tel) {
        // This reads the static field niet, not a parameter. Each area method must set that field
        // before it registers surface spawners, or the previous area's no-go circles apply.
        double[] n = naastPad(gebied, c.getX(), c.getZ(), straal, niet);
        if (n == null) { if (tel) nietVerschoven++; return c; } // geen plek — blijft staan
        // If rounding lands on the same block, the original position is returned and nothing is
        // counted.
        if ((int) Math.round(n[0]) == c.getX() && (int) Math.round(n[1]) == c.getZ()) return c;
        if (tel) verschoven++;
        return new BlockPos((int) Math.round(n[0]), c.getY(), (int) Math.round(n[1]));
    }

    /** Tellers: hoe vaak een spawner niet / wel naast het pad is verschoven. */
    public static int nietVerschoven, verschoven;

    // ------------------------------------------------------------- de registraties

    /**
     * Zet een spawner op zijn plek. De id is {@code wezens:<groep>#<soort>}.
     * Grot-spawners krijgen een hoogtebereik {@code minY..maxY}.
     */
    private static void zet(String gebied, String groep, Soort s, BlockPos c, int straal,
                            int max, int respawn, double elite, boolean grot, int minY, int maxY) {
        // oppervlak-spawners gaan naast het pad; grot-spawners blijven staan
        if (!grot) c = vanPadAf(gebied, c, straal, true);
        // id = groep + '#' + soort, zodat de groep terug te vinden is via groep()
        Spawners.Spawner sp = new Spawners.Spawner(
                "wezens:" + groep + "#" + s.naam(),
                c, straal, s.type(), max, respawn, s.min(), s.max(), s.e(), elite);
        // Cave spawners count as vloer and all others as oppervlak. Cave spawners are never moved
        // off a path.
        if (grot) {
            sp = sp.grot(minY, maxY);
            vloer++;
        } else {
            oppervlak++;
        }
        Spawners.registreer(sp);
        // tel het maximum op in het plan per gebied
        PLAN.merge(gebied, max, Integer::sum);
    }

    private static void opp(String gebied, String groep, Soort s, BlockPos c, int straal,
                            int max, int respawn, double elite) {
        zet(gebied, groep, s, c, straal, max, respawn, elite, false, 0, 0);
    }

    /** Maakt er een grot-spawner van, van 24 onder tot 1 boven het centrum. */
    public static Spawners.Spawner grot(Spawners.Spawner s) {
        // For example, a centre at Y 40 gives a range of 16..41.
        return s.grot(s.centrum().getY() - 24, s.centrum().getY() + 1);
    }

    // ----------------------------------------- kaartgroep en wandelroute

    /**
     * De GROEP van een spawner-id: het deel vóór het '#', of de hele id als er
     * geen '#' in staat.
     */
    public static String groep(String spawnerId) {
        // Only the first '#' counts.
        int i = spawnerId.indexOf('#');
        return i < 0 ? spawnerId : spawnerId.substring(0, i);
    }

    /**
     * De wandelroute ([punt A, punt B]) van een patrouille-spawner;
     * {@code null} voor de andere spawners.
     */
    @Nullable
    public static BlockPos[] route(String spawnerId) {
        return ROUTES.get(spawnerId);
    }

    // ------------------------------------------------------------ alles registreren

    /** Registreert ALLE wezen-spawners; de tellers, het plan en de routes beginnen opnieuw. */
    public static void registreer() {
        vloer = 0; oppervlak = 0;
        PLAN.clear();
        ROUTES.clear();
        // Only PLAN, ROUTES and the counters start over here. The shared Spawners lists are only
        // added to.
        Spawners.GEBIED_MAX.putAll(GEBIED_MAX);
        // de kampvuren zijn veilige plekken
        Spawners.VEILIGE_PLEKKEN.addAll(WereldPlekken.KAMPVUREN);
        // geen wezens spawnen bij NPC's of kampklodders
        Spawners.VERBODEN.add(WezensSpawners::npcInBuurt);
        // de grot-spawners van de druipgrotten staan onder dak
        GrotRuimte.ONDERDAK.addAll(List.of(
                "wezens:druipgrotten_gang_", "wezens:druipgrotten_knoop_",
                "wezens:druipgrotten_elite_knoop_", "wezens:druipgrotten_kristalkamer"));
        // alle paden registreren, zodat spawners ernaast kunnen worden gezet
        WezensPlekken.allePaden().forEach((naam, pad) ->
                Spawners.registreerPad("z1:" + naam, pad, WezensPlekken.padBreedte(naam)));

        // Paths must be registered before the areas are filled, because vanPadAf places spawners
        // relative to them.
        nietVerschoven = 0; verschoven = 0;
        // The fixed seed makes every build place the same creatures. The area methods below all
        // draw from this one Random in this order, so reordering them, or adding or removing a
        // draw in one, moves every spawner that comes after it.
        Random r = new Random(1100L); // vast zaad → dezelfde wezens bij elke bouw
        klodderweide(r);
        sporenwoud(r);
        druipgrotten(r);
        zwamtempel(r);
        verticaal();
    }

    /** Spawners op vaste plekken op verschillende hoogtes: het hoedenpad en de
     *  druipschacht. Ontbrekende plekken worden overgeslagen. */
    private static void verticaal() {
        String w = "sporenwoud", d = "druipgrotten";
        Soort[] hoed = {HOEDJES, PUFFER, MOSGEEST, HOEDJES, WACHTER, PUFFER, HOEDJES, MOSGEEST};
        for (int i = 1; i <= 8; i++) {
            BlockPos b = plekAls("hoedenpad_wezen_" + i);
            // The centre sits one block above the spot, and the range runs from 2 below to 1 above
            // it.
            if (b != null) zet(w, w + "_hoedenpad_" + i, hoed[i - 1], b.above(1), 3, 2, 300, ELITE, true, b.getY() - 2, b.getY() + 1);
        }
        BlockPos nest = plekAls("hoedenpad_elitenest");
        if (nest != null) {
            zet(w, w + "_elite_hoedennest", WACHTER, nest.above(1), 3, 1, 3600, 1.0, true, nest.getY() - 2, nest.getY() + 1);
            // Two spawners share this nest, and their ids differ by group name.
            zet(w, w + "_hoedennest", MOSGEEST, nest.above(1), 4, 2, 600, ELITE, true, nest.getY() - 2, nest.getY() + 1);
        }
        Soort[] richel = {KNAAG, KRISTAL, KNAAG, KRISTAL};
        for (int i = 1; i <= 4; i++) {
            BlockPos b = plekAls("druipschacht_richel_" + i);
            if (b != null) zet(d, d + "_schacht_richel_" + i, richel[i - 1], b.above(1), 2, 2, 400, ELITE, true, b.getY() - 2, b.getY() + 1);
        }
        BlockPos bodem = plekAls("druipschacht_bodem");
        if (bodem != null) {
            // Both spawners share the group name, but their ids still differ by kind, for example
            // "wezens:druipgrotten_schacht_bodem#kristalklodder" and "...#glimzwam".
            zet(d, d + "_schacht_bodem", KRISTAL, bodem.above(1), 4, 2, 500, ELITE, true, bodem.getY() - 2, bodem.getY() + 1);
            zet(d, d + "_schacht_bodem", GLIM, bodem.above(1), 4, 1, 500, ELITE, true, bodem.getY() - 2, bodem.getY() + 1);
        }
        BlockPos balkon = plekAls("druipschacht_balkon");
        if (balkon != null) zet(d, d + "_elite_schacht_balkon", KRISTAL, balkon.above(1), 2, 1, 3600, 1.0, true, balkon.getY() - 2, balkon.getY() + 1);
    }

    @Nullable
    private static BlockPos plekAls(String id) { return WereldPlekken.ALLE.get(id); }

    /** Staat er een NPC of een kampklodder in de buurt?
     *  Dan geen nieuwe wezens. */
    private static boolean npcInBuurt(ServerLevel sl, BlockPos p) {
        // A one-block box inflated to 25 wide, 17 high and 25 deep around p.
        AABB box = new AABB(p).inflate(12, 8, 12);
        if (!sl.getEntitiesOfClass(GuhEntity.class, box, e -> true).isEmpty()) return true;
        return !sl.getEntitiesOfClass(Kampklodder.class, box, e -> true).isEmpty();
    }

    // ----------------------------------------------------- hulpje: past het hier?

    // de niet-hier-plekken van het gebied dat nu wordt gevuld; vanPadAf gebruikt ze
    private static int[][] niet = new int[0][];

    /** Vrije straal rond een patrouille-spawner. */
    static final int BERG_STRAAL = 14;

    /**
     * Mag er dáár een wezen staan? Alleen binnen het eigen gebied en niet tegen
     * de rand ervan, niet bij een kampvuur en niet binnen een niet-hier-cirkel.
     */
    private static boolean vrij(String gebied, double x, double z, int straal, int[][] nietHier) {
        Gebieden.Gebied g = Gebieden.op(x, z);
        if (g == null || !g.id().equals(gebied)) return false;
        // niet tegen de rand van het gebied
        if (x < g.minX() + 6 || x > g.maxX() - 6 || z < g.minZ() + 6 || z > g.maxZ() - 6) return false;
        for (BlockPos v : WereldPlekken.KAMPVUREN)
            if (Math.hypot(v.getX() - x, v.getZ() - z) < 12 + straal + 2) return false;
        // Each entry is {x, z, radius}. The circle and the spawner radius must not overlap.
        for (int[] n : nietHier)
            if (Math.hypot(n[0] - x, n[1] - z) < n[2] + straal) return false;
        return true;
    }

    /** Kies een soort op gewicht uit (Soort, gewicht)-paren. */
    private static Soort kies(Random r, Object... gewogen) {
        // The arguments must alternate Soort and Integer weight, with an even count. The weights
        // must sum to more than zero, or Random.nextInt throws. Example with KLODDER 6, BUBBEL 2,
        // STUITER 2: som 10, so k 0..5 gives klodder, 6..7 bubbelklodder and 8..9 stuiterklodder.
        int som = 0;
        for (int i = 1; i < gewogen.length; i += 2) som += (int) gewogen[i];
        int k = r.nextInt(som);
        for (int i = 0; i < gewogen.length; i += 2) {
            k -= (int) gewogen[i + 1];
            if (k < 0) return (Soort) gewogen[i];
        }
        // This is reached only when some weights are zero or negative. With positive weights the
        // loop always returns.
        return (Soort) gewogen[0];
    }

    /** Punten langs een padlijn (elke {@code stap} blokken, vanaf {@code begin}),
     *  elk met de eenheidsrichting van het stuk waarop het ligt: {x, z, dx, dz}. */
    private static List<double[]> langs(int[][] pad, double stap, double begin) {
        List<double[]> uit = new ArrayList<>();
        double t = begin, acc = 0;
        for (int i = 0; i + 1 < pad.length; i++) {
            double ax = pad[i][0], az = pad[i][1];
            double bx = pad[i + 1][0], bz = pad[i + 1][1];
            double L = Math.hypot(bx - ax, bz - az);
            // Here t is the arc-length position of the next point and acc is the length of the
            // earlier segments, so the spacing carries over from one segment to the next. For
            // example, a straight 50-block path with stap 18 and begin 9 gives points at 9, 27 and
            // 45.
            while (t <= acc + L) {
                double f = (t - acc) / L;
                uit.add(new double[]{ax + (bx - ax) * f, az + (bz - az) * f,
                        (bx - ax) / L, (bz - az) / L});
                t += stap;
            }
            acc += L;
        }
        return uit;
    }

    /** Afstand van een punt tot het dichtstbijzijnde stuk van één van de paden. */
    private static double padAfstand(double x, double z, List<int[][]> paden) {
        // With no paths this stays at Double.MAX_VALUE, so every point counts as far from a path.
        double best = Double.MAX_VALUE;
        for (int[][] pad : paden)
            for (int i = 0; i + 1 < pad.length; i++) {
                double ax = pad[i][0], az = pad[i][1];
                double dx = pad[i + 1][0] - ax, dz = pad[i + 1][1] - az;
                // The projection is clamped to the segment ends, so the distance is measured to
                // the nearest point of the segment.
                double t = Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz)
                        / (dx * dx + dz * dz)));
                best = Math.min(best, Math.hypot(x - (ax + t * dx), z - (az + t * dz)));
            }
        return best;
    }

    /**
     * Spawners langs de paden. Elk vierde punt wordt een PATROUILLE die heen en
     * weer loopt tussen twee punten 12 blokken voor en achter op het pad; elk
     * tweede punt (van vier) een kleine spawner op het pad, de overige een
     * spawner in de berm, 7 tot 13 blokken opzij.
     */
    private static void langsPaden(String gebied, Random r, List<int[][]> paden, double stap,
                                   int[][] nietHier, Object... gewogen) {
        int n = 0;
        for (int[][] pad : paden) {
            int i = 0;
            for (double[] p : langs(pad, stap, stap * 0.5)) {
                i++;
                double nx = -p[3], nz = p[2];
                // The counter i starts at 1 for each path, so the pattern runs verge, on path,
                // verge, patrol. The counter n runs over all paths of the area, which keeps each
                // group name unique.
                int soortVak = i % 4;
                // A kind is drawn for every point, including points that are skipped afterwards.
                Soort s = kies(r, gewogen);
                if (soortVak == 0) {
                    // patrouille: route van A naar B langs de padrichting
                    BlockPos a = new BlockPos((int) Math.round(p[0] - p[2] * 12),
                                              64, (int) Math.round(p[1] - p[3] * 12));
                    BlockPos b = new BlockPos((int) Math.round(p[0] + p[2] * 12),
                                              64, (int) Math.round(p[1] + p[3] * 12));
                    if (!vrij(gebied, p[0], p[1], BERG_STRAAL, nietHier)) continue;
                    if (!vrij(gebied, a.getX(), a.getZ(), 3, nietHier)) continue;
                    if (!vrij(gebied, b.getX(), b.getZ(), 3, nietHier)) continue;
                    String groep = gebied + "_patrouille_" + (n++);
                    // centrum naast het pad, en de route schuift even ver mee
                    BlockPos c = new BlockPos((int) p[0], 64, (int) p[1]);
                    // Passing tel=false keeps patrols out of the verschoven/nietVerschoven
                    // counters. The route ends are then shifted by the same offset as the centre.
                    BlockPos c2 = vanPadAf(gebied, c, 3, false);
                    a = a.offset(c2.getX() - c.getX(), 0, c2.getZ() - c.getZ());
                    b = b.offset(c2.getX() - c.getX(), 0, c2.getZ() - c.getZ());
                    opp(gebied, groep, s, c2, 3, 2, 300, ELITE);
                    // This key must match the id that zet builds, "wezens:" + groep + "#" + naam,
                    // or route() will not find it.
                    ROUTES.put("wezens:" + groep + "#" + s.naam(), new BlockPos[]{a, b});
                    continue;
                }
                boolean op = (soortVak == 2);
                // op het pad: hooguit 2 blokken opzij; in de berm: 7 tot 13 blokken
                double kant = op ? (double) (r.nextInt(5) - 2)
                                 : (r.nextBoolean() ? 1 : -1) * (7 + r.nextInt(7));
                double x = p[0] + nx * kant, z = p[1] + nz * kant;
                int straal = op ? 4 : 6;
                if (!vrij(gebied, x, z, straal, nietHier)) continue;
                // On the path the maximum is 1 or 2, and in the verge 2 or 3. Respawn time is
                // 200..400.
                int max = op ? (1 + r.nextInt(2)) : (2 + r.nextInt(2));
                opp(gebied, gebied + (op ? "_pad_" : "_berm_") + (n++), s,
                    new BlockPos((int) x, 64, (int) z), straal, max, 200 + r.nextInt(201), ELITE);
            }
        }
    }

    /**
     * KAMPEN op open plekken, minstens 22 blokken van elk pad en 45 blokken van
     * elkaar. Een kamp = één groep met een gemixte bezetting.
     */
    private static void kampen(String gebied, Random r, int aantal, List<int[][]> paden,
                               int[][] nietHier, Soort[][] samenstellingen, int[][] aantallen) {
        // This throws if no area has this id.
        Gebieden.Gebied g = Gebieden.alle().stream().filter(gb -> gb.id().equals(gebied)).findFirst().orElseThrow();
        List<int[]> gezet = new ArrayList<>(); // x,z al gebruikte plekken
        // After 4000 attempts the loop gives up, so fewer than aantal camps may be placed.
        for (int poging = 0; poging < 4000 && gezet.size() < aantal; poging++) {
            // Candidates fall between min+20 and max-21. The area must be wider than 40 blocks, or
            // nextInt throws.
            int x = g.minX() + 20 + r.nextInt(g.maxX() - g.minX() - 40);
            int z = g.minZ() + 20 + r.nextInt(g.maxZ() - g.minZ() - 40);
            if (!vrij(gebied, x, z, 10, nietHier)) continue;
            if (padAfstand(x, z, paden) < 22) continue; // ver genoeg van elk pad
            boolean dichtbij = false;
            for (int[] k : gezet) if (Math.hypot(k[0] - x, k[1] - z) < 45) { dichtbij = true; break; }
            if (dichtbij) continue;
            gezet.add(new int[]{x, z});
            // Compositions cycle by camp number. With three compositions, camp 4 uses composition
            // 1. The arrays aantallen[s] and samenstellingen[s] must have equal length.
            int k = gezet.size() - 1, s = k % samenstellingen.length;
            String groep = gebied + "_kamp_" + k;
            BlockPos c = new BlockPos(x, 64, z);
            for (int j = 0; j < samenstellingen[s].length; j++)
                opp(gebied, groep, samenstellingen[s][j], c, 7, aantallen[s][j], 500 + r.nextInt(101), ELITE);
        }
    }

    /** Een ELITE: één exemplaar, altijd elite, lange respawn. */
    private static void elite(String gebied, String naam, Soort s, BlockPos c, int straal) {
        opp(gebied, gebied + "_elite_" + naam, s, c, straal, 1, 3600, 1.0);
    }

    private static BlockPos p(double x, double z) { return new BlockPos((int) Math.round(x), 64, (int) Math.round(z)); }

    // ----------------------------------------------------------- per gebied

    private static void klodderweide(Random r) {
        String g = "klodderweide";
        List<int[][]> paden = WezensPlekken.paden("weide", "weide2", "weide3", "slijm", "slijm2");
        int[][] niet = {WezensPlekken.ARENA_KONING, WezensPlekken.SLAAPHEUVEL};
        // This must be set before langsPaden and kampen run, because vanPadAf reads the field
        // rather than the local array.
        WezensSpawners.niet = niet;              // voor vanPadAf

        // langs de paden
        langsPaden(g, r, paden, 18, niet,
                KLODDER, 6, BUBBEL, 2, STUITER, 2);

        // kampen
        kampen(g, r, 12, paden, niet, new Soort[][]{
                {KLODDER, BUBBEL}, {KLODDER, STUITER}, {STUITER, BUBBEL}},
                new int[][]{{3, 1}, {2, 2}, {2, 2}});

        // bij elke vijver twee bubbelspawners, 4 blokken buiten de rand, tegenover elkaar
        int v = 0;
        for (int[] vijver : WezensPlekken.VIJVERS)
            for (int a = 0; a < 2; a++) {
                // Adding a*π puts the two spawners on opposite sides of the pond, and the
                // x-dependent offset turns each pond's pair differently. Example: a pond radius of
                // 10 puts them 14 blocks from the centre.
                double hoek = a * Math.PI + vijver[0] * 0.01;
                double x = vijver[0] + Math.cos(hoek) * (vijver[2] + 4);
                double z = vijver[1] + Math.sin(hoek) * (vijver[2] + 4);
                if (!vrij(g, x, z, 5, niet)) continue;
                opp(g, g + "_vijver_" + (v++), BUBBEL, p(x, z), 5, 2, 400, ELITE);
            }

        // de moederklodders
        for (BlockPos m : WezensPlekken.MOEDERKLODDER)
            opp(g, g + "_moeder_" + m.getX(), MOEDER, m, 10, 1, 2400, 1.0);

        // de elites
        elite(g, "klodderkijk", STUITER, p(506, -226), 6);
        elite(g, "slijmnaald", KLODDER, p(446, 366), 6);
        elite(g, "hoedhupperwei", STUITER, p(520, 285), 6);
        elite(g, "vijver_noord", BUBBEL, p(365, -70), 5);
    }

    private static void sporenwoud(Random r) {
        String g = "sporenwoud";
        List<int[][]> paden = WezensPlekken.paden("woud", "woud2");
        int[][] niet = {};
        WezensSpawners.niet = niet;

        langsPaden(g, r, paden, 16, niet,
                HOEDJES, 4, PUFFER, 3, WACHTER, 2, MOSGEEST, 2);
        kampen(g, r, 16, paden, niet, new Soort[][]{
                {HOEDJES, PUFFER}, {WACHTER, PUFFER}, {MOSGEEST, HOEDJES}, {HOEDJES, WACHTER}},
                new int[][]{{3, 2}, {2, 2}, {2, 2}, {3, 1}});

        // elites bij de lichtstralen, de waterval en de zwamnaald
        Soort[] rond = {WACHTER, MOSGEEST, HOEDJES, PUFFER, WACHTER, MOSGEEST};
        for (int i = 0; i < WereldPlekken.LICHTSTRALEN.size(); i++) {
            BlockPos l = WereldPlekken.LICHTSTRALEN.get(i);
            // The array rond has six entries, so more than six light beams would run past its end.
            elite(g, "lichtstraal_" + (i + 1), rond[i], p(l.getX() + 6, l.getZ() + 6), 5);
        }
        BlockPos w = WereldPlekken.plek("waterval");
        elite(g, "waterval", MOSGEEST, p(w.getX() + 14, w.getZ() + 10), 6);
        elite(g, "zwamnaald", WACHTER, p(-496, -28), 6);
    }

    private static void druipgrotten(Random r) {
        String g = "druipgrotten";
        List<int[][]> paden = WezensPlekken.paden("grotten", "grotten2", "grotten3", "grotten4", "druip");
        int[][] niet = {};
        WezensSpawners.niet = niet;

        // langs de paden en kampen, met ruimere stappen dan boven
        langsPaden(g, r, paden, 26, niet,
                KNAAG, 3, KRISTAL, 2, GLIM, 1);
        kampen(g, r, 6, paden, niet, new Soort[][]{
                {KNAAG, GLIM}, {KRISTAL, GLIM}, {KNAAG, KRISTAL}},
                new int[][]{{3, 1}, {2, 1}, {3, 1}});

        // grot-spawners langs de gangen, elke 21 blokken; elke derde een knaag
        int n = 0;
        for (WezensPlekken.Gang gang : WezensPlekken.gangen()) {
            double L = gang.lengte();
            int stuk = 0;
            // Spawners sit every 21 blocks, starting at 10 and stopping 8 before the end. For
            // example, a 60-block corridor gets t=10 and t=31.
            for (double t = 10; t < L - 8; t += 21) {
                int[] c = gang.punt(t / L);
                // Because stuk restarts for each corridor, each corridor's first spawner is always
                // a knaag. The random draw only happens for the other spawners.
                Soort s = (stuk++ % 3 == 0) ? KNAAG
                        : kies(r, DRUIP, 4, KRISTAL, 1, GLIM, 1);
                int max = (s == KNAAG) ? 2 : (s == GLIM) ? 1 : 2;
                String groep = g + "_gang_" + (n++);
                zet(g, groep, s, new BlockPos(c[0], c[1], c[2]), 3, max, 900 + r.nextInt(401), ELITE, true, c[1] - 3, c[1] + 1);
            }
        }

        // per knoop (zaal) een gemengde groep plus een elite, vlak boven de vloer
        Soort[][] knoopKamp = {{DRUIP, KNAAG, GLIM}, {KRISTAL, DRUIP}, {KNAAG, KRISTAL}, {DRUIP, KRISTAL, GLIM}};
        // These arrays, and knoopElite, are indexed per node, so they must have at least as many
        // entries as KNOPEN.
        int[][] knoopAantal = {{2, 3, 1}, {2, 2}, {3, 2}, {2, 2, 1}};
        Soort[] knoopElite = {KNAAG, KRISTAL, DRUIP, KRISTAL};
        for (int i = 0; i < WezensPlekken.KNOPEN.length; i++) {
            int[] k = WezensPlekken.KNOPEN[i];
            int voet = WezensPlekken.knoopVoet(k);
            int straal = k[3] - 3;
            // The centre sits at the top of the narrow band voet-1..voet+4.
            int maxY = voet + 4, minY = voet - 1; // krap hoogtebereik rond de vloer
            String groep = g + "_knoop_" + (i + 1);
            for (int j = 0; j < knoopKamp[i].length; j++)
                zet(g, groep, knoopKamp[i][j], new BlockPos(k[0], maxY, k[2]),
                        straal, knoopAantal[i][j], 1200, ELITE, true, minY, maxY);
            zet(g, g + "_elite_knoop_" + (i + 1), knoopElite[i], new BlockPos(k[0], maxY, k[2]),
                    straal, 1, 3600, 1.0, true, minY, maxY);
        }

        // de kristalkamer + de ingangen
        BlockPos kk = WereldPlekken.plek("kristalkamer");
        zet(g, g + "_kristalkamer", KRISTAL, kk.above(4), 6, 2, 600, ELITE, true, kk.getY() - 3, kk.getY() + 4);
        zet(g, g + "_kristalkamer", GLIM, kk.above(4), 6, 1, 600, ELITE, true, kk.getY() - 3, kk.getY() + 4);
        int e = 0;
        for (int[] in : WezensPlekken.GROT_INGANGEN) {
            e++;
            // Only the second entrance gets a kristalklodder, and the rest get a knaag.
            elite(g, "ingang_" + e, (e == 2) ? KRISTAL : KNAAG, p(in[0] + 14, in[1] + 10), 5);
        }
    }

    private static void zwamtempel(Random r) {
        String g = "zwamtempel";
        int[][] berg = WezensPlekken.BERGPAD;
        double tot = 0;
        for (int i = 0; i + 1 < berg.length; i++) tot += Math.hypot(berg[i + 1][0] - berg[i][0], berg[i + 1][1] - berg[i][1]);

        // langs het bergpad: ridders, elke vierde een priester
        int n = 0;
        for (double[] p : langs(berg, 20, 24)) {
            double langsT = WezensPlekken.bergLangs(p[0], p[1]);
            int y = (int) Math.round(WezensPlekken.bergY(langsT / tot)) + 1;
            Soort s = (n % 4 == 3) ? PRIESTER : RIDDER;
            // A point outside every area gets "ring", but vrij then returns false for it. So only
            // points that lie inside an area get a spawner.
            String gebied = Gebieden.op(p[0], p[1]) == null ? "ring" : Gebieden.op(p[0], p[1]).id();
            if (!vrij(gebied, p[0], p[1], 3, new int[0][])) continue;
            // The counter n only goes up after a spawner is registered, so every fourth registered
            // spawner on the mountain path is a priest. The centre sits 3 above y, and the height
            // range is y-10..y+10.
            zet(gebied, g + "_bergpad_" + (n++), s, new BlockPos((int) p[0], y + 3, (int) p[1]),
                    14, s == PRIESTER ? 1 : 2, 400, ELITE, true, y - 10, y + 10);
        }
        // de elites: bij 8% van het bergpad en bij het vierde punt ervan
        int[] b1 = WezensPlekken.bergPunt(0.08 * tot);
        // The height is read at the fraction 0.08 directly, matching the 8% point b1.
        int y1 = (int) Math.round(WezensPlekken.bergY(0.08)) + 1;
        zet("zwamtempel", g + "_elite_brug", RIDDER, new BlockPos(b1[0], y1 + 3, b1[1]),
                14, 1, 3600, 1.0, true, y1 - 10, y1 + 10);
        // This uses the fourth point of BERGPAD, so the path needs at least four points.
        int[] bocht = berg[3];
        int y2 = (int) Math.round(WezensPlekken.bergY(WezensPlekken.bergLangs(bocht[0], bocht[1]) / tot)) + 1;
        zet("zwamtempel", g + "_elite_bocht", PRIESTER, new BlockPos(bocht[0], y2 + 3, bocht[1]),
                14, 1, 3600, 1.0, true, y2 - 10, y2 + 10);

        // de ridders en priesters in de voorhal
        for (int i = 0; i < WezensPlekken.TEMPELRIDDER.length; i++) {
            BlockPos c = WezensPlekken.TEMPELRIDDER[i];
            // The height range matches grot(), from 24 below to 1 above the centre.
            zet(g, g + "_voorhal_" + i, RIDDER, c, 6, 1, 900, ELITE, true, c.getY() - 24, c.getY() + 1);
        }
        for (BlockPos c : WezensPlekken.SPORENPRIESTER)
            zet(g, g + "_voorhal_p", PRIESTER, c, 5, 1, 1200, ELITE, true, c.getY() - 24, c.getY() + 1);
    }

    // ------------------------------------------------------------------- info

    public static int aantalOppervlak() { return oppervlak; }
    public static int aantalVloer()     { return vloer; }

    @Nullable public static VadsrijkMob spawn(ServerLevel sl, Spawners.Spawner s) {
        return Spawners.spawn(sl, s);
    }

    /** De geplande maxima per gebied. */
    public static final Map<String, Integer> PLAN = new LinkedHashMap<>();
}
