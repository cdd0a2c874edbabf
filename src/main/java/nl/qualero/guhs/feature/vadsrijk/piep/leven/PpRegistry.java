/*
 * Sets up the Piep Paradijs feature: three NPC entity types, six plain items, their attributes,
 * two cosmetics, a server tick hook, click, spawn and logout listeners, and an admin command.
 * register must receive the mod bus: the two DeferredRegisters are attached to it there, and the
 * entity holders used in the attribute listener only resolve after that. The piepleven command
 * tree teleports to named places and starts or resets parts of the feature for the calling player.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.world.TikWacht;

/** Piep Paradijs: de entities, de items, de cosmetica, de haken en het beheercommando. */
public final class PpRegistry {
    private PpRegistry() {}

    /**
     * Entity types are registered under the "guhs" namespace; the holders below are lazy and can
     * only be read with get() once this register has been attached to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * MUIS and BLUB use the same PpNpc class and differ only in the boolean passed to its
     * constructor (false here, true for BLUB) and in their hitbox size; noSave keeps these
     * entities out of saved chunk data.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PpNpc>> MUIS = ENTITIES.register("vr_pp_muis",
            () -> EntityType.Builder.<PpNpc>of((t, l) -> new PpNpc(t, l, false), MobCategory.MISC)
                    .sized(0.75F, 0.75F).eyeHeight(0.5F).clientTrackingRange(10).noSave()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_pp_muis"))));

    public static final DeferredHolder<EntityType<?>, EntityType<PpNpc>> BLUB = ENTITIES.register("vr_pp_blub",
            () -> EntityType.Builder.<PpNpc>of((t, l) -> new PpNpc(t, l, true), MobCategory.MISC)
                    .sized(0.8F, 0.85F).eyeHeight(0.5F).clientTrackingRange(10).noSave()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_pp_blub"))));

    /**
     * KIJKER uses its own PpKijker class; like the other two it has MISC category, a tracking
     * range of 10 chunks and is not saved.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PpKijker>> KIJKER = ENTITIES.register("vr_pp_kijker",
            () -> EntityType.Builder.of(PpKijker::new, MobCategory.MISC)
                    .sized(0.9F, 0.8F).eyeHeight(0.55F).clientTrackingRange(10).noSave()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_pp_kijker"))));

    /** De eenvoudige items van Piep Paradijs. */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    static {
        // Each of these six ids becomes a plain item with default properties; their models and
        // names come from resources, not from code.
        for (String id : List.of("vr_pp_herinnering", "vr_pp_spaak", "vr_pp_kopje", "vr_pp_hoefje",
                "vr_pp_lampje", "vr_pp_eitje"))
            ITEMS.registerSimpleItem(id, Item.Properties::new);
    }

    /** Registreert alles van Piep Paradijs op de mod-bus en op de game-bus. */
    public static void register(IEventBus modBus) {
        // Both registers must be attached before the mod bus fires its registry events, or the
        // MUIS/BLUB/KIJKER holders would fail when read.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // Every living entity type needs an attribute map before it can spawn; all three types
        // reuse the same attribute set built by GuhEntity.createAttributes.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(MUIS.get(), GuhEntity.createAttributes().build());
            e.put(BLUB.get(), GuhEntity.createAttributes().build());
            e.put(KIJKER.get(), GuhEntity.createAttributes().build());
        });
        PpNpcs.init();
        PpHaken.registreer();
        PpBoek.registreer();
        // cosmetica die je vrijspeelt met het boek van zone_piep
        Cosmetica.registreer(new Cosmetica.Ding("accessoire:bloemenkransje", Cosmetica.Soort.ACCESSOIRE,
                "boek:zone_piep:50", null, 0, 90));
        Cosmetica.registreer(new Cosmetica.Ding("accessoire:muisjesoortjes", Cosmetica.Soort.ACCESSOIRE,
                "boek:zone_piep:100", null, 0, 90));
        // The string key names this tick callback in TikWacht; each call just forwards the server
        // to PpHaken.tick.
        TikWacht.post("PpRegistry:tick", e -> {
            PpHaken.tick(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener(PpHaken::opKlik);
        NeoForge.EVENT_BUS.addListener(PpHaken::opSpawn);
        // wie uitlogt, wordt vergeten
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> PpHaken.vergeet(e.getEntity().getUUID()));
        // wie uitrust maar niet meer in het Vadsrijk is, stopt met rusten
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            var speler = e.getEntity();
            // Only acts for a server player who is resting according to PpHaken and is not inside
            // the Vadsrijk according to Vadsrijk.in.
            if (speler instanceof ServerPlayer p && PpHaken.uitgerust(p) && !Vadsrijk.in(p))
                PpHaken.stopRust(p);
        });
        NeoForge.EVENT_BUS.addListener(PpRegistry::commando);
    }

    private static void commando(RegisterCommandsEvent event) {
        // The whole piepleven tree requires gamemaster permission, so every subcommand below
        // inherits that check.
        var m = Commands.literal("piepleven").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Suggestions list all POI keys followed by all NPC keys, so tab completion offers both
        // kinds of place under one argument.
        m.then(Commands.literal("tp").then(Commands.argument("plek", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Stream.concat(PpLevenPlekken.POI.keySet().stream(), PpLevenPlekken.NPC.keySet().stream()), b))
                .executes(c -> {
            String id = StringArgumentType.getString(c, "plek");
            // POI ids are checked first, so an id present in both maps teleports to the POI; an
            // unknown id gives null.
            var b = PpLevenPlekken.POI.containsKey(id) ? PpLevenPlekken.POI.get(id) : PpLevenPlekken.NPC.get(id);
            var l = Vadsrijk.level(c.getSource().getServer());
            // Returning 0 reports failure to Brigadier without a message, both for an unknown id
            // and when the Vadsrijk level is not available.
            if (b == null || l == null) return 0;
            // Block coordinates shift right by 4 to get chunk coordinates, e.g. x=37 gives chunk 2
            // and x=-1 gives chunk -1; loading it first lets staanPlek read real blocks.
            l.getChunk(b.getX() >> 4, b.getZ() >> 4);   // de chunk laden voordat er een staanplek gezocht wordt
            BlockPos s = Npcs.staanPlek(l, b);
            var p = c.getSource().getPlayerOrException();
            // iets zuidelijker neerzetten, kijkend naar het noorden
            p.teleport(new TeleportTransition(l, new Vec3(s.getX() + 0.5, s.getY(), s.getZ() + 2.5),
                    Vec3.ZERO, 180, 10, TeleportTransition.DO_NOTHING));
            return 1;
        })));
        m.then(Commands.literal("koortje").executes(c -> {
            PpKoortje.begin(c.getSource().getPlayerOrException());
            return 1;
        }));
        m.then(Commands.literal("rust").executes(c -> {
            // Starts resting as if at the "hangmat" spot, without checking where the player
            // stands.
            PpHaken.rust(c.getSource().getPlayerOrException(), "hangmat");
            return 1;
        }));
        m.then(Commands.literal("gevonden").executes(c -> {
            Questlog.zetVlag(c.getSource().getPlayerOrException(), "pp_gevonden", true);
            return 1;
        }));
        m.then(Commands.literal("reset").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // Clears the PpHaken state first, then forgets only quests whose id starts with "pp_";
            // quests of other zones stay untouched.
            PpHaken.wis(p);
            for (var q : Quests.alle().values())
                if (q.id().startsWith("pp_")) Questlog.vergeet(p, q.id());
            c.getSource().sendSuccess(() -> Component.literal("Piep Paradijs: quests, vondsten en plekjes gewist"), false);
            return 1;
        }));
        m.then(Commands.literal("status").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // Counts progress for the zone_piep completion zone; the status line shows it as
            // done/total next to the area flags, world place count and album species count.
            var t = Voltooiing.tel(p, Voltooiing.zone("zone_piep"));
            c.getSource().sendSuccess(() -> Component.literal(
                    "gevonden=" + PpGebied.gevonden(p) + " in=" + PpGebied.in(p)
                    + " boek=" + t.klaar() + "/" + t.totaal()
                    + " wereld=" + PpLevenPlekken.metWereld() + " ("
                    + PpLevenPlekken.WERELD.size() + " plekken)"
                    + " album=" + PpAlbumBrug.soorten().size()), false);
            return 1;
        }));
        // The built tree is handed to VadsrijkCommando.wortel and the result is what actually gets
        // registered with the dispatcher.
        event.getDispatcher().register(VadsrijkCommando.wortel(m));
    }
}
