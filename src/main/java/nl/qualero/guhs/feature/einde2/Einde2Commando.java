/*
 * Registers the `/guhs einde2` command tree for game masters. `waar`, `plek` and `plekken` are
 * always registered, and `hier` only outside production. Each handler asks `Plekken` about a
 * structure's start, bounds or named places and reports back with translated messages. It returns
 * 0 on failure and 1 on success, except `plekken`, which returns the number of places it listed.
 * Structure names for tab completion come from a fresh copy of `Einde2Ids.LEEGTE_STRUCTUREN`.
 */
package nl.qualero.guhs.feature.einde2;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/**
 * De {@code /guhs einde2}-commando's: {@code waar}, {@code plek}, {@code plekken},
 * en buiten productie {@code hier}.
 */
public final class Einde2Commando {

    private Einde2Commando() {}

    /** De structuren uit {@link Einde2Ids#LEEGTE_STRUCTUREN}, als nieuwe lijst. */
    private static List<String> structuren() {
        // A new list on every call lets `plekken` append to it without changing the shared
        // collection in `Einde2Ids`.
        return new ArrayList<>(Einde2Ids.LEEGTE_STRUCTUREN);
    }


    static void register(RegisterCommandsEvent event) {
        // The `plek` suggestion provider reads the `structuur` argument already typed, so it only
        // offers place keys of that structure.
        event.getDispatcher().register(
                Commands.literal("guhs").then(Commands.literal("einde2")

                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        // /guhs einde2 waar <structuur>
                        .then(Commands.literal("waar")
                                .then(Commands.argument("structuur", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(structuren(), b))
                                        .executes(c -> waar(c.getSource(), StringArgumentType.getString(c, "structuur")))))

                        // /guhs einde2 plek <structuur> <plek>
                        .then(Commands.literal("plek")
                                .then(Commands.argument("structuur", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(structuren(), b))
                                        .then(Commands.argument("plek", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        Plekken.van(StringArgumentType.getString(c, "structuur")).keySet(), b))
                                                .executes(c -> plek(c.getSource(), StringArgumentType.getString(c, "structuur"),
                                                        StringArgumentType.getString(c, "plek"))))))

                        // /guhs einde2 plekken
                        .then(Commands.literal("plekken")
                                .executes(c -> plekken(c.getSource())))));

        // Alleen buiten productie.
        if (!FMLEnvironment.isProduction()) {
            // Brigadier merges this tree into the existing `guhs einde2` literal nodes, so `hier`
            // sits next to the other subcommands instead of replacing them.
            event.getDispatcher().register(Commands.literal("guhs").then(
                    Commands.literal("einde2").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                            // /guhs einde2 hier
                            .then(Commands.literal("hier").executes(c -> hier(c.getSource())))));
        }

    }

    /** Toont welke bouw en welke beschermde structuur op de huidige plek liggen. */
    private static int hier(CommandSourceStack source) {
        // The double position is floored per axis, for example (-0.5, 64.2, 3.9) becomes (-1, 64,
        // 3).
        BlockPos pos = BlockPos.containing(source.getPosition());
        String bouw = Einde2Ontdekt.bouwBij(source.getLevel(), pos);
        String beschermd = Einde2Bescherming.structuurBij(source.getLevel(), pos);
        source.sendSuccess(() -> Component.literal("einde2 hier " + pos.toShortString()
                + ": bouw " + bouw + ", beschermd " + beschermd), false);
        // Only a found build counts as success; the protection result is informational, and both
        // values print as "null" through string concatenation when absent.
        return bouw == null ? 0 : 1;
    }

    private static ServerLevel guheinde(CommandSourceStack source) {
        // Returns `null` when the server has no guheinde level, which `waar` and `plek` both check
        // before using it.
        return source.getServer().getLevel(GuheindeFeature.GUHEINDE);
    }

    /** Waar zit de structuur — chunk en blokken. */
    private static int waar(CommandSourceStack source, String structuur) {
        ServerLevel level = guheinde(source);
        // If the level is missing, `start` stays `null` and the next check is skipped, so that
        // case ends in the "geen" failure below.
        ChunkPos start = level == null ? null : Plekken.startChunk(level, structuur);
        // Nog geen start gevonden en ook niet bekend.
        if (level != null && start == null && !Plekken.bekend(level, structuur)) {
            source.sendFailure(Component.translatable("gui.guhs.einde2.commando.zoekt", structuur));
            return 0;
        }
        // A known structure without a start chunk also leaves `doos` null and falls through to
        // "geen".
        BoundingBox doos = start == null ? null : Plekken.doos(level, structuur);
        if (doos == null) {
            source.sendFailure(Component.translatable("gui.guhs.einde2.commando.geen", structuur));
            return 0;
        }
        BlockPos o = Plekken.oorsprong(level, structuur);
        source.sendSuccess(() -> Component.translatable("gui.guhs.einde2.commando.waar",
                structuur, start.x() + ", " + start.z(), o.toShortString(),
                doos.minX() + " " + doos.minY() + " " + doos.minZ()
                        + " .. " + doos.maxX() + " " + doos.maxY() + " " + doos.maxZ()), false);
        // Meld het als de start niet in de wereld staat.
        if (Plekken.start(level, structuur) == null) {
            source.sendSuccess(() -> Component.translatable("gui.guhs.einde2.commando.staat_niet", structuur), false);
        }
        return 1;
    }

    /** Teleporteert de speler naar een plek in de structuur. */
    private static int plek(CommandSourceStack source, String structuur, String plek)
            throws CommandSyntaxException {
        // Throws when the command comes from a non-player source such as the console, because
        // there is no one to teleport.
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = guheinde(source);
        Plekken.Plek p = Plekken.plek(structuur, plek);
        BlockPos at = level == null ? null : Plekken.wereld(level, structuur, plek);
        // An unknown place name and a place with no world position give the same failure message.
        if (p == null || at == null) {
            source.sendFailure(Component.translatable("gui.guhs.einde2.commando.geen_plek", structuur, plek));
            return 0;
        }
        // Adding 0.5 to x and z puts the player in the middle of the block, and the empty relative
        // set makes every coordinate absolute. The pitch is 0, a level gaze, and the yaw comes
        // from the place.
        player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                Set.of(), p.yaw(), 0.0f, false);
        source.sendSuccess(() -> Component.translatable("gui.guhs.einde2.commando.plek",
                structuur, plek, p.soort(), at.toShortString()), false);
        return 1;
    }

    /** Noemt de plekken van de eerste structuur in de buurt van de speler. */
    private static int plekken(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Unlike `waar` and `plek`, this searches the player's current level rather than guheinde.
        ServerLevel level = player.level();
        List<String> namen = structuren();
        namen.add("mika_vesting");
        for (String structuur : namen) {
            // The structures are tried in list order, with `mika_vesting` last. The first one for
            // which `Plekken.bij` finds a start near the player is reported, and the rest are not
            // checked.
            StructureStart start = Plekken.bij(level, structuur, player.blockPosition(), 16);
            if (start == null) continue;

            Collection<Plekken.Plek> plekken = Plekken.van(structuur).values();
            source.sendSuccess(() -> Component.translatable("gui.guhs.einde2.commando.plekken",
                    structuur, plekken.size()), false);
            for (Plekken.Plek p : plekken) {
                // A place without a world position is listed as "-" instead of failing the
                // command.
                BlockPos at = Plekken.wereld(start, p);
                source.sendSuccess(() -> Component.literal("  " + p.id() + " (" + p.soort()
                        + ") " + (at == null ? "-" : at.toShortString())), false);
            }
            // A structure with no places returns 0, the same result as finding no structure,
            // although a success message was already sent.
            return plekken.size();
        }
        source.sendFailure(Component.translatable("gui.guhs.einde2.commando.geen_structuur"));
        return 0;
    }
}
