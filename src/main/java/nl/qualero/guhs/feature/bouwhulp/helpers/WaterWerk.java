/*
 * Plans building work on and around water as maps from position to block state, without changing
 * the world itself. Every builder reads terrain through the Klus helper, where k.water gives a
 * column's surface height, or Integer.MIN_VALUE where there is no water, and k.grond gives ground
 * height. A crossing search measures how far same-height water runs from a point and picks the
 * narrower axis; the dam, bridge and stepping stones are laid along that crossing. The jetty and
 * mud slide start from a shore point, the lodge and boardwalk from the nearest water, and the
 * planting and ice floor scan a disc; any failure throws the result of Klus.nee with a reason key.
 */
package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Bouwwerk aan en rond water: dammen, bruggen, steigers, vlonders, stapstenen en oeverbeplanting.
 */
final class WaterWerk {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private WaterWerk() {}

    /**
     * The one water state used for every water placement in the plans below.
     */
    static final BlockState WATER = Blocks.WATER.defaultBlockState();

    /** Een oversteek over water: van/tot langs de as, s dwars erop, het wateroppervlak en de laagste bodem. */
    record Oversteek(Direction.Axis as, int van, int tot, int s, int oppervlak, int bodem) {
        /**
         * Counts both ends: van 3 and tot 7 give a width of 5.
         */
        int breedte() { return tot - van + 1; }
        /**
         * Integer division rounds toward zero, so 3..6 gives 4 and -5..-2 gives -3.
         */
        int midden() { return (van + tot) / 2; }
        /**
         * Turns a position along the axis (a) and across it (sc) into world x/z: on the X axis a
         * becomes x and sc becomes z, on the Z axis the other way round.
         */
        BlockPos kolom(int a, int sc, int y) {
            return as == Direction.Axis.X ? new BlockPos(a, y, sc) : new BlockPos(sc, y, a);
        }
    }

    /** Hoeveel kolommen (hooguit 40) er vanaf x,z in een richting water op dezelfde hoogte staan. */
    private static int uitstrek(Klus k, int x, int z, int dx, int dz, int opp) {
        // Steps outward one column at a time and stops at the first column with no water or with a
        // different surface height. The cap of 40 bounds the scan, so a large lake simply reports
        // 40.
        int n = 0;
        while (n < 40 && k.water(x + dx * (n + 1), z + dz * (n + 1)) == opp) {
            n++;
        }
        return n;
    }

    /** De oversteek over de smalste as bij een punt, of null als daar geen water is of het breder is dan `max`. */
    @Nullable
    static Oversteek oversteekBij(Klus k, int x, int z, int max) {
        // Integer.MIN_VALUE is the no-water marker, so a dry start point yields no crossing.
        int opp = k.water(x, z);
        if (opp == Integer.MIN_VALUE) {
            return null;
        }
        int xm = uitstrek(k, x, z, -1, 0, opp);
        int xp = uitstrek(k, x, z, 1, 0, opp);
        int zm = uitstrek(k, x, z, 0, -1, opp);
        int zp = uitstrek(k, x, z, 0, 1, opp);
        // Each width counts the start column plus both runs: 2 to the west and 3 to the east give
        // bx = 6.
        int bx = xm + xp + 1;
        int bz = zm + zp + 1;
        // On equal widths the crossing runs along X.
        boolean overX = bx <= bz;
        int breed = Math.min(bx, bz);
        if (breed > max) {
            return null;
        }
        // The floor is left at 0 here because the lowest ground can only be measured once the axis
        // and span are known.
        Oversteek o = overX
            ? new Oversteek(Direction.Axis.X, x - xm, x + xp, z, opp, 0)
            : new Oversteek(Direction.Axis.Z, z - zm, z + zp, x, opp, 0);
        // de laagste grond onder de oversteek
        int bodem = Integer.MAX_VALUE;
        // Walks every column of the crossing line at cross position s; the y of 0 is ignored,
        // because only x and z are passed to k.grond.
        for (int a = o.van(); a <= o.tot(); a++) {
            BlockPos c = o.kolom(a, o.s(), 0);
            bodem = Math.min(bodem, k.grond(c.getX(), c.getZ()));
        }
        // Records cannot be changed, so a new crossing is built with the measured floor.
        return new Oversteek(o.as(), o.van(), o.tot(), o.s(), opp, bodem);
    }

    /** Het smalste water rond het bord; bij gelijke breedte wint het dichtstbijzijnde. */
    static Oversteek smalste(Klus k, int max) {
        Oversteek beste = null;
        int score = Integer.MAX_VALUE;
        // Each candidate must be loaded and over water; spots whose crossing is wider than max are
        // skipped.
        for (BlockPos c : k.rondBord(k.zoekStraal())) {
            if (!k.level().isLoaded(c) || !k.isWater(c.getX(), c.getZ())) {
                continue;
            }
            Oversteek o = oversteekBij(k, c.getX(), c.getZ(), max);
            if (o == null) {
                continue;
            }
            int opp = o.oppervlak();
            // Measures the water along the other axis through the same column, so lengte is how
            // far the water runs, not how far it is to cross.
            int lengte = o.as() == Direction.Axis.X
                ? uitstrek(k, c.getX(), c.getZ(), 0, -1, opp) + uitstrek(k, c.getX(), c.getZ(), 0, 1, opp) + 1
                : uitstrek(k, c.getX(), c.getZ(), -1, 0, opp) + uitstrek(k, c.getX(), c.getZ(), 1, 0, opp) + 1;
            // Needs the water to run at least two columns longer than the crossing is wide: a
            // 3-wide crossing needs a run of 5, which rules out small, near-square pools.
            if (lengte < o.breedte() + 2) {
                continue;
            }
            // The distance is truncated to a whole number.
            int d = (int) Math.sqrt(c.distSqr(k.bord().atY(0)));
            // Width dominates the score: width 3 at distance 50 scores 650 and beats width 4 at
            // distance 0 with 800, so a wider crossing only wins when it is at least 200 blocks
            // closer.
            int sc = o.breedte() * 200 + d;
            if (sc < score) {
                score = sc;
                beste = new Oversteek(o.as(), o.van(), o.tot(), o.s(), o.oppervlak(), o.bodem());
            }
        }
        if (beste == null) {
            // Reached when no loaded water around the board yields a crossing that is narrow and
            // long enough.
            throw Klus.nee("geen_water");
        }
        return beste;
    }

    /** De dichtstbijzijnde oversteek binnen 4 blokken van een punt. */
    static Oversteek oversteekRond(Klus k, BlockPos p, int max) {
        Oversteek beste = null;
        double d = Double.MAX_VALUE;
        // Searches a 9x9 square around p. Because the comparison is strict, on equal squared
        // distance the first square found (lowest dx, then lowest dz) is kept.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                Oversteek o = oversteekBij(k, p.getX() + dx, p.getZ() + dz, max);
                if (o != null && dx * dx + dz * dz < d) {
                    d = dx * dx + dz * dz;
                    beste = o;
                }
            }
        }
        if (beste == null) {
            // If there is water within 4 but no crossing was found, the water there is too wide
            // for max, so the reason given is te_breed instead of geen_water.
            throw Klus.nee(waterIn(k, p, 4) ? "te_breed" : "geen_water");
        }
        return beste;
    }

    /**
     * Returns true at the first water column in the (2r+1) by (2r+1) square around p, whatever
     * height p has.
     */
    static boolean waterIn(Klus k, BlockPos p, int r) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (k.isWater(p.getX() + dx, p.getZ() + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Het dichtstbijzijnde water rond een plek, op oppervlaktehoogte, of null. */
    @Nullable
    static BlockPos naasteWater(Klus k, BlockPos p, int r) {
        BlockPos beste = null;
        int d = Integer.MAX_VALUE;
        // Keeps the water column with the smallest squared offset, taking the first in scan order
        // on ties; the y it returns is that column's surface height.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int y = k.water(p.getX() + dx, p.getZ() + dz);
                if (y != Integer.MIN_VALUE && dx * dx + dz * dz < d) {
                    d = dx * dx + dz * dz;
                    beste = new BlockPos(p.getX() + dx, y, p.getZ() + dz);
                }
            }
        }
        return beste;
    }

    /** Een waterlocatie rond het bord. */
    static BlockPos waterBijBord(Klus k) {
        for (BlockPos c : k.rondBord(k.zoekStraal())) {
            if (k.level().isLoaded(c) && k.isWater(c.getX(), c.getZ())) {
                return new BlockPos(c.getX(), k.water(c.getX(), c.getZ()), c.getZ());
            }
        }
        throw Klus.nee("geen_water");
    }

    /** Een landpunt op het droge naast het water en de richting naar het water. */
    record Oever(BlockPos land, Direction naarWater) {}

    /**
     * Finds the dry column nearest to p that has water on one of its four sides; the returned land
     * point is k.grondPos of that column, and the direction points from it to the water. On equal
     * distance the first match found stays, including the first direction tried. Returns null when
     * there is no shore within the square.
     */
    @Nullable
    static Oever oever(Klus k, BlockPos p, int r) {
        Oever beste = null;
        int d = Integer.MAX_VALUE;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int x = p.getX() + dx;
                int z = p.getZ() + dz;
                if (k.isWater(x, z)) {
                    continue;
                }
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    if (k.isWater(x + dir.getStepX(), z + dir.getStepZ()) && dx * dx + dz * dz < d) {
                        d = dx * dx + dz * dz;
                        beste = new Oever(k.grondPos(x, z), dir);
                    }
                }
            }
        }
        return beste;
    }

    /**
     * Aan welke kant van de oversteek ligt bovenstrooms (+1 of -1)? Eerst telt de stroming, dan het
     * waterpeil op zes blokken afstand, en anders de kant met de hoogste grond.
     */
    static int bovenstrooms(Klus k, Oversteek o) {
        // Sums the flow across the crossing (z for an X-axis crossing, x for a Z-axis one) over
        // every column of the span and three columns to each side, at surface height, skipping
        // positions without fluid.
        double som = 0.0;
        for (int a = o.van(); a <= o.tot(); a++) {
            for (int ds = -3; ds <= 3; ds++) {
                BlockPos c = o.kolom(a, o.s() + ds, o.oppervlak());
                FluidState f = k.level().getFluidState(c);
                if (f.isEmpty()) {
                    continue;
                }
                Vec3 v = f.getFlow(k.level(), c);
                som += (o.as() == Direction.Axis.X ? v.z : v.x);
            }
        }
        // The ±0.05 band ignores still or barely moving water, and the check then falls through to
        // water levels.
        if (som > 0.05) {
            return -1; // de stroom loopt naar +, bovenstrooms is dus -
        }
        if (som < -0.05) {
            return 1;
        }
        // geen duidelijke stroming: het hoogste waterpeil is bovenstrooms ...
        BlockPos plus = o.kolom(o.midden(), o.s() + 6, 0);
        BlockPos min = o.kolom(o.midden(), o.s() - 6, 0);
        int wp = k.water(plus.getX(), plus.getZ());
        int wm = k.water(min.getX(), min.getZ());
        if (wp != wm && wp != Integer.MIN_VALUE && wm != Integer.MIN_VALUE) {
            return wp > wm ? 1 : -1;
        }
        // ... en anders de kant met de hoogste grond
        return k.grond(plus.getX(), plus.getZ()) >= k.grond(min.getX(), min.getZ()) ? 1 : -1;
    }

    /** Een willekeurig damblok: modder, of een stam langs de gegeven as. */
    private static BlockState damBlok(Klus k, Direction.Axis as) {
        // Draws from 0-99: 40% mud, 32% oak log, 16% stripped oak log and 12% packed mud.
        int r = k.r().nextInt(100);
        if (r < 40) {
            return Blocks.MUD.defaultBlockState();
        }
        if (r < 72) {
            return Blok.as(Blocks.OAK_LOG.defaultBlockState(), as);
        }
        if (r < 88) {
            return Blok.as(Blocks.STRIPPED_OAK_LOG.defaultBlockState(), as);
        }
        return Blocks.PACKED_MUD.defaultBlockState();
    }

    /** Of een plek vol water mag lopen: lucht, vloeistof of iets vervangbaars, maar geen sneeuwlaag. */
    private static boolean nat(BlockState s) {
        // Snow is excluded even though it can be replaced, so a snow layer is never flooded.
        return s.isAir() || !s.getFluidState().isEmpty() || (s.canBeReplaced() && !s.is(Blocks.SNOW));
    }

    /** De dam over de oversteek (hooguit 9 breed) rond een plek. */
    static Map<BlockPos, BlockState> dam(Klus k, BlockPos p) {
        // Looks within 4 blocks of p for a crossing at most 9 wide.
        Oversteek o = oversteekRond(k, p, 9);
        return dam(k, o);
    }

    /** De dam voor een vaste oversteek, met het opgestuwde water erachter. */
    static Map<BlockPos, BlockState> dam(Klus k, Oversteek o) {
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // At size 1 the water rises by 2, so a surface at 62 gives a peil of 64.
        int rijs = 1 + k.grootte();
        // het peil waartoe de dam het water opstuwt
        int peil = o.oppervlak() + rijs;
        int boven = bovenstrooms(k, o);
        // The number of rows across the water: three from size 2 up, otherwise two.
        int dik = k.grootte() >= 2 ? 3 : 2;
        // The dam starts one column beyond the water on each bank.
        int lo = o.van() - 1;
        int hi = o.tot() + 1;
        // de dam aan beide kanten verlengen (hooguit 6) tot de grond boven het peil uitkomt
        for (int i = 0; i < 6; i++) {
            BlockPos c = o.kolom(lo, o.s(), 0);
            if (k.grond(c.getX(), c.getZ()) >= peil) {
                break;
            }
            lo--;
        }
        for (int i = 0; i < 6; i++) {
            BlockPos c = o.kolom(hi, o.s(), 0);
            if (k.grond(c.getX(), c.getZ()) >= peil) {
                break;
            }
            hi++;
        }
        // de kolommen van de dam zelf; het opstuwen loopt daar niet doorheen
        Set<Long> damKolommen = new HashSet<>();
        for (int a = lo; a <= hi; a++) {
            for (int t = 0; t < dik; t++) {
                // Rows are laid away from the upstream side: with boven = +1 the rows sit at s,
                // s-1 and s-2, so the first row faces the raised water.
                int sc = o.s() - boven * t;
                BlockPos kol = o.kolom(a, sc, 0);
                damKolommen.add(BlockPos.asLong(kol.getX(), 0, kol.getZ()));
                int bed = k.grond(kol.getX(), kol.getZ());
                // de benedenstroomse baan blijft een blok lager
                int top = t == dik - 1 ? peil - 1 : peil;
                for (int y = bed + 1; y <= top; y++) {
                    m.put(new BlockPos(kol.getX(), y, kol.getZ()), damBlok(k, o.as()));
                }
                // Only the upstream row gets a crest at peil+1, leaving out both end columns; oak
                // and stripped oak alternate with the parity of a.
                if (t == 0 && a > lo && a < hi) {
                    m.put(new BlockPos(kol.getX(), peil + 1, kol.getZ()), Blok.as(
                        (a & 1) == 0 ? Blocks.OAK_LOG.defaultBlockState() : Blocks.STRIPPED_OAK_LOG.defaultBlockState(), o.as()));
                }
            }
        }
        // het water bovenstrooms ophogen tot het peil, binnen een straal rond het midden
        final int bbSt = 5 + 3 * k.grootte();
        final BlockPos mid = o.kolom(o.midden(), o.s(), 0);
        final ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        final Set<Long> gezien = new HashSet<>();
        int n = 0;
        // Seeds the flood with the row just upstream of the dam, across the original width of the
        // water.
        for (int a = o.van(); a <= o.tot(); a++) {
            final BlockPos c = o.kolom(a, o.s() + boven, 0);
            rij.add(c); gezien.add(BlockPos.asLong(c.getX(), 0, c.getZ()));
        }
        // Stops after 900 columns have been raised, which bounds the plan on flat ground.
        while (!rij.isEmpty() && n < 900) {
            final BlockPos c = rij.poll();
            final int bed = k.grond(c.getX(), c.getZ());
            // A column that is already high enough is not raised and does not pass the flood on to
            // its neighbours.
            if (bed >= peil) {
                continue; // grond die al boven het peil uitsteekt
            }
            ++n;
            for (int y = bed + 1; y <= peil; ++y) {
                final BlockPos q = new BlockPos(c.getX(), y, c.getZ());
                // Dam blocks placed earlier are kept, and only positions that nat accepts are
                // filled with water.
                if (!m.containsKey(q) && nat(k.staat(q))) {
                    m.put(q, WATER);
                }
            }
            for (final Direction d : Direction.Plane.HORIZONTAL) {
                final BlockPos nb = c.relative(d);
                final long key = BlockPos.asLong(nb.getX(), 0, nb.getZ());
                if (gezien.contains(key) || damKolommen.contains(key)) {
                    continue;
                }
                gezien.add(key);
                final int sc = o.as() == Direction.Axis.X ? nb.getZ() : nb.getX();
                // True only strictly on the upstream side of s: with boven = -1, s = 10 and sc = 8
                // gives (8-10)·(-1) = 2, so it counts.
                final boolean kant = (sc - o.s()) * boven >= 1;
                final double afstand = Math.sqrt(nb.distSqr(mid.atY(0)));
                final int nbed = k.grond(nb.getX(), nb.getZ());
                // Upstream neighbours within the radius are queued. Any other neighbour is only
                // checked once, because it is marked as seen: if it is dry and below peil it
                // becomes a dirt bank with grass on top, so the raised water does not spill out.
                // Water outside the radius is left alone.
                if (kant && afstand <= bbSt) {
                    rij.add(nb); // bovenstrooms, binnen de straal
                } else if (nbed < peil && !k.isWater(nb.getX(), nb.getZ())) {
                    // een droge rand lager dan het peil ophogen met aarde en gras
                    for (int y = nbed + 1; y <= peil; ++y) {
                        final BlockPos q = new BlockPos(nb.getX(), y, nb.getZ());
                        if (!m.containsKey(q)) {
                            m.put(q, y == peil ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState());
                        }
                    }
                }
            }
        }
        return m;
    }

    // ---- burcht ----

    /** Een burcht: een koepel van stammen en modder rond het dichtstbijzijnde water, met een holte en een
     *  onderwateringang richting het bord. */
    static Map<BlockPos, BlockState> burcht(final Klus k, final BlockPos p) {
        // Centres on the nearest water column within 5 blocks; its y is the surface height.
        final BlockPos w = naasteWater(k, p, 5);
        if (w == null) {
            throw Klus.nee("geen_water");
        }
        final Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // Up to the surface the shape is a vertical cylinder, because hy stays 0; above it the
        // shape is half an ellipsoid, r + 0.5 wide and r + 1 tall.
        final int r = 2 + k.grootte();
        final int opp = w.getY();
        final int bed = k.grond(w.getX(), w.getZ());
        final double rh = r + 0.5;
        final double rv = r + 1.0;
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                for (int y = bed + 1; y <= opp + r + 1; y++) {
                    final double hy = y > opp ? (y - opp) / rv : 0;
                    final double d = Math.sqrt((dx * dx + dz * dz) / (rh * rh) + hy * hy);
                    final BlockPos q = new BlockPos(w.getX() + dx, y, w.getZ() + dz);
                    if (d > 1.0) {
                        continue;
                    }
                    // The shell is the outer band of normalised distance, 1.2/r thick (for r = 3
                    // that is d > 0.6), plus a thicker wall below the floor, where the Manhattan
                    // distance exceeds r-1.
                    final boolean schil = d > 1.0 - 1.2 / Math.max(r, 1)
                        || (y <= opp - 1 && Math.abs(dx) + Math.abs(dz) > r - 1);
                    if (schil) {
                        final int t = k.r().nextInt(10);
                        // Shell blocks: 40% stripped logs with an axis that depends on the parity
                        // of dx+y (odd negative sums give -1 and so get Z), then 30% mud, 20%
                        // upright oak logs and 10% packed mud.
                        m.put(q, t < 4
                            ? Blok.as(Blocks.STRIPPED_OAK_LOG.defaultBlockState(), (dx + y) % 2 == 0 ? Direction.Axis.X : Direction.Axis.Z)
                            : t < 7 ? Blocks.MUD.defaultBlockState()
                            : t < 9 ? Blok.as(Blocks.OAK_LOG.defaultBlockState(), Direction.Axis.Y)
                            : Blocks.PACKED_MUD.defaultBlockState());
                    } else if (y > opp) {
                        m.put(q, Blocks.AIR.defaultBlockState()); // de holte boven water
                    } else if (y == opp) {
                        // de vloer op waterhoogte, met in het midden een gat naar beneden
                        m.put(q, dx == 0 && dz == 0 ? WATER : Blocks.PACKED_MUD.defaultBlockState());
                    } else {
                        m.put(q, WATER); // onder de vloer: water
                    }
                }
            }
        }
        // een ingang onder water, richting het bord
        final Direction deur = Direction.getApproximateNearest(k.bord().getX() - w.getX(), 0.0F, k.bord().getZ() - w.getZ());
        // Carves up to r+1 blocks one below the surface, but only at positions already in the
        // plan, so the tunnel ends at the edge of the lodge.
        for (int i = 1; i <= r + 1; i++) {
            final BlockPos q = w.atY(opp - 1).relative(deur, i);
            if (m.containsKey(q)) {
                m.put(q, WATER);
            }
        }
        return m;
    }

    /** Het water rond het bord met het meeste water in een vak van 7x7, op oppervlaktehoogte. */
    static BlockPos burchtZoek(final Klus k) {
        BlockPos beste = null;
        int top = -1;
        // The search radius is capped at 40, whatever the configured radius.
        for (final BlockPos c : k.rondBord(Math.min(k.zoekStraal(), 40))) {
            if (!k.level().isLoaded(c) || !k.isWater(c.getX(), c.getZ())) {
                continue;
            }
            int n = 0;
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (k.isWater(c.getX() + dx, c.getZ() + dz)) {
                        ++n;
                    }
                }
            }
            // Strict > keeps the first column with the highest count; 49 fills the whole 7x7
            // square, so the search stops there.
            if (n > top) {
                top = n;
                beste = c;
            }
            if (n == 49) {
                break;
            }
        }
        if (beste == null) {
            throw Klus.nee("geen_water");
        }
        return new BlockPos(beste.getX(), k.water(beste.getX(), beste.getZ()), beste.getZ());
    }

    // ---- de brug ----

    /** Een brug over de oversteek (hooguit 12 breed) rond een plek, met leuningen en palen in het water. */
    static Map<BlockPos, BlockState> brug(Klus k, BlockPos p) {
        // Looks within 4 blocks of p for a crossing at most 12 wide.
        Oversteek o = oversteekRond(k, p, 12);
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // het dek ligt boven de hoogste van beide oevers en minstens twee boven het water
        BlockPos e1 = o.kolom(o.van() - 1, o.s(), 0);
        BlockPos e2 = o.kolom(o.tot() + 1, o.s(), 0);
        // With banks at 64 and 66 and water at 62, the deck lies at max(67, 64) = 67.
        int dek = Math.max(Math.max(k.grond(e1.getX(), e1.getZ()), k.grond(e2.getX(), e2.getZ())) + 1, o.oppervlak() + 2);
        // The walkway reaches half columns to each side of s; the columns at ±(half+1) form the
        // log edge, so size 0 gives a deck 5 wide.
        final int half = k.grootte() >= 1 ? 2 : 1;
        BlockState plank = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState hek = Blocks.SPRUCE_FENCE.defaultBlockState();
        // The deck runs two columns onto each bank.
        for (int a = o.van() - 2; a <= o.tot() + 2; a++) {
            for (int t = -half - 1; t <= half + 1; t++) {
                BlockPos kol = o.kolom(a, o.s() + t, 0);
                boolean rand = Math.abs(t) == half + 1;
                m.put(kol.atY(dek), rand ? Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState() : plank);
                // leuning langs de rand
                if (rand && a >= o.van() - 1 && a <= o.tot() + 1) {
                    m.put(kol.atY(dek + 1), hek);
                }
                // de doorgang boven het dek vrijmaken
                if (!rand) {
                    // Clears two blocks of headroom, removing only non-air blocks that Klus.natuur
                    // accepts.
                    for (int y = dek + 1; y <= dek + 2; y++) {
                        BlockPos q = kol.atY(y);
                        if (Klus.natuur(k.staat(q)) && !k.staat(q).isAir()) {
                            m.put(q, Blocks.AIR.defaultBlockState());
                        }
                    }
                }
                // palen in het water om de drie langs de rand, op land een volle onderbouw
                int bed = k.grond(kol.getX(), kol.getZ());
                final boolean water = a >= o.van() && a <= o.tot();
                // Over water only the edge columns get posts, every third column from van (van 10
                // gives 10, 13 and 16); every land column gets a full plank fill from the ground
                // up.
                if ((rand && water && (a - o.van()) % 3 == 0) || !water) {
                    for (int y = bed + 1; y < dek; y++) {
                        m.put(kol.atY(y), water ? Blocks.SPRUCE_LOG.defaultBlockState() : plank);
                    }
                }
            }
        }
        Blok.verbind(m);
        return m;
    }

    // ---- steiger ----

    static Map<BlockPos, BlockState> steiger(final Klus k, final BlockPos p) {
        // Needs a shore within 6 blocks.
        final Oever ov = oever(k, p, 6);
        if (ov == null) {
            throw Klus.nee("geen_water");
        }
        final Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        final Direction d = ov.naarWater();
        final Direction rechts = d.getClockWise();
        // The jetty runs from the first water column, with the rows laid clockwise beside it.
        final BlockPos start = ov.land().relative(d); // het eerste vak boven water
        final int opp = k.water(start.getX(), start.getZ());
        if (opp == Integer.MIN_VALUE) {
            throw Klus.nee("geen_water");
        }
        final int dek = opp + 1;
        final int lengte = 4 + 2 * k.grootte();
        final int breed = k.grootte() >= 2 ? 3 : 2;
        int echt = 0; // het laatste vak van de steiger
        // Row i = -1 lies on the land column without a water check, so the jetty joins the bank.
        // From i = 0 on, building stops at the first dry row.
        for (int i = -1; i < lengte; i++) {
            BlockPos rij = start.relative(d, i);
            if (i >= 0 && !k.isWater(rij.getX(), rij.getZ())) {
                break; // geen water meer
            }
            echt = i;
            for (int j = 0; j < breed; j++) {
                BlockPos kol = rij.relative(rechts, j);
                m.put(kol.atY(dek), Blocks.SPRUCE_PLANKS.defaultBlockState());
                // palen langs de randen, om de drie en aan het eind
                if (i >= 0 && (j == 0 || j == breed - 1) && (i % 3 == 2 || i == lengte - 1)) {
                    for (int y = k.grond(kol.getX(), kol.getZ()) + 1; y < dek; y++) {
                        m.put(kol.atY(y), Blocks.SPRUCE_LOG.defaultBlockState());
                    }
                }
                // leuning langs de randen boven water
                if (i >= 0 && (j == 0 || j == breed - 1)) {
                    m.put(kol.atY(dek + 1), Blocks.SPRUCE_FENCE.defaultBlockState());
                }
            }
        }
        // At least two water rows are needed; otherwise there is nothing to build out over.
        if (echt < 1) {
            throw Klus.nee("geen_water");
        }
        // lantaarns op de hoeken aan het eind
        BlockPos vol = start.relative(d, echt);
        // The far end gets fences on both corners, the right one from the edge railing, and a
        // standing lantern on each.
        m.put(vol.atY(dek + 1), Blocks.SPRUCE_FENCE.defaultBlockState());
        m.put(vol.atY(dek + 2), Blok.met(Blocks.LANTERN.defaultBlockState(), "hanging", "false"));
        BlockPos vol2 = vol.relative(rechts, breed - 1);
        m.put(vol2.atY(dek + 2), Blok.met(Blocks.LANTERN.defaultBlockState(), "hanging", "false"));
        Blok.verbind(m);
        return m;
    }

    // ---- vlonder ----

    /** Een vlonder langs de oever, vanaf het dichtstbijzijnde water. */
    static Map<BlockPos, BlockState> vlonder(final Klus k, final BlockPos p) {
        // Starts from the nearest water within 6 blocks and walks breadth-first over columns at y
        // = 0.
        final BlockPos w = naasteWater(k, p, 6);
        if (w == null) {
            throw Klus.nee("geen_water");
        }
        final int max = 8 + 4 * k.grootte();
        final Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        final ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        final Set<Long> gezien = new HashSet<>();
        rij.add(w.atY(0));
        gezien.add(BlockPos.asLong(w.getX(), 0, w.getZ()));
        int n = 0;
        // At size 1 up to 12 planks are laid.
        while (!rij.isEmpty() && n < max) {
            final BlockPos c = rij.poll();
            final int opp = k.water(c.getX(), c.getZ());
            if (opp == Integer.MIN_VALUE) {
                continue;
            }
            // alleen watervakken die aan land grenzen, behalve het eerste
            boolean langsOever = false;
            for (final Direction d : Direction.Plane.HORIZONTAL) {
                if (!k.isWater(c.getX() + d.getStepX(), c.getZ() + d.getStepZ())) {
                    langsOever = true;
                }
            }
            if (!langsOever && n > 0) {
                continue;
            }
            ++n;
            m.put(c.atY(opp + 1), Blocks.SPRUCE_PLANKS.defaultBlockState());
            // om de drie vakken een paal
            if (n % 3 == 1) {
                for (int y = k.grond(c.getX(), c.getZ()) + 1; y <= opp; y++) {
                    m.put(c.atY(y), Blocks.SPRUCE_LOG.defaultBlockState());
                }
            }
            for (final Direction d : Direction.Plane.HORIZONTAL) {
                final BlockPos nb = c.relative(d);
                // Set.add returns false for a column already queued, so each column is queued at
                // most once.
                if (gezien.add(BlockPos.asLong(nb.getX(), 0, nb.getZ()))) {
                    rij.add(nb);
                }
            }
        }
        if (m.isEmpty()) {
            throw Klus.nee("geen_water");
        }
        return m;
    }

    // ---- stapstenen ----

    /** Stapstenen over de oversteek rond een plek, om de twee vakken en op het laatste. */
    static Map<BlockPos, BlockState> stapstenen(final Klus k, final BlockPos p) {
        // Looks within 4 blocks of p for a crossing at most 12 wide.
        final Oversteek o = oversteekRond(k, p, 12);
        final Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        final BlockState[] stenen = {Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
            Blocks.STONE.defaultBlockState(), Blocks.ANDESITE.defaultBlockState()};
        for (int a = o.van(); a <= o.tot(); a++) {
            // Stones go on every other column from van, plus tot: a span 0..5 gets stones at 0, 2,
            // 4 and 5.
            if ((a - o.van()) % 2 == 0 || a == o.tot()) {
                final BlockPos kol = o.kolom(a, o.s(), 0);
                // Each stone is a cobblestone pillar from the ground up, topped at surface height
                // by one of the four stones, chosen at random.
                for (int y = k.grond(kol.getX(), kol.getZ()) + 1; y <= o.oppervlak(); y++) {
                    m.put(kol.atY(y),
                        y == o.oppervlak() ? stenen[k.r().nextInt(stenen.length)] : Blocks.COBBLESTONE.defaultBlockState());
                }
            }
        }
        return m;
    }

    // ---- modderglijbaan ----

    /** Een modderglijbaan die van het land schuin het water in loopt. */
    static Map<BlockPos, BlockState> modderglijbaan(final Klus k, final BlockPos p) {
        // Needs a shore within 6 blocks.
        final Oever ov = oever(k, p, 6);
        if (ov == null) {
            throw Klus.nee("geen_water");
        }
        final Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        final Direction d = ov.naarWater();
        final Direction rechts = d.getClockWise();
        final BlockPos rand = ov.land().relative(d);
        final int opp = k.water(rand.getX(), rand.getZ());
        final int lengte = 5 + 2 * k.grootte();
        // Starts lengte-2 columns inland of the land point. At size 0 (lengte 5) it starts 3 back,
        // and the lengte+2 = 7 steps would reach up to 2 columns into the water.
        final BlockPos begin = ov.land().relative(d, -(lengte - 2));
        // The top lies at least one above the ground at the start and at least two above the
        // water.
        final int top = Math.max(k.grond(begin.getX(), begin.getZ()) + 1, opp + 2);
        for (int i = 0; i < lengte + 2; i++) {
            final BlockPos kol = begin.relative(d, i);
            // elke twee vakken een blok lager, tot net onder het water
            final int y = Math.max(opp - 1, top - i / 2);
            for (int j = 0; j < 2; j++) {
                final BlockPos q = kol.relative(rechts, j);
                final int bed = k.grond(q.getX(), q.getZ());
                for (int yy = bed + 1; yy <= y; yy++) {
                    // Fills the two lanes from the ground up: packed mud underneath, with mud as
                    // the surface of the slide.
                    m.put(q.atY(yy), yy == y ? Blocks.MUD.defaultBlockState() : Blocks.PACKED_MUD.defaultBlockState());
                }
                // begroeiing boven de baan weghalen
                for (int yy = y + 1; yy <= y + 2; yy++) {
                    final BlockPos lucht = q.atY(yy);
                    final BlockState nu = k.staat(lucht);
                    // Removes only solid, non-air blocks that Klus.natuur accepts, so fluid above
                    // the slide stays.
                    if (!nu.isAir() && nu.getFluidState().isEmpty() && Klus.natuur(nu)) {
                        m.put(lucht, Blocks.AIR.defaultBlockState());
                    }
                }
            }
            // Stops after the first column that reaches the bottom level, so the slide does not
            // run further under water.
            if (y <= opp - 1) {
                break;
            }
        }
        return m;
    }

    // ---- oeverbeplanting ----

    /** Waterlelies langs de rand van het water en riet en bloemen op de oever. */
    static Map<BlockPos, BlockState> oever(final Klus k, final BlockPos p) {
        // Needs water within 6 blocks, then works on a disc of radius 5 + 2·size.
        if (!waterIn(k, p, 6)) {
            throw Klus.nee("geen_water");
        }
        final Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        final int r = 5 + 2 * k.grootte();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r) {
                    continue;
                }
                final int x = p.getX() + dx;
                final int z = p.getZ() + dz;
                if (k.isWater(x, z)) {
                    final int opp = k.water(x, z);
                    final BlockPos boven = new BlockPos(x, opp + 1, z);
                    boolean randje = false;
                    for (final Direction d : Direction.Plane.HORIZONTAL) {
                        randje |= !k.isWater(x + d.getStepX(), z + d.getStepZ());
                    }
                    // A lily pad goes on a water column that borders land and has air above it,
                    // with a one-in-three chance.
                    if (randje && k.staat(boven).isAir() && k.r().nextInt(3) == 0) {
                        m.put(boven, Blocks.LILY_PAD.defaultBlockState());
                    }
                } else if (waterIn(k, new BlockPos(x, 0, z), 2) && k.r().nextInt(10) < 5) {
                    final int g = k.grond(x, z);
                    final BlockPos op = new BlockPos(x, g + 1, z);
                    // Planting needs air on top of the ground and soil (as Klus.aarde judges it)
                    // or sand below.
                    if (k.staat(op).isAir()
                        && (Klus.aarde(k.staat(op.below())) || k.staat(op.below()).is(BlockTags.SAND))) {
                        // riet alleen direct naast water op dezelfde hoogte
                        boolean naast = false;
                        for (final Direction d : Direction.Plane.HORIZONTAL) {
                            // Sugar cane qualifies only when a neighbouring water surface lies
                            // exactly at the ground height.
                            naast |= k.water(x + d.getStepX(), z + d.getStepZ()) == g;
                        }
                        final int t = k.r().nextInt(100);
                        // A column next to water gets sugar cane for t < 30; any other column
                        // falls through to the tulip for t < 30 as well. So tulips take 25% beside
                        // water and 55% elsewhere.
                        if (naast && t < 30) {
                            m.put(op, Blocks.SUGAR_CANE.defaultBlockState());
                            if (k.r().nextBoolean()) {
                                m.put(op.above(), Blocks.SUGAR_CANE.defaultBlockState());
                            }
                        } else if (t < 55) {
                            m.put(op, Blocks.PINK_TULIP.defaultBlockState());
                        } else if (t < 75 && k.staat(op.above()).isAir()) {
                            m.put(op, Blocks.PEONY.defaultBlockState()
                                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
                            m.put(op.above(), Blocks.PEONY.defaultBlockState()
                                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
                        } else {
                            // Pink petals get 1 to 4 flowers and a random horizontal facing.
                            m.put(op, Blok.met(Blok.met(Blocks.PINK_PETALS.defaultBlockState(), "flower_amount",
                                String.valueOf(1 + k.r().nextInt(4))), "facing",
                                Direction.Plane.HORIZONTAL.getRandomDirection(k.r()).getSerializedName()));
                        }
                    }
                }
            }
        }
        if (m.isEmpty()) {
            // Water was nearby but nothing matched, so the reason is niets_te_doen rather than
            // geen_water.
            throw Klus.nee("niets_te_doen");
        }
        return m;
    }

    // ---- ijsvloer ----

    /** Het wateroppervlak rond een plek bevriezen; variant 1 geeft pakijs. */
    static Map<BlockPos, BlockState> ijsvloer(final Klus k, final BlockPos p) {
        // Needs water within 5 blocks; the disc has radius 4 + 2·size.
        if (!waterIn(k, p, 5)) {
            throw Klus.nee("geen_water");
        }
        final Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        final int r = 4 + 2 * k.grootte();
        final BlockState ijs = k.variant() == 1 ? Blocks.PACKED_ICE.defaultBlockState() : Blocks.ICE.defaultBlockState();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz <= r * r) {
                    final int x = p.getX() + dx;
                    final int z = p.getZ() + dz;
                    final int opp = k.water(x, z);
                    if (opp != Integer.MIN_VALUE) {
                        // Each water column in the disc gets ice at its surface height, replacing
                        // the top water block; no other layer is changed.
                        m.put(new BlockPos(x, opp, z), ijs);
                    }
                }
            }
        }
        return m;
    }

    /**
     * Wraps a single position in an unmodifiable list.
     */
    static List<BlockPos> ergens(final BlockPos p) {
        return List.of(p);
    }
}
