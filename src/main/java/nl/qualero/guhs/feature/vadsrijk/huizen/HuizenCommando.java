/*
 * Builds the "huis" Brigadier command tree for the houses quarter and hangs it under the Vadsrijk
 * root command. Most branches go through dev() and so need gamemaster permission, while vriend,
 * ontvriend and deur are open to any player. Each executor resolves the calling player, loads the
 * shared HuizenData through Kwartier.data for that player's server, and looks up the player's
 * house key. It then hands the actual work to Kwartier, WijkBouw, RustXp, Figuranten, Poorten,
 * Menus or Regels. A house key packs wijk and plot together at 24 plots per wijk, and most
 * executors return 1 on success and 0 on failure.
 */
package nl.qualero.guhs.feature.vadsrijk.huizen;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/**
 * Only static members, so the class is never instantiated and works purely as a registration
 * holder.
 */
final class HuizenCommando {

    private HuizenCommando() {}

    /**
     * Wraps literal() so that every developer branch gets the same gamemaster permission check;
     * branches built with Commands.literal directly skip it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.<CommandSourceStack>literal(naam)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Sends a translatable, light purple success message to the source only; the false flag keeps
     * it from being broadcast to other operators.
     */
    private static void zeg(CommandSourceStack s, String key, Object... args) {
        s.sendSuccess(() -> Component.translatable(key, args).withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** Alle commando's van het huizenkwartier, ingehangen onder het Vadsrijk-commando. */
    static void register(RegisterCommandsEvent e) {
        // Every branch is attached to this builder first, and the finished tree is registered once
        // at the end, so any branch added after that call would never be seen.
        LiteralArgumentBuilder<CommandSourceStack> h = Commands.literal("huis");

        // dev: huis koop [soort] [variant] - een huis kopen in de eerste vrije kavel
        h.then(dev("koop")
                .executes(c -> koop(c.getSource(), HuisSoort.HUISJE, 0))
                .then(Commands.argument("soort", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                new String[]{"huisje", "huis", "villa"}, b))
                        .executes(c -> koop(c.getSource(),
                                soort(StringArgumentType.getString(c, "soort")), 0))
                        .then(Commands.argument("variant",
                                        IntegerArgumentType.integer(0, Ontwerp.PALETTEN.size() - 1))
                                .executes(c -> koop(c.getSource(),
                                        soort(StringArgumentType.getString(c, "soort")),
                                        IntegerArgumentType.getInteger(c, "variant"))))));

        // dev: huis tp - naar je eigen huis, of naar de eerste wijk als je er nog geen hebt
        h.then(dev("tp").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            HuizenData d = Kwartier.data(p.level().getServer());
            Integer k = d.sleutelVan(p.getUUID());
            // A player without a key is sent to wijk index 0, the first wijk; the boolean from
            // Kwartier becomes the command result.
            return (k != null ? Kwartier.naarHuis(p, k) : Kwartier.naarWijk(p, 0)) ? 1 : 0;
        }));

        // dev: huis wijk - naar een wijk met plek
        // dev: huis wijk nieuw - naar de eerstvolgende nog niet bestaande wijk
        // dev: huis wijk <nummer> - naar een gekozen wijk
        h.then(dev("wijk").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // wijkMetPlek supplies a 0-based wijk index that has room, which naarWijk then uses as
            // its target.
            return Kwartier.naarWijk(p, Kwartier.data(p.level().getServer()).wijkMetPlek()) ? 1 : 0;
        }).then(Commands.literal("nieuw").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            HuizenData d = Kwartier.data(p.level().getServer());
            // d.wijken counts the existing wijken, so as a 0-based index it points one past the
            // last: with 3 wijken, index 3 is the fourth, not yet built.
            return Kwartier.naarWijk(p, d.wijken) ? 1 : 0;
        })).then(Commands.argument("nummer", IntegerArgumentType.integer(1, 64))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The argument is 1-based (1 to 64) and naarWijk takes a 0-based index, so
                    // "huis wijk 1" goes to index 0.
                    int n = IntegerArgumentType.getInteger(c, "nummer") - 1;
                    return Kwartier.naarWijk(p, n) ? 1 : 0;
                })));

        // dev: huis reset [speler] - het huis van jezelf of van een andere speler opheffen
        h.then(dev("reset")
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The reset branch without an argument acts on the caller's own UUID; reset
                    // reports whether there was a house to clear.
                    boolean ok = Kwartier.reset(p.level().getServer(), p.getUUID());
                    zeg(c.getSource(), ok ? "vadsrijk.huizen.cmd.reset" : "vadsrijk.huizen.cmd.geen_huis");
                    return ok ? 1 : 0;
                })
                .then(Commands.argument("speler", EntityArgument.player())
                        .executes(c -> {
                            // Here the target player's own server is used, which is the same
                            // server as the caller's on a single server.
                            ServerPlayer p = EntityArgument.getPlayer(c, "speler");
                            boolean ok = Kwartier.reset(p.level().getServer(), p.getUUID());
                            zeg(c.getSource(), ok ? "vadsrijk.huizen.cmd.reset" : "vadsrijk.huizen.cmd.geen_huis");
                            return ok ? 1 : 0;
                        })));

        // dev: huis bezoek <speler> - naar het huis van een andere speler
        h.then(dev("bezoek").then(Commands.argument("speler", EntityArgument.player())
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerPlayer doel = EntityArgument.getPlayer(c, "speler");
                    HuizenData d = Kwartier.data(p.level().getServer());
                    // The target's key decides the destination; a target without a house gets a
                    // message and the command fails with 0.
                    Integer k = d.sleutelVan(doel.getUUID());
                    if (k == null) {
                        zeg(c.getSource(), "vadsrijk.huizen.cmd.geen_huis");
                        return 0;
                    }
                    return Kwartier.naarHuis(p, k) ? 1 : 0;
                })));

        // dev: huis terug - terug naar waar je vandaan kwam
        h.then(dev("terug").executes(c -> {
            // Always counts as a success, whatever terug did.
            Kwartier.terug(c.getSource().getPlayerOrException());
            return 1;
        }));

        // dev: huis bouw [wijk] - jouw huis, of een hele wijk, weer opbouwen
        h.then(dev("bouw").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            HuizenData d = Kwartier.data(p.level().getServer());
            Integer k = d.sleutelVan(p.getUUID());
            if (k == null) {
                zeg(c.getSource(), "vadsrijk.huizen.cmd.geen_huis");
                return 0;
            }
            // Rebuilds only the caller's own house, using the key found above.
            Kwartier.herbouw(p, d, k);
            return 1;
        }).then(Commands.literal("wijk").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ServerLevel l = Kwartier.level(p.level().getServer());
            HuizenData d = Kwartier.data(p.level().getServer());
            // The wijk comes from the player's X coordinate, not from the player's house.
            int w = WijkPlan.wijkVan(p.getX());
            // Stops without a message when the quarter level is missing, the player stands outside
            // the quarter, or the wijk does not exist yet.
            if (l == null || !Kwartier.in(p) || w >= d.wijken) {
                return 0;
            }
            // Each wijk holds 24 plots, so wijk w covers keys w*24 to w*24+23; for w = 2 that is
            // 48 to 71.
            for (int i = 0; i < 24; i++) {
                // Empty plots have no Huis, so those are skipped.
                HuizenData.Huis hu = d.huis(w * 24 + i);
                if (hu != null) {
                    Kwartier.ruimOp(l, d, hu);
                }
            }
            // The wijk is rebuilt only after every house in it has been cleared, and then all
            // figuranten on the server are removed.
            WijkBouw.bouw(l, w, d);
            Figuranten.wisAlles(p.level().getServer());
            return 1;
        })));

        // dev: huis rust <uren> - uren rust erbij
        h.then(dev("rust").then(Commands.argument("uren", DoubleArgumentType.doubleArg(0, 200))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The hours argument is limited to 0 to 200; geef returns the amount added,
                    // which is shown together with the new pot.
                    long n = RustXp.geef(p, DoubleArgumentType.getDouble(c, "uren"));
                    zeg(c.getSource(), "vadsrijk.huizen.rust.erbij", n, RustXp.pot(p));
                    return 1;
                })));

        // dev: huis groter - je huis vergroten
        h.then(dev("groter").executes(c -> Kwartier.vergroot(c.getSource().getPlayerOrException()) ? 1 : 0));

        // dev: huis uiterlijk <variant> - het palet van je huis wisselen
        h.then(dev("uiterlijk").then(Commands.argument("variant", IntegerArgumentType.integer(0, Ontwerp.PALETTEN.size() - 1))
                .executes(c -> Kwartier.uiterlijk(c.getSource().getPlayerOrException(),
                        IntegerArgumentType.getInteger(c, "variant")) ? 1 : 0)));

        // dev: huis post - je post ophalen
        h.then(dev("post").executes(c -> {
            // The number of items fetched is also the command result, so an empty mailbox yields 0
            // and counts as failure.
            int n = Kwartier.haalPost(c.getSource().getPlayerOrException());
            zeg(c.getSource(), "vadsrijk.huizen.post.gehaald", n);
            return n;
        }));

        h.then(dev("info").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            MinecraftServer server = p.level().getServer();
            HuizenData d = Kwartier.data(server);
            Integer k = d.sleutelVan(p.getUUID());
            HuizenData.Huis hu = k == null ? null : d.huis(k);
            // Wijk and plot are shown 1-based: key 50 gives 50/24+1 = 3 and 50%24+1 = 3, so "3/3".
            // Without a house each field shows "-" or 0.
            zeg(c.getSource(), "vadsrijk.huizen.cmd.info",
                    d.wijken, d.huizen.size(),
                    k == null ? "-" : ((k / 24) + 1) + "/" + ((k % 24) + 1),
                    hu == null ? "-" : hu.soort.id() + " " + Ontwerp.palet(hu.variant).id(),
                    hu == null ? 0 : hu.geplaatst.size(),
                    hu == null ? 0 : hu.vrienden.size(),
                    hu == null ? "-" : hu.deur.name().toLowerCase(Locale.ROOT),
                    RustXp.pot(p), Kwartier.postAantal(p));
            return 1;
        }));

        // dev: huis figuren - alle figuranten weg
        h.then(dev("figuren").executes(c -> {
            Figuranten.wisAlles(c.getSource().getServer());
            zeg(c.getSource(), "vadsrijk.huizen.cmd.figuren");
            return 1;
        }));

        // dev: huis poorten - de poortplekken vergeten en opnieuw bepalen
        h.then(dev("poorten").executes(c -> {
            // The text is built as "id=plek " for each hub in HUBS order, with a trailing space.
            Poorten.vergeet();
            StringBuilder b = new StringBuilder();
            for (Poorten.Hub hub : Poorten.HUBS) {
                b.append(hub.id()).append('=').append(Poorten.plek(hub.id())).append(' ');
            }
            zeg(c.getSource(), "vadsrijk.huizen.cmd.poorten", b.toString());
            return 1;
        }));

        // speler: huis vriend <speler> - een speler als vriend van je huis toevoegen
        h.then(Commands.literal("vriend").then(Commands.argument("speler", EntityArgument.player())
                .executes(c -> {
                    // This branch has no permission check, so any player can run it.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerPlayer v = EntityArgument.getPlayer(c, "speler");
                    HuizenData d = Kwartier.data(p.level().getServer());
                    // Uses huisVan directly, because no key is needed here, unlike in deur.
                    HuizenData.Huis hu = d.huisVan(p.getUUID());
                    if (hu == null) {
                        zeg(c.getSource(), "vadsrijk.huizen.cmd.geen_huis");
                        return 0;
                    }
                    // voegVriendToe reports whether the friend is new; only then does the friend
                    // get a message naming the house.
                    boolean nieuw = Menus.voegVriendToe(d, hu, v);
                    zeg(c.getSource(), nieuw ? "vadsrijk.huizen.vrienden.toegevoegd"
                            : "vadsrijk.huizen.vrienden.al", v.getGameProfile().name());
                    if (nieuw) {
                        v.sendSystemMessage(Component.translatable("vadsrijk.huizen.vrienden.jij", hu.naam)
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                    }
                    return nieuw ? 1 : 0;
                })));
        h.then(Commands.literal("ontvriend").then(Commands.argument("speler", EntityArgument.player())
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerPlayer v = EntityArgument.getPlayer(c, "speler");
                    HuizenData d = Kwartier.data(p.level().getServer());
                    HuizenData.Huis hu = d.huisVan(p.getUUID());
                    // vrienden is a map keyed by UUID, so weg is true only when the caller owns a
                    // house and the UUID was in it.
                    boolean weg = hu != null && hu.vrienden.remove(v.getUUID()) != null;
                    // Marked dirty even when nothing was removed.
                    d.setDirty();
                    zeg(c.getSource(), weg ? "vadsrijk.huizen.vrienden.weg"
                            : "vadsrijk.huizen.vrienden.geen", v.getGameProfile().name());
                    return weg ? 1 : 0;
                })));

        // speler: huis deur <open|vrienden|slot> - wie er door je deur mag
        h.then(Commands.literal("deur").then(Commands.argument("stand", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        new String[]{"open", "vrienden", "slot"}, b))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    HuizenData d = Kwartier.data(p.level().getServer());
                    Integer k = d.sleutelVan(p.getUUID());
                    // The key is kept as well as the house, because deurDicht later needs the plot
                    // that WijkPlan.kavel derives from it.
                    HuizenData.Huis hu = k == null ? null : d.huis(k);
                    if (hu == null) {
                        zeg(c.getSource(), "vadsrijk.huizen.cmd.geen_huis");
                        return 0;
                    }
                    try {
                        // The input is uppercased with Locale.ROOT to match the enum constant
                        // names, so "vrienden" becomes VRIENDEN.
                        hu.deur = HuizenData.Deur.valueOf(
                                StringArgumentType.getString(c, "stand").toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException ex) {
                        // An unknown stand fails silently, and the door keeps its old value
                        // because the assignment never happened.
                        return 0;
                    }
                    // Only reached after a valid change, so the data is saved with the new door
                    // state.
                    d.setDirty();
                    // een deur die niet meer open is, meteen dichtdoen
                    ServerLevel l = Kwartier.level(p.level().getServer());
                    // An OPEN door is left as it is; any other state closes it at once, provided
                    // the quarter level is loaded.
                    if (l != null && hu.deur != HuizenData.Deur.OPEN) {
                        Regels.deurDicht(l, WijkPlan.kavel(k), hu);
                    }
                    zeg(c.getSource(), "vadsrijk.huizen.deur.nu",
                            Component.translatable(hu.deur.key()));
                    return 1;
                })));

        // wortel places the finished "huis" tree under the Vadsrijk root before it goes to the
        // dispatcher.
        e.getDispatcher().register(VadsrijkCommando.wortel(h));
    }

    /**
     * An id for which HuisSoort.van yields null falls back to HUISJE, so the koop command never
     * receives a null kind.
     */
    private static HuisSoort soort(String id) {
        HuisSoort s = HuisSoort.van(id);
        return s == null ? HuisSoort.HUISJE : s;
    }

    /** Dev koop: bij een vol kwartier gaat eerst een nieuwe wijk in. */
    private static int koop(CommandSourceStack src, HuisSoort s, int variant)
            throws CommandSyntaxException {
        // With no arguments the kind defaults to HUISJE and the variant to 0; the argument type
        // keeps the variant within the PALETTEN indexes.
        ServerPlayer p = src.getPlayerOrException();
        HuizenData d = Kwartier.data(p.level().getServer());
        ServerLevel l = Kwartier.level(p.level().getServer());
        // Without the quarter dimension there is nowhere to build, so the purchase is refused with
        // a message.
        if (l == null) {
            zeg(src, "vadsrijk.huizen.geen_dimensie");
            return 0;
        }
        // A negative result means no plot is free in any existing wijk.
        int k = d.eersteVrije();
        if (k < 0) {
            // Creates the wijk at index d.wijken, the next one, then searches again; that second
            // result is passed on as it is.
            Kwartier.zorgWijk(l, d, d.wijken);
            k = d.eersteVrije();
        }
        return Kwartier.koop(p, k, s, variant, true) ? 1 : 0;
    }
}
