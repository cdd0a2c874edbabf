/*
 * Four story blocks are nested classes under a holder that cannot be instantiated. The computer
 * block only carries a face state with four values. The grill is a small state machine: bak checks
 * and takes the ingredients, sets BAKT and schedules a tick, and tick clears BAKT and drops a
 * burger. The BAKT flag is what blocks a second batch. The order table hands server-side clicks to
 * Besteltafel.bel, and the bubble blower offers a static method that spawns pop particles above a
 * given position.
 */
package nl.qualero.guhs.feature.einde2.sponsguh;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.einde2.Einde2Haken;
import nl.qualero.guhs.registry.ModItems;

/**
 * De blokken van de Sponsguh-verhalen: Karen, de Krokante Grill, de Besteltafel en de
 * bellenblazer.
 */
public final class SponsguhBlokken {

    /** Karen, de computer: vier gezichten (zie {@link Karen}). */
    public static class KarenBlock extends Block {
        /**
         * The face index runs from 0 to 3 inclusive; a state with any other value cannot be made.
         */
        public static final IntegerProperty GEZICHT = IntegerProperty.create("gezicht", 0, 3);

        public KarenBlock(Properties properties) {
            super(properties);
            // Placed blocks start on face 0; nothing in this class changes the face.
            registerDefaultState(stateDefinition.any().setValue(GEZICHT, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(GEZICHT);
        }
    }

    /**
     * De Krokante Grill: wie het recept kent, legt er een kaasknabbel en een brood op; na
     * {@link #BAKTIJD} tikken springt er een Knabbelburger uit. Eén tegelijk.
     */
    public static class GrillBlock extends Block {
        /**
         * True while a burger is cooking. It is the only lock against a second batch, because bak
         * refuses while it is set.
         */
        public static final BooleanProperty BAKT = BooleanProperty.create("bakt");
        /** Vijf seconden. */
        public static final int BAKTIJD = 100;

        public GrillBlock(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(BAKT, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BAKT);
        }

        /**
         * Begint te bakken: alleen als de grill vrij is, de speler het recept kent en een
         * kaasknabbel en een brood heeft. Die gaan er meteen af. Geeft terug of hij begon.
         */
        public static boolean bak(BlockState state, Level level, BlockPos pos, Player speler) {
            // Runs on the server only. The state must carry BAKT, because a caller may pass any
            // block's state, and must not be baking already. Otherwise nothing is taken from the
            // player.
            if (level.isClientSide() || !state.hasProperty(BAKT) || state.getValue(BAKT)) return false;
            // The recipe check is a player predicate from Einde2Haken; without the recipe, nothing
            // is consumed.
            if (!Einde2Haken.KNABBELBURGER_RECEPT.test(speler)) return false;
            var inv = speler.getInventory();
            // Both ingredients are counted before either is removed, so a player with bread but no
            // cheese snacks loses nothing.
            if (inv.countItem(ModItems.KAAS_KNABBELS.get()) < 1 || inv.countItem(Items.BREAD) < 1) return false;
            // Removes at most one matching item; the count check above ensures exactly one goes.
            inv.clearOrCountMatchingItems(s -> s.is(ModItems.KAAS_KNABBELS.get()), 1, null);
            inv.clearOrCountMatchingItems(s -> s.is(Items.BREAD), 1, null);
            // UPDATE_ALL notifies neighbours and sends the new state to clients.
            level.setBlock(pos, state.setValue(BAKT, true), Block.UPDATE_ALL);
            // After BAKTIJD ticks, which is 5 seconds at 20 ticks per second, tick below finishes
            // the batch.
            level.scheduleTick(pos, state.getBlock(), BAKTIJD);
            return true;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // The result of bak is ignored, so SUCCESS is returned even when nothing started, on
            // both client and server.
            bak(state, level, pos, player);
            return InteractionResult.SUCCESS;
        }

        /** Klaar: de burger springt eruit en de grill is weer vrij. */
        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // A tick that lands on a grill that is not baking ends here and does not drop a free
            // burger.
            if (!state.getValue(BAKT)) return;
            // The grill is freed before the burger spawns, so the next bak can start right away.
            level.setBlock(pos, state.setValue(BAKT, false), Block.UPDATE_ALL);
            // Spawns centred above the block, 1.1 up from its base. For example, a grill at (10,
            // 64, -3) drops the burger at (10.5, 65.1, -2.5).
            ItemEntity burger = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    new ItemStack(E2SponsguhFeature.KNABBELBURGER.get()));
            // The standard pickup delay means the burger is not picked up the instant it appears.
            burger.setDefaultPickUpDelay();
            level.addFreshEntity(burger);
        }
    }

    /** De Besteltafel: klikken belt (zie {@link Besteltafel#bel}). */
    public static class BesteltafelBlock extends Block {
        public BesteltafelBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Rings only with a server level and a server player; the client side does nothing but
            // still returns SUCCESS.
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                Besteltafel.bel(server, pos, sp);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** De bellenblazer: blaast bellen voor het bellenspel van de Sponsguhs. */
    public static class BellenblaasBlock extends Block {
        public BellenblaasBlock(Properties properties) {
            super(properties);
        }

        /** Blaast {@code n} bellen boven de blazer. */
        public static void blaas(ServerLevel level, BlockPos blazer, int n) {
            // Emits n particles centred half a block in and 1.2 up. The offsets 0.6, 0.4 and 0.6
            // are the spread per axis, and 0.02 is the speed.
            level.sendParticles(ParticleTypes.BUBBLE_POP, blazer.getX() + 0.5, blazer.getY() + 1.2, blazer.getZ() + 0.5,
                    n, 0.6, 0.4, 0.6, 0.02);
        }
    }

    /**
     * Not instantiable; the class is only a namespace for the nested block classes.
     */
    private SponsguhBlokken() {
    }
}
