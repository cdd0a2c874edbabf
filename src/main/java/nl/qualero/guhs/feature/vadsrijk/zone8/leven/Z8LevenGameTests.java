package nl.qualero.guhs.feature.vadsrijk.zone8.leven;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen;
import nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Recepten;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Zone7Haken;
import nl.qualero.guhs.feature.vadsrijk.beestjes.NlPlekken;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.scheiding.ThuisWaren;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Z8Films;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Tests voor ambacht, muziek, steden en plekken van zone 8. */
public class Z8LevenGameTests {

    private static final String B = "z8_leven";

    // Leest een JSON-bestand uit de assets; leeg als het ontbreekt of niet te lezen is.
    private static JsonObject json(String pad) {
        // Path example: "lang/nl_nl" reads /assets/guhs/lang/nl_nl.json as UTF-8. On any exception
        // the object is empty, so later has() checks fail as asserts rather than aborting the
        // test.
        try (var in = Z8LevenGameTests.class.getResourceAsStream("/assets/guhs/" + pad + ".json")) {
            return in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) { return new JsonObject(); }
    }

    /** Alle ambachtsplekken van zone 8 kloppen op tier en level, hebben een naam
     *  in beide talen en een anker buiten de steden. */
    @GuhTest(template = "empty", batch = B)
    public static void ambachtGroepen(GameTestHelper helper) {
        JsonObject ned = json("lang/nl_nl");
        JsonObject en = json("lang/en_us");
        Set<NodeSoort> soorten = new java.util.HashSet<>();
        int korven = 0;
        for (var g : AmbachtPlekken.GROEPEN) {
            // Only zone 8 groups are checked. Level must be 60 to 80 inclusive and the tier 6 or
            // 7.
            if (g.zone() != 8) continue;
            helper.assertTrue(g.level() >= 60 && g.level() <= 80 && g.eigenLevel()
                            && (g.tier() == 6 || g.tier() == 7),
                    g.id() + ": lv " + g.level() + " T" + g.tier());
            helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.ambacht.PiepHaken.is(g),
                    g.id() + " is not the Paradise's");
            helper.assertTrue(!Materialen.van(g.soort(), g.tier()).isEmpty(),
                    g.id() + ": materials");
            var a = g.anker();
            helper.assertTrue(a != null, g.id() + ": no anchor");
            // Het anker ligt in een gebied van zone 8, niet in een stad.
            var k = Z8WereldPlekken.gebied(a.getX() + 0.5, a.getZ() + 0.5);
            helper.assertTrue(k != null && !k.stad(),
                    g.id() + ": anchor in " + (k == null ? "nothing" : k.id()));
            helper.assertTrue(ned.has("vadsrijk.ambacht.groep." + g.id())
                            && en.has("vadsrijk.ambacht.groep." + g.id()),
                    g.id() + ": no name");
            soorten.add(g.soort());
            if (g.soort() == NodeSoort.KORF) {
                // Every KORF also has to use a honey that already exists in Zone7Haken.HONING.
                korven++;
                helper.assertTrue(Zone7Haken.HONING.contains(g.honing()),
                        g.id() + ": an existing T7 honey");
            }
        }
        // De soorten en korven moeten kloppen, en de zone krijgt een eigen pagina in het boek.
        helper.assertTrue(korven == 2 && soorten.containsAll(List.of(
                        NodeSoort.ERTS, NodeSoort.HOUT, NodeSoort.KRUID, NodeSoort.VIS)),
                "kinds " + soorten + ", hives " + korven);
        helper.assertTrue(AmbachtPlekken.zones().contains(8), "its own page in the book");
        // De leermeesters: NPC's met een optie, in De Driesprong.
        for (String npc : List.of("z8_leermeester_smeden", "z8_leermeester_naaien",
                "z8_leermeester_brouwen", "z8_leermeester_imkeren", "z8_stokbrood")) {
            // assertTrue throws on failure, so the Npcs.van(npc) calls below never see null.
            helper.assertTrue(Npcs.van(npc) != null
                            && nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor.EXTRA.containsKey(npc),
                    npc + ": a teacher with an option");
            var gb = Gebieden.op(Npcs.van(npc).plek().getX(), Npcs.van(npc).plek().getY(),
                    Npcs.van(npc).plek().getZ());
            // An NPC that falls in no gebied at all also passes.
            helper.assertTrue(gb == null || gb.id().equals("z8_driesprong"),
                    npc + " in De Driesprong, not " + (gb == null ? "-" : gb.id()));
        }
        // Elke sier-variant heeft een recept, mag thuis staan en draagt een Nederlandse naam.
        for (String s : Z8LevenRegistry.SIER) {
            helper.assertTrue(Recepten.ALLE.containsKey("post_z8_" + s)
                            && ThuisWaren.mag(Z8LevenRegistry.sier(s))
                            && ned.has("block.guhs.vr_z8_sier_" + s),
                    "deco " + s);
        }
        helper.succeed();
    }

    /** Muziek voor elke stad en elk gebied, en voor elke fase van elke baas. */
    @GuhTest(template = "empty", batch = B)
    public static void muziek(GameTestHelper helper) {
        JsonObject snd = json("sounds");
        // Steden hebben precies twee deuntjes en geen gebiedsthema.
        for (var g : Z8WereldPlekken.GEBIEDEN) {
            String stad = StadsMuziek.stadVan(g.id());
            var s = nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan.streek(g.id(), 0, 64, 0);
            if (g.stad()) {
                // Each town needs exactly two tunes and no area theme, and its _1, _2 and sfeer
                // ids must exist both in sounds.json and in the registry.
                helper.assertTrue(stad != null
                                && StadsMuziek
                                .muziekVan(stad).size() == 2
                                && GeluidPlan.themas(s).isEmpty(),
                        g.id() + ": a town with tunes: " + stad);
                for (String id : List.of("vr.stad.muziek." + stad + "_1",
                        "vr.stad.muziek." + stad + "_2", "vr.stad.sfeer." + stad)) {
                    helper.assertTrue(snd.has(id) && net.minecraft.core.registries.BuiltInRegistries
                            .SOUND_EVENT.containsKey(nl.qualero.guhs.Guhs.id(id)), id);
                }
            } else {
                // Buiten de steden speelt een ridder-thema.
                helper.assertTrue(stad == null && s != null && !s.themas().isEmpty()
                                && s.themas().stream().allMatch(t -> t.startsWith("ridder_")),
                        g.id() + " -> " + s);
            }
        }
        // Every boss theme needs three sound ids: boss, phase and fanfare.
        for (String t : List.of("reus", "draak", "deurwachters", "kruimels", "harnas",
                "stempel", "streng", "brie")) {
            helper.assertTrue(GeluidPlan.BAAS_THEMAS.contains(t), t);
            for (String id : List.of(GeluidPlan.baasId(t), GeluidPlan.faseId(t),
                    GeluidPlan.fanfareId(t))) {
                helper.assertTrue(snd.has(id), id + " in sounds.json");
            }
        }
        // Deze ids staan in sounds.json en bestaan als SoundEvent.
        for (String id : List.of("vr.geluid.baas.brie_vals", "vr.z8raid.muziek.achtervolging",
                "vr.z8leven.film.finale", "vr.z8leven.juich", "vr.geluid.stinger.ridderslag",
                "vr.geluid.bed.toernooi", "vr.geluid.bed.burcht", "vr.geluid.sfeer.toernooi",
                "vr.geluid.sfeer.burcht")) {
            helper.assertTrue(snd.has(id) && net.minecraft.core.registries.BuiltInRegistries
                    .SOUND_EVENT.containsKey(nl.qualero.guhs.Guhs.id(id)), id);
        }
        // Baasthema's volgen uit het entity-id.
        helper.assertTrue(GeluidPlan.baasThema("vr_z8_baas_reus").equals("reus")
                && GeluidPlan.baasThema("vr_z8kerker_baas_harnas").equals("harnas")
                && GeluidPlan.baasThema("vr_z8raid_baas_brie").equals("brie"),
                "boss themes by entity id");
        // De raid-ids en hun laatste fase; brie heeft een eigen vals deuntje.
        String raid = "guhs:vr.z8raid.muziek.";
        // The last phase of stempel is _2 and of streng is _3. brie_2 maps to the theme brie_vals,
        // brie_3 is the last brie phase, and achtervolging is no alias.
        helper.assertTrue(!GeluidPlan.alias(raid + "stempel").laatsteFase()
                        && GeluidPlan.alias(raid + "stempel_2").laatsteFase()
                        && !GeluidPlan.alias(raid + "streng_2").laatsteFase()
                        && GeluidPlan.alias(raid + "streng_3").laatsteFase()
                        && GeluidPlan.alias(raid + "brie_2").thema().equals("brie_vals")
                        && GeluidPlan.alias(raid + "brie_3")
                            .equals(new GeluidPlan.Alias("brie", true))
                        && GeluidPlan.alias(raid + "achtervolging") == null,
                "raid ids");
        // Although the alias of brie_2 has the theme brie_vals, themaVanId still gives "brie". The
        // brie_vals sound id itself maps to no theme.
        helper.assertTrue("brie".equals(GeluidPlan.themaVanId(raid + "brie_2"))
                && GeluidPlan.themaVanId("guhs:vr.geluid.baas.brie_vals") == null,
                "his fanfare");

        // De momenten van de finale-film vallen op de verwachte tijden.
        java.util.Map<String, Integer> klok = java.util.Map.of("rit1", 205, "bluf1", 370,
                "rit2", 468, "bluf2", 623, "rit3", 721, "bluf3", 876, "samen", 994, "pop", 1082,
                "wielen", 1672, "rem", 1823);
        // All mismatches are gathered first, so one failure lists every wrong moment.
        java.util.List<String> fout = new java.util.ArrayList<>();
        klok.forEach((m, t) -> {
            if (Z8Films.tijd("vr_z8_finale", m) != t)
                fout.add(m + " " + Z8Films.tijd("vr_z8_finale", m) + " != " + t);
        });
        helper.assertTrue(fout.isEmpty()
                && Z8Films.tijd("vr_z8_finale", "terug") == 1965, "film clock: " + fout);
        helper.assertTrue("vr.z8leven.film.finale".equals(Z8Leven.filmMuziek("vr_z8_finale"))
                && Z8Leven.filmMuziek("iets_anders") == null
                && Z8Leven.filmMuziek(null) == null, "film");
        helper.succeed();
    }

    /** De steden van zone 8 staan in alle tabellen, hebben bord en markt in de stad, en al
     *  hun teksten bestaan in beide talen zonder spoilers. */
    @GuhTest(template = "empty", batch = B)
    public static void steden(GameTestHelper helper) {
        JsonObject ned = json("lang/nl_nl");
        JsonObject en = json("lang/en_us");
        List<String> sleutels = new java.util.ArrayList<>();
        for (String s : Z8Steden.GEBIED.keySet()) {
            // Elke stad staat in de drie tabellen.
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.stadsleven.Steden.van(s) != null
                            && nl.qualero.guhs.feature.vadsrijk.ritme.Steden.van(s) != null
                            && nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek
                                .STEDEN.contains(s),
                    s + " in the three tables");
            // Bord en markt liggen binnen de stad.
            var rit = nl.qualero.guhs.feature.vadsrijk.ritme.Steden.van(s);
            BlockPos bord = rit.bord().get();
            helper.assertTrue(bord != null && rit.bevat(bord.getX(), bord.getY(), bord.getZ())
                            && (rit.markt() == null || rit.markt().get() != null),
                    s + ": board and market in town");
            sleutels.add("vadsrijk.stadsleven.stad." + s);
            // Acht roddels per stad.
            for (int i = 0; i < 8; i++)
                sleutels.add("vadsrijk.z8leven.roddel." + s + "." + i);
        }
        // De buig- en wachtteksten van elk koninkrijk.
        for (String s : List.of("z8_hert", "z8_zwaan", "z8_beer", "z8_das")) {
            for (int i = 0; i < 4; i++) {
                sleutels.add("vadsrijk.z8leven.buig." + s + "." + i);
                sleutels.add("vadsrijk.z8leven.wacht." + s + "." + i);
            }
        }
        // Het publiek: 12 teksten.
        for (int i = 0; i < 12; i++) sleutels.add("vadsrijk.z8leven.publiek." + i);
        // De burger-roddels van zone 8.
        for (int i = 0; i < 10; i++) sleutels.add("vadsrijk.stadsleven.roddel.z8." + i);
        List<String> fout = new java.util.ArrayList<>();
        for (String k : sleutels) {
            // A key missing in either language is recorded and gets no spoiler check. The spoiler
            // check reads only the Dutch text.
            if (!ned.has(k) || !en.has(k)) { fout.add(k); continue; }
            // Geen spoilers in deze teksten.
            if (ned.get(k).getAsString().contains("Brie")
                    || ned.get(k).getAsString().contains("Vinger"))
                fout.add("spoiler " + k);
        }
        helper.assertTrue(fout.isEmpty(), "texts: " + fout);

        // Een vreemdeling krijgt geen buiging, eigen burgers wel, en alleen die.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // z8_veld is no city in the switch, so it never bows.
        helper.assertTrue(!Z8Leven.buigt(p, "z8_hert") && !Z8Leven.buigt(p, "z8_veld"),
                "a stranger gets no bow");
        Questlog.zetVlag(p, "z8_hert", true);
        helper.assertTrue(Z8Leven.buigt(p, "z8_hert") && !Z8Leven.buigt(p, "z8_zwaan")
                        && !Z8Leven.buigt(p, "z8_das"),
                "only the own order bows");
        // The flag is cleared again, leaving the player without it.
        Questlog.zetVlag(p, "z8_hert", false);

        // Beestjes op de akkers, niet bij de reus, niet in de stad en niet buiten de zone.
        BlockPos akkers = Z8WereldPlekken.plek("z8_akkers");
        BlockPos reus = Z8WereldPlekken.plek("z8_reus");
        BlockPos plein = Z8WereldPlekken.plek("z8_driesprong");
        // The point 0, 64, 0 lies outside zone 8.
        helper.assertTrue(Z8Leven.beestjes(akkers.getX(), akkers.getY(), akkers.getZ())
                && !Z8Leven.beestjes(reus.getX(), reus.getY(), reus.getZ())
                && !Z8Leven.beestjes(plein.getX(), plein.getY(), plein.getZ())
                && !Z8Leven.beestjes(0, 64, 0), "animals");
        // De hallen van de Mol.
        BlockPos mol = Z8WereldPlekken.plek("z8_mol_zaal");
        BlockPos gang = Z8WereldPlekken.plek("z8_mol_gang");
        helper.assertTrue(Z8Leven.inMol(mol.getX(), mol.getY(), mol.getZ())
                && Z8Leven.inMol(gang.getX(), gang.getY(), gang.getZ())
                // Op y 72 ligt het niet meer in de Mol.
                && !Z8Leven.inMol(mol.getX(), 72, mol.getZ()), "the mole's halls");
        helper.succeed();
    }

    /** Poorten en pleinen van de vier steden bestaan, en de vaste beestjesplekken zijn er. */
    @GuhTest(template = "empty", batch = B)
    public static void plekkenBestaan(GameTestHelper helper) {
        var tegels = new TegelBlokken(helper.getLevel());
        for (String s : List.of("z8_hert", "z8_zwaan", "z8_beer", "z8_das")) {
            BlockPos p = Z8WereldPlekken.plek(s + "_poort");
            // The gate position must have a tile in the test level.
            helper.assertTrue(p != null && Z8WereldPlekken.plek(s) != null
                    && tegels.heeftTegel(p), s + ": gate and square");
        }
        // Acht vaste plekken.
        long n = NlPlekken.ALLE.stream().filter(k -> k.sleutel().startsWith("z8_")).count();
        helper.assertTrue(n == 8L, "fixed animal spots: " + n);
        helper.succeed();
    }
}
