/*
 * Hooks the square work into the server. Each tick posted through TikWacht advances the running
 * job, a stopped server drops it, and the end of the Guhwinter stamps the square in its window
 * version. Three dev commands are added: inrichten and plein start a job in the Guhmension and
 * pass a callback that sends report lines back to the command source, while anker only looks up a
 * named anchor and prints its position and yaw.
 */
package nl.qualero.guhs.feature.guhwinter.plein;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterCommando;
import nl.qualero.guhs.world.TikWacht;

/** Registratie van het Guhwinterplein: de tick, de commando's en het stoppen met de server. */
public final class GuhwinterPleinFeature {

    private GuhwinterPleinFeature() {
    }

    public static void register(IEventBus modBus) {
        // Na het einde van de Guhwinter komt het plein in zijn raamstand.
        Guhwinter.bijEinde(GuhwinterPlein::plaatsRaam);
        commands();
        // GuhwinterPlein.tick works on the job for at most its time budget per call and clears the
        // job when it finishes or throws.
        TikWacht.post("GuhwinterPlein:1", e -> GuhwinterPlein.tick(e.getServer()));

        // Clearing the static job here keeps a job from carrying over past the server it was
        // started on.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> GuhwinterPlein.stop());
    }

    private static void commands() {
        GuhwinterCommando.voegToe(bron -> GuhwinterCommando.dev("inrichten")
                .executes(GuhwinterPleinFeature::inrichten));

        GuhwinterCommando.voegToe(bron -> GuhwinterCommando.dev("plein")
                .then(Commands.literal("winter").executes(c -> plein(c, GuhwinterPlein.WINTER)))
                .then(Commands.literal("raam").executes(c -> plein(c, GuhwinterPlein.RAAM))));

        GuhwinterCommando.voegToe(bron -> GuhwinterCommando.dev("anker")
                .then(Commands.argument("naam", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(GuhwinterAnkers.alle().keySet(), b))
                        .executes(GuhwinterPleinFeature::anker)));
    }

    /**
     * Returns 1 once the job is queued and 0 when the dimension is missing or a job already runs;
     * the report itself arrives on later ticks.
     */
    private static int inrichten(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        ServerLevel level = GuhwinterPlein.guhmension(src.getServer());
        if (level == null) {
            src.sendFailure(Component.translatable("commands.guhs.guhwinter.inrichten.geen_dim"));
            return 0;
        }
        // The callback gets a FAILED line if the job throws and, at the end, all report lines
        // joined with "; "; true also broadcasts them to other operators.
        if (!GuhwinterPlein.inrichten(level,
                regel -> src.sendSuccess(
                        () -> Component.translatable("commands.guhs.guhwinter.inrichten.klaar", regel),
                        true))) {
            // If the running job ended in between, stand() is null and String.valueOf turns it
            // into the text "null".
            src.sendFailure(Component.translatable("commands.guhs.guhwinter.inrichten.bezig",
                    String.valueOf(GuhwinterPlein.stand())));
            return 0;
        }
        src.sendSuccess(() -> Component.translatable("commands.guhs.guhwinter.inrichten.start"), true);
        return 1;
    }

    /**
     * Same flow as inrichten, but plaats queues only the square steps (hooks, ground, stamp,
     * hooks), without portal, Reisguh or arrival.
     */
    private static int plein(CommandContext<CommandSourceStack> c, Identifier welke) {
        CommandSourceStack src = c.getSource();
        ServerLevel level = GuhwinterPlein.guhmension(src.getServer());
        if (level == null) {
            src.sendFailure(Component.translatable("commands.guhs.guhwinter.inrichten.geen_dim"));
            return 0;
        }
        if (!GuhwinterPlein.plaats(level, welke,
                regel -> src.sendSuccess(
                        () -> Component.translatable("commands.guhs.guhwinter.inrichten.klaar", regel),
                        true))) {
            src.sendFailure(Component.translatable("commands.guhs.guhwinter.inrichten.bezig",
                    String.valueOf(GuhwinterPlein.stand())));
            return 0;
        }
        src.sendSuccess(() -> Component.translatable("commands.guhs.guhwinter.plein.start", welke.getPath()), true);
        return 1;
    }

    private static int anker(CommandContext<CommandSourceStack> c) {
        String naam = StringArgumentType.getString(c, "naam");
        GuhwinterAnkers.Anker a = GuhwinterAnkers.alle().get(naam);
        if (a == null) {
            c.getSource().sendFailure(Component.translatable("commands.guhs.guhwinter.anker.onbekend", naam));
            return 0;
        }
        // false keeps this lookup out of the operator broadcast.
        c.getSource().sendSuccess(() -> Component.translatable("commands.guhs.guhwinter.anker",
                        naam, a.x(), a.y(), a.z(), a.yaw()),
                false);
        return 1;
    }
}
