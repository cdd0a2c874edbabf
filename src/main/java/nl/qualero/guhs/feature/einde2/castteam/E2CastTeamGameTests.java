/*
 * Game tests that check the cast team from four sides: the kind table and looks reported by
 * CastTeam, the model, texture and animation resources each kind needs on the classpath, that
 * clicking and hurting a cast member changes nobody's health, and that the show row spawns and is
 * cleared again. All four run in one batch on an empty template. The helpers bron and bestaat read
 * resources by absolute classpath path, and maak places an npc relative to the test structure.
 */
package nl.qualero.guhs.feature.einde2.castteam;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Tests voor het castteam: de tabel van kinds, hun bestanden, het klikken en
 * de toon-rij.
 */
public class E2CastTeamGameTests {

    /**
     * Groups the four tests, and is also the expected middle of every small-talk key, as checked
     * in the click test.
     */
    private static final String BATCH = "einde2_cast_team";

    /** Een JSON-object uit de resources, of {@code null} als het bestand er niet is. */
    private static JsonObject bron(String pad) {
        // The leading slash makes the path start at the classpath root; a missing file gives a
        // null stream and so null here, while malformed JSON or a non-object root throws from Gson
        // and fails the test.
        try (InputStream invoer = E2CastTeamGameTests.class.getResourceAsStream(pad)) {
            return invoer == null ? null : JsonParser.parseReader(
                    new InputStreamReader(invoer, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException fout) {
            return null;
        }
    }

    /** Of een bestand op bron staat, zelfs als het geen geldige json is. */
    private static boolean bestaat(String pad) {
        // Only opens the stream and never reads it, so an unreadable or empty file still counts as
        // present.
        try (InputStream invoer = E2CastTeamGameTests.class.getResourceAsStream(pad)) {
            return invoer != null;
        } catch (IOException fout) {
            return false;
        }
    }

    /**
     * Coordinates are relative to the test structure, with y 2 to stand above the floor and yaw 0;
     * the entity is returned whether or not the level accepted it.
     */
    private static GuhNpcEntity maak(GameTestHelper helper, GuhNpcEntity.Kind kind, double dx, double dz) {
        ServerLevel level = helper.getLevel();
        GuhNpcEntity entiteit = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
        entiteit.setKind(kind);
        Vec3 veilig = helper.absoluteVec(new Vec3(dx, 2, dz));
        entiteit.snapTo(veilig.x, veilig.y, veilig.z, 0, 0);
        level.addFreshEntity(entiteit);
        return entiteit;
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2CastTeamTabel(GameTestHelper helper) {
        List<GuhNpcEntity.Kind> kinds = CastTeam.kinds();
        // The table must hold exactly 22 kinds.
        helper.assertTrue(kinds.size() == 22, "nineteen kinds and three more looks of Zuka: " + kinds.size());

        // De kinds staan in één blok achter elkaar, in volgorde.
        for (int i = 1; i < kinds.size(); i++) {
            // Each kind's ordinal must be the first one's plus its index, e.g. the fourth entry
            // (index 3) must be first+3, so the table is one unbroken run in enum order.
            helper.assertTrue(kinds.get(i).ordinal() == kinds.get(0).ordinal() + i,
                    "the kinds stand in one block, in order: " + kinds.get(i));
        }
        // The run must begin after TIMMERGUH and with a kind NpcRollen treats as a story kind.
        helper.assertTrue(kinds.get(0).ordinal() > GuhNpcEntity.Kind.TIMMERGUH.ordinal()
                && NpcRollen.isVerhaalKind(kinds.get(0)), "the block stands after TIMMERGUH");

        // Zuka heeft zes looks: als hij goed is een zittende guh, anders een mika.
        for (GuhNpcEntity.Kind zuka : List.of(
                GuhNpcEntity.Kind.ZUKA, GuhNpcEntity.Kind.ZUKA_PRINS, GuhNpcEntity.Kind.ZUKA_VUURHEER,
                GuhNpcEntity.Kind.ZUKA_BALLING, GuhNpcEntity.Kind.ZUKA_BLAUWE_GEEST, GuhNpcEntity.Kind.ZUKA_TEAM)) {
            // Only ZUKA_TEAM and ZUKA_VUURHEER get the sitting body and the guh_npc_zuka_zit file;
            // the other four use the mika body and guh_npc_zuka, and all six report ZUKA as their
            // base.
            boolean goed = zuka == GuhNpcEntity.Kind.ZUKA_TEAM || zuka == GuhNpcEntity.Kind.ZUKA_VUURHEER;
            helper.assertTrue(CastTeam.basis(zuka) == GuhNpcEntity.Kind.ZUKA
                            && CastTeam.lijf(zuka).equals(goed ? "zit" : "mika")
                            && CastTeam.animatieBestand(zuka).equals(goed ? "guh_npc_zuka_zit" : "guh_npc_zuka"),
                    "Zuka has six looks, a guh once he is good: " + zuka);
        }
        // All three Miroh looks share the sitting body and one animation file.
        for (GuhNpcEntity.Kind miroh : List.of(GuhNpcEntity.Kind.OOM_MIROH, GuhNpcEntity.Kind.OOM_MIROH_GEVANGENE,
                GuhNpcEntity.Kind.OOM_MIROH_LOTUS)) {
            helper.assertTrue(CastTeam.lijf(miroh).equals("zit")
                            && CastTeam.animatieBestand(miroh).equals("guh_npc_oom_miroh"),
                    "Oom Miroh is a good guh in every look: " + miroh);
        }
        helper.assertTrue(CastTeam.basis(GuhNpcEntity.Kind.OOM_MIROH_LOTUS) == GuhNpcEntity.Kind.OOM_MIROH
                        && CastTeam.basis(GuhNpcEntity.Kind.SUKI_GUH_GEVANGENE) == GuhNpcEntity.Kind.SUKI_GUH
                        && CastTeam.basis(GuhNpcEntity.Kind.YUE_GUH_MAAN) == GuhNpcEntity.Kind.YUE_GUH,
                "the looks know their character");
        // Only the moon look is both see-through and glowing; the plain princess has no glow.
        helper.assertTrue(CastTeam.doorzichtig(GuhNpcEntity.Kind.YUE_GUH_MAAN) && CastTeam.gloed(GuhNpcEntity.Kind.YUE_GUH_MAAN)
                        && !CastTeam.gloed(GuhNpcEntity.Kind.YUE_GUH),
                "the moon spirit is see-through and glows, the princess does not");

        // Elk kind krijgt een test-rol voor een plek.
        NpcRole plek = (entiteit, speler) -> {
        };
        // Registers one shared no-op role under the spot id for every kind, so the spot override
        // checked below has something to find.
        for (GuhNpcEntity.Kind kind : kinds) {
            NpcRollen.zet(kind, "einde2_cast_team_test/plek", plek);
        }

        int i = 0;
        for (GuhNpcEntity.Kind kind : kinds) {
            // Geen menigte: geen mix en geen mix-botten.
            helper.assertTrue(CastTeam.mix(kind) == 0 && CastTeam.mixBotten(kind, 0).isEmpty(),
                    kind + ": no crowd");
            // Hun animaties openen allemaal met praten.
            helper.assertTrue(CastTeam.animaties(kind).get(0).equals("praat")
                            && CastTeam.duur(kind, "praat") == 24,
                    kind + ": praat first, 24 ticks");
            // The post-increment makes x use the old i and z the new one: the first kind lands at
            // (1.5, 1.5), the fifth (i 4 then 5) at (9.5, 3.5), and the sixth at (1.5, 3.5).
            GuhNpcEntity npc = maak(helper, kind, 1.5 + (i++ % 5) * 2, 1.5 + (i / 5) * 2);
            helper.assertTrue(npc.getKind() == kind, kind + ": it is what it was made as");
            // Compared with a tolerance because the attribute is a double and kind.scale may not
            // match it exactly.
            helper.assertTrue(Math.abs(npc.getAttributeValue(Attributes.SCALE) - kind.scale) < 1.0e-4,
                    kind + ": its scale " + kind.scale);
            // De naam is geen losse tekst maar de vertaalsleutel van het kind.
            Component naam = npc.getCustomName();
            // The name must be a translatable component keyed on the kind id, not plain text.
            helper.assertTrue(naam != null && naam.getContents() instanceof TranslatableContents uit
                            && uit.getKey().equals("entity.guhs.guh_npc." + kind.id()),
                    kind + ": its name key");
            // The default role is the one E2CastTeamFeature.register sets for every cast kind.
            helper.assertTrue(NpcRollen.van(npc) == CastTeamRol.ROL, kind + ": the default role is the small talk");
            // De plek wint het van de standaard.
            npc.roleData.putString("guhs_plek", "einde2_cast_team_test/plek");
            helper.assertTrue(NpcRollen.van(npc) == plek, kind + ": a spot role wins");
            // Removing the spot must bring back the default, so the override lives only in
            // roleData.
            npc.roleData.remove("guhs_plek");
            helper.assertTrue(NpcRollen.van(npc) == CastTeamRol.ROL, kind + ": and without the spot the default is back");

            // Discarded so the next kind starts in a level without the previous one.
            npc.discard();
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2CastTeamBestanden(GameTestHelper helper) {
        for (GuhNpcEntity.Kind kind : CastTeam.kinds()) {
            // Het GeckoLib-model van het kind, met de juiste identifier.
            JsonObject geo = bron("/assets/guhs/geckolib/models/entity/guh_npc_" + kind.id() + ".geo.json");
            // assertTrue throws on false, so a missing model stops the test before the geometry is
            // read.
            helper.assertTrue(geo != null, kind + ": its model");
            // Only the first geometry entry is checked.
            JsonObject geometrie = geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            helper.assertTrue(geometrie.getAsJsonObject("description").get("identifier").getAsString()
                            .equals("geometry.guh_npc_" + kind.id()),
                    kind + ": the identifier");

            // Het lijf is een mika (vier poten) of een zit (voeten en armen);
            // het model moet alle botten van dat lijf hebben en geen mix-botten.
            Set<String> botten = new HashSet<>();
            for (JsonElement bot : geometrie.getAsJsonArray("bones")) {
                botten.add(bot.getAsJsonObject().get("name").getAsString());
            }
            // A mika body needs four legs, a sitting body feet and arms; both need root, body,
            // tail, head and two ears.
            List<String> basis = CastTeam.lijf(kind).equals("mika")
                    ? List.of("root", "body", "tail", "leg_back_left", "leg_back_right", "head", "ear_left", "ear_right",
                    "leg_front_left", "leg_front_right")
                    : List.of("root", "body", "tail", "foot_left", "foot_right", "arm_left", "arm_right", "head",
                    "ear_left", "ear_right");
            helper.assertTrue(botten.containsAll(basis), kind + ": every bone of its body");
            // Any bone whose name starts with mix_ fails, matching the no-crowd check in the table
            // test.
            helper.assertTrue(botten.stream().noneMatch(b -> b.startsWith("mix_")), kind + ": no mix bones");

            // Textures are named by the kind's own id, unlike the animation file, which is named
            // by its character.
            helper.assertTrue(bestaat("/assets/guhs/textures/entity/npc_" + kind.id() + ".png"), kind + ": its texture");
            // Wie gloeit, heeft ook een gloeimasker.
            helper.assertTrue(!CastTeam.gloed(kind)
                            || bestaat("/assets/guhs/textures/entity/npc_" + kind.id() + "_glowmask.png"),
                    kind + ": its glowmask");

            // Het animatiebestand van zijn personage, met idle en al zijn animaties.
            JsonObject anims = bron("/assets/guhs/geckolib/animations/entity/"
                    + CastTeam.animatieBestand(kind) + ".animation.json");
            // Looks of one character share a file, so ZUKA_PRINS, for example, reads
            // guh_npc_zuka.animation.json.
            helper.assertTrue(anims != null, kind + ": the animation file of its character");
            JsonObject alle = anims.getAsJsonObject("animations");
            // Animation keys use the animation.guh_sitting prefix for both body types.
            helper.assertTrue(alle.has("animation.guh_sitting.idle"), kind + ": idle");
            for (String naam : CastTeam.animaties(kind)) {
                helper.assertTrue(alle.has("animation.guh_sitting." + naam), kind + ": the animation " + naam);
            }
            // En elke animatie beweegt alleen botten die het model heeft.
            for (Map.Entry<String, JsonElement> a : alle.entrySet()) {
                // Every animation in the file is checked, not only those listed for this kind, so
                // a shared file must fit the bones of each look that uses it.
                JsonObject bewegingen = a.getValue().getAsJsonObject().getAsJsonObject("bones");
                for (String bot : bewegingen.keySet()) {
                    helper.assertTrue(botten.contains(bot),
                            kind + ": " + a.getKey() + " moves " + bot + ", which its model has");
                }
            }
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2CastTeamKlik(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Survival mode lets any damage to the player show up in its health.
        ServerPlayer speler = GuhMockPlayer.of(helper);
        speler.setGameMode(GameType.SURVIVAL);

        float spelerLeven = speler.getHealth();
        for (GuhNpcEntity.Kind kind : CastTeam.kinds()) {
            GuhNpcEntity npc = maak(helper, kind, 3.5, 3.5);
            float npcLeven = npc.getHealth();

            // Four clicks in a row run the kind's role repeatedly.
            for (int i = 0; i < 4; i++) {
                npc.interact(speler, InteractionHand.MAIN_HAND, npc.position());
            }
            // A 100-point hit must leave the npc alive, at unchanged health.
            npc.hurtServer(level, level.damageSources().generic(), 100f);

            helper.assertTrue(npc.isAlive() && npc.getHealth() == npcLeven && !npc.isPushable(),
                    kind + ": lief and safe");
            npc.discard();
        }
        // Player health is compared once, after every kind has been clicked.
        helper.assertTrue(speler.getHealth() == spelerLeven, "nobody got hurt");

        // De sleutel van een praatje.
        helper.assertTrue(CastTeamRol.praatje(GuhNpcEntity.Kind.ZUKA_BALLING, 1)
                        .equals("quest.guhs." + BATCH + ".praatje.zuka_balling.1"),
                "the key of a line");

        // The mock player is removed so it does not outlive the test.
        speler.discard();
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2CastTeamToon(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // With yaw 0 forward is +z and sideways is -x, so the row centre is 5 blocks ahead and 22
        // kinds spaced 3 apart span offsets from -31.5 to +31.5 blocks.
        Vec3 bij = helper.absoluteVec(new Vec3(1.5, 2, 1.5));

        // Het hele castteam, in een rij.
        int n = E2CastTeamCommando.toon(level, bij, 0);
        // Passing means every create returned an entity and the level accepted each one.
        helper.assertTrue(n == CastTeam.kinds().size(), "the whole row stands: " + n);

        // weg ruimt precies de rij op, en daarna is er niets meer.
        int weg = E2CastTeamCommando.weg(level);
        // weg counts every tagged entity in the level, so this also shows the row left none behind
        // from elsewhere.
        helper.assertTrue(weg == n, "weg removes the row: " + weg);
        // A second call finding zero shows the discarded row no longer appears in the scan.
        helper.assertTrue(E2CastTeamCommando.weg(level) == 0, "and nothing is left");
        helper.succeed();
    }
}
