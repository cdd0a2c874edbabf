/*
 * Registers the operator-only `npc` command tree: debug and quest-management subcommands that read
 * and change a player's quest log, story progress and NPCs through Questlog, QuestMotor, Verhaal
 * and Npcs. `register` hangs every branch on one `npc` literal and hands it to
 * `VadsrijkCommando.wortel` only at the end. `plek` turns a teleport name into a block position,
 * and `questArg` provides the shared quest-id argument. Most executors return 0 when the quest,
 * NPC, level or place cannot be found, and 1 or a count otherwise.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone2.npc.Z2NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;

/** {@code npc ...}-commando's: debug en quest-beheer. */
public final class NpcCommando {
    private NpcCommando() {}

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every subcommand below inherits the
        // gamemaster level.
        LiteralArgumentBuilder<CommandSourceStack> npc = Commands.literal("npc").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        npc.then(Commands.literal("log").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            for (Quest q : Quests.alle().values()) {
                // Quests with status 0 are left out of the list; status 2 prints as "[af]" and any
                // other nonzero status as "[..]".
                int s = Questlog.status(p, q.id());
                if (s == 0) continue;
                StringBuilder b = new StringBuilder();
                // Adds " type=current/needed" for each goal in order, so a quest with a MELD goal
                // at 1 of 3 shows " meld=1/3".
                for (int i = 0; i < q.doelen().size(); i++)
                    b.append(" ").append(q.doelen().get(i).type().name().toLowerCase())
                            .append("=").append(Questlog.waarde(p, q, i)).append("/")
                            .append(q.doelen().get(i).n());
                c.getSource().sendSuccess(() -> Component.literal(
                        (s == 2 ? "[af] " : "[..] ") + q.id() + b), false);
            }
            c.getSource().sendSuccess(() -> Component.literal(
                    "zone1_klaar=" + NpcApi.zone1Klaar(p) + " quests=" + Quests.alle().size()), false);
            return 1;
        }));

        // With no further argument the result is 0 when `zetHier` returns null, and 1 otherwise.
        npc.then(Commands.literal("werver")
                .executes(c -> Werver.zetHier(c.getSource().getPlayerOrException()) == null ? 0 : 1)
                .then(Commands.literal("vergeet").executes(c -> {
                    Werver.gesproken(c.getSource().getPlayerOrException(), false);
                    return 1;
                })));

        npc.then(Commands.literal("quest")
                .then(Commands.literal("start").then(questArg().executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Quest q = Quests.van(StringArgumentType.getString(c, "id"));
                    if (q == null) return 0;
                    Questlog.vergeet(p, q.id());      // schone lei: verse voortgang + opnieuw starten
                    Questlog.neemAan(p, q);
                    return 1;
                })))
                .then(Commands.literal("klaar").then(questArg().executes(c -> {
                    // Neemt de quest zo nodig aan en zet alle doelen op vol, klaar om in te leveren.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Quest q = Quests.van(StringArgumentType.getString(c, "id"));
                    if (q == null) return 0;
                    // The quest is accepted first only if it is not already active, so calling
                    // this twice does not restart progress that exists.
                    if (!Questlog.actief(p, q.id())) Questlog.neemAan(p, q);
                    // Builds a progress array in goal order with each goal's required count, e.g.
                    // goals needing 3 and 1 give [3, 1], which `zetV` writes as the player's
                    // progress.
                    int[] v = new int[q.doelen().size()];
                    for (int i = 0; i < v.length; i++) v[i] = q.doelen().get(i).n();
                    Questlog.zetV(p, q, v);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Alle doelen van " + q.id() + " klaar: lever in bij " + q.inleveren()), false);
                    // Runs after the progress has been overwritten, so it sees the full goals.
                    NpcMarkers.vies(p);
                    return 1;
                })))
                .then(Commands.literal("af").then(questArg().executes(c -> {
                    // Markeer de quest als voltooid en meld de volgende.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Quest q = Quests.van(StringArgumentType.getString(c, "id"));
                    if (q == null) return 0;
                    // The guard keeps `voltooi` and the start action from running a second time
                    // for a quest that is already done, while `meldVolgende` still runs either
                    // way.
                    if (!Questlog.klaar(p, q.id())) {
                        Questlog.voltooi(p, q);
                        // Een start:-actieKlaar opent de volgende quest, ook bij handmatig afronden.
                        if (q.actieKlaar().startsWith("start:")) QuestMotor.doeActie(p, q.actieKlaar(), null);
                    }
                    NpcVolg.meldVolgende(p, q);
                    return 1;
                })))
                .then(Commands.literal("vergeet").then(questArg().executes(c -> {
                    Questlog.vergeet(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "id"));
                    return 1;
                }))));

        // Helemaal opnieuw beginnen (questlog + verhaal-voortgang).
        npc.then(Commands.literal("reset").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Clears the quest log, drops every "npc:"-prefixed entry from the seen set, then
            // forgets the Verhaal and QuestMotor state for this player.
            Questlog.wisAlles(p);
            Spelers.data(p).gezien.removeIf(s -> s.startsWith("npc:"));   // geheimen weer "nieuw"
            Verhaal.vergeet(p);
            QuestMotor.vergeet(p);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Questlog, geheimen en verhaalmomenten vergeten."), false);
            return 1;
        }));

        // Verhaal-debug: speel de verhaalmomenten los af.
        npc.then(Commands.literal("opening").executes(c -> {
            Verhaal.opening(c.getSource().getPlayerOrException());
            return 1;
        }));
        npc.then(Commands.literal("bam").executes(c -> {
            Verhaal.bam(c.getSource().getPlayerOrException());
            return 1;
        }));
        npc.then(Commands.literal("cliffhanger").executes(c -> {
            Verhaal.cliffhanger(c.getSource().getPlayerOrException());
            return 1;
        }));

        // Vlieg naar de stad of het kamp.
        npc.then(Commands.literal("vlieg")
                .then(Commands.literal("stad").executes(c -> { Verhaal.vlieg(c.getSource().getPlayerOrException(), "zwamzoet"); return 1; }))
                .then(Commands.literal("kamp").executes(c -> { Verhaal.vlieg(c.getSource().getPlayerOrException(), "knuffelkamp"); return 1; })));

        // Open de questlog.
        npc.then(Commands.literal("questlog").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            NpcPayloads.stuur(p, new NpcPayloads.Log(NpcLog.bouw(p), true));
            return 1;
        }));

        // Zet van elke NPC (maar één kampwacht) een exemplaar op een rij voor de speler, om ze door te klikken.
        npc.then(Commands.literal("rij").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            int i = 0;
            for (NpcDef d : Npcs.alle()) {
                // Of the camp guards, only `kampwacht_weide_1` is spawned; every other id starting
                // with "kampwacht_" is skipped.
                if (d.id().startsWith("kampwacht_") && !d.id().equals("kampwacht_weide_1")) continue;
                // If `create` returns null the NPC is skipped without advancing `i`, so the grid
                // stays without gaps.
                RijkGuh g = (RijkGuh) Npcs.type(d.id()).create(p.level(), EntitySpawnReason.COMMAND);
                if (g == null) continue;
                // Lays the NPCs out eight to a row, 2 blocks apart and centred on the player; rows
                // start 4 blocks north and step 2.5 further each. For example, i = 9 gives column
                // 1, so x is the player's x minus 5, and row 1, so z is the player's z minus 6.5
                // (`i / 8` is integer division).
                double x = p.getX() + (i % 8 - 3.5) * 2.0;
                double z = p.getZ() - 4.0 - (i / 8) * 2.5;
                // Yaw 0 for position, head and body makes every NPC in the row face the same
                // direction.
                g.snapTo(x, p.getY(), z, 0, 0);
                g.setYHeadRot(0); g.setYBodyRot(0);
                g.stelIn(d);
                // The home position is set to the spawn block so the NPC treats its row spot as
                // its post.
                g.thuis = BlockPos.containing(x, p.getY(), z);
                p.level().addFreshEntity(g);
                i++;
            }
            // `i` is copied into an effectively final local because the message lambda cannot
            // capture the loop counter.
            int n = i;
            c.getSource().sendSuccess(() -> Component.literal(n + " NPC's op een rij."), false);
            // The command result is the number of NPCs placed.
            return n;
        }));

        // Test de portretten in een korte praat-scene.
        npc.then(Commands.literal("portrettest").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            Praat.scene(p, "vr_npc_portrettest", List.of(
                    new Praat.Regel(p, "vadsrijk.npc.jij", "vadsrijk.npc.praat.oma_truus.1"),
                    new Praat.Regel(null, "vadsrijk.npc.naam.oma_truus", "vadsrijk.npc.praat.oma_truus.2"),
                    new Praat.Regel(null, "vadsrijk.npc.naam.z3_imker_1", "vadsrijk.npc.praat.z3_imker_1.1"),
                    new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.npc.praat.oma_truus.3")));
            return 1;
        }));

        // Klik-test: alsof je de NPC aanklikt.
        npc.then(Commands.literal("praat").then(Commands.argument("id", StringArgumentType.word())
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                    // A missing Vadsrijk level and an NPC that is not loaded both end in the same
                    // failure message.
                    var g = sl == null ? null : Npcs.levend(sl, StringArgumentType.getString(c, "id"));
                    if (g == null) {
                        c.getSource().sendFailure(Component.literal("Die NPC is hier niet (geladen)."));
                        return 0;
                    }
                    QuestMotor.klik(p, g);
                    return 1;
                })));

        // Wis alle NPC's; ze komen vanzelf terug.
        npc.then(Commands.literal("npcs").executes(c -> {
            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
            // Without a Vadsrijk level nothing is removed and the reported count is 0.
            int n = sl == null ? 0 : Npcs.wisAlles(sl);
            c.getSource().sendSuccess(() -> Component.literal(
                    n + " NPC's weg; ze komen zo terug."), false);
            return n;
        }));

        // Teleport naar een NPC- of geheimplek.
        npc.then(Commands.literal("tp").then(Commands.argument("plek", StringArgumentType.word())
                .suggests((c, b) -> {
                    // NPC and camp-guard names are suggested bare, while POI, cuddly-toy, clue and
                    // treasure keys get the prefix that `plek` strips again.
                    List<String> l = new ArrayList<>();
                    l.addAll(NpcPlekken.NPC.keySet());
                    l.addAll(NpcPlekken.KAMPWACHT.keySet());
                    l.addAll(Z2NpcPlekken.NPC.keySet());
                    l.addAll(Z3NpcPlekken.NPC.keySet());
                    NpcPlekken.POI.keySet().forEach(k -> l.add("poi." + k));
                    NpcPlekken.KNUFFEL.keySet().forEach(k -> l.add("knuffel." + k));
                    NpcPlekken.AANWIJZING.keySet().forEach(k -> l.add("aanwijzing." + k));
                    NpcPlekken.SCHAT.keySet().forEach(k -> l.add("schat." + k));
                    return SharedSuggestionProvider.suggest(l, b);
                })
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String s = StringArgumentType.getString(c, "plek");
                    // `plek` returns null for an unknown name, which is handled together with a
                    // missing level.
                    BlockPos b = plek(s);
                    ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                    if (b == null || sl == null) {
                        c.getSource().sendFailure(Component.literal("Onbekende plek: " + s));
                        return 0;
                    }
                    // Twee blokken oostelijk van de plek, op de vloerhoogte daar.
                    p.teleport(new TeleportTransition(sl,
                            new Vec3(b.getX() + 2.5, Npcs.vloer(sl, b.offset(2, 0, 0)), b.getZ() + 0.5),
                            Vec3.ZERO, p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
                    // The player lands 2 blocks east of the place, at x + 2.5 and z + 0.5 (block
                    // centre), on the floor height that `Npcs.vloer` finds at that offset, keeping
                    // their current rotation.
                    return 1;
                })));

        // Only now does the finished `npc` tree get registered, wrapped under the Vadsrijk root
        // command.
        event.getDispatcher().register(VadsrijkCommando.wortel(npc));
    }

    /**
     * Prefixed names are looked up in their own map after stripping exactly the prefix length,
     * e.g. "schat.x" becomes "x". Bare names are tried in the zone-1 NPC map, then zone 2, zone 3
     * and finally the camp guards, so an earlier map wins on a duplicate name. The result is null
     * when nothing matches.
     */
    static BlockPos plek(String s) {
        if (s.startsWith("poi.")) return NpcPlekken.POI.get(s.substring(4));
        if (s.startsWith("knuffel.")) return NpcPlekken.KNUFFEL.get(s.substring(8));
        if (s.startsWith("aanwijzing.")) return NpcPlekken.AANWIJZING.get(s.substring(11));
        if (s.startsWith("schat.")) return NpcPlekken.SCHAT.get(s.substring(6));
        if (NpcPlekken.NPC.containsKey(s)) return NpcPlekken.NPC.get(s);
        BlockPos z = Z2NpcPlekken.NPC.get(s);
        if (z == null) z = Z3NpcPlekken.NPC.get(s);
        return z != null ? z : NpcPlekken.KAMPWACHT.get(s);
    }

    /**
     * Every quest subcommand reuses this single-word "id" argument and reads it back under that
     * same name; suggestions are the quest ids known at the moment of typing.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> questArg() {
        return Commands.argument("id", StringArgumentType.word()).suggests(
                (c, b) -> SharedSuggestionProvider.suggest(Quests.alle().keySet(), b));
    }
}
