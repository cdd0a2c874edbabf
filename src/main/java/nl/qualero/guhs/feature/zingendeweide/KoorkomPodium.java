package nl.qualero.guhs.feature.zingendeweide;

import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.dirigent.Concert;

/**
 * Koorkompodium.
 *
 * <p>Gedrag: begint het te schemeren en zijn er wilde BLUB-wezens in de buurt, dan gaan ze
 * zingen — eens per Minecraft-dag. Er wordt gezongen zodra er drie zangers bij het podium
 * zijn, of na dertig seconden wachten.
 */
public class KoorkomPodium extends BaseEntityBlock {

    public static final MapCodec<KoorkomPodium> CODEC = simpleCodec(KoorkomPodium::new);

    // Schemer-venster in ticks binnen de dag.
    public static final int SCHEMER_VAN = 11800;
    public static final int SCHEMER_TOT = 13600;

    // Duur van het lied: 24 seconden.
    public static final int LIED_TICKS = 480;

    public KoorkomPodium(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker exists only on the server, which the cast to ServerLevel in the lambda relies
        // on.
        return level.isClientSide() ? null : createTickerHelper(type,
                ZingendeWeideFeature.KOORKOM_BE.get(),
                (l, p, s, be) -> be.tick((ServerLevel) l, p));
    }

    /**
     * Of het op dit moment schemert.
     */
    public static boolean schemer(Level level) {
        // floorMod keeps the time in 0..23999 even for negative clocks; the inclusive window
        // covers 1800 ticks, 90 seconds.
        long t = Math.floorMod(level.getDefaultClockTime(), 24000L);
        return t >= SCHEMER_VAN && t <= SCHEMER_TOT;
    }

    /**
     * Block entity that holds the daily song state and its one-second decision loop.
     */
    public static class Entity extends BlockEntity {

        /**
         * Minecraft-dag waarop er voor het laatst gezongen is.
         */
        long gezongen = Long.MIN_VALUE;

        /**
         * Ticks die het lied nog te gaan heeft (0 = zwijgt).
         */
        int lied = 0;

        /**
         * Aantal controles (elke seconde) dat al op drie zangers is gewacht.
         */
        int wachten = 0;

        public Entity(BlockPos pos, BlockState state) {
            super(ZingendeWeideFeature.KOORKOM_BE.get(), pos, state);
        }

        void tick(ServerLevel level, BlockPos pos) {
            // While a song plays, only the countdown and notes run and no new song can start;
            // notes fall on 470, 460 … 0.
            if (lied > 0) {
                lied--;
                if (lied % 10 == 0) { // elke halve seconde een nootje boven de zangers
                    for (BlubGuhEntity b : zangers(level, pos, 9.0)) {
                        level.sendParticles(ParticleTypes.NOTE, b.getX(),
                                b.getY() + b.getBbHeight() + 0.4, b.getZ(), 1, 0, 0, 0, 0);
                    }
                }
                return;
            }
            // Tied to game time, so all podiums decide on the same ticks.
            if (level.getGameTime() % 20 != 0 || Concert.bezig(level, pos)) {
                return; // elke seconde nadenken is genoeg
            }
            long dag = Math.floorDiv(level.getDefaultClockTime(), 24000L);
            // Outside dusk or after today's song, the wait resets, so the 30-second limit starts
            // fresh next dusk.
            if (!schemer(level) || dag == gezongen) {
                wachten = 0;
                return;
            }
            // Wilde BLUB-wezens die te ver van het podium staan, lopen ernaartoe.
            List<BlubGuhEntity> wild = level.getEntitiesOfClass(BlubGuhEntity.class,
                    new AABB(pos).inflate(40.0), b -> !b.isTame() && !b.isPassenger());
            // Without wild candidates wachten does not grow, so only seconds with candidates count
            // toward the limit.
            if (wild.isEmpty()) {
                return;
            }
            for (BlubGuhEntity b : wild) {
                // 25.0 is 5 blocks squared; the target lies within 3 blocks of the block centre on
                // each axis.
                if (b.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5) > 25.0) {
                    b.getNavigation().moveTo(pos.getX() + 0.5 + (b.getRandom().nextDouble() - 0.5) * 6.0,
                            pos.getY() + 1, pos.getZ() + 0.5 + (b.getRandom().nextDouble() - 0.5) * 6.0, 1.0);
                }
            }
            wachten++;
            // Either three untamed singers within 7 blocks, or 30 counted checks at one per
            // second.
            if (zangers(level, pos, 7.0).size() >= 3 || wachten >= 30) {
                zing(level, pos, dag);
            }
        }

        public void zing(ServerLevel level, BlockPos pos, long dag) {
            // The day is set first, so no second song starts on the same day.
            gezongen = dag;
            lied = LIED_TICKS;
            wachten = 0;
            level.playSound(null, pos, BlubGeluid.LIEDJE.get(), SoundSource.NEUTRAL, 1.4f, 1.0f);
            // Eén melding per speler in de buurt, niet per zanger.
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(20.0))) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.weide.koor"));
            }
            // Marks the block entity changed so the new day gets saved.
            setChanged();
        }

        static List<BlubGuhEntity> zangers(ServerLevel level, BlockPos pos, double straal) {
            return level.getEntitiesOfClass(BlubGuhEntity.class, new AABB(pos).inflate(straal),
                    b -> !b.isTame());
        }

        @Override
        protected void saveAdditional(ValueOutput output) {
            super.saveAdditional(output);
            // Only the day is saved; lied and wachten return to 0 on load, so a song cut off by a
            // reload still counts for that day.
            output.putLong("gezongen", gezongen);
        }

        @Override
        protected void loadAdditional(ValueInput input) {
            super.loadAdditional(input);
            // A missing value falls back to Long.MIN_VALUE, which never equals a real day.
            gezongen = input.getLongOr("gezongen", Long.MIN_VALUE);
        }
    }
}
