/*
 * Builds the player command /bond, the one-shot bond chat command /bc and a gamemaster-only
 * "gilde" subtree, then registers all three with the dispatcher. Nearly every executor first
 * resolves the calling player, which fails for non-player sources. It then hands the work to
 * BondActies, Kasteel, BondTeleport and related classes, and reports the returned Uitslag through
 * uit, which turns success into result 1 and failure into 0. uitEnPaneel also redraws a BondPaneel
 * view after a success, so a clicked chat button shows the state it just changed. The gilde
 * commands change bond data directly for testing and report in plain text through zeg.
 */
package nl.qualero.guhs.feature.vadsrijk.gilden;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/**
 * De complete /bond-boom plus de dev-commando's onder "gilde": elke subcommando
 * laat het werk aan {@link BondActies} en co. over en toont de uitkomst.
 */
public final class BondCommando {
    /**
     * Private because the class only has static members and is never instantiated.
     */
    private BondCommando() {
    }

    /* ---------------- glue ---------------- */

    static ServerPlayer speler(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when the source is the console or a
        // command block, so any command that starts with speler stops there before it changes
        // anything.
        return c.getSource().getPlayerOrException();
    }

    /**
     * The message is sent on failure too, so the player always sees why an action was refused. The
     * 1 or 0 becomes the Brigadier result count of the command.
     */
    static int uit(CommandContext<CommandSourceStack> c, BondActies.Uitslag u) throws CommandSyntaxException {
        speler(c).sendSystemMessage(u.tekst());
        return u.ok() ? 1 : 0;
    }

    /**
     * voer een actie uit, laat de uitkomst zien en, als die gelukte, werk het juiste
     * paneel opnieuw bij (zodat een knop de toestand weergeeft die hij veranderde).
     */
    static int uitEnPaneel(CommandContext<CommandSourceStack> c, BondActies.Uitslag u, Runnable paneel)
            throws CommandSyntaxException {
        // The action has already run by the time this method is called, because it is evaluated as
        // an argument; this method only decides what to show. The result message is sent before
        // the panel, so it appears above the refreshed view. A failed action skips the redraw and
        // leaves the last panel as it was.
        int r = uit(c, u);
        if (u.ok()) paneel.run();
        return r;
    }

    /* ---------------- registratie ---------------- */

    static void register(RegisterCommandsEvent event) {
        // speler: /bond ... (zonder argument: het hoofdpaneel)
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal("bond")
                .executes(c -> {
                    // A bare /bond opens the main panel and always counts as a success.
                    BondPaneel.toon(speler(c));
                    return 1;
                });

        // --- panelen ---
        b.then(Commands.literal("leden").executes(c -> paneel(c, BondPaneel::leden)));
        // Each panel subcommand passes a BondPaneel method reference to paneel, which resolves the
        // player and calls it.
        b.then(Commands.literal("taken").executes(c -> paneel(c, BondPaneel::taken)));
        b.then(Commands.literal("perks").executes(c -> paneel(c, BondPaneel::perks)));
        b.then(Commands.literal("bord").executes(c -> paneel(c, BondPaneel::bord)));
        b.then(Commands.literal("ranglijst").executes(c -> paneel(c, BondPaneel::ranglijst)));
        b.then(Commands.literal("uitleg").executes(c -> paneel(c, BondPaneel::uitleg)));

        // --- bond maken/beheren ---
        b.then(Commands.literal("maak").then(Commands.argument("tag", StringArgumentType.word())
                .then(Commands.argument("naam", StringArgumentType.greedyString())
                .executes(c -> {
                    // The command syntax is tag first and then name, because naam is greedy and
                    // must come last; BondActies.maak takes them the other way round. This player
                    // version passes BondNpcs.bijKlerk(p) where the gilde version passes two fixed
                    // true flags.
                    ServerPlayer p = speler(c);
                    return uitEnPaneel(c, BondActies.maak(p,
                            StringArgumentType.getString(c, "naam"),
                            StringArgumentType.getString(c, "tag"),
                            BondNpcs.bijKlerk(p)), () -> BondPaneel.toon(p));
                }))));
        // An invitation only reports its result and redraws no panel.
        b.then(Commands.literal("uitnodig")
                .then(Commands.argument("speler", EntityArgument.player()).executes(c ->
                        uit(c, BondActies.nodigUit(speler(c), EntityArgument.getPlayer(c, "speler"))))));
        // The redraw lambda uses sp(c) instead of speler(c) because a Runnable cannot throw the
        // checked CommandSyntaxException. By the time it runs, speler(c) has already succeeded in
        // the same executor.
        b.then(Commands.literal("accepteer").executes(c ->
                uitEnPaneel(c, BondActies.accepteer(speler(c)), () -> BondPaneel.toon(sp(c)))));
        b.then(Commands.literal("weiger").executes(c -> uit(c, BondActies.weiger(speler(c)))));
        // The id parser rejects values below 1. An id with no matching bond becomes a failed
        // Uitslag with its own message key instead of an exception.
        b.then(Commands.literal("aanmelden")
                .then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(c -> {
                    ServerPlayer p = speler(c);
                    Bond doel = Bonden.get(p.level().getServer()).bond(
                            IntegerArgumentType.getInteger(c, "id"));
                    if (doel == null) return uit(c, BondActies.Uitslag.nee("vadsrijk.gilden.fout.geen_bond_id"));
                    return uit(c, BondActies.meldAan(p, doel));
                })));
        // sleutel uses string(), so it may be quoted, and it must be followed by the literal ja or
        // nee. Only approval redraws the member panel; a refusal only reports.
        b.then(Commands.literal("keur")
                .then(Commands.argument("sleutel", StringArgumentType.string())
                .then(Commands.literal("ja").executes(c ->
                        uitEnPaneel(c, BondActies.keurGoed(speler(c),
                                StringArgumentType.getString(c, "sleutel"), true),
                                () -> BondPaneel.leden(sp(c)))))
                .then(Commands.literal("nee").executes(c ->
                        uit(c, BondActies.keurGoed(speler(c),
                                StringArgumentType.getString(c, "sleutel"), false))))));

        // Plain /bond verlaat does nothing yet. It sends a red confirmation row whose button runs
        // "/bond verlaat bevestig", and only that child calls BondActies.verlaat. It returns 1
        // because showing the prompt counts as a success.
        b.then(Commands.literal("verlaat").executes(c -> {
            speler(c).sendSystemMessage(BondPaneel.rij(
                    Component.translatable("vadsrijk.gilden.verlaat.zeker").withStyle(ChatFormatting.RED),
                    BondPaneel.knop("vadsrijk.gilden.knop.ja", "/bond verlaat bevestig",
                            ChatFormatting.RED)));
            return 1;
        }).then(Commands.literal("bevestig").executes(c -> uit(c, BondActies.verlaat(speler(c))))));
        // This uses the same two-step confirmation as verlaat: the prompt button runs "/bond ophef
        // bevestig", and only that child calls hefOp.
        b.then(Commands.literal("ophef").executes(c -> {
            speler(c).sendSystemMessage(BondPaneel.rij(
                    Component.translatable("vadsrijk.gilden.ophef.zeker").withStyle(ChatFormatting.RED),
                    BondPaneel.knop("vadsrijk.gilden.knop.ja", "/bond ophef bevestig",
                            ChatFormatting.RED)));
            return 1;
        }).then(Commands.literal("bevestig").executes(c -> uit(c, BondActies.hefOp(speler(c))))));

        // Member names are suggested from the caller's own bond. The string() parser accepts one
        // bare word or a quoted string, so a name with spaces must be quoted.
        b.then(Commands.literal("verwijder")
                .then(Commands.argument("naam", StringArgumentType.string())
                .suggests(BondCommando::leden)
                .executes(c -> uitEnPaneel(c, BondActies.verwijder(speler(c),
                        StringArgumentType.getString(c, "naam")),
                        () -> BondPaneel.leden(sp(c))))));
        // Promotion and demotion share BondActies.rang, and the boolean selects the direction:
        // true here, false for degradeer.
        b.then(Commands.literal("bevorder").then(Commands.argument("naam", StringArgumentType.string())
                .suggests(BondCommando::leden).executes(c -> uitEnPaneel(c,
                        BondActies.rang(speler(c), StringArgumentType.getString(c, "naam"), true),
                        () -> BondPaneel.leden(sp(c))))));
        b.then(Commands.literal("degradeer").then(Commands.argument("naam", StringArgumentType.string())
                .suggests(BondCommando::leden).executes(c -> uitEnPaneel(c,
                        BondActies.rang(speler(c), StringArgumentType.getString(c, "naam"), false),
                        () -> BondPaneel.leden(sp(c))))));
        // Handing over leadership redraws the member panel, like the other rank changes.
        b.then(Commands.literal("leider").then(Commands.argument("naam", StringArgumentType.string())
                .suggests(BondCommando::leden).executes(c -> uitEnPaneel(c,
                        BondActies.draagOver(speler(c), StringArgumentType.getString(c, "naam")),
                        () -> BondPaneel.leden(sp(c))))));

        // Chat mode can only be toggled by bond members. A bondless caller gets the geen_bond
        // failure and the toggle is not touched.
        b.then(Commands.literal("chat").executes(c -> {
            ServerPlayer p = speler(c);
            if (Bonden.van(p) == null) return uit(c, BondActies.Uitslag.nee("vadsrijk.gilden.fout.geen_bond"));
            // wissel returns the new state, and the confirmation message is chosen from it.
            boolean aan = BondChat.wissel(p);
            p.sendSystemMessage(Component.translatable(aan
                    ? "vadsrijk.gilden.chat.aan" : "vadsrijk.gilden.chat.uit")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return 1;
        }));

        // --- werving ---
        b.then(Commands.literal("werving").executes(c -> paneel(c, BondPaneel::werving))
                .then(Commands.literal("aan").executes(c ->
                        werving(c, true, null, null, null)))
                .then(Commands.literal("uit").executes(c ->
                        werving(c, false, null, null, null)))
                .then(Commands.literal("open").executes(c ->
                        werving(c, null, true, null, null)))
                .then(Commands.literal("dicht").executes(c ->
                        werving(c, null, false, null, null)))
                .then(Commands.literal("level").then(Commands.argument("n",
                        IntegerArgumentType.integer(1, 60))
                        .executes(c -> werving(c, null, null,
                                IntegerArgumentType.getInteger(c, "n"), null))))
                .then(Commands.literal("tekst").then(Commands.argument("tekst",
                        StringArgumentType.greedyString())
                        .executes(c -> werving(c, null, null, null,
                                StringArgumentType.getString(c, "tekst"))))));

        // --- banier ---
        b.then(Commands.literal("banier").executes(c -> paneel(c, BondPaneel::banier))
                .then(Commands.literal("basis").then(Commands.argument("kleur", StringArgumentType.word())
                        .suggests(BondCommando::kleuren).executes(c ->
                                uitEnPaneel(c, BondActies.banierBasis(speler(c),
                                        Banier.kleur(StringArgumentType.getString(c, "kleur"))),
                                        () -> BondPaneel.banier(sp(c))))))
                .then(Commands.literal("laag").then(Commands.argument("n", IntegerArgumentType.integer(1, 3))
                        .then(Commands.argument("patroon", StringArgumentType.word())
                        .suggests(BondCommando::patronen)
                        .then(Commands.argument("kleur", StringArgumentType.word())
                        .suggests(BondCommando::kleuren)
                        .executes(c -> uitEnPaneel(c, BondActies.banierLaag(speler(c),
                                IntegerArgumentType.getInteger(c, "n") - 1,
                                StringArgumentType.getString(c, "patroon"),
                                Banier.kleur(StringArgumentType.getString(c, "kleur"))),
                                () -> BondPaneel.banier(sp(c))))))))
                .then(Commands.literal("weg").then(Commands.argument("n", IntegerArgumentType.integer(1, 3))
                        .executes(c -> uitEnPaneel(c, BondActies.banierLaag(speler(c),
                                IntegerArgumentType.getInteger(c, "n") - 1, "",
                                DyeColor.WHITE),
                                () -> BondPaneel.banier(sp(c)))))));

        // --- kasteel / kas ---
        b.then(Commands.literal("kasteel").executes(c -> paneel(c, BondPaneel::kasteel))
                .then(Commands.literal("doneer").executes(c ->
                        uitEnPaneel(c, Kasteel.doneer(speler(c)),
                                () -> BondPaneel.kasteel(sp(c)))))
                .then(Commands.literal("bouw").executes(c -> uit(c, Kasteel.bouwVolgende(speler(c))))));
        // longArg(1) makes the parser refuse zero and negative amounts before kasGeef runs. No
        // panel is redrawn afterwards.
        b.then(Commands.literal("kas").then(Commands.argument("brons",
                LongArgumentType.longArg(1))
                .executes(c -> uit(c, BondActies.kasGeef(speler(c),
                        LongArgumentType.getLong(c, "brons"))))));

        // --- vervoer ---
        b.then(Commands.literal("thuis").executes(c -> uit(c, BondTeleport.thuis(speler(c), false))));
        // doel is a single word. The player commands thuis and reis pass false as the last flag,
        // while the gilde tp command passes true.
        b.then(Commands.literal("reis").then(Commands.argument("doel", StringArgumentType.word())
                .executes(c -> uit(c, BondTeleport.reis(speler(c),
                        StringArgumentType.getString(c, "doel"), false)))));

        // Registration happens only after every child has been attached to b, because the
        // dispatcher builds the node tree from the builder at this point.
        event.getDispatcher().register(b);

        // /bc TEKST: één bericht in de bondschat. De /bond chat-wissel bestaat ook.
        event.getDispatcher().register(Commands.literal("bc")
                .then(Commands.argument("tekst", StringArgumentType.greedyString())
                .executes(c -> BondChat.zeg(speler(c),
                        StringArgumentType.getString(c, "tekst")) ? 1 : 0)));

        // The gilde subtree is hung under the root returned by VadsrijkCommando.wortel. Its
        // permission check sits on the gilde literal itself.
        event.getDispatcher().register(VadsrijkCommando.wortel(dev()));
    }

    // de aanroeper, of null als dat geen speler is; voor het paneel na een gelukte actie.
    private static ServerPlayer sp(CommandContext<CommandSourceStack> c) {
        // Unlike speler, getPlayer returns null instead of throwing. That lets it be called inside
        // Runnable redraw lambdas and suggestion providers, which cannot throw
        // CommandSyntaxException.
        return c.getSource().getPlayer();
    }

    /**
     * Shared executor for the panel subcommands: it resolves the player, lets f draw the panel and
     * always returns 1.
     */
    private static int paneel(CommandContext<CommandSourceStack> c, Consumer<ServerPlayer> f)
            throws CommandSyntaxException {
        f.accept(speler(c));
        return 1;
    }

    /**
     * Each werving subcommand fills exactly one of the four values and passes null for the rest.
     * For example, /bond werving level 20 calls werving(c, null, null, 20, null), and level is
     * limited to 1..60 by its parser. A success redraws the werving panel.
     */
    private static int werving(CommandContext<CommandSourceStack> c, Boolean werft, Boolean vrij, Integer lv,
                               String tekst) throws CommandSyntaxException {
        return uitEnPaneel(c, BondActies.werving(speler(c), werft, vrij, lv, tekst),
                () -> BondPaneel.werving(sp(c)));
    }

    /* ---------------- suggesties ---------------- */

    private static CompletableFuture<Suggestions> leden(CommandContext<CommandSourceStack> c,
                                                        SuggestionsBuilder sb) {
        // Suggestions come from the caller's own bond only. A non-player source or a bondless
        // player gets an empty list. suggest then keeps the names that match what has been typed
        // so far.
        ServerPlayer p = c.getSource().getPlayer();
        Bond b = p == null ? null : Bonden.van(p);
        return SharedSuggestionProvider.suggest(b == null ? List.of()
                : b.leden.values().stream().map(l -> l.naam).toList(), sb);
    }

    private static CompletableFuture<Suggestions> kleuren(CommandContext<CommandSourceStack> c,
                                                          SuggestionsBuilder sb) {
        // Suggests the name of every DyeColor for both the base colour and the layer colour of the
        // banner.
        return SharedSuggestionProvider.suggest(
                Arrays.stream(DyeColor.values())
                        .map(DyeColor::getName), sb);
    }

    private static CompletableFuture<Suggestions> patronen(CommandContext<CommandSourceStack> c,
                                                           SuggestionsBuilder sb) {
        // The first element of each Banier.PATRONEN entry is the text offered as a pattern name.
        return SharedSuggestionProvider.suggest(Banier.PATRONEN.stream().map(p -> p[0]), sb);
    }

    /* ---------------- dev/staf ---------------- */

    private static void zeg(CommandContext<CommandSourceStack> c, String s) {
        // The false argument stops the message from being broadcast to other operators. The
        // supplier builds the component only when it is needed.
        c.getSource().sendSuccess(
                () -> Component.literal(s).withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /**
     * Used only by the gilde commands. A non-player fails in speler first, and a player without a
     * bond gets this literal error, which aborts the command before any change.
     */
    private static Bond mijn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Bond b = Bonden.van(speler(c));
        if (b == null) throw new SimpleCommandExceptionType(
                Component.literal("je zit niet in een bond (maak er een: /guhs vadsrijk gilde maak TAG naam)"))
                .create();
        return b;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> dev() {
        // Requires gamemaster permission level for the whole subtree, including the bare gilde
        // command that opens the main panel.
        LiteralArgumentBuilder<CommandSourceStack> g = Commands.literal("gilde")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        g.executes(c -> {
            BondPaneel.toon(speler(c));
            return 1;
        });

        // This version passes two fixed true flags to maak where /bond maak passes the
        // BondNpcs.bijKlerk result.
        g.then(Commands.literal("maak").then(Commands.argument("tag", StringArgumentType.word())
                .then(Commands.argument("naam", StringArgumentType.greedyString())
                .executes(c -> {
                    ServerPlayer p = speler(c);
                    return uit(c, BondActies.maak(p, StringArgumentType.getString(c, "naam"),
                            StringArgumentType.getString(c, "tag"), true, true));
            }))));
        g.then(Commands.literal("uitnodig")
                .then(Commands.argument("speler", EntityArgument.player()).executes(c -> {
                    Bond b = mijn(c);
                    ServerPlayer doel = EntityArgument.getPlayer(c, "speler");
                    // The target joins the caller's bond at once through treedToe, without an
                    // invitation. The same Uitslag is shown to the target here and to the caller
                    // through uit.
                    BondActies.Uitslag u = BondActies.treedToe(doel, b);
                    doel.sendSystemMessage(u.tekst());
                    return uit(c, u);
                })));
        // longArg() has no bounds, so n may be negative. The reply shows the total xp and level
        // after bijXp.
        g.then(Commands.literal("xp").then(Commands.argument("n", LongArgumentType.longArg())
                .executes(c -> {
                    Bond b = mijn(c);
                    BondXp.bijXp(c.getSource().getServer(), b, LongArgumentType.getLong(c, "n"));
                    zeg(c, b.naam + ": " + b.xp + " bondsxp, level " + b.level());
                    return 1;
                })));
        g.then(Commands.literal("level")
                .then(Commands.argument("n", IntegerArgumentType.integer(1, BondXp.MAX))
                .executes(c -> {
                    Bond b = mijn(c);
                    // The level argument is 1-based and DREMPELS is 0-based, so n = 1 reads
                    // DREMPELS[0]. The amount added is doel - b.xp, which is negative when the
                    // bond is already past that threshold.
                    long doel = BondXp.DREMPELS[IntegerArgumentType.getInteger(c, "n") - 1];
                    BondXp.bijXp(c.getSource().getServer(), b, doel - b.xp);
                    // reisKorting is shown as a percentage after multiplying by 100 and rounding;
                    // for example, 0.15 is shown as 15%.
                    zeg(c, b.naam + ": level " + b.level() + " (" + b.xp + " xp); bank-tabs "
                            + BondXp.bankTabs(b.level()) + ", reiskorting "
                            + Math.round(BondXp.reisKorting(b.level()) * 100) + "%, teleport elke "
                            + BondXp.tpMinuten(b.level()) + " min");
                    return 1;
                })));

        g.then(Commands.literal("kasteel").executes(c -> {
                    BondPaneel.kasteel(speler(c));
                    return 1;
                })
                .then(Commands.literal("bouw").executes(c -> {
                    Bond b = mijn(c);
                    // Rebuilds the current castle on the bond's plot. The reply includes the
                    // plot's corner position from Vallei.kavelHoek.
                    Kasteel.bouw(c.getSource().getServer(), b);
                    zeg(c, "kasteel " + b.kasteel + " opnieuw gebouwd op kavel " + b.kavel
                            + " (" + Vallei.kavelHoek(b.kavel).toShortString() + ")");
                    return 1;
                }))
                .then(Commands.literal("vol").executes(c -> {
                    // automatisch slagen voor tests: kas + depot + bondslevel gevuld
                    Bond b = mijn(c);
                    // When volgende returns null, nothing is filled, but the message below is
                    // still sent.
                    Kasteel.Kosten k = Kasteel.volgende(b);
                    if (k != null) {
                        // The treasury is only raised to the required amount and never lowered.
                        b.kas = Math.max(b.kas, k.kas());
                        // put overwrites the stock of each required material with exactly the
                        // required count. A depot holding 50 of a material that needs 20 ends up
                        // with 20.
                        k.materialen().forEach((m, n) -> b.depot.put(m, n));
                        // The xp gap to the threshold of the required bond level is clamped at 0.
                        // With 500 xp and a threshold of 300, the amount is 0, so xp never drops.
                        BondXp.bijXp(c.getSource().getServer(), b,
                                Math.max(0, BondXp.DREMPELS[k.bondLevel() - 1] - b.xp));
                    }
                    zeg(c, "kas, depot en bondslevel gevuld voor het volgende kasteel; "
                            + "klik [Bouwen] in /bond kasteel");
                    return 1;
                }))
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 5))
                .executes(c -> {
                    Bond b = mijn(c);
                    // Sets the castle level directly, from 1 to 5. setDirty marks the bond data as
                    // changed so it gets saved.
                    b.kasteel = IntegerArgumentType.getInteger(c, "n");
                    Bonden.get(c.getSource().getServer()).setDirty();
                    // All bank views of the bond are closed before the castle is rebuilt at the
                    // new level.
                    BondBank.sluitAlles(c.getSource().getServer(), b);
                    Kasteel.bouw(c.getSource().getServer(), b);
                    zeg(c, "kasteel nu niveau " + b.kasteel + " ("
                            + Component.translatable(Kasteel.naamKey(b.kasteel)).getString() + ")");
                    return 1;
                })));

        g.then(Commands.literal("tp").executes(c -> uit(c, BondTeleport.thuis(speler(c), true))));
        g.then(Commands.literal("vallei").executes(c -> {
            Vallei.naarVallei(speler(c));
            return 1;
        }));
        g.then(Commands.literal("poort").executes(c -> {
            Vallei.naarHoogvads(speler(c));
            return 1;
        }));
        g.then(Commands.literal("klerk").executes(c -> {
            ServerPlayer p = speler(c);
            // When no position is stored for the clerk, nothing happens, but the command still
            // returns 1. Otherwise the player is placed one block east of the clerk with yaw 90.
            BlockPos k = BondNpcs.waar("bond_klerk");
            if (k != null) Vallei.zet(p, k.offset(1, 0, 0), 90f);
            return 1;
        }));
        g.then(Commands.literal("bank").executes(c -> {
            ServerPlayer p = speler(c);
            // Opens the caller's bond bank at the player's own current block position.
            BondBank.open(p, mijn(c), p.blockPosition());
            return 1;
        }));

        g.then(Commands.literal("trofee").then(Commands.argument("key", StringArgumentType.greedyString())
                .executes(c -> {
                    Bond b = mijn(c);
                    // trofee is called with the given key, then trofeeen runs, and the reply
                    // reports the resulting trophy count.
                    Kasteel.trofee(c.getSource().getServer(), b, StringArgumentType.getString(c, "key"));
                    Kasteel.trofeeen(c.getSource().getServer(), b);
                    zeg(c, b.trofeeen.size() + " trofee\u00ebn");
                    return 1;
                })));

        g.then(Commands.literal("week")
                .then(Commands.literal("klaar").executes(c -> {
                    Bond b = mijn(c);
                    // week(b) runs first, so the loop works on the task list it leaves behind.
                    BondXp.week(b);
                    // The loop iterates over a copy, so changes that voortgang makes to b.taken
                    // cannot disturb it. Each task gets a progress amount of 1,000,000.
                    for (String t : List.copyOf(b.taken))
                        BondXp.voortgang(c.getSource().getServer(), b, t, 1_000_000);
                    zeg(c, "alle weektaken klaar");
                    return 1;
                }))
                .then(Commands.literal("nieuw").executes(c -> {
                    Bond b = mijn(c);
                    // week is set to -1 just before week(b), so the command ends with a freshly
                    // listed task set.
                    b.week = -1;
                    BondXp.week(b);
                    zeg(c, "nieuwe weektaken: " + b.taken);
                    return 1;
                })));
        g.then(Commands.literal("rust").executes(c -> {
            ServerPlayer p = speler(c);
            // The offline timestamp is moved 86,400,000 ms back from KLOK. ingelogd must run after
            // this change for the rest pot to be recomputed from it.
            BondXp.tag(p).putLong("uit", BondXp.KLOK.getAsLong() - 86_400_000L); // alsof 24u offline
            BondXp.ingelogd(p);
            zeg(c, "rustpot nu " + BondXp.rust(p) + " xp (alsof je 24 uur offline was)");
            return 1;
        }));
        g.then(Commands.literal("tpklaar").executes(c -> {
            // Writes straight into the player's BondXp tag, without going through BondTeleport.
            BondXp.tag(speler(c)).putLong("tp", 0); // doe de teleport-cooldown af voor tests
            zeg(c, "teleport-cooldown gewist");
            return 1;
        }));
        // Prints a summary line first, then one line per bond in ranking order, including its raw
        // depot contents.
        g.then(Commands.literal("info").executes(c -> {
            MinecraftServer s = c.getSource().getServer();
            Bonden d = Bonden.get(s);
            zeg(c, d.alle().size() + " bonden, " + d.gestempeld + " kavels gestempeld, plein "
                    + d.plein);
            for (Bond b : d.ranglijst()) {
                zeg(c, "#" + b.id + " [" + b.tag + "] " + b.naam + ": lv " + b.level() + " (" + b.xp
                        + " xp), " + b.leden.size() + " leden, kasteel " + b.kasteel + " (gebouwd "
                        + b.gebouwd + "), kavel " + b.kavel + ", kas " + b.kas + ", depot " + b.depot);
            }
            return 1;
        }));
        g.then(Commands.literal("export").executes(c -> {
            // exporteer writes the ranking JSON and returns the target path, which is shown to the
            // caller.
            zeg(c, "geschreven: " + BondExport.exporteer(c.getSource().getServer()));
            return 1;
        }));
        g.then(Commands.literal("wis").executes(c -> {
            // Clears all bonds from the saved data, then refreshes the bond tags so they no longer
            // show cleared bonds. Blocks already placed in the world are left alone.
            Bonden.get(c.getSource().getServer()).wisAlles();
            BondTags.ververs(c.getSource().getServer());
            zeg(c, "alle bonden vergeten (de blokken in de vallei blijven staan)");
            return 1;
        }));
        // Returns the unregistered builder; register attaches it under VadsrijkCommando.wortel.
        return g;
    }
}
