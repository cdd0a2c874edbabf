/*
 * Registers the guh_uiltje entity type and its attributes on the mod bus. The payload and
 * creative-tab hooks add nothing.
 */
package nl.qualero.guhs.feature.vogels;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/** Ingangspunt van de vogels: het guhuiltje. */
public final class VogelsFeature {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Ambient mob, 0.4 wide and 0.5 tall, eyes at 0.4, tracked by clients within 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhUiltjeEntity>> GUH_UILTJE =
            ENTITY_TYPES.register("guh_uiltje", () -> EntityType.Builder.of(GuhUiltjeEntity::new, MobCategory.AMBIENT)
                    .sized(0.4F, 0.5F).eyeHeight(0.4F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("guh_uiltje"))));

    private VogelsFeature() {}

    public static void register(IEventBus modBus) {
        // The deferred register must be attached to the mod bus before registry events fire, or
        // GUH_UILTJE.get() has no value.
        ENTITY_TYPES.register(modBus);
        // Runs inside the attribute event, after registration, so get() is filled. The owl gets 4
        // health, walk speed 0.2 and flying speed 0.4.
        modBus.addListener((EntityAttributeCreationEvent e) -> e.put(GUH_UILTJE.get(), Vogeltje.createAttributes(4.0).build()));
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
