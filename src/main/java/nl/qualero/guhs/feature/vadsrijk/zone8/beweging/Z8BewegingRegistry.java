/*
 * Wires the zone-8 movement layer into the mod by registering three entity types, plugging scene
 * and track actions into the quest engine and quest robot, and adding player, dismount and tick
 * listeners. It also adds the gamemaster test commands. `register` must be given the mod bus,
 * while `payloads` is called separately with a payload registrar. On the game bus, login resyncs
 * payloads and restores track and scene state, a dimension change only resyncs, and logout clears
 * track, scene and puzzle state. A periodic server tick drives tracks for players inside the
 * Vadsrijk, and scenes and devices once per second.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.world.TikWacht;

/** Aansluiting van de beweging-laag: entiteiten, luisteraars, payloads en testcommando's. */
public final class Z8BewegingRegistry {
    private Z8BewegingRegistry() {}

    /**
     * Prefix for translation keys, such as `K + "cmd.reset"` in the reset command.
     */
    public static final String K = "vadsrijk.z8beweging.";

    /**
     * Entries on this register under the "guhs" namespace only become real entity types once
     * `register` hands `ENTITY_TYPES` to the mod bus.
     */
    public static final DeferredRegister<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, "guhs");

    /**
     * The seat entity is the only one of the three types built without `noSave`, so seats are
     * written to disk with their chunk; `updateInterval` 20 means position updates go out once per
     * second.
     */
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<BaanZitje>> ZITJE =
            ENTITY_TYPES.register("vr_z8_baanzitje", () -> EntityType.Builder
                    .of(BaanZitje::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(1.2F, 1.0F).noSummon().fireImmune().clientTrackingRange(12).updateInterval(20)
                    .build(ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                            nl.qualero.guhs.Guhs.id("vr_z8_baanzitje"))));

    /** Toestel: nooit summonbaar en niet opgeslagen. */
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<Z8Toestel>> TOESTEL =
            ENTITY_TYPES.register("vr_z8_toestel", () -> EntityType.Builder
                    .of(Z8Toestel::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(1.2F, 1.9F).noSummon().noSave().fireImmune().clientTrackingRange(6).updateInterval(40)
                    .build(ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                            nl.qualero.guhs.Guhs.id("vr_z8_toestel"))));

    /** Decoranker: nooit summonbaar en niet opgeslagen. */
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<DecorAnker>> DECOR =
            ENTITY_TYPES.register("vr_z8_decor", () -> EntityType.Builder
                    .of(DecorAnker::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.2F, 0.2F).noSummon().noSave().fireImmune().clientTrackingRange(1).updateInterval(200)
                    .build(ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                            nl.qualero.guhs.Guhs.id("vr_z8_decor"))));

    /** Aanroepen met de mod-bus. */
    public static void register(IEventBus bus) {
        // Attaches the deferred entity types to the mod bus; the holders above stay unresolved
        // until that bus fires registration.
        ENTITY_TYPES.register(bus);
        // Quest data that names the action "z8_scene" or "z8_baan" is routed to `Z8Scenes.speel`
        // or `Z8Banen.start`.
        QuestMotor.ACTIES.put("z8_scene", Z8Scenes::speel);
        QuestMotor.ACTIES.put("z8_baan", Z8Banen::start);
        // Builds the cutscenes; this returns early when the finale already exists, so a second
        // call does not register the films again.
        Z8Films.registreer();
        Z8Scenes.init();
        Z8Puzzels.init();
        Toestellen.init();
        // Questrobot: door scènes spoelen en een open puzzel oplossen.
        QuestRobot.SPOEL.add(Z8Scenes::spoel);
        // Because `&&` short-circuits, `losOp` is only tried when a puzzle is open; with none open
        // the predicate returns false.
        QuestRobot.LOS_OP.add(p -> Z8Puzzels.open(p) != null && Z8Puzzels.losOp(p));

        // Commands go on the game bus, not on the mod bus passed in.
        NeoForge.EVENT_BUS.addListener(Z8BewegingRegistry::commandos);

        // Elke speler resynct bij login en dimensieschakel.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only server-side players are handled; other entity types in the event are ignored.
            if (e.getEntity() instanceof ServerPlayer p) {
                Z8BewegingPayloads.sync(p);
                Z8Banen.ingelogd(p);
                Z8Scenes.ingelogd(p);
            }
        });
        // A dimension change only resends payloads; track and scene state are not restored here,
        // unlike at login.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                Z8BewegingPayloads.sync(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                Z8Banen.uitgelogd(p);
                Z8Scenes.uitgelogd(p);
                // On logout, track and scene state are handed back and the player's puzzle state
                // is dropped.
                Z8Puzzels.vergeet(p);
            }
        });
        // Uitstappen uit een baanzitje alleen als de rit het toestaat.
        NeoForge.EVENT_BUS.addListener((EntityMountEvent e) -> {
            // The dismount is cancelled only server-side, only for a `BaanZitje`, and only when
            // `Z8Banen` forbids leaving, which keeps the rider seated.
            if (e.isDismounting() && !e.getLevel().isClientSide()
                    && e.getEntityBeingMounted() instanceof BaanZitje z
                    && !Z8Banen.magUitstappen(e.getEntityMounting(), z)) {
                e.setCanceled(true);
            }
        });
        // Uses server tick parity: tracks advance on every even tick, and scenes and devices on
        // ticks where the count mod 20 is 7, for example ticks 7, 27 and 47.
        TikWacht.post("Z8Beweging", e -> {
            int tik = e.getServer().getTickCount();
            if (tik % 2 == 0) {
                for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
                    // Track ticks run only for players currently inside the Vadsrijk.
                    if (Vadsrijk.in(p)) Z8Banen.tik(p);
                }
            }
            if (tik % 20 == 7) {
                Z8Scenes.tik(e.getServer());
                Toestellen.tik(e.getServer());
            }
        });
    }

    /**
     * Payload types are registered through this separate hook, which receives the registrar.
     */
    public static void payloads(net.neoforged.neoforge.network.registration.PayloadRegistrar r) {
        Z8BewegingPayloads.registreer(r);
    }

    /** Testteleport naar een vastgelegde plek in het vadsrijk. */
    private static int tp(net.minecraft.commands.CommandSourceStack src, net.minecraft.core.BlockPos b)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Throws a command syntax exception when the source is not a player, which ends the
        // command.
        net.minecraft.server.level.ServerPlayer p = src.getPlayerOrException();
        ServerLevel sl = Vadsrijk.level(src.getServer());
        // A null position comes from the "plek" command when the device name is unknown.
        if (b == null || sl == null) {
            src.sendFailure(net.minecraft.network.chat.Component.literal("Onbekende plek"));
            return 0;
        }
        // Players outside the Vadsrijk are moved in first, so the teleport below targets the
        // Vadsrijk level.
        if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
        // Loads the target chunk before the floor height is looked up and the player is moved.
        sl.getChunk(b);
        // Lands on the block centre (+0.5 on X and Z), at the height `Npcs.vloer` gives, with zero
        // velocity, the current yaw and pitch 0.
        p.teleport(new net.minecraft.world.level.portal.TeleportTransition(sl,
                new net.minecraft.world.phys.Vec3(b.getX() + 0.5, Npcs.vloer(sl, b), b.getZ() + 0.5),
                net.minecraft.world.phys.Vec3.ZERO, p.getYRot(), 0F,
                net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        return 1;
    }

    // ---------------------------------------------------------- testcommando's
    @SuppressWarnings("SameReturnValue")
    private static void commandos(net.neoforged.neoforge.event.RegisterCommandsEvent e) {
        // The `z8beweging` tree requires gamemaster permission level.
        com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> z =
                net.minecraft.commands.Commands.literal("z8beweging")
                        .requires(net.minecraft.commands.Commands.hasPermission(net.minecraft.commands.Commands.LEVEL_GAMEMASTERS));
        // "scene" takes a greedy string, so the id may contain spaces; suggestions come from the
        // scene definitions.
        z.then(net.minecraft.commands.Commands.literal("scene")
                .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(Z8Scenes.DEFS.keySet(), b))
                        .executes(c -> {
                            Z8Scenes.speel(c.getSource().getPlayerOrException(),
                                    com.mojang.brigadier.arguments.StringArgumentType.getString(c, "id"));
                            return 1;
                        })));
        z.then(net.minecraft.commands.Commands.literal("baan")
                .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                Banen.RITTEN.stream().map(Banen.Rit::id), b))
                        .executes(c -> {
                            net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
                            String id = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "id");
                            // If the track is not open yet, the "hert" puzzle is marked solved
                            // first; the command returns 1 only when `start` yields a non-null
                            // result.
                            if (!Z8Banen.open(p, id)) BewegingData.zetOpgelost(p, "hert");
                            return Z8Banen.start(p, id) != null ? 1 : 0;
                        })));
        // "puzzel <id>" opens a puzzle, and "puzzel <id> los" opens it and then solves it,
        // returning 1 only on success.
        z.then(net.minecraft.commands.Commands.literal("puzzel")
                .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(Z8Puzzels.PUZZELS, b))
                        .executes(c -> {
                            Z8Puzzels.open(c.getSource().getPlayerOrException(),
                                    com.mojang.brigadier.arguments.StringArgumentType.getString(c, "id"));
                            return 1;
                        })
                        .then(net.minecraft.commands.Commands.literal("los")
                                .executes(c -> {
                                    net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
                                    Z8Puzzels.open(p, com.mojang.brigadier.arguments.StringArgumentType.getString(c, "id"));
                                    return Z8Puzzels.losOp(p) ? 1 : 0;
                                }))));
        z.then(net.minecraft.commands.Commands.literal("plek")
                .then(net.minecraft.commands.Commands.argument("toestel", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(Toestellen.ALLE.keySet(), b))
                        .executes(c -> {
                            // An unknown device name gives null here, which `tp` reports as an
                            // unknown place.
                            Toestellen.Toestel t = Toestellen.ALLE.get(
                                    com.mojang.brigadier.arguments.StringArgumentType.getString(c, "toestel"));
                            return tp(c.getSource(), t == null ? null : Banen.plek(t.plek()));
                        })));
        z.then(net.minecraft.commands.Commands.literal("reset")
                .executes(c -> {
                    net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
                    // Clears the player's movement data and the player's record of every scene
                    // film that has one.
                    BewegingData.wis(p);
                    for (Z8Scenes.Def d : Z8Scenes.DEFS.values()) {
                        if (d.film() != null) nl.qualero.guhs.feature.verhaal.Cutscenes.vergeet(p, d.film());
                    }
                    c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.translatable(K + "cmd.reset"), false);
                    return 1;
                }));
        // The tree is wrapped by `VadsrijkCommando.wortel` before registering, so it hangs under
        // the shared Vadsrijk command root.
        e.getDispatcher().register(VadsrijkCommando.wortel(z));
    }
}
