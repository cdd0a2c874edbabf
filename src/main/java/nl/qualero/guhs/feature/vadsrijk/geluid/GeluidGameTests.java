/*
 * GameTests that pin down how the Vadsrijk sound plan maps area ids, world coordinates, boss
 * entity ids and sound ids to themes, ambience beds, stingers and voices. They also check that
 * each theme the plan can choose is registered as a sound event and exists as an .ogg on the
 * classpath. Most tests call the GeluidPlan, WereldBron and StemPlan lookups directly and compare
 * the results against inline tables of expected pairs. The stinger and phase tests instead fire
 * the Haken hook lists or GeluidRegistry methods for a mock player, then read back what was sent
 * from the static GeluidRegistry.GESTUURD map keyed by player UUID, so each of them first clears
 * that player's entry.
 */
package nl.qualero.guhs.feature.vadsrijk.geluid;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek;
import nl.qualero.guhs.feature.vadsrijk.zone5.droom.GrauweDroom;
import nl.qualero.guhs.feature.vadsrijk.zone5.droom.Z5DroomRegistry;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor het Vadsrijk-geluid: de dekking van streken, bazen,
 * stingers en bronnen, en de bestanden op schijf.
 */
public class GeluidGameTests {

    /**
     * Every test in this class uses this batch name together with the empty template.
     */
    private static final String BATCH = "vadsrijk_geluid";

    /** Gebieden en hun streek: thema's en bedden. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void streken(GameTestHelper helper) {
        // Gebied → thema.
        String[][] verwacht = {
                {"klodderweide", "klodderweide"}, {"sporenwoud", "sporenwoud"},
                {"druipgrotten", "druipgrotten"}, {"zwamtempel", "zwamtempel"},
                {"z2_knuffelmeer", "knuffelmeer"}, {"z2_galmhellingen", "galmhellingen"},
                {"z2_splinterkloof", "splinterkloof"}, {"z2_spiegelburcht", "spiegelburcht"},
                {"z3_wortelduister", "wortelduister"}, {"z3_kruinzee", "kruinzee"},
                {"z3_zeppelinwerf", "zeppelinwerf"},
        };
        // Each row is {area id, expected theme}; the coordinates are fixed, so the result depends
        // on the id alone.
        for (String[] v : verwacht) {
            GeluidPlan.Streek s = GeluidPlan.streek(v[0], 0, 64, 0);
            helper.assertTrue(s != null && s.themas().contains(v[1]),
                    v[0] + " -> " + v[1] + ", got " + s);
            // Requiring the theme in GEBIED_THEMAS ties this table to geluidenEnBestanden, which
            // checks an .ogg for every entry of that list.
            helper.assertTrue(GeluidPlan.GEBIED_THEMAS.contains(v[1]),
                    v[1] + " not in GEBIED_THEMAS");
        }

        // Elk gebied buiten de proeftuin en de steden heeft een streek.
        for (Gebieden.Gebied g : Gebieden.alle()) {
            String id = g.id();
            // The test area and towns are exempt, since towns are covered by the loop below and by
            // the town-music tests.
            if (id.equals("proeftuin") || g.stad()) continue;
            helper.assertTrue(GeluidPlan.streek(id, 0, 64, 0) != null,
                    "area without music/ambience: " + id);
        }

        // Steden krijgen geen gebiedsthema.
        for (String stad : List.of("zwamzoet", "haven", "knuffelkamp",
                "z2_kandijkom", "z2_kandijkom_dok")) {
            // Wrapping the lookup in themas(...) instead of calling s.themas() lets the check pass
            // whether a town yields no streek at all or a streek with no themes.
            helper.assertTrue(GeluidPlan.themas(GeluidPlan.streek(stad, 0, 64, 0)).isEmpty(),
                    stad + ": no area theme in a town");
        }

        // De Honingtak: alleen het honing-bed, geen thema.
        GeluidPlan.Streek honing = GeluidPlan.streek("z3_honingtak", 0, 64, 0);
        // The Honingtak is expected to give a streek with an empty theme list but the honing bed,
        // so ambience can play without music.
        helper.assertTrue(honing != null && honing.themas().isEmpty()
                        && honing.bed().equals("honing"),
                "Honingtak: honey bed, no theme");

        // Zone 4 en 5 via id en via hun box; boven y 150 in zone 5 het hoogvads-thema.
        helper.assertTrue(GeluidPlan.streek("z4_strandfeest", 0, 64, 0)
                        .themas().contains("lampionkust_dag"), "z4 id");
        // With a null id the lookup must fall back to coordinates: (2000, 64, -500) is expected
        // inside the zone 4 box and to give the kust bed.
        helper.assertTrue(GeluidPlan.streek(null, 2000, 64, -500)
                        .bed().equals("kust"), "z4 box");
        // At (2800, 200, -500) the height 200 is above y 150, so the zone 5 streek must include
        // the hoogvads theme.
        helper.assertTrue(GeluidPlan.streek(null, 2800, 200, -500)
                        .themas().contains("hoogvads"),
                "z5 box above y 150");
        // (9000, 64, 9000) lies in no box, so the lookup must return null.
        helper.assertTrue(GeluidPlan.streek(null, 9000, 64, 9000) == null,
                "nowhere");
        helper.succeed();
    }

    /** Baas-id → baasthema; een onbekende baas valt terug op "algemeen". */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bazen(GameTestHelper helper) {
        // Rows are {boss entity id, expected boss theme}; two ids may share a theme, as both
        // spiegelzucht rows do, and an id that matches no boss must give algemeen.
        String[][] verwacht = {
                // Zone 1
                {"vr_klodderreus", "klodderreus"},
                {"vr_baas_koning_klodder", "koning_klodder"},
                {"vr_baas_opperzwam", "opperzwam"},
                {"vr_baas_mika_spion", "mika_spion"},
                // Zone 2
                {"vr_z2_baas_galmwolf", "galmwolf"},
                {"vr_z2_baas_spiegelzucht", "spiegelzucht"},
                {"vr_z2_baas_spiegelbeeld", "spiegelzucht"},
                {"vr_z2_baas_boormeester", "boormeester"},
                // Zone 3
                {"vr_z3_baas_bleu", "baron_bleu"},
                {"vr_z3_baas_vahoegnir", "vahoegnir"},
                {"vr_z3_baas_piepvel", "piepvel"},
                {"vr_z3_baas_taleggio", "taleggio"},
                {"vr_z3_baas_brokkel", "brokkel"},
                {"vr_z3_baas_roquefort", "roquefort"},
                {"vr_z3_baas_nestwachter", "nestwachter"},
                {"vr_z3_baas_wortelwurger", "wortelwurger"},
                {"vr_z3_baas_kruinroofvogel", "kruinroofvogel"},
                // Zone 4 en een onbekende baas
                {"vr_z4_baas_grauwe_zeeslurf", "zeeslurf"},
                {"vr_z4_vliegervanger", "vliegervanger"},
                {"vr_iets_nieuws", "algemeen"},
        };
        for (String[] v : verwacht) {
            // The failure message calls baasThema again, because Java builds the message string
            // before assertTrue runs.
            helper.assertTrue(GeluidPlan.baasThema(v[0]).equals(v[1]),
                    v[0] + " -> " + v[1] + ", got " + GeluidPlan.baasThema(v[0]));
        }
        // De eerste 17 ids zijn echte entity-types.
        for (int i = 0; i < 17; i++) {
            // Indexes 0 to 16 cover the four zone 1, four zone 2 and nine zone 3 rows; the two
            // zone 4 rows and the unknown id at 17 to 19 are only checked for their theme mapping
            // here.
            helper.assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(
                            Guhs.id(verwacht[i][0])),
                    "no entity type " + verwacht[i][0]);
        }
        helper.succeed();
    }

    /** Elke soundID geregistreerd en elk thema een .ogg op schijf. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geluidenEnBestanden(GameTestHelper helper) {
        // Elke soundID in het register.
        for (String id : GeluidRegistry.ALLE.keySet()) {
            // Every key in GeluidRegistry.ALLE must also exist in the game's sound event registry
            // under the mod namespace.
            helper.assertTrue(BuiltInRegistries.SOUND_EVENT
                            .containsKey(Guhs.id(id)),
                    "not registered: " + id);
        }
        // Elk thema dat een plan kan kiezen: een bestand op schijf.
        for (String t : GeluidPlan.GEBIED_THEMAS) ogg(helper, "muziek/gebied/" + t);
        // Each list maps to its own folder; beds use a bed_ prefix, so bed kust resolves to
        // sfeer/bed_kust.
        for (String t : GeluidPlan.BAAS_THEMAS) ogg(helper, "muziek/baas/" + t);
        for (String t : GeluidPlan.STINGERS) ogg(helper, "muziek/stinger/" + t);
        for (String b : GeluidPlan.BEDDEN) ogg(helper, "sfeer/bed_" + b);
        helper.succeed();
    }

    /**
     * Fails the test when a sound file is not on the classpath; pad is relative to the Vadsrijk
     * sound folder and has no extension.
     */
    private static void ogg(GameTestHelper helper, String pad) {
        // The leading slash makes getResource resolve from the classpath root, so
        // muziek/baas/zeeslurf becomes /assets/guhs/sounds/vadsrijk/muziek/baas/zeeslurf.ogg.
        String r = "/assets/guhs/sounds/vadsrijk/" + pad + ".ogg";
        helper.assertTrue(GeluidGameTests.class.getResource(r) != null, "missing " + r);
    }

    /** Stingers: ontdekking eenmalig, level-up één per tik. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void stingers(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Clearing first makes the counts below reflect only what this test sends.
        GeluidRegistry.GESTUURD.remove(p.getUUID());

        // Tweemaal hetzelfde gebied en dan de ring: één ontdekking.
        Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, "sporenwoud"));
        Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, "sporenwoud"));
        // Two entries into sporenwoud plus one into ring must leave exactly one ontdekking:
        // repeats and the ring are expected to give no discovery stinger.
        Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, "ring"));
        var l = GeluidRegistry.GESTUURD.getOrDefault(p.getUUID(), List.of());
        helper.assertTrue(l.stream().filter("ontdekking"::equals).count() == 1L,
                "discovery: once for the first visit, none for the ring: " + l);

        // Twee level-ups in één tik: één stinger.
        Haken.LEVEL_OP.forEach(h -> h.accept(p, "generiek:5"));
        Haken.LEVEL_OP.forEach(h -> h.accept(p, "ridder:5"));
        l = GeluidRegistry.GESTUURD.getOrDefault(p.getUUID(), List.of());
        helper.assertTrue(l.stream().filter("level_op"::equals).count() == 1L,
                "level up: one stinger for two level-ups in a tick: " + l);
        helper.succeed();
    }

    /** Elk baasthema: baas, fase en fanfare geregistreerd en op schijf. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void fasesEnFanfares(GameTestHelper helper) {
        for (String t : GeluidPlan.BAAS_THEMAS) {
            // Each boss theme needs three sound ids, for the main theme, the phase track and the
            // fanfare, each with its own file below.
            for (String id : new String[]{
                    GeluidPlan.baasId(t), GeluidPlan.faseId(t), GeluidPlan.fanfareId(t)}) {
                helper.assertTrue(BuiltInRegistries.SOUND_EVENT
                                .containsKey(Guhs.id(id)), "not registered: " + id);
            }
            ogg(helper, "muziek/baas/" + t);
            ogg(helper, "muziek/baas/" + t + "_fase");
            // Fanfares are in their own folder, so zeeslurf needs muziek/baas/zeeslurf,
            // muziek/baas/zeeslurf_fase and muziek/fanfare/zeeslurf.
            ogg(helper, "muziek/fanfare/" + t);
        }
        // Latere bazen op hun echte type-id.
        String[][] toekomst = {
                {"vr_z3_imker_mika", "mika_imker"},
                {"vr_z5_baas_grauwe_droom", "grauwe_droom"},
                {"vr_z5_baas_donderbuik", "donderbuik"},
                {"vr_z5_baas_gorgonzola", "gorgonzola"},
                {"vr_z5_baas_zilverstaart", "zilverstaart"},
                {"vr_z4_baas_zeeslurf", "zeeslurf"},
                {"vr_z4_baas_vliegervanger", "vliegervanger"},
        };
        // Each of these ids must exist as an entity type and map to its theme; vr_z4_baas_zeeslurf
        // is expected to share zeeslurf with the vr_z4_baas_grauwe_zeeslurf row of bazen.
        for (String[] v : toekomst) {
            helper.assertTrue(BuiltInRegistries.ENTITY_TYPE
                            .containsKey(Guhs.id(v[0])), "no entity type " + v[0]);
            helper.assertTrue(GeluidPlan.baasThema(v[0]).equals(v[1]),
                    v[0] + " -> " + v[1] + ", got " + GeluidPlan.baasThema(v[0]));
        }
        // Van een sound-id terug naar het thema.
        helper.assertTrue("zeeslurf".equals(
                        GeluidPlan.themaVanId("guhs:vr.geluid.baas.zeeslurf")),
                "themaVanId");
        // themaVanId turns a boss sound id back into its theme, as with zeeslurf above; an id
        // outside that pattern must give null.
        helper.assertTrue(GeluidPlan.themaVanId("guhs:vr.kern.baas") == null,
                "themaVanId: foreign id");
        helper.succeed();
    }

    /** De fase- en fanfare-haak op een echte Grauwe Droom. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void faseHaak(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Starts this player's record empty, so the phase and fanfare checks see only this test's
        // messages.
        GeluidRegistry.GESTUURD.remove(p.getUUID());

        // The boss is created from its registered type but never added to the level; the test
        // needs it only as an object for themaVan and fase.
        GrauweDroom droom = Z5DroomRegistry.GRAUWE_DROOM.get()
                .create(helper.getLevel(), EntitySpawnReason.COMMAND);
        helper.assertTrue(droom != null, "no Grauwe Droom");
        // The boss stands at the player's position, since fase receives only the boss and is still
        // expected to reach this player.
        droom.setPos(p.getX(), p.getY(), p.getZ());
        // De Grauwe Droom moet zijn eigen thema hebben.
        helper.assertTrue("grauwe_droom".equals(GeluidRegistry.themaVan(droom)),
                "Grauwe Droom theme: " + GeluidRegistry.themaVan(droom));

        // Fase 3/3 en de fanfare worden naar de speler gestuurd.
        GeluidRegistry.fase(droom, 3, 3);
        // Unlike fase, fanfare takes the player and the theme directly, with the theme taken from
        // the boss.
        GeluidRegistry.fanfare(p, GeluidRegistry.themaVan(droom));
        var l = GeluidRegistry.GESTUURD.getOrDefault(p.getUUID(), List.of());
        // Sent entries are plain strings: a phase is recorded as fase:current/total and a fanfare
        // as fanfare:theme.
        helper.assertTrue(l.contains("fase:3/3") && l.contains("fanfare:grauwe_droom"),
                "phase + fanfare sent: " + l);
        helper.succeed();
    }

    /** Wereldbronnen op bloksoort en de keuze van stemmen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void wereldBronnen(GameTestHelper helper) {
        ServerLevel lvl = helper.getLevel();
        // Positions passed to setBlock are relative to the test structure; the lookup below
        // converts them with absolutePos.
        helper.setBlock(1, 1, 1, Blocks.BEEHIVE);
        helper.setBlock(2, 1, 1, Blocks.ANVIL);
        helper.setBlock(3, 1, 1, Blocks.BELL);
        helper.setBlock(4, 1, 1, Blocks.CAMPFIRE.defaultBlockState());
        // Een kolom vallend water van twee hoog.
        var valt = Fluids.FLOWING_WATER.getFlowing(8, true).createLegacyBlock();
        // A two-high column at x 1 and a six-high column at x 3, both in row z 3.
        for (int y = 1; y <= 2; y++) helper.setBlock(1, y, 3, valt);
        // En een kolom van zes hoog.
        for (int y = 1; y <= 6; y++) helper.setBlock(3, y, 3, valt);

        // Rows are {relative x,y,z, expected source kind or null}: only the base of the two-high
        // column must be a fountain, while the six-high column's base, the upper block of the
        // short column and the empty spot at 5,1,5 give no source.
        String[][] verwacht = {
                {"1,1,1", "bijen"}, {"2,1,1", "smidse"}, {"3,1,1", "windgong"},
                {"4,1,1", "kampvuur"}, {"1,1,3", "fontein"},
                {"3,1,3", null}, {"1,2,3", null},
                {"5,1,5", null},
        };
        for (String[] v : verwacht) {
            String[] c = v[0].split(",");
            // The key string is split on commas and parsed into a relative BlockPos, then moved to
            // world coordinates before the lookup.
            BlockPos pos = helper.absolutePos(new BlockPos(
                    Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])));
            String got = WereldBron.soortOp(lvl, pos);
            // Objects.equals handles the rows where both the expected and the actual kind are
            // null.
            helper.assertTrue(Objects.equals(got, v[1]),
                    v[0] + " -> " + v[1] + ", got " + got);
        }
        // The fixed source points must not be empty.
        helper.assertTrue(!WereldBron.vastePunten().isEmpty(),
                "the gondola/lift points");
        // Stemkeuze per spreker en zone.
        helper.assertTrue(StemPlan.kies("groet", "verteller", "z1", 0.9) == null,
                "narrator silent");
        // StemPlan.kies takes a line kind, a speaker, a zone and a number; the narrator must stay
        // silent, mika must get the mika voice, and a guh asking a question must get vraag.
        helper.assertTrue("mika".equals(StemPlan.kies("groet", "mika", "z1", 0.9)), "mika");
        helper.assertTrue("vraag".equals(StemPlan.kies("vraag", "guh", "z1", 0.9)), "vraag");
        // A guh greeting in z4 with 0.1 must give blub; after that, toon must return equal values
        // for the same name given twice.
        helper.assertTrue("blub".equals(StemPlan.kies("groet", "guh", "z4", 0.1)), "z4 blub");
        // Dezelfde naam geeft dezelfde toon.
        helper.assertTrue(StemPlan.toon("Bram") == StemPlan.toon("Bram"), "stable pitch");
        helper.succeed();
    }

    /** Zone 6: streken, steden, bazen en raid-bazen, aliassen en bestanden. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zijdeland(GameTestHelper helper) {
        // Rows are {area id, theme, bed}; each zone 6 area must match both.
        String[][] verwacht = {
                {"z6_roze_duinen", "roze_duinen", "duinen"},
                {"z6_palmenkloven", "palmenkloven", "oase"},
                {"z6_zoutvlakte", "zoutvlakte", "duinen"},
                {"z6_ruinedal", "ruinedal", "duinen"},
                {"z6_moederoase", "moederoase", "oase"},
        };
        for (String[] v : verwacht) {
            GeluidPlan.Streek s = GeluidPlan.streek(v[0], 0, 64, 0);
            helper.assertTrue(s != null && s.themas().contains(v[1]) && s.bed().equals(v[2]),
                    v[0] + " -> " + v[1] + "/" + v[2] + ", got " + s);
        }
        // The salt flat also carries a separate night theme next to its day theme.
        helper.assertTrue(GeluidPlan.streek("z6_zoutvlakte", 0, 64, 0)
                .themas().contains("zoutvlakte_nacht"), "salt flat night theme");
        GeluidPlan.Streek toren = GeluidPlan.streek("z6_toren", 0, 64, 0);
        // The tower is expected to get a bed but no music, like the Honingtak.
        helper.assertTrue(toren != null && toren.themas().isEmpty()
                && toren.bed().equals("toren"), "tower: drone only");
        // Steden: geen streek, wel twee stadsliedjes.
        for (String stad : List.of("z6_rozenkloof", "z6_saffraanpoort")) {
            // Zone 6 towns must have no streek at all, while their town music must still have two
            // tunes each.
            helper.assertTrue(GeluidPlan.streek(stad, 0, 64, 0) == null,
                    stad + ": a town (town tunes)");
            helper.assertTrue(StadsMuziek.muziekVan(StadsMuziek.stadVan(stad)).size() == 2,
                    stad + ": two tunes");
        }
        // Een ander z6-id valt terug op de zone-streek.
        helper.assertTrue(GeluidPlan.streek("z6_kerker_iets", 0, 64, 0)
                .bed().equals("duinen"), "other z6 id -> zone streek");
        // Een punt in de zone-6-box.
        helper.assertTrue(GeluidPlan.streek(null, 3700, 70, -700) != null, "zone-6 box");
        // Dag/nacht-keuze uit de thema's.
        List<String> zv = GeluidPlan.streek("z6_zoutvlakte", 0, 64, 0).themas();
        // dagNacht must pick zoutvlakte_nacht at night and zoutvlakte by day, and return null at
        // night for a list with no night variant; the next check expects duinen and oase to become
        // sterren at night, weide krekels, duinen to carry birds and toren to count as indoors.
        helper.assertTrue("zoutvlakte_nacht".equals(GeluidPlan.dagNacht(zv, true))
                        && "zoutvlakte".equals(GeluidPlan.dagNacht(zv, false))
                        && GeluidPlan.dagNacht(List.of("hoogvads", "hoogvads_markt"), true) == null,
                "dagNacht");
        // Nacht-, vogel- en binnenbedden.
        helper.assertTrue(GeluidPlan.nachtBed("duinen").equals("sterren")
                        && GeluidPlan.nachtBed("oase").equals("sterren")
                        && GeluidPlan.nachtBed("weide").equals("krekels")
                        && GeluidPlan.vogelBed("duinen") && GeluidPlan.binnenBed("toren"),
                "night beds");
        // Bazen en raid-bazen.
        String[][] bazen = {
                {"vr_z6_baas_wormelien", "wormelien"}, {"vr_z6_baas_zoutkolos", "zoutkolos"},
                {"vr_z6_baas_astrolabiumwachter", "sterrenwacht"},
                {"vr_z6_baas_glimmertje", "glimmertje"},
                {"vr_z6_baas_sterrenguh", "verzonken_sterrenguh"},
                {"vr_z6raid_baas_zandwachter", "zandwachter"},
                {"vr_z6raid_baas_spiegelvizier", "spiegelvizier"},
                {"vr_z6raid_baas_ster_knuffel", "sterrenbeelden"},
                {"vr_z6raid_baas_ster_pluis", "sterrenbeelden"},
                {"vr_z6raid_baas_ringeling", "ringeling"},
        };
        // Each boss, including raid bosses, must resolve to its theme; both constellation ids
        // share sterrenbeelden, and the astrolabe guardian maps to sterrenwacht.
        for (String[] v : bazen) {
            helper.assertTrue(GeluidPlan.baasThema(v[0]).equals(v[1]),
                    v[0] + " -> " + v[1] + ", got " + GeluidPlan.baasThema(v[0]));
        }
        // Raid-aliassen en of ze de laatste fase zijn.
        GeluidPlan.Alias a1 = GeluidPlan.alias("guhs:vr.z6raid.muziek.ringeling_2");
        GeluidPlan.Alias a2 = GeluidPlan.alias("guhs:vr.z6raid.muziek.ringeling_3");
        GeluidPlan.Alias a3 = GeluidPlan.alias("guhs:vr.z6raid.muziek.zandwachter_2");
        GeluidPlan.Alias a4 = GeluidPlan.alias("guhs:vr.z6raid.muziek.sterrenbeelden");
        helper.assertTrue(a1 != null && a1.thema().equals("ringeling") && !a1.laatsteFase()
                        && a2 != null && a2.laatsteFase()
                        && a3 != null && a3.laatsteFase()
                        && a4 != null && !a4.laatsteFase(),
                "raid alias phases");
        // Raid music without a boss theme, and ordinary boss sound ids, must give no alias;
        // themaVanId must still resolve spiegelvizier_2 to spiegelvizier through its alias.
        helper.assertTrue(GeluidPlan.alias("guhs:vr.z6raid.muziek.opgevrolijkt") == null
                && GeluidPlan.alias("guhs:vr.geluid.baas.vahoegnir") == null,
                "no alias for other ids");
        // themaVanId werkt ook via een alias.
        helper.assertTrue("spiegelvizier".equals(
                        GeluidPlan.themaVanId("guhs:vr.z6raid.muziek.spiegelvizier_2")),
                "themaVanId via alias");
        // Stadsliedjes en sfeerbestanden.
        for (String n : List.of("rozenkloof_1", "rozenkloof_2", "saffraanpoort_1", "saffraanpoort_2")) {
            ogg(helper, "muziek/stad/" + n);
            // Town tunes are registered under vr.stad.muziek. followed by the same name as the
            // file.
            helper.assertTrue(BuiltInRegistries.SOUND_EVENT
                            .containsKey(Guhs.id("vr.stad.muziek." + n)),
                    "not registered: " + n);
        }
        for (String n : List.of("belletje_1", "sterretje_1", "zoutzang_1")) {
            // One-off ambience sounds sit straight under sfeer/, with no bed_ prefix.
            ogg(helper, "sfeer/" + n);
        }
        // De moederoase: eigen stinger, geen ontdekking.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Reset before entering the oasis, so the check sees only this entry's stingers.
        GeluidRegistry.GESTUURD.remove(p.getUUID());
        Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, "z6_moederoase"));
        var l = GeluidRegistry.GESTUURD.getOrDefault(p.getUUID(), List.of());
        // Entering the mother oasis must send its own moederoase stinger in place of the usual
        // discovery stinger.
        helper.assertTrue(l.contains("moederoase") && !l.contains("ontdekking"),
                "oasis stinger: " + l);
        helper.succeed();
    }
}
