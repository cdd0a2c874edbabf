/*
 * Declares the NPC entity type and the quest and find items, then wires NPC and quest subsystems
 * to the mod and game event buses. Items are queued on ITEMS by the static initialiser when the
 * class loads, and register(modBus) attaches both deferred registers to the mod bus. After that it
 * initialises subsystems, installs one per-tick callback, and adds listeners for server start and
 * stop, block and entity clicks, login, logout and commands. payloads forwards network payload
 * registration to three payload classes.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstPayloads;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstWezens;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstWezensPayload;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.world.TikWacht;

public final class NpcRegistry {
    private NpcRegistry() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * The entity type is built with noSave, so entities of this type are not written to the world
     * save. It has a 0.9 by 0.8 hitbox and a client tracking range of 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RijkGuh>> GUH = ENTITIES.register(
            "vr_npc_guh",
            () -> EntityType.Builder.<RijkGuh>of(RijkGuh::new, MobCategory.MISC)
                    .sized(0.9f, 0.8f)
                    .eyeHeight(0.55f)
                    .clientTrackingRange(10)
                    .noSave()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Guhs.id("vr_npc_guh"))));

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    @SuppressWarnings("unchecked")
    public static final Map<String, DeferredItem<Item>> QUEST_ITEMS = new LinkedHashMap<>();

    static {
        // Nine quest item ids, each registered as "vr_npc_" + id and stacking to 64. metLore gives
        // lore only to mika_speldje, using the key item.guhs.vr_npc_mika_speldje.lore.
        for (String id : new String[] {
                "grauwe_pluis", "wolletje",
                "zwamhoedje", "slijmdruppel", "druppelkristal", "kistje",
                "wortelzwam",
                "brief",
                "mika_speldje"
        }) {
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem("vr_npc_" + id,
                    () -> metLore(new Item.Properties().stacksTo(64), id, "vr_npc_", "mika_speldje")));
        }
        // Six find items registered as "vr_vondst_" + id. Their holders are not stored in
        // QUEST_ITEMS or any other field here.
        for (String id : new String[] {"pluisplukje", "pootjes", "vermomming", "strootje", "kijker", "lantaarn"}) {
            ITEMS.registerSimpleItem("vr_vondst_" + id);
        }
    }

    /**
     * Changes the given Properties in place and returns the same object. Lore is added only when
     * id is among metLore, as one grey italic translatable line keyed "item.guhs." + prefix + id +
     * ".lore". If metLore is empty, or id is not in it, p comes back unchanged.
     */
    public static Item.Properties metLore(Item.Properties p, String id, String prefix, String... metLore) {
        if (Arrays.asList(metLore).contains(id)) {
            p.component(DataComponents.LORE,
                    new ItemLore(
                            List.of(Component.translatable("item.guhs." + prefix + id + ".lore")
                                    .withStyle(ChatFormatting.GRAY,
                                            ChatFormatting.ITALIC))));
        }
        return p;
    }

    @SuppressWarnings("deprecation")
    public static void register(IEventBus modBus) {
        // Both deferred registers must be attached to the mod bus here, before registry events
        // fire, or the entity and items are never registered.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // Every living entity type needs attributes. GUH gets the GuhEntity attribute set in the
        // attribute creation event.
        modBus.addListener((EntityAttributeCreationEvent e) -> e.put(GUH.get(), GuhEntity.createAttributes().build()));

        QuestMotor.init();
        KamerTips.init();
        Werver.init();
        RijdierQuests.init();
        NpcHaken.registreer();
        SchatKistjes.registreer();
        Escortes.init();
        HoofdlijnMigratie.registreer();

        // A single callback advances every listed subsystem with the server, in the order written
        // here.
        TikWacht.post("NpcRegistry:71", e -> {
            Npcs.tick(e.getServer());
            NpcHaken.tick(e.getServer());
            Escortes.tick(e.getServer());
            NpcMarkers.tick(e.getServer());
            NpcVolg.tick(e.getServer());
            Verhaal.tick(e.getServer());
            Werver.tick(e.getServer());
            RijdierQuests.tick(e.getServer());
            SchatKistjes.tick(e.getServer());
            Vondsten.tick(e.getServer());
            VondstWezens.tick(e.getServer());
        });
        // Runs on each server start: quests are loaded through Quests.alle first, then the arena,
        // spy and NPC roles are linked.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            Quests.alle();
            Verhaal.registreerArena();
            Verhaal.koppelSpion();
            NpcRollen.koppelAlles();
        });
        NeoForge.EVENT_BUS.addListener(NpcHaken::klikBlok);
        // Registered at LOWEST priority, so NpcKlik.klik runs after listeners registered at higher
        // priorities.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, NpcKlik::klik);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> Werver.wis());
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The tip is shown only to server-side players whose status for hq01_welkom is not 0.
            if (e.getEntity() instanceof ServerPlayer p
                    && Questlog.status(p, "hq01_welkom") != 0) {
                Tips.toon(p, "vadsrijk.npc.tip.weergave");
            }
        });
        // On logout, per-player state is dropped by UUID from seven subsystems, and Escortes also
        // receives the server.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            NpcMarkers.vergeet(e.getEntity().getUUID());
            NpcVolg.vergeet(e.getEntity().getUUID());
            Vondsten.vergeet(e.getEntity().getUUID());
            VondstWezens.vergeet(e.getEntity().getUUID());
            KamerTips.vergeet(e.getEntity().getUUID());
            Reiskaart.vergeet(e.getEntity().getUUID());
            RijdierQuests.vergeet(e.getEntity().getUUID());
            Escortes.uitgelogd(e.getEntity().level().getServer(), e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener(NpcCommando::register);
    }

    /**
     * Payload registration for NPCs, finds and find creatures is gathered here so one registrar
     * call covers all three.
     */
    public static void payloads(PayloadRegistrar registrar) {
        NpcPayloads.register(registrar);
        VondstPayloads.register(registrar);
        VondstWezensPayload.register(registrar);
    }
}
