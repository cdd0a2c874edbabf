package nl.qualero.guhs.feature.guhwinter.plein;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.block.GuhPortalBlock;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.quest.ReisguhPortalen;
import nl.qualero.guhs.registry.ModBlocks;

import org.slf4j.Logger;

/**
 * Het guhwinter-portaal: bouw van het nieuwe portaal, verhuizing van Reisguh Spawn en het
 * opruimen van het oude portaal, de oude piek en de oude waterval.
 */
final class GuhwinterPortaal {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Hoeken van het oude portaal. */
    static final BlockPos OUD_MIN = new BlockPos(-273, 174, -621);
    static final BlockPos OUD_MAX = new BlockPos(-270, 178, -621);
    /** Waar Reisguh Spawn voor 't oude portaal stond. */
    static final BlockPos OUD_REISGUH = new BlockPos(-269, 174, -623);
    /**
     * Vakken {minX, minZ, maxX, maxZ} op de oude piek (hoogte TOP_Y) waar zwevende wol en
     * terracotta weggaan; wat binnen BLUB ligt blijft staan.
     */
    private static final int[][] TOP_VAKKEN = {{-276, -625, -267, -618}, {-280, -657, -271, -626},
            {-289, -661, -280, -652}, {-266, -626, -233, -624}};
    private static final int TOP_Y = 173;
    /** Deel van het pad op vaste grond: wat daar niet zweeft wordt roze terracotta. */
    private static final int[] PAD_OP_GROND = {-276, -621, -267, -618};
    /** Gebied dat bij het opruimen van de piek ongemoeid blijft. */
    static final AABB BLUB = new AABB(-274, 170, -619, -268, 180, -613);
    /** De oude waterkolom: daar gaat vanaf y 31 al het water weg, ook bronblokken. */
    private static final int[] KOLOM = {-289, -661, -280, -652};
    /** Gebied van de oude waterval waarin stromend water wordt weggehaald. */
    private static final int[] STROOM = {-312, -690, -262, -628};

    private GuhwinterPortaal() {}

    static BlockPos basis() { return GuhwinterPlein.PORTAAL; }

    /**
     * Het nieuwe portaal staat als er een portaalblok boven de basis staat en kaasknabbels
     * links van de basis.
     */
    static boolean nieuwStaat(ServerLevel level) {
        BlockPos b = basis();
        // Only two blocks are checked: the lowest left core block and the frame block left of the
        // base. A half-built or damaged portal where these two remain still counts as standing.
        return level.getBlockState(b.offset(0, 1, 0)).is(ModBlocks.GUH_PORTAL.get())
                && level.getBlockState(b.offset(-1, 0, 0)).is(ModBlocks.BLOCK_OF_KAASKNABBELS.get());
    }

    /**
     * Bouwt 't Guhwinter-portaal neer: een vloer van steenbakstenen waar die niet vast is,
     * vrije ruimte erboven, een kader van kaasknabbels en de portaalkern erin.
     */
    static String bouwNieuw(ServerLevel level) {
        BlockPos base = basis();
        // This early return makes repeated calls harmless. A second call builds nothing and
        // changes no blocks.
        if (nieuwStaat(level)) return "new portal already stands at " + base.toShortString();
        BlockState frame = ModBlocks.BLOCK_OF_KAASKNABBELS.get().defaultBlockState();
        BlockState portal = ModBlocks.GUH_PORTAL.get().defaultBlockState()
                .setValue(GuhPortalBlock.AXIS, Direction.Axis.X);
        // This clears a 4 x 3 footprint (dx -1..2, dz -1..1). A floor block is laid only where the
        // block below is not solid, so existing solid ground is kept. Above it, 5 layers are
        // cleared, which is 60 blocks of air, before the frame goes in.
        for (int dx = -1; dx <= 2; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos floor = base.offset(dx, -1, dz);
                if (!level.getBlockState(floor).isSolid()) {
                    level.setBlockAndUpdate(floor, Blocks.STONE_BRICKS.defaultBlockState());
                }
                for (int dy = 0; dy <= 4; dy++) {
                    level.setBlockAndUpdate(base.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The frame lies in the plane z = base.z and is 4 wide and 5 high. Only the outer ring is
        // set: 20 − 6 = 14 blocks, leaving a 2 x 3 opening for the core.
        for (int dx = -1; dx <= 2; dx++) {
            for (int dy = 0; dy <= 4; dy++) {
                if (dx == -1 || dx == 2 || dy == 0 || dy == 4) {
                    level.setBlockAndUpdate(base.offset(dx, dy, 0), frame);
                }
            }
        }
        // portaalkern: twee breed, drie hoog, binnen het kader
        level.setBlock(base.offset(0, 1, 0), portal, 18);
        level.setBlock(base.offset(1, 1, 0), portal, 18);
        level.setBlock(base.offset(0, 2, 0), portal, 18);
        level.setBlock(base.offset(1, 2, 0), portal, 18);
        level.setBlock(base.offset(0, 3, 0), portal, 18);
        level.setBlock(base.offset(1, 3, 0), portal, 18);
        return "new portal built at " + base.toShortString()
                + " (frame x " + (base.getX() - 1) + ".." + (base.getX() + 2)
                + ", y " + base.getY() + ".." + (base.getY() + 4) + ", z " + base.getZ() + ")";
    }

    /**
     * Zet Reisguh Spawn van het oude portaal bij het nieuwe en onthoudt het nieuwe portaal.
     * Geeft null als hij bij geen van beide te vinden is.
     */
    static String verhuisReisguh(ServerLevel level) {
        BlockPos doel = GuhwinterPlein.REISGUH;
        // Spawn counts as already moved if he is within 6 blocks of the target in every direction.
        AABB nieuw = new AABB(doel).inflate(6.0);
        List<GuhNpcEntity> al = level.getEntitiesOfClass(GuhNpcEntity.class, nieuw, GuhwinterPortaal::isSpawn);
        if (!al.isEmpty()) {
            // The new portal is remembered on this path too, so it gets recorded even when Spawn
            // was moved earlier.
            ReisguhPortalen.van(level).onthoud(basis().above());
            return "Reisguh 'Spawn' already stands by the new portal (" + al.get(0).getUUID() + ")";
        }
        List<GuhNpcEntity> oud = level.getEntitiesOfClass(GuhNpcEntity.class,
                new AABB(OUD_REISGUH).inflate(32.0, 24.0, 32.0), GuhwinterPortaal::isSpawn);
        if (oud.isEmpty()) return null;
        // If several match, only the first one found is moved.
        GuhNpcEntity npc = oud.get(0);
        BlockPos van = npc.blockPosition();
        float yaw = -90.0F; // oostwaarts
        // Adding 0.5 to x and z places him in the centre of the target block.
        npc.snapTo(doel.getX() + 0.5, doel.getY(), doel.getZ() + 0.5, yaw, 0.0F);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        // Stopping navigation drops any path he was following before the move.
        npc.getNavigation().stop();
        // The remembered position is the lowest core block of the new portal.
        ReisguhPortalen.van(level).onthoud(basis().above());
        return "Reisguh 'Spawn' (" + npc.getUUID() + ") moved from " + van.toShortString()
                + " to " + doel.toShortString();
    }

    static boolean isSpawn(GuhNpcEntity n) {
        // The name must be exactly "Spawn" after trimming, with matching case. Removed entities
        // never count.
        return n.getKind() == GuhNpcEntity.Kind.REISGUH && !n.isRemoved()
                && "Spawn".equals(n.getReisName().getString().trim());
    }

    /** Staat er nog een portaal- of kaderblok van 't oude portaal? */
    static boolean oudStaat(ServerLevel level) {
        for (BlockPos p : BlockPos.betweenClosed(OUD_MIN, OUD_MAX)) {
            BlockState s = level.getBlockState(p);
            if (s.is(ModBlocks.GUH_PORTAL.get()) || s.is(ModBlocks.BLOCK_OF_KAASKNABBELS.get())) return true;
        }
        return false;
    }

    /**
     * Ruimt het oude portaal op, haalt zwevende blokken van de oude piek weg, geeft het pad op
     * vaste grond een korst van roze terracotta en haalt het water van de oude waterval weg.
     */
    static String herstelTop(ServerLevel level) {
        int portaal = 0, top = 0, korst = 0, water = 0;
        // eerst de portaalblokken van 't oude portaal
        for (BlockPos p : BlockPos.betweenClosed(OUD_MIN, OUD_MAX)) {
            if (level.getBlockState(p).is(ModBlocks.GUH_PORTAL.get())) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                portaal++;
            }
        }
        // daarna het kader
        for (BlockPos p : BlockPos.betweenClosed(OUD_MIN, OUD_MAX)) {
            if (level.getBlockState(p).is(ModBlocks.BLOCK_OF_KAASKNABBELS.get())) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                portaal++;
            }
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int[] v : TOP_VAKKEN) {
            for (int x = v[0]; x <= v[2]; x++) {
                for (int z = v[1]; z <= v[3]; z++) {
                    m.set(x, TOP_Y, z);
                    // The test uses the block's centre point, so a block counts as inside BLUB
                    // only when its centre lies within the box.
                    if (BLUB.contains(x + 0.5, TOP_Y + 0.5, z + 0.5)) continue;
                    BlockState s = level.getBlockState(m);
                    if (!(s.is(Blocks.PINK_WOOL) || s.is(Blocks.PINK_TERRACOTTA)
                            || s.is(Blocks.WHITE_WOOL))) continue;
                    // Floating means there is air directly below. Only the single layer at TOP_Y
                    // is looked at.
                    if (level.getBlockState(m.below()).isAir()) {
                        // zwevend blok: weg
                        level.setBlock(m, Blocks.AIR.defaultBlockState(), 18);
                        top++;
                    } else if (x >= PAD_OP_GROND[0] && x <= PAD_OP_GROND[2]
                            && z >= PAD_OP_GROND[1] && z <= PAD_OP_GROND[3]
                            && !s.is(Blocks.PINK_TERRACOTTA)) {
                        // pad op vaste grond: roze terracotta
                        level.setBlock(m, Blocks.PINK_TERRACOTTA.defaultBlockState(), 18);
                        korst++;
                    }
                }
            }
        }
        // stromend water weg; in de kolom vanaf y 31 ook de bronblokken
        for (int x = STROOM[0]; x <= STROOM[2]; x++) {
            for (int z = STROOM[1]; z <= STROOM[3]; z++) {
                boolean kolom = x >= KOLOM[0] && x <= KOLOM[2] && z >= KOLOM[1] && z <= KOLOM[3];
                // This scans 51 x 63 columns over 149 layers, which is about 479,000 block reads
                // in one call.
                for (int y = 29; y <= 177; y++) {
                    m.set(x, y, z);
                    BlockState s = level.getBlockState(m);
                    FluidState f = s.getFluidState();
                    // Only plain water blocks are handled. Waterlogged blocks carry water but are
                    // not Blocks.WATER, so they stay.
                    if (f.isEmpty() || !s.is(Blocks.WATER)) continue;
                    // This reads as (kolom && y >= 31) || !source. Source blocks outside the
                    // column, or below y 31, are kept.
                    if (kolom && y >= 31 || !f.isSource()) {
                        // Flag 18 skips neighbour updates, so removing a water block does not
                        // notify the water next to it.
                        level.setBlock(m, Blocks.AIR.defaultBlockState(), 18);
                        water++;
                    }
                }
            }
        }
        String uit = "old portal: " + portaal + " blocks removed; old peak: " + top
                + " floating blocks of pad/bridge/ring/ledge removed, " + korst
                + " pad blocks on the peak got its own crust; " + water
                + " water blocks of the old waterfall removed";
        LOGGER.info("Guhwinter: {}", uit);
        return uit;
    }
}
