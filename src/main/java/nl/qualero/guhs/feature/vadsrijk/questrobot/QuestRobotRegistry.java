/*
 * Registers a game-master-only /questrobot command with two forms: "alles" plays zones 1 to 6 and
 * "zone n" plays up to zone n. Each run creates a fake player with the fixed ROBOT profile in the
 * Vadsrijk level, or in the overworld if there is none. QuestRobot.speel plays the quests,
 * RobotRapport writes the report files, and the summary goes back to the command source. register
 * has to run before commands are registered, or /questrobot never appears.
 */
package nl.qualero.guhs.feature.vadsrijk.questrobot;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/**
 * Registratie van /questrobot: een beheer-commando dat een nep-speler de
 * quests laat spelen en daarvan een rapport schrijft.
 */
public final class QuestRobotRegistry {
    /** Vaste bot-identiteit. */
    public static final GameProfile ROBOT = new GameProfile(
            UUID.fromString("9a7e5b0b-0b07-4c0b-8e57-9e5700b07a11"), "guhs_questrobot");

    private QuestRobotRegistry() {
    }

    public static void register(IEventBus modBus) {
        // RegisterCommandsEvent is fired on the game bus NeoForge.EVENT_BUS, so the listener is
        // added there and not on the given mod bus.
        NeoForge.EVENT_BUS.addListener(QuestRobotRegistry::commando);
    }

    private static void commando(RegisterCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal("questrobot")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        b.then(Commands.literal("alles").executes(c -> draai(c, 6)));
        // Brigadier rejects an n outside 1..6 before draai runs, so totZone is always in that
        // range.
        b.then(Commands.literal("zone")
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 6))
                        .executes(c -> draai(c, IntegerArgumentType.getInteger(c, "n")))));
        // The literal is hung under the shared root from VadsrijkCommando.wortel, so the full
        // command path depends on that root.
        e.getDispatcher().register(VadsrijkCommando.wortel(b));
    }

    private static int draai(CommandContext<CommandSourceStack> c, int totZone) {
        ServerLevel v = Vadsrijk.level(c.getSource().getServer());
        ServerLevel level = v != null ? v : c.getSource().getServer().overworld();
        // The fake player is built from the fixed ROBOT profile, so every run plays as the same
        // identity.
        ServerPlayer robot = FakePlayerFactory.get(level, ROBOT);
        QuestRobot.Rapport r = QuestRobot.speel(robot, totZone);
        String pad;
        // A failed write does not abort the command: the error text is shown where the report path
        // would be.
        try {
            pad = RobotRapport.schrijf(r).toString();
        } catch (IOException ex) {
            pad = "(niet geschreven: " + ex + ")";
        }
        final String sam = RobotRapport.samenvatting(r);
        // pad is assigned in two places and so is not effectively final; pf is its final copy for
        // the message lambda.
        final String pf = pad;
        c.getSource().sendSuccess(() -> Component.literal("Questrobot klaar in " + r.ms
                + " ms (zones 1-" + totZone + "):\n" + sam + "rapport: " + pf), false);
        // Algemene rode vlaggen direct in-game (de rest staat in robot.md).
        for (String s : r.algemeen) {
            // Only general lines containing FOUT are repeated one by one in chat.
            if (s.contains("FOUT")) {
                c.getSource().sendSuccess(() -> Component.literal(s), false);
            }
        }
        // Returns 1 whatever the quests or the write produced.
        return 1;
    }
}
