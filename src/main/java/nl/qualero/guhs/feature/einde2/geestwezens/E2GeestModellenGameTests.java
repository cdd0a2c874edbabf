/*
 * Game tests for the Einde 2 spirit creatures, all sharing one floor template and batch. Small
 * helpers spawn a survival mock player at structure-relative coordinates, remove players, spawn a
 * creature through E2GeestWezensFeature.type, and read JSON resources from the classpath. The
 * three tests check the Fang flight, the per-player Libelkonijnguh and a Kennisvosje leading a
 * player to a goal, and then dex pages, GeckoLib model and animation files, and creature behavior
 * near a player. Immediate assertions run at once, while succeedWhen callbacks are retried each
 * tick until they pass or the timeout ends the test. Counters live in one-element arrays so
 * lambdas can increment them.
 */
package nl.qualero.guhs.feature.einde2.geestwezens;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;

/**
 * Gametests voor de Geest Wezens van Einde 2: de vlucht op Fang, Libelkonijnguh
 * en Kennisvosje, de dex-pagina's, de modellen en animaties, en het gedrag van
 * de nieuwe wezens.
 */
public class E2GeestModellenGameTests {

    /**
     * Template and batch names used by every test here.
     */
    private static final String VLOER = "einde2_geestmodellen_test_vloer";
    private static final String BATCH = "einde2_geest_modellen";

    /**
     * x and z are relative to the test structure, with y fixed at 2, facing yaw 0.
     */
    private static ServerPlayer speler(GameTestHelper helper, double x, double z) {
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        Vec3 at = helper.absoluteVec(new Vec3(x, 2, z));
        player.snapTo(at.x, at.y, at.z, 0f, 0f);
        return player;
    }

    /**
     * Used at the end of tests to take a mock player out of the level at once.
     */
    private static void weg(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    /**
     * The cast is unchecked, so a T that does not match the entity class of w fails with
     * ClassCastException at the caller; coordinates are relative to the test structure.
     */
    private static <T extends GeestWezen> T maak(GameTestHelper helper, GeestWezens w,
                                                 double x, double y, double z) {
        @SuppressWarnings("unchecked")
        T e = (T) helper.spawn(E2GeestWezensFeature.type(w), new Vec3(x, y, z));
        return e;
    }

    /** Leest een JSON-bron van de classpath, of null als die ontbreekt of niet te lezen is. */
    private static JsonObject bron(String pad) {
        // The leading slash makes the path absolute on the classpath; a missing resource yields a
        // null stream and so a null result.
        try (InputStream in = E2GeestModellenGameTests.class.getResourceAsStream(pad)) {
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ vlucht

    /**
     * De vlucht op Fang: hij neemt de speler mee langs het pad, sluipen haalt je er
     * niet af, en hij zet je ongedeerd af bij het laatste punt. Een tweede vlucht
     * start pas als de eerste klaar is.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 400)
    public static void einde2GeestModellenFang(GameTestHelper helper) {
        ServerPlayer p = speler(helper, 4.5, 4.5);
        // Starting health, compared exactly at landing to prove the flight did no damage.
        float leven = p.getHealth();

        // An empty path is refused and returns false; no callback is needed for it.
        helper.assertTrue(!Fang.vlieg(p, List.of(), null), "an empty path: nothing happens");

        List<Vec3> pad = List.of(
                helper.absoluteVec(new Vec3(12.5, 6.0, 6.5)),
                helper.absoluteVec(new Vec3(20.5, 5.0, 14.5)),
                helper.absoluteVec(new Vec3(18.5, 2.0, 20.5)));
        // One-element array so the completion callback can count its runs from inside a lambda.
        int[] daarna = {0};
        helper.assertTrue(Fang.vlieg(p, pad, sp -> daarna[0]++), "the flight starts");
        helper.assertTrue(p.getVehicle() instanceof FangEntity && Fang.vliegt(p),
                "the player sits on Fang");
        // A second vlieg while the first flight is on returns false.
        helper.assertTrue(!Fang.vlieg(p, pad, null), "one flight at a time");

        // Sluipen en afstappen halen je er halverwege niet af.
        p.setShiftKeyDown(true);
        p.stopRiding();
        p.setShiftKeyDown(false);
        helper.assertTrue(p.getVehicle() instanceof FangEntity,
                "sneaking does not get you off halfway");

        // After 30 ticks the player must still be on a flying Fang and more than one block from
        // the start point.
        helper.runAfterDelay(30, () -> {
            Entity vehicle = p.getVehicle();
            helper.assertTrue(vehicle instanceof FangEntity f && f.isOpVlucht()
                            && p.position().distanceTo(helper.absoluteVec(new Vec3(4.5, 2.0, 4.5))) > 1.0,
                    "on the way: he flies");
        });

        // Retried each tick until Fang has landed, within the 400-tick timeout; the callback must
        // have run exactly once.
        helper.succeedWhen(() -> {
            Vec3 eind = pad.get(pad.size() - 1);
            helper.assertTrue(daarna[0] == 1, "daarna ran once: " + daarna[0]);
            helper.assertTrue(!p.isPassenger() && p.position().distanceTo(eind) < 1.0,
                    "landed at the last point: " + p.position());
            helper.assertTrue(p.getHealth() == leven && !Fang.vliegt(p),
                    "unhurt, the flight is over");
            weg(helper, p);
        });
    }

    // ----------------------------------------- Libelkonijnguh & Kennisvosje

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 400)
    public static void einde2GeestModellenHuisdierEnVosje(GameTestHelper helper) {
        ServerPlayer a = speler(helper, 6.5, 18.5);
        ServerPlayer b = speler(helper, 18.5, 18.5);
        // Libelkonijnguh.wis(a) runs even when one of the assertions in this block throws.
        try {
            // Begin: nog niemand heeft er een.
            helper.assertTrue(!Libelkonijnguh.heeft(a) && Libelkonijnguh.vind(a) == null,
                    "nobody has one yet");
            Entity pet = Libelkonijnguh.geef(a);
            helper.assertTrue(pet instanceof LibelkonijnguhEntity l
                            && a.getUUID().equals(l.eigenaar()) && Libelkonijnguh.heeft(a)
                            && !Libelkonijnguh.heeft(b),
                    "a has a pet of its own, b none");
            // A second geef hands back the same entity rather than a new one.
            helper.assertTrue(Libelkonijnguh.geef(a) == pet && Libelkonijnguh.vind(a) == pet,
                    "one per player: the same one again");

            // Nooit kwijt: controleer haalt een nieuwe.
            pet.discard();
            // After the pet is discarded, controleer must spawn a different entity that isVan
            // recognises as a's.
            Libelkonijnguh.controleer(a);
            Entity terug = Libelkonijnguh.vind(a);
            helper.assertTrue(terug != null && terug != pet && Libelkonijnguh.isVan(a, terug),
                    "never lost: a new one at a's side");

            // Na "blijf" wordt hij niet meer opgehaald.
            helper.assertTrue(Libelkonijnguh.wisselBlijf(a) && Libelkonijnguh.blijft(a),
                    "told to stay");
            // wisselBlijf returned true and blijft is set, so after discarding, controleer must
            // leave a without a pet.
            terug.discard();
            Libelkonijnguh.controleer(a);
            helper.assertTrue(Libelkonijnguh.vind(a) == null, "staying: not fetched");
            // geef both brings a pet back and clears the stay flag.
            helper.assertTrue(Libelkonijnguh.geef(a) != null && !Libelkonijnguh.blijft(a),
                    "geef calls it back");
        } finally {
            Libelkonijnguh.wis(a);
        }
        // b is no longer needed; a stays for the Kennisvosje part.
        weg(helper, b);

        // De Kennisvosje leidt de speler naar het doel; BIJ_DOEL komt precies één keer.
        KennisvosjeEntity vos = maak(helper, GeestWezens.KENNISVOSJE, 3.5, 2.0, 4.5);
        BlockPos doel = helper.absolutePos(new BlockPos(14, 2, 4));
        vos.zetDoel(doel);
        Vec3 start = helper.absoluteVec(new Vec3(5.5, 2.0, 4.5));
        a.snapTo(start.x, start.y, start.z, 0f, 0f);
        int[] gezegd = {0};
        // BIJ_DOEL is a static list of listeners; this counter is removed again by clear() once
        // the test passes.
        KennisvosjeEntity.BIJ_DOEL.add((v, sp) -> gezegd[0]++);

        // Until the fox arrives, the player is held 2 blocks behind it on the negative x side.
        helper.onEachTick(() -> {
            if (!vos.isAangekomen()) {
                Vec3 v = vos.position();
                a.snapTo(v.x - 2.0, v.y, v.z, 0f, 0f); // bijhouden: dit testen we niet
            }
        });
        helper.succeedWhen(() -> {
            // Arrival counts within a Manhattan distance of 2 from the goal, and the listener must
            // have fired exactly once.
            helper.assertTrue(vos.isAangekomen() && vos.blockPosition().distManhattan(doel) <= 2,
                    "it led the player to the goal");
            helper.assertTrue(gezegd[0] == 1, "BIJ_DOEL once: " + gezegd[0]);
            KennisvosjeEntity.BIJ_DOEL.clear();
            weg(helper, a);
        });
    }

    // ------------------------------- nieuwe wezens en de oude Reigerguh

    /**
     * De dex-pagina's van de nieuwe wezens, hun modellen en animaties, de oude
     * Reigerguh die slaapt en ontwaakt, en het gedrag van Wan-guh, de Geestreus
     * en het Kijkmasker bij een speler in de buurt.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void einde2GeestModellenNieuw(GameTestHelper helper) {
        // ---- de paginavorm: character-pagina's, nooit in de voortgang ----
        List<GuhVariant> paginas = List.of(
                GuhVariant.KOH, GuhVariant.HEI_BAI_GUH, GuhVariant.FANG,
                GuhVariant.GEEST_KOI, GuhVariant.LIBELKONIJNGUH, GuhVariant.LANTAARNGEEST,
                GuhVariant.SCHADUWGEEST, GuhVariant.KENNISVOSJE, GuhVariant.MISTREIGER,
                GuhVariant.OUDE_REIGERGUH);
        // Every listed variant must be a character creature page that is in EXTRA, ENTRIES and
        // NIEUW_EINDE2 but not in TELLEND.
        for (GuhVariant v : paginas) {
            helper.assertTrue(GuhDex.isCreaturePage(v) && GuhDex.EXTRA.contains(v)
                            && GuhDex.ENTRIES.contains(v) && !GuhDex.TELLEND.contains(v)
                            && GuhDex.NIEUW_EINDE2.contains(v.name())
                            && v.isCharacter(),
                    v + ": a bonus creature page");
        }
        // Wan-guh, Geestreus en Kijkmasker hebben geen dex-pagina.
        for (String geen : List.of("WAN_GUH", "GEESTREUS", "KIJKMASKER")) {
            // Passes only when no GuhVariant constant carries one of these names.
            helper.assertTrue(Arrays.stream(GuhVariant.values())
                            .noneMatch(v -> v.name().equals(geen)),
                    geen + ": no page");
        }

        // ---- de GeckoLib-wezens: model + animaties haken aan ----
        for (GuhNpcEntity.Kind kind : GeestKinds.kinds().subList(2, GeestKinds.kinds().size())) {
            JsonObject geo = bron("/assets/guhs/geckolib/models/entity/guh_npc_"
                    + kind.id() + ".geo.json");
            JsonObject an = bron("/assets/guhs/geckolib/animations/entity/guh_npc_"
                    + kind.id() + ".animation.json");
            helper.assertTrue(geo != null && an != null && GeestKinds.doorzichtig(kind)
                            && GeestKinds.gloed(kind),
                    kind + ": files, see-through, glowing");
            Set<String> botten = new HashSet<>();
            // Bone names are taken from the first entry of the "minecraft:geometry" array.
            for (JsonElement b : geo.getAsJsonArray("minecraft:geometry").get(0)
                    .getAsJsonObject().getAsJsonArray("bones")) {
                botten.add(b.getAsJsonObject().get("name").getAsString());
            }
            for (String naam : GeestKinds.animaties(kind)) {
                // Each animation listed for the kind must exist under the "animation.guh_sitting."
                // prefix.
                helper.assertTrue(an.getAsJsonObject("animations")
                                .has("animation.guh_sitting." + naam),
                        kind + ": " + naam);
            }
            // Each of the kind's mix sets, numbered 0 to mix(kind) − 1, may only name bones the
            // model defines.
            for (int i = 0; i < GeestKinds.mix(kind); i++) {
                helper.assertTrue(botten.containsAll(GeestKinds.mixBotten(kind, i)),
                        kind + ": mix set " + i);
            }
        }
        helper.assertTrue(GeestKinds.mix(GuhNpcEntity.Kind.LOTUS_LID_ECHO) == 3,
                "three kinds of members");

        // ---- de oude Reigerguh: slaapt, ontwaakt ----
        OudeReigerguhEntity reiger = maak(helper, GeestWezens.OUDE_REIGERGUH,
                12.5, 2.0, 12.5);
        // A freshly spawned Oude Reigerguh must be asleep; after ontwaak it must be awake and
        // playing "ontwaak".
        helper.assertTrue(reiger.slaapt(), "a new Oude Reigerguh sleeps");
        reiger.ontwaak();
        helper.assertTrue(!reiger.slaapt() && reiger.animatie().equals("ontwaak"),
                "ontwaak: awake, unfolding");

        // ---- Wan-guh vervaagt, de reus verschuilt zich, het masker kijkt ----
        ServerPlayer p = speler(helper, 20.5, 4.5);
        WanGuhEntity wan = maak(helper, GeestWezens.WAN_GUH, 20.5, 2.0, 20.5);
        GeestreusEntity reus = maak(helper, GeestWezens.GEESTREUS, 4.5, 6.0, 20.5);
        KijkmaskerEntity masker = maak(helper, GeestWezens.KIJKMASKER, 9.5, 3.0, 4.5);
        // Het masker recht vooruit: alleen het hoofd mag naar de speler draaien.
        masker.snapTo(masker.getX(), masker.getY(), masker.getZ(), 0f, 0f);

        helper.succeedWhen(() -> {
            helper.assertTrue(wan.isVerscholen() && wan.onzichtbaar(),
                    "Wan-guh faded when the player came close");
            helper.assertTrue(reus.isVerscholen(), "the giant hides from a player nearby");
            // wrapDegrees keeps the head-minus-body difference within −180 to 180, so draai < −20
            // means the head turned toward +x while richting stays near 0.
            float draai = Mth.wrapDegrees(masker.getYHeadRot() - masker.richting());
            helper.assertTrue(Math.abs(masker.richting()) < 0.01 && draai < -20f,
                    "the mask's face turned towards the player, not its body: " + draai);
            weg(helper, p);
        });
    }
}
