package nl.qualero.guhs.feature.vadsrijk.kern.mob;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVloer;

/**
 * Spawnpunten voor Vadsrijk-mobs: elk punt houdt z'n eigen bezetting
 * op peil zolang er een speler in de buurt is.
 */
public final class Spawners {
    /** Afstand waarbinnen een speler een punt wakker houdt. */
    public static final int ACTIEF = 80;
    /** Afstand tot de dichtstbijzijnde speler waarboven een slapend punt z'n mobs opruimt. */
    public static final int WEG = 112;
    /** Minimale afstand tot een speler bij het spawnen. */
    public static final int MIN_SPELER = 12;
    /** Straal rond een veilige plek waarbinnen niet gespawnd wordt. */
    public static final int VEILIG_STRAAL = 12;
    /** Laagste speler-Y waarop een bovengronds punt wakker wordt. */
    public static final int OPPERVLAK_MIN_Y = 58;
    /** Ticks zonder activiteit waarna een punt weer als vers geldt. */
    public static final long RUST_VOOR_VERS = 600L;

    private Spawners() {}

    public record Spawner(String id, BlockPos centrum, int straal,
                          Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                          int max, int respawnTicks,
                          int minLevel, int maxLevel, Element element, double eliteKans,
                          boolean grot, int minY, int maxY) {
        public Spawner(String id, BlockPos centrum, int straal,
                       Supplier<? extends EntityType<? extends VadsrijkMob>> type,
                       int max, int respawnTicks,
                       int minLevel, int maxLevel, Element element, double eliteKans) {
            // Surface form: no cave band, with Y unbounded both ways.
            this(id, centrum, straal, type, max, respawnTicks,
                    minLevel, maxLevel, element, eliteKans, false,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        /** Ondergronds: vloeren van {@code minY} tot {@code maxY}. */
        public Spawner grot(int minY, int maxY) {
            return new Spawner(id, centrum, straal, type, max, respawnTicks,
                    minLevel, maxLevel, element, eliteKans, true, minY, maxY);
        }

        /** Het gebied dat dit punt bedient: straal ± marge. */
        public AABB gebied() {
            // A margin of 40 blocks past the spawn radius, so mobs that chase or wander a little
            // still belong to the point.
            int r = straal + 40;
            if (grot) {
                // ondergronds: alleen de band van minY tot maxY, met 6 blokken marge
                return new AABB(centrum.getX() - r, minY - 6,
                        centrum.getZ() - r, centrum.getX() + r + 1,
                        maxY + 6, centrum.getZ() + r + 1);
            }
            // Surface points use a fixed height band from 40 to 220.
            return new AABB(centrum.getX() - r, 40.0,
                    centrum.getZ() - r, centrum.getX() + r + 1,
                    220.0, centrum.getZ() + r + 1);
        }
    }

    /**
     * Insertion order, which is also the order tick visits points in.
     */
    private static final Map<String, Spawner> ALLE = new LinkedHashMap<>();
    private static final Map<String, ArrayDeque<Long>> WACHTRIJ = new HashMap<>();
    private static final Map<String, Long> LAATST_ACTIEF = new HashMap<>();
    private static final Map<String, String> GEBIED = new HashMap<>();

    /** Een looppad: punten (x, z) met een breedte; naast het pad wordt niet gespawnd. */
    public record Pad(String naam, int[][] punten, double breedte) {}
    public static final Map<String, Pad> PADEN = new java.util.concurrent.ConcurrentHashMap<>();

    public static void registreerPad(String naam, int[][] punten, double breedte) {
        PADEN.put(naam, new Pad(naam, punten, breedte));
    }

    /** Afstand buiten de padrand waarbinnen niet gespawnd wordt. */
    public static final double PAD_VRIJ = 5.0;
    /** Maximaal hoogteverschil met het pad waarbij een plek nog als bij het pad telt. */
    public static final int PAD_HOOGTE = 4;

    /**
     * Dichtstbijzijnde punt op een pad: {x, z, afstand tot de padrand, richting x, richting z},
     * of null als er geen paden zijn.
     */
    @Nullable
    public static double[] dichtstbijPad(double x, double z) {
        double[] best = null;
        for (Pad pad : PADEN.values()) {
            int[][] p = pad.punten();
            for (int i = 0; i + 1 < p.length; i++) {
                double ax = p[i][0];
                double az = p[i][1];
                double dx = p[i + 1][0] - ax;
                double dz = p[i + 1][1] - az;
                double L2 = dx * dx + dz * dz;
                // stuk zonder lengte overslaan
                if (L2 <= 0.0) continue;
                // Projects the point onto the segment, with t clamped to the segment's ends.
                // Example: segment (0,0)–(10,0), point (4,3): t = 0.4, so the nearest point is
                // (4,0).
                double t = Math.max(0.0, Math.min(1.0, ((x - ax) * dx + (z - az) * dz) / L2));
                double px = ax + t * dx;
                double pz = az + t * dz;
                // Distance past the path's edge, which is negative inside the path. For the
                // example above with width 2 this is 3 − 2 = 1.
                double rand = Math.hypot(x - px, z - pz) - pad.breedte();
                if (best == null || rand < best[2]) {
                    double L = Math.sqrt(L2);
                    // Unit direction of the segment. L is never zero here because zero-length
                    // pieces were skipped.
                    best = new double[]{px, pz, rand, dx / L, dz / L};
                }
            }
        }
        return best;
    }

    public static double padAfstand(double x, double z) {
        double[] d = dichtstbijPad(x, z);
        // MAX_VALUE when there are no paths, so every distance check treats the spot as far from
        // any path.
        return d == null ? Double.MAX_VALUE : d[2];
    }

    /** Ligt deze plek binnen {@link #PAD_VRIJ} van een pad, op ongeveer dezelfde hoogte? */
    public static boolean bijPad(ServerLevel sl, BlockPos p) {
        // Measured from the block centre.
        double[] d = dichtstbijPad(p.getX() + 0.5, p.getZ() + 0.5);
        if (d == null || d[2] >= PAD_VRIJ) return false;
        int px = (int) Math.floor(d[0]);
        int pz = (int) Math.floor(d[1]);
        // pad niet geladen: voor de zekerheid als bij het pad tellen
        if (!sl.isLoaded(new BlockPos(px, 0, pz))) return true;
        int padY = grond(sl, px, pz);
        // If no floor is found at the path point, the spot counts as near the path.
        return padY == Integer.MIN_VALUE || Math.abs(p.getY() - padY) <= PAD_HOOGTE;
    }

    public static synchronized void registreer(Spawner s) {
        ALLE.put(s.id, s);
        // A re-registered id may have a new centre, so its region is looked up again.
        GEBIED.remove(s.id); // opnieuw cachen (punt kan elders staan)
    }

    public static synchronized void afmelden(String id) {
        ALLE.remove(id);
        GEBIED.remove(id);
        WACHTRIJ.remove(id);
        LAATST_ACTIEF.remove(id);
    }

    @Nullable public static Spawner van(String id) {
        return ALLE.get(id);
    }

    public static Collection<Spawner> alle() {
        return Collections.unmodifiableCollection(ALLE.values());
    }

    public static String gebiedVan(Spawner s) {
        // Positions outside any region cache as the empty string and are summed together under
        // that key in tick. The cache entry lives until the point is registered again or removed.
        return GEBIED.computeIfAbsent(s.id, k -> {
            Gebieden.Gebied g = Gebieden.op(s.centrum);
            return g == null ? "" : g.id();
        });
    }

    public static int levend(ServerLevel sl, Spawner s) {
        return mobs(sl, s).size();
    }

    /** De mobs die bij dit punt horen — binnen z'n gebied, niet geplopt. */
    static List<VadsrijkMob> mobs(ServerLevel sl, Spawner s) {
        // Only mobs inside the point's box count. Anything that wandered out is neither counted
        // nor refilled against.
        return sl.getEntitiesOfClass(VadsrijkMob.class, s.gebied(),
                m -> s.id.equals(m.spawner) && !m.geplofd());
    }

    /** Wakker binnen {@link #ACTIEF}, laag binnen z'n band. */
    static boolean spelerInBuurt(ServerLevel sl, Spawner s) {
        return spelerBinnen(sl, s, ACTIEF);
    }

    private static boolean spelerBinnen(ServerLevel sl, Spawner s, int afstand) {
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) continue;
            double dx = p.getX() - s.centrum.getX();
            double dz = p.getZ() - s.centrum.getZ();
            // Horizontal distance only, compared squared to avoid a square root.
            if (dx * dx + dz * dz > afstand * afstand) continue;
            // grot: speler binnen de band (±10); bovengronds: speler boven het oppervlak
            if (s.grot ? (p.getY() < s.minY - 10 || p.getY() > s.maxY + 10)
                    : p.getY() < OPPERVLAK_MIN_Y) continue;
            return true;
        }
        return false;
    }

    /** Afstand² tot de dichtstbijzijnde speler ({@code Double.MAX_VALUE} als niemand). */
    static double spelerAfstand2(ServerLevel sl, double x, double z) {
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) continue;
            double dx = p.getX() - x, dz = p.getZ() - z;
            best = Math.min(best, dx * dx + dz * dz);
        }
        return best;
    }

    public static void tick(ServerLevel sl) {
        long nu = sl.getGameTime();
        // opruimen hoeft niet elke tik: eens per vijf seconden
        boolean toezicht = nu / 20L % 5L == 0L;
        if (toezicht) {
            onderDeKaartWeg(sl);
            buitenBereikWeg(sl);
        }
        int actief = 0;
        int gespawnd = 0;
        int weg = 0;
        int totaal = 0;
        Map<String, Integer> perGebied = new HashMap<>();
        // eerst alle punten tellen, daarna pas spawnen binnen het plafond per gebied
        List<Spawner> wakker = new ArrayList<>();
        Map<String, List<VadsrijkMob>> levendPer = new HashMap<>();
        for (Spawner s : ALLE.values()) {
            if (!Dubbel.klaar(sl, s.centrum)) continue;
            boolean wakkerNu = spelerInBuurt(sl, s);
            List<VadsrijkMob> m = mobs(sl, s);
            if (!wakkerNu) {
                // slapend veegt-ie zichzelf ook
                for (VadsrijkMob mob : m) {
                    if (mob.getTarget() == null
                            && spelerAfstand2(sl, mob.getX(), mob.getZ())
                            > (double) WEG * WEG) {
                        mob.discard();
                        weg++;
                    }
                }
                continue;
            }
            // te veel levend: overschot zonder doelwit opruimen
            if (m.size() > s.max()) {
                // Iterates over a copy because discarded mobs are removed from m. Mobs with a
                // target are never removed, so the count may stay above max.
                for (VadsrijkMob mob : new ArrayList<>(m)) {
                    if (m.size() <= s.max()) break;
                    if (mob.getTarget() == null) {
                        mob.discard();
                        m.remove(mob);
                        weg++;
                    }
                }
            }
            // grot: elke tien seconden mobs opruimen die uit de grotruimte zijn gedwaald
            if (s.grot && nu / 20L % 10L == 0L) {
                GrotRuimte.Ruimte ruimte = GrotRuimte.van(sl, s);
                if (ruimte != null) {
                    for (VadsrijkMob mob : new ArrayList<>(m)) {
                        if (mob.getTarget() == null
                                && GrotRuimte.verdwaald(s, ruimte,
                                mob.blockPosition())) {
                            mob.discard();
                            m.remove(mob);
                            weg++;
                            verdwaaldWeg++;
                        }
                    }
                }
            }
            wakker.add(s);
            levendPer.put(s.id, m);
            perGebied.merge(gebiedVan(s), m.size(), Integer::sum);
            totaal += m.size();
        }
        // spawnen binnen de ruimte die het plafond per gebied nog laat
        for (Spawner s : wakker) {
            actief++;
            String g = gebiedVan(s);
            // This can be zero or negative when the region is already at or over its cap, and then
            // stap spawns nothing. With no cap set, MAX_VALUE minus a non-negative count cannot
            // overflow.
            int ruimte = GEBIED_MAX.getOrDefault(g, Integer.MAX_VALUE)
                    - perGebied.getOrDefault(g, 0);
            // This is the count after this tick's removals.
            int n = stap(sl, s, levendPer.get(s.id).size(), nu, ruimte);
            if (n > 0) {
                perGebied.merge(g, n, Integer::sum);
                gespawnd += n;
                totaal += n;
            }
            // Marks the point active so the next tick does not treat it as fresh.
            LAATST_ACTIEF.put(s.id, nu);
        }
        laatstActief = actief;
        laatstLevend = totaal;
        laatstGespawnd = gespawnd;
        laatstWeg = weg;
        // Rebuilt every tick from a key-sorted stream, so iteration is alphabetical by region.
        LAATST_PER_GEBIED.clear();
        perGebied.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> LAATST_PER_GEBIED.put(e.getKey(), e.getValue()));
    }

    /** Eén ronde voor één punt. Geeft terug hoeveel er geboren werden. */
    public static int stap(ServerLevel sl, Spawner s, int levend,
                                    long nu, int ruimte) {
        ArrayDeque<Long> rij = WACHTRIJ.computeIfAbsent(s.id, k -> new ArrayDeque<>());
        Long laatst = LAATST_ACTIEF.get(s.id);
        // vers: punt nooit of lang niet actief geweest, dan meteen het hele tekort vullen
        boolean vers = laatst == null || nu - laatst > RUST_VOOR_VERS;
        int tekort = s.max() - levend;
        if (tekort <= 0) {
            rij.clear();
            return 0;
        }
        int klaar;
        if (vers) {
            rij.clear();
            klaar = tekort;
        } else {
            // de wachtrij bevat één respawn-tijdstip per ontbrekende mob
            while (rij.size() > tekort) rij.pollLast();
            while (rij.size() < tekort) {
                rij.addLast(nu + s.respawnTicks);
            }
            klaar = 0;
            for (Long t : rij) {
                if (t <= nu) klaar++;
            }
        }
        int gedaan = 0;
        // Stops at the region's remaining room, even with more mobs ready.
        for (int i = 0; i < klaar && gedaan < ruimte; i++) {
            if (spawn(sl, s) != null) {
                gedaan++;
                // The queue is never out of order, because each entry is appended as the current
                // time plus the same respawnTicks. So the head is always the earliest due time. A
                // failed spawn leaves its due time queued, so it is tried again next tick.
                if (!rij.isEmpty() && rij.peekFirst() <= nu) rij.pollFirst();
            }
        }
        LAATST_ACTIEF.put(s.id, nu);
        return gedaan;
    }

    /** Ruimt mobs (geen bazen) op die onder de kaart zijn gezakt. */
    public static int onderDeKaartWeg(ServerLevel sl) {
        int n = 0;
        for (VadsrijkMob m : sl.getEntities(EntityTypeTest.forClass(VadsrijkMob.class),
                (Predicate<VadsrijkMob>) m -> !(m instanceof VadsrijkBaas) && NpcVloer.onderDeKaart(m))) {
            m.discard();
            n++;
        }
        onderDeKaartWeg += n;
        return n;
    }

    public static int buitenBereikWeg;

    /** Ruimt mobs (geen bazen) zonder doelwit op die buiten het gebied van hun punt zijn gedwaald. */
    public static int buitenBereikWeg(ServerLevel sl) {
        int n = 0;
        for (VadsrijkMob m : sl.getEntities(EntityTypeTest.forClass(VadsrijkMob.class),
                (Predicate<VadsrijkMob>) m -> !m.spawner.isEmpty() && !(m instanceof VadsrijkBaas))) {
            Spawner s = ALLE.get(m.spawner);
            if (s == null) continue;
            if (m.getTarget() == null && !m.geplofd() && !s.gebied().contains(m.position())) {
                m.discard();
                n++;
            }
        }
        buitenBereikWeg += n;
        return n;
    }

    /**
     * Wist {@link #WACHTRIJ} en {@link #LAATST_ACTIEF}, zodat elk punt bij de
     * volgende {@link #tick} weer als vers geldt.
     */
    public static void vergeetToestand() {
        // After this, the next stap for every point refills its whole shortfall at once.
        WACHTRIJ.clear();
        LAATST_ACTIEF.clear();
    }

    /** Breng één mob voort op z'n punt. Geeft 'm terug als 't lukt. */
    public static VadsrijkMob spawn(ServerLevel sl, Spawner s) {
        RandomSource r = sl.getRandom();
        // grotruimte nog niet geladen: niet spawnen
        GrotRuimte.Ruimte ruimte = GrotRuimte.van(sl, s);
        // When no cave space exists and none is waiting to load, vloer below runs with null and
        // accepts any floor in the band.
        if (ruimte == null && GrotRuimte.ongeladen) return null;
        for (int poging = 0; poging < 12; poging++) {
            double a = r.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area rather than crowding the
            // centre. A draw of 0.25 lands at half the radius.
            double d = Math.sqrt(r.nextDouble()) * s.straal;
            int x = s.centrum.getX() + (int) Math.round(Math.cos(a) * d);
            int z = s.centrum.getZ() + (int) Math.round(Math.sin(a) * d);
            if (!Dubbel.klaar(sl, new BlockPos(x, 0, z))) continue;
            int y = s.grot ? vloer(sl, x, z, s.minY, s.maxY, ruimte)
                    : grond(sl, x, z);
            // Rejects failed searches and floors at the bottom edge of the world.
            if (y == Integer.MIN_VALUE || y <= sl.getMinY() + 1) continue;
            // niet op een vloer met vloeistof
            if (!sl.getFluidState(new BlockPos(x, y - 1, z)).isEmpty()) continue;
            BlockPos plek = new BlockPos(x, y, z);
            if (s.grot && !GrotRuimte.magStaan(sl, s, ruimte, plek)) continue;
            if (!magHier(sl, plek)) continue;
            boolean stuurVan = VERBODEN_VOOR.stream().anyMatch(p -> p.test(s, plek));
            if (stuurVan) continue;
            VadsrijkMob m = s.type.get().create(sl, EntitySpawnReason.SPAWNER);
            // A failed create ends the whole call instead of trying more positions.
            if (m == null) return null;
            boolean elite = r.nextDouble() < s.eliteKans;
            Set<Affix> af = EnumSet.noneOf(Affix.class);
            if (elite) {
                // één affix, soms een tweede
                Affix[] alle = Affix.values();
                af.add(alle[r.nextInt(alle.length)]);
                // The second pick can repeat the first, in which case the set still holds one
                // affix.
                if (r.nextBoolean()) af.add(alle[r.nextInt(alle.length)]);
            }
            int lvl = s.minLevel
                    + (s.maxLevel > s.minLevel ? r.nextInt(s.maxLevel - s.minLevel + 1) : 0);
            // The position has to be set before the collision test. If that test fails, the mob is
            // dropped unadded and the next attempt starts.
            m.snapTo(x + 0.5, y, z + 0.5, r.nextFloat() * 360f, 0f);
            if (!sl.noCollision(m)) continue;
            m.stelIn(lvl, s.element, elite, af);
            // This id is what links the mob to its point in mobs and buitenBereikWeg. Mobs without
            // it are never counted or swept by point.
            m.spawner = s.id;
            sl.addFreshEntity(m);
            return m;
        }
        return null;
    }

    /**
     * Mag hier gespawnd worden? Niet bij veilige plekken, verboden plekken,
     * in steden, bij paden of vlak bij een speler.
     */
    public static boolean magHier(ServerLevel sl, BlockPos p) {
        for (BlockPos v : VEILIGE_PLEKKEN) {
            double dx = v.getX() - p.getX(), dz = v.getZ() - p.getZ();
            // Horizontal radius of 12 plus at most 16 blocks of height difference. Outside either,
            // the safe spot does not block.
            if (dx * dx + dz * dz <= VEILIG_STRAAL * VEILIG_STRAAL
                    && Math.abs(v.getY() - p.getY()) <= 16) return false;
        }
        for (BiPredicate<ServerLevel, BlockPos> t : VERBODEN) {
            if (t.test(sl, p)) return false;
        }
        // binnen Vadsrijk: niet in steden en niet bij paden
        if (Vadsrijk.in(sl)) {
            Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            if (g != null && g.stad()) return false;
            if (bijPad(sl, p)) return false;
        }
        // Must be more than 12 blocks horizontally from every non-spectator player (144 squared).
        return spelerAfstand2(sl, p.getX() + 0.5, p.getZ() + 0.5) > MIN_SPELER * MIN_SPELER;
    }

    /** Maximaal aantal levende mobs per gebied. */
    public static final Map<String, Integer> GEBIED_MAX = new HashMap<>();

    /** Plekken waaromheen niet gespawnd wordt. */
    public static final java.util.List<BlockPos> VEILIGE_PLEKKEN = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Extra verboden plekken, voor elk punt. */
    public static final java.util.List<BiPredicate<ServerLevel, BlockPos>> VERBODEN =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Verboden plekken per spawnpunt. */
    public static final java.util.List<BiPredicate<Spawner, BlockPos>> VERBODEN_VOOR =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Laatste ronde: hoeveel actief, hoeveel levend, hoeveel geboren. */
    public static int laatstActief;
    public static int laatstLevend;
    public static int laatstGespawnd;
    public static int laatstWeg;
    /** Opgeruimd omdat ze uit de grotruimte van hun punt waren gedwaald. */
    public static int verdwaaldWeg;
    /** Levend per gebied, alfabetisch. */
    public static final Map<String, Integer> LAATST_PER_GEBIED = new LinkedHashMap<>();

    /** Hoogste vrije plek met vaste, geschikte vloer tot 48 blokken onder de top, of Integer.MIN_VALUE. */
    public static int grond(ServerLevel sl, int x, int z) {
        int top = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The search goes no more than 48 blocks below the heightmap top and never below minY + 1.
        int onder = Math.max(sl.getMinY() + 1, top - 48);
        for (int y = top; y >= onder; y--) {
            m.set(x, y - 1, z);
            BlockState vl = sl.getBlockState(m);
            if (vl.getCollisionShape(sl, m).isEmpty() || !sl.getFluidState(m).isEmpty()) continue;
            m.set(x, y, z);
            BlockState b1 = sl.getBlockState(m);
            boolean vrij1 = b1.getCollisionShape(sl, m).isEmpty() && sl.getFluidState(m).isEmpty();
            m.set(x, y + 1, z);
            boolean vrij2 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty();
            // The spot and the block above it must both lack collision, so a two-high mob fits.
            if (vrij1 && vrij2 && !slechteVloer(vl)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /** Vloeren waar geen mob op hoort: bladeren, bouwwerk, paddenstoelen, glas en dergelijke. */
    public static boolean slechteVloer(BlockState s) {
        if (s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS) || s.is(BlockTags.PLANKS) || s.is(BlockTags.FENCES)
                || s.is(BlockTags.WALLS) || s.is(BlockTags.SLABS) || s.is(BlockTags.STAIRS) || s.is(BlockTags.WOOL)
                || s.is(BlockTags.CAMPFIRES)) {
            return true;
        }
        // Matches substrings of the block id's path in any namespace. Every block whose path
        // contains one of these is rejected.
        String n = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        return n.contains("hoed") || n.contains("steel") || n.contains("mushroom") || n.contains("froglight")
                || n.contains("shroomlight") || n.contains("glass") || n.contains("barrier")
                || n.contains("bladeren") || n.contains("dak") || n.contains("wolk");
    }

    public static int vloer(ServerLevel sl, int x, int z, int minY, int maxY) {
        return vloer(sl, x, z, minY, maxY, null);
    }

    /** Hoogste vrije plek met vaste vloer tussen minY en maxY, binnen de grotruimte als die er is. */
    static int vloer(ServerLevel sl, int x, int z, int minY, int maxY, @Nullable GrotRuimte.Ruimte ruimte) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Capped two below the top so y + 1 stays within the world.
        int boven = Math.min(maxY, sl.getMaxY() - 2);
        int onder = Math.max(minY, sl.getMinY() + 1);
        for (int y = boven; y >= onder; y--) {
            m.set(x, y - 1, z);
            if (sl.getBlockState(m).getCollisionShape(sl, m).isEmpty() || !sl.getFluidState(m).isEmpty()) continue;
            m.set(x, y, z);
            boolean vrij1 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty() && sl.getFluidState(m).isEmpty();
            m.set(x, y + 1, z);
            boolean vrij2 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty();
            // Cave cells are stored as packed BlockPos longs.
            if (vrij1 && vrij2 && (ruimte == null || ruimte.cellen().contains(BlockPos.asLong(x, y, z)))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    public static int onderDeKaartWeg;
}
