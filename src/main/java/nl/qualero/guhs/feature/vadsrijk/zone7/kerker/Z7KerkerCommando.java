/*
 * Registers two command trees, /z7kerker and /z7grot, with Brigadier when the commands event
 * fires, and both are open only to gamemaster permission level. Each tree is wrapped by
 * VadsrijkCommando.wortel before it goes to the dispatcher. The z7kerker branches switch a
 * player's access, teleport to named rooms or boss arenas, and poke boss or Hart state directly.
 * The z7grot branches build the mine, jump between lift stops and drive Kopermijn by writing its
 * static fields. Every teleport goes through naar, and feedback goes through zeg (result 1) or
 * fout (result 0).
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Boorkop;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.GroteDemper;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Ketelsmoor;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Opperdemper;

/** Beheercommando's voor het Hart en de Kopermijn (alleen voor gamemasters). */
public final class Z7KerkerCommando {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Z7KerkerCommando() {
    }

    /**
     * Maps a room name to its teleport target and is filled once by the static block below. Names
     * must be single words because the naar branch parses them with StringArgumentType.word. A
     * name missing from the map gives null, which the branch reports as a failure.
     */
    static final Map<String, BlockPos> KAMERS = new LinkedHashMap<>();

    static {
        KAMERS.put("luik", Z7KerkerPlekken.INGANG);
        KAMERS.put("aankomst", Z7KerkerPlekken.AANKOMST);
        // Some targets are shifted from their anchor point; this one lies 14 blocks along +x from
        // KETELZAAL.
        KAMERS.put("ketelzaal", Z7KerkerPlekken.KETELZAAL.offset(14, 0, 0));
        KAMERS.put("drukkamer", Z7KerkerPlekken.DRUKKAMER);
        // gangPunt returns an array of points, and only the first is used here, rounded to the
        // block that contains it.
        KAMERS.put("tandwielgang", BlockPos.containing(Z7KerkerPlekken.gangPunt(0.1)[0]));
        KAMERS.put("raderkamer", Z7KerkerPlekken.RADERKAMER.offset(0, 0, 6));
        KAMERS.put("reuzenrad", Z7KerkerPlekken.REUZENRAD.offset(9, 0, 0));
        KAMERS.put("werkhoek", Z7KerkerPlekken.WERKHOEK);
        KAMERS.put("voorkamer", Z7KerkerPlekken.VOORKAMER);
        KAMERS.put("kernhal", Z7KerkerPlekken.KERNHAL);
        KAMERS.put("kernlift", Z7KerkerPlekken.KERNLIFT);
    }

    /**
     * Both trees are built branch by branch with then() and registered at the end of this method.
     * Branches that call getPlayerOrException fail with a CommandSyntaxException when the source
     * is not a player.
     */
    static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> kommando =
                Commands.literal("z7kerker").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        kommando.then(Commands.literal("open").executes(ctx -> {
            Z7Toegang.zetKerker(ctx.getSource().getPlayerOrException(), true);
            return zeg(ctx, "Het luik in de Asput is open voor jou (z7kerker:open).");
        }));
        kommando.then(Commands.literal("dicht").executes(ctx -> {
            Z7Toegang.zetKerker(ctx.getSource().getPlayerOrException(), false);
            return zeg(ctx, "Toegang weg (OP/creatief mag altijd).");
        }));

        kommando.then(Commands.literal("naar").then(Commands.argument("kamer", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(KAMERS.keySet(), builder))
                .executes(ctx -> {
                    // An unknown room name reaches fout, so the command returns 0 instead of
                    // teleporting.
                    BlockPos doel = KAMERS.get(StringArgumentType.getString(ctx, "kamer"));
                    return doel == null ? fout(ctx, "Onbekende kamer.") : naar(ctx, doel);
                })));

        kommando.then(Commands.literal("baas").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                        List.of("ketelsmoor", "opperdemper", "grote_demper"), builder))
                .executes(ctx -> {
                    String id = StringArgumentType.getString(ctx, "baas");
                    // Any single word is accepted, not just the three suggested. The Arenas.van
                    // null check is what rejects unknown bosses.
                    String arena = "z7kerker:" + id;
                    if (Arenas.van(arena) == null) return fout(ctx, "Onbekende baas.");
                    // The arena is reset before the teleport to its door, so the player arrives at
                    // a fresh fight.
                    Arenas.reset(ctx.getSource().getServer(), arena);
                    return naar(ctx, Arenas.van(arena).deur());
                })));

        kommando.then(Commands.literal("kleppen").executes(ctx -> {
            var level = rijk(ctx);
            VadsrijkBaas k = Arenas.baas(level, "z7kerker:ketelsmoor");
            // With a living Ketelsmoor the overpressure is triggered on that boss. Without one,
            // the command falls through and opens the steam wall by hand.
            if (k instanceof Ketelsmoor ketel) {
                ketel.overdruk(level);
                return zeg(ctx, "Ketelsmoor: overdruk op " + ketel.onderDruk() + " ketel(s).");
            }
            // geen baas: open de stoomwand zelf
            Hart.wandOpenTot = level.getGameTime() + Hart.WAND_OPEN_TICKS;
            return zeg(ctx, "Geen Ketelsmoor; de stoomwand in de Drukkamer staat 5 min open. "
                    + "Volgorde was " + Arrays.toString(Hart.volgorde));
        }));
        kommando.then(Commands.literal("tandwielen").executes(ctx -> {
            var level = rijk(ctx);
            StringBuilder uitvoer = new StringBuilder("Tandwielgang (ronde 120 ticks):");
            // The loop covers four wheels, i from 0 to 3, and prints them numbered 1 to 4. For
            // each it shows the first point of Hart.rad(i) with no decimals and whether
            // Hart.gevaar reports danger at the current game time.
            for (int i = 0; i < 4; i++) {
                Vec3[] punten = Hart.rad(i);
                uitvoer.append(String.format("%n - rad %d bij %.0f %.0f %.0f: %s",
                        i + 1, punten[0].x, punten[0].y, punten[0].z,
                        Hart.gevaar(i, level.getGameTime()) ? "SPAAK OP DE VLOER" : "vrij"));
            }
            return zeg(ctx, uitvoer.toString());
        }));
        kommando.then(Commands.literal("deken").executes(ctx -> {
            var level = rijk(ctx);
            VadsrijkBaas d = Arenas.baas(level, "z7kerker:grote_demper");
            if (d instanceof GroteDemper demper) {
                // The first call starts the blanket. Each later call while it runs takes off one
                // quarter and reports the count out of 4.
                if (demper.dekenBezig()) {
                    demper.kwartEraf(level);
                    return zeg(ctx, "Een kwart van de deken eraf (" + demper.kwartenEraf() + "/4).");
                }
                demper.startDeken(level);
                return zeg(ctx, "Kootje houdt de deken vast: " + demper.hakenAantal() + " haken.");
            }
            return fout(ctx, "De Grote Demper is er niet (respawn?).");
        }));
        kommando.then(Commands.literal("sst").executes(ctx -> {
            var level = rijk(ctx);
            VadsrijkBaas d = Arenas.baas(level, "z7kerker:opperdemper");
            if (d instanceof Opperdemper opper) {
                opper.sst(level);
                return zeg(ctx, "Sst-zones gelegd.");
            }
            return fout(ctx, "Opperdemper Sus is er niet.");
        }));

        kommando.then(Commands.literal("info").executes(ctx -> {
            var level = rijk(ctx);
            ServerPlayer speler = ctx.getSource().getPlayerOrException();
            StringBuilder uitvoer = new StringBuilder("Het Hart van de Centrale: toegang "
                    + Z7Toegang.kerker(speler) + ", stoomwand " + (Hart.wandOpen(level) ? "open" : "dicht")
                    + ", luik " + Hart.luik(level) + " nieuw gelegd");
            for (String arena : List.of("z7kerker:ketelsmoor", "z7kerker:opperdemper",
                    "z7kerker:grote_demper")) {
                VadsrijkBaas baas = Arenas.baas(level, arena);
                // A boss that is absent shows its respawn value; a present one shows its mob level
                // and phase.
                uitvoer.append("\n - ").append(arena).append(": ").append(baas == null
                        ? "weg (respawn " + Arenas.respawnOp(arena) + ")" : "lv " + baas.mobLevel()
                        + ", fase " + baas.fase());
            }
            return zeg(ctx, uitvoer.toString());
        }));

        // The z7kerker tree is complete at this point and is handed to the dispatcher through the
        // shared root wrapper.
        event.getDispatcher().register(VadsrijkCommando.wortel(kommando));

        // ---- /z7grot: de Kopermijn ----
        LiteralArgumentBuilder<CommandSourceStack> grot =
                Commands.literal("z7grot").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Builds the mine with true as the second argument and reports the block count it returns.
        grot.then(Commands.literal("bouw").executes(ctx -> zeg(ctx,
                "De Kopermijn gebouwd: " + MijnBouw.bouw(rijk(ctx), true) + " blokken.")));
        // Without an argument the command goes to MIJN_BINNEN; stop is limited to the range 0 to
        // 4. If galerij(stop) gives null, stop 4 goes to 6 blocks along +z from the boor pit, and
        // every other stop falls back to MIJN_BINNEN.
        grot.then(Commands.literal("naar")
                .executes(ctx -> naar(ctx, Z7KerkerPlekken.MIJN_BINNEN))
                        .then(Commands.argument("stop", IntegerArgumentType.integer(0, 4))
                                .executes(ctx -> {
                                    int stop = IntegerArgumentType.getInteger(ctx, "stop");
                                    var gl = Z7KerkerPlekken.galerij(stop);
                                    return naar(ctx, gl != null
                                            ? gl
                                            : stop == 4
                                                    ? Z7KerkerPlekken.boorput().offset(0, 0, 6)
                                                    : Z7KerkerPlekken.MIJN_BINNEN);
                                })));
        grot.then(Commands.literal("geheim")
                .executes(ctx -> naar(ctx, Z7KerkerPlekken.GUHRAD_KAMER.offset(4, 0, 3)))
                .then(Commands.literal("scheur")
                        .executes(ctx -> naar(ctx, Z7KerkerPlekken.SCHEUR.offset(2, 0, 0)))));
        grot.then(Commands.literal("start").executes(ctx -> {
            ServerPlayer speler = ctx.getSource().getPlayerOrException();
            // Grants dev access to the kopermijn dungeon before the teleport. The teleport's own
            // message appears first, then the instruction below.
            DungeonRij.devToegang(speler, "kopermijn");
            naar(ctx, Z7KerkerPlekken.MIJN_BINNEN);
            return zeg(ctx, "Kopermijn: jij bent de groep (dev-toegang). Stap in de liftkooi.");
        }));
        grot.then(Commands.literal("lift").executes(ctx -> {
            var level = rijk(ctx);
            // In the GOLF state every living entry is first marked as done, so the current wave
            // counts as beaten before the lift leaves.
            if (Kopermijn.staat == Kopermijn.Staat.GOLF) {
                Kopermijn.GEDAAN.addAll(Kopermijn.LEVEND.keySet());
            }
            // Only WACHT, GOLF and KLAAR let the lift start; any other state fails with the
            // Kopermijn status text.
            if (Kopermijn.staat != Kopermijn.Staat.WACHT
                    && Kopermijn.staat != Kopermijn.Staat.GOLF
                    && Kopermijn.staat != Kopermijn.Staat.KLAAR) {
                return fout(ctx, Kopermijn.info());
            }
            // The door is driven with the current floor and the side of the current stop.
            Liftkooi.deur(level, Kopermijn.vloer, Z7KerkerPlekken.STOP_KANT[Kopermijn.stop], -2);
            // Stops cycle forward and wrap, for example stop 2 gives 3 and stop 4 gives 0.
            Kopermijn.doelStop = Kopermijn.stop >= 4 ? 0 : Kopermijn.stop + 1;
            // This command only sets the target stop and the RIJDT state.
            Kopermijn.staat = Kopermijn.Staat.RIJDT;
            return zeg(ctx, "De kooi rijdt naar stop " + Kopermijn.doelStop + ".");
        }));
        grot.then(Commands.literal("golf").executes(ctx -> {
            // Marks all living entries as done without changing the Kopermijn state, unlike the
            // lift branch, which also starts the ride.
            Kopermijn.GEDAAN.addAll(Kopermijn.LEVEND.keySet());
            return zeg(ctx, "De golf telt als verslagen.");
        }));
        grot.then(Commands.literal("baas").executes(ctx -> {
            var level = rijk(ctx);
            // When spawnBaas returns null the command fails without teleporting; otherwise it goes
            // to the same spot beside the boor pit as stop 4.
            Boorkop boorkop = Kopermijn.spawnBaas(level);
            return boorkop == null
                    ? fout(ctx, "Kon de Boorkop niet maken.")
                    : naar(ctx, Z7KerkerPlekken.boorput().offset(0, 0, 6));
        }));
        grot.then(Commands.literal("reset").executes(ctx -> {
            Kopermijn.resetRun(rijk(ctx), "vadsrijk.grotkerker.reset");
            return zeg(ctx, "Kopermijn gereset.");
        }));
        grot.then(Commands.literal("vergeet").executes(ctx -> {
            var speler = ctx.getSource().getPlayerOrException();
            // Clears both markers from the player's seen set, so they can be triggered again.
            Spelers.data(speler).gezien.remove("z7grot:eerste_guhrad");
            Spelers.data(speler).gezien.remove("z7grot:open");
            return zeg(ctx, "Geheim en grot-markering vergeten.");
        }));
        grot.then(Commands.literal("info").executes(ctx -> zeg(ctx,
                Kopermijn.info() + ", gebouwd " + MijnBouw.gebouwd(rijk(ctx)))));
        event.getDispatcher().register(VadsrijkCommando.wortel(grot));
    }

    /**
     * Always resolves the Vadsrijk level from the server, whatever dimension the sender is in, so
     * every branch acts on that level.
     */
    static ServerLevel rijk(CommandContext<CommandSourceStack> ctx) {
        return Vadsrijk.level(ctx.getSource().getServer());
    }

    /**
     * Teleports the sending player, who must be a player, to the centre of the target block. A
     * target below y 60 and beyond z -2400 builds the mine first if it is not built yet, passing
     * false. For example, (0, 40, -2500) triggers the build, while (0, 70, -2500) does not.
     */
    static int naar(CommandContext<CommandSourceStack> ctx, BlockPos doel) throws CommandSyntaxException {
        ServerPlayer speler = ctx.getSource().getPlayerOrException();
        ServerLevel level = rijk(ctx);
        // ligt het doel in de mijn en staat die nog niet, bouw hem dan eerst
        if (doel.getY() < 60 && doel.getZ() < -2400 && !MijnBouw.gebouwd(level)) {
            MijnBouw.bouw(level, false);
        }
        // Loads the target chunk before the teleport.
        level.getChunk(doel);
        // Set.of() makes all coordinates absolute, and the player's current yaw and pitch are
        // kept.
        speler.teleportTo(level, doel.getX() + 0.5, doel.getY() + 0.05, doel.getZ() + 0.5,
                Set.of(), speler.getYRot(), speler.getXRot(), true);
        return zeg(ctx, "Naar " + doel.toShortString());
    }

    static int zeg(CommandContext<CommandSourceStack> ctx, String tekst) {
        // Passing false keeps the message from being broadcast to other operators. The result of 1
        // marks success.
        ctx.getSource().sendSuccess(() -> Component.literal(tekst), false);
        return 1;
    }

    static int fout(CommandContext<CommandSourceStack> ctx, String tekst) {
        // Returns 0 so the command reports failure.
        ctx.getSource().sendFailure(Component.literal(tekst));
        return 0;
    }
}
