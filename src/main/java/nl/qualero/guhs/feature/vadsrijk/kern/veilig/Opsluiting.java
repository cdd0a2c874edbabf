package nl.qualero.guhs.feature.vadsrijk.kern.veilig;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Opsluitingscheck: een BFS over staanplekken met de bewegingen die een speler kan maken — lopen, afdalen,
 * een blok omhoog springen en klimmen. Raakt de zoektocht de straal, wordt hij te groot of vindt hij een diepe val,
 * dan is er een uitweg.
 */
public final class Opsluiting {

    /** Maximale valdiepte bij het afdalen; dieper telt als uitweg. */
    private static final int MAX_VAL = 48;

    private Opsluiting() {}

    /**
     * Zit je opgesloten rond {@code start}?
     *
     * @param straal     horizontale afstand tot {@code start} waarop de zoektocht als uitweg telt.
     * @param maxKnopen  maximaal aantal bezochte posities; daarboven telt het als uitweg.
     */
    public static boolean ingesloten(BlockGetter w, BlockPos start, int straal, int maxKnopen) {
        // Zak eerst (max. 4 blokken) naar een gedragen staanplek.
        BlockPos s = start;
        // Drop at most 4 blocks while there is standing room but no support. The loop body is
        // empty on purpose.
        for (int i = 0; i < 4 && staan(w, s) && !gedragen(w, s); s = s.below(), i++) {}
        // If the drop ended in a spot without standing room, fall back to the original start.
        if (!staan(w, s)) s = start;

        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        Set<BlockPos> gezien = new HashSet<>();
        rij.add(s);
        gezien.add(s);
        // Long arithmetic; a radius of 8 gives 64.
        long r2 = (long) straal * straal;

        while (!rij.isEmpty()) {
            BlockPos n = rij.poll();
            long dx = n.getX() - start.getX(), dz = n.getZ() - start.getZ();
            // Distance is measured from start, not s. The drop is only vertical, so both share x
            // and z. Exactly reaching the radius already counts as a way out.
            if (dx * dx + dz * dz >= r2) return false;
            // The count includes queued positions, not only visited ones.
            if (gezien.size() > maxKnopen) return false;

            if (klim(w, n) && staan(w, n.above())) voeg(rij, gezien, n.above());

            boolean kanSpringen = gedragen(w, n) || klim(w, n);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos m = n.relative(d);
                if (staan(w, m)) {
                    // Afdalen tot er grond is.
                    BlockPos v = m;
                    int val = 0;
                    // Fall until supported, at most MAX_VAL (48) blocks.
                    while (!gedragen(w, v) && staan(w, v.below()) && val < MAX_VAL) {
                        v = v.below();
                        val++;
                    }
                    if (val >= MAX_VAL) return false; // diepe val → uitweg
                    voeg(rij, gezien, v);
                    continue;
                }
                // Springen: een blok omhoog over een lage rand, met ruimte boven je hoofd.
                if (kanSpringen && staan(w, m.above()) && vrij(w, n.above(2)) && laag(w, m)) {
                    voeg(rij, gezien, m.above());
                }
            }
        }
        // Geen uitweg gevonden.
        return true;
    }

    private static void voeg(ArrayDeque<BlockPos> rij, Set<BlockPos> gezien, BlockPos p) {
        // add returns false for a position already seen, so each position is queued only once.
        if (gezien.add(p)) rij.add(p);
    }

    // Hulpmethoden

    /** Staanplek: voet en hoofd vrij? */
    static boolean staan(BlockGetter w, BlockPos p) {
        return vrij(w, p) && vrij(w, p.above());
    }

    /** Vaste grond eronder, of klimbaar/water op deze plek? */
    static boolean gedragen(BlockGetter w, BlockPos p) {
        return !vrij(w, p.below()) || klim(w, p);
    }

    /** Klimbaar blok of water? */
    static boolean klim(BlockGetter w, BlockPos p) {
        BlockState s = w.getBlockState(p);
        return s.is(BlockTags.CLIMBABLE) || s.getFluidState().is(FluidTags.WATER);
    }

    /** Kun je hier doorheen? Lava niet; klimbare blokken en niet-ijzeren deuren, hekken en luiken wel. */
    static boolean vrij(BlockGetter w, BlockPos p) {
        BlockState s = w.getBlockState(p);
        // Lava is checked first because it has no collision shape but must block.
        if (s.getFluidState().is(FluidTags.LAVA)) return false;
        if (s.is(BlockTags.CLIMBABLE)) return true;
        // Doors, gates and trapdoors count as passable whether open or not. Iron doors and iron
        // trapdoors are the exception.
        if ((s.getBlock() instanceof DoorBlock || s.getBlock() instanceof FenceGateBlock
                || s.getBlock() instanceof TrapDoorBlock) && !s.is(Blocks.IRON_DOOR) && !s.is(Blocks.IRON_TRAPDOOR)) return true;
        return s.getCollisionShape(w, p).isEmpty();
    }

    /** Niet hoger dan een vol blok, zodat je erop kunt springen? */
    static boolean laag(BlockGetter w, BlockPos p) {
        BlockState s = w.getBlockState(p);
        VoxelShape vorm = s.getCollisionShape(w, p);
        // Only a shape up to exactly 1.0 high can be jumped onto, so a fence (1.5) stops the jump.
        return vorm.isEmpty() || vorm.max(Direction.Axis.Y) <= 1.0;
    }
}
