/*
 * GameTests for the Sherlock storyline, all in one batch. One test checks that every language key
 * the cases read exists and that every icon names a real item; missing keys are gathered in one
 * list so a single failure reports them all. Two tests drive a bare Voortgang by setting its
 * public fields directly, one to check the chapter gating and one to round-trip it through save
 * and load. Two tests play the cases with a mock player and clear that player's data in a finally
 * block. The last test builds on the Erfenis level when that level exists.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.feature.erfenis.Plot;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor de Sherlock-zaken: teksten, volgorde, opslaan, spelen en de
 * Rechtbank.
 */
public class SherlockGameTests {

    private static final String BATCH = "sherlock";

    /** Of de taal deze sleutel kent. */
    private static boolean has(String key) {
        // Asks the loaded Language singleton at test time, so the result depends on which language
        // data the server has loaded.
        return Language.getInstance().has(key);
    }

    /**
     * Zakenboek, polaroids en al het tekstwerk onder het verhaal. Eist elke
     * sleutel waaruit het spel leest, en dat elk icoon een echt item is.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void sherlockZakenKloppen(GameTestHelper helper) {
        // Keys are collected rather than asserted one by one, so the one assertion at the end
        // lists every missing text in a single run.
        List<String> mis = new ArrayList<>();

        // Exactly eleven chapters are expected; CompoundCheck also expects eleven entries in the
        // Speurboekje.
        helper.assertTrue(Zaken.ALLE.size() == 11, "eleven chapters");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < Zaken.ALLE.size(); i++) {
            Zaak z = Zaken.ALLE.get(i);
            // The number must match the position, so index 0 needs nr 1. Set.add returns false for
            // a repeated id, so a duplicate id fails here.
            helper.assertTrue(z.nr() == i + 1 && ids.add(z.id()),
                    z.id() + ": numbered in order, unique");
            // De overzichtsregels van elke zaak.
            for (String k : List.of("titel", "kort", "wacht")) need(mis, "sherlock.zaak." + z.id() + "." + k);
            // De finale wordt verder niet gecontroleerd.
            if (!z.finale()) {
                // De dialogen van elke gewone zaak.
                for (String g : List.of("intro", "oplossing")) {
                    // One key is required per entry of the speakers list, numbered from 0. Three
                    // speakers for "intro" need the keys intro.0, intro.1 and intro.2.
                    List<String> sprekers = Regels.sprekers("zaak." + z.id() + "." + g);
                    helper.assertTrue(!sprekers.isEmpty(), z.id() + ": dialogue " + g);
                    for (int n = 0; n < sprekers.size(); n++) {
                        need(mis, "sherlock.zaak." + z.id() + "." + g + "." + n);
                        // Een spreker zonder eigen kind heeft een eigen naam nodig.
                        String wie = sprekers.get(n).replace("!", "");
                        // A sherlock.wie key is required only when Sherlock.kindVan returns null
                        // for that speaker.
                        if (!wie.isEmpty() && Sherlock.kindVan(wie) == null) need(mis, "sherlock.wie." + wie);
                    }
                }
                // De kaarten.
                Set<String> kaarten = new HashSet<>();
                // Card ids must be unique within a case, and each card needs both a title key and
                // a .tekst key.
                for (Zaak.Kaart k : z.kaarten()) {
                    helper.assertTrue(kaarten.add(k.id()), z.id() + ": unique card " + k.id());
                    need(mis, "sherlock.zaak." + z.id() + ".kaart." + k.id());
                    need(mis, "sherlock.zaak." + z.id() + ".kaart." + k.id() + ".tekst");
                    // The icon string is parsed as an Identifier and looked up in the item
                    // registry. An unknown id resolves to AIR, which fails the assertion.
                    helper.assertTrue(BuiltInRegistries.ITEM.getValue(Identifier.parse(k.icoon())) != Items.AIR,
                            z.id() + ": icon " + k.icoon());
                    // A card either comes from a witness, who must exist in this case, or lies on
                    // the plot itself.
                    if (k.getuige() != null) {
                        helper.assertTrue(z.getuige(k.getuige()) != null,
                                z.id() + ": the witness of " + k.id() + " stands in the village");
                    } else {
                        // Plot cards must have x and z in the range 0 to 103 inclusive.
                        helper.assertTrue(k.x() >= 0 && k.x() < 104
                                && k.z() >= 0 && k.z() < 104,
                                z.id() + ": " + k.id() + " lies on the plot");
                    }
                }
                // De getuigen en hun gesprekjes.
                for (Zaak.Getuige g : z.getuigen()) {
                    // Collect cases ask three questions per witness. Other cases also need a
                    // "toon" answer.
                    for (String vraag : z.verzamelZaak() ? List.of("hallo", "gezien", "waar")
                            : List.of("hallo", "gezien", "waar", "toon"))
                        need(mis, "sherlock.zaak." + z.id() + ".getuige." + g.id() + "." + vraag);
                    need(mis, "sherlock.wie." + g.id());
                    // Every witness must be named by at least one card, otherwise talking to them
                    // would yield nothing.
                    helper.assertTrue(z.kaarten().stream().anyMatch(k -> g.id().equals(k.getuige())),
                            z.id() + ": witness " + g.id() + " gives a card");
                }
                // Balans: precies een vals spoor, minstens drie kloppende, en op een
                // onschuldige.
                if (z.verzamelZaak()) {
                    // A collect case has no suspects, and every one of its cards must come from a
                    // witness.
                    helper.assertTrue(z.verdachten().isEmpty()
                             && z.kaarten().stream().allMatch(k -> k.getuige() != null),
                            "chapter 10 only collects testimonies");
                } else {
                    // Counts the cards with goed false (herrings) and with goed true. Four cards
                    // with one false give 1 and 3, which passes; five cards with two false give 2
                    // herrings, which fails.
                    long haringen = z.kaarten().stream().filter(k -> !k.goed()).count();
                    long goed = z.kaarten().stream().filter(Zaak.Kaart::goed).count();
                    helper.assertTrue(haringen == 1 && goed >= 3,
                            z.id() + ": one red herring and at least three matching cards");
                    helper.assertTrue(z.verdachten().contains(z.dader()),
                            z.id() + ": the culprit is a suspect");
                    helper.assertTrue(z.glasKaarten().size() >= 3,
                            z.id() + ": clues to find with the glass");
                    // Every card with goed false must point at a suspect who is not the culprit.
                    for (Zaak.Kaart k : z.kaarten()) if (!k.goed())
                        helper.assertTrue(z.verdachten().contains(k.wijstNaar())
                                 && !k.wijstNaar().equals(z.dader()),
                                z.id() + ": the herring points at an innocent suspect");
                    // Elke verdachte een polaroid, en de bordzin voor wie fout ligt.
                    for (String v : z.verdachten()) {
                        // Each suspect needs a name key and a polaroid entry in WIE. Each innocent
                        // suspect also needs the board line shown when they are wrongly accused.
                        need(mis, "sherlock.wie." + v);
                        helper.assertTrue(Zaken.WIE.containsKey(v), z.id() + ": a polaroid for " + v);
                        if (!v.equals(z.dader())) need(mis, "sherlock.zaak." + z.id() + ".fout." + v);
                    }
                }
            }
        }
        // Elk polaroid-icoon is een echt item.
        for (String icoon : Zaken.WIE.values())
            helper.assertTrue(BuiltInRegistries.ITEM.getValue(Identifier.parse(icoon)) != Items.AIR,
                    "polaroid icon " + icoon);
        // De welkomst- en proloogdialoog.
        for (String g : List.of("welkom", "proloog")) {
            // The keys counted come from the speakers list. The non-empty check runs after the
            // loop, so an empty dialogue adds no keys but still fails.
            for (int n = 0; n < Regels.sprekers(g).size(); n++) need(mis, "sherlock." + g + "." + n);
            helper.assertTrue(!Regels.sprekers(g).isEmpty(), "dialogue " + g);
        }
        // Beloningen: een beschrijving voor elke deco-id, en voor wat losse dingetjes.
        for (Zaak z : Zaken.ALLE) for (String b : z.beloningen()) {
            // Deco rewards use the sherlock.deco prefix and other rewards use sherlock.beloning.
            // detective_pet is skipped here because it is checked as an item further down.
            if (Zaken.DECO.contains(b)) need(mis, "sherlock.deco." + b);
            else if (!b.equals("detective_pet")) need(mis, "sherlock.beloning." + b);
        }
        // Bewijsstukken en de teksten van de Rechtbank.
        for (String b : Zaken.BEWIJS) {
            // Each piece of evidence needs its description and the text shown when it is offered
            // wrongly.
            need(mis, "sherlock.bewijs." + b);
            need(mis, "sherlock.rechtbank.fout." + b);
        }
        // One claim and one hint for each of the rounds 1 to 3.
        for (int r = 1; r <= 3; r++) {
            need(mis, "sherlock.rechtbank.bewering." + r);
            need(mis, "sherlock.rechtbank.hint." + r);
        }
        // Six lines, keyed 0 through 5.
        for (int n = 0; n < 6; n++) need(mis, "sherlock.guhrrit." + n);
        // Every title id in TITELS must resolve through Titels.van.
        for (String t : Zaken.TITELS.values())
            helper.assertTrue(Titels.van(t) != null, "title " + t + " registered");
        for (Cutscene s : List.of(SherlockScenes.BEGIN, SherlockScenes.BEZWAAR.get(0),
                SherlockScenes.BEZWAAR.get(1), SherlockScenes.BEZWAAR.get(2))) {
            // Compared by identity: the registered scene must be this exact instance, not an equal
            // copy.
            helper.assertTrue(Cutscene.van(s.id()) == s, "scene " + s.id() + " registered");
            need(mis, "scene.guhs." + s.id() + ".titel");
        }
        // The reward skipped in the loop above must exist as a registered item.
        helper.assertTrue(BuiltInRegistries.ITEM.getValue(Identifier.parse("guhs:detective_pet"))
                != Items.AIR, "the ruitjespet reward exists");
        helper.assertTrue(mis.isEmpty(), "missing texts: " + mis);
        helper.succeed();
    }

    /** Onthoudt een sleutel die de taal niet kent. */
    private static void need(List<String> mis, String key) {
        // Only absent keys are recorded. The same key can be added twice if two checks ask for it.
        if (!has(key)) mis.add(key);
    }

    /** Elke zaak kan pas als de gebouwen staan die erbij horen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void sherlockVolgorde(GameTestHelper helper) {
        // The steps build on each other, so each assertion depends on all the field changes made
        // before it.
        Voortgang v = new Voortgang();
        // With nothing built, even chapter 1 is WACHT.
        helper.assertTrue(v.status(Zaken.EIEREN) == Voortgang.Status.WACHT,
                "nothing before the Detectivebureau");
        // The bakery and Hoeve 5 are set before the bureau, to show that gating also follows the
        // chapter order.
        v.gebouwd.add("bakkerij"); v.hoeve = 5;
        // Hoofdstuk 2 wacht op hoofdstuk 1, ook als de bakkerij al staat.
        helper.assertTrue(v.status(Zaken.KRUIMELS) == Voortgang.Status.WACHT,
                "chapter 2 waits for chapter 1 even when the bakery stands");
        // With the bureau built, chapter 1 is KLAAR and huidige returns it.
        v.gebouwd.add("detectivebureau");
        helper.assertTrue(v.status(Zaken.EIEREN) == Voortgang.Status.KLAAR
                && v.huidige() == Zaken.EIEREN, "the bureau: chapter 1 is ready");
        v.opgelost.add("eieren");
        helper.assertTrue(v.status(Zaken.KRUIMELS) == Voortgang.Status.KLAAR,
                "then chapter 2 (the bakery was already there)");
        v.opgelost.add("kruimels");
        // hoeve is already 5, so chapter 3 is ready as soon as chapter 2 is solved.
        helper.assertTrue(v.status(Zaken.SPOOK) == Voortgang.Status.KLAAR,
                "Hoeve 4 reached earlier: chapter 3 waits in the letterbox");
        v.opgelost.add("spook");
        // Nine orders are not enough for chapter 4; the next step shows that ten are.
        v.gebouwd.add("weverij"); v.bestellingen = 9;
        helper.assertTrue(v.status(Zaken.WOL) == Voortgang.Status.WACHT,
                "chapter 4 needs 10 orders too");
        v.bestellingen = 10;
        helper.assertTrue(v.status(Zaken.WOL) == Voortgang.Status.KLAAR,
                "... and then it is ready");
        // Hoofdstuk 9 wacht op Hoeve 8, de rechtszaak op Hoeve 9.
        for (String id : List.of("wol", "kelder", "koeienbel", "paaltjes", "licht"))
            v.opgelost.add(id);
        // Hoeve 7 keeps chapter 9 waiting; Hoeve 8 is set together with solving it.
        v.hoeve = 7;
        helper.assertTrue(v.status(Zaken.BLIKJE) == Voortgang.Status.WACHT,
                "chapter 9 waits for Hoeve 8");
        v.hoeve = 8; v.opgelost.add("blikje");
        helper.assertTrue(v.status(Zaken.VOORBEREIDING) == Voortgang.Status.KLAAR,
                "chapter 10 follows chapter 9 at once");
        v.opgelost.add("voorbereiding");
        helper.assertTrue(v.status(Zaken.RECHTSZAAK) == Voortgang.Status.WACHT,
                "the courtroom waits for Hoeve 9");
        v.hoeve = 9;
        helper.assertTrue(v.status(Zaken.RECHTSZAAK) == Voortgang.Status.KLAAR,
                "Hoeve 9: to the courtroom");
        // An active case reports BEZIG instead of KLAAR.
        v.actief = "rechtszaak";
        helper.assertTrue(v.status(Zaken.RECHTSZAAK) == Voortgang.Status.BEZIG,
                "running");
        v.opgelost.add("rechtszaak");
        // Once every chapter is solved there is no current case, so huidige returns null.
        helper.assertTrue(v.huidige() == null, "the whole story done");
        helper.succeed();
    }

    /** Het zakenboek overleeft opslaan en laden, inclusief het lopende bord. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void sherlockOpslaan(GameTestHelper helper) {
        // At least one field of each kind is filled: built buildings, counters, flags, solved
        // boards, rewards and a half-finished running case.
        Voortgang v = new Voortgang();
        v.gebouwd.add("detectivebureau"); v.hoeve = 4; v.bestellingen = 12;
        v.sleuteltje = true; v.bureau = true;
        v.opgelost.add("eieren"); v.eersteKeer.add("eieren");
        v.borden.put("eieren", Map.of("rood_veertje", "hendrik"));
        v.beloningen.add("hartjesnest");
        // Een lopende zaak, halverwege het bord-raden.
        v.actief = "kruimels"; v.gevonden.add("kruimelspoor");
        v.draadjes.put("kruimelspoor", "babyguhs");
        v.rood = "meelzak"; v.foutGeraden = true; v.ronde = 2;
        // The assertions read the loaded copy w, never v, so every field must survive save and
        // load.
        Voortgang w = Voortgang.load(v.save());
        helper.assertTrue(w.gebouwd.contains("detectivebureau") && w.hoeve == 4
                        && w.bestellingen == 12 && w.sleuteltje && w.bureau,
                "moments");
        helper.assertTrue(w.opgelost.contains("eieren") && w.eersteKeer.contains("eieren")
                        && "hendrik".equals(w.borden.get("eieren").get("rood_veertje"))
                        && w.beloningen.contains("hartjesnest"),
                "solved cases and rewards");
        helper.assertTrue("kruimels".equals(w.actief) && w.gevonden.contains("kruimelspoor")
                        && "babyguhs".equals(w.draadjes.get("kruimelspoor"))
                        && "meelzak".equals(w.rood) && w.foutGeraden && w.ronde == 2,
                "the running case");
        helper.succeed();
    }

    /**
     * Speelt met een nepspeler de proloog en de eerste twee zaken door, tot en
     * met het bord en de beloningen.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void sherlockZaakSpelen(GameTestHelper helper) {
        // Progress is keyed by this player's UUID, which the finally block uses for cleanup.
        ServerPlayer p = GuhMockPlayer.of(helper);
        UUID id = p.getUUID();
        try {
            // De proloog ...
            Sherlock.opMoment(p, "vondst:roestige_weerhaan");
            // Later assertions read v after each Sherlock call, so they see those changes only if
            // this is the stored instance.
            Voortgang v = SherlockData.van(helper.getLevel().getServer(), id);
            helper.assertTrue(v.sleuteltje, "the prologue: the little key");
            // ... het Detectivebureau: Sherlock trekt in, geeft het vergrootglas, en
            // een zaak ligt in de brievenbus.
            Sherlock.opMoment(p, "gebouw_gebouwd:detectivebureau");
            helper.assertTrue(v.bureau && Vergrootglas.heeft(p),
                    "Sherlock moved in and handed over the vergrootglas");
            helper.assertTrue(Sherlock.zaakKlaar(helper.getLevel().getServer(), id),
                    "a case in the letterbox");
            // Hoofdstuk 2 kan niet voor hoofdstuk 1.
            Sherlock.start(p, "kruimels");
            helper.assertTrue(v.actief == null, "chapter 2 can't start before chapter 1");
            Sherlock.start(p, "eieren");
            helper.assertTrue("eieren".equals(v.actief)
                    && v.status(Zaken.EIEREN) == Voortgang.Status.BEZIG, "chapter 1 runs");
            // Het zoeken met het vergrootglas en het getuigengesprek doen we hier na.
            for (Zaak.Kaart k : Zaken.EIEREN.glasKaarten()) Sherlock.vondst(p, Zaken.EIEREN, v, k);
            Sherlock.opGetuigeAntwoord(p, null, 1);
            v.gevonden.add("bonnie_zuchten");
            helper.assertTrue(Sherlock.alleKaarten(Zaken.EIEREN, v), "all cards found");
            // Het bord: een draadje naar iemand die geen verdachte is, telt niet.
            Sherlock.bordActie(p, "pin", "rood_veertje", "nobody");
            helper.assertTrue(v.draadjes.isEmpty(), "a thread only goes to a suspect of the case");
            for (String k : List.of("rood_veertje", "pootafdrukjes", "hartjesschaal"))
                Sherlock.bordActie(p, "pin", k, "pim");
            // Three threads to pim give a wrong accusation. foutGeraden becomes true and all five
            // found cards remain.
            Sherlock.bordActie(p, "wijs", "pim", "");
            helper.assertTrue(!v.isOpgelost("eieren") && v.foutGeraden
                    && v.gevonden.size() == 5, "wrong: not solved, all cards kept");
            // Met het valse spoor erbij kleurt dat spoor rood.
            Sherlock.bordActie(p, "pin", "rood_veertje", "hendrik");
            Sherlock.bordActie(p, "pin", "pootafdrukjes", "hendrik");
            Sherlock.bordActie(p, "pin", "stagiairspasje", "hendrik");
            Sherlock.bordActie(p, "wijs", "hendrik", "");
            helper.assertTrue(!v.isOpgelost("eieren") && "stagiairspasje".equals(v.rood),
                    "the herring is tinted red");
            // Het draadje loshalen haalt het rood weg; twee draadjes zijn te weinig.
            Sherlock.bordActie(p, "los", "stagiairspasje", "");
            helper.assertTrue(v.rood == null, "taking its thread away clears the red");
            Sherlock.bordActie(p, "wijs", "hendrik", "");
            helper.assertTrue(!v.isOpgelost("eieren"), "two threads are not enough");
            Sherlock.bordActie(p, "pin", "hartjesschaal", "hendrik");
            // Raak: opgelost, maar na een foute gok geen plakker.
            Sherlock.bordActie(p, "wijs", "hendrik", "");
            helper.assertTrue(v.isOpgelost("eieren") && v.actief == null
                    && !v.eersteKeer.contains("eieren"), "solved (no sticker after a wrong guess)");
            // The solved board is kept with its three threads.
            helper.assertTrue(v.beloningen.contains("hartjesnest")
                    && v.borden.get("eieren").size() == 3, "the reward and the board in the Speurboekje");
            helper.assertTrue(Titels.van("sherlock_speurneus").behaald().test(p),
                    "the title is earned");
            // Hoofdstuk 2 wacht op de bakkerij.
            helper.assertTrue(v.status(Zaken.KRUIMELS) == Voortgang.Status.WACHT,
                    "chapter 2 waits for the bakery");
            // Chapter 1 is solved, so the bakery moment alone makes chapter 2 ready.
            Sherlock.opMoment(p, "gebouw_gebouwd:bakkerij");
            helper.assertTrue(v.status(Zaken.KRUIMELS) == Voortgang.Status.KLAAR,
                    "... and then it is ready");
            // Hoofdstuk 2 in één keer goed: de plakker en het recept.
            Sherlock.start(p, "kruimels");
            // Every card is marked as found directly, without searching.
            Zaken.KRUIMELS.kaarten().forEach(k -> v.gevonden.add(k.id()));
            for (String k : List.of("kruimelspoor", "handjes_in_meel", "meelspoken"))
                Sherlock.bordActie(p, "pin", k, "babyguhs");
            Sherlock.bordActie(p, "wijs", "babyguhs", "");
            helper.assertTrue(v.isOpgelost("kruimels") && v.eersteKeer.contains("kruimels")
                    && v.beloningen.contains("recept_theetaartje"),
                    "in one go: the sticker and the recipe flag");
            // Reads rewards through the server-level lookup, where the first-try case must add
            // theekransje_tafeltje.
            helper.assertTrue(Sherlock.beloningen(helper.getLevel().getServer(), id)
                    .contains("theekransje_tafeltje"), "the rewards for the other slices");
            // De staat van het bord en het Speurboekje.
            CompoundCheck.bord(helper, Sherlock.staat(helper.getLevel().getServer(), id,
                    "bord", Zaken.KRUIMELS));
        } finally {
            // Runs even when an assertion throws, clearing both the stored progress and the Cast
            // data for this player.
            SherlockData.get(helper.getLevel().getServer()).vergeet(id);
            Cast.vergeet(helper.getLevel().getServer(), id);
        }
        helper.succeed();
    }

    /** Een paar eisen aan de staat van het bord. */
    private static final class CompoundCheck {
        /**
         * The getOrEmpty and getOr accessors return defaults for missing tags, so a missing tag
         * fails an assertion instead of throwing.
         */
        static void bord(GameTestHelper helper, CompoundTag staat) {
            CompoundTag b = staat.getCompoundOrEmpty("Bord");
            helper.assertTrue(b.getBooleanOr("Opgelost", false)
                    && "babyguhs".equals(b.getStringOr("Dader", "")),
                    "the board says solved and who");
            // Every card of chapter 2 must be listed, along with exactly the three threads pinned
            // in the test.
            helper.assertTrue(b.getListOrEmpty("Kaarten").size() == Zaken.KRUIMELS.kaarten().size()
                    && b.getCompoundOrEmpty("Draadjes").size() == 3,
                    "all cards and the three threads");
            // The Speurboekje must list all eleven chapters.
            helper.assertTrue(staat.getListOrEmpty("Zaken").size() == 11,
                    "the Speurboekje lists every chapter");
        }
    }

    /**
     * Zaak 10 levert de Getuigenbank op; daarna wacht de Rechtbank op Hoeve 9.
     * Wie zich daar op een bewijsstuk vergist, krijgt een hint en blijft in
     * dezelfde ronde.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void sherlockVoorbereidingEnRechtbank(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        UUID id = p.getUUID();
        try {
            // Puts the player straight into chapter 10 with chapters 1 to 9 solved, as the next
            // assertion checks.
            Sherlock.forceer(p, Zaken.VOORBEREIDING);
            Voortgang v = SherlockData.van(helper.getLevel().getServer(), id);
            helper.assertTrue("voorbereiding".equals(v.actief)
                    && v.isOpgelost("blikje") && !v.isOpgelost("voorbereiding"),
                    "dev: chapter 10 runs, 1-9 solved");
            // All chapter 10 cards are marked found before losOp, so solving does not wait on
            // collecting.
            for (Zaak.Kaart k : Zaken.VOORBEREIDING.kaarten()) v.gevonden.add(k.id());
            Sherlock.losOp(p, Zaken.VOORBEREIDING);
            helper.assertTrue(v.isOpgelost("voorbereiding")
                    && v.beloningen.contains("getuigenbank"), "chapter 10 done: the Getuigenbank");
            // De rechtszaak wacht op Hoeve 9.
            helper.assertTrue(v.status(Zaken.RECHTSZAAK) == Voortgang.Status.WACHT
                    || v.hoeve >= 9, "the courtroom waits for Hoeve 9");
            v.hoeve = 9;
            // The courtroom is started by hand at round 0.
            v.actief = "rechtszaak"; v.ronde = 0;
            // Bewijsstukken worden als 100 + hun plek in BEWIJS aangeboden.
            int fout = 100 + Zaken.BEWIJS.indexOf("rood_veertje");
            Rechtbank.opBewijs(p, null, fout);
            helper.assertTrue(v.ronde == 0, "a wrong piece of evidence: a hint, the same round");
            for (int r = 0; r < 3; r++) {
                // Each correct objection must raise ronde by one, from r to r + 1.
                Rechtbank.opBewijs(p, null, 100 + Zaken.BEWIJS.indexOf(Zaken.BEZWAAR.get(r)));
                helper.assertTrue(v.ronde == r + 1, "BEZWAAR " + (r + 1));
            }
            // Finishes the trial; afterwards the case must count as solved with no current case
            // left.
            Rechtbank.klaar(p, false);
            helper.assertTrue(v.isOpgelost("rechtszaak") && v.huidige() == null
                            && v.beloningen.containsAll(List.of("standbeeld_opa_knabbel", "knabbelparkinkje")),
                    "the case is won: the statue and the parking spot");
            // The cap must land in the player's inventory, not only in the reward list.
            helper.assertTrue(p.getInventory().countItem(BuiltInRegistries.ITEM
                    .getValue(Identifier.parse("guhs:detective_pet"))) > 0, "Sherlock's cap");
        } finally {
            SherlockData.get(helper.getLevel().getServer()).vergeet(id);
            Cast.vergeet(helper.getLevel().getServer(), id);
        }
        helper.succeed();
    }

    /** Sporen vinden een vrije plek op het erf, en de Rechtbank wordt gebouwd. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void sherlockPlekkenEnRechtbank(GameTestHelper helper) {
        // Without the Erfenis level the test succeeds without checking anything.
        ServerLevel erf = Erfenis.level(helper.getLevel().getServer());
        if (erf == null) { helper.succeed(); return; }
        // Een stukje gras met lucht erboven.
        BlockPos o = Plot.oorsprong(2900, 2900);
        for (int x = 0; x < 6; x++) for (int z = 0; z < 6; z++) {
            erf.setBlockAndUpdate(o.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState());
            erf.setBlockAndUpdate(o.offset(x, 1, z), Blocks.AIR.defaultBlockState());
        }
        // Een stukje dat AL bezet is: ontwijken maar.
        erf.setBlockAndUpdate(o.offset(2, 1, 2), Blocks.OAK_PLANKS.defaultBlockState());
        // A free tile comes back unchanged, one block above the grass.
        helper.assertTrue(Sporen.plek(erf, o, 1, 1).equals(o.offset(1, 1, 1)),
                "a free tile: right there, on the grass");
        BlockPos b = Sporen.plek(erf, o, 2, 2);
        // For the taken tile, the result must be another tile at height 65, at most one block away
        // on x and on z.
        helper.assertTrue(!b.equals(o.offset(2, 1, 2)) && b.getY() == 65
                        && Math.abs(b.getX() - o.getX() - 2) <= 1
                        && Math.abs(b.getZ() - o.getZ() - 2) <= 1,
                "a taken tile: the nearest free grass");
        // De Rechtbank bouwen.
        Rechtbank.bouw(erf);
        // After the courtroom is built, Rechtbank.staat must report it as standing.
        helper.assertTrue(Rechtbank.staat(erf), "the courtroom stands (and is stamped only once)");
        // The block three along z from the anchor must be red carpet.
        helper.assertTrue(erf.getBlockState(Rechtbank.anker().offset(0, 0, 3))
                .is(Blocks.RED_CARPET), "the red carpet in the aisle");
        helper.succeed();
    }
}
