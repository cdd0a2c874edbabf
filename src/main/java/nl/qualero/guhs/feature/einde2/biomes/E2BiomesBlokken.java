/*
 * Defines the blocks of the biome islands, each a subclass of a vanilla block type that overrides
 * shapes, placement, survival, particles or fall handling. Placement and survival link the blocks
 * to each other: `grond` plus kruimelzand decide where a `Plantje` may stand, and kruimelzand also
 * holds up a `Kruimelzandlaag`. Collision shapes of `Kruimelzand` and `Kruimelwolk` depend on the
 * entity asking, through `Biomeguhs.zaktNiet` and `Wolken.draagt`. `Kruimelwolk` additionally
 * slows entities inside it every tick, while `DichteWolk` only drops the landing damage.
 */
package nl.qualero.guhs.feature.einde2.biomes;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ColorRGBA;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.biomeguhs.Biomeguhs;

/**
 * De blokken van de biome-eilanden van het Einde 2.
 */
public final class E2BiomesBlokken {

    private E2BiomesBlokken() {
    }

    /**
     * Eilandgrond of een blok uit de {@code dirt}-blokkentag.
     */
    public static boolean grond(BlockState state) {
        // True for the island ground block or any block in the vanilla dirt tag;
        // `Plantje.mayPlaceOn` builds on this check.
        return state.is(Einde2Ids.EILANDGROND) || state.is(BlockTags.DIRT);
    }

    /**
     * Plantje dat op grond of kruimelzand staat.
     */
    public static class Plantje extends VegetationBlock {
        /**
         * A decoded Plantje always gets width 12 and height 10, whatever sizes the registered
         * instance was built with.
         */
        public static final MapCodec<Plantje> CODEC = simpleCodec(eigenschappen -> new Plantje(12, 10, eigenschappen));
        private final VoxelShape shape;

        public Plantje(int breed, int hoog, BlockBehaviour.Properties eigenschappen) {
            super(eigenschappen);
            // Centred column of `breed` pixels out of 16, from the bottom up to `hoog` pixels; for
            // 12 and 10 that is x and z from 2 to 14 and y from 0 to 10.
            this.shape = Block.column(breed, 0.0, hoog);
        }

        @Override
        protected MapCodec<? extends VegetationBlock> codec() {
            return CODEC;
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos positie) {
            // Besides grond, kruimelzand is accepted as soil.
            return grond(state) || state.is(E2BiomesFeature.KRUIMELZAND.get());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos positie, CollisionContext context) {
            // The shape moves with the state's random render offset, so the hitbox stays over the
            // drawn plant.
            return this.shape.move(state.getOffset(positie));
        }
    }

    /**
     * Vallend zand waar je een stukje in wegzakt, behalve wie volgens {@link Biomeguhs#zaktNiet} niet zakt.
     */
    public static class Kruimelzand extends ColoredFallingBlock {
        /**
         * Full width but only 14 of 16 pixels high, so an entity standing on it sinks 2 pixels
         * (0.125 block).
         */
        private static final VoxelShape ZAK = Block.column(16.0, 0.0, 14.0);

        public Kruimelzand(ColorRGBA stof, BlockBehaviour.Properties eigenschappen) {
            super(stof, eigenschappen);
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos positie, CollisionContext context) {
            // Only an entity-bound context with a non-null entity for which `zaktNiet` holds gets
            // the full cube; any other context gets ZAK.
            if (context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() != null && Biomeguhs.zaktNiet(entityContext.getEntity())) {
                return Shapes.block();
            }
            return ZAK;
        }

        /**
         * Support stays a full cube even though collision is lower, so blocks resting on top still
         * see a full face.
         */
        @Override
        protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos positie) {
            return Shapes.block();
        }

        @Override
        protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos positie, CollisionContext context) {
            // Rendering and occlusion use the full cube, not the lowered collision shape.
            return Shapes.block();
        }

        @Override
        protected boolean isPathfindable(BlockState state, PathComputationType type) {
            // Returns false for every computation type.
            return false;
        }
    }

    /**
     * Laagje kruimelzand; blijft ook liggen op kruimelzand en smelt niet.
     */
    public static class Kruimelzandlaag extends SnowLayerBlock {
        public static final MapCodec<SnowLayerBlock> CODEC = simpleCodec(Kruimelzandlaag::new);

        public Kruimelzandlaag(BlockBehaviour.Properties eigenschappen) {
            super(eigenschappen);
        }

        @Override
        public MapCodec<SnowLayerBlock> codec() {
            return CODEC;
        }

        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos positie) {
            // The below position's collision shape is asked without an entity, so for kruimelzand
            // it is ZAK; its top face is not full, which is why the third condition names
            // kruimelzand explicitly.
            BlockState onder = level.getBlockState(positie.below());
            // Survives on a full top face, on a full stack of 8 of its own layers, or on
            // kruimelzand; a 7-layer stack underneath does not count.
            return Block.isFaceFull(onder.getCollisionShape(level, positie.below()), Direction.UP)
                || onder.is(this) && onder.getValue(LAYERS) == 8
                || onder.is(E2BiomesFeature.KRUIMELZAND.get());
        }

        /**
         * Empty override, so random ticks change nothing and the inherited per-tick behaviour of
         * the snow layer never runs.
         */
        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos positie, RandomSource random) {
        }
    }

    /**
     * Wolk waar je langzaam doorheen zakt; vallende blokken, en dragende entiteiten die erboven staan en niet dalen, houdt hij tegen.
     */
    public static class Kruimelwolk extends Block {
        /**
         * Cap on downward speed in blocks per tick while inside the wolk.
         */
        public static final double ZAKKEN = -0.07;

        public Kruimelwolk(BlockBehaviour.Properties eigenschappen) {
            super(eigenschappen);
        }

        /**
         * Falling blocks are always held; any other entity only when `Wolken.draagt` accepts it,
         * its bottom is above the block and it is not descending.
         */
        public static boolean houdtTegen(Entity entity, boolean erboven, boolean daalt) {
            return entity instanceof FallingBlockEntity || Wolken.draagt(entity) && erboven && !daalt;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos positie, CollisionContext context) {
            // Placement checks, contexts without an entity and entities that `houdtTegen` rejects
            // all get an empty shape, so they pass through.
            if (!context.isPlacement() && context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() != null
                && houdtTegen(entityContext.getEntity(), context.isAbove(Shapes.block(), positie, false), context.isDescending())) {
                return Shapes.block();
            }
            return Shapes.empty();
        }

        @Override
        protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos positie, CollisionContext context) {
            return Shapes.empty();
        }

        @Override
        protected boolean skipRendering(BlockState state, BlockState buur, Direction richting) {
            // Faces between two wolk blocks are not drawn, so a cloud of many blocks renders as
            // one volume.
            return buur.is(this) || super.skipRendering(state, buur, richting);
        }

        @Override
        protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos positie) {
            // Full brightness means neighbouring blocks are not darkened by ambient occlusion from
            // the wolk.
            return 1.0F;
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState state) {
            return true;
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos positie, Entity entity,
            InsideBlockEffectApplier effecten, boolean precies) {
            // Falling blocks are held by the collision shape and get none of the slowing below.
            if (entity instanceof FallingBlockEntity) {
                return;
            }
            // Effects only run on the server and only for entities that had fallen more than 3
            // blocks; since the fall distance is reset below, this fires on the first tick of
            // entry. Pitch ranges from 0.9 to 1.2.
            if (entity.fallDistance > 3.0 && level instanceof ServerLevel server) {
                server.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    E2BiomesFeature.WOLK_PLOF.get(), SoundSource.BLOCKS, 0.7F,
                    0.9F + server.getRandom().nextFloat() * 0.3F);
                server.sendParticles(ParticleTypes.CLOUD, entity.getX(), entity.getY() + 0.2, entity.getZ(), 8, 0.4,
                    0.2, 0.4, 0.02);
            }
            // Valsnelheid afremmen tot ZAKKEN.
            Vec3 beweging = entity.getDeltaMovement();
            // Only faster falls are capped: a speed of -0.5 becomes -0.07, while -0.03 or any
            // upward speed is left alone, as are entities without gravity.
            if (beweging.y < ZAKKEN && !entity.isNoGravity()) {
                entity.setDeltaMovement(beweging.x, ZAKKEN, beweging.z);
            }
            // Reset every tick inside, so height fallen above the wolk never counts towards damage
            // on a later landing.
            entity.resetFallDistance();
        }

        /**
         * Empty override, so landing on a wolk never deals fall damage.
         */
        @Override
        public void fallOn(Level level, BlockState state, BlockPos positie, Entity entity, double valafstand) {
        }

        @Override
        protected boolean isPathfindable(BlockState state, PathComputationType type) {
            // Only air pathfinding may route through it; land and water routes treat it as
            // blocked.
            return type == PathComputationType.AIR;
        }
    }

    /**
     * Vaste wolk zonder valschade.
     */
    public static class DichteWolk extends Block {
        public DichteWolk(BlockBehaviour.Properties eigenschappen) {
            super(eigenschappen);
        }

        /**
         * Body left empty, so the default fall-damage handling never runs on landing.
         */
        @Override
        public void fallOn(Level level, BlockState state, BlockPos positie, Entity entity, double valafstand) {
        }
    }

    public static class Kristal extends AmethystClusterBlock {
        public Kristal(BlockBehaviour.Properties eigenschappen) {
            // Fixed numbers 7 and 10 go to the cluster constructor, which sizes the cluster's
            // shape from them, so every Kristal shares that shape.
            super(7.0F, 10.0F, eigenschappen);
        }
    }

    /**
     * Staafje dat af en toe een vonkje langs zijn as afgeeft.
     */
    public static class Lichtstaafje extends EndRodBlock {
        /**
         * Dust particle with a fixed colour and scale 0.6, shared by all staafjes.
         */
        private static final DustParticleOptions VONK = new DustParticleOptions(0xFFC8E6, 0.6f);

        public Lichtstaafje(BlockBehaviour.Properties eigenschappen) {
            super(eigenschappen);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos positie, RandomSource random) {
            // Roughly one call in six spawns a vonk; the rest return at once.
            if (random.nextInt(6) != 0) {
                return;
            }

            Direction richting = state.getValue(FACING);

            // Two floats in [0, 1) summed and scaled give [0, 0.8), so `achter` lies in (-0.4,
            // 0.4] and clusters near 0; for example 0.5 and 0.5 give 0.
            double achter = 0.4 - (random.nextFloat() + random.nextFloat()) * 0.4;

            // The `achter` offset applies only along the facing axis, since two of the three steps
            // are 0; each coordinate also gets a jitter of at most 0.05.
            double x = positie.getX() + 0.5 + richting.getStepX() * achter + (random.nextFloat() - 0.5) * 0.1;
            double y = positie.getY() + 0.5 + richting.getStepY() * achter + (random.nextFloat() - 0.5) * 0.1;
            double z = positie.getZ() + 0.5 + richting.getStepZ() * achter + (random.nextFloat() - 0.5) * 0.1;

            // Each vonk drifts slowly upward at 0.01 per tick.
            level.addParticle(VONK, x, y, z, 0, 0.01, 0);
        }
    }

}
