/*
 * Registers an operator-only `z8kerker` command tree for testing the dungeon, wrapped in
 * `VadsrijkCommando.wortel`. It can set or clear a player's access flags, teleport to named rooms
 * or boss arena doors, and force mechanics, phase damage or defeat on the nearest boss. It can
 * also toggle doors, rebuild the ruin and print a status report. Teleports all go through `naar`,
 * which first builds the ruin if `KroonBouw` reports it unbuilt. Boss subcommands find the boss
 * with `Z8BazenCommando.vind` and wake it before acting, and all replies go through
 * `Z8BazenCommando.zeg`/`fout`.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.kerker;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8Baas;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8BazenCommando;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas.Deurwachters;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas.Kruimelwacht;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas.LegeHarnas;

/**
 * Beheercommando's voor de kerker ({@code z8kerker}).
 */
public final class Z8KerkerCommando {

    /** Teleportdoelen per kamernaam. */
    static final Map<String, BlockPos> KAMERS = new LinkedHashMap<>();

    static {
        // Most targets reuse `Z8KerkerPlekken` constants, `wachtrij` and `tafel` are fixed
        // coordinates, and `lift` is three blocks south of `LIFT`.
        KAMERS.put("ruine", Z8KerkerPlekken.BOVEN);
        KAMERS.put("wachtkamer", Z8KerkerPlekken.POORT_VOOR);
        KAMERS.put("trap", Z8KerkerPlekken.POORT_ACHTER);
        KAMERS.put("zaal_a", Z8KerkerPlekken.WAKKER_A);
        KAMERS.put("zaal_b", Z8KerkerPlekken.WAKKER_B);
        KAMERS.put("wachtrij", new BlockPos(5301, 40, -257));
        KAMERS.put("hal", Z8KerkerPlekken.WAKKER_HAL);
        KAMERS.put("tafel", new BlockPos(5330, 30, -290));
        KAMERS.put("lift", Z8KerkerPlekken.LIFT.south(3));
    }

    private Z8KerkerCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        // The whole tree, subcommands included, is limited to sources with gamemaster permission
        // level.
        var root = Commands.literal("z8kerker").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        root.then(Commands.literal("open").executes(ctx -> {
            // `getPlayerOrException` throws a `CommandSyntaxException` for a non-player source
            // such as the console, so `open`, `dicht`, `vergeet` and the teleports need a player.
            Z8KerkerToegang.zet(ctx.getSource().getPlayerOrException(), true);
            return zeg(ctx, "De poort van De Kroonruine is open voor jou (OP en creatief mogen altijd).");
        }));
        root.then(Commands.literal("dicht").executes(ctx -> {
            Z8KerkerToegang.zet(ctx.getSource().getPlayerOrException(), false);
            return zeg(ctx, "Toegang weg.");
        }));
        root.then(Commands.literal("vergeet").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            // Clearing `OPEN` does not close access that `Z8KerkerToegang.open` grants through the
            // round table quest or the `zone8_klaar` flag.
            Spelers.data(p).gezien.remove(Z8KerkerToegang.KLAAR);
            Spelers.data(p).gezien.remove(Z8KerkerToegang.OPEN);
            // The defeat record is keyed by the player's UUID, so only the issuing player's entry
            // is removed.
            Kroonruine.VERSLAGEN.remove(p.getUUID());
            return zeg(ctx, "Kerker vergeten (toegang, gehaald, deuren).");
        }));
        root.then(Commands.literal("naar").then(Commands.argument("kamer", StringArgumentType.word())
                .suggests((ctx, sug) -> SharedSuggestionProvider.suggest(KAMERS.keySet(), sug))
                .executes(ctx -> {
                    // A name not in `KAMERS` gives null and is reported as an error rather than
                    // teleported to.
                    BlockPos pos = KAMERS.get(StringArgumentType.getString(ctx, "kamer"));
                    return pos == null ? Z8BazenCommando.fout(ctx, "Onbekende kamer.") : naar(ctx, pos);
                })));
        root.then(Commands.literal("baas").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((ctx, sug) -> SharedSuggestionProvider.suggest(Z8KerkerRegistry.BAZEN.keySet(), sug))
                .executes(ctx -> {
                    // The arena id is "z8kerker:" plus the typed word, for example "harnas"
                    // becomes "z8kerker:harnas". This matches the `ARENA_` constants in
                    // `Z8KerkerRegistry`, and any word is accepted and then checked with
                    // `Arenas.van`.
                    String arena = "z8kerker:" + StringArgumentType.getString(ctx, "baas");
                    if (Arenas.van(arena) == null) {
                        return Z8BazenCommando.fout(ctx, "Onbekende baas.");
                    }
                    // Arena terugzetten en de speler naar de deur brengen.
                    Arenas.reset(ctx.getSource().getServer(), arena);
                    // The door position is read from the arena after the reset.
                    return naar(ctx, Arenas.van(arena).deur());
                })));
        root.then(Commands.literal("mechaniek").executes(ctx -> {
            Z8Baas baas = Z8BazenCommando.vind(ctx, Z8Baas.class);
            if (baas == null) {
                return Z8BazenCommando.fout(ctx, "Geen baas in de buurt.");
            }
            ServerLevel sl = (ServerLevel) baas.level();
            // `getPlayer` returns null for a non-player source, unlike `getPlayerOrException`, and
            // that value is passed on as is.
            baas.maakWakker(ctx.getSource().getPlayer());
            // Per baas de eigen mechaniek starten.
            if (baas instanceof Deurwachters d) {
                d.samenDoor(sl);
            } else if (baas instanceof Kruimelwacht w) {
                w.alleKruimels(sl);
            } else if (baas instanceof LegeHarnas h) {
                h.uitElkaar(sl);
            }
            return zeg(ctx, "Mechaniek van " + baas.baasId() + " gestart.");
        }));
        root.then(Commands.literal("fase").executes(ctx -> {
            Z8Baas baas = Z8BazenCommando.vind(ctx, Z8Baas.class);
            if (baas == null) {
                return Z8BazenCommando.fout(ctx, "Geen baas in de buurt.");
            }
            baas.maakWakker(ctx.getSource().getPlayer());
            // 30% van het maximum aan schade.
            baas.krijgSchade(baas.maxVads() * 0.3, ctx.getSource().getPlayer());
            return zeg(ctx, baas.baasId() + ": fase " + baas.fase() + ", "
                    + (int) (100.0 * baas.vads() / baas.maxVads()) + " %");
        }));
        root.then(Commands.literal("blij").executes(ctx -> {
            Z8Baas baas = Z8BazenCommando.vind(ctx, Z8Baas.class);
            if (baas == null) {
                return Z8BazenCommando.fout(ctx, "Geen baas in de buurt.");
            }
            baas.maakWakker(ctx.getSource().getPlayer());
            // Ends the fight by calling `verslagen` with the issuing player, without dealing
            // damage.
            baas.verslagen(ctx.getSource().getPlayer());
            return zeg(ctx, baas.baasId() + " is opgevrolijkt.");
        }));
        // The door argument is built as a separate node so both literals hang under it, giving
        // `z8kerker deur <id> open|dicht`; the suggestions are the ids in `Kroonruine.DEUREN`.
        var deur = Commands.argument("deur", StringArgumentType.word())
                .suggests((ctx, sug) -> SharedSuggestionProvider.suggest(
                        Kroonruine.DEUREN.stream().map(Kroonruine.Deur::id), sug));
        deur.then(Commands.literal("open").executes(ctx -> deur(ctx, true)));
        deur.then(Commands.literal("dicht").executes(ctx -> deur(ctx, false)));
        root.then(Commands.literal("deur").then(deur));
        root.then(Commands.literal("bouw").executes(ctx -> zeg(ctx,
                KroonBouw.bouw(rijk(ctx), true) ? "De Kroonruine opnieuw geplaatst." : "Sjabloon ontbreekt.")));
        root.then(Commands.literal("info").executes(ctx -> {
            ServerLevel sl = rijk(ctx);
            // The report has the build state first, then one line per door with its state and
            // `opent()`. Then comes one line per `BAZEN` key with the phase and truncated health,
            // or "weg" when `Arenas.baas` finds no boss. The trailing newline is trimmed.
            StringBuilder s = new StringBuilder("gebouwd " + KroonBouw.gebouwd(sl) + "\n");
            for (Kroonruine.Deur d : Kroonruine.DEUREN) {
                s.append(d.id()).append(": ").append(Kroonruine.open(d, sl) ? "open" : "dicht")
                        .append(" (").append(d.opent()).append(")\n");
            }
            for (String a : Z8KerkerRegistry.BAZEN.keySet()) {
                var baas = Arenas.baas(sl, "z8kerker:" + a);
                s.append(a).append(": ").append(baas == null ? "weg"
                        : "fase " + baas.fase() + ", " + (int) baas.vads() + "/" + (int) baas.maxVads()).append('\n');
            }
            return zeg(ctx, s.toString().trim());
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(root));
    }

    /**
     * Finds the door by a linear search on id. A false result from `Kroonruine.zet` is reported as
     * someone standing in the doorway, and an id with no match is an error.
     */
    private static int deur(CommandContext<CommandSourceStack> ctx, boolean open) {
        String id = StringArgumentType.getString(ctx, "deur");
        for (Kroonruine.Deur d : Kroonruine.DEUREN) {
            if (d.id().equals(id)) {
                return zeg(ctx, id + (Kroonruine.zet(rijk(ctx), d, open) ? (open ? " open." : " dicht.")
                        : ": er staat iemand in."));
            }
        }
        return Z8BazenCommando.fout(ctx, "Onbekende deur.");
    }

    /**
     * All dungeon actions use the Vadsrijk level, whatever level the sender is in.
     */
    private static ServerLevel rijk(CommandContext<CommandSourceStack> ctx) {
        return Vadsrijk.level(ctx.getSource().getServer());
    }

    /**
     * Builds the ruin if it is missing and loads the target chunk with `getChunk` before
     * teleporting. The player lands at the block centre, 0.05 above its floor, with rotation kept.
     * An empty relative-flag set makes the coordinates absolute.
     */
    private static int naar(CommandContext<CommandSourceStack> ctx, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        ServerLevel sl = rijk(ctx);
        if (!KroonBouw.gebouwd(sl)) {
            KroonBouw.bouw(sl, false);
        }
        sl.getChunk(pos);
        p.teleportTo(sl, pos.getX() + 0.5, pos.getY() + 0.05, pos.getZ() + 0.5,
                Set.of(), p.getYRot(), p.getXRot(), true);
        return zeg(ctx, "Naar " + pos.toShortString());
    }

    /**
     * The value returned by `Z8BazenCommando.zeg` becomes the command result.
     */
    private static int zeg(CommandContext<CommandSourceStack> ctx, String s) {
        return Z8BazenCommando.zeg(ctx, s);
    }
}
