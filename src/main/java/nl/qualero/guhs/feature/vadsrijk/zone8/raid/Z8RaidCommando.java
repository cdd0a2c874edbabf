/*
 * Builds the z8raid command tree and registers it under the shared Vadsrijk root when the command
 * event fires. Only verlaat is open to every player; the other literals go through dev and need
 * gamemaster permission. Most handlers act on static state in Z8Raid: the current group, the
 * queue, the dev sets and the bosses. When a halt or boss is needed, the handler first builds the
 * castle with bouwAlsNodig. Each handler then reports back through zeg, so a finished command
 * counts as one success.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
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
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;

/**
 * /guhs vadsrijk z8raid: verlaten voor iedereen, en devcommando's
 * voor elke halte, elke mechaniek, elke kist en de scenes na de clear.
 */
public final class Z8RaidCommando {

    /**
     * Feeds the tab suggestions for tp and nothing more; tp handles "start" by name and reads any
     * other word as a halt number.
     */
    private static final List<String> PLEKKEN = List.of(
            "start", "1", "2", "3", "4", "5", "6");
    /**
     * Feeds the suggestions for mech, and is printed in its replies as the list of choices.
     */
    private static final List<String> MECH = List.of(
            "wiel", "klang", "medaille", "brul", "rij", "kanonnen",
            "draak", "vloer", "onzichtbaar", "wapen", "overgave",
            "bluf", "eerlijk", "pop");

    private Z8RaidCommando() {}

    /**
     * Builds every subcommand except verlaat, so all of them require the gamemaster permission
     * level.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Sends the text only to the caller, since the false flag means operators get no broadcast.
     * Returns 1, so a handler can end with return zeg(...) and still count as a success.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    /**
     * Takes the Vadsrijk level from the server, not from wherever the caller happens to stand.
     */
    private static ServerLevel rijk(CommandContext<CommandSourceStack> c) {
        return Vadsrijk.level(c.getSource().getServer());
    }

    /** Dichtstbijzijnde echte raidbaas in de buurt van de speler. */
    private static Z8RaidBaas dichtste(ServerPlayer p) {
        // Searches the player's bounding box grown by 48 blocks on every side. It keeps only
        // living real bosses and picks the one with the smallest squared distance. It returns null
        // when there is none, and every caller checks for that.
        return p.level().getEntitiesOfClass(Z8RaidBaas.class,
                        p.getBoundingBox().inflate(48), b -> !b.geplofd() && b.echteBaas()).stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p))).orElse(null);
    }

    /** Burcht erbij als die nog niet bestaat. */
    private static void bouwAlsNodig(ServerLevel sl) {
        // Places the castle only when Z8RaidBouw.klaar reports it missing, so repeated dev
        // commands reuse the existing build.
        if (!Z8RaidBouw.klaar(sl)) Z8RaidBouw.plaats(sl);
    }

    static void register(RegisterCommandsEvent event) {
        // Gathers every child literal; this builder is handed to VadsrijkCommando.wortel at the
        // end of the method.
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal("z8raid");

        // === voor iedereen ===

        b.then(Commands.literal("verlaat").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // When Z8Raid.verlaat returns false, the player gets a grey translated notice, but the
            // command still returns 1.
            if (!Z8Raid.verlaat(p)) {
                p.sendSystemMessage(Component.translatable("vadsrijk.z8raid.verlaat.niet")
                        .withStyle(ChatFormatting.GRAY));
            }
            return 1;
        }));

        // === dev: de bouw ===

        b.then(dev("bouw").executes(c -> zeg(c, Z8RaidBouw.plaats(rijk(c))
                ? "Rijdende Burcht geplaatst rond " + Z8RaidPlekken.anker().toShortString()
                : "Template ontbreekt (draai tools/vadsrijk/zone8/raid/burcht_rijdend.py en herbouw).")));

        b.then(dev("tp").then(Commands.argument("waar", StringArgumentType.word())
                .suggests((c, s) -> net.minecraft.commands.SharedSuggestionProvider.suggest(PLEKKEN, s))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String w = StringArgumentType.getString(c, "waar");
                    // "start" only teleports to the outside spot facing yaw -90; it skips the
                    // build and the DEV_MEE entry.
                    if (w.equals("start")) {
                        Z8Raid.naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.buiten()), -90f);
                        return zeg(c, "Bij De Opstelplaats.");
                    }
                    bouwAlsNodig(rijk(c));
                    Z8Raid.DEV_MEE.add(p.getUUID());
                    // Clamps the halt to the range 1..6, so "9" lands at halte 6 and "0" at halte
                    // 1.
                    int k = Math.max(1, Math.min(6, Integer.parseInt(w)));
                    Z8Raid.naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.landing(k)), 90f);
                    return zeg(c, "Naar halte " + w + " (deel " + Z8RaidPlekken.deel(Integer.parseInt(w)) + ").");
                })));

        // === dev: de proef draaien zonder echte groep ===

        b.then(dev("start").then(Commands.argument("n", IntegerArgumentType.integer(1, 10))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel sl = rijk(c);
                    bouwAlsNodig(sl);
                    // Stops any earlier fake raid and clears everything before devStart makes a
                    // fresh group. The argument n, from 1 to 10, counts the caller plus n-1 fake
                    // players.
                    Z8Raid.stop(sl); // een vorige nepraid: opruimen voor een schone start
                    Z8Raid.wisAlles();
                    Z8Raid.Groep g = Z8Raid.devStart(sl, p, IntegerArgumentType.getInteger(c, "n"));
                    // Reports the Z8Schaal values for the group size; with n=3 the text reads "jij
                    // + 2 nepguhs" and shows factor(3) to two decimals.
                    return zeg(c, "Raid gestart met " + g.n + " speler(s) (jij + "
                            + (g.n - 1) + " nepguhs): bazen x"
                            + String.format("%.2f", Z8Schaal.factor(g.n)) + " Vads, wielen "
                            + Z8Schaal.wielen(g.n) + ", banden " + Z8Schaal.banden(g.n)
                            + ", kanonnen " + Z8Schaal.kanonnen(g.n) + ", ridders "
                            + Z8Schaal.ridders(g.n) + " (nep " + Z8Schaal.nep(g.n)
                            + "), medailles " + Z8Schaal.medailles(g.n) + ".");
                })));

        b.then(dev("halte").then(Commands.argument("k", IntegerArgumentType.integer(1, 6))
                .executes(c -> {
                    ServerLevel sl = rijk(c);
                    Z8Raid.Groep g = Z8Raid.groep();
                    // Jumping to a halt needs a running group; without one the command only
                    // replies.
                    if (g == null) return zeg(c, "Geen raid bezig: eerst /guhs vadsrijk z8raid start <n>.");
                    int k = IntegerArgumentType.getInteger(c, "k");
                    // Resets everything, then calls poort(sl, h, false) for the halts before k.
                    // With k=4 that is halts 2 and 3; with k of 1 or 2 the loop does not run. Then
                    // the group moves to halt k, and every member is placed at its landing facing
                    // yaw 90.
                    Z8Raid.resetAlles(sl);
                    for (int h = 2; h < k; h++) Z8RaidBouw.poort(sl, h, false); // voorgaande poorten
                    Z8Raid.naarHalte(sl, g, k);
                    for (ServerPlayer p : Z8Raid.leden(sl))
                        Z8Raid.naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.landing(k)), 90f);
                    return zeg(c, "Naar halte " + k + " (deel " + Z8RaidPlekken.deel(k) + ").");
                })));

        // Only halts 4 to 6 can be chosen, the same range info lists as boss halts and indexes in
        // BAZEN.
        b.then(dev("baas").then(Commands.argument("k", IntegerArgumentType.integer(4, 6))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int k = IntegerArgumentType.getInteger(c, "k");
                    bouwAlsNodig(rijk(c));
                    // Sets the spawn flag for halt k and resets that halt's arena, so the boss can
                    // appear without a group.
                    Z8Raid.DEV_SPAWN[k] = true; // baas spawnt ook zonder groep
                    Z8Raid.DEV_MEE.add(p.getUUID());
                    Arenas.reset(c.getSource().getServer(), Z8Raid.arenaId(k));
                    Z8Raid.naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.landing(k)), 90f);
                    return zeg(c, "Baas " + Z8Raid.BAZEN[k] + " staat zo klaar zonder groep (schaalt voor 1). Loop de zaal in (creatief vecht mee).");
                })));

        // Needs a running group; the reply reads g.halte and g.wipes after Z8Raid.wipe has run.
        b.then(dev("wipe").executes(c -> {
            Z8Raid.Groep g = Z8Raid.groep();
            if (g == null) return zeg(c, "Geen raid bezig.");
            Z8Raid.wipe(rijk(c), g);
            return zeg(c, "Wipe! Halte " + g.halte + " is terug bij af (wipes: " + g.wipes + ").");
        }));

        b.then(dev("stop").executes(c -> {
            Z8Raid.stop(rijk(c));
            Z8Raid.wisAlles();
            return zeg(c, "Raid gestopt; de burcht is vrij (rij leeg).");
        }));

        b.then(dev("klaar").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ServerLevel sl = rijk(c);
            bouwAlsNodig(sl);
            Z8Raid.Groep g = Z8Raid.groep();
            // Falls back to a one-player dev group, because Z8Raid.klaar takes a group.
            if (g == null) g = Z8Raid.devStart(sl, p, 1); // klaar heeft een groep nodig
            Z8Raid.resetAlles(sl);
            // Puts the caller 8 blocks along z from the middle of halt 6, facing yaw 180, before
            // the clear starts.
            Z8Raid.naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.midden(6).offset(0, 0, 8)), 180f);
            Z8Raid.klaar(sl, g);
            // Z8RaidHaken.geroepen goes up by one on each Z8RaidHaken.klaar call, so the count
            // shows whether the clear hooks fired.
            return zeg(c, "Clear! Kisten, Keizersring, scenes (haak " + Z8RaidHaken.geroepen + "x).");
        }));

        // === dev: bazen op hun kop tikken ===

        b.then(dev("fase").then(Commands.argument("n", IntegerArgumentType.integer(2, 3))
                .executes(c -> {
                    Z8RaidBaas z = dichtste(c.getSource().getPlayerOrException());
                    if (z == null) return zeg(c, "Geen raidbaas in de buurt.");
                    int n = IntegerArgumentType.getInteger(c, "n");
                    // Sets the health fraction at which each phase ends. Brie and Streng have two
                    // thresholds each and any other boss has one; f[fase-1] is the limit for the
                    // current phase.
                    double[] f = z instanceof Brie ? new double[]{0.66, 0.33}
                            : z instanceof Streng ? new double[]{0.6, 0.25}
                            : new double[]{0.5};
                    // Sets Brie's medal count to zero before the phases are forced.
                    if (z instanceof Brie br) br.zetMedailles(0);
                    // For each phase, vads is brought down to one below the threshold by passing
                    // the negative difference to heal, then one point of damage is dealt. Example:
                    // Streng with maxVads 1000 in phase 1 gets doel 599, drops to 599, then takes
                    // 1 damage. The loop ends once phase n is reached, there is no threshold left,
                    // the boss is geplofd, or the hit left the phase unchanged.
                    while (z.fase() < n && z.fase() - 1 < f.length && !z.geplofd()) {
                        double doel = z.maxVads() * f[z.fase() - 1] - 1;
                        if (z.vads() > doel) z.heal((float) (doel - z.vads()));
                        int voor = z.fase();
                        z.krijgSchade(1, null);
                        if (z.fase() == voor) break; // fase verandert niet meer: stoppen
                    }
                    return zeg(c, "Fase nu " + z.fase());
                })));

        b.then(dev("mech").then(Commands.argument("wat", StringArgumentType.word())
                .suggests((c, s) -> net.minecraft.commands.SharedSuggestionProvider.suggest(MECH, s))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel sl = rijk(c);
                    String w = StringArgumentType.getString(c, "wat");
                    // "wiel" needs no boss. It breaks the first yellow wheel that exists with
                    // twice its maxVads in damage, looping over a fixed copy of the yellow list.
                    if (w.equals("wiel")) { // eerste gele wiel dat er is stuk
                        for (int i : java.util.List.copyOf(Z8Raid.ACHTERVOLGING.geel())) {
                            RaidDoel d = Z8Raid.ACHTERVOLGING.wiel(sl, i);
                            if (d != null) { d.krijgSchade(d.maxVads() * 2, p); break; }
                        }
                        return zeg(c, "Wielen af: " + Z8Raid.ACHTERVOLGING.af() + "/" + Z8Raid.ACHTERVOLGING.nodig());
                    }
                    Z8RaidBaas z = dichtste(p);
                    if (z == null) return zeg(c, "Geen raidbaas in de buurt.");
                    // The word is handled per boss type. Stempel takes "medaille" or else a klang
                    // on 0, 2, 4 and 6. Streng takes "rij" or else brul with 2. Brie goes through
                    // the switch, and other bosses get only the closing reply.
                    if (z instanceof Stempel st) {
                        if (w.equals("medaille")) st.geefMedaille(sl, p);
                        else st.klang(sl, java.util.List.of(0, 2, 4, 6));
                    } else if (z instanceof Streng st) {
                        if (w.equals("rij")) st.rij(sl);
                        else st.brul(sl, 2);
                    } else if (z instanceof Brie br) {
                        switch (w) {
                            case "bluf" -> br.kondigAan(sl, Brie.Zet.KANONNEN, true);
                            case "eerlijk" -> br.eerlijk(sl, p.getRandom().nextInt(4));
                            case "pop" -> br.zetMasker(!br.masker());
                            default -> {
                                // Upper-cases any other word to a Brie.Zet name; "kanonnen"
                                // announces KANONNEN as not a bluff. A word that is no Zet name
                                // answers with the list of choices.
                                try { br.kondigAan(sl, Brie.Zet.valueOf(w.toUpperCase(java.util.Locale.ROOT)), false); }
                                catch (IllegalArgumentException e) { return zeg(c, "Kies uit " + MECH); }
                            }
                        }
                    }
                    return zeg(c, w + " bij " + z.baasId() + ". (Kies uit " + MECH + ")");
                })));

        b.then(dev("elf").executes(c -> {
            // Sets the elf flag on the machine room before asking elfHelpt to act.
            Z8Raid.MACHINEKAMER.elf = true;
            Z8Raid.MACHINEKAMER.elfHelpt(rijk(c));
            return zeg(c, "Nummer Elf helpt.");
        }));

        // === dev: kisten en loot ===

        b.then(dev("loot")
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Puts the chest two blocks ahead on the horizontal plane, ignoring pitch;
                    // looking straight east with look vector (1,0,0) gives an offset of +2 on x.
                    net.minecraft.core.BlockPos vlak = net.minecraft.core.BlockPos
                            .containing(p.position().add(p.getLookAngle().multiply(2, 0, 2)));
                    BaasKist.plaats(p.level(), p, vlak,
                            Z8RaidLoot.clearKist(p, Z8Raid.groep(), p.getRandom()));
                    return zeg(c, "Een raidkist (clear) voor jou.");
                })
                .then(Commands.literal("baas").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    net.minecraft.core.BlockPos vlak = net.minecraft.core.BlockPos
                            .containing(p.position().add(p.getLookAngle().multiply(2, 0, 2)));
                    BaasKist.plaats(p.level(), p, vlak,
                            Z8RaidLoot.baasKist("stempel", p, p.getRandom()));
                    return zeg(c, "Een kleine baaskist (Stempel, Streng).");
                }))
                .then(Commands.literal("zeldzaam").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    p.getInventory().add(Z8RaidLoot.medaille(p.getRandom()));
                    p.getInventory().add(new ItemStack(Z8RaidLoot.KEIZERSRING.get()));
                    return zeg(c, "Medaille Nummer 413 en de Keizersring.");
                })));

        b.then(dev("items").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Adds one rolled piece for every index in STUKKEN.
            for (int i = 0; i < Z8RaidLoot.STUKKEN.size(); i++) p.getInventory().add(Z8RaidLoot.setStuk(i, p.getRandom()));
            for (String id : java.util.List.of("z8raid_kaasmes", "z8raid_plopkanon", "z8raid_vaandelstaf")) {
                var t = nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes.van(id);
                // Skips any id that BasisTypes.van does not know; the others are rolled at 80 as
                // legendary and added.
                if (t != null) p.getInventory().add(nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.stack(
                        nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.rol(t, 80,
                                nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.LEGENDARISCH, p.getRandom())));
            }
            p.getInventory().add(new ItemStack(Z8RaidLoot.REPLICA.get()));
            return zeg(c, "De Pronkblik-set, de 3 raidwapens en de Stempelreplica.");
        }));

        // === dev: de open-vlag met de hand ===

        b.then(dev("open").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Sets or clears the open flag for the caller through Z8Raid.actie.
            Z8Raid.actie(p, "open");
            return zeg(c, "De raid is open voor jou (vlag z8raid:open).");
        }).then(Commands.literal("dicht").executes(c -> {
            Z8Raid.actie(c.getSource().getPlayerOrException(), "dicht");
            return zeg(c, "Vlag weg (OP/creatief mag nog steeds; zone8_klaar telt ook).");
        })));

        b.then(dev("scenes").executes(c -> {
            Z8RaidNa.begin(c.getSource().getPlayerOrException());
            return zeg(c, "De vier scenes na de clear komen eraan: " + Z8RaidNa.SCENES);
        }));

        // === dev: alles zien ===

        b.then(dev("info").executes(c -> {
            Z8Raid.Groep g = Z8Raid.groep();
            ServerLevel sl = rijk(c);
            // getPlayer gives null when a console runs the command, so the personal part is only
            // appended when there is a player.
            ServerPlayer p = c.getSource().getPlayer();
            StringBuilder s = new StringBuilder("Rijdende Burcht: ");
            if (g == null) s.append("vrij");
            else s.append(g.n).append(" speler(s), halte ").append(Math.min(6, g.halte))
                    .append(g.klaar() ? " (klaar)" : "").append(", wipes ").append(g.wipes)
                    .append(", tijd ").append(Z8Raid.tijd(sl.getGameTime() - g.start))
                    .append(", leden ").append(g.namen.values());
            s.append(". Rij: ").append(Z8Raid.RIJ.size()).append(". Bouw v")
                    .append(Z8RaidData.get(sl.getServer()).bouwVersie).append(", anker ")
                    .append(Z8RaidPlekken.anker().toShortString()).append(", decor ")
                    .append(Decorbaan.aantal()).append(", clears ")
                    .append(Z8RaidData.get(sl.getServer()).clears);
            if (p != null) s.append(". Jij: open ").append(Z8Raid.open(p))
                    .append(", clears ").append(Spelers.data(p).extra("z8raid").getIntOr("clears", 0))
                    .append(", plek op de baan ").append(Math.round(RaidRit.plek(p)));
            // Lists each boss halt from 4 to 6 with vads/maxVads and the phase of its arena boss,
            // or "-" when the arena has none.
            for (int h = 4; h <= 6; h++) {
                VadsrijkBaas bb = Arenas.baas(sl, Z8Raid.arenaId(h));
                s.append("\n ").append(h).append(" ").append(Z8Raid.BAZEN[h]).append(": ")
                        .append(bb == null ? "-" : String.format("%.0f/%.0f fase %d",
                                bb.vads(), bb.maxVads(), bb.fase()));
            }
            return zeg(c, s.toString());
        }));

        // Wraps the subtree in the shared Vadsrijk root before registering it with the dispatcher.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
