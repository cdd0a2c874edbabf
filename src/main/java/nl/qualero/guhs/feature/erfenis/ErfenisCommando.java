/*
 * Registers the /guhs erfenis command tree with Brigadier. It offers player subcommands (go to
 * your own base, go back, open the top view, visit another player's base) and gamemaster-only dev
 * subcommands that change the caller's own base directly. Most dev handlers first run
 * Erfenis.bijwerken on the base with false, then change its fields, then finish through klaar,
 * which marks ErfenisData dirty, syncs viewers and reports the result. Handlers that change what
 * stands in the world also call restempel, so the base is stamped again, right away if someone is
 * visiting it. The doe subcommand turns typed words into an ErfenisPayloads.Actie and hands it to
 * Erfenis.actie, the same entry point the top-view subcommand uses.
 */
package nl.qualero.guhs.feature.erfenis;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;

/**
 * /guhs erfenis ... — de commando's van de Erfenis. De dev-subcommando's
 * vereisen gameleider-rechten.
 */
final class ErfenisCommando {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ErfenisCommando() {}

    /**
     * Builds the player subcommands as one chain on e, adds each dev subcommand with e.then, and
     * only at the end hangs the whole tree under the root literal guhs.
     */
    static void register(RegisterCommandsEvent event) {
        // A bare /guhs erfenis runs ga, which takes the player to their own base.
        LiteralArgumentBuilder<CommandSourceStack> e = Commands.literal("erfenis")
                .executes(c -> ga(c.getSource()))
                .then(Commands.literal("terug").executes(c -> {
                    // getPlayerOrException throws CommandSyntaxException for a non-player source,
                    // and Brigadier reports that as a failed command.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Going back only makes sense from inside the Erfenis; returning 0 marks the
                    // command as failed.
                    if (!Erfenis.in(p)) {
                        c.getSource().sendFailure(Component.translatable("erfenis.cmd.niet_in"));
                        return 0;
                    }
                    Erfenis.terug(p);
                    return 1;
                }))
                // /guhs erfenis bovenaanzicht
                .then(Commands.literal("bovenaanzicht").executes(c -> {
                    // Sends a simple action with code 0 through Erfenis.actie, the same route that
                    // doe uses for its actions.
                    Erfenis.actie(c.getSource().getPlayerOrException(), ErfenisPayloads.Actie.simpel(0));
                    return 1;
                }))
                // /guhs erfenis bezoek <speler>
                .then(Commands.literal("bezoek").then(Commands.argument("speler", EntityArgument.player()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerPlayer doel = EntityArgument.getPlayer(c, "speler");
                    // Looks up the target's base by UUID in the server-wide ErfenisData and gets
                    // null when the target has none; the caller needs no base of their own for
                    // this.
                    Base b = ErfenisData.get(p.level().getServer()).van(doel.getUUID());
                    if (b == null) {
                        c.getSource().sendFailure(Component.translatable("erfenis.cmd.geen_base", doel.getGameProfile().name()));
                        return 0;
                    }
                    // The command result is 1 or 0, depending on whether gaNaar managed the move.
                    return Erfenis.gaNaar(p, b) ? 1 : 0;
                })));

        // Dev-testhulp — gameleider-rechten
        e.then(dev("geef").then(Commands.argument("wat", StringArgumentType.word())
                .suggests((c, sb) -> {
                    // Suggests the two special words plus every Goed id;
                    // SharedSuggestionProvider.suggest narrows the list to what has been typed so
                    // far.
                    List<String> ids = new ArrayList<>(List.of("guhlden", "alles"));
                    for (Goed g : Goed.values()) ids.add(g.id);
                    return SharedSuggestionProvider.suggest(ids, sb);
                })
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 1000000)).executes(c -> {
                    Base b = eigen(c.getSource());
                    String wat = StringArgumentType.getString(c, "wat");
                    int n = IntegerArgumentType.getInteger(c, "n");
                    // Runs bijwerken with false before the amounts are added, as the other dev
                    // handlers do before they change fields.
                    Erfenis.bijwerken(c.getSource().getServer(), b, false);
                    int erin;
                    if ("alles".equals(wat)) {
                        // The return values of geefGuhlden and geefGoed are added up in erin and
                        // reported as the amount actually put in.
                        erin = b.geefGuhlden(n);
                        for (Goed g : Goed.values()) {
                            // Each good gets the free storage split evenly over all goods, clamped
                            // to 0..n. opslagVrij is read again for each good, so later goods see
                            // less space: with 10 goods, 1000 free and n=500, the first gets 100
                            // and the second 900/10=90. Math.max(1, ...) keeps the division from
                            // being by zero.
                            erin += b.geefGoed(g, Math.min(n, Math.max(0, b.opslagVrij() / Math.max(1, Goed.values().length))));
                        }
                    } else if ("guhlden".equals(wat)) {
                        erin = b.geefGuhlden(n);
                    } else {
                        // Goed.van gives null for an unknown id, which is reported with a
                        // plain-text failure.
                        Goed g = Goed.van(wat);
                        if (g == null) {
                            c.getSource().sendFailure(Component.literal("Onbekend goed: " + wat));
                            return 0;
                        }
                        erin = b.geefGoed(g, n);
                    }
                    int x = erin;
                    // Message arguments: amount added, the word typed, current guhlden against
                    // guhldenCap, and storage used against total storage.
                    return klaar(c.getSource(), b, Component.translatable("erfenis.cmd.geef",
                            x, wat, b.guhlden, b.guhldenCap(), b.opslagGebruikt(), b.opslag()));
                }))));
        // Dev: hoeve naar level
        e.then(dev("hoeve").then(Commands.argument("level", IntegerArgumentType.integer(1, 10)).executes(c -> {
            Base b = eigen(c.getSource());
            int lvl = IntegerArgumentType.getInteger(c, "level");
            Erfenis.bijwerken(c.getSource().getServer(), b, false);
            // hoeve() can return null; in that case nothing changes, but klaar still saves, syncs
            // and reports the level.
            Gebouw h = b.hoeve();
            if (h != null) {
                h.level = lvl;
                // The palette follows the vormTier of the new level only while the player has not
                // picked one (paletGekozen).
                if (!h.paletGekozen) h.palet = GebouwVormen.vormTier(h.type.id, lvl);
                // Haal een lopende bouw aan de hoeve weg.
                b.bouwen.removeIf(x -> x.soort() == 0 && x.ref() == h.id);
                // Notifies the owner with a moment key that carries the new level, such as
                // hoeve_level:6.
                ErfenisMomenten.melding(c.getSource().getServer(), b.eigenaar, "hoeve_level:" + lvl);
                // The level and palette change what the hoeve looks like, so the base is flagged
                // for stamping.
                restempel(c.getSource().getServer(), b);
            }
            return klaar(c.getSource(), b, Component.translatable("erfenis.cmd.hoeve", lvl));
        })));
        // Dev: tijd vooruit
        e.then(dev("tijd").then(Commands.argument("minuten", IntegerArgumentType.integer(1, 20160)).executes(c -> {
            Base b = eigen(c.getSource());
            int min = IntegerArgumentType.getInteger(c, "minuten");
            // Runs bijwerken once with false before the shift and once with true after it, so the
            // second pass works on the shifted time.
            Erfenis.bijwerken(c.getSource().getServer(), b, false);
            // Converts minutes to milliseconds as a long: the maximum of 20160 minutes (14 days)
            // gives 1,209,600,000 ms.
            b.verschuif(min * 60_000L);
            Erfenis.bijwerken(c.getSource().getServer(), b, true);
            return klaar(c.getSource(), b, Component.translatable("erfenis.cmd.tijd", min));
        })));
        // Dev: snelle tijd aan/uit
        e.then(dev("snel")
                .then(Commands.literal("aan").executes(c -> snel(c.getSource(), true)))
                .then(Commands.literal("uit").executes(c -> snel(c.getSource(), false))));
        // Dev: bewoners instellen
        e.then(dev("bewoners").then(Commands.argument("n", IntegerArgumentType.integer(0, 500)).executes(c -> {
            Base b = eigen(c.getSource());
            Erfenis.bijwerken(c.getSource().getServer(), b, false);
            b.bewoners = IntegerArgumentType.getInteger(c, "n");
            b.volgendeIntrek = 0L;
            // The count is not clamped to maxBewoners (the argument allows up to 500); the message
            // shows both, so any overshoot is visible.
            return klaar(c.getSource(), b, Component.translatable("erfenis.cmd.bewoners", b.bewoners, b.maxBewoners()));
        })));
        // Dev: bestellingen instellen
        e.then(dev("bestellingen").then(Commands.argument("n", IntegerArgumentType.integer(0, 100000)).executes(c -> {
            Base b = eigen(c.getSource());
            // Unlike most dev handlers, this one sets the field without running bijwerken first.
            b.bestellingen = IntegerArgumentType.getInteger(c, "n");
            return klaar(c.getSource(), b, Component.translatable("erfenis.cmd.bestellingen", b.bestellingen));
        })));
        // Dev: plukjes opruimen
        e.then(dev("opruimen")
                .then(Commands.literal("alles").executes(c -> opruimen(c.getSource(), 72)))
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 72)).executes(c -> opruimen(c.getSource(), IntegerArgumentType.getInteger(c, "n")))));
        // Dev: kavels vrijgeven (0-16; 16 = alle)
        e.then(dev("kavels").then(Commands.argument("n", IntegerArgumentType.integer(0, 16)).executes(c -> {
            Base b = eigen(c.getSource());
            int n = IntegerArgumentType.getInteger(c, "n");
            // Sets the lowest n bits of the kavels mask: n=3 gives 0b111 = 7 and n=0 gives 0. For
            // n=16, 0xFFFF equals (1<<16)-1, so all 16 kavels are set.
            b.kavels = n >= 16 ? 0xFFFF : ((1 << n) - 1);
            // Released kavels change the terrain, so the base is flagged for stamping.
            restempel(c.getSource().getServer(), b);
            return klaar(c.getSource(), b, Component.translatable("erfenis.cmd.kavels", n));
        })));
        // Dev: vk instellen (wereldbreed)
        e.then(dev("vk").then(Commands.argument("n", IntegerArgumentType.integer(0, 1000)).executes(c -> {
            // devVk lives on the world-wide ErfenisData, not on one base, so it affects every
            // base; setDirty saves it.
            ErfenisData d = ErfenisData.get(c.getSource().getServer());
            d.devVk = IntegerArgumentType.getInteger(c, "n");
            d.setDirty();
            Base b = eigen(c.getSource());
            Erfenis.bijwerken(c.getSource().getServer(), b, false);
            // Reports the new devVk next to vkInDorp of the caller's own base, read after
            // bijwerken.
            return klaar(c.getSource(), b, Component.translatable("erfenis.cmd.vk", d.devVk, b.vkInDorp()));
        })));
        // Dev: demo-erfenis opbouwen
        e.then(dev("demo").executes(c -> demo(c.getSource())));
        // Dev: ui-melding sturen of het pension openen
        e.then(dev("ui").then(Commands.argument("wat", StringArgumentType.word())
                .executes(c -> ui(c.getSource(), StringArgumentType.getString(c, "wat"), ""))
                .then(Commands.argument("arg", StringArgumentType.greedyString())
                        .executes(c -> ui(c.getSource(), StringArgumentType.getString(c, "wat"), StringArgumentType.getString(c, "arg"))))));
        // Dev: voer een actie uit alsof je hem aanklikt: plaats/verbeter/opruimen/koop <args...>
        e.then(dev("doe").then(Commands.argument("wat", StringArgumentType.greedyString())
                .executes(c -> doe(c.getSource(), StringArgumentType.getString(c, "wat")))));
        // Dev: terug naar het startbeeld
        e.then(dev("reset").executes(c -> {
            Base b = eigen(c.getSource());
            // vulStart rebuilds the base from the start state, using the current time.
            b.vulStart(System.currentTimeMillis());
            MinecraftServer s = c.getSource().getServer();
            // Unlike restempel, this does not set moetStempelen; it stamps only when the base is
            // being visited right now.
            if (Erfenis.bezocht(s, b)) Erfenis.stempel(s, b);
            return klaar(c.getSource(), b, Component.translatable("erfenis.cmd.reset"));
        }));
        // Dev: maakt een npc-base en brengt je erheen
        e.then(dev("npc")
                .executes(c -> npc(c.getSource(), 0, null))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 10))
                        .executes(c -> npc(c.getSource(), IntegerArgumentType.getInteger(c, "level"), null))
                        .then(Commands.argument("naam", StringArgumentType.greedyString())
                                .executes(c -> npc(c.getSource(), IntegerArgumentType.getInteger(c, "level"), StringArgumentType.getString(c, "naam"))))));
        // Dev: overzicht van alle erfenissen
        e.then(dev("info").executes(c -> {
            // Sends one line per base, followed by a summary line of world-wide settings; the
            // command result is the number of bases.
            ErfenisData d = ErfenisData.get(c.getSource().getServer());
            for (Base b : d.alleBases()) c.getSource().sendSuccess(() -> Component.literal(
                    (b.npc ? "[npc] " : "") + b.naam + " cel " + b.cx + "," + b.cz + " hoeve " + b.hoeveLevel()
                            + ", " + b.gebouwen.size() + " gebouwen, " + b.guhlden + " guhlden, goederen "
                            + b.opslagGebruikt() + "/" + b.opslag() + ", bewoners " + b.bewoners + "/" + b.maxBewoners()
                            + ", plukjes " + b.opgeruimdTotaal() + "/72, bouwers " + b.bouwen.size() + "/" + b.bouwers()), false);
            c.getSource().sendSuccess(() -> Component.literal(d.alleBases().size() + " erfenissen, snel "
                    + (d.snel ? "aan" : "uit") + ", dev-vk " + d.devVk), false);
            return d.alleBases().size();
        }));

        // Hangs the finished erfenis tree under /guhs; this is where the registration actually
        // happens.
        event.getDispatcher().register(Commands.literal("guhs").then(e));
    }

    /** dev-subcommando's: vereisen gameleider-rechten. */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // requires hides the node from players without gamemaster permission, so it neither parses
        // nor shows up in suggestions for them.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Checks magErfenis first, so a player without an Erfenis gets a nog_geen_erfenis message
     * instead of being moved.
     */
    private static int ga(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        if (!Erfenis.magErfenis(p)) {
            source.sendFailure(Component.translatable("erfenis.cmd.nog_geen_erfenis"));
            return 0;
        }
        Base b = Erfenis.eigenBase(p);
        // A false from gaNaar is reported with the geen_dim key.
        if (!Erfenis.gaNaar(p, b)) {
            source.sendFailure(Component.translatable("erfenis.cmd.geen_dim"));
            return 0;
        }
        return 1;
    }

    /**
     * Gets the caller's own base; it throws for non-player sources, so every dev handler that uses
     * it needs a player.
     */
    private static Base eigen(CommandSourceStack source) throws CommandSyntaxException {
        return Erfenis.eigenBase(source.getPlayerOrException());
    }

    /** Markeert de base om opnieuw te stempelen; stempelt meteen als ze bezocht wordt. */
    private static void restempel(MinecraftServer s, Base b) {
        // moetStempelen ensures a later visit stamps the base; if it is being visited now, it is
        // stamped straight away.
        b.moetStempelen = true;
        if (Erfenis.bezocht(s, b)) Erfenis.stempel(s, b);
    }

    /** Ruimt de volgende n nog liggende plukjes op. */
    private static int opruimen(CommandSourceStack source, int n) throws CommandSyntaxException {
        // Marks the first n uncleared slots in index order. For example, with slots 0–2 already
        // cleared and n=2, slots 3 and 4 get marked. gedaan ends up below n when fewer slots are
        // left.
        Base b = eigen(source);
        Erfenis.bijwerken(source.getServer(), b, false);
        int gedaan = 0;
        for (int i = 0; i < 72 && gedaan < n; i++) {
            if (!b.opgeruimd[i]) {
                b.opgeruimd[i] = true;
                gedaan++;
            }
        }
        // Removes every bouwen entry of soort 1, even when only some plukjes were cleared.
        b.bouwen.removeIf(x -> x.soort() == 1);
        restempel(source.getServer(), b);
        return klaar(source, b, Component.translatable("erfenis.cmd.opruimen", gedaan, b.opgeruimdTotaal()));
    }

    /**
     * Shared ending for dev handlers: saves ErfenisData, pushes the base to its viewers, sends the
     * text only to the caller, and returns success.
     */
    private static int klaar(CommandSourceStack source, Base b, Component tekst) {
        MinecraftServer s = source.getServer();
        ErfenisData.get(s).setDirty();
        Erfenis.syncKijkers(s, b);
        source.sendSuccess(() -> tekst, false);
        return 1;
    }

    /**
     * Switches the world-wide fast-time flag and saves it.
     */
    private static int snel(CommandSourceStack source, boolean aan) {
        ErfenisData d = ErfenisData.get(source.getServer());
        d.snel = aan;
        d.setDirty();
        // Werk alle bases bij en sync de kijkers waar iets veranderde.
        for (Base b : d.alleBases()) {
            // bijwerken with true returns whether something changed; viewers are synced only for
            // those bases.
            if (Erfenis.bijwerken(source.getServer(), b, true)) Erfenis.syncKijkers(source.getServer(), b);
        }
        for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
            // Then every online player standing over a base gets a sync, so their view reflects
            // the new speed.
            Base b = Erfenis.onder(p);
            if (b != null) Erfenis.sync(p, b, false);
        }
        // The true flag also broadcasts the change to other operators.
        source.sendSuccess(() -> Component.translatable(aan ? "erfenis.cmd.snel_aan" : "erfenis.cmd.snel_uit"), true);
        return 1;
    }

    /**
     * Rebuilds the caller's base into a fixed showcase: start state, hoeve level 6, every plukje
     * cleared, the building plan, stock, then a 90-minute catch-up.
     */
    private static int demo(CommandSourceStack source) throws CommandSyntaxException {
        Base b = eigen(source);
        long nu = System.currentTimeMillis();
        b.vulStart(nu);
        b.hoeve().level = 6;
        b.hoeve().palet = GebouwVormen.vormTier("hoeve", 6);
        Arrays.fill(b.opgeruimd, true);
        // Gebouwen van de demo: type, level, x, z.
        Object[][] plan = {
                {GebouwType.KIPPENHOK, 4, 53, 41}, {GebouwType.OPSLAGSCHUUR, 5, 41, 54}, {GebouwType.OPSLAGSCHUUR, 4, 64, 66},
                {GebouwType.GUHHUTJE, 4, 49, 54}, {GebouwType.GUHHUTJE, 4, 55, 54}, {GebouwType.GUHHUTJE, 3, 49, 59},
                {GebouwType.GUHHUTJE, 3, 55, 59}, {GebouwType.GUHHUTJE, 2, 34, 54}, {GebouwType.MARKTPLEIN, 3, 64, 41},
                {GebouwType.SCHAAPSKOOI, 4, 24, 24}, {GebouwType.AKKER, 4, 24, 40}, {GebouwType.AKKER, 3, 24, 49},
                {GebouwType.BOSJE, 3, 64, 24}, {GebouwType.HOUTZAGERIJ, 4, 36, 24}, {GebouwType.KOEIENSTAL, 2, 76, 52},
                {GebouwType.MOLEN, 3, 44, 24}, {GebouwType.BAKKERIJ, 3, 52, 24}, {GebouwType.WEVERIJ, 2, 36, 32},
                {GebouwType.SPEELTUIN, 2, 24, 58}, {GebouwType.GUHPENSION, 2, 34, 66}, {GebouwType.DETECTIVEBUREAU, 2, 44, 66},
                {GebouwType.TIMMERSCHUUR, 1, 52, 66}, {GebouwType.GROEVE, 2, 76, 66}, {GebouwType.DORPSCAFE, 1, 24, 68},
                {GebouwType.LOKET, 1, 74, 40}, {GebouwType.BOUWBLOKKENWERKPLAATS, 2, 24, 78},
                {GebouwType.STEENBAKKERIJ, 2, 36, 78}};
        // Each plan entry is built only if b.vrij reports its footprint free; occupied spots are
        // skipped without a message.
        for (Object[] p : plan) {
            GebouwType t = (GebouwType) p[0];
            int x = (int) p[2], z = (int) p[3];
            if (b.vrij(x, z, t.breedte, t.diepte, -1)) {
                Gebouw g = b.nieuwGebouw(t, (int) p[1], x, z, 0, nu);
                if (t == GebouwType.BOUWBLOKKENWERKPLAATS) {
                    // Fills the workshop's selection with at most the first three entries of the
                    // first Bouwkeet set; Math.min covers a set with fewer than three.
                    g.selectie.addAll(Bouwkeet.sets().get(0).subList(0, Math.min(3, Bouwkeet.sets().get(0).size())));
                }
                // Een andere keuze op de akker op 24,49.
                if (t == GebouwType.AKKER && x == 24 && z == 49) g.keuze = 2;
            }
        }
        b.kippenhokGratis = false;
        // Residents are capped at maxBewoners, which at this point already counts the demo
        // buildings.
        b.bewoners = Math.min(24, b.maxBewoners());
        b.bestellingen = 40;
        b.guhlden = 9000;
        for (Object[] kv : new Object[][]{
                {Goed.PLANK, 320}, {Goed.BAKSTEEN, 140}, {Goed.WOL, 60}, {Goed.EI, 45}, {Goed.GRAAN, 120},
                {Goed.MELK, 30}, {Goed.MEEL, 20}, {Goed.STAM, 200}, {Goed.KLEI, 40}, {Goed.HONING, 12}}) {
            // Stock is added through geefGoed, so the same storage handling applies as in the geef
            // command.
            b.geefGoed((Goed) kv[0], (int) kv[1]);
        }
        b.vondsten.add("roestig_sleuteltje");
        b.decoOpslag.put("roestige_weerhaan", 1);
        b.bijgewerkt = nu - 5_400_000L;       // anderhalf uur achterstand
        // This bijwerken processes the 5,400,000 ms (90-minute) gap set on the line above.
        Erfenis.bijwerken(source.getServer(), b, false);
        restempel(source.getServer(), b);
        ServerLevel lvl = Erfenis.level(source.getServer());
        // If the Erfenis level is not available, nobody is teleported, but the base is still saved
        // and synced.
        if (lvl != null) {
            // Zet de kijkers op een veilige aankomstplek.
            for (ServerPlayer p : Erfenis.kijkers(source.getServer(), b)) {
                BlockPos v = Erfenis.veiligeAankomst(lvl, b);
                // Moves each viewer to the bottom center of the arrival block, facing yaw 180 and
                // pitch 20, with no velocity.
                p.teleport(new TeleportTransition(lvl, Vec3.atBottomCenterOf(v), Vec3.ZERO, 180f, 20f, TeleportTransition.DO_NOTHING));
                // Clears fall distance so the jump to the arrival spot causes no fall damage.
                p.resetFallDistance();
            }
        }
        return klaar(source, b, Component.translatable("erfenis.cmd.demo"));
    }

    private static int ui(CommandSourceStack source, String wat, String arg) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Only the exact pair "venster pension" opens the Guhpension, and only while the player
        // stands over a base; it returns 1 either way.
        if ("venster".equals(wat) && "pension".equals(arg)) {
            Base b = Erfenis.onder(p);
            if (b != null) Guhpension.open(p, b);
            return 1;
        }
        // Any other pair is sent to the player as a dev ui message carrying wat and arg.
        Erfenis.melding(p, "erfenis.dev.ui", true, wat, arg);
        return 1;
    }

    private static int doe(CommandSourceStack source, String wat) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        Base b = Erfenis.onder(p);
        // Trims the text and splits it on runs of spaces; a[0] is the verb and the words after it
        // are its arguments.
        String[] a = wat.trim().split(" +");
        if (b == null || a.length == 0) {
            source.sendFailure(Component.literal("Sta op je eigen erfenis."));
            return 0;
        }
        // Id van het eerste gebouw van dit type, of -1.
        IntFunction<String> arg = i -> i < a.length ? a[i] : "0";
        // Gives the id of the first building in the gebouwen list whose type id matches, or -1
        // when there is none.
        Function<String, Integer> eerste = soort -> {
            for (Gebouw g : b.gebouwen) if (g.type.id.equals(soort)) return g.id;
            return -1;
        };
        // Maps each verb to the Actie the client would send. For example, "plaats X 10 20" becomes
        // Actie(1, 0, 10, 20, 0, 0, 0, "X"), where the missing fourth argument counts as 0.
        ErfenisPayloads.Actie act = switch (a[0]) {
            case "plaats" -> new ErfenisPayloads.Actie(1, 0, Integer.parseInt(arg.apply(2)), Integer.parseInt(arg.apply(3)), 0, 0, Integer.parseInt(arg.apply(4)), arg.apply(1));
            case "verbeter" -> ErfenisPayloads.Actie.op(5, eerste.apply(arg.apply(1)));
            case "ophalen" -> ErfenisPayloads.Actie.op(6, eerste.apply(arg.apply(1)));
            case "allesophalen" -> ErfenisPayloads.Actie.simpel(20);
            case "opruimen" -> new ErfenisPayloads.Actie(9, 0, Integer.parseInt(arg.apply(1)), 0, 0, 0, 0, "");
            case "deco" -> new ErfenisPayloads.Actie(21, 0, Integer.parseInt(arg.apply(2)), Integer.parseInt(arg.apply(3)), 0, 0, Integer.parseInt(arg.apply(4)), arg.apply(1));
            // The flags field sets bit 1 when more than two words are given and bit 2 for bon:
            // "bon a 3 4" has four words, so the flags are 1|2 = 3.
            case "koop", "bon" -> new ErfenisPayloads.Actie(21, (a.length > 2 ? 1 : 0) | ("bon".equals(a[0]) ? 2 : 0), Integer.parseInt(arg.apply(2)), Integer.parseInt(arg.apply(3)), 2, 0, Integer.parseInt(arg.apply(4)), arg.apply(1));
            case "trek" -> new ErfenisPayloads.Actie(21, 0, 0, 0, 3, 0, 0, arg.apply(1) + ":" + arg.apply(2));
            // lijn <pad> <x> <z> <xB> <zB>: een padlijn richting <xB,zB>
            case "lijn" -> {
                // Builds a point list from the start point plus the steps Paden.stap produces
                // toward the target, then encodes it as the path name, a colon and Paden.codeer's
                // string, the same shape trek uses.
                int x0 = Integer.parseInt(arg.apply(2)), z0 = Integer.parseInt(arg.apply(3));
                List<int[]> l = new ArrayList<>();
                l.add(new int[]{x0, z0});
                l.addAll(Paden.stap(x0, z0, Integer.parseInt(arg.apply(4)), Integer.parseInt(arg.apply(5))));
                yield new ErfenisPayloads.Actie(21, 0, 0, 0, 3, 0, 0, arg.apply(1) + ":" + Paden.codeer(l));
            }
            case "gum" -> new ErfenisPayloads.Actie(21, 0, 0, 0, 4, 0, 0, arg.apply(1));
            case "decoweg" -> new ErfenisPayloads.Actie(21, 0, Integer.parseInt(arg.apply(1)), Integer.parseInt(arg.apply(2)), 1, 0, 0, "");
            case "decodraai" -> new ErfenisPayloads.Actie(21, 0, Integer.parseInt(arg.apply(1)), Integer.parseInt(arg.apply(2)), 6, 0, 0, "");
            case "decoverplaats" -> new ErfenisPayloads.Actie(21, Integer.parseInt(arg.apply(3)), Integer.parseInt(arg.apply(1)), Integer.parseInt(arg.apply(2)), 5, Integer.parseInt(arg.apply(4)), Integer.parseInt(arg.apply(5)), "");
            case "naarhuis" -> new ErfenisPayloads.Actie(15, 0, Integer.parseInt(arg.apply(2)), 0, 0, 0, 0, arg.apply(1));
            case "bureau" -> ErfenisPayloads.Actie.op(17, eerste.apply("detectivebureau"));
            case "markt" -> ErfenisPayloads.Actie.op(18, eerste.apply("marktplein"));
            // An unknown verb gives null and is reported with a plain-text failure.
            default -> null;
        };
        if (act == null) {
            source.sendFailure(Component.literal("Onbekend: " + a[0]));
            return 0;
        }
        Erfenis.actie(p, act);
        return 1;
    }

    // --- npc's ----------------------------------------------------------------

    private static final String[] VOOR = {"Knabbel", "Snoet", "Pluis", "Vads", "Njeg", "Kaas", "Knuffel",
            "Oortjes", "Wiebel", "Snurk"};
    private static final String[] ACHTER = {"dorp", "hoeve", "stee", "veld", "nest", "burcht", "hoek", "dal"};

    /**
     * A single nanoTime seed drives both the name and level draws and maakNpcBase. A level of 0
     * means a random one: 1 + nextInt(10) gives 1..10.
     */
    private static int npc(CommandSourceStack source, int level, String naam) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        long seed = System.nanoTime();
        Random r = new Random(seed);
        String n = naam != null ? naam
                : VOOR[r.nextInt(VOOR.length)] + ACHTER[r.nextInt(ACHTER.length)];
        int lvl = level > 0 ? level : 1 + r.nextInt(10);
        // Creates the base in the world data, reports its name, level and cell, then takes the
        // caller there; the result is 1 or 0, depending on whether gaNaar succeeded.
        Base b = ErfenisData.get(source.getServer()).maakNpcBase(n, lvl, seed, System.currentTimeMillis());
        source.sendSuccess(() -> Component.translatable(
                "erfenis.cmd.npc", b.naam, lvl, b.cx, b.cz), false);
        return Erfenis.gaNaar(p, b) ? 1 : 0;
    }
}
