/*
 * Adds a development-only command that forces one of three Koolkraam instances into a chosen state
 * and reports the outcome. register builds one literal per Koolkraam.Staat under the nr argument,
 * and each literal runs koolkraam, which calls Koolkraam.zet.
 */
package nl.qualero.guhs.feature.einde2.bouwaarde;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /guhs einde2 bouw_aarde koolkraam <1-3> <staat>}, gamemaster-only; not registered in production. */
public final class E2BouwAardeCommando {
    private E2BouwAardeCommando() {}

    static void register(RegisterCommandsEvent event) {
        // Returning early means production servers never get the command, not even as a
        // permission-gated node.
        if (FMLEnvironment.isProduction()) return;

        // Brigadier rejects values outside 1 to 3 before any executes handler runs.
        var nr = Commands.argument("nr", IntegerArgumentType.integer(1, 3));
        for (Koolkraam.Staat staat : Koolkraam.Staat.values()) {
            // Locale.ROOT keeps the literal the same under any server locale, and the lambda
            // captures this iteration's staat.
            nr.then(Commands.literal(staat.name().toLowerCase(Locale.ROOT))
                    .executes(c -> koolkraam(c.getSource(), IntegerArgumentType.getInteger(c, "nr"), staat)));
        }

        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .then(Commands.literal("bouw_aarde")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("koolkraam").then(nr)))));
    }

    private static int koolkraam(CommandSourceStack source, int nr, Koolkraam.Staat staat) {
        boolean ok = Koolkraam.zet(source.getLevel(), nr, staat);
        source.sendSuccess(() -> Component.literal(ok
                        ? "koolkraam " + nr + ": " + staat + " (" + Koolkraam.hoek(source.getLevel(), nr) + ")"
                        : "no Ba Sing Guh in this dimension (go to the Guheinde), or its chunks are not loaded"),
                false);
        // Brigadier uses the return value as a result count: 1 when zet succeeded, 0 otherwise.
        return ok ? 1 : 0;
    }
}
