/*
 * Game tests for the residents that the einde2 places put at their markers, all looked up by
 * structure and place name through the shared helper van. The first test checks the Bewoners
 * table: its shape, the 208 entries, the markers, which places hold which kind or creature, and
 * the fields for pose, look and home range. The second test calls Bewoners.plek twice on the live
 * level with run-unique tags. It checks that the first call spawns nothing, the second spawns each
 * resident, and a tagged double at the marker gets removed. The third test checks the CastTabellen
 * animation, see-through and glow tables, then plays animations on two spawned NPCs.
 */
package nl.qualero.guhs.feature.einde2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.castteam.CastTeamRol;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De bewoners van de einde2-plekken: 208 bewoners in veertien grote plekken
 * en de vesting, en hoe elke bewoner bij z'n merker komt: een dubbele valt
 * weg, wie twee keer mist wordt gemaakt, een wezen wordt een wezen.
 */
public class E2BewonersGameTests {

    /**
     * The batch name that all three tests pass to the annotation.
     */
    private static final String BATCH = "einde2_bewoners";

    /**
     * Looks up a resident by structure and place name by scanning that structure's list and
     * returning the first match. An unknown structure falls back to an empty list, so the result
     * is null there too, and several checks below treat null as "no resident here".
     */
    private static Bewoners.Bewoner van(String structuur, String plek) {
        for (Bewoners.Bewoner b : Bewoners.tabel().getOrDefault(structuur, List.of())) {
            if (b.plek().equals(plek)) return b;
        }
        return null;
    }

    /**
     * De tabel klopt: elke bewoner een soort of een wezen, z'n merker bestaat
     * en ligt in de bouw, en de bijzondere plekken hebben wie erbij hoort.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2BewonersTabel(GameTestHelper helper) {
        // Every structure in LEEGTE_STRUCTUREN must be a key of the table, and so must the
        // vesting, which is not in that list.
        Map<String, List<Bewoners.Bewoner>> tabel = Bewoners.tabel();
        helper.assertTrue(tabel.keySet().containsAll(Einde2Ids.LEEGTE_STRUCTUREN)
                        && tabel.containsKey("mika_vesting"),
                "the fourteen big places and the vesting are read");

        // Kinds used by the table's residents, gathered so that later checks can say which kinds
        // are and are not residents.
        Set<GuhNpcEntity.Kind> kinds = new HashSet<>();
        int n = 0;
        for (Bewoners.Bewoner b : Bewoners.alle()) {
            n++;
            // Places whose names start with knipoog_ or team_ must not appear in the table at all.
            helper.assertTrue(!b.plek().startsWith("knipoog_") && !b.plek().startsWith("team_"),
                    "no scene actor or team member: " + b.naam());
            // Exclusive or: a resident sets exactly one of kind and entity, so having both or
            // neither fails.
            helper.assertTrue((b.kind() != null) != (b.entity() != null),
                    "a kind or a creature: " + b.naam());
            // A creature's id must be registered as an entity type, or it could not be spawned.
            helper.assertTrue(b.entity() == null
                            || BuiltInRegistries.ENTITY_TYPE.containsKey(b.entity()),
                    "the creature exists: " + b.naam() + " " + b.entity());
            // The plain mika and guh entity ids are refused as residents, even though they are
            // registered.
            helper.assertTrue(b.entity() == null
                            || (!b.entity().equals(Guhs.id("mika"))
                            && !b.entity().equals(Guhs.id("guh"))),
                    "no ordinary Mika or guh: " + b.naam());
            if (b.kind() != null) kinds.add(b.kind());

            // leegte_bouw: de plek ligt in de bouw.
            Plekken.Blad blad = Plekken.blad(b.structuur());
            // The resident's place name must resolve to a marker on the sheet of the same
            // structure.
            Plekken.Plek p = Plekken.plek(b.structuur(), b.plek());
            helper.assertTrue(p != null, "its marker exists: " + b.naam());
            // Only leegte_bouw sheets have a build size, so the bounds check applies to them
            // alone.
            if (blad.soort().equals("leegte_bouw")) {
                // Each local coordinate must lie in the half-open range from 0 to the size. For a
                // size of 136, x may run from 0 to 135.
                BlockPos l = Bewoners.lokaal(p);
                Vec3i g = blad.grootte();
                helper.assertTrue(l.getX() >= 0 && l.getY() >= 0 && l.getZ() >= 0
                                && l.getX() < g.getX() && l.getY() < g.getY() && l.getZ() < g.getZ(),
                        "the spot lies in the build: " + b.naam() + " " + l.toShortString());
            }
        }
        // The count covers every structure's list together, so one resident added or dropped
        // anywhere breaks this exact total.
        helper.assertTrue(n == 208, "two hundred and eight residents: " + n);

        // Op deze plekken staat geen bewoner.
        for (String niet : List.of(
                "zuidelijke_luchttempel/momo", "vuurnatie_hoofdstad/mikai_bunker",
                "vuurnatie_hoofdstad/leeuwschildpad", "leegtehaven/mika_kok",
                "leeuwschildpad_eiland/leeuwschildpad", "bikinibodem/neptuguh",
                "bikinibodem/sponsguh", "bikinibodem/octo",
                "bikinibodem/band_1", "schelpenstad/mindy", "schelpenstad/dennis",
                "schelpenstad/barman", "noordelijke_waterstam/team_aang",
                "ba_sing_guh/knipoog_mewtwo_dai_li")) {
            // Keys hold one slash, so d[0] is the structure and d[1] the place.
            String[] d = niet.split("/");
            helper.assertTrue(van(d[0], d[1]) == null, "no resident at " + niet);
        }

        // Plekken met een eigen soort; null: geen bewoner.
        Map<String, GuhNpcEntity.Kind> anders = new HashMap<>();
        anders.put("vuurnatie_hoofdstad/kamer_zuka", GuhNpcEntity.Kind.ZUKA_PRINS);
        anders.put("vuurnatie_hoofdstad/suki", GuhNpcEntity.Kind.SUKI_GUH_GEVANGENE);
        anders.put("vuurnatie_hoofdstad/miroh_tent", GuhNpcEntity.Kind.OOM_MIROH_LOTUS);
        anders.put("vuurnatie_hoofdstad/acteur_1", GuhNpcEntity.Kind.TONEELSPELER_GUH);
        anders.put("vuurnatie_hoofdstad/acteur_2", GuhNpcEntity.Kind.TONEELSPELER_GUH_KATARA);
        anders.put("vuurnatie_hoofdstad/acteur_3", GuhNpcEntity.Kind.TONEELSPELER_GUH_SOKKA);
        anders.put("vuurnatie_hoofdstad/acteur_4", GuhNpcEntity.Kind.TONEELSPELER_GUH_TOPH);
        anders.put("vuurnatie_hoofdstad/acteur_5", GuhNpcEntity.Kind.TONEELSPELER_GUH_ZUKA);
        anders.put("kyoshi_dorp/bewoner_1", GuhNpcEntity.Kind.KYOSHI_DORPSGUH);
        anders.put("kyoshi_dorp/bewoner_4", GuhNpcEntity.Kind.KYOSHI_DORPSGUH);
        anders.put("ba_sing_guh/zuka_ober", GuhNpcEntity.Kind.ZUKA);
        anders.put("zuidelijke_luchttempel/roku_beeld", GuhNpcEntity.Kind.ROKU_GUH);
        anders.put("mika_vesting/kok", GuhNpcEntity.Kind.MIKA_KOK);
        anders.put("bikinibodem/knipoog_guhdalf_brug", null);
        for (Map.Entry<String, GuhNpcEntity.Kind> e : anders.entrySet()) {
            String[] d = e.getKey().split("/");
            Bewoners.Bewoner b = van(d[0], d[1]);
            // For a null expectation the lookup itself must be null. Otherwise the resident must
            // exist and match the kind by identity.
            helper.assertTrue(e.getValue() == null ? b == null
                            : (b != null && b.kind() == e.getValue()),
                    e.getKey() + " is " + e.getValue());
        }
        // Prins Zuka staat midden in zijn oude kamer en kijkt naar de deur.
        Bewoners.Bewoner zuka = van("vuurnatie_hoofdstad", "kamer_zuka");
        // Both the yaw and the local marker position are compared exactly, so a moved marker or
        // any turn away from 90 fails.
        helper.assertTrue(zuka.yaw() == 90f
                        && Bewoners.lokaal(Plekken.plek("vuurnatie_hoofdstad", "kamer_zuka"))
                        .equals(new BlockPos(145, 54, 63)),
                "prins Zuka stands in the middle of his old room, looking at the door");

        // Wezens.
        Map<String, String> wezens = Map.of(
                "ba_sing_guh/bosco", "bosco",
                "omashguh/flopsie", "flopsie",
                "bibliotheek_wan_shi_guh/wan_shi_guh", "wan_shi_guh",
                "noordelijke_waterstam/vis_maan", "maanvis",
                "noordelijke_waterstam/vis_oceaan", "oceaanvis",
                "leeuwschildpad_eiland/kop", "leeuwschildpad_guh",
                "bikinibodem/krabguh", "meneer_krabguh",
                "schelpenstad/cycloop", "cycloop_mika");
        // Each value is a path under the mod's namespace and must equal the resident's entity id.
        for (var e : wezens.entrySet()) {
            String[] d = e.getKey().split("/");
            Bewoners.Bewoner b = van(d[0], d[1]);
            helper.assertTrue(b != null && Guhs.id(e.getValue()).equals(b.entity()),
                    e.getKey() + " is guhs:" + e.getValue());
        }
        // The two dragons share a place type and are told apart only by look index, 0 and 1.
        helper.assertTrue(van("vuurnatie_hoofdstad", "draak_rood").soort() == 0
                && van("vuurnatie_hoofdstad", "draak_blauw").soort() == 1, "Ran and Shaw");
        // Herd member i has look i-1, so kudde_3 has look 2, which the spawn test checks again on
        // the live creature.
        for (int i = 1; i <= 5; i++) {
            Bewoners.Bewoner b = van("westelijke_luchttempel", "kudde_" + i);
            helper.assertTrue(b != null && b.soort() == i - 1 && "vlieg".equals(b.houding())
                            && b.entity().equals(Guhs.id("luchtbizon_guh")),
                    "the herd: look " + (i - 1) + ", hovering");
        }
        // Wezens die niet stilstaan, lopen rond binnen hun honk.
        for (int i = 1; i <= 3; i++) {
            // The fox guhs are not still and have a home range of 6, which the spawn test checks
            // on the live fox.
            Bewoners.Bewoner b = van("bibliotheek_wan_shi_guh", "vosguh_" + i);
            helper.assertTrue(b != null && !b.stil() && b.honk() == 6
                            && b.entity().equals(Guhs.id("vosguh")),
                    "the fox guhs walk around: " + i);
        }
        helper.assertTrue(!van("noordelijke_waterstam", "vis_maan").stil(), "the fish swim");
        // The head on the island has look 0 and yaw 0.
        helper.assertTrue(van("leeuwschildpad_eiland", "kop").soort() == 0
                && van("leeuwschildpad_eiland", "kop").yaw() == 0f, "the face: look 0, yaw 0");

        // Deze soorten zijn geen bewoner.
        for (GuhNpcEntity.Kind k : List.of(GuhNpcEntity.Kind.ZUKA_VUURHEER,
                GuhNpcEntity.Kind.ZUKA_BALLING,
                GuhNpcEntity.Kind.ZUKA_BLAUWE_GEEST, GuhNpcEntity.Kind.ZUKA_TEAM,
                GuhNpcEntity.Kind.OOM_MIROH_GEVANGENE, GuhNpcEntity.Kind.YUE_GUH_MAAN,
                GuhNpcEntity.Kind.ROKU_GUH_BEELD, GuhNpcEntity.Kind.KYOSHI_GUH_BEELD,
                GuhNpcEntity.Kind.VUURHEER_MIKAI_KOMEET,
                GuhNpcEntity.Kind.VUURHEER_MIKAI_VADSIG)) {
            // These kinds may exist for other uses, but no table row may use them.
            helper.assertTrue(!kinds.contains(k), k + " is not a resident");
        }
        helper.assertTrue(kinds.contains(GuhNpcEntity.Kind.ZUKA_PRINS)
                        && kinds.contains(GuhNpcEntity.Kind.VUURHEER_MIKAI)
                        && kinds.contains(GuhNpcEntity.Kind.GUHATSO),
                "the rest are");

        // De tag van een bezetting: naam@chunk.
        helper.assertTrue("guhs_bezetting".equals("guhs_bezetting")
                        && Bewoners.tag("einde2_omashguh_bumi", new ChunkPos(3, -2))
                        .equals("einde2_omashguh_bumi@" + new ChunkPos(3, -2).pack()),
                "bbq2's tag");
        // All table checks passed without touching the world.
        helper.succeed();
    }

    /**
     * De bewoners in de wereld: de eerste keer missen ze alleen, de tweede
     * keer worden ze gemaakt, en een dubbele met dezelfde tag valt weg.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 300)
    public static void einde2BewonersPlek(GameTestHelper helper) {
        // The spawn test uses three residents: an NPC, a still hovering creature and a wandering
        // creature.
        ServerLevel level = helper.getLevel();
        Bewoners.Bewoner zuka = van("vuurnatie_hoofdstad", "kamer_zuka");
        Bewoners.Bewoner bizon = van("westelijke_luchttempel", "kudde_3");
        Bewoners.Bewoner vos = van("bibliotheek_wan_shi_guh", "vosguh_1");

        // The three spots are 3 blocks apart, so the search boxes below overlap. Each search
        // therefore filters by class or by tag.
        BlockPos a = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos b = helper.absolutePos(new BlockPos(1, 2, 4));
        BlockPos c = helper.absolutePos(new BlockPos(4, 2, 4));
        // Adding the game time makes the tags unique per run, so entities left over from an
        // earlier run with the same name do not count as already present.
        long t = level.getGameTime() + helper.getTick();
        String tagA = "einde2_test_zuka@" + t;
        String tagB = "einde2_test_bizon@" + t;
        String tagC = "einde2_test_vos@" + t;

        // First call for all three: each must return false and spawn nothing yet.
        helper.assertTrue(!Bewoners.plek(level, tagA, a, Rotation.NONE, zuka)
                        && !Bewoners.plek(level, tagB, b, Rotation.NONE, bizon)
                        && !Bewoners.plek(level, tagC, c, Rotation.CLOCKWISE_90, vos),
                "missing once: nothing yet");

        // After the delay the same calls with the same tags must return true and spawn.
        helper.runAfterDelay(62L, () -> {
            helper.assertTrue(Bewoners.plek(level, tagA, a, Rotation.NONE, zuka),
                    "missing twice: made");
            helper.assertTrue(Bewoners.plek(level, tagB, b, Rotation.NONE, bizon)
                            && Bewoners.plek(level, tagC, c, Rotation.CLOCKWISE_90, vos),
                    "the creatures too");

            // Prins Zuka: een npc, tag, pose en naam naar de merker.
            List<GuhNpcEntity> npcs = level.getEntitiesOfClass(GuhNpcEntity.class,
                    new AABB(a).inflate(3), Bewoners::isBewoner);
            // Only GuhNpcEntity residents near a count, and exactly one must be found.
            helper.assertTrue(npcs.size() == 1, "one prince: " + npcs.size());
            GuhNpcEntity npc = npcs.get(0);
            // The occupation tag sits in persistent data, and the place name sits in roleData as
            // structure/place.
            helper.assertTrue(npc.getKind() == GuhNpcEntity.Kind.ZUKA_PRINS
                            && npc.getPersistentData().getStringOr("guhs_bezetting", "").equals(tagA)
                            && npc.roleData.getStringOr("guhs_plek", "")
                            .equals("vuurnatie_hoofdstad/kamer_zuka"),
                    "prins Zuka, tagged, his spot's name");
            // wrapDegrees lets a yaw such as 450 or -270 count as 90, with a small tolerance for
            // float rounding.
            helper.assertTrue(npc.isInvulnerable() && npc.isPersistenceRequired()
                            && Math.abs(Mth.wrapDegrees(npc.getYRot() - 90f)) < 0.01f,
                    "protected, looking the marker's way");
            // Zonder rol voor de plek spreekt de standaardrol.
            helper.assertTrue(NpcRollen.van(npc) == CastTeamRol.ROL,
                    "the default role speaks until phase B attaches one to the spot");

            // De bizon en de vos: soort, houding en honk.
            List<CastWezen> wezens = level.getEntitiesOfClass(CastWezen.class,
                    new AABB(b).inflate(3),
                    e -> e.getPersistentData().getStringOr("guhs_bezetting", "").equals(tagB));
            // The bison is found by its own tag, so the nearby prince and fox are never counted.
            helper.assertTrue(wezens.size() == 1, "one bison");
            CastWezen w = wezens.get(0);
            // Look 2 comes from kudde_3 (3-1). The spawned creature keeps the table's still flag
            // and hover pose.
            helper.assertTrue(w.soort() == 2 && w.stil()
                            && w.houding().equals("vlieg")
                            && w.getPersistentData().getStringOr("guhs_plek", "")
                            .equals("westelijke_luchttempel/kudde_3"),
                    "look 2, still, hovering, its spot");
            // get(0) throws if no fox with tagC was spawned, and that failure ends the test.
            CastWezen v = level.getEntitiesOfClass(CastWezen.class, new AABB(c).inflate(3),
                    e -> e.getPersistentData().getStringOr("guhs_bezetting", "").equals(tagC)).get(0);
            // The fox was placed with CLOCKWISE_90, and its yaw must come out at 270 after
            // wrapping.
            helper.assertTrue(!v.stil() && v.honk() == 6
                            && Math.abs(Mth.wrapDegrees(v.getYRot() - 270f)) < 0.01f,
                    "the fox walks within 6 blocks, turned with its piece: " + v.getYRot());

            // Een tweede die met dezelfde tag bij de merker stond, gaat eruit.
            Entity tweede = Bewoners.maak(level, Vec3.atBottomCenterOf(a),
                    Rotation.NONE, zuka);
            tweede.getPersistentData().putString("guhs_bezetting", tagA);
            level.addFreshEntity(tweede);
            // With a tagged resident already at the marker, plek must return false and spawn
            // nothing new.
            helper.assertTrue(!Bewoners.plek(level, tagA, a, Rotation.NONE, zuka),
                    "nothing new when it is there");
            // Only living residents are counted, so the removed double does not count. Exactly one
            // must remain.
            helper.assertTrue(level.getEntitiesOfClass(GuhNpcEntity.class,
                            new AABB(a).inflate(3), e -> e.isAlive()
                                    && Bewoners.isBewoner(e)).size() == 1,
                    "the double is gone");

            // Cleanup uses a box of 8 around a. Spot c is 3 blocks away on both x and z, so all
            // three residents fall inside it.
            for (Entity e : level.getEntitiesOfClass(Entity.class,
                    new AABB(a).inflate(8), Bewoners::isBewoner)) e.discard();
            // Success is only reached inside the delayed task, after all live checks.
            helper.succeed();
        });
    }

    /**
     * Eerst de tabellen: elke soort speelt zijn animaties op naam, en welke
     * soorten doorzichtig of gloeiend zijn. Dan de levende npc's: een onbekende
     * naam doet niets, een eenmalige animatie loopt af, een pose blijft tot
     * speel(""), en een klik speelt praat.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void einde2CastSpeel(GameTestHelper helper) {
        // The table checks below do not use the level, which only the live NPCs need.
        ServerLevel level = helper.getLevel();

        // De bron: elke animatie een duur, elk soort de zijne.
        for (GuhNpcEntity.Kind kind : CastTabellen.kinds()) {
            // Each kind in the cast tables needs an entry in the duration map to be playable on
            // demand.
            helper.assertTrue(GuhNpcEntity.ANIMATIE_DUUR.containsKey(kind),
                    kind + " plays its animations on demand");
            for (String naam : CastTabellen.animaties(kind)) {
                // A duration may be zero but never negative.
                helper.assertTrue(CastTabellen.duur(kind, naam) >= 0, kind + " " + naam);
            }
        }
        Set<GuhNpcEntity.Kind> doorzichtig = new HashSet<>();
        Set<GuhNpcEntity.Kind> gloed = new HashSet<>();
        for (GuhNpcEntity.Kind kind : CastTabellen.kinds()) {
            if (CastTabellen.doorzichtig(kind)) doorzichtig.add(kind);
            if (CastTabellen.gloed(kind)) {
                gloed.add(kind);
                // Elke gloeiende soort heeft een glowmask.
                helper.assertTrue(E2BewonersGameTests.class.getResource("/assets/guhs/textures/entity/npc_"
                                + kind.id() + "_glowmask.png") != null,
                        kind + " has its glowmask");
            }
        }
        // Exact set equality: any extra or missing see-through kind fails.
        helper.assertTrue(doorzichtig.equals(Set.of(GuhNpcEntity.Kind.GUHATSO,
                        GuhNpcEntity.Kind.ROKU_GUH, GuhNpcEntity.Kind.KYOSHI_GUH,
                        GuhNpcEntity.Kind.YUE_GUH_MAAN)),
                "see-through: " + doorzichtig);
        // The glowing set is the four see-through kinds plus two that glow only.
        helper.assertTrue(gloed.equals(Set.of(GuhNpcEntity.Kind.GUHATSO,
                        GuhNpcEntity.Kind.ROKU_GUH, GuhNpcEntity.Kind.KYOSHI_GUH,
                        GuhNpcEntity.Kind.YUE_GUH_MAAN, GuhNpcEntity.Kind.VUURHEER_MIKAI_KOMEET,
                        GuhNpcEntity.Kind.AZULA_MIKA)),
                "glowing: " + gloed);

        // De levende npc's.
        GuhNpcEntity zuka = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
        // Two NPCs of different kinds stand 3 blocks apart at block centres, facing yaw 0.
        zuka.setKind(GuhNpcEntity.Kind.ZUKA);
        BlockPos at = helper.absolutePos(new BlockPos(2, 2, 2));
        zuka.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, 0f, 0f);
        level.addFreshEntity(zuka);
        GuhNpcEntity aang = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
        aang.setKind(GuhNpcEntity.Kind.AANG_GUH);
        aang.snapTo(at.getX() + 3.5, at.getY(), at.getZ() + .5, 0f, 0f);
        level.addFreshEntity(aang);

        // A name missing from the kind's file must leave speelt empty.
        zuka.speel("bestaat_niet");
        helper.assertTrue(zuka.speelt().isEmpty(), "a name the file does not hold does nothing");
        zuka.speel("mijn_eer");
        aang.speel("zweef");
        // The one-shot's duration from the table sets the wait below. It must be positive for the
        // expiry check to mean anything.
        int duur = CastTabellen.duur(GuhNpcEntity.Kind.ZUKA, "mijn_eer");
        helper.assertTrue(zuka.speelt().equals("mijn_eer") && duur > 0 && aang.speelt().equals("zweef"),
                "both play");
        // The wait is the duration plus three ticks, so the one-shot has surely ended before the
        // check.
        helper.runAfterDelay(duur + 3, () -> {
            // A one-shot clears itself when it ends, while the hover pose on aang is still
            // playing.
            helper.assertTrue(zuka.speelt().isEmpty(), "the one-shot is over: back to idle");
            helper.assertTrue(aang.speelt().equals("zweef"), "the pose lasts");
            // Calling speel with an empty name clears the pose.
            aang.speel("");
            helper.assertTrue(aang.speelt().isEmpty(), "until speel(\"\")");

            // Een klik speelt 'praat'.
            ServerPlayer player = GuhMockPlayer.of(helper);
            // The mock player is put in survival mode before the click on the NPC.
            player.setGameMode(GameType.SURVIVAL);
            zuka.interact(player, InteractionHand.MAIN_HAND, zuka.position());
            // Right after the click, the NPC is playing praat.
            helper.assertTrue(zuka.speelt().equals("praat"), "a click plays praat");
            // The player and both NPCs are discarded so nothing is left in the test area.
            player.discard();
            zuka.discard();
            aang.discard();
            helper.succeed();
        });
    }
}
