/*
 * Registers a game-master-only debug command tree under the shared Vadsrijk root command for
 * driving the dream boss fight by hand. It can start or leave the dream, rebuild the cloud,
 * teleport there, force boss phases and mechanics, hand out loot and print state. Each subcommand
 * resolves the calling player, delegates to Z5Droom, Z5Finale, GrauweDroom or DroomLoot, and
 * reports back through zeg. Boss subcommands go through baas, which aborts with a command error
 * while no Grauwe Droom exists in the player's level, so start has to come first.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.droom;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Finale;

/** {@code /guhs vadsrijk droom ...} - testen. */
public final class Z5DroomCommando {

    private Z5DroomCommando() {}

    /**
     * The permission requirement sits on the droom literal, so it gates every child below it; the
     * tree is attached through VadsrijkCommando.wortel rather than as a top-level command.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(VadsrijkCommando.wortel(
                Commands.literal("droom")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("start").executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // The reply depends only on the boolean from Z5Droom.start; a false
                            // result is reported as a likely wrong dimension.
                            return Z5Droom.start(p, true) ? zeg(c, "De droom begint. (Alleen in Het Vadsrijk.)")
                                    : zeg(c, "Kan niet: ben je in Het Vadsrijk?");
                        }))
                        .then(Commands.literal("verhaal").executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // The next phase is read before Z5Finale.start runs, so the message
                            // shows the state start acted on, not the state it left behind.
                            Z5Finale.Fase f = Z5Finale.volgende(p);
                            Z5Finale.start(p);
                            return zeg(c, "Z5Finale.volgende = " + f
                                    + (f == null ? " (niet bij z5_hq08 na het spuitgat: niets te doen)" : ""));
                        }))
                        .then(Commands.literal("tp").executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // The pattern match both narrows the level to ServerLevel and binds
                            // it; the command stops here for a non-server level or any level
                            // outside the Vadsrijk.
                            if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
                                return zeg(c, "Ga eerst naar Het Vadsrijk.");
                            }
                            // The cloud is built before the teleport so the arrival block exists
                            // when the player lands; the block count bouw returns is ignored here.
                            Z5Droom.bouw(sl, Z5Droom.PLEK, false);
                            // Adding 0.5 to X and Z centres the player on the arrival block, and
                            // 0.2 lifts them slightly above it; the empty relative set makes all
                            // coordinates absolute, facing yaw 180 and pitch 0.
                            p.teleportTo(sl, Z5Droom.AANKOMST.getX() + 0.5, Z5Droom.AANKOMST.getY() + 0.2,
                                    Z5Droom.AANKOMST.getZ() + 0.5, Set.of(), 180f, 0f, true);
                            return zeg(c, "Op de Droomwolk (" + Z5Droom.PLEK.toShortString() + ").");
                        }))
                        .then(Commands.literal("wakker").executes(c -> {
                            // Returns 1 without a message of its own, so any feedback to the
                            // player has to come from wakker.
                            Z5Droom.wakker(c.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bouw").executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // vergeetBouw runs before bouw is called with true, and the returned
                            // count goes straight into the message; unlike tp, this path does not
                            // check that the player is in the Vadsrijk.
                            Z5Droom.vergeetBouw();
                            return zeg(c, Z5Droom.bouw(p.level(), Z5Droom.PLEK, true) + " wolkblokken geplaatst (alleen in lucht).");
                        }))
                        .then(Commands.literal("fase")
                                .then(Commands.argument("fase", IntegerArgumentType.integer(2, 3)).executes(c -> {
                                    GrauweDroom b = baas(c);
                                    int f = IntegerArgumentType.getInteger(c, "fase");
                                    // Heals by the difference between target and current, which
                                    // lands the boss on the target. With max 1000 and current 800,
                                    // phase 2 passes 660 - 800 = -140, so the amount is negative
                                    // whenever the boss is above the target.
                                    b.heal(b.maxVads() * (f == 2 ? 0.66 : 0.31) - b.vads());
                                    return zeg(c, "Grauwe Droom op " + (f == 2 ? 66 : 31)
                                            + "%: de volgende klap start fase " + f + ".");
                                })))
                        .then(Commands.literal("wiegelied").executes(c -> {
                            // baas is looked up twice here, once for the boss and once for its
                            // level; the cast assumes the boss lives on the server side.
                            baas(c).wiegelied((ServerLevel) baas(c).level());
                            return zeg(c, "Het achterstevoren slaapliedje: kijk welke noten oplichten en klik ze daarna in die volgorde.");
                        }))
                        .then(Commands.literal("ranken").executes(c -> {
                            baas(c).ranken((ServerLevel) baas(c).level(), 3);
                            return zeg(c, "Drie grauwe ranken: sla ze stuk.");
                        }))
                        .then(Commands.literal("omkeer").executes(c -> {
                            baas(c).omkeer((ServerLevel) baas(c).level());
                            return zeg(c, "De droom draait om: sta op de roze wolkjes.");
                        }))
                        .then(Commands.literal("neurie").executes(c -> {
                            baas(c).neurieKlaar((ServerLevel) baas(c).level());
                            return zeg(c, "Neurie-meter vol: de droom wordt lila (+25% schade).");
                        }))
                        .then(Commands.literal("win").executes(c -> {
                            GrauweDroom b = baas(c);
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // The hum meter is filled first so its damage bonus applies, then ten
                            // times the maximum health is dealt with the player as source; geplofd
                            // reports whether that actually ended the fight.
                            b.neurieKlaar((ServerLevel) b.level());
                            b.krijgSchade(b.maxVads() * 10.0, p);
                            return zeg(c, b.geplofd() ? "Opgevrolijkt!" : "Lukte niet (sta je in de droom, niet in een scene?)");
                        }))
                        .then(Commands.literal("reset").executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            GrauweDroom b = Z5Droom.baas(p.level());
                            if (b != null) {
                                // Removing the entity is enough for a fresh start to spawn a new
                                // boss; the message reports which case applied.
                                b.discard();
                            }
                            return zeg(c, b == null ? "Geen Grauwe Droom." : "Grauwe Droom weg.");
                        }))
                        .then(Commands.literal("loot").executes(c -> loot(c, 60))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 70))
                                        .executes(c -> loot(c, IntegerArgumentType.getInteger(c, "level")))))
                        .then(Commands.literal("info").executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            GrauweDroom b = Z5Droom.baas(p.level());
                            // Always shows the cloud position, whether the player was already
                            // cheered up and the story phase; the boss line is added only when a
                            // boss exists.
                            String s = "Droomwolk " + Z5Droom.PLEK.toShortString()
                                    + " (r 17), wakker worden bij het spuitgat. Al opgevrolijkt: " + Z5Droom.alOpgevrolijkt(p)
                                    + ". Verhaal-fase: " + Z5Finale.volgende(p) + ".";
                            if (b != null) {
                                // The int casts truncate the health values for display, so 99.9
                                // shows as 99.
                                s += "\nGrauwe Droom: " + (int) b.vads() + "/" + (int) b.maxVads()
                                        + ", fase " + b.fase() + ", neurie " + b.neurie() + "/300"
                                        + (b.neurieKlaar() ? " (klaar)" : "")
                                        + ", ranken " + b.rankenLevend() + ", nacht " + b.nacht()
                                        + ", getroost " + b.getroost()
                                        + ", slaapliedjes goed/mis " + b.wiegeliedGoed + "/" + b.wiegeliedMis;
                            }
                            return zeg(c, s);
                        }))));
    }

    /**
     * Shared guard for boss subcommands. The thrown exception makes Brigadier report a failure to
     * the sender instead of running the rest of the command.
     */
    private static GrauweDroom baas(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        GrauweDroom b = Z5Droom.baas(p.level());
        if (b == null) {
            throw new SimpleCommandExceptionType(Component.literal("Geen Grauwe Droom: eerst /guhs vadsrijk droom start")).create();
        }
        return b;
    }

    private static int loot(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Coins in the result are only counted in the message; only the item stacks reach the
        // player.
        LootTabel.Resultaat r = DroomLoot.kist(p, level, p.getRandom());
        for (ItemStack s : r.items()) {
            // Inventory.add can store part of a stack and shrink s to the rest, so drop throws
            // whatever did not fit at the player's feet.
            if (!p.getInventory().add(s)) {
                p.drop(s, false);
            }
        }
        return zeg(c, r.items().size() + " items (+" + r.munten() + " munten niet uitbetaald).");
    }

    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        // The false flag keeps the feedback from being broadcast to other operators; returning 1
        // tells Brigadier the command succeeded.
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }
}
