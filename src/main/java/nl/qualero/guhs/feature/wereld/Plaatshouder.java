/*
 * Minimal entity: it syncs no extra data, saves nothing of its own and refuses all damage on the
 * server. The static helper registers its type under the given id with a 0.6 by 0.6 hitbox and the
 * MISC category. Clients track it within a range of eight chunks.
 */
package nl.qualero.guhs.feature.wereld;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * A bare placeholder entity: no data, nothing saved, and it cannot be hurt.
 */
public class Plaatshouder extends Entity {

    public Plaatshouder(EntityType<?> type, Level level) {
        // Unchecked cast. The builder in type passes this constructor its own EntityType, so the
        // cast holds for instances created that way.
        super((EntityType<Plaatshouder>) type, level);
    }

    public static DeferredHolder<EntityType<?>, EntityType<Plaatshouder>> type(
            DeferredRegister<EntityType<?>> register, String id) {
        // The supplier delays building the type until the registry runs it. The resource key uses
        // the same id as the registration.
        return register.register(id, () -> EntityType.Builder
                .<Plaatshouder>of(Plaatshouder::new, MobCategory.MISC)
                .sized(0.6F, 0.6F)
                .clientTrackingRange(8)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * Nothing to define, but the abstract hook must still be overridden.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /** Nobody can hurt it. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }
}
