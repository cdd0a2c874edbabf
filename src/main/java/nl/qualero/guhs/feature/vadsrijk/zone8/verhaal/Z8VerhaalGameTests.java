/*
 * Checks the zone 8 story with game tests: the static checks read the quest, NPC, scene, guide and
 * book tables against the language file, and the play-throughs drive a mock player through quests
 * with the same calls real play reaches. Those calls are NPC clicks, standing on spots, picking up
 * finds and reports. Every test that makes a player starts with speler() and ends in a finally
 * with klaar(), because both set and clear the static zone gate and the per-player story data.
 * Otherwise a later test in the batch would see that state. doe and meld turn one quest objective
 * into those actions through klik, op and pak, and guh spawns each NPC on a small grid chosen by a
 * running counter.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.NiemandslandBoek;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Ids;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8Baas;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8BazenGameTests;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Toestellen;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8Wapens;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Zone 8, het hele verhaal. */
public class Z8VerhaalGameTests {

    /**
     * Batch name shared by every test here, so they run together in one batch.
     */
    private static final String BATCH = "z8_verhaal";

    /** De acties van de andere slices, die de hele-verhaaltest even uitzet. */
    private static final List<String> ANDEREN = List.of("z8_scene", "z8_baan", "z8_kerker", "z8_raid",
            "z8_rijdier", "z8_spel", "z8_wapen", "z8_huisdier");

    /**
     * Keeps the quests whose id starts with "z8_", in the order the values of Quests.alle() come
     * out. The first test compares the main quests in that order with Z8Ids.HOOFD, so the order
     * matters there.
     */
    private static List<Quest> z8() {
        return Quests.alle().values().stream().filter(q -> q.id().startsWith("z8_")).toList();
    }

    /** Een schone welp, zone 8. */
    private static ServerPlayer speler(GameTestHelper helper) {
        // Each test gets a fresh mock player; the four wipes below clear quest log, story registry
        // and raid data before anything is asserted.
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        Z8VerhaalRegistry.vergeet(p);
        Spelers.data(p).extra.remove("z8raid");
        // ZonePoortConfig.TEST is a static field, so this opening of zone 8 holds for the whole
        // server until klaar sets it back to null.
        ZonePoortConfig.TEST = 8;
        // Voltooiing.ververs runs after the gate changes so the book pages are rebuilt for an open
        // zone 8.
        Voltooiing.ververs();
        return p;
    }

    /**
     * Undoes speler and everything the tests can leave behind: gate, dialogue and quest-motor
     * state, raid, game and boss data. It also puts the level back to 1, since some tests raise
     * it.
     */
    private static void klaar(ServerPlayer p) {
        // Closes the gate before ververs, so the rebuilt book no longer holds zone 8.
        ZonePoortConfig.TEST = null;
        Voltooiing.ververs();
        Z8VerhaalRegistry.vergeet(p);
        Questlog.wisAlles(p);
        Praat.vergeet(p);
        QuestMotor.vergeet(p);
        Spelers.data(p).extra.remove("z8raid");
        Spelers.data(p).extra.remove("z8spelen");
        Spelers.data(p).extra.remove("z8bazen");
        // Level 1 undoes raises such as the level 80 set in volgerWachtOpRidderpaard.
        Spelers.zetLevel(p, 1);
    }

    /** De acties van de anderen eruit; ze komen terug uit de teruggegeven map. */
    private static Map<String, BiConsumer<ServerPlayer, String>> zonderAnderen() {
        // Takes each listed action out of the shared QuestMotor.ACTIES map and keeps what was
        // removed. The caller must putAll the result back in a finally, or those slices stay
        // switched off for later tests.
        Map<String, BiConsumer<ServerPlayer, String>> weg = new HashMap<>();
        for (String naam : ANDEREN) {
            var actie = QuestMotor.ACTIES.remove(naam);
            // Names that had no action are not kept, so restoring never puts a null value into
            // ACTIES.
            if (actie != null) weg.put(naam, actie);
        }
        return weg;
    }

    // ¤ Ingang ¤

    /** Elke stap heeft een wie en een waar, en elk mens staat op een plek in zone 8 of de strook. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkeStapWieEnWaar(GameTestHelper helper) {
        // Every text check below asks the loaded language whether a key exists; nothing is
        // rendered.
        Language t = Language.getInstance();
        List<Quest> z8 = z8();
        // Both halves must hold: exactly 43 zone 8 quests, and the main quests in list order must
        // equal Z8Ids.HOOFD, so a missing, extra or reordered main quest fails.
        helper.assertTrue(z8.size() == 43 && z8.stream().filter(Quest::hoofd).map(Quest::id).toList()
                .equals(Z8Ids.HOOFD), "43 quests, 7 main in order: " + z8.size());

        // de mensen op hun plek, met naam, plektekst en praatregels
        helper.assertTrue(Z8VerhaalPlekken.NPC.size() >= 73, "at least 73 people: " + Z8VerhaalPlekken.NPC.size());
        for (String id : Z8VerhaalPlekken.NPC.keySet()) {
            NpcDef d = Npcs.van(id);
            helper.assertTrue(d != null && d.plek() != null, "NPC " + id + " is registered with a spot");
            // Each NPC needs a name key, a spot text and a talk line with index 3, so at least a
            // fourth line must be present.
            helper.assertTrue(t.has(d.naamKey()) && t.has("vadsrijk.npc.plek.npc." + id)
                    && t.has("vadsrijk.npc.praat." + id + ".3"), "NPC " + id + ": name + where + lines");
            BlockPos b = d.plek();
            // Z8VerhaalPlekken.hier decides from the block coordinates alone whether the spot lies
            // in zone 8 or the strip.
            helper.assertTrue(Z8VerhaalPlekken.hier(b.getX(), b.getY(), b.getZ()),
                    "NPC " + id + " stands in zone 8 or the strip: " + b);
        }
        // wie per speler verborgen kan worden, bestaat en is geen gewone guh
        for (String id : Z8Zicht.ids()) {
            // A hideable id must be a registered NPC whose entity type differs from the plain GUH
            // type.
            helper.assertTrue(Npcs.van(id) != null && Npcs.type(id) != NpcRegistry.GUH.get(),
                    id + " can be hidden per player");
        }

        // elke stap: de wie, de taal, en de waar
        for (Quest q : z8) {
            // Both the giver and the NPC where the quest is handed in must be registered.
            for (String wie : List.of(q.gever(), q.inleveren())) {
                helper.assertTrue(Npcs.van(wie) != null, q.id() + ": who (" + wie + ")");
            }
            // Title, body and the in-progress text under the quest's key prefix.
            helper.assertTrue(t.has(q.titelKey()) && t.has(q.tekstKey()) && t.has(q.sleutel() + ".bezig"),
                    q.id() + ": texts");
            // Advised level must lie in 71 to 80, both ends included.
            helper.assertTrue(q.lv() >= 71 && q.lv() <= 80, q.id() + ": advised level 71-80, is " + q.lv());
            // Each offer line i needs a key ending in ".aanbod.i"; two offer lines need .0 and .1.
            for (int i = 0; i < q.aanbod().size(); i++) {
                helper.assertTrue(t.has(q.sleutel() + ".aanbod." + i), q.id() + " offer " + i);
            }
            // Likewise each closing line needs a ".klaar.i" key.
            for (int i = 0; i < q.klaar().size(); i++) {
                helper.assertTrue(t.has(q.sleutel() + ".klaar." + i), q.id() + " end " + i);
            }
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                helper.assertTrue(t.has(q.doelKey(i)), q.id() + " step " + i + ": what");
                // The objective's spot string must resolve to a position in this level, not only
                // exist as a key.
                helper.assertTrue(QuestPlek.pos(helper.getLevel(), d.plek()) != null,
                        q.id() + " step " + i + ": a target (" + d.plek() + ")");
                helper.assertTrue(t.has(QuestPlek.tekstKey(d.plek())), q.id()
                        + " step " + i + ": where text " + QuestPlek.tekstKey(d.plek()));
                // No zone 8 objective may be of the LEVEL type.
                helper.assertTrue(d.type() != Quest.Doel.Type.LEVEL, q.id() + " never asks a level");

                // een verzameldoel moet een bestaand item zijn
                if (d.type() == Quest.Doel.Type.VERZAMEL) {
                    // Questlog.item gives AIR for an id it cannot resolve, so AIR means the item
                    // is missing.
                    helper.assertTrue(Questlog.item(d.doel()) != Items.AIR, q.id() + ": item " + d.doel());
                }
                // een opvrolijk-doel moet op een jachtgebied staan, niet in een stad
                if (d.type() == Quest.Doel.Type.OPVROLIJK) {
                    // The spot resolved above is non-null here, since the earlier assert would
                    // already have failed.
                    BlockPos b = QuestPlek.pos(helper.getLevel(), d.plek());
                    // Areas are looked up by x and z only; null means the spot is in no named
                    // area.
                    Z8WereldPlekken.Gebied g = Z8WereldPlekken.gebied(b.getX(), b.getZ());
                    helper.assertTrue(g != null && !g.stad(), q.id()
                            + " step " + i + ": hunting ground, not a town: " + b + " " + g);
                }
            }
            // Reward items are checked the same way as collect goals, with AIR meaning unknown.
            for (Quest.Beloning.Ding d : q.beloning().items()) {
                helper.assertTrue(Questlog.item(d.item()) != Items.AIR, q.id() + ": reward " + d.item());
            }
        }

        // scenes en verzamelingen
        for (var s : Z8Verhaal.SCENES.entrySet()) {
            // Checks the line count exactly: the key for line regels()-1 must exist and the key
            // for line regels() must not. With regels() = 5, line .4 must exist and .5 must be
            // absent.
            helper.assertTrue(t.has("vadsrijk.z8verhaal.na.scene." + s.getKey() + ".titel")
                    && t.has("vadsrijk.z8verhaal.na." + "scene." + s.getKey() + "." + (s.getValue().regels() - 1))
                    && !t.has("vadsrijk.z8verhaal.na." + "scene." + s.getKey() + "." + s.getValue().regels()),
                    "scene " + s.getKey() + ": its lines");
        }
        // Every scene id in Z8Ids needs a text version in Z8Verhaal.SCENES.
        for (String id : Z8Ids.SCENES) {
            helper.assertTrue(Z8Verhaal.SCENES.containsKey(id), "a text version of scene " + id);
        }
        // elke vondstsoort hoort bij een bestaande quest
        for (var e : Z8VerhaalPlekken.VONDST.entrySet()) {
            // VONDST_QUEST maps each find kind to a quest id; a null or unknown id fails through
            // Quests.van.
            helper.assertTrue(Quests.van(Z8VerhaalPlekken.VONDST_QUEST.get(e.getKey())) != null,
                    e.getKey() + ": its quest exists");
        }
        // Fixed counts for the secret and place tables: 8 cuddly toys, 3 treasures, 5 lookouts, 5
        // letters, 8 outposts, 5 campfires.
        helper.assertTrue(Z8VerhaalPlekken.KNUFFEL.size() == 8 && Z8VerhaalPlekken.SCHAT.size() == 3
                && Z8VerhaalPlekken.UITKIJK_IDS.size() == 5 && Z8VerhaalPlekken.BRIEF.size() == 5
                && Z8VerhaalPlekken.POSTEN.size() == 8 && Z8VerhaalPlekken.KAMPVUREN.size() == 5,
                "secrets, letters, outposts, campfires");

        // titel en gids
        for (String titel : Z8VerhaalRegistry.TITELS) {
            // A title needs its registered entry plus a name and a hint text.
            helper.assertTrue(Titels.van(titel) != null && t.has("gui.guhs.titels.naam." + titel)
                    && t.has("gui.guhs.titels.hint." + titel), "title " + titel);
        }
        for (String g : Z8Gids.PAGINAS) {
            // Each guide page needs both a title and a body key.
            helper.assertTrue(t.has("vadsrijk.npc.gids." + g + ".titel") && t.has("vadsrijk.npc.gids." + g + ".tekst"),
                    "gids " + g);
        }
        // de laatste twee gidspagina's wachten op hun moment
        helper.assertTrue(!Z8Gids.zichtbaar("z8_burcht", "z8_hq04_finale")
                && Z8Gids.zichtbaar("z8_burcht", "z8_hq05_ronde_tafel")
                && !Z8Gids.zichtbaar("z8_mol", "z8_s05_acht_post"), "the last two pages wait for their moment");
        helper.succeed();
    }

    // ¤ Alles ¤

    /**
     * Alle quests van zone 8 op een rij, zoals een speler ze speelt.
     * De acties van de andere slices staan in de weg, dus die gaan er even uit.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 1200)
    public static void allesZonderAndereSlices(GameTestHelper helper) {
        // Plays all 43 quests as a player would, so every objective must be reachable by the
        // helper actions.
        ServerPlayer p = speler(helper);
        // The other slices' actions are taken out before anything runs; the finally puts them back
        // even when an assert throws.
        Map<String, BiConsumer<ServerPlayer, String>> weg = zonderAnderen();
        try {
            Z8VerhaalRegistry.klaarzetten(p, 60);
            List<Quest> open = new ArrayList<>(z8());
            // x counts spawns so each NPC gets its own grid spot through guh.
            int x = 0;

            // Met ronden: dan mag elke volgorde, en de test legt geen keten vast.
            for (int ronde = 0; ronde < 12 && !open.isEmpty(); ronde++) {
                // Iterates a copy because open.remove(q) runs inside the loop.
                for (Quest q : List.copyOf(open)) {
                    // A quest is skipped this round until all quests in its na() list are done.
                    if (!q.na().stream().allMatch(n -> Questlog.klaar(p, n))) continue;

                    // De mol-quest wordt niet aangeboden: aan de deur kiezen.
                    if (q.id().equals("z8_mol1_bel")) {
                        op(helper, p, Z8VerhaalPlekken.poi("z8_mol_deur"));
                        Z8Keuze.kies(p, 0);
                    } else {
                        helper.assertTrue(Questlog.beschikbaar(p, q), q.id() + " is offered");
                        // Clears any dialogue left from the previous NPC before the offer.
                        Praat.vergeet(p);
                        RijkGuh g = guh(helper, q.gever(), x++);
                        // Up to eight rounds of click, pick option 1 and finish, stopping as soon
                        // as the quest status leaves 0. This gets through offers that need more
                        // than one exchange.
                        for (int i = 0; i < 8 && Questlog.status(p, q.id()) == 0; i++) {
                            QuestMotor.klik(p, g);
                            QuestMotor.kiesVoorTest(p, 1);
                            QuestMotor.afronden(p);
                        }
                        // The spawned giver is removed so NPCs do not pile up in the test area.
                        g.discard();
                    }
                    helper.assertTrue(Questlog.actief(p, q.id()), q.id() + " taken from " + q.gever());

                    // Doel voor doel, en elk daarvan moet tellen.
                    for (int i = 0; i < q.doelen().size(); i++) {
                        Quest.Doel d = q.doelen().get(i);
                        // Goals already done, for example as a side effect of an earlier action,
                        // are not replayed.
                        if (Questlog.doelKlaar(p, q, i)) continue;
                        // Dat laatste praat doet het inleveren, en dat doen we zo.
                        if (d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(q.inleveren())
                                && i == q.doelen().size() - 1) continue;
                        doe(helper, p, q, d, x++);
                        // Each goal is checked right after its action, so a failure names the
                        // exact step and objective type.
                        helper.assertTrue(Questlog.doelKlaar(p, q, i),
                                q.id() + " step " + i + " (" + d.type() + " " + d.doel() + ") counted");
                    }

                    Praat.vergeet(p);
                    // Hand-in NPC spawned on a fresh grid spot.
                    RijkGuh inl = guh(helper, q.inleveren(), x++);
                    QuestMotor.klik(p, inl);
                    // Checked before afronden, so the click alone must complete the quest.
                    helper.assertTrue(Questlog.klaar(p, q.id()), q.id() + " handed in at " + q.inleveren());
                    QuestMotor.afronden(p);
                    // spoel runs after each hand-in, before the next quest is taken.
                    Z8Verhaal.spoel(p);
                    inl.discard();
                    // Each next quest starts with an empty inventory, so items left from this one
                    // cannot meet its collect goals.
                    p.getInventory().clearContent();
                    open.remove(q);
                }
            }
            // Anything left here never had its prerequisites met within twelve rounds.
            helper.assertTrue(open.isEmpty(), "left: " + open.stream().map(Quest::id).toList());

            // De vlaggen die het verhaal onderweg zet.
            for (String v : List.of("z8_hert", "z8_zwaan", "z8_beer", "z8_onthuld", "zone8_klaar",
                    "z8_elf", "z8_mol", "z8_mol_boven")) {
                helper.assertTrue(Questlog.vlag(p, v), "flag " + v);
            }
            for (String titel : Z8VerhaalRegistry.TITELS) {
                helper.assertTrue(Cosmetica.heeftTitel(p, titel), "title " + titel);
            }
        } finally {
            // Restores the slices' actions before klaar, so the shared map is whole even after a
            // failure.
            QuestMotor.ACTIES.putAll(weg);
            // Also drops the economie data this run built up, which klaar does not remove.
            Spelers.data(p).extra.remove("economie");
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * Praatstappen naar dezelfde NPC tellen pas als de stappen ervoor af zijn, en in hun volgorde.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void praatStappenOpVolgorde(GameTestHelper helper) {
        // Talk goals to the same NPC must count in quest order and only after the goals before
        // them are done.
        ServerPlayer p = speler(helper);
        try {
            Z8VerhaalRegistry.klaarzetten(p, 60);

            // Twee praatstappen naar Uilke: nog niets telt voor het kampvuur.
            Quest q = Quests.van("z8_hq01_inschrijving");
            Questlog.neemAan(p, q);
            // Spawn slot 0; each click below uses its own slot so the NPCs do not overlap.
            klik(helper, p, "z8_uilke", 0);
            // Goals 3 and 6 are talks to Uilke; neither may count while goals 0 to 2 are open.
            helper.assertTrue(!Questlog.doelKlaar(p, q, 3) && !Questlog.doelKlaar(p, q, 6),
                    "Uilke does not count before the campfire");

            // De eerste drie doelen af, dan telt alleen het eerste gesprek.
            for (int i = 0; i < 3; i++) {
                Quest.Doel d = q.doelen().get(i);
                // The predicate compares by identity, so only this exact goal object gets one
                // count and no other goal of the same type does.
                Questlog.tel(p, d.type(), y -> y == d, 1);
            }
            klik(helper, p, "z8_uilke", 1);
            // With goals 0 to 2 done, one talk completes goal 3 only, and the quest stays active.
            helper.assertTrue(Questlog.doelKlaar(p, q, 3) && !Questlog.doelKlaar(p, q, 6)
                    && Questlog.actief(p, q.id()), "the first talk only");

            // Nog eens praten telt het tweede gesprek nog niet.
            klik(helper, p, "z8_uilke", 2);
            // A second talk still leaves goal 6 open, since goals 4 and 5 are not done yet.
            helper.assertTrue(!Questlog.doelKlaar(p, q, 6), "not the second one yet");

            // Goals 4 and 5 are counted directly, which leaves goal 6 as the only open step.
            for (int i = 4; i < 6; i++) {
                Quest.Doel d = q.doelen().get(i);
                Questlog.tel(p, d.type(), y -> y == d, 1);
            }
            klik(helper, p, "z8_uilke", 3);
            // This talk completes both the last step and the hand-in at once.
            helper.assertTrue(Questlog.klaar(p, q.id()), "and then the hand-in");

            // Dan de ronde tafel.
            Quest t = Quests.van("z8_hq05_ronde_tafel");
            // naar puts the player straight at the ronde tafel quest.
            Z8VerhaalRegistry.naar(p, t);

            // De leiders in willekeurige volgorde; Brams laatste gesprek wacht.
            klik(helper, p, "z8_odette", 4);
            klik(helper, p, "z8_bram", 5);
            // Goals 0 and 1 count in whatever order the leaders are talked to, but goal 6, also a
            // talk to Bram, must not.
            helper.assertTrue(Questlog.doelKlaar(p, t, 0) && Questlog.doelKlaar(p, t, 1)
                    && !Questlog.doelKlaar(p, t, 6), "the leaders in any order, Bram's last talk waits");

            klik(helper, p, "z8_bram", 6);
            // Talking to Bram again still does not complete goal 6; the quest stays active.
            helper.assertTrue(!Questlog.doelKlaar(p, t, 6) && Questlog.actief(p, t.id()),
                    "Bram again: still not the last talk");
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    // ¤ Brieven ¤

    /**
     * Voor de onthulling staan de stijve ridders er en zijn de brieven met zijn naam niet te vinden;
     * daarna verandert wie er staat en welke brieven er zijn.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geenBrieVoorDeOnthulling(GameTestHelper helper) {
        // Before the reveal the player sees the stiff knights and letters without his name; after
        // the finale both change.
        ServerPlayer p = speler(helper);
        Language t = Language.getInstance();
        try {
            // vooraf: de stijve ridders
            helper.assertTrue(Z8Zicht.ziet(p, "z8_brie") && Z8Zicht.ziet(p, "z8_elf") && !Z8Zicht.ziet(p, "z8_brie_na")
                    && !Z8Zicht.ziet(p, "z8_streng_na") && !Z8Zicht.ziet(p, "z8_elf_na"), "before: the stiff knights");

            // zijn brieven, nog zonder zijn naam
            for (String id : List.of("hobby", "verslag", "bestelling")) {
                // Three pages for each of three letters.
                for (int i = 0; i < 3; i++) {
                    // Before the reveal the chosen key has no ".na." segment and must exist in the
                    // language file.
                    helper.assertTrue(!Z8Verhaal.briefKey(p, id, i).contains(".na.")
                            && t.has(Z8Verhaal.briefKey(p, id, i)), "letter " + id + " without the name");
                }
            }

            // de brieven met zijn naam zijn nog niet te vinden
            Z8Verhaal.brief(p, "duim");
            Z8Verhaal.brief(p, "bluf");
            helper.assertTrue(Questlog.map(p, "z8_brieven").isEmpty(),
                    "the letters with his name cannot be found yet");

            // de onthulling: de helm af, hij rijdt weg, en Nummer Elf leidt het vierde team
            NpcApi.meld(p, "z8", "finale");
            helper.assertTrue(Questlog.vlag(p, "z8_onthuld") && !Z8Zicht.ziet(p, "z8_brie")
                    && !Z8Zicht.ziet(p, "z8_streng") && !Z8Zicht.ziet(p, "z8_brie_na")
                    && Z8Zicht.ziet(p, "z8_elf_na"),
                    "the finale: the helmet is off, he drove away, Nummer Elf leads the fourth team");
            // After the reveal the letter keys switch to their ".na." versions.
            helper.assertTrue(Z8Verhaal.briefKey(p, "hobby", 1).contains(".na."), "the letters in full now");
            Z8Verhaal.brief(p, "duim");
            // Size 1 because the earlier attempts recorded nothing; only duim counts now.
            helper.assertTrue(Questlog.map(p, "z8_brieven").size() == 1, "the flat letter too");

            // met soep voor hem staat hij achter de burcht
            Questlog.neemAan(p, Quests.van("z8_s08_elf"));
            helper.assertTrue(Z8Zicht.ziet(p, "z8_elf") && !Z8Zicht.ziet(p, "z8_elf_na")
                    && Z8Zicht.ziet(p, "z8_knecht_2"), "with soup for him he is behind the burcht");

            // na de raid: bij Uilke, op een kussen
            Spelers.data(p).extra("z8raid").putBoolean("clear", true);
            Z8Haken.langzaam(p);
            // After langzaam the z8_brie_om flag is set and the after-raid versions of both
            // knights are shown.
            helper.assertTrue(Questlog.vlag(p, "z8_brie_om") && Z8Zicht.ziet(p, "z8_brie_na")
                    && Z8Zicht.ziet(p, "z8_streng_na"), "after the raid: at Uilke's, on a cushion");

            // zijn concept op tafel, en drie dagen na de raid het ene woord
            Z8Verhaal.brief(p, "bluf");
            // A raid time of -72000 lies at least 72000 ticks in the past, three in-game days of
            // 24000 ticks. The next talk therefore sees the wait as over.
            Spelers.data(p).extra("z8verhaal").putInt("raidTijd", -72000);
            klik(helper, p, "z8_hinkepoot", 0);
            // Both the draft letter and the one-word letter end up in the letter map.
            helper.assertTrue(Questlog.map(p, "z8_brieven").getBooleanOr("bluf", false)
                    && Questlog.map(p, "z8_brieven").getBooleanOr("goed", false),
                    "his draft on the table, and 3 days later the one word");
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * De mol wordt nooit aangeboden en staat alleen als geheim in het boek.
     * Aan de deur is het een keuze: ja of nee.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void deMolIsVerborgen(GameTestHelper helper) {
        // The mol quest is auto-started, never offered, and its book row is a secret with no spot.
        ServerPlayer p = speler(helper);
        try {
            Z8VerhaalRegistry.klaarzetten(p, 60);
            Quest q = Quests.van("z8_mol1_bel");
            // auto() marks a quest that no NPC offers.
            helper.assertTrue(q.auto(), "never offered");

            // Geen mol-quests op de pagina, alleen een geheime regel zonder plek.
            List<Voltooiing.Categorie> boek = Z8Boek.bouw();
            // Only the single secret row z8_mol may carry the prefix; any other z8_mol id on the
            // page fails.
            helper.assertTrue(boek.stream().flatMap(c -> c.dingen().stream())
                    .noneMatch(d -> d.id().startsWith("z8_mol") && !d.id().equals("z8_mol")),
                    "no mole quests on the page");
            // orElseThrow fails the test if the secret row is absent.
            Voltooiing.Ding rij = boek.stream().flatMap(c -> c.dingen().stream())
                    .filter(d -> d.id().equals("z8_mol")).findFirst().orElseThrow();
            // Before the player has found anything, the row is secret, has no spot and has state
            // NIETS.
            helper.assertTrue(rij.geheim() && rij.plek() == null
                    && rij.staat().apply(p) == Voltooiing.Staat.NIETS,
                    "??? : Onder de streep, without a spot");
            // The door POI exists and the guide has a z8_mol page.
            helper.assertTrue(QuestPlek.POI.get("z8_mol_deur") != null
                    && Z8Gids.PAGINAS.contains("z8_mol"), "its spot is only used by the quest");

            // Aan de deur: een keuze.
            op(helper, p, Z8VerhaalPlekken.poi("z8_mol_deur"));
            helper.assertTrue(Z8Keuze.open(p) && Questlog.status(p, q.id()) == 0, "the string with the sign asks");
            // Option 1 is no: the quest status stays 0.
            Z8Keuze.kies(p, 1);
            helper.assertTrue(Questlog.status(p, q.id()) == 0, "no is no");

            // The door asks again after a no.
            op(helper, p, Z8VerhaalPlekken.poi("z8_mol_deur"));
            // Option 0 is yes: the quest starts and its first goal, the bell, is already done.
            Z8Keuze.kies(p, 0);
            helper.assertTrue(Questlog.actief(p, q.id()) && Questlog.doelKlaar(p, q, 0), "ting");

            // Stepping into the hall sets the z8_mol flag and moves the book row to BEZIG.
            op(helper, p, Z8VerhaalPlekken.poi("z8_mol_zaal"));
            helper.assertTrue(Questlog.vlag(p, "z8_mol") && rij.staat().apply(p) == Voltooiing.Staat.BEZIG,
                    "been inside");
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    // ¤ Het boek ¤

    /**
     * Het boek: de pagina van zone 8 en die van de strook. Alles heeft een naam, niets telt dubbel,
     * en alles is te halen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void boekTotHonderd(GameTestHelper helper) {
        // Checks the zone 8 book page and the strip's page: every entry has a name, nothing counts
        // twice, and everything can be completed.
        ServerPlayer p = speler(helper);
        Language t = Language.getInstance();
        try {
            // Twee pagina's, met een naam en een titel.
            Voltooiing.ZoneBoek z = Voltooiing.zone("zone8");
            // NiemandslandBoek.id(8) names the strip page that belongs with zone 8.
            Voltooiing.ZoneBoek nl1 = Voltooiing.zone(NiemandslandBoek.id(8));
            helper.assertTrue(z != null && nl1 != null && t.has(z.naamKey())
                    && t.has("gui.guhs.titels.naam." + z.titelId()), "the two pages and the title");

            // De categorieen die op de pagina moeten staan.
            List<String> cats = Voltooiing.categorieen(z).stream().map(Voltooiing.Categorie::id).toList();
            // containsAll, so extra categories are allowed but none of these ten may be missing.
            helper.assertTrue(cats.containsAll(List.of("hoofd", "zij", "geheim", "knuffel", "posten",
                    "toernooi", "baas", "uitkijk", "kampvuur", "gebieden")), "categories: " + cats);

            // Alle dingen hebben een naam, en elke hint (als hij er is) ook.
            for (Voltooiing.ZoneBoek b : List.of(z, nl1)) for (Voltooiing.Categorie c : Voltooiing.categorieen(b)) {
                helper.assertTrue(t.has(c.naamKey()) && !c.dingen().isEmpty(), b.id() + "/" + c.id());
                for (Voltooiing.Ding d : c.dingen()) {
                    helper.assertTrue(t.has(d.naamKey()), b.id() + "/" + c.id() + "/" + d.id() + ": name " + d.naamKey());
                    // An empty hint key is allowed; a non-empty one must exist.
                    helper.assertTrue(d.hintKey().isEmpty() || t.has(d.hintKey()), d.id() + ": hint " + d.hintKey());
                }
            }
            // Elke categorie maar een keer.
            helper.assertTrue(new HashSet<>(cats).size() == cats.size(), "every category once: " + cats);
            // Elk ding telt maar een keer.
            List<String> dingen = Voltooiing.categorieen(z).stream()
                    .flatMap(c -> c.dingen().stream()).map(Voltooiing.Ding::id).toList();
            // The same duplicate test over every entry id on the zone page.
            helper.assertTrue(new HashSet<>(dingen).size() == dingen.size(),
                    "every thing counts once: " + dingen);

            // Een nieuwe speler heeft niets.
            helper.assertTrue(Voltooiing.tel(p, z).klaar() == 0,
                    "a new player has nothing: " + Voltooiing.tel(p, z).klaar());

            // Alle quests af.
            for (Quest q : z8()) klaarQuest(p, q.id());
            // Knuffels, schatten en brieven gevonden.
            Z8VerhaalPlekken.KNUFFEL.keySet().forEach(k -> Questlog.map(p, "z8_knuffels").putBoolean(k, true));
            Z8VerhaalPlekken.SCHAT.keySet().forEach(k -> Questlog.map(p, "z8_schatten").putBoolean(k, true));
            for (String b : List.of("hobby", "verslag", "bestelling", "duim", "bluf", "goed"))
                Questlog.map(p, "z8_brieven").putBoolean(b, true);
            // De posten en de plekken in de strook bezocht.
            Z8VerhaalPlekken.POSTEN.keySet().forEach(k -> op(helper, p, Z8WereldPlekken.plek(k)));
            op(helper, p, Z8WereldPlekken.plek("z8_nl_tapijtrust"));
            op(helper, p, Z8WereldPlekken.plek("z8_nl_schildknaap"));
            // Elk spel een keer gewonnen: een ster per spel.
            Vec3 was = p.position();
            for (String spel : List.of("steek", "taart", "boog", "zeepkist", "pension")) {
                SpelSoort s = Z8SpelKern.soort(spel);
                // Starts a one-player match of each game; a game name that is unknown gives no
                // match and fails the assert.
                Potje w = s == null ? null : Z8SpelKern.nieuw(s, helper.getLevel(), List.of(p), false);
                helper.assertTrue(w != null, "a match of " + spel);
                // Wins the match at the game's first bound, which should give exactly one star.
                w.winVoorTest(s.grenzen()[0]);
                // The match must be over and the star count for that game exactly 1.
                helper.assertTrue(!Z8SpelKern.bezig(p) && Lintjes.ster(p, spel) == 1,
                        spel + ": over, one star: " + Lintjes.ster(p, spel));
                p.setPos(was.x, was.y, was.z);
                Praat.vergeet(p);
            }
            // een wapen gemaakt
            NpcApi.meld(p, "z8spel", "wapen:gemaakt");
            Questlog.zetVlag(p, "z8_brie_om", true);
            // Lookout entries count as found through the player's seen set.
            Z8VerhaalPlekken.UITKIJK_IDS.forEach(u -> Spelers.data(p).gezien.add("vr_w_uitkijk_" + u));
            for (Voltooiing.ZoneBoek b : List.of(z, nl1)) {
                List<String> mis = new ArrayList<>();
                for (Voltooiing.Categorie c : Voltooiing.categorieen(b)) for (Voltooiing.Ding d : c.dingen()) {
                    // kampvuren, gebieden en nl_-dingen worden hier niet nagelopen
                    boolean elders = c.id().equals("kampvuur") || c.id().equals("gebieden")
                            || d.id().startsWith("nl_");
                    // Entries that are later, loose or checked elsewhere are skipped; every other
                    // entry must be KLAAR, and failures are collected so one assert lists them
                    // all.
                    if (!c.later() && !d.los() && !elders && d.staat().apply(p) != Voltooiing.Staat.KLAAR) {
                        mis.add(c.id() + "/" + d.id());
                    }
                }
                helper.assertTrue(mis.isEmpty(), b.id() + " cannot be done: " + mis);
            }
            // De dingen van de strook staan op pagina 8, niet op die van de zone.
            helper.assertTrue(Voltooiing.categorieen(nl1).stream().flatMap(c -> c.dingen().stream()).map(Voltooiing.Ding::id).toList()
                    .containsAll(List.of("z8_nl_schild1", "z8_nl_schild2", "z8_nl_tapijt",
                            "z8_nl_tapijtrust", "z8_nl_schildknaap")), "the strip's things on page 8");
            // And no z8_nl_ entry may appear on the zone page.
            helper.assertTrue(Voltooiing.categorieen(z).stream().flatMap(c -> c.dingen().stream())
                    .noneMatch(d -> d.id().startsWith("z8_nl_")), "and not on the zone's page");

            // Zone 8 dicht: op geen enkele pagina.
            ZonePoortConfig.TEST = 7;
            Voltooiing.ververs();
            // Then the page for NiemandslandBoek.id(6) must carry none of the strip's zone 8
            // entries.
            helper.assertTrue(Voltooiing.categorieen(Voltooiing.zone(NiemandslandBoek.id(6))).stream()
                    .flatMap(c -> c.dingen().stream()).noneMatch(d -> d.id().startsWith("z8_nl_")),
                    "zone 8 closed: on nobody's page");
        } finally {
            // The lookout ids added to the seen set are removed here, since klaar does not touch
            // it.
            for (String u : Z8VerhaalPlekken.UITKIJK_IDS) Spelers.data(p).gezien.remove("vr_w_uitkijk_" + u);
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * De toernooiquest (hq03) wacht op de rijdierquest; zolang die niet af is, wijst de volger daarheen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void volgerWachtOpRidderpaard(GameTestHelper helper) {
        // While the mount quest is open, the tracker for hq03 points at the mount quest instead.
        ServerPlayer p = speler(helper);
        try {
            Quest hq03 = Quests.van("z8_hq03_toernooi");
            Quest paard = Quests.van("z8_rq_ridderpaard");
            helper.assertTrue(hq03 != null && paard != null && hq03.na().contains(paard.id()),
                    "step 3 waits for the mount quest");

            // Alles wat hq03 vraagt af, behalve het paard.
            for (String na : hq03.na()) if (!na.equals(paard.id())) Z8VerhaalRegistry.voltooi(p, Quests.van(na));
            // Level 80 is at the top of the advised range, so the level cannot be what keeps hq03
            // from being offered.
            Spelers.zetLevel(p, 80);

            helper.assertTrue(!Questlog.beschikbaar(p, hq03), "not on offer yet");
            // De volger wijst naar de rijdierquest, en na het aannemen naar zijn open doel.
            QuestStap s = QuestStap.van(p, hq03);
            helper.assertTrue(s != null && s.quest().equals(paard.id()),
                    "not taken: the mount quest, got " + (s == null ? null : s.quest()));
            Questlog.neemAan(p, paard);
            s = QuestStap.van(p, hq03);
            // Once taken, the step's text must be one of the mount quest's objective keys; the
            // pattern variable t holds the translatable contents.
            helper.assertTrue(s != null && s.quest().equals(paard.id())
                    && s.wat().getContents() instanceof TranslatableContents t
                    && t.getKey().startsWith("vadsrijk.npc.q.z8_rq_ridderpaard.doel."),
                    "taken: its open objective, got " + (s == null ? null : s.wat().getString()));
            // With the mount quest done, the tracker moves on to hq03 itself.
            Z8VerhaalRegistry.voltooi(p, paard);
            s = QuestStap.van(p, hq03);
            helper.assertTrue(s != null && s.quest().equals("z8_hq03_toernooi"),
                    "done: on to Trompetje, got " + (s == null ? null : s.quest()));
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    /** Het eerste doel van de premiere wijst naar de lessenaar van de zwaanpuzzel. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void premiereWijstNaarLessenaar(GameTestHelper helper) {
        // Static check, no player: the first objective of the premiere is the swan puzzle.
        Quest q = Quests.van("z8_zn3_premiere");
        helper.assertTrue(q != null && q.doelen().get(0).doel().equals("z8:puzzel_zwaan"),
                "objective 0 is the swan ring");
        // The objective's spot string, expected as "poi:" plus the lectern's spot id.
        String plek = q.doelen().get(0).plek();
        // het doel wijst naar de plek van de lessenaar
        Toestellen.Toestel lessenaar = Toestellen.ALLE.get("puzzel_zwaan");
        // Ties the quest spot to the device table: the lectern's plek must match the objective's
        // spot.
        helper.assertTrue(lessenaar != null && plek.equals("poi:" + lessenaar.plek()),
                "points at the lectern: " + plek);
        // en die poi is ook de plek van de lessenaar in de wereld
        BlockPos b = Z8VerhaalPlekken.poi(lessenaar.plek());
        helper.assertTrue(b != null && b.equals(Z8WereldPlekken.plek("z8_puzzel_zwaan")),
                "the poi is the lectern's spot: " + b);
        helper.succeed();
    }

    /** Voor elke orde wijst de tracker naar het vaandel in de zaal. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void vaandelsInDeZaal(GameTestHelper helper) {
        // For each order, the tracker points at that order's hall banner.
        ServerPlayer p = speler(helper);
        try {
            Quest q = Quests.van("z8_s06_vaandel");
            // The quest's own spot is the hall of Het Gewei.
            helper.assertTrue(q != null
                    && q.doelen().get(0).plek().equals("poi:z8_vaandel_hert_3"),
                    "the quest's spot is the hall of Het Gewei");
            Questlog.neemAan(p, q);
            // One pass per order in Z8Wapens.ORDES.
            for (String o : Z8Wapens.ORDES) {
                // Each hall banner spot follows the pattern z8_vaandel_<order>_3.
                var hal = Z8WereldPlekken.plek("z8_vaandel_" + o + "_3");
                // Stands the player near the block centre, two blocks below the banner.
                p.setPos(hal.getX() + 0.5, hal.getY() - 2, hal.getZ() + 0.5);
                QuestStap s = QuestStap.van(p, q);
                // The tracker must point at this order's banner, not at the quest's fixed spot.
                helper.assertTrue(s != null && hal.equals(s.doel()),
                        o + ": the tracker points at the hall banner, got "
                        + (s == null ? null : s.doel()));
            }
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    // --- inloggen ---

    /** Na uit- en inloggen midden in het verhaal ziet de speler alles hetzelfde. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void uitloggenZelfdeBeeld(GameTestHelper helper) {
        // Simulates logging out and in mid-story: take a snapshot, wipe the data and caches, put
        // the saved data back and compare.
        ServerPlayer p = speler(helper);
        try {
            // Midden in het verhaal.
            Z8VerhaalRegistry.naar(p, Quests.van("z8_hq03_toernooi"));
            NpcApi.meld(p, "z8", "finale");
            NpcApi.meld(p, "z8spel", "steek:ster3");
            Z8Haken.eenmalig(p, "modder_1");
            Z8Posten.vandaag(p, "bel");
            op(helper, p, Z8WereldPlekken.plek("z8_post_tol"));

            // Records which hideable NPCs are visible before the wipe.
            Map<String, Boolean> voor = new HashMap<>();
            Z8Zicht.ids().forEach(i -> voor.put(i, Z8Zicht.ziet(p, i)));
            // Book count before the wipe.
            int boek = Voltooiing.tel(p, Voltooiing.zone("zone8")).klaar();
            // Copies, so the wipe below cannot change the saved data.
            var npc = Questlog.data(p).copy();
            var eigen = Spelers.data(p).extra("z8verhaal").copy();

            // Weg. En terug.
            Questlog.wisAlles(p);
            Spelers.data(p).extra.remove("z8verhaal");
            Z8Haken.vergeetBij(p);
            Z8Verhaal.vergeet(p);
            Z8Keuze.vergeet(p);
            // Puts the saved quest log back under the key npc and the story data under z8verhaal.
            Spelers.data(p).extra.put("npc", npc);
            Spelers.data(p).extra.put("z8verhaal", eigen);

            // Each hideable NPC must look the same as before.
            voor.forEach((i, v) -> helper.assertTrue(Z8Zicht.ziet(p, i) == v,
                    i + " the same after logging in"));
            // boek > 0 keeps the comparison from passing as 0 == 0.
            helper.assertTrue(boek > 0 && Voltooiing.tel(p, Voltooiing.zone("zone8")).klaar() == boek,
                    "the book the same: " + boek);
            // The daily bell stays used and the one-off hook stays used.
            helper.assertTrue(!Z8Posten.vandaag(p, "bel") && Z8Haken.gehad(p, "modder_1"),
                    "the little things remembered");
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    // --- De kleinigheden ---

    /** De eenvoudigste dingen: die moeten altijd werken. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void kleinigheden(GameTestHelper helper) {
        // Small daily and one-off actions at the outposts, each checked for its limit.
        ServerPlayer p = speler(helper);
        try {
            // Empty inventory so the item counts below start at zero.
            p.getInventory().clearContent();

            // de bel: een hapje per dag
            Z8Posten.bel(p);
            // Second bell on the same day must give nothing.
            Z8Posten.bel(p);
            helper.assertTrue(tel(p, "hapje") == 1, "one snack a day");

            // de tol: tien kaartjes zijn een rol, en niet twee keer binnen een minuut
            for (int i = 0; i < 10; i++) {
                // Removing the "tol" entry lifts the one-minute block, so all ten calls count.
                Spelers.data(p).extra("z8verhaal").remove("tol");
                Z8Posten.tol(p);
            }
            // Eleventh call without clearing is blocked, so only one roll results and the ticket
            // count stays at 10.
            Z8Posten.tol(p);
            helper.assertTrue(tel(p, "bonnenrol") == 1 && Spelers.data(p).extra("z8verhaal").getIntOr("bon", 0) == 10,
                    "ten tickets = one roll, not twice in a minute");

            // het brood: een trekking per dag
            Z8Posten.brood(p);
            Z8Posten.brood(p);
            // Exactly one of the three possible items from one day's pull.
            helper.assertTrue(tel(p, "broodmes") + tel(p, "boterham") + tel(p, "broodding") == 1, "one pull a day");

            // de wenslantaarn brandt een dag; een fout rijm bij de thee vraagt opnieuw
            Z8Posten.lantaarn(p);
            // Option 0 lights the lantern, which stores a day entry.
            Z8Keuze.kies(p, 0);
            helper.assertTrue(Spelers.data(p).extra("z8verhaal").contains("dag_lantaarn"),
                    "the wish lantern burns a day");
            Z8Posten.thee(p, false);
            // Option 1 is the wrong rhyme and keeps the choice open.
            Z8Keuze.kies(p, 1);
            helper.assertTrue(Z8Keuze.open(p), "a wrong rhyme asks again");
            // Option 0 is the right rhyme and closes it.
            Z8Keuze.kies(p, 0);
            helper.assertTrue(!Z8Keuze.open(p), "tea");

            // naaien: niet zonder bast en vlas
            Questlog.neemAan(p, Quests.van("z8_hq02e_zadelriem"));
            // Sewing needs the zadelriem quest and its materials; without materials nothing is
            // made.
            Z8Posten.naai(p);
            helper.assertTrue(tel(p, "zadelriem") == 0, "not without bark and flax");
            // Three bark and two flax are given, and all of it must be used up.
            Questlog.geef(p, new ItemStack(Z8VerhaalRegistry.item("taaie_bast"), 3));
            Questlog.geef(p, new ItemStack(Z8VerhaalRegistry.item("vlas"), 2));
            Z8Posten.naai(p);
            helper.assertTrue(tel(p, "zadelriem") == 1 && tel(p, "taaie_bast") == 0 && tel(p, "vlas") == 0, "sewn");

            // de kaart: wie er is geweest reist mee
            helper.assertTrue(Z8Reizen.slot(p) != null, "no travel yet");
            op(helper, p, Z8WereldPlekken.DRIESPRONG);
            // Visiting the crossroads sets the flag, frees the slot and adds the knight realm to
            // the captain's travel targets.
            helper.assertTrue(Questlog.vlag(p, "z8_driesprong") && Z8Reizen.slot(p) == null
                    && QuestMotor.reisDoelen(p, "kapitein").contains("ridderrijk"), "been there: travel");

            // de stille boom: tien seconden stilstaan, in een keer
            Questlog.neemAan(p, Quests.van("z8_hq02a_hert"));
            BlockPos b = Z8VerhaalPlekken.poi("z8_stilleboom");
            Vec3 was = p.position();
            p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
            // Fifteen story ticks at the tree, then talking breaks the run.
            for (int i = 0; i < 15; i++) Z8Haken.verhaal(p, helper.getLevel());
            Z8Haken.gepraat(p);    // praten breekt de reeks
            // Fifteen more ticks are still not enough, so the first fifteen did not carry over
            // past the talk.
            for (int i = 0; i < 15; i++) Z8Haken.verhaal(p, helper.getLevel());
            boolean nog = Z8Haken.wil(p, "z8:stille_boom");
            // Six more make 21 ticks in a row, which must finish the goal.
            for (int i = 0; i < 6; i++) Z8Haken.verhaal(p, helper.getLevel());
            p.setPos(was.x, was.y, was.z);
            helper.assertTrue(nog && !Z8Haken.wil(p, "z8:stille_boom"), "ten seconds, in one go");
        } finally {
            p.getInventory().clearContent();
            klaar(p);
        }
        helper.succeed();
    }

    // ¤ Hulpjes ¤

    private static int tel(ServerPlayer p, String item) {
        // Sums the stack counts of the named item over every inventory slot.
        int n = 0;
        for (int s = 0; s < p.getInventory().getContainerSize(); s++) {
            ItemStack st = p.getInventory().getItem(s);
            n += st.is(Z8VerhaalRegistry.item(item)) ? st.getCount() : 0;
        }
        return n;
    }

    /**
     * Marks a quest as status 2 by writing the log directly; no objective or hand-in code runs.
     */
    private static void klaarQuest(ServerPlayer p, String id) {
        // Zet de quest met status 2 in een kopie van de lijst, en die kopie terug in het log.
        CompoundTag qs = Questlog.data(p).getCompoundOrEmpty("q").copy();
        CompoundTag t = new CompoundTag();
        t.putInt("s", 2);
        qs.put(id, t);
        Questlog.data(p).put("q", qs);
    }

    /** Een doel precies zo afvinken als de welp dat zou doen. */
    private static void doe(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
        // Turns one objective into the action a player would take, chosen by its type.
        switch (d.type()) {
            case PRAAT -> klik(helper, p, d.doel(), x);
            case GEBIED -> {
                // A "poi:" spot is visited after its four-character prefix is cut; any other
                // target fires the area-entered hooks with the target as area id.
                if (d.doel().startsWith("poi:")) op(helper, p, Z8VerhaalPlekken.poi(d.doel().substring(4)));
                else Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, d.doel()));
            }
            case MELD -> meld(helper, p, d, x);
            case GEHEIM -> {
                // een geheim rapen we op op zijn plekken in de wereld
                String soort = d.doel().substring(7);
                // The letter kind uses the letter spots; every other kind uses its own find table.
                pak(helper, p, d.doel(), soort.equals("z8_brieven")
                        ? Z8VerhaalPlekken.BRIEF : Z8VerhaalPlekken.VONDST.get(soort));
            }
            case VERZAMEL -> {
                // Oat goals are picked up in the world at the z8_haver spots, not handed over.
                if (d.doel().endsWith("_haver")) {
                    pak(helper, p, d.doel(), Z8VerhaalPlekken.VONDST.get("z8_haver"));
                } else {
                    // Other collect goals get exactly n of the item.
                    Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
                }
            }
            // de rest telt rechtstreeks in het log
            default -> Questlog.tel(p, d.type(), y -> y == d, d.n());
        }
    }

    private static void meld(GameTestHelper helper, ServerPlayer p, Quest.Doel d, int x) {
        // Takes the text after the first colon; with no colon, indexOf gives -1 and the whole
        // string is kept. For "z8spel:ster" that is "ster".
        String m = d.doel().substring(d.doel().indexOf(':') + 1);
        // Game reports are sent n times to the z8spel channel.
        if (d.doel().startsWith("z8spel:")) {
            for (int i = 0; i < d.n(); i++) NpcApi.meld(p, "z8spel", m);
            return;
        }
        switch (m) {
            // Hugs the first n bears in Z8Haken.BEREN order.
            case "omhelzing" -> Z8Haken.BEREN.stream().limit(d.n()).forEach(b -> klik(helper, p, b, x));
            case "knabbeltest" -> Z8Haken.KNABBELRIDDERS.forEach(k -> klik(helper, p, k, x));
            // Three talks to z8_dapper calm the horse.
            case "paard_gerust" -> {for (int i = 0; i < 3; i++) klik(helper, p, "z8_dapper", x);}
            case "finale", "puzzel_das" -> {
                // The spot after its "poi:" prefix is the NPC id to talk to; losOp settles any
                // open choice.
                klik(helper, p, d.plek().substring(4), x);
                Z8Keuze.losOp(p);
                Z8Verhaal.spoel(p);
            }
            // Two talks to the first servant, then visits to the second and third bowl spots.
            case "voer_knecht" -> {
                klik(helper, p, "z8_knecht_1", x);
                klik(helper, p, "z8_knecht_1", x);
                op(helper, p, Z8VerhaalPlekken.poi("z8_kom_2"));
                op(helper, p, Z8VerhaalPlekken.poi("z8_kom_3"));
            }
            case "modder", "katrol" -> {
                // Visits the three numbered spots, for example z8_modder_1 to z8_modder_3.
                for (int i = 1; i <= 3; i++) op(helper, p, Z8VerhaalPlekken.poi("z8_" + m + "_" + i));
            }
            case "mol_stamp" -> {
                // op alle drie plekken twee keer springen
                for (int i = 1; i <= 3; i++) {
                    BlockPos b = Z8VerhaalPlekken.poi("z8_mol_stamp_" + i);
                    p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                    // Two jumps on each of the three stamp spots.
                    Z8Haken.gesprongen(p); Z8Haken.gesprongen(p);
                }
            }
            case "zwaan_groet" -> {
                op(helper, p, Z8VerhaalPlekken.poi("z8_steiger"));
                // zonder buigen telt de groet niet
                helper.assertTrue(Z8Haken.wil(p, "z8:zwaan_groet"), "not without bowing");
                // Sneaking on the second visit is the bow that counts.
                p.setShiftKeyDown(true);
                op(helper, p, Z8VerhaalPlekken.poi("z8_steiger"));
                p.setShiftKeyDown(false);
            }
            case "reus", "draak" -> {
                // erheen lopen is niet genoeg: de baas moet verslagen worden
                op(helper, p, Z8VerhaalPlekken.poi(d.plek().substring(4)));
                // Walking up must leave the goal open.
                helper.assertTrue(Z8Haken.wil(p, d.doel()), m + ": not by walking up to him");
                // Spawns the boss at the player, the giant at level 78 and the dragon at 77, with
                // the player as fighter.
                Z8Baas b = m.equals("reus")
                        ? Z8BazenGameTests.zet(helper.getLevel(),
                                Z8BazenRegistry.REUS.get(), p.position(), 78, p)
                        : Z8BazenGameTests.zet(helper.getLevel(),
                                Z8BazenRegistry.DRAAK.get(), p.position(), 77, p);
                // Records 100 damage from the player so the defeat is credited to them.
                b.bijdragen().schade(p.getUUID(), 100);
                b.verslagen(p);
                b.discard();
            }
            case "stille_boom" -> {
                // lang genoeg stil staan bij de boom
                BlockPos b = Z8VerhaalPlekken.poi("z8_stilleboom");
                p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                // 22 ticks in a row, one more than the 21 that kleinigheden shows to be enough.
                for (int i = 0; i < 22; i++) Z8Haken.verhaal(p, helper.getLevel());
            }
            default -> {
                // Other reports are handled by standing on the objective's spot and settling any
                // choice.
                op(helper, p, Z8VerhaalPlekken.poi(d.plek().substring(4)));
                Z8Keuze.losOp(p);
            }
        }
    }

    /** Met een NPC praten: klikken en afronden, zoals een speler. */
    private static void klik(GameTestHelper helper, ServerPlayer p, String npc, int x) {
        // Clears dialogue first so a fresh talk starts, then click, finish and flush, and removes
        // the NPC.
        Praat.vergeet(p);
        RijkGuh g = guh(helper, npc, x);
        QuestMotor.klik(p, g);
        QuestMotor.afronden(p);
        Z8Verhaal.spoel(p);
        g.discard();
    }

    /** Elke plek langs en daar oprapen; lukt dat niet, dan er gewoon op staan. */
    private static void pak(GameTestHelper helper, ServerPlayer p, String doel, Map<String, BlockPos> plekken) {
        // Visits each spot of the table and tries to pick up there; if the pickup fails, standing
        // on the spot is used instead.
        var was = p.position();
        for (var e : plekken.entrySet()) {
            // Puts the player at the bottom centre of the block.
            p.setPos(Vec3.atBottomCenterOf(e.getValue()));
            // Clears the scene state at each spot, so a scene from the previous spot cannot carry
            // over.
            RijkScenes.vergeet(p);
            if (!Vondsten.pak(p, doel, e.getKey())) {
                op(helper, p, e.getValue());
            }
            Z8Verhaal.spoel(p);
            Praat.vergeet(p);
        }
        // The player ends where they started.
        p.setPos(was.x, was.y, was.z);
    }

    private static void op(GameTestHelper helper, ServerPlayer p, BlockPos b) {
        // Stands the player on a block once for one hook step and one post tick, then moves them
        // back.
        var was = p.position();
        Praat.vergeet(p);
        // Clears the hook state before each visit.
        Z8Haken.vergeetBij(p);
        // Centres on the block in x and z at the block's own height.
        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        Z8Haken.stap(p, helper.getLevel());
        Z8Posten.tik(p, helper.getLevel());
        Z8Verhaal.spoel(p);
        // Restoring the position keeps each visit from moving later actions.
        p.setPos(was.x, was.y, was.z);
    }

    private static RijkGuh guh(GameTestHelper helper, String id, int x) {
        // Spawns on a 3x3 grid at x offset 1 + x%3 and z offset 1 + x/3%3, so slot 4 lands at
        // (2,1,2) and slot 9 wraps back to (1,1,1).
        RijkGuh g = (RijkGuh) helper.spawn(Npcs.type(id), new BlockPos(1 + x % 3, 1, 1 + x / 3 % 3));
        // Configures the spawned entity from the NPC's definition.
        g.stelIn(Npcs.van(id));
        return g;
    }
}
