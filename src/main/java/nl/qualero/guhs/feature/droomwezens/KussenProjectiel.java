package nl.qualero.guhs.feature.droomwezens;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;

/** Het kussen uit het kussengevecht: het duwt wat het raakt, doet geen pijn en ploft
 *  bij elke treffer met veren en een wolkje. */
public class KussenProjectiel extends ThrowableItemProjectile {
    public KussenProjectiel(EntityType<? extends KussenProjectiel> type, Level level) {
        super(type, level);
    }

    /** Een kussen, gegooid door de werper. */
    public KussenProjectiel(Level level, LivingEntity werper) {
        // This constructor records the thrower as owner, which onHit uses to skip it.
        super(DroomwezensFeature.KUSSEN_PROJECTIEL.get(), werper, level,
                new ItemStack(kussenItem()));
    }

    /** Het pink_kussen-item van de mod, of roze wol als dat er niet is. */
    static Item kussenItem() {
        // The item is looked up on every call; if nothing is registered as pink_kussen, pink wool
        // is used instead.
        return BuiltInRegistries.ITEM.getOptional(Guhs.id("pink_kussen"))
                .orElse(Items.PINK_WOOL);
    }

    @Override
    protected Item getDefaultItem() {
        return kussenItem();
    }

    @Override
    protected double getDefaultGravity() {
        // This is the per-tick downward pull; a higher value makes the arc drop sooner.
        return 0.04;
    }

    @Override
    protected void onHit(HitResult result) {
        // super runs first. Pushes, particles and sound happen only on the server.
        super.onHit(result);
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The thrower is never pushed. A block hit skips the push but still plops.
        if (result instanceof EntityHitResult hit && hit.getEntity() != getOwner()) {
            // Het kussen duwt wat het raakt; een Kussengevecht-guh wordt er vrolijk van.
            Entity e = hit.getEntity();
            // The push is 15% of the horizontal speed plus a fixed 0.08 up; a speed of 1.0 on X
            // gives 0.15. No damage is dealt.
            e.push(getDeltaMovement().x * 0.15, 0.08, getDeltaMovement().z * 0.15);
            if (e instanceof GuhNpcEntity npc
                    && npc.getKind() == GuhNpcEntity.Kind.KUSSENGEVECHT_GUH) {
                npc.speel("happy");
            }
        }
        // Veren, een wolkje en een plof.
        level.sendParticles(new ItemParticleOption(
                        ParticleTypes.ITEM, ItemStackTemplate.fromNonEmptyStack(
                                new ItemStack(Items.FEATHER))),
                getX(), getY(), getZ(), 10, 0.25, 0.25, 0.25, 0.08);
        level.sendParticles(ParticleTypes.CLOUD,
                getX(), getY(), getZ(), 4, 0.15, 0.15, 0.15, 0.01);
        level.playSound(null, getX(), getY(), getZ(), DroomwezensFeature.KUSSEN.get(),
                SoundSource.NEUTRAL, 0.8f, 0.9f + random.nextFloat() * 0.3f);
        // Every hit, on an entity or a block, removes the pillow, so each one plops once.
        discard();
    }
}
