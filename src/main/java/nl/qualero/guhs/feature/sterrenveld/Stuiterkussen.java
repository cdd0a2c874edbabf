/*
 * A block that throws living entities upward when they walk on it or land on it, and plays sounds
 * and a cloud puff on the server. Walking goes through stepOn into the public static stuiter,
 * which gives a fixed upward speed to a grounded living entity. Landing goes through fallOn, which
 * cancels fall damage, and then updateEntityMovementAfterFallOn, which sets the bounce speed.
 * Entities that are not alive only bounce back from a fall, with damping, and are never launched
 * by walking.
 */
package nl.qualero.guhs.feature.sterrenveld;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stuiterkussen: schiet levende wezens omhoog (geluid + wolkje).
 */
public class Stuiterkussen extends Block {

    /**
     * Built from the properties constructor and returned by codec(), so the block can be
     * serialized from its properties alone.
     */
    public static final MapCodec<Stuiterkussen> CODEC = simpleCodec(Stuiterkussen::new);
    /** Worp-snelheid omhoog. */
    public static final double STUITER = 0.95;

    public Stuiterkussen(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Geen nafall-schade. */
    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        // The damage multiplier of 0 lets the fall be handled as usual while no damage is dealt.
        entity.causeFallDamage(fallDistance, 0.0F, level.damageSources().fall());
    }

    @Override
    public void updateEntityMovementAfterFallOn(BlockGetter level, Entity entity) {
        // Entities that suppress bouncing get the normal Block handling instead, which stops their
        // vertical motion.
        if (entity.isSuppressingBounce()) {
            super.updateEntityMovementAfterFallOn(level, entity);
            return;
        }
        Vec3 v = entity.getDeltaMovement();
        // Only a downward speed is replaced. Example: a falling item at y speed -0.5 bounces back
        // at 0.3, while a living entity always gets 0.95, however fast it fell.
        if (v.y < 0.0) {
            // Levende wezens krijgen de volle worp, de rest stuitert gedempt terug.
            entity.setDeltaMovement(v.x, entity instanceof LivingEntity ? STUITER : -v.y * 0.6, v.z);
        }
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        stuiter(level, pos, entity);
        super.stepOn(level, pos, state, entity);
    }

    /** Lanceert een levend wezen dat op het kussen staat, tenzij het voorzichtig loopt. */
    public static void stuiter(Level level, BlockPos pos, Entity entity) {
        // The onGround check keeps the launch from firing again while the entity is already in the
        // air, and careful stepping lets it walk across without a launch.
        if (entity.isSteppingCarefully() || !entity.onGround() || !(entity instanceof LivingEntity)) {
            return;
        }
        Vec3 v = entity.getDeltaMovement();
        // Vertical speed is replaced, not added to, and horizontal speed grows by 15 percent, for
        // example 0.2 becomes 0.23.
        entity.setDeltaMovement(v.x * 1.15, STUITER, v.z * 1.15);
        // Marks the new motion to be sent to clients, since it is set outside normal movement.
        entity.needsSync = true;
        // Sound and particles only run on the server. The first sound's pitch varies randomly
        // between 0.7 and 0.9.
        if (level instanceof ServerLevel server) {
            server.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1.0F,
                    0.7F + server.getRandom().nextFloat() * 0.2F);
            server.playSound(null, pos, SoundEvents.SLIME_JUMP, SoundSource.BLOCKS, 0.5F, 1.5F);
            // Four cloud particles appear just above the top face of the block, at the entity's x
            // and z.
            server.sendParticles(ParticleTypes.CLOUD, entity.getX(), pos.getY() + 1.1, entity.getZ(), 4, 0.3, 0.05, 0.3, 0.01);
        }
    }
}
