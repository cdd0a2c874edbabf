/*
 * Declares the cloud-sheep entity type in a deferred register. register puts both the register and
 * an attribute listener on the mod bus.
 */
package nl.qualero.guhs.feature.bio.dieren;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/** De dieren van de bio-wereld: het wolkenschaapje. */
public final class DierenSlice {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, Guhs.MODID);

    /**
     * Registers a creature-category mob with a hitbox 0.9 blocks wide and 1.3 blocks high, tracked
     * by clients within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WolkenschaapjeEntity>> WOLKENSCHAAPJE =
            ENTITY_TYPES.register("wolkenschaapje", () -> EntityType.Builder
                    .<WolkenschaapjeEntity>of(WolkenschaapjeEntity::new, MobCategory.CREATURE)
                    .sized(0.9f, 1.3f).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("wolkenschaapje"))));

    private DierenSlice() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        // A living entity type needs its attributes supplied through this event. Because get()
        // runs only inside the event, after registration, the order of the two calls in register
        // does not matter.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(WOLKENSCHAAPJE.get(), WolkenschaapjeEntity.createAttributes().build()));
    }
}
