package nl.qualero.guhs.feature.park;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Effent sprongen in de paden: ligt een buurkolom twee of meer blokken hoger, dan schuift de toplaag een
 * blok omhoog; ligt een vaste buur twee of meer blokken lager, dan een blok omlaag. Vaste stukken blijven
 * onaangeroerd. Per (x,z) wordt hoogstens {@link #MAX_VERSCHUIF} keer verschoven.
 */
public final class ParkPaden {

    /**
     * Upper limit on passes; the loop stops earlier once a pass changes nothing.
     */
    private static final int PASSES = 8;
    /**
     * This counts shifts per column over all passes together.
     */
    private static final int MAX_VERSCHUIF = 4;
    /**
     * A neighbour's top is searched within 6 blocks of this column's top.
     */
    private static final int ZOEK = 6;

    private ParkPaden() {}

    public static boolean isPad(BlockState s) {
        return s.is(Blocks.DIRT_PATH) || s.is(Blocks.CHERRY_PLANKS);
    }

    /**
     * Effen het pad in dit chunk-stuk uit, in meerdere passes tot er niets meer verandert.
     *
     * @param paden de pad-stukken om te effenen.
     * @param vast  vaste stukken — daar blijft alles zoals het is.
     * @return aantal verschuivingen.
     */
    public static int effen(WorldGenLevel level, BoundingBox chunk, List<BoundingBox> paden, List<BoundingBox> vast) {
        if (paden.isEmpty()) return 0;
        int verschoven = 0;
        Map<Long, Integer> totaal = new HashMap<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int pass = 0; pass < PASSES; pass++) {
            boolean anders = false;
            for (BoundingBox b : paden) {
                // Only columns inside this chunk are changed; neighbours may lie in adjacent
                // chunks.
                int x0 = Math.max(b.minX(), chunk.minX()), x1 = Math.min(b.maxX(), chunk.maxX());
                int z0 = Math.max(b.minZ(), chunk.minZ()), z1 = Math.min(b.maxZ(), chunk.maxZ());
                for (int x = x0; x <= x1; x++)
                    for (int z = z0; z <= z1; z++) {
                        if (in(vast, x, z)) continue;
                        int y = top(level, p, x, z, b.minY(), b.maxY());
                        if (y == Integer.MIN_VALUE) continue;
                        // Y is zero, so the key identifies the column.
                        long key = BlockPos.asLong(x, 0, z);
                        if (totaal.getOrDefault(key, 0) >= MAX_VERSCHUIF) continue;
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            int nx = x + d.getStepX(), nz = z + d.getStepZ();
                            int ny = top(level, p, nx, nz, y - ZOEK, y + ZOEK);
                            if (ny == Integer.MIN_VALUE) continue;
                            boolean buurVast = in(vast, nx, nz);
                            int dy;
                            // Example: own top at 64 and neighbour at 66, so the top moves to 65
                            // and the gap drops below 2. Raising happens toward any neighbour,
                            // lowering only toward fixed ones.
                            if (ny - y >= 2) dy = 1;        // buur twee of meer hoger
                            else if (buurVast && y - ny >= 2) dy = -1; // vaste buur twee of meer lager
                            else continue;
                            zet(level, p, x, y, z, dy);
                            totaal.merge(key, 1, Integer::sum);
                            verschoven++;
                            anders = true;
                            // A gap of 4 therefore takes several passes to close.
                            break; // een verschuiving per (x,z) per pass
                        }
                    }
            }
            if (!anders) break;
        }
        return verschoven;
    }

    private static boolean in(List<BoundingBox> boxes, int x, int z) {
        for (BoundingBox b : boxes)
            if (x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ()) return true;
        return false;
    }

    /** Hoogste pad in deze kolom (binnen y0..y1), of {@link Integer#MIN_VALUE}. */
    private static int top(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int y0, int y1) {
        // A column whose chunk is not available counts as having no path.
        if (!level.hasChunk(x >> 4, z >> 4)) return Integer.MIN_VALUE;
        for (int y = y1; y >= y0; y--) if (isPad(level.getBlockState(p.set(x, y, z)))) return y;
        return Integer.MIN_VALUE;
    }

    /** Verschuif de toplaag één blok op of neer en maak de twee blokken erboven leeg. */
    private static void zet(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z, int dy) {
        BlockState pad = level.getBlockState(p.set(x, y, z));
        if (dy > 0) {
            // A plank top stays planks under the copy; any other top becomes dirt. Only clients
            // are updated, not the neighbours.
            level.setBlock(p.set(x, y, z), pad.is(Blocks.CHERRY_PLANKS) ? pad : Blocks.DIRT.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
            level.setBlock(p.set(x, y + 1, z), pad, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        } else {
            level.setBlock(p.set(x, y, z), Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
            level.setBlock(p.set(x, y - 1, z), pad, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
            // p is left at y-2, so the following setBlock(p) writes there.
            if (level.getBlockState(p.set(x, y - 2, z)).isAir())
                level.setBlock(p, Blocks.DIRT.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS); // lucht onder het pad opvullen
        }
        // Example: y=64 and dy=1 give a new top at 65, so 66 and 67 are cleared.
        int boven = y + dy + 1;
        for (int k = 0; k < 2; k++)
            if (!level.getBlockState(p.set(x, boven + k, z)).isAir())
                level.setBlock(p, Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS); // ruimte boven het pad
    }
}
