/*
 * Wires the spec layer into the game at mod setup and builds its "spec" command tree. register
 * rebuilds the spec tree, starts the effects, adds a ceremony callback and extra gates for
 * advancement steps 2 and 3, then hooks a server tick, logout cleanup, command registration, join
 * and level-up hooks, and a counter option at two NPCs. On join, an old save is migrated once
 * through Specs.migreer, quest flags for steps already reached are written, and the player is
 * nudged for every class whose spec choice is still open. The commands read and change the
 * player's SpelerData (node sets per class and the "klassen" extra tag) and the in-memory state in
 * Specs. The gamemaster-only subcommands exist to set up and replay those states by hand.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.spec;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlasseBalie;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.world.TikWacht;

/**
 * De spec-laag bovenop het advancement-systeem: wisselen, gevecht-tag,
 * migratie bij binnenkomen, "kies je spec"-hint, effecten, ceremonies en
 * extra advancement-poorten, plus de spec-commando's.
 */
public final class SpecRegistry {
    private SpecRegistry() {}

    public static void register(IEventBus modBus) {
        SpecBoom.herindeel();
        SpecEffecten.init();
        Advancement.CEREMONIE.add(SpecEffecten::ceremonie);
        // extra voorwaarden per advancement-stap
        Advancement.POORT.put(2, p -> NpcApi.questKlaar(p, "z3_hq08_werf"));
        // Step 3 accepts either route, so a player who has the zone5_klaar flag but not the
        // stormrand quest still passes.
        Advancement.POORT.put(3, p -> Questlog.vlag(p, "zone5_klaar")
                || NpcApi.questKlaar(p, "z5_hq10_stormrand"));

        // Each posted tick event hands its server to SpecEffecten.tick.
        TikWacht.post("SpecRegistry:47", e -> SpecEffecten.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                SpecEffecten.vergeet(e.getEntity().getUUID()));

        // commando runs on every RegisterCommandsEvent, so the tree is rebuilt whenever commands
        // are registered again.
        NeoForge.EVENT_BUS.addListener(SpecRegistry::commando);

        // Bij binnen-komen: oude saves migreren (eenmalig) + "kies je spec".
        Haken.BINNEN.add((p, binnen) -> {
            // The join flag is checked first, so migreer never runs on leave. migreer writes
            // version 2 into the save, which means this block runs at most once per save and only
            // when the migration actually changed something.
            if (binnen && Specs.migreer(Spelers.data(p))) {
                // Must run after migreer, because it reads the step that the migration just set.
                questsAlGedaan(p);                  // quest-vlaggen van al behaalde stappen zetten
                // Syncs once after both the tree and the quest flags have changed, so the client
                // receives the migrated state together.
                Spelers.sync(p);
                p.sendSystemMessage(Component.translatable("vadsrijk.klassen.spec.migratie")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // "Kies je spec" — vragen, niet afdwingen
            if (binnen) for (var k : Klassen.alle()) {
                // open is true only while the class has no spec and its open flag is set, so this
                // reminder repeats on every join until a spec is chosen.
                if (Specs.open(p, k.id())) {
                    p.sendSystemMessage(Component.translatable("vadsrijk.klassen.spec.kies_nog",
                            Component.translatable(k.naamKey())).withStyle(ChatFormatting.GOLD));
                }
            }
        });
        // Hint zodra het level voor de volgende advancement-stap bereikt is ("klasse:level")
        Haken.LEVEL_OP.add((p, wat) -> {
            // Splits at the last colon, so "ridder:17" gives class "ridder" and level 17. Without
            // a colon the class part is empty and the lookup guard below decides.
            int i = wat.lastIndexOf(':');
            String kl = i < 0 ? "" : wat.substring(0, i);
            if (Klassen.van(kl) == null) return;
            int lvl;
            // A non-numeric level part ends the hook silently.
            try { lvl = Integer.parseInt(wat.substring(i + 1)); } catch (NumberFormatException e) { return; }
            int s = Advancement.stap(p, kl);
            // Fires only on the exact level needed for the current step, not on every later
            // level-up. Steps stop at 3. Example: at step 1 with the level equal to nodigLevel(1),
            // the key becomes "vadsrijk.klassen.adv.klaar2".
            if (s < 3 && lvl == Advancement.nodigLevel(s)) {
                p.sendSystemMessage(Component.translatable("vadsrijk.klassen.adv.klaar" + (s + 1),
                        Component.translatable(Klassen.ofRidder(kl).naamKey()))
                        .withStyle(ChatFormatting.GOLD));
                Tips.toon(p, "vadsrijk.klassen.tip.adv");
            }
        });

        // Balie-optie bij twee NPC's.
        for (String npc : new String[]{"z4_duinwachter", "z5_veerkracht"}) {
            // The list for an NPC is created on first use. The option's condition always returns
            // true, so the counter option is always offered at these NPCs.
            QuestMotor.EXTRA.computeIfAbsent(npc, x -> new CopyOnWriteArrayList<>())
                    .add(new QuestMotor.ExtraOptie("vadsrijk.klassen.spec.optie_balie", p -> true, KlasseBalie::open));
        }
    }

    /** Zet de quest-vlaggen van alle al behaalde advancement-stappen op afgerond. */
    static void questsAlGedaan(ServerPlayer p) {
        // Index s-1 picks the prefix for step s: step 1 uses "spec17_", step 2 "z3_adv35_", step 3
        // "z5_adv58_". The quest id is that prefix plus the class id.
        String[] ids = {"spec17_", "z3_adv35_", "z5_adv58_"};
        // Entries are written straight into this tag. Both callers sync the player afterwards.
        CompoundTag q = Questlog.map(p, "q");
        for (var k : Klassen.alle()) {
            int stap = Advancement.stap(p, k.id());          // ná migratie
            // Stops at the array length, so a step above 3 writes nothing beyond the third quest.
            for (int s = 1; s <= stap && s <= ids.length; s++) {
                // A fresh tag replaces any entry already stored under that id, so earlier progress
                // on that quest is overwritten.
                CompoundTag t = new CompoundTag(); t.putInt("s", 2);
                q.put(ids[s - 1] + k.id(), t);
            }
        }
    }

    /** Letterlijke die alleen voor gamemasters beschikbaar is. */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Sources below gamemaster level neither see nor run these subcommands.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static void commando(RegisterCommandsEvent event) {
        var s = Commands.literal("spec")
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    for (var k : Klassen.alle()) {
                        Spec sp = Specs.spec(p, k.id());
                        int stap = Advancement.stap(p, k.id());
                        c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.klassen.spec.cmd.info",
                                Component.translatable(k.naamKey()), Spelers.level(p, k.id()),
                                sp == null ? Component.translatable("vadsrijk.klassen.spec.geen")
                                        : Component.translatable(sp.naamKey()),
                                stap, Component.translatable(Advancement.titelKey(p, k.id(), stap))), false);
                    }
                    // wisselOver returns whole seconds rounded up. Minutes are shown as w/60+1, so
                    // 125 s shows "3 min", and 0 shows "-".
                    long w = Specs.wisselOver(p, System.currentTimeMillis());
                    c.getSource().sendSuccess(() -> Component.translatable("vadsrijk.klassen.spec.cmd.wissel",
                            w > 0 ? (w / 60 + 1) + " min" : "-"), false);
                    return 1;
                });
        // kies <spec> — spec direct kiezen, buiten de balie.
        s.then(dev("kies")
                .then(Commands.argument("spec", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(Spec.values()).map(x -> x.id), b))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // An unknown id returns 0 without any message.
                            Spec sp = Spec.van(StringArgumentType.getString(c, "spec"));
                            if (sp == null) return 0;
                            // eerst een eventuele huidige spec uit de boom nemen —
                            // Specs.kies weigert als er al een spec is
                            if (Specs.spec(p, sp.klasse) != null) {
                                // Removing the old spec node is followed by snoei, which also
                                // drops every node whose prerequisite depended on that spec.
                                Boom.knopen(Spelers.data(p), sp.klasse).remove(Specs.spec(p, sp.klasse).knoop());
                                Specs.snoei(Klassen.van(sp.klasse), Boom.knopen(Spelers.data(p), sp.klasse));
                            }
                            // The level is only ever raised, never lowered. Setting the open flag
                            // is what lets kies pass its "nog_niet" check.
                            if (Spelers.level(p, sp.klasse) < 17) Spelers.zetKlasseLevel(p, sp.klasse, 17);
                            Specs.zetOpen(Spelers.data(p), sp.klasse, true);
                            // null means success. Otherwise kies returns a reason key such as "al"
                            // or "nog_niet".
                            String nee = Specs.kies(p, sp);
                            c.getSource().sendSuccess(() -> Component.literal(nee == null
                                    ? "Spec: " + sp.id : "Niet gelukt: " + nee), false);
                            return nee == null ? 1 : 0;
                        })));
        // Het spec-scherm van de balie direct opvragen.
        s.then(dev("scherm")
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Opens the spec screen for the player's current class only.
                    KlasseBalie.vraagSpec(p, Spelers.klasse(p).id());
                    return 1;
                }));
        // wissel [forceer] — forceer wist wachttijd en gevecht en laat buiten de balie wisselen (test).
        s.then(dev("wissel")
                .executes(c -> wissel(c.getSource(), false))
                .then(Commands.literal("forceer").executes(c -> wissel(c.getSource(), true))));
        // stap <n> — advancement-stap hard zetten voor tests.
        s.then(dev("stap")
                .then(Commands.argument("stap", IntegerArgumentType.integer(0, 3))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String k = Spelers.klasse(p).id();
                            int n = IntegerArgumentType.getInteger(c, "stap");
                            // eerst de oude adv-knopen weghalen
                            SpelerData d = Spelers.data(p);
                            // All four adv nodes of the current class are removed before any
                            // check. A refused request therefore still leaves the player without
                            // them, and n = 0 ends with none.
                            for (int i = 1; i <= 4; i++) Boom.knopen(d, k).remove(Bomen.advKnoop(k, i));
                            // Steps of 1 and up need a spec. The sync on this failure path keeps
                            // the client in line with the nodes already removed.
                            if (n >= 1 && Specs.spec(p, k) == null) {
                                c.getSource().sendFailure(Component.literal(
                                        "Kies eerst een spec: /guhs vadsrijk spec kies <spec>"));
                                Spelers.sync(p);
                                return 0;
                            }
                            if (n >= 1) {
                                // Example: for n = 2 the class level is raised to levelVan(2) if
                                // it is lower, then voltooi completes step 2.
                                if (Spelers.level(p, k) < Advancement.levelVan(n))
                                    Spelers.zetKlasseLevel(p, k, Advancement.levelVan(n));
                                Advancement.voltooi(p, k, n);
                            } else {
                                Spelers.sync(p);    // client bijhouden ook bij teruggaan
                            }
                            return 1;
                        })));
        // gevecht — gevecht-staat omzetten.
        s.then(dev("gevecht")
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Switching on stores the current game time, so combat lasts GEVECHT_TICKS
                    // (200 ticks) from now. Switching off removes the entry.
                    Specs.zetGevecht(p, !Specs.inGevecht(p));
                    c.getSource().sendSuccess(() -> Component.literal("In gevecht: " + Specs.inGevecht(p)), false);
                    return 1;
                }));
        // oud <stappen> — een oude (v1) save nabootsen met `stappen` oude adv-stappen,
        // klaar voor `spec migreer`.
        s.then(dev("oud")
                .then(Commands.argument("stappen", IntegerArgumentType.integer(0, 4))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String k = Spelers.klasse(p).id();
                            SpelerData d = Spelers.data(p);
                            Set<String> heeft = Boom.knopen(d, k);
                            // Every node of the current class is wiped, then prefix_adv1 up to
                            // prefix_advn are added.
                            heeft.clear();
                            int n = IntegerArgumentType.getInteger(c, "stappen");
                            for (int i = 1; i <= n; i++) heeft.add(Spec.prefix(k) + "_adv" + i);
                            // ook een paar startknopen van de klasse-boom
                            var klasse = Klassen.van(k);
                            for (BoomKnoop b : klasse.boom())
                                if (b.rij() == 0 && b.vereist().isEmpty() && heeft.size() < n + 2) heeft.add(b.id());
                            // Version 1 makes migreer treat this as an old save. Removing the open
                            // flag mirrors saves made before that flag existed.
                            d.extra("klassen").putInt("spec_v", 1);
                            d.extra("klassen").remove("spec_open_" + k);         // oude save kende geen open-vlag
                            Spelers.sync(p);
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Oude save nagebootst (" + n + " oude stappen). Nu: /guhs vadsrijk spec migreer"), false);
                            return 1;
                        })));
        // migreer — de migratie nu uitvoeren (handig ná het 'oud'-commando).
        s.then(dev("migreer")
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // migreer always stamps version 2. Quest flags are written only when something
                    // actually changed.
                    boolean iets = Specs.migreer(Spelers.data(p));
                    if (iets) questsAlGedaan(p);
                    Spelers.sync(p);
                    c.getSource().sendSuccess(() -> Component.literal(iets
                            ? "Gemigreerd." : "Niets te migreren (al versie 2)."), false);
                    // "Kies je spec"-hint (de BINNEN-haak vuurt niet op een commando).
                    for (var k : Klassen.alle())
                        if (Specs.open(p, k.id()))
                            p.sendSystemMessage(Component.translatable("vadsrijk.klassen.spec.kies_nog",
                                    Component.translatable(k.naamKey())).withStyle(ChatFormatting.GOLD));
                    return 1;
                }));
        // The "spec" literal is hung under the shared root from VadsrijkCommando.wortel.
        event.getDispatcher().register(VadsrijkCommando.wortel(s));
    }

    private static int wissel(CommandSourceStack src, boolean forceer) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        String k = Spelers.klasse(p).id();
        if (forceer) {
            // Without a stored time, wisselOver returns 0 and the wait check passes.
            Spelers.data(p).extra("klassen").remove("spec_wissel");
            Specs.zetGevecht(p, false);
            // Being in TEST_BALIE lets the aanBalie=false call below pass the counter check.
            Specs.TEST_BALIE.add(p.getUUID());
        }
        String nee = Specs.wissel(p, k, false, System.currentTimeMillis());
        // Removed right after the attempt, whether it succeeded or failed, so the bypass covers
        // only this one call.
        Specs.TEST_BALIE.remove(p.getUUID());
        if (nee != null) {
            src.sendFailure(Component.translatable("vadsrijk.klassen.spec.nee." + nee,
                    Specs.wisselOver(p, System.currentTimeMillis()) / 60 + 1 + " min"));
            return 0;
        }
        src.sendSuccess(() -> Component.translatable("vadsrijk.klassen.spec.gewisseld",
                Component.translatable(Specs.spec(p, k).naamKey())), false);
        return 1;
    }
}
