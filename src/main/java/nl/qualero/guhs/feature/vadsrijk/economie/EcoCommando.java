/*
 * Builds the /eco command tree and registers it through VadsrijkCommando.wortel. Only the handel
 * branch is open to every player; every other branch goes through dev and needs gamemaster
 * permission. Each branch acts on the player who runs the command, so getPlayerOrException makes
 * it fail when the source is not a player. Every branch returns 1, except post, which returns the
 * count from Post.bezorg.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/** Het /eco-commando: handel voor spelers, de rest alleen voor gamemasters.*/
final class EcoCommando {
    private EcoCommando() {}

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // The permission check sits on the literal, so the whole subtree below it is hidden from
        // and refused to lower permission levels.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> eco = Commands.literal("eco");

        // Voor spelers: handel.
        eco.then(Commands.literal("handel")
                .then(Commands.literal("accepteer").executes(c -> {
                    Handel.accepteer(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.argument("speler", EntityArgument.player()).executes(c -> {
                    // The player running the command is the one asking, and the named player is
                    // the target.
                    Handel.vraag(c.getSource().getPlayerOrException(), EntityArgument.getPlayer(c, "speler"));
                    return 1;
                })));

        // Dev-tools: winkels, smid, markt, stal, rijdieren, spul, sterren, post, reizen.
        eco.then(dev("winkel").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(Winkels.ids(), b))
                .executes(c -> {
                    // The id is a single word. Suggestions come from Winkels.ids, but any word is
                    // passed to Winkels.open.
                    Winkels.open(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "id"));
                    return 1;
                })));
        eco.then(dev("smid").executes(c -> {
            Smid.open(c.getSource().getPlayerOrException());
            return 1;
        }));
        eco.then(dev("markt").executes(c -> {
            Markt.open(c.getSource().getPlayerOrException());
            return 1;
        }));
        eco.then(dev("stal").executes(c -> {
            Stal.open(c.getSource().getPlayerOrException());
            return 1;
        }));
        eco.then(dev("rijdier").then(Commands.argument("soort", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Arrays.stream(RijdierSoort.values()).map(RijdierSoort::id), b))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // van returns null for an unknown word. In that case nothing is given, yet the
                    // command still returns 1.
                    RijdierSoort s = RijdierSoort.van(StringArgumentType.getString(c, "soort"));
                    // The wolkenschaapje goes through geefEerste instead of geef.
                    if (s == RijdierSoort.WOLKENSCHAAPJE) Rijdieren.geefEerste(p);
                    else if (s != null) Rijdieren.geef(p, s);
                    return 1;
                })));
        eco.then(dev("rijdierxp").then(Commands.argument("n", IntegerArgumentType.integer(1, 100000))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // XP goes only to the active mount; when none is active, nothing happens. The
                    // argument type limits n to 1..100000.
                    RijdierSoort s = Rijdieren.actief(p);
                    if (s != null) Rijdieren.geefXp(p, s, IntegerArgumentType.getInteger(c, "n"));
                    return 1;
                })));
        eco.then(dev("spul").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // A fixed set of 30 verbetersteentjes, 8 herrolknabbels, 12 pluisdraad, 5 vadsdrankjes
            // and 10 silver coins, each given through geefOfBewaar.
            EcoUtil.geefOfBewaar(p, new ItemStack(EcoSpul.VERBETERSTEENTJE.get(), 30));
            EcoUtil.geefOfBewaar(p, new ItemStack(EcoSpul.HERROLKNABBEL.get(), 8));
            EcoUtil.geefOfBewaar(p, new ItemStack(EcoSpul.PLUISDRAAD.get(), 12));
            EcoUtil.geefOfBewaar(p, new ItemStack(EcoSpul.VADSDRANKJE.get(), 5));
            EcoUtil.geefOfBewaar(p, new ItemStack(EcoSpul.MUNT_ZILVER.get(), 10));
            return 1;
        }));
        eco.then(dev("ster").then(Commands.argument("n", IntegerArgumentType.integer(0, 10))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Only an item that Rollen.van recognises as gear is changed. set replaces the
                    // gear component on the held stack itself, with n limited to 0..10 by the
                    // argument type.
                    Uitrusting u = Rollen.van(p.getMainHandItem());
                    if (u != null) p.getMainHandItem().set(KernRegistry.UITRUSTING.get(),
                            u.metSterren(IntegerArgumentType.getInteger(c, "n")));
                    return 1;
                })));
        eco.then(dev("verpluis").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            Uitrusting u = Rollen.van(p.getMainHandItem());
            // Works the same way as ster, but marks the held gear as verpluisd.
            if (u != null) p.getMainHandItem().set(KernRegistry.UITRUSTING.get(), u.metVerpluisd(true));
            return 1;
        }));
        eco.then(dev("post").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The feedback line shows both the count just handled and how many items still wait,
            // and that count is also the command's result.
            int n = Post.bezorg(p, true);
            c.getSource().sendSuccess(() -> Component.literal(
                    "post: " + n + " bezorgd, " + Post.aantal(p) + " wacht nog"), false);
            return n;
        }));
        eco.then(dev("ga").then(Commands.argument("plek", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        new String[]{"smid", "drankjes", "uitrusting", "markt", "cosmetica", "stal"}, b))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Any word not listed, "stal" included, falls to the default and leads to the
                    // stable.
                    BlockPos doel = switch (StringArgumentType.getString(c, "plek")) {
                        case "drankjes" -> EconomiePlekken.DRANKJES;
                        case "uitrusting" -> EconomiePlekken.UITRUSTING;
                        case "markt" -> EconomiePlekken.MARKT;
                        case "cosmetica" -> EconomiePlekken.COSMETICA;
                        case "smid" -> EconomiePlekken.SMID;
                        default -> EconomiePlekken.STAL;
                    };
                    // Adding 0.5 to x and z puts the player in the middle of the target block.
                    p.teleportTo(doel.getX() + 0.5, doel.getY(), doel.getZ() + 0.5);
                    return 1;
                })));

        // The eco tree is passed through VadsrijkCommando.wortel before registration, so its final
        // command path depends on that root.
        event.getDispatcher().register(VadsrijkCommando.wortel(eco));
    }
}
