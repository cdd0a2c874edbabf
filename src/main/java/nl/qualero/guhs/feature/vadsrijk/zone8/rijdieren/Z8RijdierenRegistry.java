/*
 * Registers the entity types and items of the Z8 mounts and games, and wires up their setup and
 * events. The static holders fill in only after register(modBus) has attached both deferred
 * registers to the mod bus, so `get()` on them is only valid after that. register(modBus) then
 * supplies mob attributes, starts the feature modules and hooks logout, server-stop and dismount
 * events. payloads() separately passes the network registrar on to the three payload groups.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnpaardEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Lijnrijder;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Vastzittend;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel.SteekPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel.SteekpaardEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel.Steekspel;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.Baandingen;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.KistEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.Mandjeslift;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.Zeepkist;
import nl.qualero.guhs.world.TikWacht;

/**
 * Entities, items, events en payloads van de Z8-rijdieren en -spelen.
 */
public final class Z8RijdierenRegistry {

    /**
     * Both registers use the "guhs" namespace, so "vr_z8_lijnpaard" becomes guhs:vr_z8_lijnpaard.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * The three rideable types share the paard() settings and differ only in id, factory and size.
     * The lijnpaard and steekpaard are 1.4 wide and 2.4 high, with an eye height of 2.4 × 0.8 =
     * 1.92.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LijnpaardEntity>> LIJNPAARD = paard("vr_z8_lijnpaard", LijnpaardEntity::new, 1.4f, 2.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<SteekpaardEntity>> STEEKPAARD = paard("vr_z8_steekpaard", SteekpaardEntity::new, 1.4f, 2.4f);
    /**
     * The kist is lower than the horses: 1.3 × 0.8 gives an eye height of 1.04.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KistEntity>> KIST = paard("vr_z8_kist", KistEntity::new, 1.4f, 1.3f);

    /**
     * noSave keeps riders out of chunk saves, so a rider exists only while the code that spawns it
     * keeps it alive. noSummon blocks it from summon commands.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RuiterEntity>> RUITER = ENTITIES.register("vr_z8_ruiter",
        () -> EntityType.Builder.<RuiterEntity>of(RuiterEntity::new, MobCategory.MISC)
            .sized(0.9f, 0.8f)
            .eyeHeight(0.55f)
            .noSave().noSummon().fireImmune().clientTrackingRange(8)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z8_ruiter"))));

    /**
     * A zero-size marker whose position is only synced every 20 ticks, once a second. Unlike the
     * mandje below, it is also marked noSave.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Baandingen.Ding>> BAANDING = ENTITIES.register("vr_z8_baanding",
        () -> EntityType.Builder.<Baandingen.Ding>of(Baandingen.Ding::new, MobCategory.MISC)
            .sized(0f, 0f)
            .noSave().noSummon().fireImmune().clientTrackingRange(8)
            .updateInterval(20)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z8_baanding"))));

    /** het mandje van de mandjeslift */
    public static final DeferredHolder<EntityType<?>, EntityType<Mandjeslift.Mandje>> MANDJE = ENTITIES.register("vr_z8_mandje",
        () -> EntityType.Builder.<Mandjeslift.Mandje>of(Mandjeslift.Mandje::new, MobCategory.MISC)
            .sized(0f, 0f)
            .noSummon().fireImmune().clientTrackingRange(8)
            .updateInterval(20)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z8_mandje"))));

    /**
     * Plain items with default properties; any behaviour comes from code that checks for these
     * holders.
     */
    public static final DeferredItem<Item> LANS = ITEMS.registerSimpleItem("vr_z8_lans");

    public static final DeferredItem<Item> STEEKSCHILD = ITEMS.registerSimpleItem("vr_z8_steekschild");

    private Z8RijdierenRegistry() {}

    /**
     * updateInterval(1) sends the mount's position every tick, which keeps riding smooth for
     * watching clients, within a tracking range of 10 chunks.
     */
    private static <E extends PathfinderMob> DeferredHolder<EntityType<?>, EntityType<E>> paard(String id, EntityType.EntityFactory<E> maak, float breed, float hoog) {
        return ENTITIES.register(id,
            () -> EntityType.Builder.<E>of(maak, MobCategory.MISC)
                .sized(breed, hoog)
                .eyeHeight(hoog * 0.8f)
                .noSummon().fireImmune().clientTrackingRange(10)
                .updateInterval(1)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    public static void register(IEventBus modBus) {
        // Attaching both registers here is what fills the holders; calling `LIJNPAARD.get()`
        // earlier fails.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);

        // Every living entity type needs its attributes supplied at this event, or spawning it
        // fails. The three mounts share the RijdierEntity set, while the rider reuses GuhEntity's.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(LIJNPAARD.get(), RijdierEntity.attributen().build());
            e.put(STEEKPAARD.get(), RijdierEntity.attributen().build());
            e.put(KIST.get(), RijdierEntity.attributen().build());
            e.put(RUITER.get(), GuhEntity.createAttributes().build());
        });

        // Z8Rijdieren.register() guards only its skin registration against a second run. Its quest
        // action, message hook and tick listener are added on every call, so this method must run
        // once.
        Z8Rijdieren.register();
        Steekspel.register();
        Zeepkist.register();
        Haken.FLAUW.add(Lijnrijder::stop);
        TikWacht.post("Z8Mandjeslift", e -> Mandjeslift.tik(e.getServer()));

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
            Z8RijdierCommando.register(e));

        // bij uitloggen de lijnrit stoppen en de toeter vergeten
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Ends any line ride and drops the toeter state kept under the player's UUID, so
            // neither outlives the session.
            if (e.getEntity() instanceof ServerPlayer p) {
                Lijnrijder.stop(p);
                Toeter.vergeet(p.getUUID());
            }
        });
        // Clears the static state of the line rides and track objects when the server stops, so it
        // does not carry over into a next server started in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            Lijnrijder.wis();
            Baandingen.wis();
        });

        // van een vastzittend rijdier stap je met shift niet af zolang magAf() false is
        NeoForge.EVENT_BUS.addListener((EntityMountEvent e) -> {
            // The dismount is cancelled only when a live server player presses shift to leave a
            // Vastzittend mount that refuses (magAf() false) and that is not removed. Example:
            // shift on a locked mount is cancelled. If the mount is removed or the player dies,
            // the dismount goes through.
            if (e.isDismounting() && !e.getLevel().isClientSide()
                    && e.getEntityBeingMounted() instanceof Vastzittend vast && !vast.magAf()
                    && e.getEntityMounting() instanceof ServerPlayer p
                    && (p.isShiftKeyDown() && !e.getEntityBeingMounted().isRemoved()
                        && p.isAlive()))
                e.setCanceled(true);
        });
    }

    /**
     * Takes the registrar from the payload registration step and passes it on to the line-ride,
     * toeter and steekspel payloads.
     */
    public static void payloads(PayloadRegistrar r) {
        LijnPayloads.register(r);
        Toeter.register(r);
        SteekPayloads.register(r);
    }
}
