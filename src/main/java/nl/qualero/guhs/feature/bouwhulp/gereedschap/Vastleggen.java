/*
 * Turns a part of the world into an Ontwerp. Doos is an inclusive box with min ≤ max on each axis.
 * auto finds a box by flood-filling the connected building blocks around a start point, and schuif
 * lets a caller grow or shrink a box one side at a time. vang then copies every block state inside
 * the box, air included.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;

/**
 * Vastleggen: een gebouw uit de wereld overnemen als ontwerp. Een {@link Doos} zegt welk stuk;
 * {@link #auto} zoekt de doos rond een gebouw, {@link #vang} neemt alles in de doos over.
 */
public final class Vastleggen {

    private Vastleggen() {
    }

    /** Een doos van {@code min} tot en met {@code max}. */
    public record Doos(BlockPos min, BlockPos max) {

        /** De doos tussen twee hoeken, in welke volgorde ook. */
        public static Doos van(BlockPos a, BlockPos b) {
            // Each axis is sorted on its own: corners (5,1,0) and (2,4,3) give min (2,1,0) and max
            // (5,4,3).
            return new Doos(BlockPos.min(a, b).immutable(), BlockPos.max(a, b).immutable());
        }

        /** De langste zijde, in blokken. */
        public int maat() {
            // Both ends are inclusive, hence the +1: min (0,0,0) and max (4,2,9) give 10.
            return Math.max(max.getX() - min.getX(), Math.max(max.getY() - min.getY(), max.getZ() - min.getZ())) + 1;
        }

        /**
         * Schuift één zijde: 0 west, 1 oost, 2 onder, 3 boven, 4 noord, 5 zuid. {@code +1} maakt
         * de doos aan die kant groter, {@code -1} kleiner, maar nooit kleiner dan één blok.
         */
        public Doos schuif(int zijde, int richting) {
            int x0 = min.getX(), y0 = min.getY(), z0 = min.getZ();
            int x1 = max.getX(), y1 = max.getY(), z1 = max.getZ();
            switch (zijde) {
                // Moving x0 down by richting grows the west side for +1. The clamp keeps x0 at
                // most x1, so with x0 = x1 = 3 a −1 leaves x0 at 3. The other sides work the same
                // way, with the high sides moving up; an unknown side returns an equal box.
                case 0 -> x0 = Math.min(x0 - richting, x1);
                case 1 -> x1 = Math.max(x1 + richting, x0);
                case 2 -> y0 = Math.min(y0 - richting, y1);
                case 3 -> y1 = Math.max(y1 + richting, y0);
                case 4 -> z0 = Math.min(z0 - richting, z1);
                case 5 -> z1 = Math.max(z1 + richting, z0);
                default -> { }
            }
            return new Doos(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1));
        }
    }

    /**
     * De doos rond het gebouw waar {@code start} bij hoort: alle aaneengesloten blokken, behalve
     * de grond eronder, binnen {@code max} blokken van het begin.
     */
    public static Doos auto(Level level, BlockPos start, int max) {
        BlockPos begin = start.immutable();
        Set<BlockPos> gezien = new HashSet<>();
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        // The start is always part of the box, even when it is air or ground.
        gezien.add(begin);
        rij.add(begin);
        int x0 = begin.getX(), y0 = begin.getY(), z0 = begin.getZ();
        int x1 = x0, y1 = y0, z1 = z0;
        while (!rij.isEmpty()) {
            BlockPos p = rij.poll();
            x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                // A neighbour more than max − 1 from the start on any axis is skipped, so the fill
                // spans at most 2·max − 1 blocks per axis, e.g. x 6 to 14 for start x 10 and max
                // 5.
                if (gezien.contains(n) || Math.abs(n.getX() - begin.getX()) >= max
                        || Math.abs(n.getY() - begin.getY()) >= max || Math.abs(n.getZ() - begin.getZ()) >= max) continue;
                // The state of an unloaded position is never read; such a position is simply
                // passed over.
                if (!level.isLoaded(n) || !hoort(level.getBlockState(n))) continue;
                gezien.add(n);
                rij.add(n);
            }
        }
        // Never larger than max on a side: the box is cut off around the start.
        x1 = Math.min(x1, x0 + max - 1); y1 = Math.min(y1, y0 + max - 1); z1 = Math.min(z1, z0 + max - 1);
        return new Doos(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1));
    }

    /** Hoort dit blok bij een gebouw? Lucht, vloeistof en natuurlijke grond niet. */
    private static boolean hoort(BlockState s) {
        // Any block holding a fluid, waterlogged ones included, is left out. So are blocks in the
        // dirt, overworld base stone and sand tags.
        return !s.isAir() && s.getFluidState().isEmpty()
                && !s.is(BlockTags.DIRT) && !s.is(BlockTags.BASE_STONE_OVERWORLD) && !s.is(BlockTags.SAND);
    }

    /** Neemt alles in de doos over, ook de lucht; een doos zonder één blok geeft een leeg ontwerp. */
    public static Ontwerp vang(Level level, Doos doos) {
        Map<BlockPos, BlockState> blokken = new LinkedHashMap<>();
        boolean iets = false;
        // betweenClosed reuses one mutable position, so an immutable() copy is taken to serve as
        // the map key.
        for (BlockPos p : BlockPos.betweenClosed(doos.min(), doos.max())) {
            BlockState s = level.getBlockState(p);
            // Air is stored as well; iets only records whether at least one block was not air.
            iets |= !s.isAir();
            blokken.put(p.immutable(), s);
        }
        // A box that holds only air gives a design with no blocks at all, not a map full of air.
        return iets ? Ontwerp.van(blokken) : Ontwerp.van(Map.of());
    }
}
