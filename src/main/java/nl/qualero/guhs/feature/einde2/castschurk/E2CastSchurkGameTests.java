/*
 * Gametests for the cast-schurk feature: the twelve Guh NPC kinds and every Wezens creature are
 * checked against their classpath models, textures and animation JSON, their roles, what a click
 * does, loading from and saving to NBT, the fish pair in the pond template, and the command that
 * places and removes the display rows. The small helpers make a mock player, spawn or load
 * entities, and read resources; each test uses them and ends with helper.succeed, inside the last
 * delayed callback where there is one. The static CastWezen.BIJ_KLIK list is shared state, so the
 * click test removes its listeners in a finally block.
 */
package nl.qualero.guhs.feature.einde2.castschurk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.storage.Nbt;

/**
 * Gametests voor de wezens en de Guh-kinds van de cast-schurk: modellen, animaties,
 * rollen, klikken, laden uit NBT, de vissen en het toon-commando.
 */
public class E2CastSchurkGameTests {

    private static final String VLOER = "einde2_cast_schurk_test_vloer";
    private static final String VIJVER = "einde2_cast_schurk_test_vijver";
    private static final String BATCH = "einde2_cast_schurk";
    /** De randen van het water in het vijver-template. */
    private static final int VIJVER_X0 = 2;
    /**
     * Used both to place the fish three blocks in from the west and east edges and to build the
     * box the fish must stay inside.
     */
    private static final int VIJVER_X1 = 14;
    private static final int VIJVER_Z0 = 2;
    private static final int VIJVER_Z1 = 14;
    /**
     * Prefix of animation keys in the Guh-kind animation files, so P + "idle" gives
     * "animation.guh_sitting.idle"; the Wezens animation files are checked with bare names such as
     * "idle".
     */
    private static final String P = "animation.guh_sitting.";

    /**
     * Makes a survival mock player at the centre of relative block column (x, z), two blocks up;
     * for (7, 3) that is relative (7.5, 2, 3.5), converted to absolute before snapTo.
     */
    private static ServerPlayer speler(GameTestHelper helper, int x, int z) {
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        Vec3 at = helper.absoluteVec(new Vec3(x + 0.5, 2, z + 0.5));
        player.snapTo(at.x, at.y, at.z, 0, 0);
        return player;
    }

    /**
     * Removes the mock player at once with reason DISCARDED; each test that makes one calls this
     * before it succeeds.
     */
    private static void weg(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    /**
     * The cast is unchecked, so the variable the result is assigned to picks T; pairing a Wezens
     * value with the wrong entity class fails with a ClassCastException at that assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CastWezen> T maak(GameTestHelper helper, Wezens w, int x, int y, int z) {
        return (T) helper.spawn(E2CastSchurkFeature.type(w), new BlockPos(x, y, z));
    }

    /**
     * Reads a classpath resource as UTF-8 JSON and returns its root object, or null when the
     * resource is absent or reading fails; malformed JSON or a non-object root throws instead, and
     * callers assert non-null before using the result.
     */
    private static JsonObject bron(String pad) {
        try (InputStream in = E2CastSchurkGameTests.class.getResourceAsStream(pad)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only checks that the resource exists; its content is never read.
     */
    private static boolean bestaat(String pad) {
        try (InputStream in = E2CastSchurkGameTests.class.getResourceAsStream(pad)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Collects the bone names of the first entry in "minecraft:geometry" only; any further
     * geometries are ignored, and repeated names collapse in the set.
     */
    private static Set<String> botten(JsonObject geo) {
        Set<String> out = new HashSet<>();
        for (JsonElement b : geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
            out.add(b.getAsJsonObject().get("name").getAsString());
        }
        return out;
    }

    /** Een botnaam die niet in de .geo staat animeert in lucht, zonder klap. Vangt zowel een weggevallen set als een verkeerde naam. */
    private static void bewogenBotten(GameTestHelper helper, String wie, JsonObject anims, Set<String> botten) {
        for (String naam : anims.keySet()) {
            JsonObject a = anims.getAsJsonObject(naam);
            // An animation with no "bones" object moves nothing and passes unchecked.
            if (!a.has("bones")) {
                continue;
            }
            for (String bot : a.getAsJsonObject("bones").keySet()) {
                helper.assertTrue(botten.contains(bot),
                        wie + ": the animation " + naam + " moves the bone " + bot + ", which the model does not have");
            }
        }
    }

    /**
     * Laadt een wezen uit NBT zoals een structuur dat doet, via
     * {@code EntityType.loadEntityRecursive}, zet het op de plek en voegt het toe.
     */
    private static Entity laad(GameTestHelper helper, String nbt, Vec3 at) {
        CompoundTag tag;
        try {
            // The whole string must parse as one compound; a syntax error becomes an
            // IllegalStateException, which fails the test.
            tag = TagParser.parseCompoundFully(nbt);
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException(e);
        }
        // The callback places the loaded entity at the given absolute position with zero yaw and
        // pitch before it is added to the level.
        Entity e = EntityType.loadEntityRecursive(tag, helper.getLevel(), EntitySpawnReason.STRUCTURE, en -> {
            en.snapTo(at.x, at.y, at.z, 0, 0);
            return en;
        });
        helper.assertTrue(e != null, "loads from NBT: " + nbt);
        helper.getLevel().addFreshEntity(e);
        return e;
    }

    /**
     * For every kind this checks its role mapping, that setKind sticks, its scale attribute, its
     * translatable name, its model, texture and glow mask, the animation file of its basis kind,
     * the bones its body needs, that every animated bone exists, and its mix bones.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2CastSchurkKinds(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The count is fixed: adding or removing a kind makes this assertion fail until the number
        // is changed.
        helper.assertTrue(CastSchurk.kinds().size() == 12, "twelve kinds: " + CastSchurk.kinds().size());
        for (GuhNpcEntity.Kind kind : CastSchurk.kinds()) {
            helper.assertTrue(NpcRollen.isVerhaalKind(kind), kind + " stands after TIMMERGUH (its role comes from NpcRollen)");
            // The NPC is only created, never added to the level, so just its own state is checked.
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
            npc.setKind(kind);
            helper.assertTrue(npc.getKind() == kind, kind + ": the kind sticks");
            // Compared within 1e-4 rather than for exact equality.
            helper.assertTrue(Math.abs(npc.getAttributeValue(Attributes.SCALE) - kind.scale) < 1e-4,
                    kind + ": its scale " + kind.scale);
            Component naam = npc.getCustomName();
            // The name must be a translatable component whose key is "entity.guhs.guh_npc." plus
            // the kind id; a literal name fails.
            helper.assertTrue(naam != null && naam.getContents() instanceof TranslatableContents t
                            && t.getKey().equals("entity.guhs.guh_npc." + kind.id()),
                    kind + ": its name key");

            String geoPad = "/assets/guhs/geckolib/models/entity/guh_npc_" + kind.id() + ".geo.json";
            JsonObject geo = bron(geoPad);
            helper.assertTrue(geo != null, kind + ": its model " + geoPad);
            helper.assertTrue(bestaat("/assets/guhs/textures/entity/npc_" + kind.id() + ".png"),
                    kind + ": its texture");
            // A glow mask is required only when CastSchurk.gloed(kind) is true; otherwise the
            // first operand already passes.
            helper.assertTrue(!CastSchurk.gloed(kind)
                            || bestaat("/assets/guhs/textures/entity/npc_" + kind.id() + "_glowmask.png"),
                    kind + ": its glow mask");

            // The model is looked up per kind, but the animation file comes from the basis kind,
            // so several kinds can share one file.
            String basis = CastSchurk.basis(kind).id();
            JsonObject file = bron("/assets/guhs/geckolib/animations/entity/guh_npc_" + basis + ".animation.json");
            helper.assertTrue(file != null, kind + ": the animation file of " + basis);
            JsonObject anims = file.getAsJsonObject("animations");
            List<String> namen = CastSchurk.animaties(kind);
            // The short-circuit makes an empty list fail before get(0) is reached.
            helper.assertTrue(!namen.isEmpty() && namen.get(0).equals("praat"), kind + ": praat comes first");
            helper.assertTrue(anims.has(P + "idle"), kind + ": idle");
            for (String an : namen) {
                helper.assertTrue(anims.has(P + an), kind + ": the animation " + an);
                // A negative length from CastSchurk.duur fails.
                helper.assertTrue(CastSchurk.duur(kind, an) >= 0, kind + ": a length for " + an);
            }
            Set<String> botten = botten(geo);
            // A body of "lang" needs arms and two legs; any other lijf value needs the four-leg
            // set with front and back legs.
            for (String must : CastSchurk.lijf(kind).equals("lang")
                    ? List.of("root", "body", "head", "ear_left", "ear_right", "arm_left", "arm_right", "leg_left", "leg_right", "tail")
                    : List.of("root", "body", "tail", "leg_back_left", "leg_back_right", "head", "ear_left", "ear_right",
                    "leg_front_left", "leg_front_right")) {
                helper.assertTrue(botten.contains(must), kind + ": the base bone " + must + " of its body " + CastSchurk.lijf(kind));
            }
            // The kind's own model is checked against its basis kind's animation file, so a shared
            // file may only move bones that each kind using it has.
            bewogenBotten(helper, kind.id(), anims, botten);
            Set<String> mix = new HashSet<>();
            // Sets are numbered 0 to mix(kind) - 1, and every bone of set i must start with "mix_"
            // + i + "_" and exist in the model; the trailing underscore keeps a bone of set 10
            // from passing as set 1.
            for (int i = 0; i < CastSchurk.mix(kind); i++) {
                for (String bot : CastSchurk.mixBotten(kind, i)) {
                    helper.assertTrue(bot.startsWith("mix_" + i + "_") && botten.contains(bot),
                            kind + ": the mix bone " + bot);
                    mix.add(bot);
                }
            }
            // The reverse check: any model bone starting with "mix_" must belong to some set, so a
            // kind with mix 0 may have no such bones at all.
            for (String bot : botten) {
                helper.assertTrue(!bot.startsWith("mix_") || mix.contains(bot),
                        kind + ": a mix bone in no set: " + bot);
            }
        }
        helper.succeed();
    }

    /**
     * Elke kind krijgt zijn rol uit NpcRollen, een klik doet niemand pijn, en een rol
     * op de plek van de Guh gaat voor.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2CastSchurkRol(GameTestHelper helper) {
        // The player's health is read once and compared after every click.
        ServerPlayer player = speler(helper, 7, 3);
        float leven = player.getHealth();
        String plek = "einde2_cast_schurk_test/plek";
        // A one-element array so the lambda can count calls.
        int[] gehoord = {0};
        NpcRole eigen = (npc, p) -> gehoord[0]++;

        int x = 1;
        for (GuhNpcEntity.Kind kind : CastSchurk.kinds()) {
            GuhNpcEntity npc = helper.spawn(ModEntities.GUH_NPC.get(), new BlockPos(x, 2, 7));
            // Cycles x through 1 to 13 (13 % 13 + 1 = 1), so the twelve kinds stand at x = 1 to 12
            // along z = 7.
            x = x % 13 + 1;
            npc.setKind(kind);
            // With no spot set yet, NpcRollen gives the slice's default role.
            helper.assertTrue(NpcRollen.van(npc) == CastSchurkRol.ROL, kind + ": the default role of the slice");

            float npcLeven = npc.getHealth();
            npc.interact(player, InteractionHand.MAIN_HAND, npc.position());
            // Exact equality: the click may change neither health value.
            helper.assertTrue(npc.getHealth() == npcLeven && player.getHealth() == leven && npc.isAlive(),
                    kind + ": a click hurts nobody");

            // De rol van de plek wint zodra die bestaat; zo niet, dan geldt die van het soort.
            NpcRollen.zet(kind, plek, eigen);
            // Sets the spot on this NPC after the role was registered for that kind and spot, so
            // NpcRollen.van finds the spot's role.
            npc.roleData.putString("guhs_plek", plek);
            helper.assertTrue(NpcRollen.van(npc) == eigen, kind + ": the role of its spot wins");
            // Taken before the click so exactly one call is counted for this kind, whatever
            // earlier kinds did.
            int voor = gehoord[0];
            npc.interact(player, InteractionHand.MAIN_HAND, npc.position());
            helper.assertTrue(gehoord[0] == voor + 1, kind + ": the click went to the spot's role");
            // Each NPC is discarded before the next kind is tested.
            npc.discard();
        }
        weg(helper, player);
        helper.succeed();
    }

    /**
     * For each Wezens value: identity, hitbox, spawn egg, model and animations, textures or
     * per-look poses, animation switching, invulnerability and the push, leash and despawn flags.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2CastSchurkWezens(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = speler(helper, 1, 1);
        for (Wezens w : Wezens.values()) {
            // Created without being added to the level, so the table-driven checks run first.
            CastWezen wezen = E2CastSchurkFeature.type(w).create(level, EntitySpawnReason.COMMAND);
            helper.assertTrue(wezen != null && wezen.wezens() == w && wezen.wie().equals(w.id()),
                    w + " can be made and knows who it is");
            // Hitbox width and height must match the breed and hoog values within 1e-3.
            helper.assertTrue(Math.abs(wezen.getBbWidth() - w.breed) < 1e-3
                            && Math.abs(wezen.getBbHeight() - w.hoog) < 1e-3,
                    w + ": the hitbox of the table");
            // The spawn egg item id is the creature id plus "_spawn_egg" in the mod namespace.
            helper.assertTrue(BuiltInRegistries.ITEM.containsKey(Guhs.id(w.id() + "_spawn_egg")),
                    w + " has a spawn egg");

            JsonObject geo = bron("/assets/guhs/geckolib/models/entity/" + w.id() + ".geo.json");
            helper.assertTrue(geo != null, w + ": its model");
            JsonObject file = bron("/assets/guhs/geckolib/animations/entity/" + w.id() + ".animation.json");
            helper.assertTrue(file != null, w + ": its animation file");
            JsonObject anims = file.getAsJsonObject("animations");
            helper.assertTrue(anims.has("idle") && w.animaties().get(0).equals("praat"),
                    w + ": idle, and praat first");
            for (String naam : w.animaties()) {
                helper.assertTrue(anims.has(naam), w + ": the animation " + naam);
            }
            // With a texture per look, soorten textures are checked, one per index; otherwise only
            // textuur(0), so soorten 3 means three files or one.
            for (int s = 0; s < (w.textuurPerSoort() ? w.soorten : 1); s++) {
                helper.assertTrue(bestaat("/assets/guhs/textures/entity/" + w.textuur(s) + ".png"),
                        w + ": the texture " + w.textuur(s));
            }
            // Looks that share one texture must each have a "soort_" pose animation instead,
            // "soort_0" to "soort_" + (soorten - 1).
            if (w.soorten > 0 && !w.textuurPerSoort()) {
                for (int s = 0; s < w.soorten; s++) {
                    helper.assertTrue(anims.has("soort_" + s), w + ": the pose of look " + s);
                }
            }
            bewogenBotten(helper, w.id(), anims, botten(geo));

            // Een onbekende animatie wordt genegeerd: het wezen blijft op idle.
            wezen.zetAnimatie("geen_animatie");
            helper.assertTrue(wezen.animatie().equals("idle"), w + ": an unknown animation is ignored");
            // Elke animatie speelt, en alleen een houding blijft staan.
            for (String naam : w.animaties()) {
                wezen.zetAnimatie(naam);
                helper.assertTrue(wezen.animatie().equals(naam),
                        w + " plays " + naam + ": " + wezen.animatie());
                // After zetAnimatie, houding equals the name exactly when w.blijft says it is a
                // pose; a plain animation leaves the pose at idle.
                helper.assertTrue(w.blijft(naam) == wezen.houding().equals(naam),
                        w + ": " + naam + " lasts only when it is a pose");
                // Resetting to idle each round keeps a pose from the previous name out of the next
                // check.
                wezen.zetAnimatie("idle");
                helper.assertTrue(wezen.houding().equals("idle"), w + ": back to idle");
            }

            // Only now is the creature added to the level, at the floor centre, so the damage
            // checks run on a live entity.
            Vec3 at = helper.absoluteVec(new Vec3(7.5, 2, 7.5));
            wezen.snapTo(at.x, at.y, at.z, 0, 0);
            level.addFreshEntity(wezen);

            // Onkwetsbaar voor een speler en voor vuur.
            float hp = wezen.getHealth();
            // Fifty damage from a player and fifty from fire; unchanged health proves neither
            // applied.
            wezen.hurtServer(level, level.damageSources().playerAttack(player), 50);
            wezen.hurtServer(level, level.damageSources().inFire(), 50);
            helper.assertTrue(wezen.isAlive() && wezen.getHealth() == hp, w + ": nothing hurts it");

            // The argument of removeWhenFarAway is a squared distance, so 1000 is about 31.6
            // blocks away.
            helper.assertTrue(!wezen.isPushable() && !wezen.canBeLeashed() && !wezen.removeWhenFarAway(1000),
                    w + ": not pushed, not leashed, never despawns");
            // Each creature is discarded before the next one is tested.
            wezen.discard();
        }
        weg(helper, player);
        helper.succeed();
    }

    /**
     * Wezens geladen uit NBT zoals een template ze neerzet: hun eigenschappen komen
     * mee, worden weer opgeslagen en werken na een paar ticks.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2CastSchurkUitTemplate(GameTestHelper helper) {
        // NBT as a template would carry it; Soort, Stil, Houding, Honk and Draagt are the keys
        // under test.
        CastWezen draak = (CastWezen) laad(helper, "{id:\"guhs:draakguh\",Soort:1,Stil:1b,Houding:\"slaap\"}",
                helper.absoluteVec(new Vec3(3.5, 2, 3.5)));
        CastWezen bizon = (CastWezen) laad(helper, "{id:\"guhs:luchtbizon_guh\",Soort:4,Houding:\"vlieg\"}",
                helper.absoluteVec(new Vec3(10.5, 2, 3.5)));
        VosguhEntity vos = (VosguhEntity) laad(helper, "{id:\"guhs:vosguh\",Honk:6,Draagt:1b}",
                helper.absoluteVec(new Vec3(4.5, 2, 11.5)));
        // Placed two blocks higher than the others.
        CastWezen kop = (CastWezen) laad(helper, "{id:\"guhs:leeuwschildpad_guh\",Soort:1,Stil:1b}",
                helper.absoluteVec(new Vec3(10.5, 4, 11.5)));
        // Given a pose name it does not know.
        CastWezen bosco = (CastWezen) laad(helper, "{id:\"guhs:bosco\",Houding:\"geen_houding\"}",
                helper.absoluteVec(new Vec3(7.5, 2, 7.5)));

        helper.assertTrue(draak.soort() == 1 && draak.stil() && draak.houding().equals("slaap"),
                "Soort, Stil and Houding from NBT");
        // The name key depends on the look: look 1 gives the key ending in ".1".
        helper.assertTrue(draak.getName().getContents() instanceof TranslatableContents t
                        && t.getKey().equals("entity.guhs.draakguh.1"),
                "Shaw is called Shaw");
        // The calf's scale is BIZON_SCHAAL at index 4, its look.
        helper.assertTrue(bizon.soort() == 4
                        && Math.abs(bizon.getAttributeValue(Attributes.SCALE) - CastWezen.BIZON_SCHAAL[4]) < 1e-4,
                "the calf is small");
        helper.assertTrue(vos.draagt(), "Draagt from NBT");
        // Look 1 of the lion turtle has no collision and no gravity.
        helper.assertTrue(kop.soort() == 1 && kop.noPhysics && kop.isNoGravity(),
                "the lion turtle: look 1, no collision, no gravity");
        helper.assertTrue(Math.abs(kop.getAttributeValue(Attributes.SCALE) - CastWezen.SCHILDPAD_SCHAAL[1]) < 1e-4,
                "the lion turtle's look 1 is the same head, smaller (the overlay)");
        // At 90 blocks (squared 8100) the lion turtle is still drawn while bosco is not.
        helper.assertTrue(kop.shouldRenderAtSqrDistance(90.0 * 90.0) && !bosco.shouldRenderAtSqrDistance(90.0 * 90.0),
                "the lion turtle's head is drawn from far away (its hitbox is one block)");
        helper.assertTrue(bosco.houding().equals("idle"), "an unknown pose from NBT is idle");

        // Defaults of -1, false and "" make a missing key fail the check.
        CompoundTag tag = Nbt.saveWithoutId(draak);
        helper.assertTrue(tag.getIntOr("Soort", -1) == 1 && tag.getBooleanOr("Stil", false)
                        && tag.getStringOr("Houding", "").equals("slaap"),
                "and saved again: " + tag);
        helper.assertTrue(Nbt.saveWithoutId(vos).getBooleanOr("Draagt", false)
                        && Nbt.saveWithoutId(vos).getIntOr("Honk", 0) == 6,
                "Draagt and Honk saved");
        // The default flips to true so a missing Draagt key would fail, not pass.
        vos.setDraagt(false);
        helper.assertTrue(!Nbt.saveWithoutId(vos).getBooleanOr("Draagt", true),
                "setDraagt(false) saved");

        // Na een paar ticks: het thuis van de vos en het zweven van de bizon.
        helper.runAfterDelay(3, () -> {
            // After three ticks, the fox's home is the block it was loaded in, and Honk stays 6.
            helper.assertTrue(vos.honk() == 6 && vos.blockPosition().equals(vos.thuisplek()),
                    "its Honk: home is where the template put it");
            // The dragon has no Honk in its NBT, so it has no home.
            helper.assertTrue(draak.thuisplek() == null, "no Honk, no home");

            // The bison loaded with the pose "vlieg" has no gravity; switching it to idle must
            // bring gravity back within two ticks.
            helper.assertTrue(bizon.isNoGravity(), "a bison that flies hovers");
            bizon.zetAnimatie("idle");
            helper.runAfterDelay(2, () -> {
                helper.assertTrue(!bizon.isNoGravity(), "and lands again");
                // Succeeds only inside the inner callback, after both delayed checks ran.
                helper.succeed();
            });
        });
    }

    /**
     * Een klik op een wezen: zonder luisteraar praat het, en de luisteraars in
     * {@code BIJ_KLIK} worden op volgorde gevraagd.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2CastSchurkKlik(GameTestHelper helper) {
        // The player stands between the two creatures: flopsie at (8, 5), the lion turtle at (5,
        // 9) one block higher.
        ServerPlayer player = speler(helper, 5, 5);
        CastWezen flopsie = maak(helper, Wezens.FLOPSIE, 8, 2, 5);
        CastWezen kop = maak(helper, Wezens.LEEUWSCHILDPAD_GUH, 5, 3, 9);

        // Call counts for the refusing and the accepting listener.
        int[] gehoord = {0, 0};
        // Counts clicks on flopsie but returns false, so the click is passed on.
        BiFunction<CastWezen, ServerPlayer, Boolean> nee = (w, p) -> {
            if (w == flopsie) {
                gehoord[0]++;
            }
            return false;
        };
        // Takes the click only for flopsie and this player; anything else is passed on.
        BiFunction<CastWezen, ServerPlayer, Boolean> ja = (w, p) -> {
            if (w == flopsie && p == player) {
                gehoord[1]++;
                return true;
            }
            return false;
        };

        // None of this test's listeners is registered yet, so the click makes flopsie talk.
        flopsie.interact(player, InteractionHand.MAIN_HAND, flopsie.position());
        helper.assertTrue(flopsie.animatie().equals("praat"), "no listener: it talks");

        // De leeuwschildpad praat als houding.
        kop.interact(player, InteractionHand.MAIN_HAND, kop.position());
        // For the lion turtle talking is a pose, not only an animation.
        helper.assertTrue(kop.houding().equals("praat"), "the lion turtle talks as a pose");

        // The refusing listener goes in first; the later check that both counted one call relies
        // on it being asked before the accepting one.
        CastWezen.BIJ_KLIK.add(nee);
        CastWezen.BIJ_KLIK.add(ja);
        // Sixty-five ticks let the lion turtle finish its line; the finally block removes the
        // listeners from the static list even when an assertion throws.
        helper.runAfterDelay(65, () -> {
            try {
                helper.assertTrue(kop.houding().equals("idle"), "and stops when the line is said");

                // Reset to idle, so the later check shows the click did not start talking again.
                flopsie.zetAnimatie("idle");
                flopsie.interact(player, InteractionHand.MAIN_HAND, flopsie.position());
                helper.assertTrue(gehoord[0] == 1 && gehoord[1] == 1,
                        "both listeners were asked, in order: " + gehoord[0] + ", " + gehoord[1]);
                helper.assertTrue(!flopsie.animatie().equals("praat"), "the listener took the click: no small talk");
            } finally {
                CastWezen.BIJ_KLIK.remove(nee);
                CastWezen.BIJ_KLIK.remove(ja);
                weg(helper, player);
            }
            helper.succeed();
        });
    }

    /**
     * Twee vissen, elk een helft van één cirkel: ze zwemmen tegenover elkaar,
     * liggen stil als ze stil moeten zijn, en komen niet uit het water.
     */
    @GuhTest(template = VIJVER, batch = BATCH, timeoutTicks = 200)
    public static void einde2CastSchurkVissen(GameTestHelper helper) {
        // Both fish stand in row z = 8, three blocks in from the edges: x = 5 and x = 11.
        CastVisEntity tui = maak(helper, Wezens.MAANVIS, VIJVER_X0 + 3, 2, 8);
        CastVisEntity la = maak(helper, Wezens.OCEAANVIS, VIJVER_X1 - 3, 2, 8);

        ServerLevel level = helper.getLevel();
        // Spans the centres of blocks (2, 2, 2) and (14, 3, 14), inflated by 0.5: relative x and z
        // from 2.0 to 15.0 and y from 2.0 to 4.0.
        AABB vijver = new AABB(helper.absolutePos(new BlockPos(VIJVER_X0, 2, VIJVER_Z0)).getCenter(),
                helper.absolutePos(new BlockPos(VIJVER_X1, 3, VIJVER_Z1)).getCenter()).inflate(0.5);

        // Checked right after spawning, with no ticks passed.
        helper.assertTrue(tui.partner() == la && la.partner() == tui,
                "each finds the other");

        helper.runAfterDelay(150, () -> {
            for (CastVisEntity v : List.of(tui, la)) {
                // Each fish must be in a water block and inside the pond box.
                helper.assertTrue(level.getFluidState(v.blockPosition()).is(FluidTags.WATER) && vijver.contains(v.position()),
                        v.wie() + " stays in the water: " + v.position());
            }

            // a and b are the horizontal distances from the midpoint; a between 1.0 and 3.3 means
            // the fish are 2 to 6.6 blocks apart.
            Vec3 midden = tui.position().add(la.position()).scale(0.5);
            double a = tui.position().subtract(midden).horizontalDistance();
            double b = la.position().subtract(midden).horizontalDistance();
            helper.assertTrue(Math.abs(a - b) < 0.3 && a <= 3.3 && a > 1.0,
                    "one ring of at most 3: " + a + ", " + b);
            // tegenover: de hoeken vanuit het midden liggen bijna 180 graden uit elkaar
            Vec3 ta = tui.position().subtract(midden);
            Vec3 tb = la.position().subtract(midden);
            // Cosine of the horizontal angle between the two offsets; below -0.95 means more than
            // about 162 degrees, and the check before already requires a > 1.0, so the divisor is
            // not zero.
            double cos = (ta.x * tb.x + ta.z * tb.z) / (ta.horizontalDistance() * tb.horizontalDistance());
            helper.assertTrue(cos < -0.95, "opposite each other: " + cos);

            // Tui ligt stil, en La houdt zich aan het water.
            Vec3 bij = tui.position();
            // Tui's position is taken just before stil is set, and after 20 ticks it must have
            // moved less than 0.05.
            tui.zetStil(true);
            helper.runAfterDelay(20, () -> {
                helper.assertTrue(tui.position().distanceTo(bij) < 0.05, "a fish with stil lies still");
                // La must stay more than one block from the old midpoint.
                helper.assertTrue(la.position().distanceTo(midden) > 1.0,
                        "and the other keeps to the water: " + la.position());
                helper.succeed();
            });
        });
    }

    /** Het commando zet alle rijen neer, en weg haalt precies die weer weg. */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 60)
    public static void einde2CastSchurkToon(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Each creature counts once per look, at least once: soorten 3 counts 3, soorten 0 counts
        // 1.
        int wezens = 0;
        for (Wezens w : Wezens.values()) {
            wezens += Math.max(1, w.soorten);
        }
        int kinds = 0;
        for (GuhNpcEntity.Kind kind : CastSchurk.kinds()) {
            // Each kind counts once per mix set, at least once.
            kinds += Math.max(1, CastSchurk.mix(kind));
        }
        // The rows are placed from relative (7, 2, 1), facing south, and the return value is the
        // number placed.
        int n = E2CastSchurkCommando.zet(level, helper.absolutePos(new BlockPos(7, 2, 1)), Direction.SOUTH);
        helper.assertTrue(n == kinds + wezens,
                // de kinds in hun mix-sets, de wezens in elke stand
                "every kind (each mix set) and every creature in every look: " + n + " of " + (kinds + wezens));
        // The number removed must equal the number placed.
        int weg = E2CastSchurkCommando.weg(level);
        helper.assertTrue(weg == n, "weg removes them all: " + weg);
        // One tick later no living entity may carry the rows' tag; entities that are no longer
        // alive are let through.
        helper.runAfterDelay(1, () -> {
            for (Entity e : level.getAllEntities()) {
                helper.assertTrue(!e.isAlive() || !e.entityTags().contains("guhs_einde2_cast_schurk_toon"),
                        "nothing of the rows is left");
            }
            helper.succeed();
        });
    }
}
