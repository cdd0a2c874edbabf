package nl.qualero.guhs.feature.vadsrijk.kern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.gametest.framework.GameTestHelper;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.gametest.GuhTest;

/** De teksten-keuring: elke naam en elke zin die het spel toont, in beide talen. */
public class VadsrijkTaalGameTests {

    private static final String BATCH = "vadsrijk_taal";

    /** Alle sleutels uit lang/<naam>.json; leeg als het bestand ontbreekt of niet leesbaar is. */
    private static Set<String> taal(String naam) {
        Set<String> s = new HashSet<>();
        // The leading slash makes the path absolute, so it resolves from the classpath root rather
        // than from this class's package.
        try (InputStream in = VadsrijkTaalGameTests.class.getResourceAsStream("/assets/guhs/lang/" + naam + ".json")) {
            // A missing or unreadable file yields an empty set, so eis then reports every key as
            // missing for that language instead of the test crashing.
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                s.addAll(o.keySet());
            }
        } catch (Exception ignored) {
        }
        return s;
    }

    /** Eis dat elke sleutel in beide talen bestaat; faal anders met alle ontbrekenden. */
    private static void eis(GameTestHelper helper, String wat, List<String> keys) {
        Set<String> nl = taal("nl_nl");
        Set<String> en = taal("en_us");
        // Sorted so the failure message lists missing keys in a stable order; each key can appear
        // once per language.
        TreeSet<String> mis = new TreeSet<>();
        for (String k : keys) {
            if (!nl.contains(k)) mis.add(k + " (nl)");
            if (!en.contains(k)) mis.add(k + " (en)");
        }
        if (!mis.isEmpty()) helper.fail(wat + ": " + mis.size() + " ontbreken: " + mis);
    }

    /** Elk register-gebied registreert een naam die beide talen kennen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void gebiedNamen(GameTestHelper helper) {
        // distinct() because several areas may share one name key; copied into an ArrayList
        // because toList() is unmodifiable and the next line adds to it.
        List<String> keys = new ArrayList<>(Gebieden.alle().stream().map(Gebieden.Gebied::naamKey).distinct().toList());
        keys.add("vadsrijk.kern.gebied.veilig");
        // Guards against a pass with nothing checked: with no areas registered, eis would find
        // nothing missing.
        helper.assertTrue(keys.size() > 40, "the zones registered their areas (" + keys.size() + ")");
        eis(helper, "gebiedsnamen", keys);
        helper.succeed();
    }

    /** Elke npc-naam, quest-titel, quest-tekst en elk doel in beide talen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void npcEnQuestTeksten(GameTestHelper helper) {
        List<String> keys = new ArrayList<>();
        for (NpcDef d : Npcs.alle()) keys.add(d.naamKey());
        for (Quest q : Quests.alle().values()) {
            keys.add(q.titelKey());
            keys.add(q.tekstKey());
            for (int i = 0; i < q.doelen().size(); i++) keys.add(q.doelKey(i));
        }
        eis(helper, "npc/quest-teksten", keys);
        helper.succeed();
    }
}
