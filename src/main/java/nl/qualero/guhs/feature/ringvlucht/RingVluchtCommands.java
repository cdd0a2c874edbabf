/*
 * Registers the operator-only subcommands under /guhs ringvlucht for inspecting stops and
 * destinations, testing where a flight would land, flying to a reached stop and spawning a stop's
 * Rookguh. Every subcommand needs a player as its source, because getPlayerOrException fails for
 * the console. Each reply goes through zeg, which prefixes the text and returns 1, so even
 * refusals such as "no such stop" count as a successful command.
 */
package nl.qualero.guhs.feature.ringvlucht;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator-commando's voor de ringvlucht.
 *
 * <ul>
 *   <li>{@code /guhs ringvlucht lijst} — jouw bestemmingen, en de stand van elke halte</li>
 *   <li>{@code /guhs ringvlucht waar <halte>} — de ingangen, de doos en waar je zou landen</li>
 *   <li>{@code /guhs ringvlucht vlieg <halte>} — vlieg naar een bereikte halte</li>
 *   <li>{@code /guhs ringvlucht rookguh <halte>} — zet een Rookguh voor deze
 *       halte voor je neer</li>
 * </ul>
 */
final class RingVluchtCommands {

    static void register(RegisterCommandsEvent event) {
        // The gamemaster permission check sits on the ringvlucht node. The surrounding guhs
        // literal itself adds no requirement.
        var cmd = Commands.literal("ringvlucht")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        cmd.then(Commands.literal("lijst").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            StringBuilder b = new StringBuilder("to: ");
            for (Haltes.Halte h : Vlucht.bestemmingen(p, null)) {
                // Vlucht.volgende is called again for every destination, and the match is by
                // identity, not equals. The list keeps a trailing ", " before the stops section.
                b.append(h.id()).append(h == Vlucht.volgende(p) ? " (next)" : "").append(", ");
            }
            // Elke halte met "+" als bereikt, "-" als niet, en "R" als de verhaallijn klaar is.
            b.append(" | stops: ");
            // Each stop is written as id, then '+' or '-', then 'R' or nothing, then a space, for
            // example "gouw+R ".
            for (Haltes.Halte h : Haltes.ALLE) {
                b.append(h.id()).append(Haltes.bereikt(p, h) ? "+" : "-")
                        .append(Haltes.klaar(p, h) ? "R " : " ");
            }
            return zeg(c, b.toString());
        }));

        cmd.then(Commands.literal("waar")
                .then(Commands.argument("halte", StringArgumentType.word()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Haltes.Halte h = Haltes.van(StringArgumentType.getString(c, "halte"));
                    if (h == null) {
                        return zeg(c, "no such stop");
                    }
                    // Toon alle ingangen, de doos en de gevonden landingsplek.
                    Vlucht.Doelplek d = Vlucht.doelplek(p, h);
                    // A null doelplek means the target of this stop cannot yet be worked out for
                    // this player, so no search is run.
                    if (d == null) {
                        return zeg(c, "not known (yet)");
                    }
                    // Runs the same landing search with Vlucht.magLanden as the filter, but only
                    // to report the result. Landing.zoek loads the chunks around every entrance,
                    // so this command can load terrain.
                    BlockPos plek = Landing.zoek(d.level(), d.ingangen(), d.afstand(), d.doos(),
                            pos -> Vlucht.magLanden(p, d.level(), pos));
                    List<String> ingangen = d.ingangen().stream()
                            .map(i -> i.plek().toShortString() + " out " + i.dx() + "," + i.dz())
                            .toList();
                    return zeg(c, h.id() + " in " + d.level().dimension().identifier()
                            + ": entrances " + ingangen
                            + ", box " + d.doos()
                            + ", lands at " + (plek == null ? "NOWHERE" : plek.toShortString()));
                })));

        cmd.then(Commands.literal("vlieg")
                .then(Commands.argument("halte", StringArgumentType.word()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Haltes.Halte h = Haltes.van(StringArgumentType.getString(c, "halte"));
                    // Unknown and unreached stops are both refused with the same message.
                    // Otherwise the boolean from Vlucht.vlieg decides the reply.
                    if (h == null || !Haltes.bereikt(p, h)) {
                        return zeg(c, "not a stop you reached");
                    }
                    return zeg(c, Vlucht.vlieg(p, h, null) ? "flying" : "not flying");
                })));

        cmd.then(Commands.literal("rookguh")
                .then(Commands.argument("halte", StringArgumentType.word()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Haltes.Halte h = Haltes.van(StringArgumentType.getString(c, "halte"));
                    if (h == null) {
                        return zeg(c, "no such stop");
                    }
                    // The look vector is scaled by 2 in x and z, its vertical part is dropped, and
                    // one block is added upward. Looking along +x from (0,64,0) gives (2,65,0).
                    // Looking steeply down shortens the horizontal distance.
                    Vec3 plek = p.position().add(p.getLookAngle().multiply(2, 0, 2)).add(0, 1, 0);
                    // Adding 180 degrees to the player's yaw turns the Rookguh to face the player.
                    VluchtRookguhEntity r = VluchtRookguhEntity.maak(p.level(), plek, h, p.getYRot() + 180f);
                    if (r != null) {
                        p.level().addFreshEntity(r);
                    }
                    return zeg(c, r == null ? "could not make one" : "a Rookguh of " + h.id());
                })));

        // /guhs ringvlucht ...
        event.getDispatcher().register(
                Commands.literal("guhs").then(cmd));
    }

    /**
     * Passing false to sendSuccess keeps the reply from being broadcast to other operators.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String tekst) {
        c.getSource().sendSuccess(() -> Component.literal("[ringvlucht] " + tekst), false);
        return 1;
    }

    private RingVluchtCommands() {}
}
