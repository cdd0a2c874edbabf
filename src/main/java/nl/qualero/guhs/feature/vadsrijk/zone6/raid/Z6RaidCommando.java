/*
 * Registers the developer subcommands of z6raid: every top-level child goes through dev(), so only
 * sources at gamemaster level can run it, and register hangs the whole tree under
 * VadsrijkCommando.wortel. Handlers get the raid level from rijk, the running group from
 * Z6Raid.groep, and answer through zeg, which always reports one success. tp and start first check
 * Z6RaidData.bouwVersie and place the tower when it is below 1, so they also work in a world where
 * it was never built. fase and mech act on the nearest living real raid boss that dichtste finds.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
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

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;

/**
 * Het ontwikkelpad: de z6raid-commando's om de toren te bouwen, de raid te
 * besturen en bazen en loot te testen. Alles vraagt gamemaster-rechten.
 */
public final class Z6RaidCommando {
    private Z6RaidCommando() {}

    /**
     * Suggestions for tp only: the argument is a free word, and anything other than poort or
     * wachtzaal is parsed as a floor number.
     */
    private static final List<String> PLEKKEN = List.of("wachtzaal", "poort", "1", "2", "3", "4");
    /**
     * Suggestion list for mech, also printed by the switch's default branch when the name is not
     * recognised.
     */
    private static final List<String> MECH = List.of("zandloper", "omdraaien", "pilaren", "verstop",
            "ontmasker", "fout", "uit", "lens", "bakens", "val", "schop");

    /**
     * Wraps a literal with the gamemaster permission check; the root literal z6raid itself carries
     * no requirement, only its children do.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Returning 1 lets every handler that ends with zeg report a single success to Brigadier; the
     * reply is not broadcast to other operators.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    /**
     * Tower placement, gates, stars and arenas all use this level rather than the level the player
     * happens to be standing in.
     */
    private static ServerLevel rijk(CommandContext<CommandSourceStack> c) {
        return Vadsrijk.level(c.getSource().getServer());
    }

    /**
     * Searches a box grown by 48 blocks around the player, skips exploded bosses and those that
     * are not real bosses, and picks the smallest squared distance; for bosses 10 and 30 blocks
     * away, 100 beats 900. Returns null when none match, which both callers check.
     */
    private static Z6RaidBaas dichtste(ServerPlayer p) {
        return p.level().getEntitiesOfClass(Z6RaidBaas.class, p.getBoundingBox().inflate(48),
                        b -> !b.geplofd() && b.echteBaas())
                .stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p))).orElse(null);
    }

    /**
     * Must run during RegisterCommandsEvent; the tree is only registered on the dispatcher at the
     * very end.
     */
    static void register(RegisterCommandsEvent event) {
        var b = Commands.literal("z6raid");

        // ---- Bouw & positie ----
        b.then(dev("bouw").executes(c -> {
            // plaats returns false when the template is missing, and the reply then names the
            // script that produces it.
            boolean ok = Z6RaidBouw.plaats(rijk(c));
            return zeg(c, ok ? "Binnentoren geplaatst rond " + Z6RaidPlekken.anker().toShortString()
                : "Template ontbreekt (draai tools/vadsrijk/zone6/raid/binnentoren.py en herbouw).");
        }));
        b.then(dev("tp").then(Commands.argument("waar", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(PLEKKEN, s))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String w = StringArgumentType.getString(c, "waar");
                    // bouwVersie 0 means never placed, so the first tp builds the tower; the
                    // result of plaats is ignored here.
                    if (Z6RaidData.get(c.getSource().getServer()).bouwVersie < 1) Z6RaidBouw.plaats(rijk(c));
                    // poort lands 3 blocks towards -x from the gate, wachtzaal 8 blocks towards +x
                    // from midden(0), and numbers are clamped to 1..4, so "7" gives landing(4) and
                    // "0" gives landing(1).
                    Vec3 v = switch (w) {
                        case "poort" -> Vec3.atBottomCenterOf(Z6RaidPlekken.poort()).add(-3, 0, 0);
                        case "wachtzaal" -> Vec3.atBottomCenterOf(
                                Z6RaidPlekken.midden(0).offset(8, 0, 0));
                        default -> Vec3.atBottomCenterOf(Z6RaidPlekken.landing(
                                Math.max(1, Math.min(4, Integer.parseInt(w)))));
                    };
                    Z6Raid.naar(p, v, -90);
                    return zeg(c, "Naar " + w + ".");
                })));

        // ---- Raid besturen ----
        b.then(dev("start").then(Commands.argument("n", IntegerArgumentType.integer(1, 10))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel sl = rijk(c);
                    // Same lazy build as tp, so start never runs against a tower that is not
                    // there.
                    if (Z6RaidData.get(sl.getServer()).bouwVersie < 1) Z6RaidBouw.plaats(sl);
                    // wisAlles runs before the new group is made, so an earlier raid or queue does
                    // not stay alongside the test group.
                    Z6Raid.wisAlles();
                    Z6Raid.naar(p, Vec3.atBottomCenterOf(Z6RaidPlekken.midden(0)), -90);
                    int n = IntegerArgumentType.getInteger(c, "n");
                    // The reply counts n-1 fake players; for n = 3 it says you plus 2, with
                    // Z6Schaal.factor(3) printed to two decimals.
                    var g = Z6Raid.devStart(sl, p, n);
                    return zeg(c, "Raid gestart met " + g.n + " spelers (jij + "
                            + (g.n - 1) + " nepguhs): de bazen schalen x"
                            + String.format("%.2f", Z6Schaal.factor(g.n)) + " Vads, mechanieken "
                            + Z6Schaal.mech(g.n) + ".");
                })));
        b.then(dev("verdieping").then(Commands.argument("k",
                IntegerArgumentType.integer(1, 4)).executes(c -> {
            ServerLevel sl = rijk(c);
            var g = Z6Raid.groep();
            if (g == null) return zeg(c, "Geen raid bezig: eerst /guhs vadsrijk z6raid start <n>.");
            int k = IntegerArgumentType.getInteger(c, "k");
            // Gate i gets true when i >= k or i == 0; for k = 3, gates 0 and 3 get true and gates
            // 1 and 2 get false, matching the reply that the stairs below are open.
            for (int i = 0; i <= 3; i++) {
                Z6RaidBouw.poort(sl, i, i >= k || i == 0);
            }
            // All four arenas are reset, not only floor k, so no boss from another floor stays
            // active.
            for (int i = 1; i <= 4; i++) Arenas.reset(sl.getServer(), Z6Raid.arenaId(i));
            // The floor is set and gevechtStart becomes -1 before the members are moved.
            g.verdieping = k;
            g.gevechtStart = -1;
            // Every member from Z6Raid.leden is teleported, not only the sender.
            for (ServerPlayer p : Z6Raid.leden(sl)) {
                Z6Raid.naar(p, Vec3.atBottomCenterOf(Z6RaidPlekken.landing(k)), -90);
            }
            return zeg(c, "Naar verdieping " + k + " (" + Z6Raid.BAZEN[k]
                    + "): de trappen eronder staan open.");
        })));
        b.then(dev("baas").then(Commands.argument("k", IntegerArgumentType.integer(1, 4))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int k = IntegerArgumentType.getInteger(c, "k");
                    // Marks floor k for a dev spawn and records the sender's UUID, then resets
                    // arena k before the teleport; k is 1..4 and indexes DEV_SPAWN and BAZEN
                    // directly.
                    Z6Raid.DEV_SPAWN[k] = true;
                    Z6Raid.DEV_MEE.add(p.getUUID());
                    Arenas.reset(c.getSource().getServer(), Z6Raid.arenaId(k));
                    Z6Raid.naar(p, Vec3.atBottomCenterOf(Z6RaidPlekken.landing(k)), -90);
                    return zeg(c, "Baas " + Z6Raid.BAZEN[k]
                            + " staat zo klaar zonder groep (schaalt voor 2). Loop de zaal in (creatief vecht mee).");
                })));
        b.then(dev("wipe").executes(c -> {
            var g = Z6Raid.groep();
            if (g == null) return zeg(c, "Geen raid bezig.");
            // The reply reads g.verdieping and g.wipes after wipe has run.
            Z6Raid.wipe(rijk(c), g);
            return zeg(c, "Wipe! Verdieping " + g.verdieping + " is terug bij af (wipes: " + g.wipes + ").");
        }));
        b.then(dev("stop").executes(c -> {
            // stop runs first with the level, and wisAlles then empties the remaining state, queue
            // included.
            Z6Raid.stop(rijk(c));
            Z6Raid.wisAlles();
            return zeg(c, "Raid gestopt; de toren is vrij (rij leeg).");
        }));
        b.then(dev("klaar").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ServerLevel sl = rijk(c);
            var g = Z6Raid.groep();
            // Without a group, a dev group of 2 is started so klaar always has one to finish.
            if (g == null) g = Z6Raid.devStart(sl, p, 2);
            // Moves the sender 8 blocks along +z from midden(4), facing yaw 180, before the clear
            // is run.
            Z6Raid.naar(p, Vec3.atBottomCenterOf(Z6RaidPlekken.midden(4).offset(0, 0, 8)), 180);
            Z6Raid.klaar(sl, g);
            // Z6RaidHaken.geroepen counts the calls of opgevrolijkt, so the reply shows whether
            // the story hook fired.
            return zeg(c, "Clear! Kisten, sterren en de haak voor u-z6verhaal ("
                    + Z6RaidHaken.geroepen + "x geroepen).");
        }));

        // ---- Testen ----
        b.then(dev("fase").then(Commands.argument("n", IntegerArgumentType.integer(2, 3))
                .executes(c -> {
                    var z = dichtste(c.getSource().getPlayerOrException());
                    if (z == null) return zeg(c, "Geen raidbaas in de buurt.");
                    int n = IntegerArgumentType.getInteger(c, "n");
                    // f[fase-1] is the health fraction that ends that phase: Ringeling 0.6 then
                    // 0.25, Zandwachter 0.5 then 0.25, other bosses only 0.2.
                    double[] f = z instanceof Ringeling
                        ? new double[]{0.6, 0.25}
                        : z instanceof Zandwachter ? new double[]{0.5, 0.25} : new double[]{0.2};
                    // de Vads net onder de drempel brengen en met 1 schade de fase laten wisselen
                    while (z.fase() < n && z.fase() - 1 < f.length && !z.geplofd()) {
                        // Example: maxVads 1000 in Ringeling phase 1 gives 599; at 800 Vads heal
                        // gets -201, and the 1 damage then leaves 598, under the 600 threshold.
                        double doel = z.maxVads() * f[z.fase() - 1] - 1;
                        if (z.vads() > doel) z.heal(doel - z.vads());
                        int voor = z.fase();
                        z.krijgSchade(1, null);
                        // If one point of damage did not change the phase, the loop ends instead
                        // of repeating.
                        if (z.fase() == voor) break;
                    }
                    return zeg(c, "Fase nu " + z.fase());
                })));
        b.then(dev("mech").then(Commands.argument("wat", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(MECH, s))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel sl = rijk(c);
                    var z = dichtste(p);
                    String w = StringArgumentType.getString(c, "wat");
                    if (z == null) return zeg(c, "Geen raidbaas in de buurt.");
                    // Each case acts only when the boss has the matching type; otherwise nothing
                    // happens, yet the reply still names the mechanic and boss.
                    switch (w) {
                        case "zandloper" -> { if (z instanceof Zandwachter zw) zw.startZandloper(sl); }
                        case "omdraaien" -> { if (z instanceof Zandwachter zw) zw.omdraaien(sl); }
                        case "pilaren" -> { if (z instanceof Zandwachter zw) zw.pilaren(sl); }
                        case "verstop" -> { if (z instanceof Spiegelvizier s) s.verstop(sl); }
                        // Only while hidden: ontmasker picks the real spot and fout the next one
                        // modulo the spot count, so real spot 2 of 3 gives 0.
                        case "ontmasker", "fout" -> {
                            if (z instanceof Spiegelvizier s && s.verstopt()) {
                                int echt = s.echtePlek();
                                s.ontmasker(sl, w.equals("ontmasker") ? echt
                                        : (echt + 1) % s.plekken().size());
                            }
                        }
                        // Each part of the constellation takes damage equal to its Vads plus 1,
                        // credited to the sender.
                        case "uit" -> { if (z instanceof Sterrenbeeld s)
                                    for (var x : s.alle()) x.krijgSchade(x.vads() + 1, p); }
                        case "lens" -> { if (z instanceof Ringeling r) r.lens(sl); }
                        // Lights only the beacons whose stand is 0.
                        case "bakens" -> { if (z instanceof Ringeling r)
                                    for (var d : r.bakens())
                                        if (d.stand() == 0) r.steekAan(sl, d); }
                        case "val" -> { if (z instanceof Ringeling r) r.val(sl); }
                        // The kick is aimed at the sender alone.
                        case "schop" -> { if (z instanceof Ringeling r) r.schop(sl, List.of(p)); }
                        default -> { return zeg(c, "Kies uit " + MECH); }
                    }
                    return zeg(c, w + " bij " + z.baasId() + ".");
                })));
        // Places the chest 2 blocks ahead of the player's view; multiply(2, 0, 2) drops the
        // vertical part, so looking up or down does not lift or sink it.
        b.then(dev("loot").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    BaasKist.plaats(p.level(), p,
                            BlockPos.containing(p.position().add(p.getLookAngle().multiply(2, 0, 2))),
                            Z6RaidLoot.clearKist(p, Z6Raid.groep(), p.getRandom()));
                    return zeg(c, "Een raidkist (clear) voor jou.");
                })
                .then(Commands.literal("baas").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    BaasKist.plaats(p.level(), p,
                            BlockPos.containing(p.position().add(p.getLookAngle().multiply(2, 0, 2))),
                            Z6RaidLoot.baasKist("zandwachter", p, p.getRandom()));
                    return zeg(c, "Een kleine baaskist (verdieping 1-3).");
                }))
                .then(Commands.literal("zeldzaam").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Z6RaidLoot.vleugels(p);
                    Huisdieren.geef(p, "sterrenpluisje");
                    p.getInventory().add(new ItemStack(Z6RaidLoot.HALSTER.get()));
                    p.getInventory().add(Z6RaidLoot.teenring(p.getRandom()));
                    return zeg(c, "Vleugels (Kledingkast), Sterrenpluisje, Sterrennacht-halster en Ringelings Teenring.");
                })));
        b.then(dev("items").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Adds one rolled piece for each index of STUKKEN.
            for (int i = 0; i < Z6RaidLoot.STUKKEN.size(); i++) {
                p.getInventory().add(Z6RaidLoot.setStuk(i, p.getRandom()));
            }
            // Each weapon is rolled at level 70 with legendary rarity; an id that BasisTypes.van
            // does not know is skipped.
            for (String id : List.of("z6raid_ringbreker", "z6raid_komeetboog", "z6raid_sterrenstaf")) {
                BasisType t = BasisTypes.van(id);
                if (t != null) p.getInventory().add(Rollen.stack(
                        Rollen.rol(t, 70, Zeldzaamheid.LEGENDARISCH, p.getRandom())));
            }
            p.getInventory().add(new ItemStack(Z6RaidLoot.REPLICA.get()));
            return zeg(c, "De Sterrenzijde-set, de 3 raidwapens en de Ringreplica.");
        }));
        // sterren returns the number of stars switched, which the reply prints.
        b.then(dev("sterren").then(Commands.literal("aan").executes(c -> zeg(c,
                Z6RaidBouw.sterren(rijk(c), true) + " sterren aan.")))
            .then(Commands.literal("uit").executes(c -> zeg(c,
                Z6RaidBouw.sterren(rijk(c), false) + " sterren uit."))));
        b.then(dev("info").executes(c -> {
            var g = Z6Raid.groep();
            ServerLevel sl = rijk(c);
            StringBuilder s = new StringBuilder("Toren: ");
            // The shown floor is capped at 4.
            if (g == null) s.append("vrij");
            else s.append(g.n).append(" spelers, verdieping ").append(Math.min(4, g.verdieping))
                    .append(g.klaar() ? " (klaar)" : "").append(", wipes ").append(g.wipes)
                    .append(", tijd ").append(Z6Raid.tijd(sl.getGameTime() - g.start))
                    .append(", leden ").append(g.namen.values());
            // Queue size, template version, anchor and clear count are shown whether or not a raid
            // runs.
            s.append(". Rij: ").append(Z6Raid.RIJ.size()).append(" groep(en). Template v")
                    .append(Z6RaidData.get(sl.getServer()).bouwVersie).append(", anker ")
                    .append(Z6RaidPlekken.anker().toShortString()).append(", clears ")
                    .append(Z6RaidData.get(sl.getServer()).clears);
            // One line per floor: "-" when the arena has no boss, else current and max Vads and
            // the phase; gate state only for floors 1 to 3.
            for (int k = 1; k <= 4; k++) {
                var bb = Arenas.baas(sl, Z6Raid.arenaId(k));
                s.append("\n ").append(k).append(" ").append(Z6Raid.BAZEN[k]).append(": ")
                        .append(bb == null ? "-" : String.format("%.0f/%.0f fase %d",
                                bb.vads(), bb.maxVads(), bb.fase()))
                        .append(k <= 3 ? (Z6RaidBouw.poortOpen(sl, k) ? ", trap open" : ", trap dicht") : "");
            }
            return zeg(c, s.toString());
        }));

        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
