/*
 * Declares the entity types and the sound of the water creatures, and connects them to the mod
 * bus. register must receive the mod bus so the deferred registers are filled, and its listener
 * gives each type the attributes a living entity needs before it can exist. The two fliers reuse
 * the Vogeltje class under their own type ids. GuhEendjeEntity plays KWAK as its ambient sound.
 * payloads and creative add nothing.
 */
package nl.qualero.guhs.feature.waterdiertjes;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vogels.Vogeltje;

/**
 * Ingangspunt van de waterdiertjes: het guheendje met zijn kwak, en de fladderaars bij het
 * water (het knabbelvlindertje en het glimguhtje), die vliegen zoals elk vogeltje.
 */
public final class WaterdiertjesFeature {

    /**
     * Both registers use the "guhs" namespace, and their holders resolve only after
     * register(modBus) has attached them and registration has run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /**
     * 0.4 by 0.5 blocks with the eyes at 0.4. clientTrackingRange is counted in chunks: clients
     * within 8 chunks are sent this entity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhEendjeEntity>> GUH_EENDJE =
            ENTITY_TYPES.register("guh_eendje", () -> EntityType.Builder.of(GuhEendjeEntity::new, MobCategory.CREATURE)
                    .sized(0.4F, 0.5F).eyeHeight(0.4F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("guh_eendje"))));

    /**
     * Both fliers are the same Vogeltje class, told apart here only by their type id. That id also
     * picks their renderer assets in WaterdiertjesClient.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Vogeltje>> KNABBELVLINDERTJE =
            ENTITY_TYPES.register("knabbelvlindertje", () -> EntityType.Builder.<Vogeltje>of(Vogeltje::new, MobCategory.AMBIENT)
                    .sized(0.3F, 0.3F).eyeHeight(0.15F).clientTrackingRange(6)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("knabbelvlindertje"))));

    public static final DeferredHolder<EntityType<?>, EntityType<Vogeltje>> GLIMGUHTJE =
            ENTITY_TYPES.register("glimguhtje", () -> EntityType.Builder.<Vogeltje>of(Vogeltje::new, MobCategory.AMBIENT)
                    .sized(0.3F, 0.3F).eyeHeight(0.15F).clientTrackingRange(6)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("glimguhtje"))));

    /**
     * A variable-range event lets the distance at which the sound is heard grow with its volume
     * instead of staying fixed.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KWAK = SOUNDS.register("waterdiertjes.kwak",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("waterdiertjes.kwak")));

    private WaterdiertjesFeature() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        SOUNDS.register(modBus);
        // Each living type needs an attribute map before it can spawn, so all three types are put
        // here. The fliers pass 2.0 to Vogeltje.createAttributes.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(GUH_EENDJE.get(), GuhEendjeEntity.createAttributes().build());
            e.put(KNABBELVLINDERTJE.get(), Vogeltje.createAttributes(2.0).build());
            e.put(GLIMGUHTJE.get(), Vogeltje.createAttributes(2.0).build());
        });
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
