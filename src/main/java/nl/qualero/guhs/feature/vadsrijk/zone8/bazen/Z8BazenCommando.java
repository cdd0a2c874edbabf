/*
 * Builds the op-only `z8bazen` test command tree for the giant and the dragon, then registers it
 * through `VadsrijkCommando.wortel`. The subcommands cover arena travel and reset, spawning a
 * loose boss, forcing wake, phase or defeat, toggling the sleepover-sheep flag, sending a z8
 * message, and printing arena status. Commands that act on a boss find it with `vind`, which looks
 * near the caller. Every handler ends in `zeg` or `fout`, so Brigadier gets 1 on success and 0 on
 * failure.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;

/**
 * {@code z8bazen ...} &mdash; testcommando voor de reus en de draak.
 *
 * <pre>
 *   naar &lt;reus|draak&gt;   teleporteer naar de betreedplek van de arena
 *   reset &lt;baas&gt;        zet de arena terug
 *   zet &lt;baas&gt;          losse baas hier, los van de arena
 *   wakker               wek de dichtstbijzijnde Reus
 *   smeer                smeer de gewrichten van de dichtstbijzijnde Reus
 *   fase                 doe de dichtstbijzijnde baas 27 % schade
 *   blij                 vrolijk de dichtstbijzijnde baas op
 *   meld &lt;wat&gt;          stuur een z8-melding
 *   schaap &lt;aan|uit&gt;    zet de logeerschaap-vlag
 *   info                 stand van de arena's en het logeerschaap
 * </pre>
 */
public final class Z8BazenCommando {

    /**
     * These two names only feed tab completion; the `word()` argument still accepts any single
     * word, and `arena` maps every word except "draak" to the giant's arena.
     */
    private static final java.util.List<String> NAMEN = java.util.List.of("reus", "draak");

    private Z8BazenCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> wortel = Commands.literal("z8bazen")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // The teleport target is the arena position shifted 12 blocks along +z. The arena is
        // picked by `arena(c)`, so an unknown name leads to the giant.
        wortel.then(Commands.literal("naar").then(naam().executes(c -> naar(c,
                arena(c).equals("z8bazen:reus")
                        ? Z8BazenPlekken.REUS.offset(0, 0, 12)
                        : Z8BazenPlekken.DRAAK.offset(0, 0, 12)))));

        wortel.then(Commands.literal("reset").then(naam()
                .executes(c -> {
                    // The arena id handed over is the full "z8bazen:..." form from `arena(c)`, not
                    // the typed word.
                    Arenas.reset(c.getSource().getServer(), arena(c));
                    return zeg(c, "Opnieuw: " + arena(c));
                })));

        wortel.then(Commands.literal("zet").then(naam().executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ServerLevel sl = p.level();
            // The typed word is used directly as the key into `Z8BazenRegistry.BAZEN`. Its value
            // is a `DeferredHolder` whose entity type creates the boss with spawn reason COMMAND.
            Z8Baas baas = (Z8Baas) ((EntityType<?>) ((DeferredHolder<?, ?>) Z8BazenRegistry.BAZEN
                    .get(StringArgumentType.getString(c, "baas"))).get()).create(sl, EntitySpawnReason.COMMAND);
            // The boss stands 6 blocks toward +z with yaw 180. Through `Z8Baas.voor` that gives
            // (-sin 180°, 0, cos 180°) = (0, 0, -1), so it faces back toward the caller.
            baas.snapTo(p.getX(), p.getY(), p.getZ() + 6, 180.0F, 0.0F);
            baas.stelIn(78, null, false, java.util.Set.of());
            // The spawn position becomes its home.
            baas.zetThuis(baas.position());
            sl.addFreshEntity(baas);
            return zeg(c, "Een losse " + baas.baasId() + " staat hier.");
        })));

        wortel.then(Commands.literal("wakker").executes(c -> {
            RoestigeReus r = vind(c, RoestigeReus.class);
            if (r == null) {
                return fout(c, "Geen Reus in de buurt.");
            }
            // `getPlayer` is null when the command runs from the console; `maakWakker` accepts a
            // null waker.
            r.maakWakker(c.getSource().getPlayer());
            return zeg(c, "De Reus is wakker.");
        }));

        // Smeert alle gewrichten van de huidige fase.
        wortel.then(Commands.literal("smeer").executes(c -> {
            RoestigeReus r = vind(c, RoestigeReus.class);
            if (r == null) {
                return fout(c, "Geen Reus in de buurt.");
            }
            // Greases every joint index that `punten()` returns for the giant's current phase.
            for (int i : r.punten()) {
                r.smeer((ServerLevel) r.level(), i);
            }
            return zeg(c, "Gewrichten van fase " + r.fase() + " gesmeerd.");
        }));

        wortel.then(Commands.literal("fase").executes(c -> {
            Z8Baas baas = vind(c, Z8Baas.class);
            if (baas == null) {
                return fout(c, "Geen baas in de buurt.");
            }
            // Bij de Reus eerst alle gewrichten smeren, dan 27 % schade.
            if (baas instanceof RoestigeReus reus) {
                for (int i : reus.punten()) {
                    reus.smeer((ServerLevel) reus.level(), i);
                }
            }
            // Deals 27 % of maximum health, credited to the caller. With `maxVads` 1000 that is
            // 270 damage, and a full boss reports 73 %.
            baas.krijgSchade(baas.maxVads() * 0.27, c.getSource().getPlayer());
            // The percentage is truncated by the int cast: 729.9 of 1000 shows as 72 %.
            return zeg(c, baas.baasId() + ": fase " + baas.fase() + ", "
                    + (int) (100 * baas.vads() / baas.maxVads()) + " %");
        }));

        wortel.then(Commands.literal("blij").executes(c -> {
            Z8Baas baas = vind(c, Z8Baas.class);
            if (baas == null) {
                return fout(c, "Geen baas in de buurt.");
            }
            // `Z8Baas.verslagen` only clears targets and rewards participants the first time.
            // Because `vind` skips bosses that are already `geplofd`, running this again reaches
            // the next nearest boss instead.
            baas.verslagen(c.getSource().getPlayer());
            return zeg(c, baas.baasId() + " is opgevrolijkt.");
        }));

        // Zet de logeerschaap-vlag aan of uit.
        wortel.then(Commands.literal("schaap")
                .then(Commands.literal("aan").executes(c -> schaap(c, true)))
                .then(Commands.literal("uit").executes(c -> schaap(c, false))));

        wortel.then(Commands.literal("meld")
                .then(Commands.argument("wat", StringArgumentType.word())
                        .suggests((c, sug) -> SharedSuggestionProvider.suggest(NAMEN, sug))
                        .executes(c -> {
                            // Sends any single word as a z8 message to the caller; the suggestions
                            // are the boss names.
                            NpcApi.meld(c.getSource().getPlayerOrException(), "z8",
                                    StringArgumentType.getString(c, "wat"));
                            return zeg(c, "Melding z8:" + StringArgumentType.getString(c, "wat"));
                        })));

        wortel.then(Commands.literal("info").executes(c -> {
            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
            StringBuilder s = new StringBuilder();
            // These ids are the same strings `arena()` produces.
            for (String arena : java.util.List.of("z8bazen:reus", "z8bazen:draak")) {
                VadsrijkBaas b = Arenas.baas(sl, arena);
                // With no boss present, the remaining respawn time is converted from ticks to
                // seconds and clamped at zero. For example, `respawnOp` 12400 at game time 12000
                // gives 20 s, and a time already past shows 0 s.
                s.append(arena).append(": ").append(b == null
                        ? "weg, terug over " + Math.max(0, (Arenas.respawnOp(arena) - sl.getGameTime()) / 20) + " s"
                        : "fase " + b.fase() + ", " + (int) b.vads() + "/" + (int) b.maxVads()
                                + " op " + b.blockPosition().toShortString())
                        .append('\n');
            }
            // Daarna het logeerschaap van vannacht en de z8-acties.
            return zeg(c, s + "vannacht logeert schaap " + NachtSchaap.vannacht(sl)
                    + "; acties: " + QuestMotor.ACTIES.keySet().stream()
                    .filter(a -> a.startsWith("z8_")).sorted().toList());
        }));

        // The tree goes through `VadsrijkCommando.wortel` before the dispatcher sees it.
        event.getDispatcher().register(VadsrijkCommando.wortel(wortel));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> naam() {
        // The argument name "baas" must match the `getString(c, "baas")` lookups in `arena` and in
        // `zet`.
        return Commands.argument("baas", StringArgumentType.word())
                .suggests((c, sug) -> SharedSuggestionProvider.suggest(NAMEN, sug));
    }

    private static String arena(CommandContext<CommandSourceStack> c) {
        // Only an exact "draak" selects the dragon; every other word, including typos, gives
        // "z8bazen:reus".
        return "draak".equals(StringArgumentType.getString(c, "baas")) ? "z8bazen:draak" : "z8bazen:reus";
    }

    private static int schaap(CommandContext<CommandSourceStack> c, boolean aan)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Writes the same data branch and key that `NachtSchaap.ziet` reads. The sheep then
        // appears or vanishes at the next 40-tick check in `NachtSchaap.beheer`.
        Spelers.data(p).extra("z8bazen").putBoolean("draak_blij", aan);
        return zeg(c, aan ? "Gloei kent je: 's nachts logeert er een schaap in kamer drie."
                : "Geen logeerschaap meer voor jou.");
    }

    /** De dichtstbijzijnde baas van het juiste {@code soort} (of {@code null}). */
    @Nullable
    public static <T extends Z8Baas> T vind(CommandContext<CommandSourceStack> c, Class<T> soort)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        T dichtbij = null;
        // Searches a box reaching 64 blocks beyond the caller's bounding box on every axis,
        // skipping defeated bosses, and keeps the one with the smallest `distanceTo`. On a tie the
        // earlier entity stays, and it returns null when none is found.
        for (T b : p.level().getEntitiesOfClass(soort, p.getBoundingBox().inflate(64), x -> !x.geplofd())) {
            if (dichtbij == null || b.distanceTo(p) < dichtbij.distanceTo(p)) {
                dichtbij = b;
            }
        }
        return dichtbij;
    }

    /** Teleporteer de speler naar een plek, met de chunk eerst geladen. */
    public static int naar(CommandContext<CommandSourceStack> c, BlockPos plek)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
        // `getChunk` forces the chunk loaded so that the ground search and the teleport see its
        // blocks.
        sl.getChunk(plek);
        // Boven y 62 wordt de grond onder de plek opgezocht.
        BlockPos op = plek.getY() > 62 ? Z8BazenPlekken.opDeGrond(sl, plek) : plek;
        // Adding 0.5 centres the player in the block, 0.05 lifts them slightly above its floor,
        // and yaw 180 faces -z.
        p.teleportTo(sl, op.getX() + 0.5, op.getY() + 0.05, op.getZ() + 0.5,
                Set.of(), 180, 0, true);
        return zeg(c, "Naar " + op.toShortString());
    }

    public static int zeg(CommandContext<CommandSourceStack> c, String wat) {
        c.getSource().sendSuccess(() -> Component.literal(wat), false);
        // Returning 1 makes Brigadier count the command as one success.
        return 1;
    }

    public static int fout(CommandContext<CommandSourceStack> c, String wat) {
        c.getSource().sendFailure(Component.literal(wat));
        // Returning 0 reports no success alongside the failure message.
        return 0;
    }

    /** De arenaplekken per naam. */
    static Map<String, BlockPos> plekken() {
        // Maps the two names from `NAMEN` to their arena positions.
        return Map.of("reus", Z8BazenPlekken.REUS, "draak", Z8BazenPlekken.DRAAK);
    }
}
