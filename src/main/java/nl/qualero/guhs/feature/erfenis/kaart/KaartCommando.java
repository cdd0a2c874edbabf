/*
 * Registers the /guhs erfenis kaart command tree with Brigadier. The bare command sends the map to
 * the player, and "bestellingen" opens the orders. The "npc", "bestel" and "hulp" branches require
 * gamemaster permission and change game state directly: they toggle fast modes, run village
 * growth, reset a player's star order or help counters, or hand out goods. The paths that write a
 * field of KaartData or BestelData themselves call setDirty right after, so the change is saved
 * with the world.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.erfenis.ErfenisEconomie;

/** De commando's voor de kaart, de bestellingen en de handjeshulp. */
final class KaartCommando {
    private KaartCommando() {}

    static void register(RegisterCommandsEvent event) {
        // Every literal sits under "guhs" then "erfenis", so the nesting of the then() calls
        // decides the full typed path. A requires() guard covers its whole branch, children
        // included.
        event.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("erfenis")
                .then(Commands.literal("kaart")
                        .executes(c -> {
                            // getPlayerOrException makes the command fail with a command error
                            // when the source is not a player, such as the server console.
                            KaartServer.stuur(c.getSource().getPlayerOrException(), true);
                            return 1;
                        })
                        .then(Commands.literal("bestellingen")
                                .executes(c -> {
                                    Bestellingen.open(c.getSource().getPlayerOrException());
                                    return 1;
                                }))
                        .then(Commands.literal("npc").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("groei")
                                        .executes(c -> groei(c.getSource(), 1))
                                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 200))
                                                .executes(c -> groei(c.getSource(), IntegerArgumentType.getInteger(c, "n")))))
                                .then(Commands.literal("snel")
                                        .then(Commands.literal("aan").executes(c -> snel(c.getSource(), true)))
                                        .then(Commands.literal("uit").executes(c -> snel(c.getSource(), false)))))
                        // Beheer- en testcommando's voor de bestellingen.
                        .then(Commands.literal("bestel").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("snel")
                                        .then(Commands.literal("aan").executes(c -> bestelSnel(c.getSource(), true)))
                                        .then(Commands.literal("uit").executes(c -> bestelSnel(c.getSource(), false))))
                                .then(Commands.literal("ster").executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    BestelData data = BestelData.get(c.getSource().getServer());
                                    BestelData.Speler s = data.van(p.getUUID());
                                    // Clearing the star order and putting sterDag at -1 wipes the
                                    // player's star state. Bestellingen.bij is then called only
                                    // for its effect on the saved player data, because its result
                                    // is dropped.
                                    s.ster = null;
                                    s.sterDag = -1;
                                    data.setDirty();
                                    Bestellingen.bij(c.getSource().getServer(), p.getUUID());
                                    c.getSource().sendSuccess(
                                            () -> Component.translatable("erfenis.kaart.cmd.ster"), true);
                                    return 1;
                                }))
                                .then(Commands.literal("vul").executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    BestelData.Speler s = Bestellingen.bij(c.getSource().getServer(), p.getUUID());
                                    // This is a fresh list, so adding the star order does not
                                    // change s.karren. Every rule of every open order is then
                                    // given in full. For example, two carts that each ask 5 of one
                                    // good add 10 of it.
                                    java.util.List<Bestelling> alle = new java.util.ArrayList<>(s.karren);
                                    if (s.ster != null) {
                                        alle.add(s.ster);
                                    }
                                    for (Bestelling b : alle) {
                                        for (Bestelling.Regel r : b.regels) {
                                            ErfenisEconomie.geef(c.getSource().getServer(), p.getUUID(), r.goed(), r.n());
                                        }
                                    }
                                    c.getSource().sendSuccess(
                                            () -> Component.translatable("erfenis.kaart.cmd.vul"), true);
                                    return 1;
                                }))
                                .then(Commands.literal("goed")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 100000))
                                                        .executes(c -> {
                                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                                            String id = StringArgumentType.getString(c, "id");
                                                            int n = IntegerArgumentType.getInteger(c, "n");
                                                            // The id is passed to ErfenisEconomie.geef as typed,
                                                            // with no check here. The amount is limited to 1 to
                                                            // 100000 by the argument type.
                                                            ErfenisEconomie.geef(c.getSource().getServer(), p.getUUID(), id, n);
                                                            c.getSource().sendSuccess(
                                                                    () -> Component.translatable("erfenis.kaart.cmd.goed",
                                                                            n, id), true);
                                                            // The command result is the amount given, such as
                                                            // 250 for "goed x 250", rather than the usual 1.
                                                            return n;
                                                        })))))
                        // De handjeshulp-tellers van de speler wissen.
                        .then(Commands.literal("hulp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("reset").executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    BestelData data = BestelData.get(c.getSource().getServer());
                                    BestelData.Speler s = data.van(p.getUUID());
                                    // Only the list of villages helped today and the rewarded
                                    // count are cleared. hulpDag and stempels stay, so the stamp
                                    // total and the order in which neighbour pieces are handed out
                                    // keep going.
                                    s.geholpen.clear();
                                    s.hulpBeloond = 0;
                                    data.setDirty();
                                    c.getSource().sendSuccess(
                                            () -> Component.translatable("erfenis.kaart.cmd.hulp_reset"), true);
                                    return 1;
                                }))))));
    }

    /**
     * Runs n growth steps one after another and adds up the sizes of the collections they return.
     */
    private static int groei(CommandSourceStack source, int n) {
        int totaal = 0;
        for (int i = 0; i < n; i++) {
            totaal += KaartServer.groeiNu(source.getServer()).size();
        }
        // The total is copied into t because the message lambda needs an effectively final value.
        int t = totaal;
        source.sendSuccess(() -> Component.translatable("erfenis.kaart.cmd.groei", n, t), true);
        // At least 1 is returned, so a run that changed nothing still counts as success. For
        // example, n=3 with step results of sizes 2, 0 and 1 reports and returns 3, while three
        // empty steps return 1.
        return Math.max(1, totaal);
    }

    /**
     * Unlike bestelSnel, this toggle also calls KaartServer.herstart after the flag is written and
     * marked dirty.
     */
    private static int snel(CommandSourceStack source, boolean aan) {
        KaartData d = KaartData.get(source.getServer());
        d.snel = aan;
        d.setDirty();
        KaartServer.herstart();
        source.sendSuccess(
                () -> Component.translatable(aan ? "erfenis.kaart.cmd.snel_aan" : "erfenis.kaart.cmd.snel_uit"),
                true);
        return 1;
    }

    /**
     * Only the fast flag on the order data is written and marked dirty. Nothing is restarted here.
     */
    private static int bestelSnel(CommandSourceStack source, boolean aan) {
        BestelData d = BestelData.get(source.getServer());
        d.snel = aan;
        d.setDirty();
        source.sendSuccess(() -> Component.translatable(
                aan ? "erfenis.kaart.cmd.bestel_snel_aan" : "erfenis.kaart.cmd.bestel_snel_uit"), true);
        return 1;
    }
}
