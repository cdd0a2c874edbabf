/*
 * Holds the Earth chapter's block classes as nested static classes and has no instances itself.
 * The table creates a PaiShoTafelBlockEntity, opens it for the clicking server player and ticks it
 * on the server only. The tea set creates a TheesetBlockEntity, which records its position per
 * level on load and drops it on removal. drink reads those records to puff steam from the nearest
 * set. The cabbage stall is a plain block.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * De blokken van Guhvatar Aarde: de Pai Sho-tafel, de theeset en de koolkraam.
 */
public final class H3Blokken {

    /** De Pai Sho-tafel: klikken opent het spel van de tafel ({@link PaiShoTafelBlockEntity}). */
    public static class Tafel extends Block implements EntityBlock {
        public Tafel(Properties properties) {
            super(properties);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new PaiShoTafelBlockEntity(pos, state);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Both checks are needed: the client just returns SUCCESS, and a position whose block
            // entity is missing or of another type is ignored.
            if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof PaiShoTafelBlockEntity tafel) {
                tafel.open(sp);
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // There is no ticker on the client and none for any other block entity type. This type
            // comparison is what makes the cast on the next line hold.
            if (level.isClientSide() || type != E2H3AardeFeature.PAI_SHO_TAFEL_BE.get()) return null;
            return (l, pos, s, be) -> ((PaiShoTafelBlockEntity) be).serverTick();
        }
    }

    /** De theeset: in een gekocht huisje komt er theebezoek op af (zie {@link H3Theebezoek}). */
    public static class Theeset extends Block implements EntityBlock {
        /** Hoe ver een theeset mag staan van wie er thee drinkt. */
        static final int BIJ = 4;

        public Theeset(Properties properties) {
            super(properties);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new TheesetBlockEntity(pos, state);
        }

        /** Er wordt thee gedronken bij {@code bij}: de dichtstbijzijnde theeset dampt. */
        public static void drink(ServerPlayer p, ServerLevel level, BlockPos bij) {
            // Squared distances are compared, so the limit is 16. Example: sets 3 and 2 blocks
            // away both qualify and the one at 2 wins, while a set 5 blocks away (25) is never
            // chosen. On a tie, the set found first is kept.
            BlockPos set = null;
            for (BlockPos q : TheesetBlockEntity.in(level)) {
                if (q.distSqr(bij) <= BIJ * BIJ && (set == null || q.distSqr(bij) < set.distSqr(bij))) set = q;
            }
            // With no set in reach nothing happens. Otherwise four cloud particles rise from 0.8
            // above the bottom centre of the chosen block.
            if (set != null) {
                level.sendParticles(ParticleTypes.CLOUD, set.getX() + 0.5, set.getY() + 0.8, set.getZ() + 0.5,
                        4, 0.1, 0.1, 0.1, 0.01);
            }
        }
    }

    /** Houdt per wereld bij waar de geladen theesets staan. */
    public static class TheesetBlockEntity extends BlockEntity {
        /**
         * The map is keyed weakly by level, so a level that is no longer referenced drops out. The
         * outer map is synchronized and each inner set is concurrent, because sets load and unload
         * while others read.
         */
        private static final Map<Level, Set<BlockPos>> SETS = Collections.synchronizedMap(new WeakHashMap<>());

        public TheesetBlockEntity(BlockPos pos, BlockState state) {
            super(E2H3AardeFeature.THEESET_BE.get(), pos, state);
        }

        /** De plekken van alle geladen theesets in deze wereld. */
        public static List<BlockPos> in(Level level) {
            Set<BlockPos> s = SETS.get(level);
            // Returns a copy, so callers can loop over it while sets are added or removed. A level
            // with no sets gives an empty list.
            return s == null ? List.of() : List.copyOf(s);
        }

        @Override
        public void onLoad() {
            super.onLoad();
            // The level's set is created on first use, and adding the same position twice keeps
            // one entry.
            if (level != null) SETS.computeIfAbsent(level, l -> ConcurrentHashMap.newKeySet()).add(worldPosition);
        }

        @Override
        public void setRemoved() {
            super.setRemoved();
            // A level that never got a set is skipped, so removal before any load does nothing.
            Set<BlockPos> s = level == null ? null : SETS.get(level);
            if (s != null) s.remove(worldPosition);
        }
    }

    /** De koolkraam van de koolkoopman. */
    public static class Koolkraam extends Block {
        public Koolkraam(Properties properties) {
            super(properties);
        }
    }

    private H3Blokken() {
    }
}
