// Stand-in for Minecraft's WorldCarver: only the members that the mod calls.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import org.apache.commons.lang3.mutable.MutableBoolean;

/** Cuts caves into terrain while it is generated; the stand-in generates no terrain, so it carves nothing itself. */
public class WorldCarver<C> {
    protected static final BlockState AIR = Blocks.AIR.defaultBlockState();
    protected static final BlockState CAVE_AIR = Blocks.CAVE_AIR.defaultBlockState();

    private final Codec<C> codec;

    public WorldCarver(Codec<C> codec) {
        this.codec = codec;
    }

    public Codec<C> codec() { return codec; }

    /** Carves one block; gives whether it did. */
    protected boolean carveBlock(CarvingContext context, C config, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter,
            CarvingMask mask, BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos helperPos, Aquifer aquifer, MutableBoolean hasGrass) {
        return false;
    }

    /** Whether the carver may cut this block away: any solid block without fluid. */
    protected boolean canReplaceBlock(C config, BlockState state) {
        // Ignores config, while the game accepts only the blocks that the configuration names as
        // replaceable.
        return !state.isAir() && state.getFluidState().isEmpty();
    }
}
