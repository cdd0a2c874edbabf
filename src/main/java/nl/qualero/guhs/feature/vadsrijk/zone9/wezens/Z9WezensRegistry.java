/*
 * Sets up everything the zone-9 creatures need on the NeoForge side. Static initialisation queues
 * the seven mob entity types into SOORTEN and queues the loot pieces and weapons as items.
 * Building HUISDIEREN registers the two pets. register then attaches the deferred registers and
 * the attribute listener to the mod bus. It also fills in loot, spawners, pet bonuses, a quest
 * action, a logout cleanup and commands. payloads wires one client-bound and one server-bound
 * packet, both handled on the main thread.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.AltijdBonus;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.loot.Z9Loot;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.mob.BoekWezens;

import org.slf4j.LoggerFactory;

/** Registratie van de zone-9-wezens: mobtypes, hun drop-items en wapens, huisdieren en payloads. */
public final class Z9WezensRegistry {
    /**
     * Purely static registration holder.
     */
    private Z9WezensRegistry() {}
    /**
     * Entity types live under the guhs namespace; nothing here is usable until register hands this
     * to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    /**
     * Shares the guhs namespace with the entity register; drop items and mobs both use the
     * vr_z9_mob_ prefix but sit in different registries.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Soortnaam → mobtype. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>>
            SOORTEN = new LinkedHashMap<>();

    /** De zeven wezensoorten, met breedte en hoogte. */
    public static final DeferredHolder<EntityType<?>, EntityType<BoekWezens.Doornrank>> DOORNRANK =
            mob("doornrank", BoekWezens.Doornrank::new, 1f, 2.8f);
    /**
     * SOORTEN is declared above these fields, so it already exists when each mob call inserts into
     * it during static initialisation.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BoekWezens.Kabouter>> KABOUTER =
            mob("kabouter", BoekWezens.Kabouter::new, 1f, 2f);
    public static final DeferredHolder<EntityType<?>, EntityType<BoekWezens.Slaapmutswolf>> SLAAPMUTSWOLF =
            mob("slaapmutswolf", BoekWezens.Slaapmutswolf::new, 1f, 1.9f);
    public static final DeferredHolder<EntityType<?>, EntityType<BoekWezens.Inktvlek>> INKTVLEK =
            mob("inktvlek", BoekWezens.Inktvlek::new, 1.3f, 1.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<BoekWezens.Ezelsoor>> EZELSOOR =
            mob("ezelsoor", BoekWezens.Ezelsoor::new, 1f, 1.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<BoekWezens.Zetfoutje>> ZETFOUTJE =
            mob("zetfoutje", BoekWezens.Zetfoutje::new, 1f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<BoekWezens.Vouwvogel>> VOUWVOGEL =
            mob("vouwvogel", BoekWezens.Vouwvogel::new, 0.9f, 1.6f);

    /** De drop-stukken uit {@code Z9Loot.STUKKEN}, geregistreerd als {@code vr_z9_mob_<id>}. */
    public static final Map<String, DeferredItem<Item>> ITEMS_PER_TYPE = new LinkedHashMap<>();
    /** De wapens uit {@code Z9Loot.WAPENS}, geregistreerd als {@code vr_z9_<naam>}. */
    public static final Map<String, DeferredItem<Item>> WAPEN_ITEMS = new LinkedHashMap<>();

    static { // harnasstukken krijgen harnas-eigenschappen, de rest een stapel van 1
        // Iterates Z9Loot.STUKKEN, so that map must be filled before this class initialises. The
        // Properties suppliers run only when the deferred register resolves.
        Z9Loot.STUKKEN.forEach((id, slot) -> ITEMS_PER_TYPE.put(id, slot.harnas()
                ? ITEMS.registerItem("vr_z9_mob_" + id, RijkItem::new,
                        () -> KernRegistry.harnasEigenschappen(slot, "vr_z9_mob_" + id))
                : ITEMS.registerItem("vr_z9_mob_" + id, RijkItem::new, () -> new Item.Properties().stacksTo(1))));
        // Weapons get an explicitly empty attribute-modifier component, so they carry no default
        // modifiers.
        for (String w : Z9Loot.WAPENS)
            WAPEN_ITEMS.put(w, ITEMS.registerItem("vr_z9_" + w, RijkItem::new,
                    // wapens zonder standaard attribuut-modifiers
                    () -> new Item.Properties().stacksTo(1)
                            .component(DataComponents.ATTRIBUTE_MODIFIERS,
                                    ItemAttributeModifiers.EMPTY)));
    }

    /**
     * Registers one MONSTER entity type and records it in SOORTEN under its plain species name.
     */
    private static <T extends VadsrijkMob> DeferredHolder<EntityType<?>, EntityType<T>> mob(
            String naam, EntityType.EntityFactory<T> f, float b, float h) {
        String id = "vr_z9_mob_" + naam;
        // Eye height is 80% of the height; for doornrank 2.8 that gives 2.24. The resource key
        // uses the same vr_z9_mob_ id passed to register.
        var d = ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(b, h).eyeHeight(h * 0.8f).clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
        SOORTEN.put(naam, d);
        return d;
    }

    /**
     * Evaluating this list calls Huisdieren.registreer for both pets as the class initialises.
     */
    public static final List<Huisdier> HUISDIEREN = List.of(
            pet("boekenwurmpje", 0.46f),
            pet("schaakpionnetje", 0.55f));

    /**
     * Derives every path from one base, e.g. the texture for boekenwurmpje becomes
     * textures/vadsrijk/zone9/wezens/huisdier_boekenwurmpje.png.
     */
    private static Huisdier pet(String id, float schaal) {
        String pad = "vadsrijk/zone9/wezens/huisdier_" + id;
        return Huisdieren.registreer(new Huisdier(id, "guhs:vr_z9_huisdier_" + id,
                pad, "textures/" + pad + ".png", pad, schaal, null));
    }

    /**
     * Each mob starts from the shared base attributes. Only speed and knockback resistance vary
     * per species, while follow range 22 and step height 1.1 are common to all.
     */
    private static AttributeSupplier attr(double snelheid, double knock) {
        return VadsrijkMob.basisAttributen()
                .add(Attributes.MOVEMENT_SPEED, snelheid)
                .add(Attributes.FOLLOW_RANGE, 22)
                .add(Attributes.KNOCKBACK_RESISTANCE, knock)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .build();
    }

    /**
     * Expects the mod event bus, because the deferred registers and the attribute event are
     * mod-bus concerns. The later listeners go to NeoForge.EVENT_BUS.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // Every type in SOORTEN needs an entry here; each get() resolves only after the entity
        // register has run.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(DOORNRANK.get(), attr(0.21, 0.8));
            e.put(KABOUTER.get(), attr(0.26, 0.3));
            e.put(SLAAPMUTSWOLF.get(), attr(0.25, 0.3));
            e.put(INKTVLEK.get(), attr(0.23, 0.7));
            e.put(EZELSOOR.get(), attr(0.28, 0.5));
            e.put(ZETFOUTJE.get(), attr(0.26, 0.2));
            // Zero knockback resistance leaves the bird fully knockable.
            e.put(VOUWVOGEL.get(), attr(0.29, 0));
        });
        // The loot setup steps run in this fixed order, before spawners are registered.
        Z9Loot.basisTypes();
        Z9Loot.tabellen();
        Z9Loot.haken();
        Z9WezensSpawners.registreer();
        // Bonus keys must equal the pet ids passed to pet, or the bonus never matches a pet.
        AltijdBonus.TABEL   // vaste bonussen van de huisdieren
                .put("boekenwurmpje", new AltijdBonus.Bonus(
                        AltijdBonus.Soort.STAT, 4,
                        Stat.WIJSHEID));
        AltijdBonus.TABEL
                .put("schaakpionnetje", new AltijdBonus.Bonus(
                        AltijdBonus.Soort.STAT, 7,
                        Stat.VERDEDIGING));
        // Ids are checked against HUISDIEREN first; an unknown id logs a warning and gives
        // nothing.
        QuestMotor.ACTIES.put("z9_huisdier", (BiConsumer<ServerPlayer, String>) (p, id) -> {   // quest-actie: geef een zone-9-huisdier
            if (HUISDIEREN.stream().noneMatch(h -> h.id().equals(id))) {
                LoggerFactory.getLogger("guhs/z9wezens").warn("z9_huisdier: unknown pet {}", id); return; }
            Huisdieren.geef(p, id);
        });
        // Clears per-player read-aloud state keyed by UUID when a player logs out.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e)
                -> Voorlezen.vergeet(e.getEntity().getUUID()));   // voorleesstand vergeten bij uitloggen
        // Command registration goes through the game event bus.
        NeoForge.EVENT_BUS.addListener(Z9WezensCommando::register);
    }

    /** Vlek-payload naar de client, Aai-payload naar de server. */
    public static void payloads(PayloadRegistrar registrar) {
        // Client handling is queued onto the main thread via enqueueWork before VlekPayload.zet
        // applies the data.
        registrar.playToClient(VlekPayload.TYPE, VlekPayload.STREAM_CODEC, (s, c) ->
                c.enqueueWork(() -> VlekPayload.zet(s)));
        // The click is acted on only when the sender resolves to a ServerPlayer; otherwise the
        // packet is dropped.
        registrar.playToServer(AaiPayload.TYPE, AaiPayload.STREAM_CODEC, (s, c) ->
                c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer p) Voorlezen.klik(p); }));
    }
}
