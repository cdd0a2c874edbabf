/*
 * A decorative bath block that stores one of three kinds in its block state and, when a
 * server-side player right-clicks it with an empty hand, passes that player, the kind and the
 * block's position to Badje.pak. New blocks default to BADEEND, and the block uses a fixed shape
 * smaller than a full cube.
 */
package nl.qualero.guhs.feature.droombadje;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Het badspulletje in de kamer. Wie het aanklikt pakt het op ({@link Badje#pak}).
 * De soort zit per blok in de blokstaat ({@link #SOORT}).
 */
public class BadspulletjeBlock extends Block {

    public enum Soort implements StringRepresentable {
        BADEEND, ZEEPJE, SCHUIM;

        /**
         * The lowercase enum name, e.g. ZEEPJE gives "zeepje"; it also serves as the serialized
         * value of the blockstate property.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String getSerializedName() {
            return id();
        }

        /**
         * Linear search over the three values, so it returns null for an unknown or null id rather
         * than throwing.
         */
        public static Soort van(String id) {
            for (Soort s : values()) if (s.id().equals(id)) return s;
            return null;
        }
    }

    public static final EnumProperty<Soort> SOORT = EnumProperty.create("soort", Soort.class);

    /**
     * Coordinates are in sixteenths of a block: a column ten pixels wide on x and z, centred, and
     * thirteen pixels high from the floor.
     */
    private static final VoxelShape VORM = Block.box(3, 0, 3, 13, 13, 13);

    public BadspulletjeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SOORT, Soort.BADEEND));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SOORT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the player is not a ServerPlayer, so Badje.pak runs only on the server.
        if (player instanceof ServerPlayer sp) {
            Badje.pak(sp, state.getValue(SOORT), pos);
        }
        // SUCCESS is returned on both sides, so the click is consumed even where nothing was
        // handed over.
        return InteractionResult.SUCCESS;
    }
}
