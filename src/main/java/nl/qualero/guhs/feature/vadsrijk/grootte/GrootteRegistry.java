package nl.qualero.guhs.feature.vadsrijk.grootte;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;

/**
 * Registreert het {@code grootte status}-commando onder de vadsrijk-wortel. Het meldt of het
 * kaartpak gevonden is, hoeveel tegels het heeft en of tegel 0,0 te laden is.
 */
public final class GrootteRegistry {

    private GrootteRegistry() {
    }

    /** Hangt het commando aan de NeoForge-eventbus; de modbus wordt niet gebruikt. */
    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(GrootteRegistry::commando);
    }

    static void commando(RegisterCommandsEvent event) {
        // The permission requirement sits on the "grootte" node, so the "status" child added below
        // is also limited to gamemaster level.
        var status = Commands.literal("grootte")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        status.then(Commands.literal("status").executes(ctx -> {
            MinecraftServer server = ctx.getSource().getServer();
            var sleutels = KaartPakLader.sleutels(server);
            // An empty key set means either no pack resource or an unreadable one; both fall back
            // to the loose .nbt tiles, and the command returns 0.
            if (sleutels.isEmpty()) {
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "Kaartpak: NIET gevonden, de tegels komen uit de losse .nbt-bestanden.")
                        .withStyle(ChatFormatting.GOLD), false);
                return 0;
            }
            // één tegel ook echt decoderen, dan weet je dat de pak werkt en hoe snel
            long t0 = System.nanoTime();
            boolean ok = KaartFeature
                    .tegel(ctx.getSource().getLevel(), 0, 0).isPresent();
            // Nanoseconds are truncated to whole milliseconds, so 1_999_999 ns is reported as 1
            // ms.
            long ms = (System.nanoTime() - t0) / 1_000_000;
            ctx.getSource().sendSuccess(() -> Component.literal("Kaartpak gevonden: "
                    + sleutels.size() + " tegels, " + KaartPakLader.uniek(server)
                    + " verschillende. Tegel 0,0 " + (ok ? "geladen" : "ONTBREEKT")
                    + " (" + ms + " ms).").withStyle(ChatFormatting.GREEN), false);
            return 1;
        }));
        // The node is hung under the shared vadsrijk root, so the full command starts with that
        // root's literal.
        event.getDispatcher().register(VadsrijkCommando.wortel(status));
    }
}
