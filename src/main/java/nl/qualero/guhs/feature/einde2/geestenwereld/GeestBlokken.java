/*
 * Groups the spirit world's blocks; most are plain, and three carry behaviour. The leaf has a
 * thin, flat shape. The memorial stone works only on the server inside the spirit world. It looks
 * up the named place at its position and, if that place's id starts with lore_, sends the matching
 * translated text to the player. The puzzle tile turns a quarter per click and then asks the
 * puzzle to check the whole lotus.
 */
package nl.qualero.guhs.feature.einde2.geestenwereld;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * De blokken van de geestenwereld met eigen gedrag.
 */
public final class GeestBlokken {

    /** Nevelwater: doorloopbare, gloeiende nevel. */
    public static class Nevelwater extends Block {
        public Nevelwater(Properties properties) {
            super(properties);
        }
    }

    /** Een lotusblad: plat op het water, zoals een waterlelie. */
    public static class Lotusblad extends Block {
        /**
         * One and a half pixels high and one pixel in from each side.
         */
        private static final VoxelShape VORM = Block.box(1.0, 0.0, 1.0, 15.0, 1.5, 15.0);

        public Lotusblad(Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }
    }

    /** Een geestenmasker aan de muur. */
    public static class Geestenmasker extends Block {
        public Geestenmasker(Properties properties) {
            super(properties);
        }
    }

    /** Een meditatiesteen; wat hij doet, hangt aan {@link Geestenwereld#MEDITATIESTEEN}. */
    public static class Meditatiesteen extends Block {
        public Meditatiesteen(Properties properties) {
            super(properties);
        }
    }

    /** Een gedenksteen: klikken toont de tekst van zijn plek ({@code lore_<id>} op het blad). */
    public static class Gedenksteen extends Block {
        private static final String LORE = "lore_";

        public Gedenksteen(Properties properties) {
            super(properties);
        }

        /** Het id van de gedenksteen op deze wereld-plek, of null als daar geen staat. */
        @Nullable
        public static String lore(BlockPos at) {
            var plek = Geestenwereld.plekOp(at);
            // Returns null both when no place is at the position and when its id lacks the prefix;
            // otherwise returns the id without the prefix, so an id lore_x yields x.
            return plek != null && plek.id().startsWith(LORE) ? plek.id().substring(LORE.length()) : null;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // The text is sent only on the server and only inside the spirit world; on the client
            // nothing happens.
            if (player instanceof ServerPlayer sp && Geestenwereld.in(level, pos)) {
                String id = lore(pos);
                if (id != null) {
                    // The key is the fixed prefix plus the trimmed id, so each memorial needs its
                    // own translation entry.
                    sp.sendSystemMessage(Component.translatable("gui.guhs.einde2_geestenwereld.lore." + id)
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            // SUCCESS is returned on both sides, even when no text is sent, so every click on the
            // stone is handled by the block.
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Een tegel van de lotuspuzzel: klikken draait hem een kwart verder ({@link #DRAAI} 0 tot 3);
     * daarna kijkt {@link Lotuspuzzel} of de lotus heel is.
     */
    public static class Lotuspuzzeltegel extends Block {
        public static final IntegerProperty DRAAI = IntegerProperty.create("draai", 0, 3);

        public Lotuspuzzeltegel(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(DRAAI, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(DRAAI);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel server) {
                // A quarter turn that wraps around: 0, 1, 2, 3 and back to 0. It is written with
                // UPDATE_ALL so clients see the new state.
                server.setBlock(pos, state.setValue(DRAAI, (state.getValue(DRAAI) + 1) % 4), Block.UPDATE_ALL);
                // Runs after the write, so the check sees the tile's new turn.
                if (player instanceof ServerPlayer sp) Lotuspuzzel.na(sp, server);
            }
            // On the client the state is left for the server's update to change; returning SUCCESS
            // there stops the click from being passed on.
            return InteractionResult.SUCCESS;
        }
    }

    private GeestBlokken() {
    }
}
