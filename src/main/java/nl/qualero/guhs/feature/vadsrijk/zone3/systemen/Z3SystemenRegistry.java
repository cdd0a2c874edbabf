/*
 * Wires up the zone 3 systems at mod construction. register attaches the three item registers to
 * the mod bus, runs the setup of the other zone 3 classes, adds the honey stall shop and hooks
 * bounties into the defeat hook. It also stores the running server when it starts, ticks the wind
 * each server tick, clears a player's wind state on logout, and registers an admin test command.
 * The server field is filled only by the ServerStartedEvent listener and is read lazily through
 * the supplier given to Contracten, so it is null before the server has started.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.world.TikWacht;

/**
 * Aanmelden van de systemen van zone 3: items, lagen, wapens, kristallen,
 * winkel, premies, contracten, wind en het testcommando.
 */
public final class Z3SystemenRegistry {
    private Z3SystemenRegistry() {}

    /** Id van de honingkraam-winkel. */
    public static final String HONINGKRAAM = "z3_honingkraam";

    /** De lopende server, gezet bij het opstarten. */
    private static volatile MinecraftServer server;

    /**
     * Must run during mod construction: the DeferredRegister.register calls only work before the
     * registry events fire. The item registers come first, so the classes holding ITEMS are
     * initialised before the setup calls that follow.
     */
    public static void register(IEventBus modBus) {
        Z3Wapens.ITEMS.register(modBus);
        Z3Kristallen.ITEMS.register(modBus);
        Z3Spul.ITEMS.register(modBus);
        Z3Lagen.registreer();
        Z3Wapens.registreer();
        Z3Kristallen.init();
        Z3Boomrijen.init();
        Advancement4.init();
        winkel();
        // Premies::verslagen is appended to the shared VERSLAGEN hook list, so it runs together
        // with the other entries in that list.
        Haken.VERSLAGEN.add(Premies::verslagen);
        // A supplier is passed instead of the value, so Contracten reads the current server at
        // call time rather than the null present during registration.
        Contracten.koppel(() -> server);
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) ->
            server = e.getServer());
        // Runs Z3Wind.tick with the server of each posted tick event. The string is the label
        // under which TikWacht registers the callback.
        TikWacht.post("Z3SystemenRegistry:59", e -> Z3Wind.tick(e.getServer()));
        // Clears the per-UUID wind state when a player logs out.
        NeoForge.EVENT_BUS.addListener(
            (PlayerEvent.PlayerLoggedOutEvent e) ->
                Z3Wind.vergeet(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(Z3SystemenRegistry::commando);
    }

    /**
     * Only the Premiebord payloads are registered here. It must be called from the mod's payload
     * registration step.
     */
    public static void payloads(PayloadRegistrar registrar) {
        Premiebord.register(registrar);
    }

    /**
     * Adds the honey stall shop with two wares priced 8 and 50. Each ware gets a supplier, so a
     * fresh ItemStack is built every time one is needed.
     */
    static void winkel() {
        Winkels.registreer(new Winkels.Winkel(
            HONINGKRAAM, true,
            List.of(
                Winkels.itemWaar("klein_vadsdrankje", 8,
                    () -> new ItemStack(EcoSpul.KLEIN_VADSDRANKJE.get())),
                Winkels.itemWaar("verbetersteentje", 50,
                    () -> new ItemStack(EcoSpul.VERBETERSTEENTJE.get())))));
    }

    // Testcommando voor beheerders.
    private static void commando(
            RegisterCommandsEvent event) {
        // Every subcommand hangs under this literal, and each requires gamemaster permission.
        var root = Commands.literal("z3systemen")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Without an argument the board opens on the "premies" tab. The suggestions are only
        // hints, so any single word reaches Premiebord.open.
        root.then(Commands.literal("bord")
            .executes(ctx -> {
                Premiebord.open(ctx.getSource().getPlayerOrException(), "premies");
                return 1;
            })
            .then(Commands.argument("tab", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                    List.of("premies", "jacht", "winkel"), builder))
                .executes(ctx -> {
                    Premiebord.open(ctx.getSource().getPlayerOrException(),
                        StringArgumentType.getString(ctx, "tab"));
                    return 1;
                })));
        root.then(Commands.literal("winkel")
            .executes(ctx -> {
                Winkels.open(ctx.getSource().getPlayerOrException(), HONINGKRAAM);
                return 1;
            }));
        // Negative amounts up to -10000 are accepted, so this can also lower the player's count.
        root.then(Commands.literal("penningen")
            .then(Commands.argument("n", IntegerArgumentType.integer(-10000, 10000))
                .executes(ctx -> {
                    Z3Data.geefPenningen(ctx.getSource().getPlayerOrException(),
                        IntegerArgumentType.getInteger(ctx, "n"));
                    return 1;
                })));
        // Accepts between 1 and 100 feathers, passed straight to GoudenVeren.geef.
        root.then(Commands.literal("veren")
            .then(Commands.argument("n", IntegerArgumentType.integer(1, 100))
                .executes(ctx -> {
                    GoudenVeren.geef(ctx.getSource().getPlayerOrException(),
                        IntegerArgumentType.getInteger(ctx, "n"));
                    return 1;
                })));
        // The command result is 1 when GoudenVeren.ruil reports success and 0 otherwise.
        root.then(Commands.literal("ruilveren")
            .executes(ctx -> GoudenVeren.ruil(ctx.getSource().getPlayerOrException()) ? 1 : 0));
        // slot is limited to 0–2, but fewer bounties may exist today.
        root.then(Commands.literal("premie")
            .then(Commands.argument("slot", IntegerArgumentType.integer(0, 2))
                .executes(ctx -> {
                    var speler = ctx.getSource().getPlayerOrException();
                    int slot = IntegerArgumentType.getInteger(ctx, "slot");
                    var ids = Premies.ids(speler);
                    // A slot beyond the player's bounty list is ignored without a message, and the
                    // command still returns 1.
                    if (slot < ids.size()) {
                        var premie = Premies.POOL.get(ids.get(slot));
                        // zet de voortgang van deze premie direct op het vereiste aantal
                        var tag = Premies.vandaag(speler);
                        // The progress array is read, entry slot is set, and the array is written
                        // back through zet. For slot 1 with a bounty aantal of 5, voortgang[1]
                        // becomes 5.
                        int[] voortgang = Premies.getallen(tag, "voortgang");
                        voortgang[slot] = premie.aantal();
                        Premies.zet(tag, "voortgang", voortgang);
                    }
                    return 1;
                })));
        root.then(Commands.literal("dag")
            .executes(ctx -> {
                // Minutes use integer division, so 125 seconds until the reset shows as 2 min.
                ctx.getSource().sendSuccess(() -> Component.literal(
                    "dag " + Z3Data.dag() + ", week " + Z3Data.week()
                        + ", reset over " + Z3Data.secondenTotReset() / 60 + " min, contracten "
                        + Contracten.vandaag()), false);
                return 1;
            }));
        // Places one seal in the executing player's inventory.
        root.then(Commands.literal("zegel")
            .executes(ctx -> {
                ctx.getSource().getPlayerOrException().getInventory().add(
                    new ItemStack(Z3Spul.VAHOEGZEGEL.get()));
                return 1;
            }));
        // The crystal kind is suggested from Z3Kristallen.SOORTEN, but any word passes to
        // Kristallen.stack. Quality is 0–2, and the stack always holds one.
        root.then(Commands.literal("kristal")
            .then(Commands.argument("soort", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(Z3Kristallen.SOORTEN, builder))
                .then(Commands.argument("kwaliteit", IntegerArgumentType.integer(0, 2))
                .executes(ctx -> {
                    ctx.getSource().getPlayerOrException().getInventory().add(
                        Kristallen.stack(StringArgumentType.getString(ctx, "soort"),
                            IntegerArgumentType.getInteger(ctx, "kwaliteit"), 1));
                    return 1;
                }))));
        // The root is wrapped by VadsrijkCommando.wortel before being registered with the
        // dispatcher.
        event.getDispatcher().register(VadsrijkCommando.wortel(root));
    }
}
