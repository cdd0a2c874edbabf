/*
 * Loads every quest definition from JSON resources once, on the first call to alle(), into an
 * ordered map keyed by id that cannot be changed afterwards. laad reads four base files and then
 * seven more, where a later quest with the same id replaces the earlier one. voegIn then places
 * the crafting quests directly after the quest named in their 'voeg_na' and applies any
 * replacement 'na' lists. quest() turns each JSON object into a Quest, filling absent fields with
 * defaults through str, arr, strs and dingen. A missing or unreadable file is logged and skipped,
 * so loading itself does not fail.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Alle Vadsrijk-quests, eenmalig geladen uit de quest-bestanden in de resources.
 */
public final class Quests {

    private static final Logger LOG = LogUtils.getLogger();

    public static final String BESTAND = "/data/guhs/vadsrijk/npc/quests.json";
    public static final String BESTAND_Z2 = "/data/guhs/vadsrijk/npc/quests_z2.json";
    public static final String BESTAND_Z3 = "/data/guhs/vadsrijk/npc/quests_z3.json";
    public static final String BESTAND_Z4 = "/data/guhs/vadsrijk/npc/quests_z4.json";
    public static final String BESTAND_Z5 = "/data/guhs/vadsrijk/npc/quests_z5.json";
    public static final String BESTAND_Z6 = "/data/guhs/vadsrijk/npc/quests_z6.json";
    public static final String BESTAND_Z7 = "/data/guhs/vadsrijk/npc/quests_z7.json";
    public static final String BESTAND_NL = "/data/guhs/vadsrijk/npc/quests_nl.json";
    public static final String BESTAND_Z8 = "/data/guhs/vadsrijk/npc/quests_z8.json";
    public static final String BESTAND_Z9 = "/data/guhs/vadsrijk/npc/quests_z9.json";
    public static final String BESTAND_PP = "/data/guhs/vadsrijk/npc/quests_pp.json";
    public static final String BESTAND_AMBACHT = "/data/guhs/vadsrijk/npc/quests_ambacht.json";

    private Quests() {}

    /**
     * Volatile, so a thread that reads a non-null value at the first check also sees the fully
     * built map without taking the lock.
     */
    private static volatile Map<String, Quest> alle;

    /**
     * The check is repeated inside the lock, so concurrent first calls still run laad only once;
     * after that, reads take no lock.
     */
    public static Map<String, Quest> alle() {
        Map<String, Quest> a = alle;
        if (a == null) {
            synchronized (Quests.class) {
                if (alle == null) alle = laad();
                a = alle;
            }
        }
        return a;
    }

    @Nullable
    public static Quest van(String id) {
        // Returns null for an unknown id.
        return alle().get(id);
    }

    // ---------- laden ---------------------------------------------------

    private static Map<String, Quest> laad() {
        Map<String, Quest> m = new LinkedHashMap<>();
        // Quests are put one by one, so a file that fails to parse partway through keeps the
        // quests read before the error.
        for (String bestand : new String[] {BESTAND, BESTAND_Z2, BESTAND_Z3, BESTAND_Z4}) {
            try (InputStream in = Quests.class.getResourceAsStream(bestand)) {
                if (in == null) {
                    LOG.error("Vadsrijk npc: {} is missing", bestand);
                    continue;
                }
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
                // A file without a 'quests' array fails here and is logged like an unreadable
                // file.
                for (JsonElement e : root.getAsJsonArray("quests")) {
                    Quest q = quest(e.getAsJsonObject());
                    // In a LinkedHashMap, replacing an existing id keeps that quest's original
                    // position and swaps only the value.
                    m.put(q.id(), q);
                }
            } catch (Exception e) {
                LOG.error("Vadsrijk npc: could not read {}", bestand, e);
            }
        }
        // Latere bestanden overschrijven quests met dezelfde id.
        leesNa(m, BESTAND_Z5);
        leesNa(m, BESTAND_Z6);
        leesNa(m, BESTAND_Z7);
        leesNa(m, BESTAND_NL);
        leesNa(m, BESTAND_Z8);
        leesNa(m, BESTAND_Z9);
        leesNa(m, BESTAND_PP);
        // De ambacht-quests komen direct na de quest uit hun 'voeg_na'.
        return Collections.unmodifiableMap(voegIn(m, BESTAND_AMBACHT));
    }

    /**
     * Returns m unchanged if the file is missing or unreadable, so neither insertions nor 'na'
     * patches apply in that case.
     */
    static Map<String, Quest> voegIn(Map<String, Quest> m, String bestand) {
        // Quests per 'voeg_na'-id in bestandsvolgorde, en vervangende 'na'-lijsten per quest.
        Map<String, List<Quest>> na = new LinkedHashMap<>();
        Map<String, List<String>> patch = new LinkedHashMap<>();
        try (InputStream in = Quests.class.getResourceAsStream(bestand)) {
            if (in == null) {
                LOG.error("Vadsrijk npc: {} is missing", bestand);
                return m;
            }
            JsonObject root = JsonParser
                .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("quests")) {
                JsonObject o = e.getAsJsonObject();
                // A quest without 'voeg_na' is filed under the empty key, which no known quest id
                // matches, so it ends up at the end.
                na.computeIfAbsent(str(o, "voeg_na", ""), k -> new ArrayList<>()).add(quest(o));
            }
            if (root.has("na_patch")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("na_patch").entrySet()) {
                    // A patch replaces the whole 'na' list of the quest with that id; it does not
                    // merge with it.
                    patch.put(e.getKey(), strs(e.getValue().getAsJsonArray()));
                }
            }
        } catch (Exception e) {
            LOG.error("Vadsrijk npc: could not read {}", bestand, e);
            return m;
        }
        // Ingevoegde quests komen direct na hun voorganger, ook na elkaar.
        Map<String, Quest> uit = new LinkedHashMap<>();
        // Example: m holds A and B, with A: [X, Y] and X: [Z]. After A is output, Y and then X are
        // pushed to the front, giving X, Y. X outputs and pushes Z, giving Z, Y. The result is A,
        // X, Z, Y, B.
        ArrayDeque<Quest> rij = new ArrayDeque<>();
        for (Quest q : m.values()) {
            rij.add(q);
            while (!rij.isEmpty()) {
                Quest x = rij.poll();
                List<String> nieuw = patch.get(x.id());
                // Inserted quests pass through this same line, so they can be patched too.
                uit.put(x.id(), nieuw == null ? x : metNa(x, nieuw));
                // Removing the list means each group is inserted only once; whatever is left
                // afterwards had no known predecessor.
                List<Quest> erna = na.remove(x.id());
                if (erna != null) for (int i = erna.size() - 1; i >= 0; i--) rij.addFirst(erna.get(i));
            }
        }
        // Wat aan geen bekende quest hing, komt achteraan.
        for (List<Quest> rest : na.values()) for (Quest q : rest) {
            LOG.warn("Vadsrijk npc: craft step {} has no place in the questlog", q.id());
            uit.put(q.id(), q);
        }
        return uit;
    }

    /**
     * Builds a copy that differs only in its 'na' list.
     */
    static Quest metNa(Quest q, List<String> na) {
        return new Quest(q.id(), q.soort(), q.gever(), q.inleveren(), q.lv(), List.copyOf(na),
            q.klasse(), q.auto(), q.doelen(), q.beloning(), q.aanbod(), q.klaar(), q.praat(),
            q.actieAanname(), q.actieKlaar(), q.startItems());
    }

    private static void leesNa(Map<String, Quest> m, String bestand) {
        try (InputStream in = Quests.class.getResourceAsStream(bestand)) {
            if (in == null) {
                LOG.error("Vadsrijk npc: {} is missing", bestand);
                return;
            }
            JsonObject root = JsonParser
                .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("quests")) {
                Quest q = quest(e.getAsJsonObject());
                m.put(q.id(), q);
            }
        } catch (Exception e) {
            LOG.error("Vadsrijk npc: could not read {}", bestand, e);
        }
    }

    /**
     * A missing 'id' throws, and the whole rest of that file is skipped by the caller's catch.
     * Other defaults: goal target "*", count 1, chance 0.0, kind "zij", hand-in NPC equal to the
     * giver, level 1, no class.
     */
    private static Quest quest(JsonObject o) {
        String id = o.get("id").getAsString();
        String gever = str(o, "gever", "");
        List<Quest.Doel> doelen = new ArrayList<>();
        for (JsonElement e : arr(o, "doelen")) {
            JsonObject d = e.getAsJsonObject();
            doelen.add(new Quest.Doel(Quest.Doel.Type.van(d.get("soort").getAsString()),
                str(d, "doel", "*"), d.has("n") ? d.get("n").getAsInt() : 1,
                str(d, "bron", ""), d.has("kans") ? d.get("kans").getAsDouble() : 0.0,
                str(d, "plek", "")));
        }
        // Without 'beloning', the reward is 0 xp, 0 coins, no items, no weapon and an empty loot
        // key.
        JsonObject b = o.has("beloning") ? o.getAsJsonObject("beloning") : new JsonObject();
        Quest.Beloning bel = new Quest.Beloning(
            b.has("xp") ? b.get("xp").getAsLong() : 0,
            b.has("munten") ? b.get("munten").getAsLong() : 0,
            dingen(arr(b, "items")),
            b.has("wapen") && b.get("wapen").getAsBoolean(),
            str(b, "loot", ""));
        Map<String, List<String>> praat = new LinkedHashMap<>();
        if (o.has("praat")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("praat").entrySet()) {
                praat.put(e.getKey(), strs(e.getValue().getAsJsonArray()));
            }
        }
        List<String> na = strs(arr(o, "na"));
        return new Quest(id, Quest.Soort.van(str(o, "soort", "zij")), gever,
            str(o, "inleveren", gever),
            o.has("lv") ? o.get("lv").getAsInt() : 1,
            na,
            o.has("klasse") ? o.get("klasse").getAsString() : null,
            o.has("auto") && o.get("auto").getAsBoolean(),
            List.copyOf(doelen),
            bel,
            strs(arr(o, "aanbod")),
            strs(arr(o, "klaar")),
            praat,
            str(o, "actie_aanname", ""),
            str(o, "actie_klaar", ""),
            dingen(arr(o, "start_items")));
    }

    private static List<Quest.Beloning.Ding> dingen(JsonArray a) {
        List<Quest.Beloning.Ding> l = new ArrayList<>();
        for (JsonElement e : a) {
            JsonArray x = e.getAsJsonArray();
            // Each entry is an array of item id and count; a one-element entry such as ["x"] gives
            // count 1.
            l.add(new Quest.Beloning.Ding(x.get(0).getAsString(),
                x.size() > 1 ? x.get(1).getAsInt() : 1));
        }
        return List.copyOf(l);
    }

    private static JsonArray arr(JsonObject o, String k) {
        // Returns a fresh empty array for an absent key, so callers can loop over the result
        // without a null check.
        return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static List<String> strs(JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsString());
        return List.copyOf(l);
    }

    private static String str(JsonObject o, String k, String standaard) {
        // An explicit JSON null counts as absent and gives the default.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : standaard;
    }
}
