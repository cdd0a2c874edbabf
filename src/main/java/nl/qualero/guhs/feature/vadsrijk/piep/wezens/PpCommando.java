/*
 * Registers the operator-only /piepwezens command tree under the shared root from
 * VadsrijkCommando.wortel, with subcommands that report, spawn and remove paradise creatures and
 * edit the calling player's cuddle album, pets and mount. The branches are all built on one
 * builder before the single dispatcher.register at the end. Success replies go through zeg, which
 * returns 1; only "hier" answers an unknown species with a failure and 0. Subcommands that use
 * getPlayerOrException throw when run from the console, while "lijst", "weg" and "plonsje" also
 * work without a player.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/**
 * {@code /piepwezens} — overzicht, een groepje hier maken, alle soorten op een
 * rij, weghalen, de Plonsje, het knuffelalbum en de huisdieren/het rijdier.
 */
final class PpCommando {

    private PpCommando() {}

    /**
     * Sends the text as a success without broadcasting it to other operators and returns 1, the
     * Brigadier success count, so every branch can end with it.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every child command below needs
        // gamemaster level.
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal("piepwezens")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        b.then(Commands.literal("lijst").executes(c -> {
            StringBuilder sb = new StringBuilder("Paradijsbeestjes: " + PpBewoners.totaal()
                    + " (vaste plekken " + PpBewoners.vast() + "/150, losse pieps "
                    + PpLosse.aantal() + "/120) in "
                    + PpBewoners.groepen().size() + " groepjes, gemaakt "
                    + PpBewoners.gemaakt + ", weg " + PpBewoners.weg + ".");
            // Adds one line per species from the count map PpBewoners.telling(), as species id and
            // number.
            PpBewoners.telling().forEach((s, n) -> sb.append("\n ").append(s.id()).append(": ").append(n));
            // getPlayer gives null for a console or command block, and then the basin line is left
            // out.
            var p = c.getSource().getPlayer();
            if (p != null) sb.append("\nJij staat ")
                    .append(PpPlaatsen.inBekken(p.getX(), p.getZ()) ? "IN" : "NIET in")
                    .append(" het bekken.");
            return zeg(c, sb.toString());
        }));

        b.then(Commands.literal("hier").then(Commands.argument("soort", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(
                        Arrays.stream(PpSoort.values()).map(PpSoort::id), s))
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    // van returns null for ids it does not know, because the suggestions do not
                    // restrict what can be typed.
                    PpSoort s = PpSoort.van(StringArgumentType.getString(c, "soort"));
                    if (s == null) {
                        c.getSource().sendFailure(Component.literal("Onbekende soort."));
                        return 0;
                    }
                    // The group name is built from the creation counter, so with 7 made so far it
                    // becomes "dev:7". Rare species and Plonsje get 1 here where the others get 3.
                    // A null result means maak found no place.
                    PpBewoners.Groep g = PpBewoners.maak(p.level(), "dev:" + PpBewoners.gemaakt, s,
                            p.position(), 12, s.zeldzaam() || s == PpSoort.PLONSJE ? 1 : 3, 1f, true);
                    return zeg(c, g == null ? "Geen geschikte plek (water/grond) in de buurt."
                            : "Een groepje " + s.id() + " (" + g.aantal() + ").");
                })));

        b.then(Commands.literal("alle").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // The forward vector comes from the player's yaw with pitch 0, and zij is that vector
            // turned a quarter in the horizontal plane.
            Vec3 voor = Vec3.directionFromRotation(0f, p.getYRot());
            Vec3 zij = new Vec3(-voor.z, 0, voor.x);
            int i = 0;
            int n = 0;
            for (PpSoort s : PpSoort.values()) {
                // Rows hold nine creatures each. For i = 0 the spot is 4 ahead and 8 to one side;
                // i = 8 is 8 to the other side; i = 9 starts a new row at 7 ahead. Each row lies 3
                // further out, with 2 blocks between neighbours.
                Vec3 v = p.position().add(voor.scale(4 + (i / 9) * 3)).add(zij.scale((i % 9 - 4) * 2));
                // Spawned straight through PpDier.maak, not as a PpBewoners group, facing back
                // toward the player through the added 180 degrees. The count only includes spawns
                // where maak returned an entity.
                PpDier d = PpDier.maak(p.level(), s, v, p.getYRot() + 180f, s.variant(p.getRandom()), 1f);
                n += d == null ? 0 : 1;
                i++;
            }
            return zeg(c, n + " beestjes op een rij (blijven staan tot de wereld herlaadt; "
                    + "weg: /kill @e[type=guhs:pp_bewoner] enz.).");
        }));

        b.then(Commands.literal("weg").executes(c -> zeg(c, PpBewoners.alleWeg() + " groepjes weg.")));

        b.then(Commands.literal("plonsje").executes(c -> {
            for (PpBewoners.Groep g : PpBewoners.groepen()) {
                if (g.soort == PpSoort.PLONSJE) {
                    // Reports the first member of the first Plonsje group found and returns at
                    // once.
                    Vec3 v = g.leden.get(0).pos;
                    return zeg(c, "Plonsje: %.0f %.0f %.0f, toestand %d (0 onder, 1 op, 2 boven, 3 nader, 4 duikt), nog %d tikken."
                            .formatted(v.x, v.y, v.z, g.leden.get(0).toestand, g.leden.get(0).t));
                }
            }
            return zeg(c, "Er is nu geen Plonsje (kom bij de Plonsjesrots).");
        }));

        // Het knuffelalbum — kijken, alles of één afvinken (dev), resetten.
        var album = Commands.literal("album");
        album.then(Commands.literal("lijst").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            StringBuilder sb = new StringBuilder("Knuffelalbum: " + PpAlbum.aantal(p) + "/" + PpAlbum.TOTAAL
                    + " + " + PpAlbum.aantalZeldzaam(p) + " zeldzaam. Nog niet:");
            // Lists only the album rows that the player does not have yet.
            PpAlbum.rijen().stream().filter(r -> !PpAlbum.heeft(p, r.id()))
                    .forEach(r -> sb.append(' ').append(r.id()));
            return zeg(c, sb.toString());
        }));
        album.then(Commands.literal("alles").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Calls geef for every row and ignores its result, so rows the player already had are
            // passed over.
            PpAlbum.rijen().forEach(r -> PpAlbum.geef(p, r.id()));
            return zeg(c, "Album vol.");
        }));
        album.then(Commands.literal("reset").executes(c -> {
            PpAlbum.reset(c.getSource().getPlayerOrException());
            return zeg(c, "Album leeg.");
        }));
        album.then(Commands.literal("geef").then(Commands.argument("soort", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(
                        PpAlbum.rijen().stream().map(PpAlbum.Rij::id), s))
                .executes(c -> zeg(c, PpAlbum.geef(c.getSource().getPlayerOrException(),
                        StringArgumentType.getString(c, "soort")) ? "Erbij." : "Onbekend, of je had hem al."))));
        b.then(album);

        b.then(Commands.literal("huisdieren").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Gives one pet per key of PpWezens.HUISDIEREN.
            PpWezens.HUISDIEREN.keySet().forEach(k -> PpWezens.huisdier(p, k));
            return zeg(c, "De vier paradijs-huisdieren (druk P).");
        }));
        b.then(Commands.literal("rijdier").executes(c -> {
            PpWezens.rijdier(c.getSource().getPlayerOrException(), "eenhoorn!");
            return zeg(c, "De Pluiseenhoorn (druk N).");
        }));

        // wortel wraps this builder, so the tree is reachable through the shared root.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
