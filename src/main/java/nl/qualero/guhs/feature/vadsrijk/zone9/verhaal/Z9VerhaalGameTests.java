/*
 * Game tests for the zone 9 story, all in batch z9_verhaal. Some check static data (quests, NPCs,
 * translations, scenes and book rows) and collect failures through eis before af asserts once. The
 * others drive a mock player through talks, steps and choices. Player tests start with speler,
 * which wipes quest and story state and sets static zone switches, and end with klaar in a finally
 * block, because those switches and QuestMotor.ACTIES are shared by every test in the run.
 * Interaction goes through small helpers: klik and klik2 spawn an NPC on a 3 by 3 grid and click
 * it, op and bij place the player on a block and run one story step, pak collects finds, and doe
 * and meld map each goal type to the action meant to count it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.ReiskaartIndeling;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9StandPayload;
import nl.qualero.guhs.feature.vadsrijk.zone9.bazen.GroteBozeWolf;
import nl.qualero.guhs.feature.vadsrijk.zone9.bazen.Z9WolfGameTests;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class Z9VerhaalGameTests {

    private static final String BATCH = "z9_verhaal";

    /** De acties van de andere slices, die sommige tests even weghalen. */
    private static final List<String> ANDEREN = List.of("z9_spel", "z9_rijdier", "z9_huisdier");

    /**
     * Looks up each id of Z9Ids.QUESTS in order. Stream.toList keeps nulls, so an id with no quest
     * shows up as a null entry, which elkeStapWieEnWaar checks for before using the list.
     */
    private static List<Quest> z9() {
        return Z9Ids.QUESTS.stream().map(Quests::van).toList();
    }

    /** Een schone speler in survival, met zone 9 open. */
    private static ServerPlayer speler(GameTestHelper helper) {
        // Wipes the quest log and the story registry before changing anything, so progress from an
        // earlier test on the same mock player cannot leak in.
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        Z9VerhaalRegistry.vergeet(p);
        // These two static switches are global, not per player; klaar resets them, and any test
        // that skips klaar leaves them set for the tests after it.
        ZonePoortConfig.TEST = 9;
        ZonePoort.TEST_STRENG = true;
        p.setGameMode(GameType.SURVIVAL);
        ZonePoort.zetHoogste(p, 6);
        // Voltooiing is refreshed after the static settings change and again in klaar after they
        // are reset, so each state is picked up.
        Voltooiing.ververs();
        return p;
    }

    /** ... en weer opgeruimd, voor de volgende test. */
    private static void klaar(ServerPlayer p) {
        // The static switches are reset before Voltooiing.ververs runs, so the refresh sees the
        // cleared settings.
        ZonePoortConfig.TEST = null;
        ZonePoort.TEST_STRENG = false;
        Voltooiing.ververs();
        Z9VerhaalRegistry.vergeet(p);
        Questlog.wisAlles(p);
        Praat.vergeet(p);
        QuestMotor.vergeet(p);
        // Removes the "economie" and "zonepoort" entries of the player's extra data and the cached
        // zone-gate value for the UUID, so the next speler starts from level 1 with an empty
        // inventory. Restoring QuestMotor.ACTIES is left to the caller.
        Spelers.data(p).extra.remove("economie");
        Spelers.data(p).extra.remove("zonepoort");
        ZonePoort.vergeetCache(p.getUUID());
        Spelers.zetLevel(p, 1);
        p.getInventory().clearContent();
    }

    /** Haalt de acties van de andere slices even weg en geeft ze terug om ze later terug te zetten. */
    private static Map<String, BiConsumer<ServerPlayer, String>> zonderAnderen() {
        // Removes entries from the shared QuestMotor.ACTIES map and keeps only those that existed,
        // so a later putAll restores exactly what was there and adds nothing for a slice that was
        // never registered. Callers must put the map back in a finally block, or later tests run
        // without those actions.
        Map<String, BiConsumer<ServerPlayer, String>> weg = new HashMap<>();
        for (String naam : ANDEREN) {
            BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.remove(naam);
            if (actie != null) weg.put(naam, actie);
        }
        return weg;
    }

    /**
     * Checks data only, with no player; every failed rule is added to fout, and af reports them
     * together so one run lists all gaps.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkeStapWieEnWaar(GameTestHelper helper) {
        // Language.has tells whether a translation key exists; it is used here for every text a
        // quest, NPC or scene refers to.
        Language t = Language.getInstance();
        List<String> fout = new ArrayList<>();
        List<Quest> z9 = z9();

        // ---- de aantallen ----
        eis(fout, "32 quests", z9.size() == 32
                && z9.stream().allMatch(Objects::nonNull)
                && z9.stream().noneMatch(Quest::hoofd));
        // The xp rewards of all 32 quests must add up to exactly 81,600, an average of 81,600 / 32
        // = 2,550 per quest.
        eis(fout, "xp 81600", z9.stream().mapToLong(q -> q.beloning().xp()).sum() == 81_600L);
        // Only a lower bound; the message carries the actual count so a shortfall shows how many
        // are placed.
        eis(fout, "at least 66 people: " + Z9VerhaalPlekken.NPC.size(),
                Z9VerhaalPlekken.NPC.size() >= 66);

        // ---- iedereen die er staat ----
        for (String id : Z9VerhaalPlekken.NPC.keySet()) {
            // The null check below stops the loop for a missing NPC after its failure has been
            // recorded, so d.plek() and d.naamKey() are not called on null.
            NpcDef d = Npcs.van(id);
            eis(fout, "NPC " + id + " registered", d != null && d.plek() != null);
            if (d == null) continue;
            eis(fout, "NPC " + id + ": name + where + lines",
                    t.has(d.naamKey()) && t.has("vadsrijk.npc.plek.npc." + id)
                            && t.has("vadsrijk.npc.praat." + id + ".3"));
            // Z9VerhaalPlekken.zone9 gets the full x, y, z of the registered spot; the message
            // includes the position for a failure.
            BlockPos b = d.plek();
            eis(fout, "NPC " + id + " stands in zone 9: " + b,
                    Z9VerhaalPlekken.zone9(b.getX(), b.getY(), b.getZ()));
        }
        // Wie per speler verborgen kan worden, is een bewoner en geen guh.
        for (String id : Z9Zicht.ids()) {
            // Every id that Z9Zicht can hide must be a registered NPC whose entity type is not the
            // GUH type.
            eis(fout, id + " can be hidden per player",
                    Npcs.van(id) != null && Npcs.type(id) != NpcRegistry.GUH.get());
        }

        // ---- elke quest compleet ----
        for (Quest q : z9) {
            // Both the giver and the hand-in NPC must be registered.
            for (String wie : List.of(q.gever(), q.inleveren()))
                eis(fout, q.id() + ": who (" + wie + ")", Npcs.van(wie) != null);
            // Needs the title, text and ".bezig" keys, and non-empty aanbod and klaar lists; the
            // loops below then require one key per index of those lists.
            eis(fout, q.id() + ": texts", t.has(q.titelKey()) && t.has(q.tekstKey())
                    && t.has(q.sleutel() + ".bezig") && !q.aanbod().isEmpty() && !q.klaar().isEmpty());
            // The lv value must lie between 79 and 86 inclusive.
            eis(fout, q.id() + ": advised level 79-86, is " + q.lv(), q.lv() >= 79 && q.lv() <= 86);
            // Each id in na is either the single listed z5 quest or another zone 9 quest; any
            // other id fails.
            eis(fout, q.id() + ": na " + q.na(), q.na().stream()
                    .allMatch(vorige -> vorige.equals("z5_hq10_stormrand") || Z9Ids.QUESTS.contains(vorige)));

            // With n offer lines, keys ".aanbod.0" to ".aanbod.n-1" must exist; the end lines
            // follow the same rule.
            for (int i = 0; i < q.aanbod().size(); i++)
                eis(fout, q.id() + " offer " + i, t.has(q.sleutel() + ".aanbod." + i));
            for (int i = 0; i < q.klaar().size(); i++)
                eis(fout, q.id() + " end " + i, t.has(q.sleutel() + ".klaar." + i));

            // Each goal is checked for a description key, a resolvable target, a place text and a
            // type other than LEVEL.
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                eis(fout, q.id() + " step " + i + ": what", t.has(q.doelKey(i)));

                // QuestPlek.pos resolves the goal's place in this level; null means no target, and
                // the hunting check below is skipped for it.
                BlockPos b = QuestPlek.pos(helper.getLevel(), d.plek());
                eis(fout, q.id() + " step " + i + ": a target (" + d.plek() + ")", b != null);
                eis(fout, q.id() + " step " + i + ": where text " + QuestPlek.tekstKey(d.plek()),
                        t.has(QuestPlek.tekstKey(d.plek())));
                eis(fout, q.id() + " never asks a level", d.type() != Quest.Doel.Type.LEVEL);

                // A VERZAMEL goal must name an item that Questlog.item resolves to something other
                // than air.
                if (d.type() == Quest.Doel.Type.VERZAMEL)
                    eis(fout, q.id() + ": item " + d.doel(), Questlog.item(d.doel()) != Items.AIR);

                // Jaagdoelen moeten in hun eigen, onveilige gebied liggen, weg van de sprookjes.
                if (b != null && (d.type() == Quest.Doel.Type.OPVROLIJK
                        || (d.type() == Quest.Doel.Type.VERZAMEL && d.kans() > 0.0))) {
                    // Applies to OPVROLIJK goals and to VERZAMEL goals with kans above zero. The
                    // point must lie in an area whose "gebied:" id equals the goal's place, the
                    // area must not be veilig, Z9WereldPlekken.sprookje must find nothing within 8
                    // of it, and the point itself must not be veilig.
                    Z9WereldPlekken.Gebied g = Z9WereldPlekken.gebied(b.getX(), b.getZ());
                    eis(fout, q.id() + " step " + i + ": hunting ground " + d.plek()
                                    + " at " + b + " is " + (g == null ? "-" : g.id()),
                            g != null && ("gebied:" + g.id()).equals(d.plek())
                                    && !g.veilig() && Z9WereldPlekken.sprookje(b.getX(), b.getZ(), 8) == null
                                    && !Z9WereldPlekken.veilig(b.getX(), b.getZ()));
                }

                // A MELD goal either has the prefix "z9:" (3 characters) with the rest in
                // MELDINGEN, or the prefix "z9spel:" (7 characters) with the rest in
                // SPELMELDINGEN; the substring offsets match those prefix lengths.
                if (d.type() == Quest.Doel.Type.MELD)
                    eis(fout, q.id() + ": meld " + d.doel(),
                            (d.doel().startsWith("z9:") && Z9Ids.MELDINGEN.contains(d.doel().substring(3)))
                            || (d.doel().startsWith("z9spel:") && Z9Ids.SPELMELDINGEN.contains(d.doel().substring(7))));
            }
        }

        // ---- de scènes ----
        for (String id : Z9Ids.SCENES) {
            // A missing scene is recorded, and the loop guard d != null then skips its line
            // checks.
            Z9Verhaal.Def d = Z9Verhaal.SCENES.get(id);
            eis(fout, "scene " + id, d != null);
            for (int i = 0; d != null && i < d.regels(); i++)
                eis(fout, "scene " + id + " line " + i, t.has(Z9Verhaal.regelKey(id, i)));
            // A title key is required only when the scene has a camera.
            eis(fout, "scene " + id + ": title only with a camera",
                    d == null || d.camera().isEmpty()
                            || t.has("vadsrijk.z9verhaal.scene." + id + ".titel"));
        }
        // The ids of scenes with a non-empty camera are sorted before comparing, so map order does
        // not matter; the result must be exactly ezelsoor and optocht.
        eis(fout, "a camera only for ezelsoor and optocht", Z9Verhaal.SCENES.entrySet().stream()
                .filter(e -> !e.getValue().camera().isEmpty()).map(Map.Entry::getKey).sorted().toList()
                .equals(List.of("ezelsoor", "optocht")));

        // ---- de plekkenjacht klopt met zijn tellers ----
        for (Map.Entry<String, Integer> e : Z9Ids.TELLERS.entrySet()) {
            // z9_strook is counted from STROOK and every other counter from its VONDST entry. A
            // counter with no VONDST entry counts as 0 through getOrDefault, so it fails unless
            // its expected value is 0.
            int n = e.getKey().equals("z9_strook") ? Z9VerhaalPlekken.STROOK.size()
                    : Z9VerhaalPlekken.VONDST.getOrDefault(e.getKey(), Map.of()).size();
            eis(fout, e.getKey() + ": " + n + " spots", n == e.getValue());
        }
        // Each VONDST key must name, through VONDST_QUEST, a quest that exists.
        for (String k : Z9VerhaalPlekken.VONDST.keySet())
            eis(fout, k + ": its quest exists", Quests.van(Z9VerhaalPlekken.VONDST_QUEST.get(k)) != null);

        // ---- schat, brieven, uitkijk, kampvuur ----
        eis(fout, "secrets, letters, lookouts, campfires", Z9VerhaalPlekken.SCHAT.size() == 3
                && Z9VerhaalPlekken.BRIEF.size() == 2 && Z9VerhaalPlekken.UITKIJK_IDS.size() == 4
                && Z9VerhaalPlekken.KAMPVUREN.size() == 4
                && Set.copyOf(Z9VerhaalPlekken.KAMPVUREN).size() == 4);

        // ---- de gids ----
        for (String g : Z9Gids.PAGINAS)
            eis(fout, "gids " + g, t.has("vadsrijk.npc.gids." + g + ".titel")
                    && t.has("vadsrijk.npc.gids." + g + ".tekst"));
        // Z9Gids.zichtbaar is checked three ways: the doornguhsje page must be hidden for the vl1
        // quest id and shown for the do1 quest id, and the boek page must be hidden for a zone 8
        // quest id.
        eis(fout, "her page only once you found her",
                !Z9Gids.zichtbaar("z9_doornguhsje", "z9_vl1_gered")
                        && Z9Gids.zichtbaar("z9_doornguhsje", "z9_do1_zzz")
                        && !Z9Gids.zichtbaar("z9_boek", "z8_hq01"));

        // ---- de roddel ----
        for (int i = 0; i < 10; i++)
            eis(fout, "gossip " + i, t.has("vadsrijk.stadsleven.roddel.z9." + i));

        // Fails with the collected list if anything was added, otherwise succeeds.
        af(helper, fout);
    }

    /**
     * Data-only again: name clashes with NPCs outside zone 9, and words that may appear only in
     * some texts.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void namenEnGeheimen(GameTestHelper helper) {
        Language t = Language.getInstance();
        List<String> fout = new ArrayList<>();

        // ---- niemand heet buiten zone 9 al zo ----
        Map<String, String> namen = new HashMap<>();
        // Maps the translated name of every NPC whose id does not start with "z9_" to that id; on
        // equal names the later NPC wins, which only changes the id shown in a failure.
        for (NpcDef d : Npcs.alle()) {
            if (d.id().startsWith("z9_")) continue;
            namen.put(t.getOrDefault(d.naamKey()), d.id());
        }
        // A zone 9 NPC fails when its translated name is already a key of that map; the message
        // names the other holder.
        for (String id : Z9VerhaalPlekken.NPC.keySet()) {
            String n = t.getOrDefault("vadsrijk.npc.naam." + id);
            eis(fout, id + ": the name " + n + " is also " + namen.get(n), !namen.containsKey(n));
        }

        // ---- de geheimen staan alleen in de teksten die ze mogen noemen ----
        Pattern woord = Pattern.compile("(?i)\\bvadsig");
        // Case-insensitive and not anchored, so "knip" or "schaar" anywhere in a text matches,
        // also inside longer words; the woord pattern above needs a word boundary before "vadsig".
        Pattern knip = Pattern.compile("(?i)knip|schaar");
        // Walks every loaded translation; only keys passing the filter below are checked.
        t.getLanguageData().forEach((k, v) -> {
            // Keeps keys containing "z9verhaal" and keys such as "vadsrijk.npc.naam.z9_x" or
            // "vadsrijk.npc.plek.npc.z9_x", where the optional "npc." part covers the place keys.
            if (!k.contains("z9verhaal") && !k.matches("vadsrijk\\.npc\\.[a-z]+\\.(npc\\.)?z9_.*")) return;
            // The woord pattern may match only in ezelsoor scene texts.
            eis(fout, "the word under the dog-ear in " + k,
                    k.startsWith("vadsrijk.z9verhaal.scene.ezelsoor.") || !woord.matcher(v).find());
            // The knip pattern may match only in letter texts and in the texts of quest
            // z9_gu2_geven.
            eis(fout, "who did it in " + k,
                    k.startsWith("vadsrijk.z9verhaal.brief.") || k.startsWith("vadsrijk.npc.q.z9_gu2_geven.")
                            || !knip.matcher(v).find());
        });

        af(helper, fout);
    }

    /**
     * Plays every zone 9 quest through real clicks and steps with the other slices' actions
     * removed, so each goal must count through this slice alone. The 1200-tick timeout allows for
     * the length of that run.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 1200)
    public static void allesZonderAndereSlices(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Map<String, BiConsumer<ServerPlayer, String>> weg = zonderAnderen();
        try {
            // Called with 60 here and in the other player tests; losVanElkaar's message names that
            // as level 60.
            Z9VerhaalRegistry.klaarzetten(p, 60);

            // A mutable copy, since finished quests are removed from it; x gives each spawned NPC
            // its own grid slot.
            List<Quest> open = new ArrayList<>(z9());
            int x = 0;
            // At most 8 rounds. Within a round a quest finished early can unlock a later one in
            // the same pass, so chains may finish in fewer rounds. Quests still open after 8
            // rounds make the assertion after the loop fail and are listed.
            for (int ronde = 0; ronde < 8 && !open.isEmpty(); ronde++) {
                // Iterates over a copy because open.remove runs inside the loop.
                for (Quest q : List.copyOf(open)) {
                    // A quest is skipped this round until every id in its na is finished in the
                    // log.
                    if (!q.na().stream().allMatch(n -> Questlog.klaar(p, n)))
                        continue;
                    helper.assertTrue(Questlog.beschikbaar(p, q), q.id() + " may be taken");
                    // Clears any open conversation so the click on the giver starts fresh.
                    Praat.vergeet(p);

                    RijkGuh g = guh(helper, q.gever(), x++);
                    // Up to 8 tries of click, pick option 1 and finish, stopping as soon as the
                    // status is no longer 0; a giver needing more steps than that fails the
                    // assertion below.
                    for (int i = 0; i < 8 && Questlog.status(p, q.id()) == 0; i++) {
                        QuestMotor.klik(p, g);
                        QuestMotor.kiesVoorTest(p, 1);
                        QuestMotor.afronden(p);
                    }
                    // The giver entity is removed at once; only the quest state is kept.
                    g.discard();
                    helper.assertTrue(Questlog.actief(p, q.id()), q.id() + " taken from " + q.gever());

                    // Goals already counted as a side effect of earlier actions are skipped.
                    for (int i = 0; i < q.doelen().size(); i++) {
                        Quest.Doel d = q.doelen().get(i);
                        if (Questlog.doelKlaar(p, q, i)) continue;
                        // Het laatste praatdoel bij wie je inlevert telt bij het inleveren.
                        if (d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(q.inleveren())
                                && i == q.doelen().size() - 1) continue;
                        // x grows with each action so successive NPCs land in different grid
                        // slots; the assertion right after checks that this one goal counted.
                        doe(helper, p, q, d, x++);
                        helper.assertTrue(Questlog.doelKlaar(p, q, i),
                                q.id() + " step " + i + " (" + d.type() + " " + d.doel() + ") counted");
                    }

                    Praat.vergeet(p);
                    // Handing in is a single click: the quest must be finished before afronden
                    // runs, which shows the click itself completes it.
                    RijkGuh inl = guh(helper, q.inleveren(), x++);
                    QuestMotor.klik(p, inl);
                    helper.assertTrue(Questlog.klaar(p, q.id()), q.id() + " handed in at " + q.inleveren());
                    QuestMotor.afronden(p);
                    Praat.vergeet(p);
                    // Flushes the story so scenes and slot changes from this hand-in are applied
                    // before the checks below.
                    Z9Verhaal.spoel(p);
                    inl.discard();

                    // Clears items given or collected for this quest so they are not carried into
                    // the next one.
                    p.getInventory().clearContent();
                    open.remove(q);

                    // After every hand-in, each fairy tale's slot must be set exactly when its
                    // last quest in LAATSTE is finished, not before.
                    for (String s : Z9Ids.SPROOKJES)
                        helper.assertTrue(Z9Stand.slot(p, s) == Questlog.klaar(p, Z9Ids.LAATSTE.get(s)),
                                "after " + q.id() + ": closing line " + s);
                }
            }

            helper.assertTrue(open.isEmpty(), "left: " + open.stream().map(Quest::id).toList());
            // At the end all closing slots and the dog-ear must be set.
            helper.assertTrue(Z9Stand.alle(p) && Z9Stand.ezelsoor(p),
                    "thirteen closing lines, the dog-ear is open");
        } finally {
            // Restored in finally before klaar, so a failed assertion still puts the other slices'
            // actions back.
            QuestMotor.ACTIES.putAll(weg);
            klaar(p);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void losVanElkaar(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            Z9VerhaalRegistry.klaarzetten(p, 60);

            // Right after setup exactly 13 of the zone 9 quests must be available.
            long vrij = z9().stream().filter(q -> Questlog.beschikbaar(p, q)).count();
            helper.assertTrue(vrij == 13L, "thirteen first quests at level 60: " + vrij);

            Quest boek = Quests.van("z9_rq_voorlees");
            // Pas beschikbaar als van elk sprookje de laatste quest klaar is.
            List<String> laatste = new ArrayList<>(Z9Ids.LAATSTE.values());
            // With n entries in LAATSTE the book is checked unavailable n times, the last time
            // with n-1 of them finished, and available only after all n.
            for (int i = 0; i < laatste.size(); i++) {
                helper.assertTrue(!Questlog.beschikbaar(p, boek), "not yet with " + i);
                // Marks the quest done straight in the data, without talks or rewards.
                klaarQuest(p, laatste.get(i));
            }
            helper.assertTrue(Questlog.beschikbaar(p, boek), "with all thirteen");
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * Checks that talk goals inside a quest count only in the order the quest expects.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void praatStappenOpVolgorde(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            Z9VerhaalRegistry.klaarzetten(p, 60);

            // Taken directly through neemAan; no giver needs to be clicked.
            Quest q = Quests.van("z9_vl1_gered");
            Questlog.neemAan(p, q);
            // Both talks happen before the tower room is visited, and neither goal 1 nor goal 2
            // may count.
            klik(helper, p, "z9_vlechtje", 0);
            klik(helper, p, "z9_optijd", 1);
            helper.assertTrue(!Questlog.doelKlaar(p, q, 1) && !Questlog.doelKlaar(p, q, 2),
                    "nobody counts before the climb");

            // After the tower room, goal 0 counts; talking to optijd still must not count goal 2
            // while Vlechtje's goal 1 is open.
            op(helper, p, Z9VerhaalPlekken.poi("z9_toren_kamer"));
            klik(helper, p, "z9_optijd", 2);
            helper.assertTrue(Questlog.doelKlaar(p, q, 0) && !Questlog.doelKlaar(p, q, 2),
                    "not before Vlechtje");

            klik(helper, p, "z9_vlechtje", 3);
            helper.assertTrue(Questlog.doelKlaar(p, q, 1) && Questlog.actief(p, q.id()),
                    "Vlechtje in the middle");

            // A second Vlechtje talk must not hand the quest in while optijd's goal is still open.
            klik(helper, p, "z9_vlechtje", 4);
            helper.assertTrue(Questlog.actief(p, q.id()), "again: not handed in yet");

            // Only after optijd's goal is counted does the next Vlechtje talk finish the quest.
            klik(helper, p, "z9_optijd", 5);
            klik(helper, p, "z9_vlechtje", 6);
            helper.assertTrue(Questlog.klaar(p, q.id()), "and then the hand-in");

            // Clicking peperkoek counts goal 1 while goal 0 is still open, so these goals need no
            // order.
            Quest b = Quests.van("z9_bi1_huizen");
            Questlog.neemAan(p, b);
            klik(helper, p, "z9_peperkoek", 7);
            helper.assertTrue(Questlog.doelKlaar(p, b, 1) && !Questlog.doelKlaar(p, b, 0),
                    "the bigguhs in any order");

            Quest k = Quests.van("z9_rq_koets");
            // Set up through Z9VerhaalRegistry.naar instead of neemAan, then flushed before the
            // first talk.
            Z9VerhaalRegistry.naar(p, k);
            Z9Verhaal.spoel(p);
            klik(helper, p, "z9_poef", 8);
            helper.assertTrue(!Questlog.doelKlaar(p, k, 1) && !Questlog.doelKlaar(p, k, 3),
                    "Poef waits for the wheels");
            // Four kaaswiel items let the next Poef talk count goal 1, but goal 3 stays open.
            Questlog.geef(p, new ItemStack(Z9VerhaalRegistry.item("kaaswiel"), 4));
            klik(helper, p, "z9_poef", 9);
            helper.assertTrue(Questlog.doelKlaar(p, k, 1) && !Questlog.doelKlaar(p, k, 3),
                    "the first talk only");

            // After the step on z9_boekenlegger, one more Poef talk finishes the whole quest.
            op(helper, p, Z9VerhaalPlekken.poi("z9_boekenlegger"));
            klik(helper, p, "z9_poef", 10);
            helper.assertTrue(Questlog.klaar(p, k.id()), "after the test ride");
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * Checks the hidden quest z9_do1_zzz: it is never offered, its book rows stay secret, and it
     * is started only through one NPC.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void doornguhsjeIsVerborgen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            Z9VerhaalRegistry.klaarzetten(p, 60);
            Quest q = Quests.van("z9_do1_zzz");

            // The quest must report auto().
            helper.assertTrue(q.auto(), "never offered");
            // Every book row whose id contains "doorn", starts with "z9_do" or equals
            // "z9_spel_dutje" must be secret, have no place and use the one shared hint key.
            for (Voltooiing.Categorie c : Z9Boek.bouw())
                for (Voltooiing.Ding d : c.dingen()) {
                    if (!d.id().contains("doorn") && !d.id().startsWith("z9_do")
                            && !d.id().equals("z9_spel_dutje")) continue;
                    helper.assertTrue(d.geheim() && d.plek() == null
                                    && d.hintKey().equals("vadsrijk.z9verhaal.geheim.doorn.hint"),
                            c.id() + "/" + d.id() + ": ??? : Zzz");
                }
            // Before she is found, no signpost line may have a text key ending in ".doorn".
            helper.assertTrue(Z9VerhaalRegistry.wegwijzerRegels(p).stream()
                            .noneMatch(r -> r.tekstKey().endsWith(".doorn")),
                    "Kantlijn does not know her");

            // A kietel on hedge 1 at this point must not mark it as had or change the quest's
            // status from 0.
            op(helper, p, Z9VerhaalPlekken.poi("z9_heg_1"));
            Z9Haken.kietel(p, 1, false);
            helper.assertTrue(!Z9Haken.gehad(p, "heg_1") && Questlog.status(p, q.id()) == 0,
                    "the hedge stays shut");

            // The click on z9_geeuw must start the quest and set the z9_doorn_gevonden flag; the
            // signpost then names her.
            klik(helper, p, "z9_geeuw", 0);
            helper.assertTrue(Questlog.actief(p, q.id()) && Questlog.vlag(p, "z9_doorn_gevonden"),
                    "a click on Geeuw");
            helper.assertTrue(Z9VerhaalRegistry.wegwijzerRegels(p).stream()
                            .anyMatch(r -> r.tekstKey().endsWith(".doorn")),
                    "now she is named");

            // Hedges 1 to 3 are each tickled twice, with vergeetBij before every call so the
            // repeat is not blocked by leftover state; goal 1 must still count each hedge once.
            for (int i = 1; i <= 3; i++) {
                // Elke heg twee keer: hij telt maar één keer.
                Z9Haken.vergeetBij(p);
                Z9Haken.kietel(p, i, false);
                Z9Haken.vergeetBij(p);
                Z9Haken.kietel(p, i, false);
            }
            helper.assertTrue(Questlog.doelKlaar(p, q, 1), "three hedges, each counts once: "
                    + Questlog.waarde(p, q, 1));

            // The place z9_doorn must exist, there must be 6 captains, and no travel map name may
            // contain "doorn".
            helper.assertTrue(Z9WereldPlekken.plek("z9_doorn") != null
                            && Z9Reizen.KAPITEINS.size() == 6
                            && ReiskaartIndeling.NAMEN.stream().noneMatch(n -> n.toString().contains("doorn")),
                    "never on the travel map");
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * Checks per-player visibility, closing lines, strips, letters and the dog-ear, then that all
     * of it survives a simulated logout and login.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void perSpeler(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Language t = Language.getInstance();
        // The other slices' actions are removed here too and restored in finally.
        Map<String, BiConsumer<ServerPlayer, String>> weg = zonderAnderen();
        try {
            Z9VerhaalRegistry.klaarzetten(p, 60);

            // At the start the wolf, the garden king and the visiting king are hidden, and
            // z9_nogmeer is shown.
            helper.assertTrue(!Z9Zicht.ziet(p, "z9_wolf") && Z9Zicht.ziet(p, "z9_nogmeer")
                    && !Z9Zicht.ziet(p, "z9_nogmeer_tuin") && !Z9Zicht.ziet(p, "z9_nogmeer_bezoek"),
                    "at first");
            // After the wolf quest is marked done and the markies quest taken, the wolf and the
            // visiting king become visible.
            klaarQuest(p, "z9_bi2_wolf");
            Questlog.neemAan(p, Quests.van("z9_la2_markies"));
            helper.assertTrue(Z9Zicht.ziet(p, "z9_wolf") && Z9Zicht.ziet(p, "z9_nogmeer_bezoek"),
                    "the wolf with his scarf, the king visiting");
            helper.assertTrue(Z9Haken.naRegels(p, "z9_vlechtje").isEmpty(), "no closing lines yet");

            // The langzaam and spoel pair runs twice, with Praat.vergeet between. Afterwards
            // exactly the toren and repel slots must be set, and the dog-ear must still be closed.
            klaarQuest(p, "z9_vl3_vlecht");
            klaarQuest(p, "z9_re2_raad");
            Z9Haken.langzaam(p);
            Z9Verhaal.spoel(p);
            Praat.vergeet(p);
            Z9Haken.langzaam(p);
            Z9Verhaal.spoel(p);
            helper.assertTrue(Z9Stand.slot(p, "toren") && Z9Stand.slot(p, "repel")
                            && Z9Stand.aantal(p) == 2 && !Z9Stand.ezelsoor(p),
                    "two closing lines: " + Z9Stand.aantal(p));
            // Vlechtje now has after-lines and guhbin none; the king has moved from z9_nogmeer to
            // the garden entry.
            helper.assertTrue(!Z9Haken.naRegels(p, "z9_vlechtje").isEmpty()
                            && Z9Haken.naRegels(p, "z9_guhbin").isEmpty()
                            && !Z9Zicht.ziet(p, "z9_nogmeer") && Z9Zicht.ziet(p, "z9_nogmeer_tuin"),
                    "the lines of after, and the king in the garden");

            // ---- de strookjes ----
            for (String k : Z9VerhaalPlekken.STROOK.keySet()) {
                // Each STROOK key is parsed as an int, so every key must be a number or parseInt
                // throws.
                op(helper, p, Z9VerhaalPlekken.STROOK.get(k));
                helper.assertTrue(Z9Stand.strook(p, Integer.parseInt(k))
                                && t.has("vadsrijk.z9verhaal.strook." + k), "strip " + k + " found");
            }
            // All 32 strips must be counted in Z9Stand, stored in the z9_strook map and marked as
            // strookjes_alle.
            helper.assertTrue(Z9Stand.strookjes(p) == 32
                    && Questlog.map(p, "z9_strook").size() == 32
                    && Z9Haken.gehad(p, "strookjes_alle"), "all strips");

            // leesVoor runs with all strips, then with strip 5 cleared, and strip 5 is set back
            // after. No assertion follows, so these calls only have to run without throwing.
            Z9Vondsten.leesVoor(p);
            Z9Stand.zetStrook(p, 5, false);
            Z9Vondsten.leesVoor(p);
            Z9Stand.zetStrook(p, 5, true);

            // ---- de brieven ----
            Z9Verhaal.brief(p, "lezer");
            // The lezer letter is not given while the closing lines are missing.
            helper.assertTrue(!Z9Verhaal.heeftBrief(p, "lezer"), "the last letter waits for thirteen closing lines");
            // The conversation is cleared so the steps on the knip and strook letter spots are not
            // blocked.
            Praat.vergeet(p);
            op(helper, p, Z9VerhaalPlekken.BRIEF.get("knip"));
            op(helper, p, Z9VerhaalPlekken.BRIEF.get("strook"));

            // All slots are set through Z9Verhaal.zetSlot before the voetnoot click; afterwards
            // every letter in BRIEVEN must be held.
            for (String s : Z9Ids.SPROOKJES)
                Z9Verhaal.zetSlot(p, s);
            klik(helper, p, "z9_voetnoot", 0);
            helper.assertTrue(Z9Ids.BRIEVEN.stream().allMatch(b -> Z9Verhaal.heeftBrief(p, b)),
                    "three letters");
            // A flush after langzaam must then set the dog-ear.
            Z9Haken.langzaam(p);
            Z9Verhaal.spoel(p);
            helper.assertTrue(Z9Stand.ezelsoor(p), "and the dog-ear by its net");

            // ---- na uit- en inloggen hetzelfde ----
            Map<String, Boolean> voor = new HashMap<>();
            // Snapshots visibility, the state payload and the book count before the logout.
            Z9Zicht.ids().forEach(i -> voor.put(i, Z9Zicht.ziet(p, i)));
            Z9StandPayload stand = Z9Stand.van(p);
            // The count from here must exceed 40 and match after the login.
            int boek = Voltooiing.tel(p, Voltooiing.zone("zone9")).klaar();

            // Copies are taken before the wipe, so the wipe cannot clear them. Both are put back
            // after uitgelogd and Z9Verhaal.vergeet, the quest data under the "npc" key.
            CompoundTag npc = Questlog.data(p).copy();
            CompoundTag eigen = Spelers.data(p).extra("z9verhaal").copy();
            Questlog.wisAlles(p);
            Spelers.data(p).extra.remove("z9verhaal");
            Z9Haken.uitgelogd(p);
            Z9Verhaal.vergeet(p);
            Spelers.data(p).extra.put("npc", npc);
            Spelers.data(p).extra.put("z9verhaal", eigen);

            // Every visibility flag, the state payload and the book count must match the values
            // from before.
            voor.forEach((i, v) -> helper.assertTrue(Z9Zicht.ziet(p, i) == v, i + " the same after logging in"));
            helper.assertTrue(Z9Stand.van(p).equals(stand) && boek > 40
                    && Voltooiing.tel(p, Voltooiing.zone("zone9")).klaar() == boek, "the same picture, the book the same: " + boek);
        } finally {
            QuestMotor.ACTIES.putAll(weg);
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * Checks that three goals can still be finished: the choir after long waiting, guessing after
     * wrong names, and the drag after a detour.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void nooitVast(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // If no z9_spel action is registered, a no-op one is added for this test and removed in
        // finally; an existing action is left in place.
        boolean was = QuestMotor.ACTIES.containsKey("z9_spel");
        if (!was) QuestMotor.ACTIES.put("z9_spel", (a, b) -> { });
        try {
            Z9VerhaalRegistry.klaarzetten(p, 60);

            // ---- het koor ----
            Quest q = Quests.van("z9_le1_koor");
            Questlog.neemAan(p, q);
            klik(helper, p, "z9_kwaak", 0);
            // 359 story steps at z9_koor_spel must not count goal 1; the 360th must.
            for (int i = 0; i < 359; i++) bij(helper, p, "z9_koor_spel");
            helper.assertTrue(!Questlog.doelKlaar(p, q, 1), "not at once");
            bij(helper, p, "z9_koor_spel");
            helper.assertTrue(Questlog.doelKlaar(p, q, 1), "then somebody helps");

            // ---- raden ----
            Questlog.neemAan(p, Quests.van("z9_re2_raad"));
            // The same quest is looked up again to read its values.
            Quest r = Quests.van("z9_re2_raad");
            // In each of three rounds, picking RAAD_GOED[i] leaves the value at i and the choice
            // open, and option 3 then raises it to i + 1; Z9Keuze.vergeet closes the choice before
            // the next round.
            for (int i = 0; i < 3; i++) {
                klik2(helper, p, "z9_repelguhtje", 1);
                Z9Keuze.kies(p, Z9Haken.RAAD_GOED[i]);
                helper.assertTrue(Questlog.waarde(p, r, 0) == i && Z9Keuze.open(p),
                        "the right name does not count, round " + i);
                Z9Keuze.kies(p, 3);
                helper.assertTrue(Questlog.waarde(p, r, 0) == i + 1, "a wrong one does, round " + i);
                Z9Keuze.vergeet(p);
            }

            // ---- de sleep: met een omweg valt hij ----
            Quest h = Quests.van("z9_gh2_optocht");
            Questlog.neemAan(p, h);
            // Three runs go from the start, 8 blocks along x while sprinting, then to the end
            // without sprinting; none may count goal 0.
            for (int i = 0; i < 3; i++) {
                op(helper, p, Z9VerhaalPlekken.poi("z9_sleep_start"));
                p.setSprinting(true);
                op(helper, p, Z9VerhaalPlekken.poi("z9_sleep_start").offset(8, 0, 0));
                p.setSprinting(false);
                op(helper, p, Z9VerhaalPlekken.poi("z9_sleep_eind"));
                helper.assertTrue(!Questlog.doelKlaar(p, h, 0), "dropped " + (i + 1));
            }
            // A direct sprint from the start to the end must count goal 0.
            op(helper, p, Z9VerhaalPlekken.poi("z9_sleep_start"));
            p.setSprinting(true);
            op(helper, p, Z9VerhaalPlekken.poi("z9_sleep_eind"));
            p.setSprinting(false);
            helper.assertTrue(Questlog.doelKlaar(p, h, 0), "the pages hold it");
        } finally {
            if (!was) QuestMotor.ACTIES.remove("z9_spel");
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * Checks zone 8 NPCs with ZonePoortConfig.TEST switched between 8 and 9.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zone8PraatErover(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Language t = Language.getInstance();
        try {
            // With the test setting at 8, clicking z8_nergens must not mark extra_nergens as had.
            ZonePoortConfig.TEST = 8;
            klik(helper, p, "z8_nergens", 0);
            helper.assertTrue(!Z9Haken.gehad(p, "extra_nergens"), "closed: nothing");

            // At 9, z8_nergens counts but z8_veerman still waits.
            ZonePoortConfig.TEST = 9;
            klik(helper, p, "z8_nergens", 1);
            klik(helper, p, "z8_veerman", 2);
            helper.assertTrue(Z9Haken.gehad(p, "extra_nergens") && !Z9Haken.gehad(p, "extra_veerman"),
                    "open: the guard; the ferryman waits");

            // Once every slot is set through Z9Stand.zetSlot, both extra_nergens.uit and
            // extra_veerman must be marked as had.
            Z9Ids.SPROOKJES.forEach(s -> Z9Stand.zetSlot(p, s, true));
            klik(helper, p, "z8_nergens", 3);
            klik(helper, p, "z8_veerman", 4);
            helper.assertTrue(Z9Haken.gehad(p, "extra_nergens.uit")
                    && Z9Haken.gehad(p, "extra_veerman"), "both");

            // The three extra texts must also be translated.
            for (String k : List.of("nergens", "nergens.uit", "veerman"))
                helper.assertTrue(t.has("vadsrijk.z9verhaal.extra." + k), k);
        } finally {
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * Checks the pets given by strips and quest sc2, and the wolf-waking hook.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void huisdierenEnWolf(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Without a z9_huisdier action the test succeeds and returns early; the finally block
            // still runs klaar.
            if (!QuestMotor.ACTIES.containsKey("z9_huisdier")) {
                helper.succeed(); // zonder huisdieren-slice niets te testen
                return;
            }

            // Strips 1 to 31 do not give boekenwurmpje; strip 32 does.
            for (int k = 1; k <= 31; k++) Z9Vondsten.vindStrook(p, k);
            helper.assertTrue(!Huisdieren.heeft(p, "boekenwurmpje"), "31 strips: not yet");
            Z9Vondsten.vindStrook(p, 32);
            helper.assertTrue(Huisdieren.heeft(p, "boekenwurmpje"), "32 strips: the bookworm");

            // Runs the finishing action of quest z9_sc2_overkant directly, with null as its third
            // argument.
            QuestMotor.doeActie(p, Quests.van("z9_sc2_overkant").actieKlaar(), null);
            helper.assertTrue(Huisdieren.heeft(p, "schaakpionnetje"), "sc2: the little pawn");

            Praat.vergeet(p);
            Z9Verhaal.spoel(p);
            // The wolf entity type is looked up by identifier and spawned at relative position 1,
            // 1, 1.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                    .getValue(Identifier.parse("guhs:vr_z9_baas_wolf"));
            Entity wolf = helper.spawn(type, new BlockPos(1, 1, 1));
            // wekWolf must report at least 1; the wolf is then removed.
            helper.assertTrue(Z9Haken.wekWolf(p, helper.getLevel()) >= 1, "the robot finds and wakes the wolf");
            wolf.discard();
        } finally {
            // The pets' stored data is removed, since klaar does not clear it.
            Spelers.data(p).extra.remove("huisdieren");
            klaar(p);
        }
        helper.succeed();
    }

    /**
     * Checks the zone 9 completion book: its categories, their row counts, and that all rows can
     * be finished.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void boekTotHonderd(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Language t = Language.getInstance();
        List<String> fout = new ArrayList<>();
        try {
            Voltooiing.ZoneBoek z = Voltooiing.zone("zone9");
            // The book needs a name key and a title text, and a reward of exactly 120,000.
            eis(fout, "the page and the title", z != null && t.has(z.naamKey())
                    && t.has("gui.guhs.titels.naam." + z.titelId()) && z.beloning() == 120_000L);
            // Expected row counts per category id; together they make 13+32+32+13+1+5+3+3+4+4 =
            // 110 rows.
            Map<String, Integer> wil = Map.ofEntries(
                    Map.entry("slotregels", 13), Map.entry("strookjes", 32),
                    Map.entry("zij", 32), Map.entry("altijd", 13),
                    Map.entry("baas", 1), Map.entry("geheim", 5),
                    Map.entry("schat", 3), Map.entry("brieven", 3),
                    Map.entry("uitkijk", 4), Map.entry("kampvuur", 4));
            // Each listed category must exist with exactly that many rows; categories outside this
            // map are checked only for a name and at least one row.
            for (Map.Entry<String, Integer> e : wil.entrySet())
                eis(fout, e.getKey() + ": " + e.getValue() + " rows", Voltooiing.categorieen(z).stream()
                        .anyMatch(c -> c.id().equals(e.getKey()) && c.dingen().size() == e.getValue()));
            for (Voltooiing.Categorie c : Voltooiing.categorieen(z)) {
                eis(fout, "category " + c.id(), t.has(c.naamKey()) && !c.dingen().isEmpty());
                for (Voltooiing.Ding d : c.dingen()) {
                    eis(fout, c.id() + "/" + d.id() + ": name " + d.naamKey(), t.has(d.naamKey()));
                    // An empty hint key is allowed; any other hint key must be translated.
                    eis(fout, d.id() + ": hint " + d.hintKey(), d.hintKey().isEmpty() || t.has(d.hintKey()));
                }
            }

            // A fresh player must have 0 rows finished.
            eis(fout, "a new player has nothing: " + Voltooiing.tel(p, z).klaar(), Voltooiing.tel(p, z).klaar() == 0);

            // Before the visit there is a travel slot and no travel; after the step on
            // BOEKENLEGGER the slot is gone and the kapitein travel targets include
            // opengeslagen_boek.
            eis(fout, "no travel yet", Z9Reizen.slot(p) != null && !Z9Reizen.magZien(p));
            op(helper, p, Z9WereldPlekken.BOEKENLEGGER);
            eis(fout, "been there: travel", Z9Reizen.slot(p) == null
                    && QuestMotor.reisDoelen(p, "kapitein").contains("opengeslagen_boek"));
            op(helper, p, Z9VerhaalPlekken.poi("z9_noordlint"));
            eis(fout, "the noordlint", Z9Reizen.noordlint(p));

            // Marks all quests, slots, 32 strips, the dog-ear, the doorn flag, every game, the
            // treasures, the letters, the secrets and the lookouts as done, so every row checked
            // below should be KLAAR.
            for (String q : Z9Ids.QUESTS) klaarQuest(p, q);
            for (String s : Z9Ids.SPROOKJES) Z9Stand.zetSlot(p, s, true);
            for (int k = 1; k <= 32; k++) Z9Stand.zetStrook(p, k, true);
            Z9Stand.zetEzelsoor(p, true);
            Questlog.zetVlag(p, "z9_doorn_gevonden", true);
            // Each game is reported as "<name>:gespeeld" under "z9spel".
            for (String s : Z9Ids.SPELEN)
                NpcApi.meld(p, "z9spel", s + ":gespeeld");
            Z9VerhaalPlekken.SCHAT.values().forEach(b -> op(helper, p, b));
            Z9Ids.BRIEVEN.forEach(b -> Questlog.map(p, "z9_brieven").putBoolean(b, true));
            Z9Vondsten.GEHEIMEN.forEach(g -> op(helper, p, Z9VerhaalPlekken.poi(g)));
            Z9VerhaalPlekken.UITKIJK_IDS.forEach(u -> op(helper, p, Z9VerhaalPlekken.poi(u)));

            for (Voltooiing.Categorie c : Voltooiing.categorieen(z))
                for (Voltooiing.Ding d : c.dingen()) {
                    // Latere, losse en kampvuur-rijen worden hier niet afgevinkt.
                    if (c.later() || d.los() || c.id().equals("kampvuur")) continue;
                    // Each remaining row's state function must return KLAAR for this player.
                    eis(fout, "cannot be done: " + c.id() + "/" + d.id(), d.staat().apply(p) == Voltooiing.Staat.KLAAR);
                }

            // Back at 8 and refreshed, travel may not be visible and the VERBORGEN check for zone9
            // must return false.
            ZonePoortConfig.TEST = 8;
            Voltooiing.ververs();
            eis(fout, "zone 9 closed: no travel",
                    !Z9Reizen.magZien(p) && !Voltooiing.VERBORGEN.get("zone9").test(p));
        } finally {
            klaar(p);
        }
        af(helper, fout);
    }

    // ---- hulp -------------------------------------------------------------

    private static void eis(List<String> fout, String wat, boolean ok) {
        // Only failures are recorded; the description doubles as the failure message.
        if (!ok) fout.add(wat);
    }

    private static void af(GameTestHelper helper, List<String> fout) {
        // The message shows the total and at most the first 25 entries; with 40 failures it reads
        // "40: [first 25]", and the min keeps subList in range when fewer exist.
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout.subList(0, Math.min(25, fout.size())));
        helper.succeed();
    }

    /** Zet een quest direct op klaar in de questdata. */
    private static void klaarQuest(ServerPlayer p, String id) {
        // Works on a copy of the "q" compound, or an empty one, sets the quest's entry to s = 2
        // and writes the whole compound back. No goals, actions or rewards run; the tests that
        // call this then treat the quest as finished.
        CompoundTag qs = Questlog.data(p).getCompoundOrEmpty("q").copy();
        CompoundTag t = new CompoundTag();
        t.putInt("s", 2);
        qs.put(id, t);
        Questlog.data(p).put("q", qs);
    }

    /**
     * Maps a goal's type to the action meant to count it.
     */
    private static void doe(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
        switch (d.type()) {
            case PRAAT -> klik(helper, p, d.doel(), x);
            // Drops the first four characters of the goal's value before looking up the POI.
            case GEBIED -> op(helper, p, Z9VerhaalPlekken.poi(d.doel().substring(4)));
            case MELD -> meld(helper, p, d, x);
            // Drops the first seven characters to find the VONDST spots for this secret.
            case GEHEIM -> pak(helper, p, d.doel(), Z9VerhaalPlekken.VONDST.get(d.doel().substring(7)));
            // A VERZAMEL goal with kans 0 is picked up at the z9_appel spots; otherwise the
            // required count of items is given directly.
            case VERZAMEL -> {
                if (d.kans() == 0) pak(helper, p, d.doel(), Z9VerhaalPlekken.VONDST.get("z9_appel"));
                else Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
            }
            // Any other type is counted through Questlog.tel. The predicate y == d compares
            // references, so only this goal instance gets the count n.
            default -> Questlog.tel(p, d.type(), y -> y == d, d.n());
        }
    }

    private static void meld(GameTestHelper helper, ServerPlayer p, Quest.Doel d, int x) {
        // Takes the part after the first colon; "z9:wolf" gives "wolf". With no colon, indexOf
        // returns -1 and the whole value is kept.
        String m = d.doel().substring(d.doel().indexOf(':') + 1);
        switch (m) {
            // Every entry of BLUBS is clicked with the same slot index, which works because each
            // NPC is removed right after its click.
            case "handdoek" -> Z9Haken.BLUBS.forEach(b -> klik(helper, p, b, x));
            case "wolf" -> {
                // Erheen lopen alleen is niet genoeg: de wolf moet verslagen worden.
                op(helper, p, Z9VerhaalPlekken.poi(d.plek().substring(4)));
                // After walking to the wolf the goal must still be wanted; it counts only once the
                // spawned wolf is woken, credited 100 damage by this player and defeated.
                helper.assertTrue(Z9Haken.wil(p, d.doel()), "wolf: not by walking up to him");
                GroteBozeWolf w = Z9WolfGameTests.zet(helper.getLevel(), p.position(), p);
                w.maakWakker(p);
                w.bijdragen().schade(p.getUUID(), 100.0);
                w.verslagen(p);
                w.discard();
            }
            case "wolf_soep" -> klik(helper, p, "z9_wolf", x);
            // Option 1 must leave the goal wanted; a second click is followed by losOp.
            case "kikkerkus" -> {
                klik2(helper, p, "z9_kikkerblub", x);
                Z9Keuze.kies(p, 1);
                helper.assertTrue(Z9Haken.wil(p, d.doel()), "no is no");
                klik2(helper, p, "z9_kikkerblub", x);
                Z9Keuze.losOp(p);
            }
            case "complimenten" -> {
                klik2(helper, p, "z9_spiegel", x);
                Z9Keuze.kies(p, 2);
                Z9Keuze.losOp(p);
            }
            case "raad" -> {
                klik2(helper, p, "z9_repelguhtje", x);
                Z9Keuze.losOp(p);
            }
            // Shift is held only while stepping onto each of the three hedges.
            case "heg" -> {
                for (int i = 1; i <= 3; i++) {
                    p.setShiftKeyDown(true);
                    op(helper, p, Z9VerhaalPlekken.poi("z9_heg_" + i));
                    p.setShiftKeyDown(false);
                }
            }
            // The same loop serves both reports; the POI prefix is chosen from the report name.
            case "huis_wolf", "mandje" -> {
                for (int i = 1; i <= 3; i++)
                    op(helper, p, Z9VerhaalPlekken.poi((m.equals("mandje") ? "z9_mandje_" : "z9_bouw_") + i));
            }
            // Each of the three parcels is picked up and then delivered before the next.
            case "pakje" -> {
                for (int i = 1; i <= 3; i++) {
                    op(helper, p, Z9VerhaalPlekken.poi("z9_pakje_" + i));
                    op(helper, p, Z9VerhaalPlekken.poi("z9_pakje_af"));
                }
            }
            // Here the drag is a plain step from start to end.
            case "sleep" -> {
                op(helper, p, Z9VerhaalPlekken.poi("z9_sleep_start"));
                op(helper, p, Z9VerhaalPlekken.poi("z9_sleep_eind"));
            }
            // Each VOORLEES spot is visited, and any choice it opens is passed to losOp.
            case "voorlezen" -> Z9Haken.VOORLEES.forEach(v -> {
                op(helper, p, Z9VerhaalPlekken.poi(v));
                Z9Keuze.losOp(p);
            });
            // Other reports step onto the goal's place, dropping its first four characters, then
            // pass any open choice to losOp.
            default -> {
                op(helper, p, Z9VerhaalPlekken.poi(d.plek().substring(4)));
                Z9Keuze.losOp(p);
            }
        }
    }

    /** Aanklikken, het gesprek afronden en het verhaal laten bijwerken. */
    private static void klik(GameTestHelper helper, ServerPlayer p, String npc, int x) {
        // Finishes the talk and clears it, then flushes the story, so the next click or step
        // starts with no conversation open.
        klik2(helper, p, npc, x);
        QuestMotor.afronden(p);
        Praat.vergeet(p);
        Z9Verhaal.spoel(p);
    }

    /** Alleen aanklikken, zonder af te ronden: voor gesprekken met een keuze. */
    private static void klik2(GameTestHelper helper, ServerPlayer p, String npc, int x) {
        // Clears the previous conversation first; the NPC is removed right after the click while
        // the conversation stays open for the caller to choose.
        Praat.vergeet(p);
        RijkGuh g = guh(helper, npc, x);
        QuestMotor.klik(p, g);
        g.discard();
    }

    private static void pak(GameTestHelper helper, ServerPlayer p, String doel, Map<String, BlockPos> plekken) {
        // Every spot of the find is visited in map order. Where Vondsten.pak returns false, a step
        // onto the block is tried instead. The player's position is restored at the end.
        Vec3 was = p.position();
        for (Map.Entry<String, BlockPos> e : plekken.entrySet()) {
            p.setPos(Vec3.atBottomCenterOf(e.getValue()));
            RijkScenes.vergeet(p);
            if (!Vondsten.pak(p, doel, e.getKey())) op(helper, p, e.getValue());
            Z9Verhaal.spoel(p);
            Praat.vergeet(p);
        }
        p.setPos(was.x, was.y, was.z);
    }

    /** Zet de speler even op een blok, doet één stap en zet hem terug. */
    private static void op(GameTestHelper helper, ServerPlayer p, BlockPos b) {
        // Clears talk, choice and Z9Haken state so a leftover from the previous step cannot block
        // this one, then places the player on the block's centre in x and z.
        Vec3 was = p.position();
        Praat.vergeet(p);
        Z9Keuze.vergeet(p);
        Z9Haken.vergeetBij(p);
        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        Z9Haken.stap(p, helper.getLevel());
        // An open choice is left for the caller to answer; otherwise the conversation is cleared.
        if (!Z9Keuze.open(p)) Praat.vergeet(p);
        Z9Verhaal.spoel(p);
        // The position is restored so later steps start from where the player was.
        p.setPos(was.x, was.y, was.z);
    }

    /** Even bij een plek staan en het verhaal daar laten lopen. */
    private static void bij(GameTestHelper helper, ServerPlayer p, String poi) {
        // Unlike op, no state is cleared and only Z9Haken.verhaal runs, which lets nooitVast
        // repeat it hundreds of times at one spot.
        BlockPos b = Z9VerhaalPlekken.poi(poi);
        Vec3 was = p.position();
        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        Z9Haken.verhaal(p, helper.getLevel());
        p.setPos(was.x, was.y, was.z);
    }

    private static RijkGuh guh(GameTestHelper helper, String id, int x) {
        // Slots form a 3 by 3 grid that repeats every 9 values of x: x = 4 gives (2, 1, 2) and x =
        // 10 gives (2, 1, 1). The spawned entity is cast to RijkGuh and set up from the NPC's
        // definition.
        RijkGuh g = (RijkGuh) helper.spawn(Npcs.type(id), new BlockPos(1 + x % 3, 1, 1 + x / 3 % 3));
        g.stelIn(Npcs.van(id));
        return g;
    }
}
