/*
 * GameTests for the castvolk slice of the second ending. They check that the CastVolk table is
 * consistent and that each kind spawns with its scale, name key and role, including a spot role
 * set through NpcRollen. They also check the model, texture and animation resources on the
 * classpath, that clicking an NPC does nothing, and that E2CastVolkCommando places and removes the
 * NPCs it shows. The helpers bron and bestaat read resources, and npc spawns an NPC on a block.
 * Every test runs in one batch on an empty template and ends with succeed once all asserts pass.
 */
package nl.qualero.guhs.feature.einde2.castvolk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De toetsen van einde2/castvolk: de tabel, de kinds en hun rol, de bestanden, de klik
 * en het tonen met het commando.
 */
public class E2CastVolkGameTests {

    private static final String BATCH = "einde2_cast_volk";
    private static final String LEEG = "empty";

    /**
     * Reads a classpath resource as a JSON object. It returns null when the resource is absent,
     * cannot be read, is not valid JSON or is not an object, because the RuntimeException branch
     * catches the parser's and getAsJsonObject's errors. Callers must assert the result is
     * non-null before using it.
     */
    private static JsonObject bron(String pad) {
        try (InputStream in = E2CastVolkGameTests.class.getResourceAsStream(pad)) {
            return in == null ? null : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Opens the resource only to test that it is there. The try-with-resources closes the stream
     * again at once, and nothing is parsed.
     */
    private static boolean bestaat(String pad) {
        try (InputStream in = E2CastVolkGameTests.class.getResourceAsStream(pad)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates a GuhNpcEntity and sets its kind before it is added to the level. It places the NPC
     * at the horizontal centre of the block, taken from the test-relative position, with yaw and
     * pitch zero.
     */
    private static GuhNpcEntity npc(GameTestHelper helper, GuhNpcEntity.Kind kind, BlockPos at) {
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        npc.setKind(kind);
        BlockPos abs = helper.absolutePos(at);
        npc.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0, 0);
        helper.getLevel().addFreshEntity(npc);
        return npc;
    }

    @GuhTest(template = LEEG, batch = BATCH, timeoutTicks = 40)
    public static void e2CastVolkTabel(GameTestHelper helper) {
        java.util.List<GuhNpcEntity.Kind> kinds = CastVolk.kinds();
        // The slice is expected to hold exactly thirty-nine kinds.
        helper.assertTrue(kinds.size() == 39, "thirty-nine kinds: " + kinds.size());

        // The kinds must form one unbroken run of the Kind enum in list order. For example, list
        // index 3 must have ordinal GUHATSO.ordinal() + 3.
        int eerste = GuhNpcEntity.Kind.GUHATSO.ordinal();
        for (int i = 0; i < kinds.size(); i++) {
            GuhNpcEntity.Kind kind = kinds.get(i);
            helper.assertTrue(kind.ordinal() == eerste + i, kind + ": in the order of the Kind block");
            helper.assertTrue(NpcRollen.isVerhaalKind(kind), kind + " is a story kind");
            // basis must point into the slice and be a fixed point: the basis of a basis is
            // itself. A look therefore maps straight to its character, never through a chain of
            // looks.
            helper.assertTrue(kinds.contains(CastVolk.basis(kind))
                            && CastVolk.basis(CastVolk.basis(kind)) == CastVolk.basis(kind),
                    kind + ": its character is a base look of the slice");
            helper.assertTrue(CastVolk.lijf(kind).equals("zit") || CastVolk.lijf(kind).equals("mika"),
                    kind + ": a body of this slice");

            // The first clip must be praat with 24 ticks. Together with the size check on the next
            // assert, each kind needs praat plus at least one clip of its own.
            java.util.List<String> anims = CastVolk.animaties(kind);
            helper.assertTrue(!anims.isEmpty() && anims.get(0).equals("praat")
                            && CastVolk.duur(kind, "praat") == 24,
                    kind + ": praat first, 24 ticks");
            helper.assertTrue(anims.size() >= 2, kind + ": at least one move of its own");
            for (String a : anims) {
                helper.assertTrue(CastVolk.duur(kind, a) >= 0, kind + ": the length of " + a);
            }
            // Glow and see-through must agree for each kind: a kind glows if and only if it is
            // see-through.
            helper.assertTrue(CastVolk.gloed(kind) == CastVolk.doorzichtig(kind),
                    kind + ": in this slice the memory and the spirits glow and only they");
        }

        // Given the unbroken run, the last kind sits at ordinal eerste + 38, and it must be
        // TONEELSPELER_GUH_ZUKA.
        helper.assertTrue(GuhNpcEntity.Kind.values()[eerste + kinds.size() - 1] == GuhNpcEntity.Kind.TONEELSPELER_GUH_ZUKA,
                "the block ends with the players");
        helper.assertTrue(CastVolk.mix(GuhNpcEntity.Kind.BA_SING_GUH_BURGER) == 5
                        && CastVolk.mix(GuhNpcEntity.Kind.WATERSTAM_GUH) == 4
                        && CastVolk.mix(GuhNpcEntity.Kind.VUURWIJZE_MIKA) == 2
                        && CastVolk.mix(GuhNpcEntity.Kind.KOOLMAN) == 0,
                "the mix counts of the contract");
        helper.assertTrue(CastVolk.basis(GuhNpcEntity.Kind.TONEELSPELER_GUH_TOPH) == GuhNpcEntity.Kind.TONEELSPELER_GUH
                        && CastVolk.basis(GuhNpcEntity.Kind.ROKU_GUH_BEELD) == GuhNpcEntity.Kind.ROKU_GUH,
                "looks know their character");
        helper.succeed();
    }

    @GuhTest(template = LEEG, batch = BATCH, timeoutTicks = 60)
    public static void e2CastVolkKinds(GameTestHelper helper) {
        // A do-nothing role used only as a distinct instance. The checks below compare roles by
        // identity, so any separate lambda will do.
        NpcRole plekRol = (npc, player) -> { };

        for (GuhNpcEntity.Kind kind : CastVolk.kinds()) {
            GuhNpcEntity npc = npc(helper, kind, new BlockPos(1, 1, 1));
            helper.assertTrue(npc.getKind() == kind, kind + ": it is what it was made as");
            // The SCALE attribute is a double, so it is compared to kind.scale within a small
            // tolerance rather than exactly.
            helper.assertTrue(Math.abs(npc.getAttributeValue(Attributes.SCALE) - kind.scale) < 0.0001,
                    kind + ": its scale " + kind.scale);

            helper.assertTrue(npc.getCustomName() != null
                            && npc.getCustomName().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                            && t.getKey().equals("entity.guhs.guh_npc." + kind.id()),
                    kind + ": its name key");

            helper.assertTrue(NpcRollen.van(npc) == CastVolkRol.ROL, kind + ": the slice's default role");

            // Een rol op de plek gaat voor de rol van het kind; zonder plek geldt die weer.
            String plek = "einde2_cast_volk_test/" + kind.id();
            // The role is registered for this kind under a spot key that includes the kind id.
            // Writing that key into roleData as "guhs_plek" makes NpcRollen.van return the spot
            // role. Removing it must fall back to CastVolkRol.ROL.
            NpcRollen.zet(kind, plek, plekRol);
            npc.roleData.putString("guhs_plek", plek);
            helper.assertTrue(NpcRollen.van(npc) == plekRol, kind + ": a spot role wins");
            npc.roleData.remove("guhs_plek");
            helper.assertTrue(NpcRollen.van(npc) == CastVolkRol.ROL, kind + ": without the spot the default again");

            // Each NPC is discarded before the next kind spawns on the same block, so only one
            // test NPC stands there at a time.
            npc.discard();
        }
        helper.succeed();
    }

    /**
     * Collects the bone names of the first geometry in a geo.json. Duplicate names collapse into
     * one entry.
     */
    private static java.util.Set<String> botten(JsonObject geo) {
        java.util.Set<String> uit = new java.util.HashSet<>();
        for (JsonElement b : geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
            uit.add(b.getAsJsonObject().get("name").getAsString());
        }
        return uit;
    }

    @GuhTest(template = LEEG, batch = BATCH, timeoutTicks = 60)
    public static void e2CastVolkBestanden(GameTestHelper helper) {
        // This loop walks the CastVolk rows, not just the kinds, because each row also names the
        // kind whose animation file it uses (rij.bestand).
        for (CastVolk rij : CastVolk.values()) {
            GuhNpcEntity.Kind kind = rij.kind;

            // Model en textuur van het kind moeten in de resources staan.
            JsonObject geo = bron("/assets/guhs/geckolib/models/entity/guh_npc_" + kind.id() + ".geo.json");
            helper.assertTrue(geo != null, kind + ": its model");
            // The model identifier inside the file must match the file name, as geometry.guh_npc_
            // followed by the kind id.
            String id = geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject()
                    .getAsJsonObject("description").get("identifier").getAsString();
            helper.assertTrue(id.equals("geometry.guh_npc_" + kind.id()),
                    kind + ": the model's identifier " + id);

            helper.assertTrue(bestaat("/assets/guhs/textures/entity/npc_" + kind.id() + ".png"),
                    kind + ": its sheet");
            // A glowmask texture is required only for kinds where gloed is true.
            helper.assertTrue(!CastVolk.gloed(kind)
                            || bestaat("/assets/guhs/textures/entity/npc_" + kind.id() + "_glowmask.png"),
                    kind + ": its glowmask");

            // De basis-botten van het lijf moeten in het model staan.
            java.util.Set<String> botten = botten(geo);
            // The required base bones depend on the body. A zit body needs feet and arms, while
            // the other body needs four legs.
            for (String basis : CastVolk.lijf(kind).equals("zit")
                    ? java.util.List.of("root", "body", "tail", "foot_left", "foot_right", "arm_left", "arm_right", "head", "ear_left", "ear_right")
                    : java.util.List.of("root", "body", "tail", "leg_back_left", "leg_back_right", "head", "ear_left", "ear_right", "leg_front_left", "leg_front_right")) {
                helper.assertTrue(botten.contains(basis), kind + ": the base bone " + basis);
            }
            // Mix sets are numbered from 0 to mix - 1. Every bone that set i names must exist in
            // the model and start with mix_i_, so set 1 may only list bones beginning mix_1_.
            java.util.Set<String> mix = new java.util.HashSet<>();
            for (int i = 0; i < CastVolk.mix(kind); i++) {
                for (String b : CastVolk.mixBotten(kind, i)) {
                    helper.assertTrue(b.startsWith("mix_" + i + "_") && botten.contains(b),
                            kind + ": the mix bone " + b);
                    mix.add(b);
                }
            }
            // En geen mix-bot die bij niemand hoort.
            for (String b : botten) {
                // The reverse check: every model bone starting with mix_ must have been claimed by
                // one of the kind's sets.
                helper.assertTrue(!b.startsWith("mix_") || mix.contains(b),
                        kind + ": " + b + " is in no mix set");
            }

            // Het animatiebestand moet bestaan én de clips kennen die het kind vraagt.
            JsonObject file = bron("/assets/guhs/geckolib/animations/entity/guh_npc_" + rij.bestand.id() + ".animation.json");
            helper.assertTrue(file != null, kind + ": its animation file guh_npc_" + rij.bestand.id());
            JsonObject anims = file.getAsJsonObject("animations");

            // The list from CastVolk is copied before idle is put first, so the list that CastVolk
            // returned is not modified.
            java.util.List<String> namen = new java.util.ArrayList<>(CastVolk.animaties(kind));
            namen.add(0, "idle");
            for (String naam : namen) {
                // Clip keys use the animation.guh_sitting. prefix for every kind, whichever body
                // it has.
                JsonObject a = anims.getAsJsonObject("animation.guh_sitting." + naam);
                helper.assertTrue(a != null, kind + ": the animation " + naam);
                // Idle gets 0 ticks, and so does any clip whose duur is 0. For these the length is
                // not checked.
                int ticks = naam.equals("idle") ? 0 : CastVolk.duur(kind, naam);
                if (ticks > 0) {
                    // animation_length is in seconds at 20 ticks per second. Praat's 24 ticks must
                    // therefore read as 1.2.
                    helper.assertTrue(Math.abs(a.get("animation_length").getAsDouble() * 20 - ticks) < 0.01,
                            kind + ": " + naam + " lasts " + ticks + " ticks");
                }
                // Een clip beweegt alleen botten van het model, en nooit een mix-bot.
                for (java.util.Map.Entry<String, JsonElement> bot : a.getAsJsonObject("bones").entrySet()) {
                    helper.assertTrue(botten.contains(bot.getKey()),
                            kind + ": " + naam + " moves " + bot.getKey() + ", a bone the model lacks");
                    helper.assertTrue(!bot.getKey().startsWith("mix_"),
                            kind + ": " + naam + " moves a mix bone");
                }
            }
            // After all clips are checked, idle must be marked as looping.
            helper.assertTrue(anims.getAsJsonObject("animation.guh_sitting.idle").get("loop").getAsBoolean(),
                    kind + ": the idle loops");
        }
        helper.succeed();
    }

    @GuhTest(template = LEEG, batch = BATCH, timeoutTicks = 60)
    public static void e2CastVolkKlik(GameTestHelper helper) {
        // A mock survival player with an empty inventory stands one block north of where each NPC
        // spawns.
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        BlockPos abs = helper.absolutePos(new BlockPos(1, 1, 0));
        player.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0, 0);
        // This health value is taken once and compared after each kind, so any harm from any click
        // fails the test.
        float leven = player.getHealth();

        for (GuhNpcEntity.Kind kind : CastVolk.kinds()) {
            GuhNpcEntity npc = npc(helper, kind, new BlockPos(1, 1, 1));
            float npcLeven = npc.getHealth();

            // Each NPC is clicked four times with the main hand, at its own position.
            for (int i = 0; i < 4; i++) {
                npc.interact(player, InteractionHand.MAIN_HAND, npc.position());
            }
            helper.assertTrue(player.getHealth() == leven && npc.getHealth() == npcLeven && npc.isAlive(),
                    kind + ": a click hurts nobody");
            helper.assertTrue(player.getInventory().isEmpty(),
                    kind + ": a click gives or takes nothing");

            npc.discard();
        }
        // The mock player is removed from the level before the test succeeds.
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    @GuhTest(template = LEEG, batch = BATCH, timeoutTicks = 80)
    public static void e2CastVolkToon(GameTestHelper helper) {
        BlockPos at = helper.absolutePos(new BlockPos(1, 1, 1));

        // Elk kind staat er zo vaak als het sets heeft, en minstens één keer.
        int verwacht = 0;
        for (GuhNpcEntity.Kind kind : CastVolk.kinds()) {
            verwacht += Math.max(1, CastVolk.mix(kind));
        }

        // toon returns how many NPCs it placed, and that count must equal the expected total.
        int gezet = E2CastVolkCommando.toon(helper.getLevel(), at, Direction.SOUTH);
        helper.assertTrue(gezet == verwacht,
                "every kind and every set stands: " + gezet + " of " + verwacht);

        // Shown NPCs are found by their tag within 64 blocks of the anchor.
        java.util.List<GuhNpcEntity> rij = helper.getLevel().getEntitiesOfClass(
                GuhNpcEntity.class, new AABB(at).inflate(64),
                e -> e.entityTags().contains("guhs_einde2_cast_volk_toon"));
        helper.assertTrue(rij.size() == verwacht, "they are all there: " + rij.size());

        // Elke set van een kind moet bij minstens één getoonde NPC horen.
        for (GuhNpcEntity.Kind kind : CastVolk.kinds()) {
            // Each shown NPC's set is worked out again from its block with mixSet, as
            // floorMod(x*31 + z*17, n). With x = 2, z = 3 and n = 5 that gives 113 mod 5 = 3.
            // Reaching all n values means every set was shown.
            int n = CastVolk.mix(kind);
            if (n > 0) {
                java.util.Set<Integer> sets = new java.util.HashSet<>();
                for (GuhNpcEntity npc : rij) {
                    if (npc.getKind() == kind) {
                        sets.add(E2CastVolkFeature.mixSet(npc.blockPosition(), n));
                    }
                }
                helper.assertTrue(sets.size() == n,
                        kind + ": every one of its " + n + " sets is shown: " + sets);
            }
        }

        // weg, run with the same 64-block radius, must report removing exactly the number that was
        // placed.
        int weg = E2CastVolkCommando.weg(helper.getLevel(), at, 64);
        helper.assertTrue(weg == verwacht, "weg takes them all: " + weg);
        // Only living tagged NPCs are counted here, so nothing that weg removed may still be
        // alive.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(
                        GuhNpcEntity.class, new AABB(at).inflate(64),
                        e -> e.isAlive() && e.entityTags().contains("guhs_einde2_cast_volk_toon")).isEmpty(),
                "and leaves nothing");
        helper.succeed();
    }
}
