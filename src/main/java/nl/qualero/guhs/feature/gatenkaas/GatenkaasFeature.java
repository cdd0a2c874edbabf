/*
 * Registers the Stil mob effect and the Vadswaker entity type under the guhs namespace, and
 * supplies the Vadswaker's attributes when the game asks for them. register must run on the mod
 * bus during start-up, so that both deferred registers and the attribute listener are attached
 * before the registries are built. payloads and creative are empty hooks.
 */
package nl.qualero.guhs.feature.gatenkaas;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/** Ingangspunt van de gatenkaas: het effect Stil ({@link StilEffect}) en de Vadswaker ({@link VadswakerEntity}). */
public final class GatenkaasFeature {

    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "guhs");

    public static final DeferredHolder<MobEffect, StilEffect> STIL = MOB_EFFECTS.register("stil", StilEffect::new);

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * The entity is 1.3 blocks wide and 3.8 blocks high, and clients track it within 10 chunks.
     * The key passed to build repeats the registry name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VadswakerEntity>> VADSWAKER =
            ENTITY_TYPES.register("vadswaker", () -> EntityType.Builder.of(VadswakerEntity::new, MobCategory.MONSTER)
                    .sized(1.3F, 3.8F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vadswaker"))));

    private GatenkaasFeature() {}

    public static void register(IEventBus modBus) {
        MOB_EFFECTS.register(modBus);
        ENTITY_TYPES.register(modBus);
        // A living entity type needs an attribute set before it can be spawned. This listener
        // supplies the one built by VadswakerEntity.createAttributes.
        modBus.addListener((EntityAttributeCreationEvent e) -> e.put(VADSWAKER.get(), VadswakerEntity.createAttributes().build()));
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
