/*
 * Turns a QuestRobot.Rapport into per-zone counts, a text summary and two files in the questrobot
 * folder under the game directory. schrijf first writes robot.json with totZone, ms, the general
 * lines, every quest result and every target position. It then writes robot.md with the summary,
 * the general lines and only the quests that were not completed cleanly, and returns the JSON
 * path. samenvatting is also used by the command and the game test for their in-game and log
 * output.
 */
package nl.qualero.guhs.feature.vadsrijk.questrobot;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Werkt de uitslag weg naar {@code questrobot/robot.md} in de spelmap (de
 * leesbare samenvatting + alleen de quests met incidenten) en
 * {@code robot.json} (alle uitslagen en doelen).
 */
public final class RobotRapport {
    private RobotRapport() {
    }

    public static Path map() {
        return FMLPaths.GAMEDIR.get().resolve("questrobot");
    }

    /** Per zone: {gehaald, vast, overige (niet gestart)}. */
    public static Map<Integer, int[]> tellingen(QuestRobot.Rapport r) {
        // A TreeMap keeps the zones in ascending order, so the summary lists zone 1 first.
        Map<Integer, int[]> m = new TreeMap<>();
        for (QuestRobot.Uitslag u : r.quests.values()) {
            // A zone gets a zeroed counter array the first time one of its quests is seen; zones
            // without quests do not appear at all.
            int[] t = m.computeIfAbsent(u.zone, z -> new int[3]);
            // Any status other than gehaald or vast counts as not started in slot 2.
            t[u.status.equals("gehaald") ? 0 : u.status.equals("vast") ? 1 : 2]++;
        }
        return m;
    }

    public static String samenvatting(QuestRobot.Rapport r) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, int[]> e : tellingen(r).entrySet()) {
            final int[] t = e.getValue();
            // For example, counts {3, 1, 2} for zone 2 give the line "zone 2: 3 gehaald, 1 vast, 2
            // niet gestart".
            sb.append("zone ").append(e.getKey()).append(": ").append(t[0]).append(" gehaald, ")
                    .append(t[1]).append(" vast, ").append(t[2]).append(" niet gestart\n");
        }
        return sb.toString();
    }

    public static Path schrijf(QuestRobot.Rapport r) throws IOException {
        Path dir = map();
        // Creates the folder if needed; if that fails, the IOException reaches the caller.
        Files.createDirectories(dir);

        JsonObject o = new JsonObject();
        o.addProperty("totZone", r.totZone);
        o.addProperty("ms", r.ms);
        JsonArray alg = new JsonArray();
        r.algemeen.forEach(alg::add);
        o.add("algemeen", alg);
        JsonArray qs = new JsonArray();
        for (QuestRobot.Uitslag u : r.quests.values()) {
            JsonObject q = new JsonObject();
            q.addProperty("quest", u.quest);
            q.addProperty("zone", u.zone);
            q.addProperty("soort", u.soort);
            q.addProperty("status", u.status);
            // stap and waarom must not be null, because the Markdown part calls isEmpty on them.
            q.addProperty("stap", u.stap);
            q.addProperty("waarom", u.waarom);
            JsonArray n = new JsonArray();
            u.notities.forEach(n::add);
            q.add("notities", n);
            JsonArray pr = new JsonArray();
            u.problemen.forEach(pr::add);
            q.add("problemen", pr);
            qs.add(q);
        }
        o.add("quests", qs);
        JsonArray ds = new JsonArray();
        for (QuestRobot.Doel d : r.doelen) {
            JsonObject x = new JsonObject();
            x.addProperty("quest", d.quest());
            x.addProperty("wat", d.wat());
            x.addProperty("id", d.id());
            x.addProperty("x", d.pos().getX());
            x.addProperty("y", d.pos().getY());
            x.addProperty("z", d.pos().getZ());
            ds.add(x);
        }
        o.add("doelen", ds);
        Path json = dir.resolve("robot.json");
        // HTML escaping is off, so characters such as < and = stay literal in the JSON; an earlier
        // robot.json is overwritten.
        Files.writeString(json, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(o), StandardCharsets.UTF_8);

        StringBuilder md = new StringBuilder("# Questrobot (alleen de speelronde; "
                + "tools/vadsrijk/questrobot/rapport.py maakt het hele rapport)\n\n");
        // Each newline becomes two spaces plus a newline, a Markdown hard break, so each zone
        // count renders on its own line.
        md.append(samenvatting(r).replace("\n", "  \n")).append('\n');
        r.algemeen.forEach(s -> md.append("- ").append(s).append('\n'));
        md.append('\n');
        for (QuestRobot.Uitslag u : r.quests.values()) {
            // Completed quests with no problems are left out of the Markdown; they appear only in
            // the JSON.
            if (u.status.equals("gehaald") && u.problemen.isEmpty()) continue;
            md.append("- **").append(u.quest).append("** (zone ").append(u.zone)
                    .append(", ").append(u.soort).append("): ").append(u.status);
            if (!u.stap.isEmpty()) md.append(" bij ").append(u.stap);
            if (!u.waarom.isEmpty()) md.append(": ").append(u.waarom);
            md.append('\n');
            u.problemen.forEach(s -> md.append("  - ").append(s).append('\n'));
        }
        // The Markdown is written after the JSON, so if the JSON write throws, robot.md keeps its
        // old content.
        Files.writeString(dir.resolve("robot.md"), md.toString(), StandardCharsets.UTF_8);
        // The command shows this JSON path as the report location.
        return json;
    }
}
