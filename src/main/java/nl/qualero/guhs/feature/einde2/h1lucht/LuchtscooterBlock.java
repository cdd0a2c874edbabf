/*
 * Gives a small block that puffs clouds and plays a breeze sound when clicked, and drifts a cloud
 * around itself on the client now and then. The block is found in the world through its POI type:
 * scooters() asks the PoiManager for all such POIs in range. The Speeltje SOORT uses that stream
 * to offer a Guh the nearest scooter as a Rit task and to count scooters. A Rit first walks the
 * mob to the block, then circles it for DUUR ticks with jumps and wind bursts, and ends with
 * hearts.
 */
package nl.qualero.guhs.feature.einde2.h1lucht;

import com.mojang.serialization.MapCodec;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.BandFeature;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.huisje.Speeltje;
import nl.qualero.guhs.feature.speelgoed.SpeelTaak;

/**
 * De <strong>luchtscooter</strong>: een blokje dat bij gebruik een windstoot met
 * wolkjes geeft. Als <strong>Speeltje</strong> lopen Guhs ernaartoe en rijden er
 * rondjes omheen, met af en toe een sprongetje.
 *
 * <p>Het blok is een <strong>POI</strong>, zodat het ritje 'm in de wereld kan vinden.
 */
public class LuchtscooterBlock extends Block {

    /**
     * Rebuilds the block from its properties through the constructor; codec() hands this back.
     */
    public static final MapCodec<LuchtscooterBlock> CODEC = simpleCodec(LuchtscooterBlock::new);

    /** Een voetje met een kastje erop. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(3, 0, 3, 13, 2, 13),
            Block.box(4, 2, 4, 12, 13, 12));

    /**
     * Also serves as the Speeltje id in SOORT.
     */
    public static final String ID = "einde2_h1_lucht_luchtscooter";

    public LuchtscooterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel server) {
            // een windstoot bij aanklikken
            zoef(server, pos, 16);
        }
        // SUCCESS is returned on both sides, but the burst of 16 clouds and the sound happen only
        // on the server.
        return InteractionResult.SUCCESS;
    }

    /** Wolkjes en windgeluid bij de scooter. */
    public static void zoef(ServerLevel level, BlockPos pos, int aantal) {
        level.sendParticles(ParticleTypes.CLOUD,
                pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5,
                aantal, 0.5, 0.2, 0.5, 0.04);
        // Pitch varies randomly between 1.4 and 1.7 on each call.
        level.playSound(null, pos, SoundEvents.BREEZE_IDLE_GROUND, SoundSource.BLOCKS,
                0.5F, 1.4F + level.getRandom().nextFloat() * 0.3F);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // af en toe een wolkje dat om het blok draait
        if (random.nextInt(6) == 0) {
            double hoek = random.nextDouble() * Math.PI * 2;
            // The velocity (-sin, cos) is perpendicular to the radius, so the cloud, placed 0.4
            // from the center, drifts along the circle. It spawns on about one animate tick in
            // six.
            level.addParticle(ParticleTypes.CLOUD,
                    pos.getX() + 0.5 + Math.cos(hoek) * 0.4, pos.getY() + 0.55,
                    pos.getZ() + 0.5 + Math.sin(hoek) * 0.4,
                    -Math.sin(hoek) * 0.05, 0.01, Math.cos(hoek) * 0.05);
        }
    }

    /**
     * Een ritje: de Guh loopt naar de scooter en rijdt er dan rondjes omheen,
     * met af en toe een sprongetje en een windstoot.
     */
    public static class Rit extends SpeelTaak {
        /** Aantal ticks rondjes rijden (11 sec). */
        public static final int DUUR = 220;

        /**
         * Stored as an immutable copy so that a mutable position passed in cannot move the target
         * later.
         */
        private final BlockPos scooter;
        /**
         * Stays false until loopNaar reports arrival; after that every tick is spent circling.
         */
        private boolean daar;
        private int rit;

        public Rit(Mob mob, ServerLevel level, BlockPos scooter) {
            super(mob, level);
            this.scooter = scooter.immutable();
        }

        @Override
        public int maxTicks() {
            // 520 ticks: the 220 ticks of riding plus 300 for getting there.
            return DUUR + 300;
        }

        @Override
        protected boolean speel() {
            // The ride ends at once if the block was broken or replaced.
            if (!level.getBlockState(scooter).is(E2H1LuchtFeature.LUCHTSCOOTER.get())) return false;
            if (!daar) {
                if (vast()) return false;
                // The ride starts on the tick after this returns true.
                daar = loopNaar(Vec3.atBottomCenterOf(scooter), 1.15, 2.0);
                return true;
            }
            // Pre-increment means ticks 1 to 220 ride and tick 221 ends with hearts.
            if (++rit > DUUR) {
                // klaar: hartjes
                level.sendParticles(BandFeature.HARTJE.get(),
                        mob.getX(), mob.getY() + mob.getBbHeight() + 0.3, mob.getZ(), 3, 0.3, 0.15, 0.3, 0);
                return false;
            }
            // rondjes om de scooter, steeds dezelfde kant op
            double hoek = rit * 0.12;
            Vec3 m = Vec3.atBottomCenterOf(scooter);
            // The angle grows 0.12 rad per tick, so one lap takes about 52 ticks. At rit 13 the
            // angle is 1.56 rad, and the target lies almost straight along +z, 1.8 blocks from the
            // center.
            Vec3 doel = m.add(Math.cos(hoek) * 1.8, 0, Math.sin(hoek) * 1.8);
            mob.getNavigation().moveTo(doel.x, doel.y, doel.z, 1.6);
            // The mob keeps facing half a block above the center while it circles.
            mob.getLookControl().setLookAt(m.x, m.y + 0.5, m.z);
            if (rit % 4 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, mob.getX(), mob.getY() + 0.1, mob.getZ(),
                        1, 0.1, 0.02, 0.1, 0);
            }
            // Fires at ride ticks 25, 75, 125 and 175, but only if the mob is on the ground then,
            // so each ride has at most four jumps.
            if (mob.onGround() && rit % 50 == 25) {
                mob.getJumpControl().jump();
                zoef(level, scooter, 6);
            }
            return true;
        }
    }

    /** De Speeltje-soort van de luchtscooter. */
    public static final Speeltje SOORT = new Speeltje() {
        @Override
        public String id() {
            return ID;
        }

        @Override
        public @Nullable KlusTaak zoek(ServerLevel level, Mob speler, BlockPos rond, int bereik) {
            // alleen Guhs rijden; de dichtste scooter wint
            if (!(speler instanceof GuhEntity)) return null;
            // Picks by squared distance to the mob's block position. An empty stream gives null,
            // so no task is offered.
            return scooters(level, rond, bereik)
                    .min(Comparator.comparingDouble(p -> p.distSqr(speler.blockPosition())))
                    .<KlusTaak>map(p -> new Rit(speler, level, p))
                    .orElse(null);
        }

        @Override
        public List<Speeltje.Telling> tel(ServerLevel level, BlockPos rond, int bereik,
                                          Predicate<BlockPos> binnen) {
            // The binnen filter is applied before counting, and the long count is cast to int.
            return List.of(new Speeltje.Telling("luchtscooter",
                    new ItemStack(E2H1LuchtFeature.LUCHTSCOOTER.get()),
                    (int) scooters(level, rond, bereik).filter(binnen).count()));
        }
    };

    /** Alle luchtscooters in bereik, via hun POI. */
    public static Stream<BlockPos> scooters(ServerLevel level, BlockPos rond, int bereik) {
        // Occupancy.ANY returns both claimed and free POIs, so every scooter in range is included.
        return level.getPoiManager()
                .getInRange(h -> h.is(E2H1LuchtFeature.LUCHTSCOOTER_POI.getKey()),
                        rond, bereik, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos);
    }
}
