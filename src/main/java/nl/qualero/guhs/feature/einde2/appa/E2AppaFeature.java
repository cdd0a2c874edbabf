/*
 * Declares the deferred registers for the Appa and Momo entity types, items and sounds, and wires
 * them into the game. register must receive the mod event bus; it attaches the three registers,
 * the attribute listener and the GuhDex pages, and subscribes E2AppaEvents to the game bus.
 * payloads and creative are separate entry points for network payload registration and creative
 * tab contents. Every registry name here uses the guhs namespace, matching the ids built by
 * Guhs.id.
 */
package nl.qualero.guhs.feature.einde2.appa;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModItems;

/**
 * Registraties voor Appa en Momo (einde 2): entiteiten, items, geluiden en payloads.
 */
public final class E2AppaFeature {
    private E2AppaFeature() {}

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    public static final long SALT = 21400550L;

    /**
     * Appa has a 2.9 by 2.5 hitbox, is tracked by clients within 16 chunks, and with
     * updateInterval 1 its position is sent every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AppaGuhEntity>> APPA_GUH =
            ENTITY_TYPES.register("appa_guh", () -> EntityType.Builder
                    .of(AppaGuhEntity::new, MobCategory.MISC)
                    .sized(2.9f, 2.5f)
                    .eyeHeight(1.7f)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("appa_guh"))));

    /**
     * Momo is small (0.45 by 0.7), tracked within 8 chunks, and keeps the default update interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MomoGuhEntity>> MOMO_GUH =
            ENTITY_TYPES.register("momo_guh", () -> EntityType.Builder
                    .of(MomoGuhEntity::new, MobCategory.MISC)
                    .sized(0.45f, 0.7f)
                    .eyeHeight(0.5f)
                    .clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("momo_guh"))));

    /** Het fluitje. */
    public static final DeferredItem<AppaFluitjeItem> APPA_FLUITJE = ITEMS.registerItem(
            "appa_fluitje", AppaFluitjeItem::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Both spawn eggs are built by ModItems.spawnEgg from the entity holders declared above.
     */
    public static final DeferredItem<SpawnEggItem> APPA_GUH_SPAWN_EGG =
            ModItems.spawnEgg(ITEMS, "appa_guh_spawn_egg", APPA_GUH);
    public static final DeferredItem<SpawnEggItem> MOMO_GUH_SPAWN_EGG =
            ModItems.spawnEgg(ITEMS, "momo_guh_spawn_egg", MOMO_GUH);

    // Geluidseffecten van Appa en Momo zelf.
    public static final DeferredHolder<SoundEvent, SoundEvent> JIP_JIP = sound("einde2_appa.jip_jip");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRUL = sound("einde2_appa.brul");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOMO = sound("einde2_appa.momo");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLUITJE = sound("einde2_appa.fluitje");

    /** Registreert een variable-range geluid onder de gegeven naam. */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String naam) {
        // The registry name doubles as the sound id, so each entry's name and id match.
        return SOUNDS.register(naam, () -> SoundEvent.createVariableRangeEvent(Guhs.id(naam)));
    }

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        // Attributes must be supplied for both entity types through this mod-bus event, using each
        // entity's createAttributes builder.
        modBus.addListener((EntityAttributeCreationEvent event) -> {
            event.put(APPA_GUH.get(), AppaGuhEntity.createAttributes().build());
            event.put(MOMO_GUH.get(), MomoGuhEntity.createAttributes().build());
        });
        // Only Appa's page gets the extra 5.0 argument.
        GuhDex.creaturePage(GuhVariant.APPA_GUH, APPA_GUH, 5.0);
        GuhDex.creaturePage(GuhVariant.MOMO_GUH, MOMO_GUH);
        // Game events go to NeoForge.EVENT_BUS, not to the mod bus used above.
        NeoForge.EVENT_BUS.register(E2AppaEvents.class);
    }

    public static void payloads(PayloadRegistrar registrar) {
        E2AppaPayloads.register(registrar);
    }

    public static void creative(Consumer<ItemStack> output) {
        // Items go into the creative output in this order: whistle, Appa egg, Momo egg.
        output.accept(new ItemStack(APPA_FLUITJE.get()));
        output.accept(new ItemStack(APPA_GUH_SPAWN_EGG.get()));
        output.accept(new ItemStack(MOMO_GUH_SPAWN_EGG.get()));
    }
}
