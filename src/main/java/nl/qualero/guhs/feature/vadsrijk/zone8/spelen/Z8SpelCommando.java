/*
 * Registers gamemaster-only dev commands under 'z8spel' on the NeoForge event bus. init must run
 * for the listener to be added, and the commands are then built when RegisterCommandsEvent fires.
 * The commands read or change state held by Z8SpelKern, Lintjes, Z8SpelData and Vierkamp. This
 * covers status output, stopping and resetting, a global 'do not wait' toggle, giving ribbons, and
 * starting or forcing a win in one game. The tour command keeps its own per-player counter in
 * TOURTJE to cycle teleports through the game spots.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Ids;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.Kraam;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.Vierkamp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelData;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;

/** Dev-commando's voor zone 8; namespace 'z8spel'. */
final class Z8SpelCommando {

    private Z8SpelCommando() {}

    /**
     * 'z8spel tour': vaste route langs de spelplekken. Elke aanroep gaat
     * eentje verder, aan het eind weer bij af.
     */
    private static final List<String> TOUR = List.of(
            "z8_taart_midden", "z8_schietbaan", "z8_valkplatform",
            "z8_lijst", "z8_zeepkist_start", "z8_pension",
            "z8_scorebord", "z8_lintjeskraam");

    /**
     * Counts tour calls per player UUID; it only grows and is wrapped with floorMod, and nothing
     * here resets it.
     */
    private static final Map<UUID, Integer> TOURTJE = new ConcurrentHashMap<>();

    static void init() {
        NeoForge.EVENT_BUS.addListener(Z8SpelCommando::commandos);
    }

    private static void commandos(RegisterCommandsEvent event) {
        var z = Commands.literal("z8spel")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        z.then(Commands.literal("stand")
                .executes(Z8SpelCommando::stand));

        z.then(Commands.literal("stop").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Vierkamp is stopped before the running game so that a series between two parts also
            // ends.
            Vierkamp.stop(p); // ook als hij tussen twee onderdelen door was
            Z8SpelKern.stop(p, Stopreden.ZELF);
            return zeg(c, "gestopt");
        }));

        // Wist de lintjes van de speler en alle spelgegevens.
        z.then(Commands.literal("reset").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            CompoundTag t = Lintjes.tag(p);
            // Removal runs over a copy of the keys so that the key set is not changed while it is
            // being walked.
            List.copyOf(t.keySet()).forEach(k -> t.remove(k));
            Z8SpelData.get(c.getSource().getServer()).wis();
            return zeg(c, "lintjes, sterren, borden en beker gewist");
        }));

        // Dev: wachten op anderen aan of uit.
        z.then(Commands.literal("snel").executes(c -> {
            // This is a single static flag, so the toggle affects all players at once.
            Z8SpelKern.snel = !Z8SpelKern.snel;
            return zeg(c, "niet wachten op anderen: " + Z8SpelKern.snel);
        }));

        // Dev: lintjes geven.
        z.then(Commands.literal("lintjes")
                .then(Commands.argument("n", IntegerArgumentType.integer(0, 9999))
                        .executes(c -> {
                            Lintjes.geef(c.getSource().getPlayerOrException(),
                                    IntegerArgumentType.getInteger(c, "n"));
                            // The reply shows the total after giving, not the amount given.
                            return zeg(c, "lintjes: " + Lintjes.aantal(c.getSource().getPlayerOrException()));
                        })));

        // Dev: de lintjeskraam openen.
        z.then(Commands.literal("kraam").executes(c -> {
            Kraam.open(c.getSource().getPlayerOrException(), 0);
            return 1;
        }));

        // Dev: alle hotspots aflopen. stap voor stap; bij einde weer bij af.
        z.then(Commands.literal("tour").executes(Z8SpelCommando::tour));

        // Any word is accepted here; the suggestions only list known game ids plus "vierkamp".
        // Unknown ids are passed on unchanged.
        z.then(Commands.argument("spel", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Stream.concat(
                                Z8SpelKern.soorten().stream().map(s -> s.id()),
                                Stream.of("vierkamp")), b))
                .then(Commands.literal("start").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String s = StringArgumentType.getString(c, "spel");
                    // "vierkamp" goes to Vierkamp.begin, every other id goes to Z8SpelKern.start,
                    // and the boolean becomes result 1 or 0.
                    return (s.equals("vierkamp") ? Vierkamp.begin(p)
                            : Z8SpelKern.start(p, s, true)) ? 1 : 0;
                }))
                // 'win' geeft drie sterren.
                .then(Commands.literal("win")
                        .executes(c -> win(c, 3)))
                .then(Commands.literal("ster")
                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 3))
                                .executes(c -> win(c, IntegerArgumentType.getInteger(c, "n"))))));

        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }

    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal("z8spel: " + s), false);
        return 1;
    }

    private static int win(CommandContext<CommandSourceStack> c, int sterren)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(c, "spel");
        // A known id must both resolve to a SpelSoort and appear in Z8Ids.SPELEN.
        SpelSoort s = Z8SpelKern.soort(id);
        // Alleen bekende spellen uit Z8Ids.SPELEN.
        if (s == null || !Z8Ids.SPELEN.contains(id)) return 0;

        // A game the player is already in is reused, even if it is a different game than the one
        // named; otherwise one is started for this id.
        Potje w = Z8SpelKern.potje(p);
        if (w == null) {
            if (!Z8SpelKern.start(p, id, true)) return 0;
            w = Z8SpelKern.potje(p);
        }
        // A successful start can still leave no running game, so this is checked again.
        if (w == null) return 0;
        // meteen is called before the score is set.
        w.meteen();
        // 0 = net aan de verkeerde kant van de laagste grens; anders precies
        // de grens van die ster.
        int ster = sterren == 0
                ? (s.lagerIsBeter() ? s.grenzen()[0] + 1 : Math.max(0, s.grenzen()[0] - 1))
                : s.grenzen()[sterren - 1];
        w.winVoorTest(ster);
        return 1;
    }

    private static int stand(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Z8SpelData d = Z8SpelData.get(c.getSource().getServer());
        // One header line with week, cup standing, excuse and ribbon count, then one line per
        // game.
        StringBuilder b = new StringBuilder("week " + d.week() + ", beker " + Arrays.toString(d.stand())
                + ", excuus '" + d.excuus() + "', lintjes " + Lintjes.aantal(p));
        for (SpelSoort s : Z8SpelKern.soorten()) {
            b.append("\n ").append(s.id()).append(": ster ").append(Lintjes.ster(p, s.id()))
                    .append(", beste ").append(d.beste(p.getUUID(), s.id()))
                    .append(", vandaag ").append(Lintjes.potjesVandaag(p, s.id()));
        }
        // This counts games running for all players, not only the caller.
        b.append("\n lopend: ").append(Z8SpelKern.lopend().size());
        return zeg(c, b.toString());
    }

    private static int tour(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // merge returns the new count, so the first call gives i = 0, the first stop. The ninth
        // call gives 8, which wraps to stop 0 again.
        int i = TOURTJE.merge(p.getUUID(), 1, Integer::sum) - 1;
        String id = TOUR.get(Math.floorMod(i, TOUR.size()));
        Vec3 v = SpelPlekken.vind(id);
        ServerLevel sl =
                Vadsrijk.level(c.getSource().getServer());
        // If the spot or the level is not found, no teleport happens, but the counter has still
        // moved on.
        if (v == null || sl == null) return 0;
        // An empty relative set makes the coordinates absolute, and the player's current rotation
        // is kept.
        p.teleportTo(sl, v.x, v.y, v.z, Set.of(), p.getYRot(), p.getXRot(), true);
        // The reply shows a 1-based position, for example "tour 1/8".
        return zeg(c, "tour " + (Math.floorMod(i, TOUR.size()) + 1) + "/" + TOUR.size() + ": " + id);
    }
}
