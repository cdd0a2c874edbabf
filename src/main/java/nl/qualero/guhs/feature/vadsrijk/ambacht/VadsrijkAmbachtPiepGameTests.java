/*
 * Game tests for the Paradise basin part of the crafting feature. They cover its gathering spots
 * and their levels, harvesting and hives, hives saved under the old zone number, hiding materials
 * and recipes until the area is seen, the cheese mill block, the sound registrations and the
 * rainbow strength curve. Every test runs in the BATCH group on the empty template and ends with
 * helper.succeed(); a failed assertion ends it sooner. Player tests start from speler. spot makes
 * a one-position gathering spot inside the test area, and tel counts carried items by material id.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.KaasMaken;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.KaasmolentjeBlok;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepGebied;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepSfeer;
import nl.qualero.guhs.feature.vadsrijk.ritme.Steden;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkAmbachtPiepGameTests {

    /**
     * Shared batch name, so all these tests are grouped and run together.
     */
    private static final String BATCH = "vadsrijk_ambacht_piep";

    /**
     * Makes a mock survival player and wipes its quest log, crafting data, Paradise-seen flag and
     * inventory. Level, counter, collection and visibility assertions then start from a known
     * state and not from what an earlier test in the batch left behind.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Questlog.wisAlles(p);
        AmbachtData.reset(p);
        PiepHaken.zetGezien(p, false);
        p.getInventory().clearContent();
        return p;
    }

    /**
     * The spot id is the group id plus "_t" plus n; for example pp_vis_strandje with n = 2 becomes
     * pp_vis_strandje_t2 at relative (3,2,2). Because x is 1 + n % 5, n = 0..4 give x 1..5, and n
     * = 5 lands on x = 1 again. Clearing Grondstoffen for the id drops any resource state stored
     * under that id by an earlier run.
     */
    private static PlekWereld.Spot spot(GameTestHelper helper, AmbachtPlekken.Groep g, int n) {
        PlekWereld.Spot s = new PlekWereld.Spot(g.id() + "_t" + n, g,
                List.of(helper.absolutePos(new BlockPos(1 + (n % 5), 2, 2))), List.of());
        Grondstoffen.get(helper.getLevel().getServer()).wis(s.id());
        return s;
    }

    /**
     * The null check comes before id() so carried items that are not materials are skipped instead
     * of throwing.
     */
    private static int tel(ServerPlayer p, String id) {
        return MateriaalTas.tel(p,
                x -> Materialen.van(x) != null && Materialen.van(x).id().equals(id));
    }

    // elke Paradijs-plek: in het bekken, een eigen niveau, een passende tier en iets te oogsten.
    @GuhTest(template = "empty", batch = BATCH)
    public static void plekkenEnLevels(GameTestHelper helper) {
        // ids collects the Paradise group ids. pluk and vis hold the distinct levels of gathering
        // and fishing spots; being sorted sets, first() and last() give the range and iteration
        // runs in ascending order for the gap check below.
        Set<String> ids = new HashSet<>();
        TreeSet<Integer> pluk = new TreeSet<>();
        TreeSet<Integer> vis = new TreeSet<>();
        for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
            // The pp_ prefix and PiepHaken.is must agree both ways: a pp_ group it does not
            // recognise fails, and so does a recognised group without the prefix.
            if (g.id().startsWith("pp_") != PiepHaken.is(g)) helper.fail(g.id() + ": pp_ and the Paradise number belong together");
            if (!PiepHaken.is(g)) continue;
            ids.add(g.id());
            BlockPos a = g.anker();
            helper.assertTrue(a != null && PiepGebied.in(a.getX(), a.getY(), a.getZ()), g.id() + " in the basin: " + a);
            // Each group needs its own level between 48 and 75, and Verzamelen.nodig must require
            // exactly that level.
            helper.assertTrue(g.eigenLevel() && g.level() >= 48 && g.level() <= 75
                    && g.level() <= 80 && Verzamelen.nodig(g) == g.level(),
                    g.id() + ": level " + g.level());
            // Hives are checked only for a honey material that is itself of the KORF kind. They
            // skip the tier check and never enter the pluk or vis level sets.
            if (g.soort() == NodeSoort.KORF) {
                helper.assertTrue(Materialen.ALLE.get(g.honing()) != null
                        && Materialen.ALLE.get(g.honing()).soort() == NodeSoort.KORF, g.id() + ": a honey");
                continue;
            }
            // A spot passes if PiepHaken gives it a main material or if the ordinary pool for its
            // kind and tier is non-empty.
            helper.assertTrue(PiepHaken.hoofd(g) != null || !Materialen.van(g.soort(), g.tier()).isEmpty(),
                    g.id() + ": something to gather");
            // Tiers are limited to 5-7, and the level must reach the level AmbachtXp sets for that
            // tier.
            helper.assertTrue(g.tier() >= 5 && g.tier() <= 7
                    && g.level() >= AmbachtXp.tierLevel(g.tier()), g.id() + ": T5-T7 that fits its level, T" + g.tier());
            (g.soort() == NodeSoort.VIS ? vis : pluk).add(g.level());
        }
        // ids is a set, so a duplicate group id would shrink it and fail this comparison with the
        // two registries.
        helper.assertTrue(ids.size() == PiepHaken.PLEKKEN.size() + PiepHaken.KORVEN.size(), "registered: " + ids);
        // For gathering and for fishing alike, the lowest level must be 50 or less and the highest
        // 70 or more. Neighbouring distinct levels may differ by at most 6: {48, 52, 58, 64, 70}
        // passes, but a step from 58 to 66 fails. vorige starts at the first level, so the first
        // comparison is 0.
        for (TreeSet<Integer> l : List.of(pluk, vis)) {
            helper.assertTrue(l.first() <= 50 && l.last() >= 70, "from 50 or lower to 70+: " + l);
            int vorige = l.first();
            for (int x : l) {
                helper.assertTrue(x - vorige <= 6, "no big gap: " + l);
                vorige = x;
            }
        }
        // op niveau 50 heeft elke soort al iets te doen.
        for (String soort : List.of("pp_pluk_", "pp_fruit_", "pp_vis_", "pp_korf_")) {
            // The level is looked up again through AmbachtPlekken.groep for each collected id.
            helper.assertTrue(ids.stream().anyMatch(
                    id -> id.startsWith(soort) && AmbachtPlekken.groep(id).level() <= 50),
                    soort + ": the book's activity at level 50");
        }
        // fruitstruiken ogen als bessenstruiken, en boomgaardfruit zit bij een stam.
        AmbachtPlekken.Groep fruit = AmbachtPlekken.groep("pp_fruit_bloesem");
        AmbachtPlekken.Groep kruid = AmbachtPlekken.groep("pp_pluk_theetuin");
        // The blossom fruit spot must use appearance 2 at tier 7, while the tea garden herb spot's
        // appearance equals its own tier.
        helper.assertTrue(fruit.uiterlijk() == 2 && fruit.tier() == 7 && kruid.uiterlijk() == kruid.tier(),
                "fruit bushes look like berry bushes");
        helper.assertTrue(AmbachtPlekken.groep("pp_fruit_boomgaard").zoek() == AmbachtPlekken.Zoek.BOOM,
                "fruit by a trunk");
        // binnen het bekken, niet ernaast en niet te diep.
        helper.assertTrue(PiepGebied.in(4950, 66, -1380) && !PiepGebied.in(4450, 66, -1399)
                && !PiepGebied.in(4950, 10, -1380) && !PiepGebied.in(4000, 66, -1400), "the basin");
        // geen muziek, overdag vogels, 's nachts feetjes.
        GeluidPlan.Streek s = GeluidPlan.streekOp(4950, 66, -1380);
        // The region at the basin centre must be PiepSfeer's own region: no music themes, bed
        // sound "paradijs" with birds by day, and "feetjes" at night.
        helper.assertTrue(s == PiepSfeer.STREEK && GeluidPlan.themas(s).isEmpty()
                && s.bed().equals("paradijs") && GeluidPlan.vogelBed("paradijs")
                && GeluidPlan.nachtBed("paradijs").equals("feetjes"),
                "no music, birds by day, fairies at night: " + s);
        // A negative Steden zone at the centre means no town zone applies there.
        helper.assertTrue(Steden.zone(4950, 66, -1380) < 0, "no other zone's weather here");
        // de vaste plekken bestaan.
        for (String id : List.of("pp_zangkom", "pp_theewijkje", "pp_molen",
                "pp_anker_sluierval", "pp_anker_molentje_1", "pp_anker_regenboog")) {
            helper.assertTrue(PiepGebied.plek(id) != null, id + " has a place");
        }
        // elk punt van de beekjes ligt in het bekken.
        for (int[][] b : PiepGebied.BEEKJES) {
            // Each brook point is read as an x and z pair and must lie less than 330 blocks from
            // the basin centre at x 4950, z -1380.
            for (int[] k : b) helper.assertTrue(Math.hypot(k[0] - 4950, k[1] + 1380) < 330, "brook in the basin");
        }
        helper.succeed();
    }

    // oogsten geeft de paradijsmaterialen, en telt mee in de pp-tellers.
    @GuhTest(template = "empty", batch = BATCH)
    public static void oogstEnMeld(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = speler(helper);
        int n = 0;
        // Both crafts at 50 must be enough for all three spots in wat, because every harvest below
        // has to return an empty message.
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 50);
        AmbachtData.zetLevel(p, Ambacht.VISSEN, 50);
        // Each row holds a group id, the PiepSfeer counter key it should raise and the material id
        // it should yield.
        String[][] wat = {{"pp_pluk_bloemenvelden", "geplukt", "paradijsbloesem"},
                {"pp_fruit_boomgaard", "fruit", "piepkers"},
                {"pp_vis_strandje", "gevist", "parelkoi"}};
        for (String[] w : wat) {
            AmbachtPlekken.Groep g = AmbachtPlekken.groep(w[0]);
            PlekWereld.Spot s = spot(helper, g, n++);
            int voor = PiepSfeer.gedaan(p, w[1]);
            // Each of the two rounds refills the spot and removes the player's Verzamelen.LAATSTE
            // entry, so the earlier harvest does not affect this one. An empty string from
            // doeOogst means success; anything else is a message key, as the level check below
            // shows.
            for (int i = 0; i < 2; i++) {
                Grondstoffen.get(sl.getServer()).maakVol(s, true);
                Verzamelen.LAATSTE.remove(p.getUUID());
                String m = Verzamelen.doeOogst(p, sl, s, 1);
                helper.assertTrue(m.isEmpty(), w[0] + ": " + m);
            }
            helper.assertTrue(tel(p, w[2]) >= 1, w[0] + " gives " + w[2]);
            // The counter must rise by exactly 2, one per harvest.
            helper.assertTrue(PiepSfeer.gedaan(p, w[1]) == voor + 2, "pp:" + w[1]);
        }
        // de vis komt ook in de visverzameling.
        helper.assertTrue(AmbachtData.heeft(p, "vissen", "parelkoi"), "the parelkoi in the fish collection");
        // je moet eerst je eigen niveau hebben.
        AmbachtPlekken.Groep hoog = AmbachtPlekken.groep("pp_vis_plonsjesrots");
        // One fishing level below the rock spot's own level makes a fresh spot answer with the
        // too-low message key.
        AmbachtData.zetLevel(p, Ambacht.VISSEN, hoog.level() - 1);
        Verzamelen.LAATSTE.remove(p.getUUID());
        helper.assertTrue(Verzamelen.doeOogst(p, sl, spot(helper, hoog, n++), 1)
                .equals("vadsrijk.ambacht.oogst.te_laag"), "its own level");
        // de boomgaardkorf opent pas op zijn niveau.
        AmbachtPlekken.Groep kg = AmbachtPlekken.groep("pp_korf_boomgaard");
        // The hive spot is reused for the failed attempt, the claim and the honey harvest below.
        PlekWereld.Spot k = spot(helper, kg, n);
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, kg.level() - 1);
        // Below the hive's level the attempt returns a message and the player does not get the
        // hive.
        helper.assertTrue(!Verzamelen.doeOogst(p, sl, k, 1).isEmpty() && !Imkeren.eigen(p, k),
                "not below its level");
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, kg.level());
        // At its level the same call succeeds and makes the hive the player's own, and that level
        // must be at most 50.
        helper.assertTrue(kg.level() <= 50 && Verzamelen.doeOogst(p, sl, k, 1).isEmpty() && Imkeren.eigen(p, k),
                "a hive at level 50");
        // After filling, the harvest must give exactly 8 paradijshoning and leave the honing
        // counter at 1, so claiming the hive did not count as a honey harvest.
        Imkeren.vul(p, k);
        Verzamelen.doeOogst(p, sl, k, 2);
        helper.assertTrue(tel(p, "paradijshoning") == 8 && PiepSfeer.gedaan(p, "honing") == 1,
                "paradijshoning + pp:honing");
        // The player's own hive counts toward zone 99 and not toward zone 6.
        helper.assertTrue(Imkeren.inZone(p, 99) == 1 && Imkeren.inZone(p, 6) == 0, "own hive limit");
        helper.succeed();
    }

    // oude korven met een opgeslagen zone tellen voor de groep uit hun id,
    // een onbekende voor zijn nummer.
    @GuhTest(template = "empty", batch = BATCH)
    public static void oudeKorven(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Builds a saved "korven" compound keyed by hive id. Each entry has a time, 3 combs and
        // the zone number as it used to be stored: 8 for pp_, 7 for z7_, 5 for anything else.
        CompoundTag alle = new CompoundTag();
        for (String id : List.of("pp_korf_boomgaard_0", "pp_korf_bloemenvelden_3",
                "z7_korf_molens_1", "onbekend_korf_2")) {
            CompoundTag k = new CompoundTag();
            k.putLong("laatst", AmbachtData.nu());
            k.putInt("raten", 3);
            // het oude zonenummer zoals het opgeslagen stond.
            k.putInt("zone", id.startsWith("pp_") ? 8 : id.startsWith("z7_") ? 7 : 5);
            alle.put(id, k);
        }
        // Written straight into the player's crafting tag, replacing any existing korven entry.
        AmbachtData.tag(p).put("korven", alle);
        // The two pp_ hives count under 99 from their group id, even though 8 is stored, and zone
        // 8 gets none.
        helper.assertTrue(Imkeren.inZone(p, 8) == 0 && Imkeren.inZone(p, 99) == 2,
                "2 in the Paradise, 0 in Het Ridderrijk: "
                        + Imkeren.inZone(p, 99) + " / " + Imkeren.inZone(p, 8));
        // The z7_ hive counts for 7 through its group. The unknown id has no group and falls back
        // to its stored 5.
        helper.assertTrue(Imkeren.inZone(p, 7) == 1 && Imkeren.inZone(p, 5) == 1,
                "the others by their group, an unknown one by its number");
        // zone 99 staat achteraan, tenzij zone 8 nog plekken heeft.
        helper.assertTrue(!AmbachtPlekken.zones().contains(8)
                && AmbachtPlekken.zones().get(AmbachtPlekken.zones().size() - 1) == 99
                || !Zone8Haken.PLEKKEN.isEmpty(),
                "used zone numbers: " + AmbachtPlekken.zones());
        // The book page for zone 99 must have a translated name that contains "Paradijs".
        helper.assertTrue(Language.getInstance().getOrDefault("vadsrijk.ambacht.boek.cat.plekken.99")
                .contains("Paradijs"), "its page name");
        helper.succeed();
    }

    // materialen en recepten blijven verborgen tot je het Paradijs gezien hebt.
    @GuhTest(template = "empty", batch = BATCH)
    public static void blijftGeheim(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // niet uit de gewone pools, maar wel ergens voor nodig.
        helper.assertTrue(PiepHaken.materialen().size() == 5, "5 materials");
        // For each of the five materials and every tier from 0 to 7, neither the pool for its kind
        // nor the pool for its craft may contain it. It must not be an order in Bestelbord's pool,
        // and at least one recipe must accept it as an input option.
        for (Materialen.Materiaal m : PiepHaken.materialen()) {
            for (int t = 0; t <= 7; t++) {
                helper.assertTrue(!Materialen.van(m.soort(), t).contains(m)
                        && !Materialen.van(m.ambacht(), t).contains(m), m.id() + ": not from an ordinary spot");
            }
            helper.assertTrue(!Bestelbord.POOL.containsKey("breng_" + m.id()), m.id() + ": no order");
            helper.assertTrue(Recepten.ALLE.values().stream()
                    .anyMatch(r -> r.in().stream().anyMatch(i -> i.opties().contains(m.id()))),
                    m.id() + " has a use");
        }
        // de recepten: niveau 50-65, geen bestelling, en de cijfers van iets dat al bestaat.
        int n = 0;
        // Only recipes PiepHaken marks as Paradise recipes are checked and counted.
        for (Recepten.Recept r : Recepten.ALLE.values()) {
            if (!PiepHaken.recept(r)) continue;
            n++;
            helper.assertTrue(r.level() >= 50 && r.level() <= 65 && r.tier() >= 6,
                    r.id() + ": level 50-65");
            helper.assertTrue(!Bestelbord.POOL.containsKey("breng_" + r.id()), r.id() + ": no order");
            // A food recipe's dish must share its stats with some other dish of equal or lower
            // tier, either as equal objects or as equal string forms.
            if (r.soort().equals("eten")) {
                Eten.Gerecht g = Eten.GERECHTEN.get(r.doel());
                helper.assertTrue(Eten.GERECHTEN.values().stream().anyMatch(x -> x != g
                        && ((x.tier() <= g.tier() && x.stats().equals(g.stats()))
                        || (x.tier() <= g.tier() && x.stats().toString().equals(g.stats().toString())))),
                        r.id() + ": the numbers of an existing dish");
            } else if (r.soort().equals("drank")) {
                // A drink must have stoom_vadsdrank's vads value, zero energy and wast false.
                Brouwsels.Drank d = Brouwsels.DRANKEN.get(r.doel());
                Brouwsels.Drank gvd = Brouwsels.DRANKEN.get("stoom_vadsdrank");
                helper.assertTrue(d.vads() == gvd.vads() && d.energie() == 0 && !d.wast(),
                        r.id() + ": the stoom-vadsdrank's numbers");
            }
        }
        helper.assertTrue(n == 4, "4 recipes: " + n);
        // Before the seen flag is set, the cooking screen must not list paradijstaartje and the
        // spots screen must have no zone-99 row; after setting it, both must appear.
        helper.assertTrue(!zichtbaar(p) && !plekkenRij(p), "hidden before you found the Paradise");
        PiepHaken.zetGezien(p, true);
        helper.assertTrue(zichtbaar(p) && plekkenRij(p), "shown after");
        // in het boek telt het Paradijs niet mee.
        for (Voltooiing.Categorie c : AmbachtBoek.bouw()) {
            // pagina 8 houdt alleen zone 8.
            if (c.id().equals("plekken_8")) {
                // The page for zone 8 may hold only z8_ entries.
                helper.assertTrue(c.dingen().stream().allMatch(d -> d.id().startsWith("z8_")),
                        "the Paradise is no longer page 8");
            }
            if (c.id().equals("plekken_99")) {
                // The zone-99 page must be marked later, and every entry on it secret.
                helper.assertTrue(c.later() && c.dingen().stream().allMatch(d -> d.geheim()),
                        "the Paradise page: shown, not counted");
            }
            // Wherever these three ids appear in any category, they must be both secret and loose.
            c.dingen().stream().filter(d -> d.id().equals("parelkoi") || d.id().equals("paradijshoning")
                    || d.id().equals("bloesemthee"))
                    .forEach(d -> helper.assertTrue(d.geheim() && d.los(), d.id() + ": secret, not counted"));
        }
        helper.succeed();
    }

    /**
     * Builds the cooking recipe screen for the player and looks for paradijstaartje in its string
     * form.
     */
    private static boolean zichtbaar(ServerPlayer p) {
        return AmbachtSchermen.recepten(p, Ambacht.KOKEN, new ArrayList<>(), false)
                .toString().contains("paradijstaartje");
    }

    /**
     * Fills a fresh tag with the spots screen and looks for an entry in its "plekken" list with
     * zone 99; entries without a zone read as 0.
     */
    private static boolean plekkenRij(ServerPlayer p) {
        CompoundTag d = new CompoundTag();
        AmbachtSchermen.plekken(p, d);
        return d.getListOrEmpty("plekken").stream().anyMatch(
                e -> e instanceof CompoundTag c && c.getIntOr("zone", 0) == 99);
    }

    // elke draai zet de slinger een stand verder; na zes draaien is er een piepkaasje.
    @GuhTest(template = "empty", batch = BATCH)
    public static void kaasmolentje(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = speler(helper);
        // een stenen vloer met lucht erboven.
        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 8; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                for (int y = 2; y < 6; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
            }
        }
        // Relative (4,2,4) is the air block right above the floor's middle.
        BlockPos plek = helper.absolutePos(new BlockPos(4, 2, 4));
        // zorgVoorMolentje returns where the mill stands. The second call with the same positions
        // must return the same spot instead of placing another mill.
        BlockPos staat = KaasMaken.zorgVoorMolentje(sl, plek, plek);
        helper.assertTrue(plek.equals(staat) && sl.getBlockState(plek).is(PiepSfeer.KAASMOLENTJE.get()),
                "placed on its spot: " + staat);
        helper.assertTrue(plek.equals(KaasMaken.zorgVoorMolentje(sl, plek, plek)), "never a second one");
        // The crank position before the turn; after one turn it must be one higher modulo 4, so 3
        // becomes 0.
        int stand = sl.getBlockState(plek).getValue(KaasmolentjeBlok.STAND);
        int voor = PiepSfeer.gedaan(p, "kaasgemaakt");
        // draai returns the number of the turn just counted, 1 for the first.
        helper.assertTrue(KaasMaken.draai(p, sl, plek, sl.getBlockState(plek)) == 1, "one turn");
        helper.assertTrue(sl.getBlockState(plek).getValue(KaasmolentjeBlok.STAND) == (stand + 1) % 4,
                "the crank turns");
        // een tweede klik meteen erna telt niet.
        helper.assertTrue(KaasMaken.draai(p, sl, plek, sl.getBlockState(plek)) == 1, "no double click");
        // daarna elke zes tikken een draai, tot de zesde.
        for (int i = 2; i <= 6; i++) {
            // Copied into a final local so the scheduled lambda can capture it.
            int nr = i;
            // Turns 2 to 6 are scheduled at 6, 12, 18, 24 and 30 ticks, and each must return its
            // own number.
            helper.runAfterDelay(6L * (i - 1),
                    () -> helper.assertTrue(
                            KaasMaken.draai(p, sl, plek, sl.getBlockState(plek)) == nr, "turn " + nr));
        }
        // At 36 ticks, after the sixth turn at 30, there must be one piepkaasje and one more
        // kaasgemaakt, and a further turn must return -1.
        helper.runAfterDelay(36, () -> {
            helper.assertTrue(tel(p, "piepkaasje") == 1 && PiepSfeer.gedaan(p, "kaasgemaakt") == voor + 1,
                    "a Piepkaasje + pp:kaasgemaakt");
            helper.assertTrue(KaasMaken.draai(p, sl, plek, sl.getBlockState(plek)) == -1, "the vat rests");
            helper.succeed();
        });
    }

    // elk geluid is geregistreerd, staat in sounds.json en heeft zijn bestanden.
    @GuhTest(template = "empty", batch = BATCH)
    public static void geluiden(GameTestHelper helper) throws Exception {
        // Both JSON files are read from the classpath as UTF-8. The try blocks close the readers
        // once parsing is done.
        JsonObject s;
        try (InputStreamReader r = new InputStreamReader(
                VadsrijkAmbachtPiepGameTests.class.getResourceAsStream("/assets/guhs/sounds.json"),
                StandardCharsets.UTF_8)) {
            s = JsonParser.parseReader(r).getAsJsonObject();
        }
        JsonObject nl;
        try (InputStreamReader r = new InputStreamReader(
                VadsrijkAmbachtPiepGameTests.class.getResourceAsStream("/assets/guhs/lang/nl_nl.json"),
                StandardCharsets.UTF_8)) {
            nl = JsonParser.parseReader(r).getAsJsonObject();
        }
        // Copied into a mutable list because the bed and ambience ids are added next. Before that,
        // its size must equal the looped plus the loose sounds.
        List<String> alle = new ArrayList<>(PiepSfeer.geluiden());
        helper.assertTrue(alle.size() == PiepSfeer.LUSSEN.size() + PiepSfeer.LOS.size(), "sounds: " + alle);
        // ook de bed- en sfeergeluiden van paradijs en feetjes.
        for (String b : List.of("paradijs", "feetjes")) {
            alle.add(GeluidPlan.bedId(b));
            alle.add(GeluidPlan.sfeerId(b));
        }
        for (String id : alle) {
            // Each id must be a registered sound event under the mod's namespace and must have an
            // entry in sounds.json.
            helper.assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(Guhs.id(id)), "not registered: " + id);
            helper.assertTrue(s.has(id), "not in sounds.json: " + id);
            JsonObject e = s.getAsJsonObject(id);
            // Only pp. sounds need a subtitle, and its key must exist in the Dutch language file.
            if (id.startsWith("pp.")) {
                helper.assertTrue(e.has("subtitle") && nl.has(e.get("subtitle").getAsString()),
                        id + ": a Dutch subtitle");
            }
            // Event references and names outside the guhs namespace are skipped. Any other name
            // must have an .ogg file: substring(5) strips "guhs:", so "guhs:a/b" becomes
            // /assets/guhs/sounds/a/b.ogg.
            for (JsonElement x : e.getAsJsonArray("sounds")) {
                JsonObject o = x.getAsJsonObject();
                String naam = o.get("name").getAsString();
                if ((o.has("type") && o.get("type").getAsString().equals("event")) || !naam.startsWith("guhs:")) {
                    continue;
                }
                helper.assertTrue(VadsrijkAmbachtPiepGameTests.class.getResource(
                        "/assets/guhs/sounds/" + naam.substring(5) + ".ogg") != null,
                        id + ": missing " + naam);
            }
        }
        helper.succeed();
    }

    // overdag zichtbaar, na regen sterker, en 's nachts bijna weg.
    @GuhTest(template = "empty", batch = BATCH)
    public static void regenboog(GameTestHelper helper) {
        // As the variable names show, the arguments are time of day in ticks, rain, thunder and
        // after-rain strength; 6000 is midday and 18000 is midnight.
        float dag = PiepSfeer.regenboog(6000, 0, 0, 0);
        float nacht = PiepSfeer.regenboog(18000, 0, 0, 0);
        float na = PiepSfeer.regenboog(6000, 0, 0, 1);
        float nat = PiepSfeer.regenboog(6000, 1, 0, 0);
        float onweer = PiepSfeer.regenboog(6000, 1, 1, 0);
        float nachtNa = PiepSfeer.regenboog(18000, 0, 0, 1);
        // de volgorde: na regen boven de dag, regen en onweer eronder, de nacht onderaan.
        helper.assertTrue(na > dag && dag > nat && nat > onweer && dag > nachtNa && nachtNa > nacht,
                "order: " + na + " " + dag + " " + nat + " " + onweer + " " + nachtNa + " " + nacht);
        // Besides the order, fixed floors and a ceiling hold: at least 0.9 after rain, at least
        // 0.5 by day, at most 0.15 at night.
        helper.assertTrue(na >= 0.9f && dag >= 0.5f && nacht <= 0.15f, "day " + dag + ", after rain " + na + ", night " + nacht);
        // altijd tussen 0.04 en 1, en nergens een sprong.
        float vorige = -1;
        // Every 50 ticks across a full day, rain and thunder set to 0, 0.5 or 1 with after-rain at
        // 1 minus that value must give a strength between 0.04 and 1.
        for (int t = 0; t <= 24000; t += 50) {
            for (float r : new float[]{0, 0.5f, 1}) {
                float k = PiepSfeer.regenboog(t, r, r, 1 - r);
                helper.assertTrue(k >= 0.04f && k <= 1, "always there at " + t + ": " + k);
            }
            // On the dry curve, samples 50 ticks apart must differ by less than 0.03. vorige
            // starts at -1, so the first sample is not compared.
            float k = PiepSfeer.regenboog(t, 0, 0, 0);
            helper.assertTrue(vorige < 0 || Math.abs(k - vorige) < 0.03f, "no jump at " + t);
            vorige = k;
        }
        helper.succeed();
    }
}
