/*
 * Marks which of the nine tiles of a 3-by-3 machine floor a part block is, as the STUK block state
 * property. The enum maps a sideways offset and a depth offset to a tile by its position in the
 * enum. stand shifts the depth so that the middle tile lies one block behind the core. The
 * property is registered alongside the properties of MachineDeelBlock.
 */
package nl.qualero.guhs.feature.techmachine;

import java.util.Locale;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import nl.qualero.guhs.feature.vadskracht.MachineDeelBlock;

/**
 * Een deel van een machine met een vloer van 3 bij 3: het onthoudt welk van de negen stukken het
 * is ({@link #STUK}), zodat het er goed uitziet.
 */
public class PlantagebakDeelBlock extends MachineDeelBlock {
    public static final MapCodec<PlantagebakDeelBlock> CODEC = simpleCodec(PlantagebakDeelBlock::new);

    /** Welk stuk van de 3 bij 3: dwars links/midden/rechts, diep voor/midden/achter. */
    public enum Stuk implements StringRepresentable {
        /**
         * The order matters: van indexes values() as row times 3 plus column, with the front row
         * first and left first.
         */
        LINKS_VOOR, VOOR, RECHTS_VOOR,
        LINKS, MIDDEN, RECHTS,
        LINKS_ACHTER, ACHTER, RECHTS_ACHTER;

        /** Het stuk bij dwars {@code dx} en diep {@code dz}, elk -1, 0 of 1 (afgekapt). */
        public static Stuk van(int dx, int dz) {
            // Offsets are clamped, so an out-of-range value such as dx 5 is treated as 1.
            int x = Math.max(-1, Math.min(1, dx));
            int z = Math.max(-1, Math.min(1, dz));
            // For example, dx 1 and dz -1 give index 0*3+2, which is RECHTS_VOOR; dx -1 and dz 1
            // give index 6, which is LINKS_ACHTER.
            return values()[(z + 1) * 3 + (x + 1)];
        }

        @Override
        public String getSerializedName() {
            // The lower-case name, such as links_voor, is the property value used in the block
            // state.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Stuk> STUK = EnumProperty.create("stuk", Stuk.class);

    public PlantagebakDeelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is the middle tile; setValue works here because createBlockStateDefinition
        // has already added STUK.
        registerDefaultState(defaultBlockState().setValue(STUK, Stuk.MIDDEN));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties are kept, and STUK is added on top of them.
        super.createBlockStateDefinition(builder);
        builder.add(STUK);
    }

    /** Het middelste stuk ligt één blok achter de kern. */
    @Override
    public BlockState stand(BlockPos kern, BlockPos pos, int dwars, int hoog, int diep) {
        // Depth is reduced by one, so diep 1 becomes the MIDDEN row and the row at the core's
        // depth becomes the VOOR row; for example, dwars -1 with diep 2 gives LINKS_ACHTER.
        return super.stand(kern, pos, dwars, hoog, diep).setValue(STUK, Stuk.van(dwars, diep - 1));
    }
}
