/*
 * Keeps groups of PpDier creatures around home spots in Piepbekken: spawns them near players,
 * removes them when no player is near, and moves each member every tick according to its species'
 * behaviour. tick is the entry point and runs in a fixed order. First meet updates each player's
 * smoothed speed and calm count. Every 40 ticks beheer despawns and spawns groups. Then
 * beweegAlles moves every group of that level. All state lives in static lists and maps shared by
 * every level, so most loops filter groups by their level. Each Lid keeps a logical position that
 * the movement code computes and then pushes to its entity.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadsrijk.piep.wezens.PpSoort.Gedrag;
import nl.qualero.guhs.feature.vadsrijk.ritme.Rooster;

/**
 * Het leven in Piepbekken: groepen wezens rond hun thuis, hoe ze ontstaan,
 * verdwijnen en bewegen. Bijzonder gedrag staat in PpNieuw, PpPlonsje en PpLosse.
 */
public final class PpBewoners {
    private PpBewoners() {
    }

    /**
     * Cap used in beheer: a home is not spawned once the count of non-loose animals plus that
     * home's size would exceed it, and loose groups stop once four more would.
     */
    public static final int MAX = 150;
    /**
     * Spawning radius: a home is only filled when the nearest non-spectator player in the basin is
     * within this many blocks of it.
     */
    public static final int ZIEN = 72;
    /**
     * Despawn distance for ordinary groups; groups made by maakPiep go sooner, at 16 blocks less.
     */
    public static final int WEG = 108;
    /**
     * Age in game ticks after which a group is removed as soon as no basin player is within 48
     * blocks, even if one is still inside WEG.
     */
    public static final int LEVEN = 9600;
    /** Hoeveel losse groepen er hooguit rond een speler mogen zijn. */
    public static final int LOS_PER_SPELER = 3;
    public static final int AFSTAND = 18;

    /**
     * Chances per filled group, checked in vul: a golden mouse as the first member of a MUISJE
     * group, a rainbow first member of a BLUB group, and an extra baby unicorn for
     * PLUISEENHOORNTJE.
     */
    static final double KANS_GOUD = 0.025;
    static final double KANS_REGENBOOG = 0.06;
    static final double KANS_BABY = 0.22;
    /** Veel zeldzamer dan een gouden muisje. */
    static final double KANS_GOUD_LOS = 0.004;

    /**
     * One group of animals sharing a home point and radius, plus counters the movement code reads
     * every tick.
     */
    public static final class Groep {
        final ServerLevel level;
        public final String sleutel;
        public final PpSoort soort;
        final Vec3 thuis;
        final int straal;
        /**
         * Water surface height found by maak for water-dwelling behaviours; NaN for land groups
         * and for groups from maakPiep.
         */
        final double waterY;
        /** Losse groep, rond een speler neergezet. */
        final boolean los;
        /**
         * Game time at creation, compared with LEVEN in beheer.
         */
        final long sinds;
        final List<Lid> leden = new ArrayList<>();
        /**
         * Tick counter for this group, incremented only in beweegAlles; it sets the movement
         * rhythm, sound timing and sine phases.
         */
        int t;
        /** Gemaakt via maakPiep; beweegt via PpLosse. */
        boolean piep;
        /**
         * Distance to the nearest non-spectator player in the level, refreshed every 10 group
         * ticks; it starts at 0 and is first computed on the first tick, when t becomes 1.
         */
        double dichtst;

        Groep(ServerLevel level, String sleutel, PpSoort soort, Vec3 thuis, int straal, double waterY, boolean los) {
            this.level = level;
            this.sleutel = sleutel;
            this.soort = soort;
            this.thuis = thuis;
            this.straal = straal;
            this.waterY = waterY;
            this.los = los;
            this.sinds = level.getGameTime();
        }

        public int aantal() {
            return leden.size();
        }

        public Vec3 thuis() {
            return thuis;
        }

        /**
         * Builds a new list of the entities on each call, in member order.
         */
        public List<PpDier> dieren() {
            return leden.stream().map(l -> l.d).toList();
        }
    }

    /**
     * Movement state of one animal. The group code moves pos and then writes it to the entity, so
     * pos and the entity's position can differ, for example during hovering or a jump arc.
     */
    static final class Lid {
        final PpDier d;
        Vec3 pos;
        /**
         * Walking or swimming target, read by lopen, eend and vis through stap or zwem.
         */
        Vec3 doel;
        /**
         * Countdown in movement steps during which the animal rests. Each behaviour decrements it
         * in its own way.
         */
        int pauze;
        int t;
        int toestand;
        /** -1 = gewoon lopen; anders stip-progress van een sprong. */
        int sprongT = -1;
        /**
         * Length of the current jump in steps; vogel also uses it to choose the arc height.
         */
        int sprongDuur;
        Vec3 van = Vec3.ZERO;
        Vec3 naar = Vec3.ZERO;
        /** Per diertje anders, zodat een zwerm zweeft en drijft niet in koor. */
        final double fase;

        Lid(PpDier d, double fase) {
            this.d = d;
            this.pos = d.position();
            this.doel = pos;
            this.fase = fase;
        }
    }

    /**
     * Every live group of every level. A group is removed here when its last member entity is
     * gone, or by beheer and alleWeg.
     */
    static final List<Groep> GROEPEN = new ArrayList<>();
    private static final List<PpZeepbel> BELLEN = new ArrayList<>();

    /**
     * Home key mapped to the game time until which that home may not be spawned again.
     */
    private static final Map<String, Long> OPNIEUW = new HashMap<>();
    /**
     * Per-player state filled by meet: the last position, a smoothed horizontal speed, and the
     * number of consecutive calm ticks. vergeet clears it.
     */
    private static final Map<UUID, Vec3> VORIGE = new HashMap<>();
    private static final Map<UUID, Double> SNEL = new HashMap<>();
    private static final Map<UUID, Integer> KALM = new HashMap<>();

    /**
     * Running count of groups created; probeerLos also uses it to give each loose group a distinct
     * key.
     */
    public static int gemaakt;
    public static int weg;

    public static List<Groep> groepen() {
        // Returns an unmodifiable snapshot, so callers can iterate while groups are added or
        // removed.
        return List.copyOf(GROEPEN);
    }

    public static int totaal() {
        int n = 0;
        for (Groep g : GROEPEN) n += g.leden.size();
        return n;
    }

    /** Het aantal dieren zonder de losse van PpLosse. */
    static int vast() {
        // PpLosse.aantal is subtracted from the total of all members, so the cap in beheer only
        // counts animals that PpLosse does not count.
        return totaal() - PpLosse.aantal();
    }

    static boolean wacht(String sleutel, long nu) {
        // A home without an entry counts as free, because it falls back to time 0.
        return OPNIEUW.getOrDefault(sleutel, 0L) > nu;
    }

    /** Zet een plek op wacht tot hetzelfde dier er straks weer mag wonen. */
    static void wachtTot(String sleutel, long tot) {
        OPNIEUW.put(sleutel, tot);
    }

    @Nullable
    static Groep maakPiep(ServerLevel sl, String sleutel, PpSoort s, Vec3 v, int straal, int aantal) {
        // There is no position search here: the group is placed exactly at v with no water
        // surface. piep is set before vul so that vul uses the rarer golden chance. If no entity
        // could be created, the group is dropped and null is returned.
        Groep g = new Groep(sl, sleutel, s, v, straal, Double.NaN, false);
        g.piep = true;
        vul(sl, g, aantal, 1f, sl.getRandom());
        if (g.leden.isEmpty()) return null;
        GROEPEN.add(g);
        gemaakt++;
        return g;
    }

    static double snelheid(ServerPlayer p) {
        return SNEL.getOrDefault(p.getUUID(), 0.0);
    }

    static int kalm(ServerPlayer p) {
        return KALM.getOrDefault(p.getUUID(), 0);
    }

    private static void meet(ServerLevel sl) {
        for (ServerPlayer p : sl.players()) {
            Vec3 nu = p.position();
            // put returns the previous position. On a player's first tick it is null, so the
            // distance counts as 0.
            Vec3 v = VORIGE.put(p.getUUID(), nu);
            // The step is capped at 2 blocks so that a teleport barely changes the smoothed speed.
            double d = v == null ? 0 : Math.min(2.0, nu.subtract(v).horizontalDistance());
            // Exponential average. A player who stops after moving 0.3 per tick drops to 0.21,
            // 0.147, 0.103 and then 0.072, which is below 0.085 on the fourth still tick.
            double s = SNEL.getOrDefault(p.getUUID(), 0.0) * 0.7 + d * 0.3;
            SNEL.put(p.getUUID(), s);
            // The count rises by one per calm tick up to 6000 and resets to 0 as soon as the speed
            // is 0.085 or more. For a player without an entry, merge stores 1 without calling the
            // function.
            KALM.merge(p.getUUID(), 1, (oud, erbij) -> s < 0.085 ? Math.min(6000, oud + 1) : 0);
        }
    }

    static void vergeet(ServerPlayer p) {
        VORIGE.remove(p.getUUID());
        SNEL.remove(p.getUUID());
        KALM.remove(p.getUUID());
        PpPlonsje.vergeet(p);
    }

    @Nullable
    static ServerPlayer dichtbij(ServerLevel sl, Vec3 v, double r) {
        ServerPlayer best = null;
        // The comparison uses squared distances, so only players strictly inside r count.
        // Spectators are skipped.
        double b = r * r;
        for (ServerPlayer p : sl.players()) {
            double d = p.distanceToSqr(v);
            if (!p.isSpectator() && d < b) {
                b = d;
                best = p;
            }
        }
        return best;
    }

    /** De loopbare vloer van een kolom, of NaN. */
    static double vloer(Level l, double x, double y, double z, int op, int neer) {
        // Scans op + neer + 1 blocks downward, starting op blocks above the block at y. For
        // example, y = 64.0 with op 1 and neer 2 checks blocks 65 down to 62. The first block with
        // a collision shape decides the result.
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int top = Mth.floor(y + 0.01) + op;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int by = top; by >= top - op - neer; by--) {
            p.set(bx, by, bz);
            BlockState s = l.getBlockState(p);
            // Any fluid met before solid ground makes the column unwalkable.
            if (!s.getFluidState().isEmpty()) return Double.NaN;
            VoxelShape v = s.getCollisionShape(l, p);
            if (v.isEmpty()) continue;
            double h = v.max(Direction.Axis.Y);
            // Shapes taller than a full block, such as fences and walls, and leaves are rejected
            // rather than stood on.
            if (h > 1.01 || s.is(BlockTags.LEAVES)) return Double.NaN;
            // A floor found in the very top scanned block also needs an empty block above it.
            // Lower hits already have empty blocks above them from the scan.
            if (by == top && !l.getBlockState(p.above()).getCollisionShape(l, p.above()).isEmpty()) {
                return Double.NaN;
            }
            // Returns the block's Y plus the top of its collision shape, so slabs and similar
            // blocks give fractional heights.
            return by + h;
        }
        return Double.NaN;
    }

    /** Het wateroppervlak van een kolom, of NaN als er geen diep genoeg water is. */
    static double water(Level l, double x, double y, double z, int diep) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scans from 5 blocks above to 9 blocks below y and stops at the first water block. A
        // solid block found before any water means the spot is not open water.
        for (int by = Mth.floor(y) + 5; by >= Mth.floor(y) - 9; by--) {
            p.set(bx, by, bz);
            BlockState s = l.getBlockState(p);
            if (s.getFluidState().is(FluidTags.WATER)) {
                // For diep 2, the block under the surface must also be water. For diep 1, the
                // surface block alone is enough.
                for (int i = 1; i < diep; i++) {
                    p.set(bx, by - i, bz);
                    if (!l.getFluidState(p).is(FluidTags.WATER)) return Double.NaN;
                }
                // Fixed offset below the top of the surface block, used as the height at which
                // water animals sit.
                return by + 0.88;
            }
            if (!s.getCollisionShape(l, p).isEmpty()) return Double.NaN;
        }
        return Double.NaN;
    }

    /** Staat de kolom onder (x, z) over diep blokken in water, gemeten vanaf wateroppervlak waterY? */
    static boolean inWater(Level l, double x, double waterY, double z, int diep) {
        for (int i = 0; i < diep; i++) {
            // Starts 0.3 below the surface height so the first checked block is the surface block
            // itself, then goes one block deeper for each further level of depth.
            if (!l.getFluidState(BlockPos.containing(x, waterY - 0.3 - i, z)).is(FluidTags.WATER)) {
                return false;
            }
        }
        return true;
    }

    static boolean aanWater(Level l, double x, double y, double z) {
        // Twelve points straight along the axes at 1, 2 and 3 blocks away, each checked at 1.5 and
        // 0.5 blocks below y. There are no diagonal points.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {2, 0}, {-2, 0}, {0, 2}, {0, -2},
                {3, 0}, {-3, 0}, {0, 3}, {0, -3}}) {
            for (int dy = -1; dy <= 0; dy++) {
                if (l.getFluidState(BlockPos.containing(x + d[0], y - 0.5 + dy, z + d[1])).is(FluidTags.WATER)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void tick(ServerLevel sl) {
        // meet runs before movement so that nieuwsgierig and PpLosse see this tick's speed and
        // calm values.
        meet(sl);
        long nu = sl.getGameTime();
        if (nu % 40 == 17) beheer(sl, nu);
        beweegAlles(sl);
    }

    static void beweegAlles(ServerLevel sl) {
        // Removed bubbles are pruned here as well as in bellen, which keeps BELLEN from growing.
        BELLEN.removeIf(Entity::isRemoved);
        Iterator<Groep> it = GROEPEN.iterator();
        while (it.hasNext()) {
            Groep g = it.next();
            if (g.level != sl) continue;
            // Discarded members are dropped first, and a group that becomes empty is removed here,
            // outside beheer.
            g.leden.removeIf(l -> l.d.isRemoved());
            if (g.leden.isEmpty()) {
                it.remove();
                continue;
            }
            g.t++;
            // The refresh happens on group ticks 1, 11, 21 and so on, so each group refreshes on
            // its own schedule relative to its creation.
            if (g.t % 10 == 1) g.dichtst = afstand(sl.players(), g.thuis);
            if (g.piep) {
                // Groups from maakPiep move through PpLosse every 2nd tick when a player is within
                // 40 blocks, otherwise every 4th tick. The low two bits of the key's hash shift
                // which tick that is, so different groups do not all move on the same tick.
                int n = g.dichtst < 40 ? 2 : 4;
                if ((g.t + (g.sleutel.hashCode() & 3)) % n == 0) {
                    PpLosse.beweeg(sl, g, sl.getRandom(), n);
                }
                piepje(sl, g, sl.getRandom());
                continue;
            }
            // Other groups move every tick while a player is within 64 blocks plus their radius,
            // and only every 4th tick otherwise.
            if (g.t % 4 != 0 && !(g.dichtst < 64 + g.straal)) continue;
            beweeg(sl, g, sl.getRandom());
        }
    }

    static boolean nacht(ServerLevel sl) {
        return nl.qualero.guhs.feature.vadsrijk.ritme.Rooster.nacht(sl);
    }

    static void beheer(ServerLevel sl, long nu) {
        List<ServerPlayer> spelers = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            // Only players standing inside the basin count for spawning and for keeping groups
            // alive. If there are none, afstand returns a huge value and every group in this level
            // is removed below.
            if (!p.isSpectator() && PpPlaatsen.inBekken(p.getX(), p.getZ())) {
                spelers.add(p);
            }
        }
        boolean nacht = nacht(sl);

        Iterator<Groep> it = GROEPEN.iterator();
        while (it.hasNext()) {
            Groep g = it.next();
            if (g.level != sl) continue;
            double best = afstand(spelers, g.thuis);
            // Because && binds tighter than ||, a group is removed in any of three cases: it is
            // too far from players, or it is older than LEVEN with nobody within 48 blocks, or it
            // is a fairy during the day.
            if (best > (g.piep ? WEG - 16 : WEG) || nu - g.sinds > LEVEN && best > 48
                    || g.soort.gedrag == Gedrag.FEE && !nacht) {
                if (g.soort.gedrag == Gedrag.FEE) {
                    for (var l : g.leden) {
                        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                                l.pos.x, l.pos.y + 0.4, l.pos.z, 4, 0.1, 0.2, 0.1, 0.03);
                    }
                }
                ruim(g);
                it.remove();
                weg++;
            }
        }

        if (spelers.isEmpty()) return;
        int nieuw = 0;
        for (PpPlaatsen.Thuis h : PpPlaatsen.ALLE) {
            if (nieuw >= 5) break;
            // The loop stops instead of skipping, so homes later in ALLE are not tried on this
            // pass once the cap is reached. At most 5 homes are filled per pass.
            if (vast() + h.aantal() > MAX) break;
            /* Feeën verschijnen alleen 's nachts. */
            if (h.soort().gedrag == Gedrag.FEE && !nacht) continue;
            if (OPNIEUW.getOrDefault(h.sleutel(), 0L) > nu) continue;
            if (heeft(sl, h.sleutel())) continue;
            Vec3 c = Vec3.atBottomCenterOf(h.plek());
            if (afstand(spelers, c) > ZIEN) continue;
            // A failed placement blocks the home for 200 ticks, so the same failing search is not
            // repeated on every pass.
            if (maak(sl, h.sleutel(), h.soort(), c, h.straal(), h.aantal(), h.schaal(), false) == null) {
                OPNIEUW.put(h.sleutel(), nu + 200);
            } else {
                nieuw++;
            }
        }

        /* Losse groepen rond spelers: hooguit LOS_PER_SPELER binnen 64 blokken. */
        for (ServerPlayer p : spelers) {
            // Counts loose groups of this level whose home is within 64 blocks of the player. Even
            // below LOS_PER_SPELER, a new one is attempted only with a 1 in 3 chance per pass.
            long rond = GROEPEN.stream().filter(g -> g.los && g.level == sl
                    && g.thuis.distanceToSqr(p.position()) < 64.0 * 64.0).count();
            if (rond >= LOS_PER_SPELER || vast() + 4 > MAX) continue;
            if (sl.getRandom().nextInt(3) != 0) continue;
            probeerLos(sl, p, sl.getRandom());
        }
        PpLosse.beheer(sl, spelers, nu);

        // Expired cooldowns are pruned only once the map holds more than 400 entries.
        if (OPNIEUW.size() > 400) OPNIEUW.values().removeIf(t -> t < nu);
    }

    static boolean heeft(ServerLevel sl, String sleutel) {
        for (Groep g : GROEPEN) {
            if (g.level == sl && g.sleutel.equals(sleutel)) return true;
        }
        return false;
    }

    static double afstand(List<ServerPlayer> spelers, Vec3 v) {
        // With no eligible player the result is the square root of Double.MAX_VALUE, which is
        // larger than every distance threshold used here.
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : spelers) {
            if (!p.isSpectator()) best = Math.min(best, p.distanceToSqr(v));
        }
        return Math.sqrt(best);
    }

    /** Soorten voor losse groepen; wat vaker in de lijst staat, wordt vaker gekozen. */
    private static final PpSoort[] LOS = {
            PpSoort.MUISJE, PpSoort.MUISJE, PpSoort.MUISJE, PpSoort.MUISJE, PpSoort.MUISJE,
            PpSoort.BLUB, PpSoort.BLUB, PpSoort.BLUB,
            PpSoort.GUH, PpSoort.GUH, PpSoort.BABYGUH,
            PpSoort.GUH_KONIJNTJE, PpSoort.GUH_KONIJNTJE,
            PpSoort.KNABBELVLINDERTJE, PpSoort.KNABBELVLINDERTJE,
            PpSoort.PLUISEEKHOORNTJE, PpSoort.LIEVEHEERSBEESTJE, PpSoort.PLUISVINKJE,
    };

    /** Probeert een losse groep op 22 tot 48 blokken van de speler neer te zetten. */
    static void probeerLos(ServerLevel sl, ServerPlayer p, RandomSource r) {
        for (int poging = 0; poging < 6; poging++) {
            // Uniform angle and a distance from 22 up to but not including 48 blocks. Spots
            // outside the basin or within 18 blocks horizontally of any group home in the level
            // are rejected.
            double a = r.nextDouble() * Math.PI * 2;
            double d = 22 + r.nextDouble() * 26;
            double x = p.getX() + Math.cos(a) * d;
            double z = p.getZ() + Math.sin(a) * d;
            if (!PpPlaatsen.inBekken(x, z)) continue;
            if (GROEPEN.stream().anyMatch(g -> g.level == sl && vlak(g.thuis, x, z) < 18.0 * 18.0)) continue;
            PpSoort s = LOS[r.nextInt(LOS.length)];
            // The player's Y is the starting height for maak's floor or water search. The radius
            // is 10 and the group has 2 to 4 members.
            if (maak(sl, "los:" + gemaakt, s, new Vec3(x, p.getY(), z), 10,
                    2 + r.nextInt(3), 1f, true) != null) {
                return;
            }
        }
    }

    /**
     * Squared horizontal distance; Y is ignored.
     */
    private static double vlak(Vec3 v, double x, double z) {
        return (v.x - x) * (v.x - x) + (v.z - z) * (v.z - z);
    }

    /** Maakt een groep rond een plek, op vaste grond óf in het water. */
    @Nullable
    public static Groep maak(ServerLevel sl, String sleutel, PpSoort s, Vec3 bij, int straal, int aantal,
                             float schaal, boolean los) {
        RandomSource r = sl.getRandom();
        // The search box is clamped to 3..16. A radius of 20 searches ±16 and a radius of 2
        // searches ±3.
        int zoek = Math.max(3, Math.min(straal, 16));
        for (int poging = 0; poging < 20; poging++) {
            // The first of the 20 tries uses the exact spot; later tries use random offsets inside
            // the box.
            double x = bij.x + (poging == 0 ? 0 : (r.nextDouble() * 2 - 1) * zoek);
            double z = bij.z + (poging == 0 ? 0 : (r.nextDouble() * 2 - 1) * zoek);
            // Unloaded spots are skipped before any block lookup.
            if (!sl.isLoaded(BlockPos.containing(x, bij.y, z))) continue;
            double wy = Double.NaN;
            double y;
            if (s.gedrag.water()) {
                // Ducks and ONDIEP need only one water block of depth; other water behaviours need
                // two.
                wy = water(sl, x, bij.y, z, s.gedrag == Gedrag.EEND || s.gedrag == Gedrag.ONDIEP ? 1 : 2);
                y = wy;
            } else {
                y = vloer(sl, x, bij.y, z, 5, 8);
                // Fairies that find no floor may be placed on a water surface instead, but their
                // waterY stays NaN.
                if (s.gedrag == Gedrag.FEE && Double.isNaN(y)) {
                    y = water(sl, x, bij.y, z, 1);
                }
                if (s.gedrag == Gedrag.OEVER && !Double.isNaN(y) && !aanWater(sl, x, y, z)) continue;
            }
            if (Double.isNaN(y)) continue;

            Groep g = new Groep(sl, sleutel, s, new Vec3(x, y, z), straal, wy, los);
            vul(sl, g, aantal, schaal, r);
            // Once a position is found, failing to create entities ends the search with null;
            // other positions are not tried.
            if (g.leden.isEmpty()) return null;
            GROEPEN.add(g);
            gemaakt++;
            return g;
        }
        return null;
    }

    private static void lid(Groep g, PpSoort s, Vec3 v, int variant, float schaal, RandomSource r) {
        PpDier d = PpDier.maak(g.level, s, v, r.nextFloat() * 360f, variant, schaal);
        // PpDier.maak may fail, so a group can end up with fewer members than requested.
        if (d == null) return;
        Lid l = new Lid(d, r.nextDouble() * Math.PI * 2);
        // The start pause is 10 to 69 steps, so members of a new group do not all start moving at
        // once.
        l.pauze = 10 + r.nextInt(60);
        g.leden.add(l);
    }

    /** Vult de groep met n dieren, soms met een zeldzame variant erbij. */
    private static void vul(ServerLevel sl, Groep g, int n, float schaal, RandomSource r) {
        PpSoort s = g.soort;
        for (int i = 0; i < n; i++) {
            PpSoort dit = s;
            // Only the first member can be rare, and only if no live member of that rare species
            // already exists in this level, which keeps at most one per level through this path.
            if (i == 0 && s == PpSoort.MUISJE && schaal == 1f && r.nextDouble() < (g.piep ? KANS_GOUD_LOS : KANS_GOUD)
                    && !bestaat(sl, PpSoort.GOUDEN_MUISJE)) {
                dit = PpSoort.GOUDEN_MUISJE;
            } else if (i == 0 && s == PpSoort.BLUB && r.nextDouble() < KANS_REGENBOOG
                    && !bestaat(sl, PpSoort.REGENBOOG_BLUB)) {
                dit = PpSoort.REGENBOOG_BLUB;
            }
            boolean eend = s.gedrag == Gedrag.EEND;
            // Duck followers are smaller and lined up 0.7 blocks apart toward -x behind the mother
            // at the home point, with variant 1. The mother keeps the group's scale and gets
            // variant 0.
            float k = eend && i > 0 ? 0.55f : schaal;
            Vec3 v = g.thuis;
            if (i > 0 && !eend) {
                for (int t = 0; t < 5; t++) {
                    // Other members get up to 5 tries within ±min(4, radius) of home. Water groups
                    // need water at waterY, land groups need a floor 2 up or 3 down. If all tries
                    // fail, the member stands at home.
                    double x = g.thuis.x + (r.nextDouble() * 2 - 1) * Math.min(4, g.straal);
                    double z = g.thuis.z + (r.nextDouble() * 2 - 1) * Math.min(4, g.straal);
                    double y = s.gedrag.water()
                            ? (inWater(sl, x, g.waterY, z, 1) ? g.waterY : Double.NaN)
                            : vloer(sl, x, g.thuis.y, z, 2, 3);
                    if (!Double.isNaN(y)) {
                        v = new Vec3(x, y, z);
                        break;
                    }
                }
            } else if (eend) {
                v = g.thuis.add(-i * 0.7, 0, 0);
            }
            if (s.gedrag == Gedrag.VIS || s.gedrag == Gedrag.ONDIEP) {
                // Fish start 0.6 below the surface, and fairies start 1.5 to 2.5 blocks up.
                v = v.add(0, -0.6, 0);
            } else if (s.gedrag == Gedrag.FEE) {
                v = v.add(0, 1.5 + r.nextDouble(), 0);
            }
            lid(g, dit, v, eend ? (i == 0 ? 0 : 1) : dit.variant(r), k, r);
        }
        if (s == PpSoort.PLUISEENHOORNTJE && r.nextDouble() < KANS_BABY
                && !bestaat(sl, PpSoort.BABY_EENHOORNTJE)) {
            // The baby is added after the loop, so the group can have one more member than n.
            lid(g, PpSoort.BABY_EENHOORNTJE, g.thuis, 0, 1f, r);
        }
        if (s == PpSoort.PLONSJE) {
            // Called only after all members exist, so PpPlonsje sees the complete group.
            PpPlonsje.begin(g);
        }
    }

    static boolean bestaat(ServerLevel sl, PpSoort s) {
        for (Groep g : GROEPEN) {
            if (g.level != sl) continue;
            for (Lid l : g.leden) {
                // The entity's own species is checked, so rare members inside ordinary groups are
                // found too.
                if (l.d.soort() == s && !l.d.isRemoved()) return true;
            }
        }
        return false;
    }

    /**
     * Discards the entities but leaves the group in GROEPEN; callers remove it themselves.
     */
    static void ruim(Groep g) {
        for (Lid l : g.leden) {
            if (!l.d.isRemoved()) l.d.discard();
        }
        g.leden.clear();
    }

    /**
     * Clears groups of every level, bubbles and cooldowns, and returns the number of groups
     * removed. Player tracking is kept.
     */
    public static int alleWeg() {
        int n = GROEPEN.size();
        GROEPEN.forEach(PpBewoners::ruim);
        GROEPEN.clear();
        BELLEN.forEach(b -> {
            if (!b.isRemoved()) b.discard();
        });
        BELLEN.clear();
        OPNIEUW.clear();
        return n;
    }

    static int bellen(ServerLevel sl) {
        BELLEN.removeIf(Entity::isRemoved);
        return (int) BELLEN.stream().filter(b -> b.level() == sl).count();
    }

    /** Plek van het dichtstbijzijnde dier van soort s, of zo nodig van zijn dichtste thuis. */
    static Map<String, net.minecraft.core.BlockPos> dichtst(ServerPlayer p, PpSoort s, boolean thuis) {
        BlockPos beste = null;
        double d = Double.MAX_VALUE;
        for (Groep g : GROEPEN) {
            if (g.level != p.level()) continue;
            for (Lid l : g.leden) {
                // Only live members of species s in the player's level and inside the basin are
                // considered, and the closest by squared distance wins.
                double a = l.d.distanceToSqr(p);
                if (l.d.soort() == s && !l.d.isRemoved() && a < d
                        && PpPlaatsen.inBekken(l.d.getX(), l.d.getZ())) {
                    d = a;
                    beste = l.d.blockPosition();
                }
            }
        }
        // The fallback to homes happens only when no live animal was found. It takes the nearest
        // home of species s from ALLE without checking its level.
        if (beste == null && thuis) {
            for (PpPlaatsen.Thuis t : PpPlaatsen.ALLE) {
                double a = t.plek().distToCenterSqr(p.position());
                if (t.soort() == s && a < d) {
                    d = a;
                    beste = t.plek();
                }
            }
        }
        // The result is empty when nothing was found; otherwise it holds one entry keyed by the
        // species id.
        return beste == null ? Map.of() : Map.of(s.id(), beste);
    }

    static Map<String, net.minecraft.core.BlockPos> dichtsteBel(ServerPlayer p) {
        PpZeepbel beste = null;
        for (PpZeepbel b : BELLEN) {
            if (b.isRemoved() || b.level() != p.level()) continue;
            if (!PpPlaatsen.inBekken(b.getX(), b.getZ())) continue;
            // The nearest live bubble in the player's level inside the basin wins. If there is
            // none, the nearest bubble dragon is used instead, without the home fallback.
            if (beste == null || b.distanceToSqr(p) < beste.distanceToSqr(p)) beste = b;
        }
        return beste != null ? Map.of("bel", beste.blockPosition())
                : dichtst(p, PpSoort.BELLENDRAAKJE, false);
    }

    static void bel(PpZeepbel b) {
        BELLEN.add(b);
    }

    // -------------------------------------------------------------- per dier

    @Nullable
    private static Groep groepVan(PpDier d) {
        // Linear scan of all levels, comparing entities by identity. An entity that is not in any
        // group gives null.
        for (Groep g : GROEPEN) {
            for (Lid l : g.leden) {
                if (l.d == d) return g;
            }
        }
        return null;
    }

    @Nullable
    private static Lid lidVan(Groep g, PpDier d) {
        for (Lid l : g.leden) {
            if (l.d == d) return l;
        }
        return null;
    }

    /** Een aai: het dier kijkt de speler aan en staat even stil. */
    static void geaaid(ServerPlayer p, PpDier d) {
        Groep g = groepVan(d);
        Lid l = g == null ? null : lidVan(g, d);
        d.kijk(p.position());
        if (l != null) {
            // Raises the pause to at least 60 steps without shortening a longer rest.
            l.pauze = Math.max(l.pauze, 60);
            if (g.soort.gedrag == Gedrag.PLONS) PpPlonsje.geaaid(l);
        }
    }

    /** Schrik: een plonsje duikt weg, andere dieren lopen een stukje van de speler af. */
    static void schrik(PpDier d, ServerPlayer p) {
        Groep g = groepVan(d);
        Lid l = g == null ? null : lidVan(g, d);
        if (l == null) return;
        if (g.soort.gedrag == Gedrag.PLONS) {
            PpPlonsje.duik(g, l);
            return;
        }
        // Horizontal direction away from the player. When the animal stands on the player's
        // position, it uses +x instead of normalizing a zero vector.
        Vec3 weg = l.pos.subtract(p.position()).multiply(1, 0, 1);
        weg = weg.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : weg.normalize();
        l.doel = l.pos.add(weg.scale(5));
        // Clearing the pause makes the animal head for the new target on its next movement step.
        l.pauze = 0;
        if (g.soort.gedrag == Gedrag.EENHOORN) PpNieuw.vlucht(g, l, p);
    }

    /** Voert een plonsje; true als PpPlonsje het voeren afhandelde. */
    static boolean voer(ServerPlayer p, PpDier d) {
        if (d.soort() != PpSoort.PLONSJE) return false;
        Groep g = groepVan(d);
        Lid l = g == null ? null : lidVan(g, d);
        return l != null && PpPlonsje.voer(p, l);
    }

    // ---------------------------------------------------------- bewegen

    static void beweeg(ServerLevel sl, Groep g, RandomSource r) {
        switch (g.soort.gedrag) {
            case LOOP -> lopen(sl, g, r, snel(g.soort));
            case MUIS -> {
                nieuwsgierig(sl, g, r);
                lopen(sl, g, r, 0.085);
            }
            case SLOOM -> lopen(sl, g, r, 0.014);
            case ZWEEF -> lopen(sl, g, r, 0.035);
            case OEVER -> oever(sl, g, r);
            case VOGEL -> vogel(sl, g, r);
            case VLINDER -> vlinder(sl, g);
            case EEND -> eend(sl, g, r);
            case VIS -> vis(sl, g, r, 2, 0.060);
            case ONDIEP -> vis(sl, g, r, 1, 0.035);
            case EENHOORN -> PpNieuw.eenhoorn(sl, g, r);
            case DRAAK -> PpNieuw.draak(sl, g, r);
            case FEE -> PpNieuw.fee(sl, g, r);
            case PLONS -> PpPlonsje.tik(sl, g, r);
            default -> {
            }
        }
        // Runs after every behaviour, including those handed off to PpNieuw and PpPlonsje.
        piepje(sl, g, r);
    }

    /** Af en toe maakt een dier uit de groep geluid als er een speler dichtbij is. */
    private static void piepje(ServerLevel sl, Groep g, RandomSource r) {
        // The group tick must match a per-group offset of 0..63 within each 120-tick window, and
        // then a 1 in 3 roll must pass. A player within 24 blocks is also required.
        if (g.t % 120 != (g.sleutel.hashCode() & 63) || r.nextInt(3) != 0) return;
        if (g.leden.isEmpty() || g.dichtst >= 24) return;
        // && binds tighter than ||, so PLONS groups stay silent, and at night only fairies make
        // sound.
        if (g.soort.gedrag == Gedrag.PLONS || nacht(sl) && g.soort.gedrag != Gedrag.FEE) return;
        PpAlbum.geluid(sl, g.leden.get(r.nextInt(g.leden.size())).d, 0.35f);
    }

    /**
     * Horizontal blocks per movement step used for LOOP groups.
     */
    private static double snel(PpSoort s) {
        return switch (s) {
            case PLUISEEKHOORNTJE, GUH_KONIJNTJE -> 0.1;
            case HERTGUHTJE -> 0.06;
            case PLUISEGELTJE, LIEVEHEERSBEESTJE, BABYGUH -> 0.035;
            default -> 0.05;
        };
    }

    /** Stapt een dier richting z'n doel; -1 muurtje, 0 onderweg, 1 aangekomen. */
    static int stap(Level l, Lid m, Vec3 doel, double snel, double maxStap) {
        double dx = doel.x - m.pos.x;
        double dz = doel.z - m.pos.z;
        // Targets closer than 0.12 horizontally count as reached, and the animal does not move.
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.12) return 1;
        // k limits the step to snel. From 3 blocks away with snel 0.05, k is about 0.0167 and the
        // animal moves 0.05. With 0.04 remaining, k is 1, the animal lands on the target and 1 is
        // returned.
        double k = Math.min(1, snel / len);
        double nx = m.pos.x + dx * k;
        double nz = m.pos.z + dz * k;
        // The new height is re-found at every step, 1 block up to 2 down. A missing floor or a
        // height change larger than maxStap blocks the step and leaves pos unchanged.
        double ny = vloer(l, nx, m.pos.y, nz, 1, 2);
        if (Double.isNaN(ny) || Math.abs(ny - m.pos.y) > maxStap) return -1;
        m.pos = new Vec3(nx, ny, nz);
        return k >= 1 ? 1 : 0;
    }

    /** Een nieuw ommetje, binnen de straal van het thuis. */
    static Vec3 doel(Groep g, Lid l, RandomSource r, double straal) {
        // An animal outside the radius picks around home. Otherwise it picks around a point 35% of
        // the way from its position to home, which pulls roaming back toward the centre. Y is kept
        // from that point because stap re-floors each step.
        Vec3 c = l.pos.distanceToSqr(g.thuis) > g.straal * g.straal ? g.thuis : l.pos.lerp(g.thuis, 0.35);
        return new Vec3(c.x + (r.nextDouble() * 2 - 1) * straal, c.y,
                c.z + (r.nextDouble() * 2 - 1) * straal);
    }

    /** Standaard-gedrag voor LOOP, MUIS, SLOOM en ZWEEF. */
    static void lopen(ServerLevel sl, Groep g, RandomSource r, double snel) {
        boolean nacht = nacht(sl);
        for (Lid l : g.leden) {
            PpSoort s = l.d.soort();
            // While paused, no step is taken, but the position is still written below.
            if (l.pauze > 0) {
                l.pauze--;
            } else {
                int uit = stap(sl, l, l.doel, snel, 1.02);
                if (uit == 0) {
                    l.d.anim(s.look.loop());
                } else {
                    // At night, non-mice sleep with a 3 in 4 chance for 400 to 799 steps.
                    // Otherwise a rest animation is picked: the idle one lasts 40 to 159 steps,
                    // the others 30 to 79.
                    boolean slaapt = nacht && s != PpSoort.MUISJE && r.nextInt(4) != 0;
                    List<String> rust = s.look.rust();
                    String a = slaapt ? s.look.slaap() : rust.get(r.nextInt(rust.size()));
                    l.d.anim(a);
                    l.pauze = slaapt ? 400 + r.nextInt(400)
                            : a.equals(s.look.idle()) ? 40 + r.nextInt(120) : 30 + r.nextInt(50);
                    // After hitting a wall the next target lies within 0.4 of the radius, after
                    // arriving within 0.6, and never less than 2 blocks. For a radius of 10 that
                    // gives 4 and 6.
                    l.doel = doel(g, l, r, Math.max(2.0, g.straal * (uit < 0 ? 0.4 : 0.6)));
                }
            }
            // ZWEEF members float 0.33 to 0.57 above their floor, and each member's phase shifts
            // its sine.
            double hoog = g.soort.gedrag == Gedrag.ZWEEF
                    ? 0.45 + Math.sin((g.t + l.fase * 30) * 0.05) * 0.12 : 0;
            Vec3 v = l.pos.add(0, hoog, 0);
            // While resting on the ground, setPos is called only if the entity drifted more than
            // 0.01 blocks. Otherwise zet is used.
            if (l.pauze > 0 && hoog == 0) {
                if (l.d.position().distanceToSqr(v) > 1e-4) l.d.setPos(v);
            } else {
                l.d.zet(v);
            }
        }
    }

    /** Muisjes nemen even een kijkje: naar een speler die al een tijdje stil staat. */
    private static void nieuwsgierig(ServerLevel sl, Groep g, RandomSource r) {
        // Runs every 30 group ticks, and at night it is skipped half of the time.
        if (g.t % 30 != 0 || nacht(sl) && r.nextBoolean()) return;
        ServerPlayer p = dichtbij(sl, g.thuis, g.straal + 9);
        // The player must be within radius + 9 of home and have stood calm for at least 40 ticks.
        if (p == null || kalm(p) < 40) return;
        for (Lid l : g.leden) {
            // Each mouse has a 1 in 3 chance to approach. It must be between about 2.45 and 12
            // blocks from the player and within 3 blocks of height. Its target is a random point
            // 1.5 blocks from the player.
            if (r.nextInt(3) != 0 || l.pos.distanceToSqr(p.position()) <= 6
                    || l.pos.distanceToSqr(p.position()) >= 144
                    || Math.abs(l.pos.y - p.getY()) >= 3) continue;
            double a = r.nextDouble() * Math.PI * 2;
            l.doel = p.position().add(Math.cos(a) * 1.5, 0, Math.sin(a) * 1.5);
            l.pauze = 0;
        }
    }

    private static boolean springt(Lid l, double hoog) {
        if (l.sprongT < 0) return false;
        l.sprongT++;
        // Linear progress from van to naar plus a sine arc that peaks at hoog halfway. With duur
        // 10, step 5 is the top of the arc.
        double f = Math.min(1, (double) l.sprongT / l.sprongDuur);
        l.d.zet(l.van.lerp(l.naar, f).add(0, Math.sin(f * Math.PI) * hoog, 0));
        if (f >= 1) {
            l.sprongT = -1;
            // On the final step the logical position snaps to the landing point. true is still
            // returned for that step.
            l.pos = l.naar;
        }
        return true;
    }

    private static void sprong(Lid l, Vec3 naar, int duur) {
        l.van = l.pos;
        l.naar = naar;
        l.sprongT = 0;
        l.sprongDuur = duur;
    }

    /** Oeverdieren: springen van plek naar plek langs het water. */
    private static void oever(ServerLevel sl, Groep g, RandomSource r) {
        for (Lid l : g.leden) {
            PpSoort s = l.d.soort();
            if (springt(l, 0.6)) {
                if (l.sprongT < 0) l.d.anim(s.look.idle());
                continue;
            }
            // The pause is decremented before it is tested, so a value of 1 gives no further rest.
            if (--l.pauze > 0) continue;
            l.pauze = 60 + r.nextInt(160);
            // A new pause of 60 to 219 steps is set first. A third of the time the animal croaks
            // instead of jumping.
            if (r.nextInt(3) == 0) {
                l.d.anim("animation.kikkerguh.croak");
                continue;
            }
            double x = l.pos.x + r.nextDouble() * 6 - 3;
            double z = l.pos.z + r.nextDouble() * 6 - 3;
            double y = vloer(sl, x, l.pos.y, z, 2, 2);
            // A landing spot must have a floor within 2 blocks up or down, water nearby, and lie
            // horizontally within the home radius. Otherwise the animal just idles.
            if (!Double.isNaN(y) && aanWater(sl, x, y, z)
                    && vlak(g.thuis, x, z) < g.straal * g.straal) {
                l.d.anim(s.look.loop());
                sprong(l, new Vec3(x, y, z), 10);
            } else {
                l.d.anim(s.look.idle());
            }
        }
    }

    /** Vogels: kleine hopjes op de grond, soms een vlucht binnen de straal van het thuis. */
    private static void vogel(ServerLevel sl, Groep g, RandomSource r) {
        for (Lid l : g.leden) {
            PpSoort s = l.d.soort();
            // Flights last at least 24 steps and hops last 8, so the arc height of 3.2 or 0.35
            // matches the kind of move.
            if (springt(l, l.sprongDuur > 20 ? 3.2 : 0.35)) {
                if (l.sprongT < 0) l.d.anim(s.look.idle());
                continue;
            }
            if (--l.pauze > 0) continue;
            l.pauze = 30 + r.nextInt(90);
            // One move in 5 is a flight to anywhere within the radius of home, searching 4 up and
            // 5 down. Hops go within ±1.5 blocks, 1 up and 1 down. A third of the remaining cases
            // rest instead.
            boolean vlieg = r.nextInt(5) == 0;
            double d = vlieg ? g.straal : 1.5;
            Vec3 c = vlieg ? g.thuis : l.pos;
            double x = c.x + (r.nextDouble() * 2 - 1) * d;
            double z = c.z + (r.nextDouble() * 2 - 1) * d;
            double y = vloer(sl, x, c.y, z, vlieg ? 4 : 1, vlieg ? 5 : 1);
            if (Double.isNaN(y) || r.nextInt(3) == 0) {
                l.d.anim(s.look.rust().get(r.nextInt(s.look.rust().size())));
                continue;
            }
            Vec3 naar = new Vec3(x, y, z);
            l.d.anim(vlieg ? "animation.pluisvinkje.fly" : s.look.loop());
            // Flight time grows with distance: 8 blocks take 24 + 20 = 44 steps.
            sprong(l, naar, vlieg ? 24 + (int) (naar.distanceTo(l.pos) * 2.5) : 8);
        }
    }

    /** Vlinders: fladderen in lussen rond het thuis. */
    private static void vlinder(ServerLevel sl, Groep g) {
        for (Lid l : g.leden) {
            // The loop is paused only while the entity reports it is busy with something;
            // otherwise the parametric path continues.
            if (l.pauze > 0 && l.d.bezig()) continue;
            double t = g.t * 0.025 + l.fase;
            // Each butterfly follows a looping path of about ±4.4 by ±3 blocks around home,
            // shifted by its phase.
            double x = g.thuis.x + Math.cos(t) * 3.0 + Math.sin(t * 2.3 + l.fase) * 1.4;
            double z = g.thuis.z + Math.sin(t * 1.3 + l.fase) * 3.0;
            double y = vloer(sl, x, g.thuis.y, z, 3, 5);
            double hoog = (Double.isNaN(y) ? g.thuis.y + 0.5 : y) + 1.0 + Math.sin(t * 3) * 0.5;
            // Height eases toward 1 ± 0.5 above the floor by at most 0.08 per step, and snaps if
            // it is more than 3 blocks off.
            double ny = l.pos.y + Mth.clamp(hoog - l.pos.y, -0.08, 0.08);
            if (Math.abs(ny - hoog) > 3) ny = hoog;
            l.pos = new Vec3(x, ny, z);
            l.d.zet(l.pos);
        }
    }

    /** Een willekeurig punt in het water rond het thuis, of null na acht pogingen. */
    @Nullable
    static Vec3 waterDoel(ServerLevel sl, Groep g, RandomSource r, double straal, int diep) {
        for (int i = 0; i < 8; i++) {
            double x = g.thuis.x + (r.nextDouble() * 2 - 1) * straal;
            double z = g.thuis.z + (r.nextDouble() * 2 - 1) * straal;
            // The point needs diep blocks of water below the surface height and no fluid 0.6 above
            // it, so it lies at the surface and not under deeper water.
            if (inWater(sl, x, g.waterY, z, diep) && sl.getFluidState(
                    BlockPos.containing(x, g.waterY + 0.6, z)).isEmpty()) {
                return new Vec3(x, g.waterY, z);
            }
        }
        return null;
    }

    /** Eenden: moeder voorop, de kleintjes er dicht achteraan. */
    private static void eend(ServerLevel sl, Groep g, RandomSource r) {
        // Member 0 leads. If the mother's entity is removed, the next member takes her place after
        // the pruning in beweegAlles.
        Lid moeder = g.leden.get(0);
        if (moeder.pauze > 0) {
            moeder.pauze--;
        } else if (zwem(sl, g, moeder, 0.045, 1, g.waterY)) {
            Vec3 d = waterDoel(sl, g, r, Math.min(9, g.straal), 1);
            moeder.doel = d != null ? d : g.thuis;
            moeder.pauze = 30 + r.nextInt(100);
        }
        moeder.d.zet(moeder.pos);
        Lid voor = moeder;
        for (int i = 1; i < g.leden.size(); i++) {
            Lid l = g.leden.get(i);
            Vec3 d = voor.pos.subtract(l.pos);
            // Each duckling follows the member ahead by at most 0.065 per step. The step is
            // reduced to the distance minus 0.7 so the gap settles near 0.7. At a distance of 1.0
            // the step is 0.065; at 0.76 it is 0.06.
            if (d.lengthSqr() > 0.75 * 0.75) {
                l.pos = l.pos.add(d.normalize().scale(Math.min(0.065, d.length() - 0.7)));
            }
            // Ducklings are placed just below the surface, whatever Y pos holds.
            l.d.zet(new Vec3(l.pos.x, g.waterY - 0.05, l.pos.z));
            voor = l;
        }
    }

    /** Zwemt één stap richting l.doel; true bij aankomst of als de stap niet in het water ligt. */
    static boolean zwem(Level sl, Groep g, Lid l, double snel, int diep, double y) {
        double dx = l.doel.x - l.pos.x;
        double dz = l.doel.z - l.pos.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.15) return true;
        double k = Math.min(1, snel / len);
        double nx = l.pos.x + dx * k;
        double nz = l.pos.z + dz * k;
        // A step that would leave water counts as done, so callers pick a new target instead of
        // getting stuck.
        if (!inWater(sl, nx, g.waterY, nz, diep)) return true;
        l.pos = new Vec3(nx, y, nz);
        return k >= 1;
    }

    /**
     * Vissen: zwemmen rond in het water; een koi springt soms even op.
     */
    private static void vis(ServerLevel sl, Groep g, RandomSource r, int diep, double snel) {
        for (Lid l : g.leden) {
            PpSoort s = l.d.soort();
            // A jumping koi keeps arcing 1.1 high and splashes on the step it lands.
            if (l.sprongT >= 0) {
                springt(l, 1.1);
                if (l.sprongT < 0) {
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH,
                            l.pos.x, g.waterY, l.pos.z, 8, 0.2, 0.05, 0.2, 0.05);
                }
                continue;
            }
            if (l.pauze > 0) {
                l.pauze--;
                l.d.anim(s.look.idle());
                continue;
            }
            // Swimming depth wobbles between 0.50 and 0.74 below the surface.
            double y = g.waterY - 0.62 + Math.sin(g.t * 0.04 + l.fase) * 0.12;
            if (zwem(sl, g, l, snel, diep, y)) {
                Vec3 d = waterDoel(sl, g, r, Math.min(10, g.straal), diep);
                l.doel = d != null ? d : g.thuis;
                // After reaching a target, a fish rests 20 to 99 steps one time in 3.
                if (r.nextInt(3) == 0) l.pauze = 20 + r.nextInt(80);
            } else if (s.look.model().equals("koi") && r.nextInt(900) == 0) {
                // A koi rolls 1 in 900 per swimming step. The jump target is a water point within
                // ±2 blocks of home, not of the fish, and is used only if the fish is within 3
                // blocks of it horizontally.
                Vec3 d = waterDoel(sl, g, r, 2.0, diep);
                if (d != null && vlak(l.pos, d.x, d.z) < 9) {
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH,
                            l.pos.x, g.waterY, l.pos.z, 6, 0.15, 0.05, 0.15, 0.05);
                    sprong(l, new Vec3(d.x, g.waterY - 0.6, d.z), 14);
                    continue;
                }
            }
            l.d.anim(s.look.loop());
            l.d.zet(l.pos);
        }
    }

    // -------------------------------------------------------------- telling

    public static Map<PpSoort, Integer> telling() {
        Map<PpSoort, Integer> m = new LinkedHashMap<>();
        // Counts members of every group in every level by the entity's own species. The map keeps
        // the order in which species are first met.
        for (Groep g : GROEPEN) for (Lid l : g.leden) m.merge(l.d.soort(), 1, Integer::sum);
        return m;
    }
}
