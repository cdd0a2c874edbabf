/*
 * Registers a tree of developer subcommands under a "z7raid" literal, which
 * VadsrijkCommando.wortel places under the shared root before it goes to the Brigadier dispatcher.
 * Every subcommand is built through dev, so each one needs gamemaster permission. Most handlers
 * get the raid level through rijk and often call bouwAlsNodig first. They then act on the shared
 * raid state kept in Z7Raid (the current group, DEV_SPAWN, DEV_MEE, RIJ), on the tower blocks
 * through Z7RaidBouw, on a nearby boss or on the loot classes. Each handler reports back with one
 * chat line through zeg.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;

/**
 * Dev-commando's (OP) onder /guhs vadsrijk z7raid: bouwen, teleporteren, raid
 * starten op grootte, verdieping kiezen, een baas zonder groep, fases,
 * mechanieken, wipe, stop, clear, Mo's liedje, lampen en loot.
 */
public final class Z7RaidCommando {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Z7RaidCommando() {}

    /**
     * These are the suggestions for tp; the three digit entries are not matched by name but fall
     * through to the default branch, which parses them as floor numbers.
     */
    private static final List<String> PLEKKEN =
            List.of("wachtzaal", "poort", "1", "2", "3");
    /**
     * These words are suggested for mech and echoed back in its reply; which of them does anything
     * depends on the type of the nearest boss.
     */
    private static final List<String> MECH = List.of(
            "springen", "rennen", "rij", "afstand", "stilte", "golf", "plak",
            "uitzending", "vol", "kleppen", "dempers",
            "wijs", "jij", "lawaai", "blaas", "schrik");

    /**
     * Attaching the permission check to each subcommand literal gates everything nested under it,
     * such as "loot baas" and "lampen uit".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * The false flag keeps the message from being broadcast to other operators, and returning
     * SINGLE_SUCCESS lets every executes lambda end with return zeg(...).
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Commands act on the raid's own level from Vadsrijk, not on the level the caller stands in.
     */
    private static ServerLevel rijk(CommandContext<CommandSourceStack> c) {
        return Vadsrijk.level(c.getSource().getServer());
    }

    /** De dichtstbijzijnde raidbaas binnen 48 blokken die nog niet geplofd is
     * en een echte baas is, of null. */
    private static Z7RaidBaas dichtste(ServerPlayer p) {
        // inflate(48) grows the box by 48 in every axis, so this is a cube search; comparing
        // squared distances gives the same order as real distances without a square root.
        return p.level().getEntitiesOfClass(Z7RaidBaas.class,
                        p.getBoundingBox().inflate(48), b -> !b.geplofd() && b.echteBaas())
                .stream().min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p))).orElse(null);
    }

    /** Bouwt de toren als de opgeslagen bouwversie nog onder 1 ligt. */
    private static void bouwAlsNodig(ServerLevel sl) {
        // The persisted version is read on each call, so tp, start, baas and klaar never act on a
        // tower that has not been placed (version 0).
        if (Z7RaidData.get(sl.getServer()).bouwVersie < 1) Z7RaidBouw.plaats(sl);
    }

    /**
     * All branches are attached to b first, and b is registered once at the end.
     */
    static void register(RegisterCommandsEvent event) {
        var b = Commands.literal("z7raid");

        // This places the tower unconditionally, whatever the saved version; plaats returns false
        // when its template cannot be found.
        b.then(dev("bouw").executes(c -> zeg(c, Z7RaidBouw.plaats(rijk(c))
                ? "Wijstoren-binnenkant geplaatst rond " + Z7RaidPlekken.anker().toShortString()
                : "Template ontbreekt (draai tools/vadsrijk/zone7/raid/wijstoren_binnen.py en herbouw).")));

        b.then(dev("tp").then(argument("waar", word()).suggests((c, s) -> SharedSuggestionProvider.suggest(PLEKKEN, s))
                .executes(c -> {
                    // Fails the command when run from the console, since a player is needed to
                    // teleport.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String w = getString(c, "waar");
                    bouwAlsNodig(rijk(c));
                    // wachtzaal is floor 0's centre shifted 8 blocks along x, and poort is 2
                    // blocks past the gate along z; any other word is parsed and clamped to 1..3,
                    // so "7" becomes 3 and "0" becomes 1.
                    Vec3 v = switch (w) {
                        case "wachtzaal" -> Vec3.atBottomCenterOf(Z7RaidPlekken.midden(0).offset(8, 0, 0));
                        case "poort" -> Vec3.atBottomCenterOf(Z7RaidPlekken.poort()).add(0, 0, 2);
                        default -> Vec3.atBottomCenterOf(Z7RaidPlekken.landing(Math.max(1, Math.min(3, Integer.parseInt(w)))));
                    };
                    // All teleports here use yaw -90 degrees so the player arrives facing the same
                    // way each time.
                    Z7Raid.naar(p, v, -90f);
                    return zeg(c, "Naar " + w + ".");
                })));

        b.then(dev("start").then(argument("n", integer(1, 10)).executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ServerLevel sl = rijk(c);
            bouwAlsNodig(sl);
            Z7Raid.wisAlles(); // dev-pad: eerst de oude staat wissen
            int n = getInteger(c, "n");
            // The caller counts as one of the n players, which is why the reply reports n - 1 fake
            // players.
            Z7Raid.Groep g = Z7Raid.devStart(sl, p, n);
            // The valve time is divided by 20 ticks per second, so for example 200 ticks is shown
            // as 10 s.
            return zeg(c, "Wijstoren gestart met " + g.n + " speler(s) (jij + " + (g.n - 1)
                    + " nepguhs): bazen x" + String.format("%.2f", Z7Schaal.factor(g.n))
                    + " Vads, mechanieken " + Z7Schaal.mech(g.n) + ", klep "
                    + Z7Schaal.klepTicks(g.n) / 20 + " s.");
        })));

        b.then(dev("verdieping").then(argument("k", integer(1, 3)).executes(c -> {
            ServerLevel sl = rijk(c);
            Z7Raid.Groep g = Z7Raid.groep();
            // Switching floors only makes sense inside a running raid, so without a group nothing
            // changes.
            if (g == null) return zeg(c, "Geen raid bezig: eerst /guhs vadsrijk z7raid start <n>.");
            int k = getInteger(c, "k");
            // The third argument is true for gate 0 and for every gate at or above k; for k = 2
            // that gives true, false, true for gates 0, 1 and 2.
            for (int i = 0; i < 3; i++) Z7RaidBouw.poort(sl, i, i >= k || i == 0);
            // All three arenas are reset, not just the target, so no boss from an earlier floor
            // stays behind.
            for (int i = 1; i <= 3; i++) Arenas.reset(sl.getServer(), Z7Raid.arenaId(i));
            g.verdieping = k;
            g.gevechtStart = -1;
            // Every group member is moved, not only the caller.
            for (ServerPlayer p : Z7Raid.leden(sl)) Z7Raid.naar(p, Vec3.atBottomCenterOf(Z7RaidPlekken.landing(k)), -90f);
            return zeg(c, "Naar verdieping " + k + " (" + Z7Raid.BAZEN[k] + ").");
        })));

        b.then(dev("baas").then(argument("k", integer(1, 3)).executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            int k = getInteger(c, "k");
            bouwAlsNodig(rijk(c));
            Z7Raid.DEV_SPAWN[k] = true; // raidbaas zonder groep
            // The caller is recorded by UUID so the groupless boss has someone to fight alongside.
            Z7Raid.DEV_MEE.add(p.getUUID());
            Arenas.reset(c.getSource().getServer(), Z7Raid.arenaId(k));
            Z7Raid.naar(p, Vec3.atBottomCenterOf(Z7RaidPlekken.landing(k)), -90f);
            return zeg(c, "Baas " + Z7Raid.BAZEN[k] + " staat zo klaar zonder groep (schaalt voor 1). Loop de zaal in (creatief vecht mee).");
        })));

        b.then(dev("wipe").executes(c -> {
            Z7Raid.Groep g = Z7Raid.groep();
            if (g == null) return zeg(c, "Geen raid bezig.");
            Z7Raid.wipe(rijk(c), g);
            // The reply reads g.verdieping and g.wipes after wipe has run, so it shows the updated
            // count.
            return zeg(c, "Wipe! Verdieping " + g.verdieping + " is terug bij af (wipes: " + g.wipes + ").");
        }));

        b.then(dev("stop").executes(c -> {
            // stop runs before wisAlles, so the raid is ended first and the full tower state is
            // cleared afterwards.
            Z7Raid.stop(rijk(c));
            Z7Raid.wisAlles(); // dev-stop zuivert de hele toren (dev-pad)
            return zeg(c, "Raid gestopt; de toren is vrij (rij leeg).");
        }));

        b.then(dev("klaar").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ServerLevel sl = rijk(c);
            bouwAlsNodig(sl);
            Z7Raid.Groep g = Z7Raid.groep();
            // Without a running raid a one-player group is created, so the clear can be tested
            // without start.
            if (g == null) g = Z7Raid.devStart(sl, p, 1);
            // Places the caller 8 blocks along z from floor 3's centre, facing yaw 180.
            Z7Raid.naar(p, Vec3.atBottomCenterOf(Z7RaidPlekken.midden(3).offset(0, 0, 8)), 180f);
            Z7Raid.klaar(sl, g);
            // The counters are static and only go up, so they count every clear since the class
            // was loaded, not just this one.
            return zeg(c, "Clear! Kisten, Keizersring, Mo's liedje uit de toeters (haak "
                    + Z7RaidHaken.geroepen + "x, rijdier-rol " + Z7RaidHaken.rijdierGevraagd + "x).");
        }));

        b.then(dev("fase").then(argument("n", integer(2, 3)).executes(c -> {
            Z7RaidBaas z = dichtste(c.getSource().getPlayerOrException());
            if (z == null) return zeg(c, "Geen raidbaas in de buurt.");
            int n = getInteger(c, "n");
            // These are the health fractions at which each phase ends: Wijsneus at 60% and 25%,
            // Omroep at 66% and 33%, and any other boss has a single 50% threshold.
            double[] f = z instanceof Wijsneus ? new double[] {0.6, 0.25}
                    : z instanceof Omroep ? new double[] {0.66, 0.33} : new double[] {0.5};
            // The loop only runs while a threshold exists for the current phase; a plain boss
            // asked for phase 3 stops at 2 because f has one entry.
            while (z.fase() < n && z.fase() - 1 < f.length && !z.geplofd()) {
                // Aims one point below the threshold; with maxVads 1000 on Wijsneus in phase 1
                // this gives 1000 * 0.6 - 1 = 599.
                double doel = z.maxVads() * f[z.fase() - 1] - 1;
                // The negative difference is passed to heal, e.g. from 800 it passes -201 to reach
                // 599.
                if (z.vads() > doel) z.heal((float) (doel - z.vads()));
                int voor = z.fase();
                // One real hit lets the boss run its own phase change, since 598 is below the 600
                // mark.
                z.krijgSchade(1, null);
                // If the hit did not advance the phase, the loop stops here instead of repeating
                // forever.
                if (z.fase() == voor) break;
            }
            return zeg(c, "Fase nu " + z.fase());
        })));

        b.then(dev("mech").then(argument("wat", word()).suggests((c, s) -> SharedSuggestionProvider.suggest(MECH, s))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel sl = rijk(c);
                    Z7RaidBaas z = dichtste(p);
                    String w = getString(c, "wat");
                    if (z == null) return zeg(c, "Geen raidbaas in de buurt.");
                    // The rule index is looked up before the type check; it is -1 when w is not
                    // one of Posterwand.REGELS.
                    int regel = java.util.List.of(Posterwand.REGELS).indexOf(w);
                    if (z instanceof Posterwand pw) {
                        if (regel >= 0) pw.startRegel(sl, regel);
                        else if (w.equals("golf")) pw.golf(sl);
                        else if (w.equals("plak")) pw.plak(sl, p);
                    } else if (z instanceof Omroep o) {
                        // Omroep's "kleppen" closes every valve it reports, and any word not
                        // listed does nothing.
                        switch (w) {
                            case "uitzending" -> o.uitzending(sl, java.util.List.of(p));
                            case "vol" -> o.volleUitzending(sl);
                            case "kleppen" -> o.kleppen().forEach(k -> o.sluit(sl, k));
                            case "dempers" -> o.dempers(sl);
                            default -> {}
                        }
                    } else if (z instanceof Wijsneus ws) {
                        // "blaas" only blows the noise horns whose stand is 2; words the boss does
                        // not know are ignored, but the reply is still sent.
                        switch (w) {
                            case "wijs" -> ws.wijs(sl, p.position());
                            case "jij" -> ws.wijsMens(sl, p);
                            case "lawaai" -> ws.zetLawaai(sl);
                            case "blaas" -> {
                                for (var d : ws.lawaaitoeters())
                                    if (d.stand() == 2) ws.blaas(sl, d, p);
                            }
                            case "schrik" -> ws.schrik(sl);
                            default -> {}
                        }
                    }
                    return zeg(c, w + " bij " + z.baasId() + ". (Kies uit " + MECH + ")");
                })));

        b.then(dev("loot").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The look vector's height is zeroed and it is doubled, so the chest lands about two
            // blocks ahead at foot level; the current group may be null here.
            BaasKist.plaats(p.level(), p,
                    BlockPos.containing(p.position().add(p.getLookAngle().multiply(2, 0, 2))),
                    Z7RaidLoot.clearKist(p, Z7Raid.groep(), p.getRandom()));
            return zeg(c, "Een raidkist (clear) voor jou.");
        }).then(literal("baas").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            BaasKist.plaats(p.level(), p,
                    BlockPos.containing(p.position().add(p.getLookAngle().multiply(2, 0, 2))),
                    Z7RaidLoot.baasKist("posterwand", p, p.getRandom()));
            return zeg(c, "Een kleine baaskist (verdieping 1-2).");
        })).then(literal("zeldzaam").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            p.getInventory().add(Z7RaidLoot.monocle(p.getRandom()));
            p.getInventory().add(new ItemStack(Z7RaidLoot.KEIZERSRING.get()));
            // The mount reward only exists if some module registered the z7_rijdier action, and
            // the reply reports which case happened.
            var a = QuestMotor.ACTIES.get(Z7RaidHaken.RIJDIER_ACTIE);
            if (a != null) a.accept(p, "tandwielspin");
            return zeg(c, "Wijsneus' Monocle, de Keizersring"
                    + (a != null ? " en de Tandwielspin." : " (geen z7_rijdier-actie in deze build: geen Tandwielspin)."));
        })));

        b.then(dev("items").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Gives one rolled piece for each index in STUKKEN.
            for (int i = 0; i < Z7RaidLoot.STUKKEN.size(); i++)
                p.getInventory().add(Z7RaidLoot.setStuk(i, p.getRandom()));
            for (String id : java.util.List.of("z7raid_galmzwaard", "z7raid_omroepboog", "z7raid_stemvorkstaf")) {
                // Weapon types that BasisTypes does not know are skipped rather than given.
                var t = BasisTypes.van(id);
                if (t != null) p.getInventory().add(Rollen.stack(
                        Rollen.rol(t, 70,
                                Zeldzaamheid.LEGENDARISCH, p.getRandom())));
            }
            p.getInventory().add(new ItemStack(Z7RaidLoot.REPLICA.get()));
            return zeg(c, "De Galmkoper-set, de 3 raidwapens en de Toeterreplica.");
        }));

        b.then(dev("open").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The flag is set or cleared through Z7Raid.actie with "open" or "dicht".
            Z7Raid.actie(p, "open");
            return zeg(c, "De Wijstoren is open voor jou (vlag z7raid:open).");
        }).then(literal("dicht").executes(c -> {
            Z7Raid.actie(c.getSource().getPlayerOrException(), "dicht");
            return zeg(c, "Vlag weg (OP/creatief loopt nog steeds door de deur).");
        })));

        b.then(dev("mo").executes(c -> {
            Z7RaidMo.speel(rijk(c));
            return zeg(c, "De toeters spelen Muzikant Mo's liedje.");
        }));

        b.then(dev("lampen").then(literal("aan").executes(c -> {
            // Lamps are switched on floors 1 to 3 in turn.
            for (int k = 1; k <= 3; k++) Z7RaidBouw.lampen(rijk(c), k, true);
            return zeg(c, "Alle lampen aan.");
        })).then(literal("uit").executes(c -> {
            for (int k = 1; k <= 3; k++) Z7RaidBouw.lampen(rijk(c), k, false);
            return zeg(c, "Alle lampen uit.");
        })));

        b.then(dev("info").executes(c -> {
            Z7Raid.Groep g = Z7Raid.groep();
            ServerLevel sl = rijk(c);
            // getPlayer returns null from the console, so the personal part of the report is
            // skipped there instead of failing.
            ServerPlayer p = c.getSource().getPlayer();
            StringBuilder s = new StringBuilder("Wijstoren: ");
            if (g == null) s.append("vrij");
            else s.append(g.n).append(" speler(s), verdieping ").append(Math.min(3, g.verdieping))
                    .append(g.klaar() ? " (klaar)" : "").append(", wipes ").append(g.wipes)
                    .append(", tijd ").append(Z7Raid.tijd(sl.getGameTime() - g.start))
                    .append(", leden ").append(g.namen.values());
            s.append(". Rij: ").append(Z7Raid.RIJ.size())
                    .append(". Template v").append(Z7RaidData.get(sl.getServer()).bouwVersie)
                    .append(", anker ").append(Z7RaidPlekken.anker().toShortString())
                    .append(", clears ").append(Z7RaidData.get(sl.getServer()).clears);
            if (p != null) s.append(". Jij: open ").append(Z7Raid.open(p))
                    .append(", ringen ").append(Keizersringen.aantal(p))
                    .append(", clears ").append(Spelers.data(p).extra("z7raid").getIntOr("clears", 0));
            // Each floor shows the boss health rounded to whole numbers, or "-" without a boss;
            // stair state is added only for floors 1 and 2.
            for (int k = 1; k <= 3; k++) {
                var bb = Arenas.baas(sl, Z7Raid.arenaId(k));
                s.append("\n ").append(k).append(" ").append(Z7Raid.BAZEN[k]).append(": ")
                        .append(bb == null ? "-" : String.format("%.0f/%.0f fase %d", bb.vads(), bb.maxVads(), bb.fase()))
                        .append(k < 3 ? (Z7RaidBouw.poortOpen(sl, k) ? ", trap open" : ", trap dicht") : "");
            }
            return zeg(c, s.toString());
        }));

        // wortel attaches b under the shared vadsrijk root, so the whole tree is registered in one
        // call.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
