package nl.qualero.guhs.feature.bouwhulp.blauwdruk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.vormen.Daken;
import nl.qualero.guhs.feature.bouwhulp.vormen.Familie;
import nl.qualero.guhs.feature.bouwhulp.vormen.Vormen;

/**
 * De bouwdoos: zet blokken op coördinaten (vulling, ring, huis, deur, dak, trap, cilinder…), en bij
 * {@link #ontwerp()} worden trappen gevormd en hekken, tralies en muurtjes aan hun buren gekoppeld
 * ({@link #verbind}) voordat er een {@link Ontwerp} van gemaakt wordt.
 */
final class Bouwdoos {

    static final BlockState LUCHT = Blocks.AIR.defaultBlockState();

    /**
     * Insertion order is kept. Placing on an occupied position overwrites the state but keeps its
     * original place in the order.
     */
    final Map<BlockPos, BlockState> m = new LinkedHashMap<>();

    /** Een {@code guhs:}-blok op naam, of {@code anders} als het niet bestaat. */
    static Block g(String id, Block anders) {
        // Falls back to the given block when the guhs block is not registered.
        Block b = Familie.blok("guhs:" + id);
        return b != null ? b : anders;
    }

    Bouwdoos zet(int x, int y, int z, BlockState s) {
        m.put(new BlockPos(x, y, z), s);
        return this;
    }

    Bouwdoos zet(int x, int y, int z, Block b) {
        return zet(x, y, z, Vormen.staat(b));
    }

    /** Een gevulde balk tussen twee hoeken. */
    Bouwdoos vul(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        // Uses min and max, so the corners may be given in any order.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    zet(x, y, z, s);
        return this;
    }

    Bouwdoos vul(int x0, int y0, int z0, int x1, int y1, int z1, Block b) {
        return vul(x0, y0, z0, x1, y1, z1, Vormen.staat(b));
    }

    /** Alleen de buitenrand (vier muren) van de balk tussen twee hoeken. */
    Bouwdoos ring(int x0, int y0, int z0, int x1, int y1, int z1, Block b) {
        // Unlike vul, this only counts upward. With x0 > x1, y0 > y1 or z0 > z1, nothing is
        // placed.
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (x == x0 || x == x1 || z == z0 || z == z1) zet(x, y, z, b);
        return this;
    }

    /** Een huis: vloer, lege binnenruimte, muren rondom en hoekstijlen. */
    Bouwdoos huis(int x0, int z0, int x1, int z1, int y0, int hoogte, Block vloer, Block muur, Block hoek) {
        // The order matters. The air interior clears earlier blocks, the ring then sets the walls,
        // and the posts overwrite the ring's corners.
        vul(x0, y0, z0, x1, y0, z1, vloer);                       // de vloer
        vul(x0 + 1, y0 + 1, z0 + 1, x1 - 1, y0 + hoogte, z1 - 1, LUCHT); // de binnenruimte
        ring(x0, y0 + 1, z0, x1, y0 + hoogte, z1, muur);          // de vier muren
        for (int y = y0 + 1; y <= y0 + hoogte; y++) // de hoekstijlen
            zet(x0, y, z0, hoek).zet(x1, y, z0, hoek).zet(x0, y, z1, hoek).zet(x1, y, z1, hoek);
        return this;
    }

    /** Een deur van twee blokken hoog — onderste helft en bovenste helft erboven. */
    Bouwdoos deur(int x, int y, int z, Direction naar, Block deur) {
        // Both halves share one facing. The upper half always goes one block above the lower.
        BlockState s = deur.defaultBlockState().setValue(DoorBlock.FACING, naar);
        zet(x, y, z, s.setValue(DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
        return zet(x, y + 1, z, s.setValue(DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
    }

    Bouwdoos trap(int x, int y, int z, Block trap, Direction op, boolean boven) {
        // Blocks that aren't stairs are placed in their default state, without facing or half.
        // plaat does the same for non-slabs.
        BlockState s = trap instanceof StairBlock
                ? trap.defaultBlockState().setValue(StairBlock.FACING, op)
                        .setValue(StairBlock.HALF, boven ? Half.TOP : Half.BOTTOM)
                : trap.defaultBlockState();
        return zet(x, y, z, s);
    }

    Bouwdoos plaat(int x, int y, int z, Block plaat, boolean boven) {
        BlockState s = plaat instanceof SlabBlock
                ? plaat.defaultBlockState().setValue(SlabBlock.TYPE, boven ? SlabType.TOP : SlabType.BOTTOM)
                : plaat.defaultBlockState();
        return zet(x, y, z, s);
    }

    /** Een ladder van {@code y0} tot en met {@code y1}. */
    Bouwdoos ladder(int x, int y0, int y1, int z, Direction naar) {
        for (int y = y0; y <= y1; y++)
            zet(x, y, z, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, naar));
        return this;
    }

    Bouwdoos lamp(int x, int y, int z, boolean hangend) {
        return zet(x, y, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, hangend));
    }

    Bouwdoos gericht(int x, int y, int z, Block b, Direction naar) {
        BlockState s = b.defaultBlockState();
        // Only blocks with a horizontal FACING get the direction. Others keep their default state.
        if (s.hasProperty(HorizontalDirectionalBlock.FACING)) s = s.setValue(HorizontalDirectionalBlock.FACING, naar);
        return zet(x, y, z, s);
    }

    /**
     * Een dak uit {@link Daken} over het vlak van {@code (x0, z0)} tot {@code (x1, z1)} op hoogte
     * {@code y}, verschoven met de overstek.
     */
    Bouwdoos dak(Daken.Dak soort, int x0, int z0, int x1, int z1, int y,
                 Block mat, Block gevel, int overstek, boolean gevels, Block oor) {
        // Daken gives positions relative to the area widened by the overhang. This puts its origin
        // at x0 - overstek and z0 - overstek. For example, x0 = 2 with overhang 1 starts at x 1.
        Map<BlockPos, BlockState> d = Daken.blokken(soort, x1 - x0 + 1, z1 - z0 + 1,
                overstek, gevels, mat, gevel, oor);
        d.forEach((p, s) -> m.put(p.offset(x0 - overstek, y, z0 - overstek), s));
        return this;
    }

    /** Een staande cilinder rond {@code (cx, cz)}; bij {@code hol} blijft de binnenkant lucht. */
    Bouwdoos cilinder(double cx, double cz, double r, int y0, int y1, Block b, boolean hol) {
        for (int x = (int) Math.floor(cx - r); x <= Math.ceil(cx + r); x++) {
            for (int z = (int) Math.floor(cz - r); z <= Math.ceil(cz + r); z++) {
                double d = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
                // The 0.3 margin also fills cells just outside the radius. With r = 3, cells up to
                // 3.3 away are filled, and when hollow, cells under 2.3 are air.
                if (d > r + 0.3) continue;
                for (int y = y0; y <= y1; y++) {
                    zet(x, y, z, hol && d < r - 0.7 ? LUCHT : Vormen.staat(b));
                }
            }
        }
        return this;
    }

    /** Vormt de trappen, koppelt de buren en maakt er een ontwerp van. */
    Ontwerp ontwerp() {
        // Stairs are shaped before connecting. verbind reads its neighbours from this same map.
        Daken.trapvormen(m);
        verbind(m);
        return Ontwerp.van(m);
    }

    /**
     * Koppelt hekken, tralies en muurtjes aan hun horizontale buren: aan een volle buur of aan een
     * passend blok van dezelfde soort.
     */
    static void verbind(Map<BlockPos, BlockState> blocks) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockState s = e.getValue();
            Block b = s.getBlock();
            if (!(b instanceof CrossCollisionBlock) && !(b instanceof WallBlock)) {
                continue;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockState n = blocks.get(e.getKey().relative(d));
                // A missing or air neighbour never connects. Otherwise the neighbour must be fully
                // solid or of a matching kind.
                boolean aan = n != null && !n.isAir() && (n.isSolidRender() || zelfde(b, n.getBlock()));
                if (b instanceof WallBlock) {
                    EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> kant = switch (d) {
                        case NORTH -> WallBlock.NORTH;
                        case SOUTH -> WallBlock.SOUTH;
                        case EAST -> WallBlock.EAST;
                        default -> WallBlock.WEST;
                    };
                    // Walls only get LOW or NONE, never TALL. Their UP property is left as it was.
                    s = s.setValue(kant,
                            aan ? net.minecraft.world.level.block.state.properties.WallSide.LOW
                                : net.minecraft.world.level.block.state.properties.WallSide.NONE);
                } else {
                    s = s.setValue(CrossCollisionBlock.PROPERTY_BY_DIRECTION.get(d), aan);
                }
            }
            // Replacing the value through the entry does not change the map's structure, so the
            // loop stays valid.
            e.setValue(s);
        }
    }

    private static boolean zelfde(Block a, Block n) {
        // Fences join fences and fence gates. Bars only join bars, and walls only join walls.
        return (a instanceof net.minecraft.world.level.block.FenceBlock
                        && (n instanceof net.minecraft.world.level.block.FenceBlock
                            || n instanceof net.minecraft.world.level.block.FenceGateBlock))
                || (a instanceof IronBarsBlock && n instanceof IronBarsBlock)
                || (a instanceof WallBlock && n instanceof WallBlock);
    }
}
