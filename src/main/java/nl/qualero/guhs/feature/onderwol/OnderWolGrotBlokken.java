package nl.qualero.guhs.feature.onderwol;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.RootedDirtBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * De klinkende blokken van de Onderwol-grot.
 *
 * <p>Elke positie krijgt een vaste toon uit een pentatonische ladder; na een klink volgt
 * een zachtere echo van hetzelfde blok.
 */
public final class OnderWolGrotBlokken {

    /** Pentatonische ladder over twee octaven, in halve tonen. */
    private static final int[] TOONLADDER = {0, 2, 4, 7, 9, 12, 14, 16, 19, 21};
    /**
     * Shifts the ladder up so that notes run from 3 to 24. Note 24 already gives pitch 2.0, so the
     * top ladder step plus this offset should stay at or below 24.
     */
    private static final int GRONDTOON = 3;

    /** Ticks tussen de klink en zijn echo. */
    private static final int ECHO_TICKS = 5;
    /** De echo klinkt zachter dan de klink zelf. */
    private static final float ECHO_VOLUME = 0.3F;

    /**
     * floorMod keeps the index in 0..9 even when the coordinate sum is negative. Example: (-1, 0,
     * 0) sums to -1, which gives index 9, ladder step 21 and note 24. Blocks next to each other
     * along one axis differ by one in the sum, so they mostly sit one ladder step apart.
     */
    public static int noot(BlockPos pos) {
        return GRONDTOON + TOONLADDER[Math.floorMod(
                pos.getX() + pos.getY() + pos.getZ(), TOONLADDER.length)];
    }

    /** Halve toon → pitch; noot 12 klinkt op normale hoogte, 12 halve tonen per octaaf. */
    public static float toonhoogte(int noot) {
        // Example: note 3 gives 2^(-0.75), about 0.59, and note 24 gives 2.0.
        return (float) Math.pow(2.0, (noot - 12) / 12.0);
    }

    /**
     * Speelt het blok-geluid op de toon van de positie, stuurt een noot-particle mee en
     * plant de echo als die nog niet gepland staat.
     */
    static void klink(ServerLevel level, BlockPos pos, Block block, Holder<SoundEvent> geluid,
                             float volume, double x, double y, double z) {
        int noot = noot(pos);
        level.playSound(null, pos, geluid.value(), SoundSource.BLOCKS, volume, toonhoogte(noot));
        // With a count of 0, the first offset becomes the particle's own value. For note particles
        // that value picks the colour, here note/24, so between 0.125 and 1.0.
        level.sendParticles(ParticleTypes.NOTE, x, y, z, 0, noot / 24.0, 0.0, 0.0, 1.0);
        // Hits during the 5 ticks before a pending tick runs share that single echo.
        if (!level.getBlockTicks().hasScheduledTick(pos, block)) {
            level.scheduleTick(pos, block, ECHO_TICKS);
        }
    }

    /** De geplande echo, zachter dan de klink. */
    static void echo(ServerLevel level, BlockPos pos, Holder<SoundEvent> geluid, float volume) {
        // Example: the crystal's volume of 0.8 becomes 0.24, and the cluster's 0.9 becomes 0.27.
        level.playSound(null, pos, geluid.value(), SoundSource.BLOCKS, volume * ECHO_VOLUME,
                toonhoogte(noot(pos)));
    }

    private OnderWolGrotBlokken() {}

    // --- Belletjeskristal -----------------------------------------------------------

    /**
     * Belletjeskristal — klinkt als een bel wanneer erop gelopen, gesprongen, geslagen of
     * geschoten wordt.
     */
    public static class Belletjeskristal extends Block {
        public static final MapCodec<Belletjeskristal> CODEC = simpleCodec(Belletjeskristal::new);

        @Override protected MapCodec<? extends Belletjeskristal> codec() { return CODEC; }

        private static final float VOLUME = 0.8F;

        /**
         * Laatste blok en tijdstip per entity: hetzelfde blok klinkt pas opnieuw na
         * {@code OPNIEUW_NA} ticks, en alleen als de entity beweegt.
         */
        private static final Map<Entity, long[]> LAATST = new WeakHashMap<>();
        private static final int OPNIEUW_NA = 20;

        public Belletjeskristal(BlockBehaviour.Properties props) {
            super(props);
        }

        private void klink(ServerLevel level, BlockPos pos) {
            OnderWolGrotBlokken.klink(level, pos, this, SoundEvents.NOTE_BLOCK_BELL, VOLUME,
                    pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5);
        }

        /** Lopen; springen en vallen gaan via {@code fallOn}. */
        @Override
        public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
            // A sneaking entity never rings the crystal by walking on it.
            if (level instanceof ServerLevel server && !entity.isSteppingCarefully()) {
                // Weak keys let entities that are gone drop out of the map. Each entry holds the
                // packed position and the game time.
                long[] laatst = LAATST.get(entity);
                long nu = server.getGameTime();
                // A different block rings at once. The same block rings again only after more than
                // 20 ticks and while the entity moves, meaning a squared horizontal speed above
                // 0.001, about 0.03 blocks per tick. An entity standing still stays silent.
                if (laatst == null || laatst[0] != pos.asLong()
                        || (nu - laatst[1] > OPNIEUW_NA && entity.getDeltaMovement().horizontalDistanceSqr() > 0.001)) {
                    LAATST.put(entity, new long[]{pos.asLong(), nu});
                    klink(server, pos);
                }
            }
            super.stepOn(level, pos, state, entity);
        }

        /** Een val van meer dan een half blok klinkt altijd. */
        @Override
        public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity,
                           double fallDistance) {
            if (level instanceof ServerLevel server && fallDistance > 0.5) {
                // Recording the landing keeps the stepOn that follows on this block from ringing a
                // second time.
                LAATST.put(entity, new long[]{pos.asLong(), server.getGameTime()});
                klink(server, pos);
            }
            super.fallOn(level, state, pos, entity, fallDistance);
        }

        @Override
        protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
            if (level instanceof ServerLevel server) klink(server, pos);
        }

        @Override
        protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit,
                                       Projectile projectile) {
            if (level instanceof ServerLevel server) klink(server, hit.getBlockPos());
        }

        /** Nagalm, gepland door {@code klink}. */
        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            echo(level, pos, SoundEvents.NOTE_BLOCK_BELL, VOLUME);
        }
    }

    // --- Belletjestrosje ------------------------------------------------------------

    /**
     * Belletjestrosje — klinkt als een klokkenspel bij gebruiken, slaan of een projectiel.
     */
    public static class Belletjestrosje extends AmethystClusterBlock {
        private static final float VOLUME = 0.9F;

        public Belletjestrosje(float hoogte, float breedte, BlockBehaviour.Properties props) {
            super(hoogte, breedte, props);
        }

        private void klink(ServerLevel level, BlockPos pos, BlockState state) {
            // Particle iets naar de kant waar het trosje naar wijst.
            Direction f = state.getValue(FACING);
            OnderWolGrotBlokken.klink(level, pos, this, SoundEvents.NOTE_BLOCK_CHIME, VOLUME,
                    pos.getX() + 0.5 + f.getStepX() * 0.3,
                    pos.getY() + 0.5 + f.getStepY() * 0.3,
                    pos.getZ() + 0.5 + f.getStepZ() * 0.3);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel server) klink(server, pos, state);
            // Returns SUCCESS on the client as well, which consumes the click there, although only
            // the server plays the sound.
            return InteractionResult.SUCCESS;
        }

        @Override
        protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
            if (level instanceof ServerLevel server) klink(server, pos, state);
        }

        @Override
        protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit,
                                       Projectile projectile) {
            if (level instanceof ServerLevel server) klink(server, hit.getBlockPos(), state);
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            echo(level, pos, SoundEvents.NOTE_BLOCK_CHIME, VOLUME);
        }
    }

    // --- Knuffelwortel --------------------------------------------------------------

    /**
     * Knuffelwortelaarde: bemesten laat knuffelwortels onder het blok hangen.
     */
    public static class Knuffelwortelaarde extends RootedDirtBlock {
        public Knuffelwortelaarde(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos,
                                    BlockState state) {
            // Replaces the block below with the default state of knuffelwortels. When this may run
            // is left to the inherited RootedDirtBlock checks.
            level.setBlockAndUpdate(pos.below(), OnderWolGrot.KNUFFELWORTELS.get().defaultBlockState());
        }
    }
}
