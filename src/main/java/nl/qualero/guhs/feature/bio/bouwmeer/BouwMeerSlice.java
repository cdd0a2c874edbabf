/*
 * Declares the deferred register for the rowing-boat entity type and puts it on the mod bus.
 * ROEIBOOTJE resolves only after that registration has run, so register must be called during mod
 * setup before anything calls ROEIBOOTJE.get().
 */
package nl.qualero.guhs.feature.bio.bouwmeer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/** Het bouwmeer: de roeibootjes bij de meerpalen. */
public final class BouwMeerSlice {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, Guhs.MODID);

    /**
     * The boat's hitbox is 1.375 blocks wide and 0.5625 blocks high, and clients track it within
     * 10 chunks. The key passed to build must match the register name roeibootje.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RoeibootjeEntity>> ROEIBOOTJE =
            ENTITY_TYPES.register("roeibootje", () -> EntityType.Builder
                    .<RoeibootjeEntity>of(RoeibootjeEntity::new, MobCategory.MISC)
                    .sized(1.375f, 0.5625f).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("roeibootje"))));

    private BouwMeerSlice() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }
}
