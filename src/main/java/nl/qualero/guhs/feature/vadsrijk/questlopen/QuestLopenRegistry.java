/*
 * Wires the quest runner into the server: a game-master command opens it for the calling player,
 * QuestLoper.tick runs on every server tick via TikWacht, the core payload hook points at
 * QuestLoper.voorStuur, and the runner waits while Verhaal reports a scene in progress. None of
 * this is hooked up until register is called; payloads is called separately with the registrar and
 * hands it to QlNet.
 */
package nl.qualero.guhs.feature.vadsrijk.questlopen;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.Verhaal;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van de questloper: commando, tick, payloads en haken.
 * De loper zelf staat in {@link QuestLoper}.
 */
public final class QuestLopenRegistry {

    private QuestLopenRegistry() {}

    public static void register(IEventBus bus) {
        NeoForge.EVENT_BUS.addListener(QuestLopenRegistry::commando);
        TikWacht.post("QuestLopenRegistry:26", e -> QuestLoper.tick(e.getServer()));

        // A plain static assignment, so a second register call simply replaces the hook.
        KernPayloads.VOOR_STUUR = QuestLoper::voorStuur;

        // Tijdens een verhaalscène wacht de loper.
        QlHaken.SCENE.add((Predicate<ServerPlayer>) Verhaal::bezig);
    }

    public static void payloads(PayloadRegistrar reg) { QlNet.payloads(reg); }

    private static void commando(RegisterCommandsEvent event) {
        var wortel = Commands.literal("questlopen")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> {
                    // getPlayerOrException makes the command fail for a non-player source such as
                    // the console.
                    QuestLoper.open(c.getSource().getPlayerOrException());
                    return 1;
                });
        // The verder subcommand does exactly what the bare command does.
        wortel.then(Commands.literal("verder").executes(c -> {
            QuestLoper.open(c.getSource().getPlayerOrException());
            return 1;
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(wortel));
    }
}
