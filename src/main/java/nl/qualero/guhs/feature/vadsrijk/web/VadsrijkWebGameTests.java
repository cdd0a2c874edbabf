/*
 * GameTests in the vadsrijk_web batch check the web exports on a test server with mock players.
 * They build, validate and write the wiki export. They check that the player snapshot leaves out
 * position and privacy fields and that the profile built from it has the expected sections. They
 * also confirm that exporting leaves a player's extra data untouched, that posities.json hides
 * opted-out players and reduces dungeon players to a status row, and that the zone-6 hidden-place
 * checks work. A failed assertion ends a test early; otherwise it ends with succeed.
 */
package nl.qualero.guhs.feature.vadsrijk.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor de web-exports. */
public class VadsrijkWebGameTests {

    private static final String BATCH = "vadsrijk_web";

    /** Bouwt en controleert de wiki-export en schrijft het bestand weg. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void wikiExport(GameTestHelper helper) {
        // controleer returns null for a valid export, or otherwise a message that ends up in the
        // assertion text.
        JsonObject export = WikiExport.bouw();
        String fout = WikiExport.controleer(export);
        helper.assertTrue(fout == null, "wiki export: " + fout);
        try {
            // The output path comes from the guhs.wikiexport system property, defaulting to a
            // relative file in the working directory.
            Path pad = Path.of(System.getProperty("guhs.wikiexport", "vadsrijk_runtime.json"));
            WikiExport.schrijf(pad);
            // More than 1000 bytes serves as a rough sign that real content was written; any
            // IOException fails the test.
            helper.assertTrue(Files.size(pad) > 1000, "the wiki export file has content");
            System.out.println("[vadsrijk web] wiki export -> " + pad.toAbsolutePath());
        } catch (IOException e) {
            helper.fail("wiki export not written: " + e);
        }
        helper.succeed();
    }

    /** De snapshot bevat geen verboden velden, het profiel de verwachte onderdelen, en atomisch schrijven laat geen .tmp achter. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void allowlist(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        CompoundTag tag = WebExport.snapshot(speler);
        // Keys that would expose coordinates, IP, coins, dimension, area or chat must be absent.
        for (String verboden : new String[]{"x", "y", "z", "pos", "ip", "munten", "dimensie", "gebied", "chat"}) {
            helper.assertTrue(!tag.contains(verboden), "the snapshot never holds '" + verboden + "'");
        }
        // "gezien" must look like 2024-01-31, with four, two and two digits and no time part; a
        // missing key gives "" and fails.
        helper.assertTrue(tag.getStringOr("gezien", "").matches("\\d{4}-\\d{2}-\\d{2}"), "last seen is a date only");
        // A missing "lv" defaults to 0 and fails the check.
        helper.assertTrue(tag.getIntOr("lv", 0) >= 1, "the snapshot has a level");
        // ambachten - alle vier aanwezig
        JsonObject prof = WebExport.profiel(tag);
        helper.assertTrue(prof.has("ambacht"), "the profile has the craft levels");
        for (String ambacht : new String[]{"verzamelen", "vissen", "smeden", "koken"}) {
            // All four crafts must exist, and each must have lv of at least 1.
            helper.assertTrue(prof.getAsJsonObject("ambacht").has(ambacht)
                    && prof.getAsJsonObject("ambacht").getAsJsonObject(ambacht).get("lv").getAsInt() >= 1,
                    "the profile has craft " + ambacht);
        }
        // zonetoegang
        helper.assertTrue(prof.get("zone_toegang").getAsInt() >= 1 && prof.get("zone_hoogste").getAsInt() >= 1,
                "the profile has the zone access");
        // ambacht-stappen
        helper.assertTrue(prof.has("ambacht_stappen") && prof.getAsJsonObject("ambacht_stappen").get("alle").getAsInt() >= 0,
                "the profile has the craft steps");
        helper.assertTrue(prof.get("ambacht_cap").getAsInt() >= 60, "the profile has the craft cap");
        // live status + wereld
        JsonObject status = WebExport.status(helper.getLevel().getServer());
        helper.assertTrue(status.has("online") && status.has("aantal"), "status.json has online + count");
        JsonObject wereld = WebExport.wereld(helper.getLevel().getServer());
        helper.assertTrue(wereld.has("bazen") && wereld.has("dagreset"), "wereld.json has boss timers + the reset");
        // atomisch schrijven: geen .tmp achterlaten
        try {
            // The "hiscores" subfolder does not exist yet in the fresh temp directory, so the read
            // only passes if the write creates it.
            Path dir = Files.createTempDirectory("guhs-web");
            Path bestand = dir.resolve("hiscores").resolve("test.json");
            WebExport.schrijfAtomisch(bestand, "{\"a\":1}");
            // Passes only if the exact content arrived and no test.json.tmp is left beside it.
            helper.assertTrue(Files.readString(bestand).equals("{\"a\":1}") && !Files.exists(bestand.resolveSibling("test.json.tmp")),
                    "atomic write leaves no .tmp");
        } catch (IOException e) {
            helper.fail("atomic write: " + e);
        }
        helper.succeed();
    }

    /** Exporteren mag de gegevens van de speler niet veranderen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void exportVerandertNiets(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        SpelerData data = Spelers.data(speler);
        // de speler is al in zone 3 geweest
        data.extra("zonepoort").putInt("hoogste", 3);
        // kopie van alle extra-gegevens vóór en na de export
        java.util.Map<String, CompoundTag> voor = new java.util.TreeMap<>();
        // Deep copies taken before and after, so in-place changes to a tag are also caught;
        // TreeMap keeps the keys sorted in the failure message.
        data.extra.forEach((sleutel, waarde) -> voor.put(sleutel, waarde.copy()));
        CompoundTag tag = WebExport.snapshot(speler);
        JsonObject prof = WebExport.profiel(tag);
        java.util.Map<String, CompoundTag> na = new java.util.TreeMap<>();
        data.extra.forEach((sleutel, waarde) -> na.put(sleutel, waarde.copy()));
        java.util.Set<String> anders = new java.util.TreeSet<>();
        // The union of keys means that sections added or removed by the export also count as
        // differences.
        java.util.Set<String> alle = new java.util.TreeSet<>(voor.keySet());
        alle.addAll(na.keySet());
        for (String sleutel : alle) {
            // Objects.equals treats a key missing on one side as null, so it is reported as
            // appearing or vanishing.
            if (!java.util.Objects.equals(voor.get(sleutel), na.get(sleutel))) {
                anders.add(sleutel + ": " + voor.get(sleutel) + " -> " + na.get(sleutel));
            }
        }
        helper.assertTrue(anders.isEmpty(), "exporting changed the player's data: " + anders);
        // geen toegang toegekend of opgeslagen
        CompoundTag bank = data.extra("zonepoort");
        helper.assertTrue(!bank.contains("toegang") && !bank.contains("hoogste_quests"),
                "no zone access was granted or stored: " + bank);
        // het profiel telt de hoogst bezochte zone wel mee
        helper.assertTrue(prof.get("zone_hoogste").getAsInt() == 3,
                "the profile reports the highest zone entered: " + prof.get("zone_hoogste"));
        // Clamps ZonePoort.open() to 1..9 and expects access of at least min(3, open). For
        // example, open 2 expects 2, open 5 expects 3, and open 0 is raised to 1.
        int open = Math.max(1, Math.min(9, ZonePoort.open()));
        helper.assertTrue(prof.get("zone_toegang").getAsInt() >= Math.min(3, open),
                "zones 2-3 count as reachable (been there): " + prof.get("zone_toegang"));
        helper.succeed();
    }

    /** posities.json: spelers die zich verbergen ontbreken, spelers in een kerker krijgen alleen een status zonder coördinaten. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void posities(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer gewoon = GuhMockPlayer.of(helper);
        ServerPlayer weg = GuhMockPlayer.of(helper);
        ServerPlayer kerker = GuhMockPlayer.of(helper);
        // één speler in de Spiegelburcht, één in de stad
        Gebieden.Gebied burcht = Gebieden.van("z2_spiegelburcht");
        helper.assertTrue(burcht != null, "the Spiegelburcht area exists");
        Gebieden.Gebied stad = Gebieden.van("zwamzoet");
        helper.assertTrue(stad != null, "Zwamzoet exists");
        // Puts each player in the middle of its area's x/z span, with +0.5 to land mid-block; y is
        // 70 in the city and 60 in the castle.
        gewoon.snapTo((stad.minX() + stad.maxX()) / 2.0 + 0.5, 70, (stad.minZ() + stad.maxZ()) / 2.0 + 0.5);
        kerker.snapTo((burcht.minX() + burcht.maxX()) / 2.0 + 0.5, 60, (burcht.minZ() + burcht.maxZ()) / 2.0 + 0.5);
        WebStats st = WebStats.get(server);
        // Marks this player as hidden; the finally block clears the flag again so the shared
        // server state does not leak into other tests.
        st.zetVerborgen(weg.getUUID(), true);
        java.util.Map<ServerPlayer, String> namen = java.util.Map.of(gewoon, "Gewoontje", weg, "Verstopje", kerker, "Kerkermuis");
        try {
            // The filter accepts every player and names come from the map, so only hiding and
            // dungeon rules decide who is left out.
            JsonObject json = WebPosities.bouw(server, java.util.List.of(gewoon, weg, kerker), speler -> true, namen::get);
            String tekst = json.toString();
            // Searches the whole JSON text, so the hidden name must not appear in any section.
            helper.assertTrue(!tekst.contains("Verstopje"), "an opted-out player is nowhere in posities.json");
            JsonArray sp = json.getAsJsonArray("spelers");
            JsonArray stat = json.getAsJsonArray("status");
            // Exactly one row, because the hidden player is dropped and the dungeon player goes to
            // the status list.
            helper.assertTrue(sp.size() == 1, "one visible player, got " + sp);
            JsonObject r = sp.get(0).getAsJsonObject();
            helper.assertTrue(r.get("naam").getAsString().equals("Gewoontje") && r.has("x") && r.has("z")
                            && r.has("level") && r.has("klasse") && r.has("zone"),
                    "the visible player has name, x, z, level and class: " + r);
            // Identifying and money fields must never appear on a position row.
            for (String k : new String[]{"ip", "uuid", "adres", "munten"}) {
                helper.assertTrue(!r.has(k), "a position row never holds '" + k + "'");
            }
            helper.assertTrue(stat.size() == 1, "the dungeon player is a status row: " + stat);
            JsonObject s = stat.get(0).getAsJsonObject();
            helper.assertTrue(s.get("naam").getAsString().equals("Kerkermuis")
                            && s.get("waar").getAsString().equals("in een kerker") && !s.has("x") && !s.has("z"),
                    "the dungeon player has a status and no coordinates: " + s);
            helper.assertTrue(json.has("schepen") && json.has("tijd"), "posities.json has the airships + a time stamp");
            // Confirms the city spot itself is not a hidden place, so the visible row is not a
            // side effect of the test position.
            helper.assertTrue(WebPosities.verborgenPlek(gewoon) == null, "the test spot is not a hidden place");
        } finally {
            st.zetVerborgen(weg.getUUID(), false);
        }
        helper.succeed();
    }

    /** Verborgen plekken in zone 6: de raid-toren en de kerker. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void positiesZone6(GameTestHelper helper) {
        // At least the raid tower and the zone-6 dungeon must be registered.
        helper.assertTrue(WebPosities.VERBORGEN_PLEKKEN.size() >= 2,
                "the raid + the zone-6 dungeon hooks are registered");
        // The same x/z is probed at two heights: y 31 must count as inside the dungeon and y 75
        // must not.
        helper.assertTrue(WebPosities.inZ6Kerker(4000.5, 31, -970.5),
                "the Verzonken Sterrenwacht rooms are a hidden place");
        helper.assertTrue(!WebPosities.inZ6Kerker(4000.5, 75, -970.5),
                "the desert above the dungeon is not hidden");
        // Probes the block centre one above the anchor, which must lie inside the tower.
        helper.assertTrue(Z6RaidPlekken.inToren(Z6RaidPlekken.anker().getX() + 0.5,
                        Z6RaidPlekken.anker().getY() + 1, Z6RaidPlekken.anker().getZ() + 0.5),
                "the raid tower anchor is inside the tower");
        helper.succeed();
    }
}
