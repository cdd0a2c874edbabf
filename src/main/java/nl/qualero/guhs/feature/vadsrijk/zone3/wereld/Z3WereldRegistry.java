/*
 * Wires zone 3 into the server during mod setup. It adds a server-start hook for the flat areas,
 * the quest action, NPC bindings and lift routes, and copies the wind columns into Z3Wind. It also
 * registers a per-tick handler for lift boards and lookout panoramas, a right-click interceptor
 * for the dock bell and lift buttons, and the developer commands. Each call to register adds every
 * listener again, so it is meant to be called once. The tick and click handlers rely on
 * Z3WereldPlekken data and on Vadsrijk.level finding the realm level.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wereld;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.wereld.Uitkijken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Wind;
import nl.qualero.guhs.world.TikWacht;

/**
 * Opbouw van zone 3: gebieden, de reis, de liften, de windkolommen, de uitkijken,
 * NPC-koppelingen en de ontwikkelcommando's.
 */
public final class Z3WereldRegistry {
    private Z3WereldRegistry() {
    }

    /**
     * Used by the tick and click handlers to limit work to players standing inside zone 3.
     */
    public static boolean inZone3(double x, double z) {
        return Z3WereldPlekken.inZone3(x, z);
    }

    public static void register(IEventBus modBus) {
        // Areas are added when a server is about to start; vlakkeGebieden checks Gebieden first so
        // a later start in the same process does not add them twice.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> vlakkeGebieden());

        // quest-actie: met het luchtschip naar de Honingtak
        QuestMotor.ACTIES.put("z3_vlieg",
                (BiConsumer<ServerPlayer, String>)
                        (p, naar) -> Z3Reizen.naarHoningtak(p));
        // NPC bindings and lift routes are registered at mod setup, before any server or level
        // exists.
        npcBindingen();
        Z3Liften.viaRoutes();

        // windkolommen doorgeven aan het windsysteem
        Z3Wind.KOLOMMEN =
                Z3WereldPlekken.WINDKOLOMMEN.stream().map(w ->
                        new Z3Wind.Kolom(
                                w.id(), w.x(), w.z(), w.y0(), w.y1(), w.r(), w.lx(), w.lz()))
                        .toList();

        // Runs every server tick under this key and does nothing while the realm level is not
        // loaded; the realm's game time drives both schedules below.
        TikWacht.post("Z3WereldRegistry:65", e -> {
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl == null) {
                return;
            }
            long t = sl.getGameTime();
            // Lift boards refresh every 40 ticks at game times 13, 53, 93 and so on; these all
            // leave remainder 3 modulo 10, so they never share a tick with the player check.
            if (t % 40 == 13) {
                Z3LiftBorden.tick(sl);
            }
            for (ServerPlayer p : sl.players()) {
                // The t % 10 test sits in the loop condition, so players are only examined every
                // tenth tick; spectators and players in a running scene are skipped, so a panorama
                // never starts over a scene.
                if (!inZone3(p.getX(), p.getZ()) || p.isSpectator()
                        || t % 10 != 0 || RijkScenes.bezig(p)) {
                    continue;
                }
                // uitkijken: één panorama per speler per plek
                for (WereldPlekken.Uitkijk u : Z3WereldPlekken.UITKIJKEN) {
                    // A squared distance under 36 means within 6 blocks of the bottom centre of
                    // the lookout's top block.
                    if (p.position().distanceToSqr(Vec3.atBottomCenterOf(u.top())) < 36.0) {
                        SpelerData d = Spelers.data(p);
                        // The add result is treated as a first visit, so each lookout plays once
                        // per player; the uitkijk dev command can replay it.
                        if (d.gezien.add("vr_w_uitkijk_" + u.id())) {
                            Uitkijken.panorama(p, u);
                        }
                    }
                }
            }
        });

        // High priority lets this run before normal-priority listeners; only main-hand clicks are
        // handled because a right-click event fires once per hand.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerInteractEvent.RightClickBlock e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p)
                    || !Vadsrijk.in(p) || e.getHand() != InteractionHand.MAIN_HAND
                    || !inZone3(p.getX(), p.getZ())) {
                return;
            }
            // dokbel of liftknop: de klik afvangen
            if (Z3Reizen.klik(p, e.getPos()) || Z3Liften.klik(p, e.getPos())) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
            }
        });
        NeoForge.EVENT_BUS.addListener(Z3WereldRegistry::commandos);
    }

    /** Voegt de vlakke gebieden van zone 3 vooraan toe, tenzij dat al gebeurd is. */
    static void vlakkeGebieden() {
        if (Gebieden.van("z3_kruinzee") != null) {
            return;
        }
        // The ring covers x 1024 to 1727 and z -1024 to -129 for levels 30 to 50 and is no city;
        // the argument order matches the Gebied3 mapping in the loop.
        Gebieden.voegVooraan(
                new Gebieden.Gebied(
                        "z3_ring", 1024, -1024, 1727, -129, 30, 50, false));
        for (Z3WereldPlekken.Gebied3 g : Z3WereldPlekken.GEBIEDEN) {
            // Only the zeppelin yard and Honingtak entries that are not cylinders are copied;
            // every other zone 3 area stays out of Gebieden.
            if (!g.cilinder() && (g.id().equals("z3_zeppelinwerf")
                    || g.id().equals("z3_honingtak"))) {
                Gebieden.voegVooraan(
                        new Gebieden
                                .Gebied(g.id(), g.a(), g.b(), g.c(), g.d(),
                                g.minLevel(), g.maxLevel(), g.stad()));
            }
        }
    }

    /** NPC-koppelingen van de wereld: de honinglift en de grotlantaarns. */
    static void npcBindingen() {
        // honinglift vrijgeven via een questvlag
        NpcRollen.koppel("z3_honinglift_open", p -> Questlog.zetVlag(p, "z3_honinglift", true));
        // honinglift laten rijden; arg: op | neer
        NpcRollen.koppelMet("z3_honinglift", (p, arg) -> {
            // The lift is looked up on each use and a missing lift does nothing; "op" rides up,
            // and any other argument, null included, rides down.
            Z3WereldPlekken.Lift l = Z3Liften.lift("honinglift");
            if (l != null) {
                Z3Liften.rijd(p, l, "op".equals(arg));
            }
        });
        // grotlantaarn aansteken: zielenlantaarn wordt een gewone lantaarn
        NpcRollen.koppelMet("z3_grotlantaarn", (p, arg) -> {
            // The NPC argument picks the post by suffix, so arg x looks up plek
            // "hart_grotlantaarn_x"; the lamp sits two blocks above it.
            BlockPos b = Z3WereldPlekken.plek("hart_grotlantaarn_" + arg);
            if (b != null && p.level() instanceof ServerLevel sl) {
                BlockPos lamp = b.above(2);
                // Only a soul lantern is swapped, so triggering again leaves a lit lantern alone
                // but still shows the flames; flag 3 updates neighbours and clients.
                if (sl.getBlockState(lamp).is(Blocks.SOUL_LANTERN)) {
                    sl.setBlock(lamp, Blocks.LANTERN.defaultBlockState(), 3);
                }
                sl.sendParticles(ParticleTypes.FLAME, lamp.getX() + 0.5, lamp.getY() + 0.5,
                        lamp.getZ() + 0.5, 12, 0.2, 0.2, 0.2, 0.01);
            }
        });
    }

    /**
     * Every dev subcommand needs gamemaster permission; the z3wereld literal itself has no
     * requirement.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z3wereld");
        // string() also accepts quoted ids, unlike the word() arguments for lifts and lookouts.
        w.then(dev("plek").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    Z3WereldPlekken.ALLE.keySet().forEach(b::suggest);
                    return b.buildFuture();
                })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    BlockPos b = Z3WereldPlekken.plek(StringArgumentType.getString(c, "id"));
                    // The target is always the realm level, whatever dimension the player is in;
                    // players outside the realm are first moved in by naarBinnen.
                    ServerLevel sl = Vadsrijk.level(p.level().getServer());
                    if (b == null || sl == null) {
                        c.getSource().sendFailure(Component.literal("Onbekende plek (zie POI_Z3.md)"));
                        return 0;
                    }
                    if (!Vadsrijk.in(p)) {
                        VadsrijkCommando.naarBinnen(p, false);
                    }
                    p.teleport(new TeleportTransition(
                            sl, Vec3.atBottomCenterOf(b), Vec3.ZERO, p.getYRot(), 0f,
                            TeleportTransition.DO_NOTHING));
                    return 1;
                })));
        w.then(dev("gebied").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Area and mob zone are looked up separately at the player's position and shown as "-"
            // when none matches.
            Z3WereldPlekken.Gebied3 g = Z3WereldPlekken.gebied(p.getX(), p.getY(), p.getZ());
            Z3WereldPlekken.Gebied3 m = Z3WereldPlekken.mobzone(p.getX(), p.getY(), p.getZ());
            c.getSource().sendSuccess(() -> Component.literal("gebied "
                    + (g == null ? "-" : g.id()) + ", mobzone "
                    + (m == null ? "-" : m.id())), false);
            return 1;
        }));
        // reis testen, of de eerste aankomst opnieuw laten gelden
        w.then(dev("vlieg")
                .then(Commands.literal("honingtak").executes(c -> Z3Reizen.naarHoningtak(c.getSource()
                        .getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("opnieuw").executes(c -> {
                    // Without this key naarHoningtak plays the full opening again and reapplies
                    // the zone 2 and level check for non-creative players.
                    Spelers
                            .data(c.getSource().getPlayerOrException()).gezien
                            .remove(Z3Reizen.GEZIEN_EERSTE);
                    return 1;
                })));

        // lift testen
        w.then(dev("lift").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> {
                    Z3WereldPlekken.LIFTEN.forEach(l -> b.suggest(l.id()));
                    return b.buildFuture();
                })
                .then(Commands.literal("op").executes(c -> {
                    Z3WereldPlekken.Lift l = Z3Liften.lift(StringArgumentType.getString(c, "id"));
                    // Yields 1 only when the lift exists and rijd reports success, so the command
                    // result reflects the ride.
                    return l != null && Z3Liften.rijd(c.getSource().getPlayerOrException(),
                            l, true) ? 1 : 0;
                }))
                .then(Commands.literal("neer").executes(c -> {
                    Z3WereldPlekken.Lift l = Z3Liften.lift(StringArgumentType.getString(c, "id"));
                    return l != null && Z3Liften.rijd(c.getSource().getPlayerOrException(),
                            l, false) ? 1 : 0;
                }))));
        // panorama van een uitkijk afspelen
        w.then(dev("uitkijk").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> {
                    Z3WereldPlekken.UITKIJKEN.forEach(u -> b.suggest(u.id()));
                    return b.buildFuture();
                })
                .executes(c -> {
                    // The first lookout with a matching id plays; an unknown id returns 0 without
                    // a message.
                    String id = StringArgumentType.getString(c, "id");
                    for (WereldPlekken.Uitkijk u : Z3WereldPlekken.UITKIJKEN) {
                        if (u.id().equals(id)) {
                            Uitkijken.panorama(c.getSource().getPlayerOrException(), u);
                            return 1;
                        }
                    }
                    return 0;
                })));
        // The tree is passed through VadsrijkCommando.wortel before registration, so z3wereld is
        // attached under that shared root.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
