/*
 * Computes planned structures as maps from position to block state and places nothing itself. Each
 * builder reads the terrain through Klus (staat, grond, grootte, bord) and writes into a
 * LinkedHashMap, where a later put for the same position replaces the earlier one, so step order
 * decides which block wins. Failures such as a missing tree or sloping ground are thrown as the
 * exception that Klus.nee builds from a reason key. tweeBomen finds the two trunk positions that
 * brug expects, and boomhut and brug pass their map through Blok.verbind so fences link to
 * neighbours inside the map.
 */
package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Bouwwerken van de bouwhulp: boomhut, brug, iglo en ijswerken.
 */
final class BouwWerk {

    private BouwWerk() {}

    /**
     * Placing this at a position marks that spot to be cleared.
     */
    static final BlockState LUCHT = Blocks.AIR.defaultBlockState();

    /**
     * Schedules clearing only when nothing is planned at q yet and the world block there is leaves
     * or a non-air replaceable block; solid blocks and logs stay, and planned blocks are never
     * overwritten.
     */
    private static void ruim(Klus k, Map<BlockPos, BlockState> m, BlockPos q) {
        BlockState s = k.staat(q);
        if (!m.containsKey(q) && (s.is(BlockTags.LEAVES)
                || (!s.isAir() && s.canBeReplaced()))) m.put(q, LUCHT);
    }

    /**
     * Searches up to 4 blocks around p; with no trunk found, the whole build fails with the key
     * geen_bomen.
     */
    private static BlockPos stam(Klus k, BlockPos p) {
        BlockPos s = TerreinWerk.boomBij(k, p, 4);
        if (s == null) throw Klus.nee("geen_bomen");
        return s;
    }

    /** Boomhut rond de stam van een boom, met een ladder naar de vloer. */
    static Map<BlockPos, BlockState> boomhut(Klus k, BlockPos p) {
        BlockPos stam = stam(k, p);
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // Half-width of the square floor; integer division gives 2 for grootte 1 and 2 + 1 + 1 = 4
        // for grootte 2.
        int half = 2 + k.grootte() / 2 + (k.grootte() == 2 ? 1 : 0);
        // Floor height above the trunk base, for example 3 + 1 = 4 blocks up at grootte 1.
        int vloer = stam.getY() + 3 + k.grootte();
        // A y of 0 keeps the result horizontal: the ladder side faces roughly toward the board.
        Direction trap = Direction.getApproximateNearest(
                k.bord().getX() - stam.getX(), 0, k.bord().getZ() - stam.getZ());

        BlockState plank = Blocks.JUNGLE_PLANKS.defaultBlockState();
        BlockState hek = Blocks.JUNGLE_FENCE.defaultBlockState();
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                BlockPos kol = stam.offset(dx, 0, dz);
                // The trunk column itself is skipped so the log stays in place.
                if (dx == 0 && dz == 0) continue;
                m.put(kol.atY(vloer), plank);
                // Clears three blocks of headroom above every floor plank.
                for (int y = vloer + 1; y <= vloer + 3; y++) ruim(k, m, kol.atY(y));
                boolean rand = Math.abs(dx) == half || Math.abs(dz) == half;
                boolean hoek = Math.abs(dx) == half && Math.abs(dz) == half;
                // The edge column half blocks from the trunk toward the board gets no railing,
                // which leaves an opening on that side.
                BlockPos trapGat = stam.relative(trap, 1).relative(trap, half - 1);
                if (rand && !(kol.getX() == trapGat.getX() && kol.getZ() == trapGat.getZ())) {
                    m.put(kol.atY(vloer + 1), hek);
                }
                // Corners get fence posts three blocks high, up to just under the roof.
                if (hoek) { m.put(kol.atY(vloer + 2), hek); m.put(kol.atY(vloer + 3), hek); }
            }
        }
        // Het dak van platen, één blok overstekend
        for (int dx = -half - 1; dx <= half + 1; dx++) {
            // The roof ring reaches one column past the floor edge; only the trunk column is left
            // open.
            for (int dz = -half - 1; dz <= half + 1; dz++) {
                BlockPos q = stam.offset(dx, 0, dz).atY(vloer + 4);
                if (dx == 0 && dz == 0) continue;
                // Inside the floor footprint a top slab is used; the overhang ring keeps the
                // default bottom slab.
                m.put(q, Math.abs(dx) <= half && Math.abs(dz) <= half
                        ? Blocks.JUNGLE_SLAB.defaultBlockState()
                            .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP)
                        : Blocks.JUNGLE_SLAB.defaultBlockState());
            }
        }
        // Lantaarntje onder het dak
        m.put(stam.relative(trap, 1).atY(vloer + 3),
                Blok.met(Blocks.LANTERN.defaultBlockState(), "hanging", "true"));
        // Ladder van de stamvoet tot de vloer; ontbrekende stamblokken worden aangevuld
        for (int y = stam.getY(); y < vloer + 1; y++) {
            BlockPos q = stam.relative(trap).atY(y);
            // Facing toward trap puts the ladder's back against the trunk column.
            m.put(q, Blocks.LADDER.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, trap));
            // Checks the world, not the plan: any non-log block in the trunk column gets a jungle
            // log so the ladder has support.
            if (!k.staat(stam.atY(y)).is(BlockTags.LOGS)) {
                m.put(stam.atY(y), Blocks.JUNGLE_LOG.defaultBlockState());
            }
        }
        // De ladder loopt ook door de vloer
        m.put(stam.relative(trap).atY(vloer), m.get(stam.relative(trap).atY(vloer - 1)));
        // Fence connections are decided against planned blocks only.
        Blok.verbind(m);
        return m;
    }

    /** Een boom bij [p] en de dichtstbijzijnde tweede boom op vijf tot twintig blokken afstand. */
    static BlockPos[] tweeBomen(Klus k, BlockPos p) {
        // Fails with geen_bomen when no first trunk is found near p.
        BlockPos a = stam(k, p);
        BlockPos b = null;
        int d = Integer.MAX_VALUE;
        for (int dx = -20; dx <= 20; dx++) {
            for (int dz = -20; dz <= 20; dz++) {
                // Squared distance; 25 to 400 means 5 to 20 blocks, for example dx 3 and dz 4 give
                // 25, which is accepted.
                int dd = dx * dx + dz * dz;
                // The strict dd < d keeps the first candidate found among equally near ones in
                // loop order.
                if (dd >= 25 && dd <= 400 && dd < d) {
                    int x = a.getX() + dx, z = a.getZ() + dz;
                    int g = k.grond(x, z);
                    BlockPos t = new BlockPos(x, g + 1, z);
                    // A log at ground plus one and another two blocks higher counts as a trunk.
                    if (k.staat(t).is(BlockTags.LOGS)
                            && k.staat(t.above(2)).is(BlockTags.LOGS)) { d = dd; b = t; }
                }
            }
        }
        // No qualifying trunk in range fails with geen_tweede_boom.
        if (b == null) throw Klus.nee("geen_tweede_boom");
        return new BlockPos[]{a, b};
    }

    /** Een brug tussen twee bomen: hangend en doorzakkend met kettingen, of recht met hekjes. */
    static Map<BlockPos, BlockState> brug(Klus k, BlockPos a, BlockPos b, boolean hang) {
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // The deck runs 4 + grootte blocks above the higher of the two trunk bases.
        int hoogte = Math.max(a.getY(), b.getY()) + 4 + k.grootte();

        // Platform aan beide kanten
        for (BlockPos stam : new BlockPos[]{a, b}) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    m.put(stam.offset(dx, 0, dz).atY(hoogte), Blocks.JUNGLE_PLANKS.defaultBlockState());
                    // Two blocks of headroom are cleared above each platform plank.
                    ruim(k, m, stam.offset(dx, 0, dz).atY(hoogte + 1));
                    ruim(k, m, stam.offset(dx, 0, dz).atY(hoogte + 2));
                }
            }
        }
        int dx = b.getX() - a.getX(), dz = b.getZ() - a.getZ();
        // The step count is the larger axis difference, so each step advances about one block
        // along the main axis.
        int stappen = Math.max(Math.abs(dx), Math.abs(dz));
        // Side rails go on the axis perpendicular to the longer direction.
        boolean langsX = Math.abs(dx) >= Math.abs(dz);
        // The sag is at least one block, otherwise a seventh of the span: 14 steps give 2.
        double zak = hang ? Math.max(1, stappen / 7.0) : 0;
        // Steps 0, 1, stappen - 1 and stappen are left out; the 3x3 platforms around the trunks
        // cover those ends.
        for (int s = 2; s <= stappen - 2; s++) {
            double t = s / (double) stappen;
            int x = a.getX() + (int) Math.round(dx * t);
            int z = a.getZ() + (int) Math.round(dz * t);
            // 4t(1-t) is 0 at the ends and 1 at t = 0.5, so the middle hangs zak lower. With 14
            // steps and zak 2, s = 7 gives hoogte - 2, and s = 2 gives 24/49 (about 0.49), so hy
            // is about hoogte - 0.98.
            double hy = hoogte - zak * 4 * t * (1 - t);
            int y = (int) Math.floor(hy);
            // A fraction below 0.5 gives a top slab at y. A fraction of 0.5 or more gives a bottom
            // slab one block higher.
            boolean half = hang && hy - y < 0.5;
            BlockPos q = new BlockPos(x, half ? y : y, z);
            BlockState dek = hang
                    ? (half ? Blocks.JUNGLE_SLAB.defaultBlockState()
                            .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP)
                        : Blocks.JUNGLE_SLAB.defaultBlockState())
                    : Blocks.JUNGLE_PLANKS.defaultBlockState();
            // Continuing the s = 2 example: the fraction is about 0.02, so a top slab stays at
            // hoogte - 1; a fraction of 0.5 or more moves the bottom slab up here.
            if (hang && !half) q = q.above();
            m.put(q, dek);
            ruim(k, m, q.above());
            ruim(k, m, q.above(2));
            // Kettingen of hekjes aan de zijkant
            for (int j : new int[]{-1, 1}) {
                // j = -1 and 1 put one column on each side of the deck.
                BlockPos zij = langsX ? q.offset(0, 0, j) : q.offset(j, 0, 0);
                // A hanging bridge gets a vertical chain above each side column; a straight one
                // gets a fence standing on an extra side plank.
                m.put(zij.above(), hang ? Blok.as(Blocks.IRON_CHAIN.defaultBlockState(), Direction.Axis.Y)
                        : Blocks.JUNGLE_FENCE.defaultBlockState());
                if (!hang) m.put(zij, Blocks.JUNGLE_PLANKS.defaultBlockState());
            }
        }
        Blok.verbind(m);
        return m;
    }

    /** Een iglo met ramen van ijs en een gang richting het bord. */
    static Map<BlockPos, BlockState> iglo(Klus k, BlockPos p) {
        // Dome radius, for example 4 at grootte 1.
        int r = 3 + k.grootte();
        // Fails with te_scheef unless the sampled ground around p lies within two blocks of the
        // ground at p.
        int g = GraafWerkVlak.vlak(k, p, r);
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        Direction deur = Direction.getApproximateNearest(
                k.bord().getX() - p.getX(), 0, k.bord().getZ() - p.getZ());
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = 0; dy <= r; dy++) {
                    // Weighting dy by 1.2 makes height count more than width, so the dome is a
                    // little lower than a hemisphere.
                    double d = Math.sqrt(dx * dx + dz * dz + dy * dy * 1.2);
                    BlockPos q = p.offset(dx, 0, dz).atY(g + 1 + dy);
                    // Points beyond r + 0.4 are outside the dome; between r - 0.6 and r + 0.4 lies
                    // a one-block-thick shell.
                    if (d > r + 0.4) continue;
                    if (d > r - 0.6) {
                        // Ramen van ijs in de wand
                        boolean raam = dy == 1 && ((dx == 0 && Math.abs(dz) >= r - 1)
                                || (dz == 0 && Math.abs(dx) >= r - 1));
                        // Windows sit one block above the floor where an axis through the centre
                        // meets the wall, giving four possible spots.
                        m.put(q, raam ? Blocks.ICE.defaultBlockState() : Blocks.SNOW_BLOCK.defaultBlockState());
                    } else {
                        // Inside: a carpet layer at floor height and air above it, clearing any
                        // terrain within the dome.
                        m.put(q, dy == 0 ? Blocks.LIGHT_BLUE_CARPET.defaultBlockState() : LUCHT);
                    }
                }
            }
        }
        // Goes on the centre column at height g + r and replaces whatever the dome loop placed
        // there.
        m.put(p.atY(g + r), Blok.met(Blocks.LANTERN.defaultBlockState(), "hanging", "true"));
        // De ingang: een gang van sneeuw richting het bord
        for (int i = r - 1; i <= r + 2; i++) {
            BlockPos gang = p.relative(deur, i);
            Direction zij = deur.getClockWise();
            for (int y = 1; y <= 2; y++) {
                m.put(gang.atY(g + y), LUCHT);
                m.put(gang.relative(zij).atY(g + y), Blocks.SNOW_BLOCK.defaultBlockState());
                m.put(gang.relative(zij.getOpposite()).atY(g + y), Blocks.SNOW_BLOCK.defaultBlockState());
            }
            // The corridor is two blocks high, so the snow roof sits at g + 3.
            m.put(gang.atY(g + 3), Blocks.SNOW_BLOCK.defaultBlockState());
        }
        return m;
    }

    /** Een ijsglijbaan vanaf een sneeuwtoren met ladder. */
    static Map<BlockPos, BlockState> ijsglijbaan(Klus k, BlockPos p) {
        // Tower height, for example 5 at grootte 1.
        int hoog = 4 + k.grootte();
        int g = k.grond(p.getX(), p.getZ());
        // Bij voorkeur richting het dichtste water, anders van het bord af
        BlockPos water = WaterWerk.naasteWater(k, p, 14);
        Direction d = water != null
                ? Direction.getApproximateNearest(water.getX() - p.getX(), 0, water.getZ() - p.getZ())
                : Direction.getApproximateNearest(p.getX() - k.bord().getX(), 0, p.getZ() - k.bord().getZ());
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // Torentje van sneeuw met een ladder aan de achterkant
        Direction zij = d.getClockWise();
        // Both tower columns use the ground height at p, not each column's own.
        for (int dx = 0; dx <= 1; dx++) for (int y = g + 1; y <= g + hoog; y++) {
            m.put(p.relative(zij, dx).atY(y), Blocks.SNOW_BLOCK.defaultBlockState());
        }
        // The ladder on the side away from the slide faces away from the tower, so its back rests
        // on the snow.
        for (int dx = 0; dx <= 1; dx++) for (int y = g + 1; y <= g + hoog; y++) {
            BlockPos l = p.relative(zij, dx).relative(d.getOpposite());
            m.put(l.atY(y), Blocks.LADDER.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, d.getOpposite()));
        }
        // De glijbaan zelf: een goot van pakijs, dalend
        int y = g + hoog;
        for (int i = 1; y > g; i++) {
            // Integer division lowers the trough one block every two steps: i 1 and 2 give hoog -
            // 1, and i 3 and 4 give hoog - 2. The loop stops after the step where y reaches g.
            y = g + hoog - (i + 1) / 2;
            for (int dx = 0; dx <= 1; dx++) {
                BlockPos kol = p.relative(d, i).relative(zij, dx);
                // Each trough column is filled up from its own ground height, so uneven terrain
                // gets a snow support under the packed ice surface.
                int gg = k.grond(kol.getX(), kol.getZ());
                for (int yy = gg + 1; yy <= y; yy++) {
                    m.put(kol.atY(yy), yy == y ? Blocks.PACKED_ICE.defaultBlockState()
                            : Blocks.SNOW_BLOCK.defaultBlockState());
                }
                // Clears two blocks above the ice so the run is open overhead.
                for (int yy = y + 1; yy <= y + 2; yy++) ruim(k, m, kol.atY(yy));
            }
            // Rand van sneeuw naast de goot
            for (int j : new int[]{-1, 2}) {
                BlockPos rand = p.relative(d, i).relative(zij, j);
                // A lip is added only where the ground there is below the trough surface, one
                // block above that surface.
                if (k.grond(rand.getX(), rand.getZ()) < y) {
                    m.put(rand.atY(y + 1), Blocks.SNOW.defaultBlockState().setValue(BlockStateProperties.LAYERS, 4));
                }
            }
            // Caps the slide at 41 steps even if y has not come down to g.
            if (i > 40) break;
        }
        return m;
    }

    /** Een ijsbeeld: romp en kop van ijs, met oren en ogen. */
    static Map<BlockPos, BlockState> ijssculptuur(Klus k, BlockPos p) {
        int g = k.grond(p.getX(), p.getZ());
        // Body and head radii grow with grootte: at grootte 1 they are 2.2 and 1.6.
        double rb = 1.6 + k.grootte() * 0.6;   // romp
        double rk = 1.2 + k.grootte() * 0.4;   // hoofd
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // Bounding half-width; 2.2 rounds up to 3, and the loop adds one more block of margin.
        int lijf = (int) Math.ceil(rb);
        // Head centre height: at grootte 1, 4.4 + 0.96 = 5.36.
        double kopY = 2 * rb + rk * 0.6;
        Direction kijk = Direction.getApproximateNearest(
                k.bord().getX() - p.getX(), 0, k.bord().getZ() - p.getZ());
        for (int dx = -lijf - 1; dx <= lijf + 1; dx++) {
            for (int dz = -lijf - 1; dz <= lijf + 1; dz++) {
                for (int dy = 0; dy <= (int) (kopY + rk + 2); dy++) {
                    BlockPos q = p.offset(dx, 0, dz).atY(g + 1 + dy);
                    // Distances from block centres (dy + 0.5) to the two sphere centres; the body
                    // sphere has its centre at height rb, so it rests on the ground.
                    double d1 = Math.sqrt(dx * dx + dz * dz + (dy + 0.5 - rb) * (dy + 0.5 - rb));
                    double d2 = Math.sqrt(dx * dx + dz * dz + (dy + 0.5 - kopY) * (dy + 0.5 - kopY));
                    // Where the spheres overlap, the body wins, because the head is only tested in
                    // the else branch.
                    if (d1 <= rb) m.put(q, Blocks.PACKED_ICE.defaultBlockState());
                    else if (d2 <= rk) m.put(q, Blocks.ICE.defaultBlockState());
                }
            }
        }
        // Oren van blauw ijs en ogen van zwart beton
        int top = (int) Math.round(kopY + rk);
        Direction zij = kijk.getClockWise();
        // Ear offset is at least one block: at grootte 1, round(1.28) gives 1.
        int oor = Math.max(1, (int) Math.round(rk * 0.8));
        // Ears go at height round(kopY + rk), which is 7 at grootte 1, and replace any block the
        // sphere loop put there.
        m.put(p.relative(zij, oor).atY(g + 1 + top), Blocks.BLUE_ICE.defaultBlockState());
        m.put(p.relative(zij, -oor).atY(g + 1 + top), Blocks.BLUE_ICE.defaultBlockState());
        // At grootte 1 the eyes sit at round(5.36) = 5 above the first layer, floor(1.6) = 1 block
        // toward the board, and one block to each side.
        int ooghoogte = g + 1 + (int) Math.round(kopY);
        int voor = (int) Math.floor(rk);
        m.put(p.relative(kijk, voor).relative(zij, 1).atY(ooghoogte), Blocks.BLACK_CONCRETE.defaultBlockState());
        m.put(p.relative(kijk, voor).relative(zij, -1).atY(ooghoogte), Blocks.BLACK_CONCRETE.defaultBlockState());
        return m;
    }

    /**
     * Used by iglo through vlak to reject sloping building sites.
     */
    static final class GraafWerkVlak {
        /** De grondhoogte bij [p]; faalt als de grond binnen [r] meer dan twee blokken afwijkt. */
        static int vlak(Klus k, BlockPos p, int r) {
            int g = k.grond(p.getX(), p.getZ());
            // Stepping by r samples only -r, 0 and r on each axis, nine points in total; r = 0
            // falls back to a step of 1 and checks only p.
            for (int dx = -r; dx <= r; dx += Math.max(1, r)) {
                for (int dz = -r; dz <= r; dz += Math.max(1, r)) {
                    // A difference of more than two blocks from the ground at p at any sample
                    // fails with te_scheef.
                    if (Math.abs(k.grond(p.getX() + dx, p.getZ() + dz) - g) > 2) {
                        throw Klus.nee("te_scheef");
                    }
                }
            }
            return g;
        }
    }
}
