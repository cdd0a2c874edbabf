/*
 * Sets up the airship system: it registers the ship and departure-board entity types, runs a
 * server tick hook, wires player events, registers network payloads and builds the "luchtschip"
 * command tree. Ships advance on every server tick through Luchtschepen.tick, and Zicht recomputes
 * view distance on a slower cadence. Login, logout, dimension change and respawn events are
 * forwarded to Luchtschepen, Zicht and Tijd. register(modBus) attaches the entity register and
 * every listener, including the one that builds the commands; payloads(PayloadRegistrar) is a
 * separate entry point. Each subcommand is built through dev(), so all of them need gamemaster
 * permission.
 */
package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldReizen;
import nl.qualero.guhs.world.TikWacht;

/**
 * Bedrading van het luchtschip-systeem: twee entity-types, de tick,
 * event-listeners, commando's en alle payloads.
 */
public final class LuchtschipRegistry {

    /**
     * Only static members live here, so the class is never instantiated.
     */
    private LuchtschipRegistry() {}

    /**
     * Entries use the "guhs" namespace, and their holders only resolve once register(modBus) has
     * attached this register to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * The ship is 7 blocks wide and 2.2 tall, is excluded from /summon, is not written to saves
     * and ignores fire. It is tracked from 20 chunks away and synced every 20 ticks, and its
     * resource key must match the registered name "vr_luchtschip".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LuchtschipEntity>> SCHIP =
            ENTITY_TYPES.register("vr_luchtschip", () -> EntityType.Builder
                    .<LuchtschipEntity>of(LuchtschipEntity::new, MobCategory.MISC)
                    .sized(7.0F, 2.2F)
                    .noSummon()
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(20)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_luchtschip"))));

    /** Het vertrekbord bij de pier van een haven (zie {@link VertrekbordEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<VertrekbordEntity>> BORD =
            ENTITY_TYPES.register("vr_luchtschip_bord", () -> EntityType.Builder
                    .<VertrekbordEntity>of(VertrekbordEntity::new, MobCategory.MISC)
                    .sized(2.4F, 0.32F)
                    .nameTagOffset(-0.4F)
                    .noSummon()
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(4)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_luchtschip_bord"))));

    public static void register(IEventBus modBus) {
        // This must happen on the mod bus; any SCHIP or BORD lookup before registration would
        // fail.
        ENTITY_TYPES.register(modBus);

        // Schepen elke tick, het zicht eens per seconde.
        TikWacht.post("LuchtschipRegistry:58", event -> {
            Luchtschepen.tick(event.getServer());
            // This runs only on ticks divisible by 20: tick 40 triggers Zicht.pas and tick 41 does
            // not, which is once a second at 20 ticks per second.
            if (event.getServer().getTickCount() % 20 == 0) {
                Zicht.pas(event.getServer());
            }
        });

        // Spelerevents rond de schepen.
        var bus = NeoForge.EVENT_BUS;
        // For each listener, the event class is inferred from the parameter type of the referenced
        // method.
        bus.addListener(Luchtschepen::opMount);
        bus.addListener(Luchtschepen::opAanval);
        bus.addListener(Luchtschepen::pierKlik);
        // Typed lambda parameters tell addListener which event class to subscribe to.
        bus.addListener((LivingIncomingDamageEvent event) -> Luchtschepen.opSchade(event));
        bus.addListener((LivingDeathEvent event) -> Luchtschepen.opDood(event));
        // opUitloggen sees every logout entity, and vergeet runs afterwards only when the entity
        // is a ServerPlayer.
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            Luchtschepen.opUitloggen(event);
            if (event.getEntity() instanceof ServerPlayer p) Luchtschepen.vergeet(p);
        });
        // Only ServerPlayer instances get the Zicht.binnen and Tijd.stuur calls on login, after
        // Luchtschepen.opInloggen has run.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            Luchtschepen.opInloggen(event);
            if (event.getEntity() instanceof ServerPlayer p) {
                Zicht.binnen(p);
                Tijd.stuur(p);
            }
        });
        // Na een wereldwissel en na respawn het zicht opnieuw zetten.
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer p) Zicht.binnen(p);
        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer p) Zicht.binnen(p);
        });

        // The command tree is rebuilt whenever the game fires RegisterCommandsEvent.
        bus.addListener(LuchtschipRegistry::commandos);
    }

    /** Registreert de payloads van het luchtschip-systeem. */
    public static void payloads(PayloadRegistrar r) {
        // Both client-bound Tijd payloads hand their field to a static consumer inside
        // enqueueWork, so the consumer runs on the game thread and not on the network thread.
        r.playToClient(Tijd.Schuif.TYPE, Tijd.Schuif.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> Tijd.schuifOntvanger.accept(p.tag())));
        r.playToClient(Tijd.Schimmen.TYPE, Tijd.Schimmen.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> Tijd.schimmenOntvanger.accept(p.stand())));
        // The server-bound step is applied only when the sending player is a ServerPlayer;
        // anything else is ignored.
        r.playToServer(LuchtschipDek.Stap.TYPE, LuchtschipDek.Stap.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    var speler = c.player();
                    if (speler instanceof ServerPlayer sp) LuchtschipDek.stap(sp, p);
                }));
        // The deck state is applied to the level of the receiving client's own player.
        r.playToClient(LuchtschipDek.Stand.TYPE, LuchtschipDek.Stand.STREAM_CODEC,
                (p, c) -> c.enqueueWork(
                        () -> LuchtschipDek.ontvang(c.player().level(), p)));
    }

    // ==== commando's ====

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Every subcommand built here requires permission level LEVEL_GAMEMASTERS.
        return Commands.literal(naam)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> lijnArg() {
        // The argument is a single word, and suggestions list both the letter and the id of every
        // line in Lijnen.ALLE.
        return Commands.argument("lijn", StringArgumentType.word())
                .suggests((c, b) -> {
                    Lijnen.ALLE.forEach(l -> b.suggest(l.letter()));
                    Lijnen.ALLE.forEach(l -> b.suggest(l.id()));
                    return b.buildFuture();
                });
    }

    /**
     * On an unknown name this already sends the failure message and returns null, so callers only
     * need to return 0.
     */
    private static Lijnen.Lijn lijn(CommandContext<CommandSourceStack> c) {
        var lijn = Lijnen.lijn(StringArgumentType.getString(c, "lijn"));
        if (lijn == null) c.getSource().sendFailure(
                Component.literal("Onbekende lijn (0, A, B, C, D)"));
        return lijn;
    }

    /**
     * Zorgt dat de speler in Vadsrijk is en geeft de rijk-wereld terug.
     * null bij ontbrekende dimensie.
     */
    private static ServerLevel rijk(ServerPlayer p) {
        // A player outside Vadsrijk is moved inside first; the result can still be null when the
        // Vadsrijk level is missing.
        if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
        return Vadsrijk.level(p.level().getServer());
    }

    /**
     * The player is teleported to a safe landing near the haven's spot, facing the haven's
     * richting with pitch 0 and no velocity. Nothing happens when the level is null.
     */
    private static void naarPier(ServerPlayer p, Lijnen.Haven h) {
        var rijk = rijk(p);
        if (rijk == null) return;
        var plek = WereldReizen.veiligeLanding(rijk, h.plek());
        p.teleport(new TeleportTransition(rijk, plek, Vec3.ZERO, h.richting(),
                0.0F, TeleportTransition.DO_NOTHING));
    }

    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("luchtschip");

        // dev: status van alle lijnen (zie Luchtschepen.status)
        w.then(dev("lijnen").executes(c -> {
            // Without a Vadsrijk level the command returns 0 silently.
            var rijk = Vadsrijk.level(c.getSource().getServer());
            if (rijk == null) return 0;
            Luchtschepen.status(rijk).forEach(
                    m -> c.getSource().sendSuccess(() -> m, false));
            return 1;
        }));

        // dev: forceer een vertrek over N seconden (default 5) op beide havens
        w.then(dev("vertrek")
                .then(lijnArg().executes(c -> vertrek(c, 5))
                        .then(Commands.argument("seconden", IntegerArgumentType.integer(1, 170))
                                .executes(c -> vertrek(c, IntegerArgumentType.getInteger(c, "seconden"))))));

        // dev: testrit op gewone snelheid - 8 sec tot vertrek, dan dit schip in
        w.then(dev("rij")
                .then(lijnArg()
                        .executes(c -> rij(c, true))
                        .then(Commands.literal("heen").executes(c -> rij(c, true)))
                        .then(Commands.literal("terug").executes(c -> rij(c, false)))));

        // dev: naar de pier van een haven
        w.then(dev("haven")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> {
                            Lijnen.havens().forEach(h -> b.suggest(h.id()));
                            return b.buildFuture();
                        })
                        .executes(c -> {
                            // An unknown id fails before any teleport happens.
                            var haven = Lijnen.haven(StringArgumentType.getString(c, "id"));
                            if (haven == null) {
                                c.getSource().sendFailure(Component.literal("Onbekende haven"));
                                return 0;
                            }
                            // getPlayerOrException throws a CommandSyntaxException when the source
                            // is not a player, such as the console.
                            naarPier(c.getSource().getPlayerOrException(), haven);
                            return 1;
                        })));

        // dev: het schip waarin je zit direct laten landen
        w.then(dev("land").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // Every condition must hold before landing: the vehicle is a LuchtschipEntity with a
            // lijn and a stand, and the player is in a ServerLevel. Any miss gives the same single
            // failure.
            if (!(p.getVehicle() instanceof LuchtschipEntity e)
                    || e.lijn() == null || e.stand() == null
                    || !(p.level() instanceof ServerLevel sl)) {
                c.getSource().sendFailure(Component.literal("Je zit niet in een luchtschip"));
                return 0;
            }
            // The landing target is derived from the ship's current stand toward its own line.
            Luchtschepen.land(sl, e, e.stand().naar(e.lijn()));
            return 1;
        }));

        // dev: schimmen-stand op de client zetten (zie Tijd.Schimmen)
        w.then(dev("schimmen")
                .then(Commands.literal("aan").executes(c -> schimmen(c, 1)))
                .then(Commands.literal("uit").executes(c -> schimmen(c, 0)))
                .then(Commands.literal("altijd").executes(c -> schimmen(c, 2))));

        // de Vadsrijk-zichtafstand tonen of instellen (zie Zicht)
        w.then(dev("zicht")
                .executes(c -> {
                    // Without an argument, this reports the effective, configured and server view
                    // distances side by side.
                    var server = c.getSource().getServer();
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Vadsrijk-zichtafstand: " + Zicht.effectief(server)
                                    + " chunks (ingesteld " + Zicht.ingesteld()
                                    + ", server " + server.getPlayerList().getViewDistance()
                                    + "; config/guhs-vadsrijk-zicht.properties)"), false);
                    return 1;
                })
                .then(Commands.argument("chunks", IntegerArgumentType.integer(0, 32))
                        .executes(c -> {
                            // Values run from 0 to 32 chunks, and the reply shows the effective
                            // distance after setting, not the raw input.
                            Zicht.zet(c.getSource().getServer(),
                                    IntegerArgumentType.getInteger(c, "chunks"));
                            // Passing true also broadcasts the change to other operators.
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Vadsrijk-zichtafstand nu "
                                            + Zicht.effectief(c.getSource().getServer())
                                            + " chunks"), true);
                            return 1;
                        })));

        // dev: de gedeelde klok en de dienstregeling wissen
        w.then(dev("reset").executes(c -> {
            // The clock and the timetable are cleared together and only when the level exists, yet
            // the command returns 1 either way.
            var rijk = Vadsrijk.level(c.getSource().getServer());
            if (rijk != null) {
                Tijd.wis(rijk);
                Dienstregeling.vergeet();
            }
            return 1;
        }));

        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }

    private static int vertrek(CommandContext<CommandSourceStack> c, int seconden) {
        var lijn = lijn(c);
        var rijk = Vadsrijk.level(c.getSource().getServer());
        if (lijn == null || rijk == null) return 0;
        // Seconds become ticks at 20 per second, so the default 5 s schedules a departure in 100
        // ticks.
        Tijd.vertrekOver(rijk, lijn, seconden * 20);
        c.getSource().sendSuccess(
                () -> Component.literal("Lijn " + lijn.letter() + " vertrekt over "
                        + seconden + " s (beide havens)"), false);
        return 1;
    }

    private static int rij(CommandContext<CommandSourceStack> c, boolean heen)
            throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        var lijn = lijn(c);
        if (lijn == null) return 0;
        // This picks the haven whose departing ship the player will board.
        var van = heen ? lijn.a() : lijn.b();
        // The teleport comes first because naarPier may move the player into Vadsrijk before the
        // level is looked up.
        naarPier(p, van);
        var rijk = Vadsrijk.level(c.getSource().getServer());
        if (rijk == null) return 0;
        // vertrek over 8 sec, dan instappen op het schip dat van deze haven gaat
        Tijd.vertrekOver(rijk, lijn, 160);
        // The ship leaving haven van is looked up at the line's current Tijd.nu time; a negative
        // index means no match, and the command returns 0 with no message.
        int k = Dienstregeling.schipAan(lijn, van, Tijd.nu(rijk, lijn));
        if (k < 0) return 0;
        var e = Luchtschepen.schipNu(rijk, lijn, k);
        if (e == null) return 0;
        // volg is called on the ship before boarding, and the command returns 1 only if instappen
        // reports success.
        e.volg();
        return Luchtschepen.instappen(p, e, true) ? 1 : 0;
    }

    private static int schimmen(CommandContext<CommandSourceStack> c, int stand)
            throws CommandSyntaxException {
        // The mode goes only to the executing player's client, and a non-player source throws.
        PacketDistributor.sendToPlayer(
                c.getSource().getPlayerOrException(), new Tijd.Schimmen(stand));
        return 1;
    }
}
