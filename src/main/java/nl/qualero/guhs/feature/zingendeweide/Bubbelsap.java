/*
 * Defines the Bubbelsap fluid from four parts. The fluid type replaces normal swimming with its
 * own movement. The flowing-fluid properties link the type, still and flowing fluid, bucket and
 * block held in ZingendeWeideFeature. The liquid block keeps giving the Bubbelig effect to living
 * entities inside it on the server. The effect itself adds jump strength and safe fall distance
 * and shows bubbles.
 */
package nl.qualero.guhs.feature.zingendeweide;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;

/**
 * Bubbelsap: vloeistof met een eigen zwembeweging en het bubbelig-effect.
 */
public final class Bubbelsap {

    /**
     * 12 seconden.
     */
    public static final int BUBBELIG_TICKS = 240;

    private Bubbelsap() {}

    /**
     * The anonymous FluidType subclass sends every living entity's movement in this fluid through
     * zwem.
     */
    static FluidType type() {
        return new FluidType(FluidType.Properties.create()
                .descriptionId("block.guhs.bubbelsap")
                .canSwim(true)
                .canDrown(false)
                .canExtinguish(true)
                .supportsBoating(true)
                .pathType(PathType.WATER)
                .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)
                .lightLevel(4)
                .density(1000)
                .viscosity(1200)) {

            @Override
            public boolean move(LivingEntity entity, Vec3 input, double gravity) {
                return Bubbelsap.zwem(this, entity, input, gravity);
            }
        };
    }

    /**
     * Zwembeweging in bubbelsap, met zachter zinken; geeft true zodat de standaardbeweging wordt overgeslagen.
     */
    static boolean zwem(FluidType type, LivingEntity entity, Vec3 input, double gravity) {
        // y0 is taken before moving, so the step-up check can subtract the height the move itself
        // gained.
        double y0 = entity.getY();
        // Whether the entity was sinking is read before the move changes its velocity.
        boolean falling = entity.getDeltaMovement().y <= 0.0;
        // This is the per-tick horizontal damping. A horizontal speed of 0.2 becomes 0.18 when
        // sprinting and 0.17 otherwise.
        float snelheid = entity.isSprinting() ? 0.9f : 0.85f;
        // The acceleration from input is 0.03, or 0.024 when not standing on the ground.
        float kracht = 0.03f;
        if (!entity.onGround()) {
            kracht *= 0.8f;
        }
        entity.moveRelative(kracht, input);
        entity.move(MoverType.SELF, entity.getDeltaMovement());
        Vec3 v = entity.getDeltaMovement();

        // An entity pushing against a wall while on a climbable block gets a fixed upward speed of
        // 0.2.
        if (entity.horizontalCollision && entity.onClimbable()) {
            v = new Vec3(v.x, 0.2, v.z);
        }

        // Vertical speed is damped by 0.82 on every tick, on top of the horizontal factor.
        entity.setDeltaMovement(v.multiply(snelheid, 0.82f, snelheid));
        // Only 60% of gravity is applied, so with gravity 0.08 the sinking uses 0.048. This gives
        // the softer sinking.
        entity.setDeltaMovement(entity.getFluidFallingAdjustedMovement(gravity * 0.6, falling,
                entity.getDeltaMovement()));
        Vec3 w = entity.getDeltaMovement();

        // If the entity is blocked sideways but there is room 0.6 higher, it gets an upward push
        // of 0.3 to climb out over the edge.
        if (entity.horizontalCollision
                && entity.isFree(w.x, w.y + 0.6f - entity.getY() + y0, w.z)) {
            entity.setDeltaMovement(w.x, 0.3f, w.z);
        }
        return true;
    }

    /**
     * Flow looks up to 4 blocks for a downhill path, loses one level per block and updates every 6
     * ticks.
     */
    static BaseFlowingFluid.Properties properties() {
        return new BaseFlowingFluid.Properties(ZingendeWeideFeature.BUBBELSAP_TYPE,
                ZingendeWeideFeature.BUBBELSAP, ZingendeWeideFeature.BUBBELSAP_STROOM)
                .bucket(ZingendeWeideFeature.BUBBELSAP_EMMER)
                .block(ZingendeWeideFeature.BUBBELSAP_BLOK)
                .slopeFindDistance(4)
                .levelDecreasePerBlock(1)
                .tickRate(6);
    }

    /**
     * Bubbelsap-blok: geeft wie erin zwemt gedurende 12 seconden {@link
     * ZingendeWeideFeature#BUBBELIG}.
     */
    public static class Blok extends LiquidBlock {

        public Blok(FlowingFluid fluid, BlockBehaviour.Properties properties) {
            super(fluid, properties);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                InsideBlockEffectApplier effects, boolean precise) {
            // The super call keeps the usual liquid-block handling before the extra behaviour.
            super.entityInside(state, level, pos, entity, effects, precise);
            // The effect and particles are handled only on the server and only for living
            // entities.
            if (!(level instanceof ServerLevel server) || !(entity instanceof LivingEntity living)) {
                return;
            }
            // elke 10 ticks het effect verversen
            if (living.tickCount % 10 == 0) {
                // A 240-tick effect is renewed whenever tickCount is divisible by 10. While the
                // entity stays in the fluid, the remaining time stays near 240. After it leaves,
                // the effect runs out about 12 seconds later. The three true flags are ambient,
                // visible and showIcon.
                living.addEffect(
                        new MobEffectInstance(ZingendeWeideFeature.BUBBELIG, BUBBELIG_TICKS, 0, true, true, true));
            }
            // BLUB-wezens krijgen af en toe bellen en hartjes.
            if (living instanceof BlubGuhEntity && level.getRandom().nextInt(60) == 0) {
                // On average one call in 60 shows the bubble and heart particles.
                server.sendParticles(ParticleTypes.BUBBLE_POP, living.getX(), living.getY() + 0.6, living.getZ(),
                        6, 0.3, 0.2, 0.3, 0.02);
                server.sendParticles(ParticleTypes.HEART, living.getX(), living.getY() + 0.9, living.getZ(),
                        1, 0.1, 0.1, 0.1, 0.0);
            }
        }
    }

    /**
     * Bubbelig: hoger springen en zachter vallen, met bellen rond de drager.
     */
    public static class Bubbelig extends MobEffect {

        /**
         * Both modifiers add flat values while the effect lasts: jump strength +0.12 and safe fall
         * distance +2.0.
         */
        public Bubbelig() {
            // 0xB8E8FF: lichtblauw.
            super(MobEffectCategory.BENEFICIAL, 0xB8E8FF, ParticleTypes.BUBBLE_POP);
            addAttributeModifier(Attributes.JUMP_STRENGTH, Guhs.id("effect.bubbelig"),
                    0.12, AttributeModifier.Operation.ADD_VALUE);
            // valschade dempen
            addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, Guhs.id("effect.bubbelig_val"),
                    2.0, AttributeModifier.Operation.ADD_VALUE);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // The tick runs only when the remaining duration is a multiple of 8, such as 240, 232
            // or 224.
            return duration % 8 == 0;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            // The particle spread scales with the entity's bounding box, so larger wearers get a
            // wider cloud.
            level.sendParticles(ParticleTypes.BUBBLE_POP,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.6, entity.getZ(),
                    2, entity.getBbWidth() * 0.6, entity.getBbHeight() * 0.3, entity.getBbWidth() * 0.6, 0.01);
            // Returning true keeps the effect active.
            return true;
        }
    }
}
