/*
 * Stamps a structure template into a box of a server level. Sessie calls laad, leeg, ruim and
 * plaats in that order: it loads the chunks, sets blocks to air, discards non-player entities,
 * then places the template at the box's minimum corner. maat and doos give the template size and
 * the matching world box.
 */
package nl.qualero.guhs.feature.guhpixel;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/**
 * Het stempelen van een bouwwerk uit een structuursjabloon in een doos van de wereld: laden,
 * leegmaken, opruimen en plaatsen.
 */
public final class Stempel {

    private Stempel() {}

    /** De maat van het sjabloon, of null als het er niet is. */
    @Nullable
    public static Vec3i maat(ServerLevel level, Identifier template) {
        return level.getStructureManager().get(template).map(StructureTemplate::getSize).orElse(null);
    }

    /** De doos die bij {@code min} begint en {@code maat} groot is. */
    public static AABB doos(BlockPos min, Vec3i maat) {
        // The box reaches min plus size on each axis: min (0,100,0) with size (16,10,16) runs x
        // from 0 to 16, covering blocks 0 to 15.
        return new AABB(min.getX(), min.getY(), min.getZ(),
                min.getX() + maat.getX(), min.getY() + maat.getY(), min.getZ() + maat.getZ());
    }

    /** Laadt alle chunks van de doos. */
    public static void laad(ServerLevel level, BlockPos min, Vec3i maat) {
        // Chunk coordinates are block coordinates shifted right by 4; blocks 0 to 31 on an axis
        // cover chunks 0 and 1, because the last block is min plus size minus 1.
        for (int cx = min.getX() >> 4; cx <= (min.getX() + maat.getX() - 1) >> 4; cx++) {
            for (int cz = min.getZ() >> 4; cz <= (min.getZ() + maat.getZ() - 1) >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }
    }

    /** Maakt de doos leeg: overal lucht. */
    public static void leeg(ServerLevel level, BlockPos min, Vec3i maat) {
        // The far corner is inclusive, hence minus 1 on each axis.
        BlockPos max = min.offset(maat.getX() - 1, maat.getY() - 1, maat.getZ() - 1);
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            // Only blocks that are not already air are set, with the client-update flag alone, so
            // neighbours get no block updates.
            if (!level.getBlockState(p).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Haalt alles wat geen speler is uit de doos. */
    public static void ruim(ServerLevel level, AABB doos) {
        // Players stay in the box; every other entity, such as dropped items or mobs, is
        // discarded.
        for (Entity e : level.getEntities((Entity) null, doos, e -> !(e instanceof Player))) {
            e.discard();
        }
    }

    /** Zet het sjabloon neer met zijn hoek op {@code min}; geeft false als het sjabloon er niet is. */
    public static boolean plaats(ServerLevel level, Identifier template, BlockPos min) {
        StructureTemplate t = level.getStructureManager().get(template).orElse(null);
        if (t == null) return false;
        // Placed with default settings, so with no rotation or mirroring, using the level's random
        // source.
        t.placeInWorld(level, min, min, new StructurePlaceSettings(), level.getRandom(), Block.UPDATE_CLIENTS);
        return true;
    }
}
