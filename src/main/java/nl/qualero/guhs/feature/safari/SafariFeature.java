/*
 * Registers the safari feature with the mod event bus and the game event bus. Two deferred
 * registers under the "guhs" namespace hold the creature entity type and a biome source codec.
 * register(modBus) attaches both registers and adds the attribute listener. It then marks the park
 * as protected and hands the buses to each safari sub-part in a fixed sequence. payloads is a
 * separate entry point that is given a payload registrar and passes it to four of those sub-parts.
 */
package nl.qualero.guhs.feature.safari;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.BiomeSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.safari.bus.BusstationFeature;
import nl.qualero.guhs.feature.safari.camera.CameraFeature;
import nl.qualero.guhs.feature.safari.extra.SafariExtra;
import nl.qualero.guhs.feature.safari.gedrag.GuhdexBijBinnenkomst;
import nl.qualero.guhs.feature.safari.gedrag.SafariDebug;
import nl.qualero.guhs.feature.safari.kern.SafariKern;
import nl.qualero.guhs.feature.safari.kriebel.KriebelBlokken;
import nl.qualero.guhs.feature.safari.lobby.SafariLobby;
import nl.qualero.guhs.feature.safari.quests.SafariQuests;
import nl.qualero.guhs.feature.safari.rit.SafariRitten;
import nl.qualero.guhs.feature.safari.spullen.SafariSpullen;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van de safari-feature.
 */
public final class SafariFeature {
    /**
     * Entries exist only once this register is attached to the mod bus in register(modBus), so its
     * holders resolve only after the registry event.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "guhs");

    /**
     * A creature-category mob 0.9 wide, 1.2 tall, eyes at 1.0, tracked by clients within 10
     * chunks; the key's id must match the "safari_dier" registration name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SafariDier>> DIER =
            ENTITY_TYPES.register("safari_dier", () -> EntityType.Builder
                    .of(SafariDier::new, MobCategory.CREATURE)
                    .sized(0.9F, 1.2F).eyeHeight(1.0F)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("safari_dier"))));

    static {
        // The static block runs at class load, so this entry is queued before BIOME_SOURCES is
        // attached to the bus in register.
        BIOME_SOURCES.register("safari_zones", () -> SafariBiomeSource.CODEC);
    }

    private SafariFeature() {}

    /**
     * Call this once during mod setup with the mod bus, before the registry events fire.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        BIOME_SOURCES.register(modBus);
        // A living entity type needs its default attributes supplied through this event, or it
        // cannot be spawned.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(DIER.get(), SafariDier.createAttributes().build()));

        // Het safaripark telt als beschermd gebied.
        Protected.add(Safari::in);
        // Registering the class object subscribes its static event handler methods.
        NeoForge.EVENT_BUS.register(SafariRegels.class);
        SafariVeilig.register();
        NeoForge.EVENT_BUS.addListener(SafariCommando::register);
        SafariKern.register();
        SafariSpullen.register(modBus);
        KriebelBlokken.register(modBus);
        CameraFeature.register(modBus);
        SafariLobby.register(modBus);
        VerblijfFeature.register(modBus);
        SafariRitten.register(modBus);
        SafariQuests.register(modBus);
        SafariKoppelingen.register();
        NeoForge.EVENT_BUS.addListener(SafariDebug::register);
        TikWacht.post("SafariDebug.serverTick", SafariDebug::serverTick);
        // This fires after every entity's tick, so bewaakCritter receives every entity, not just
        // safari animals.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post e) ->
                Populatie.bewaakCritter(e.getEntity()));
        GuhdexBijBinnenkomst.register();
        SafariExtra.register();
        BusstationFeature.register();
    }

    /** Registreert de netwerkpakketten van de safari-onderdelen. */
    public static void payloads(PayloadRegistrar r) {
        // Only these four sub-parts add network payloads here.
        SafariKern.payloads(r);
        CameraFeature.payloads(r);
        SafariLobby.payloads(r);
        VerblijfFeature.payloads(r);
    }
}
