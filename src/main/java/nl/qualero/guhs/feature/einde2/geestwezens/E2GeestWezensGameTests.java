/*
 * Gametests that check the spirit creatures and spirit NPC kinds of this ending against their
 * registrations, their GeckoLib JSON and texture files, and their behaviour at runtime. Small
 * helpers load classpath JSON, collect a model's bone names and check that every animation moves
 * only existing bones; the tests call them with each creature's or kind's id. Each test runs on
 * the shared floor template in one batch, spawns entities at floor-relative positions and ends
 * with succeed, either directly or inside a delayed or retried callback. Some tests change static
 * hooks (BIJ_KLIK, MAG_DUWEN) or register roles in NpcRollen.
 */
package nl.qualero.guhs.feature.einde2.geestwezens;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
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
 * Gametests voor de geestwezens en geestkinds van einde 2.
 */
public class E2GeestWezensGameTests {

    /**
     * Template every test here is placed on, and the batch name shared by all of them.
     */
    private static final String VLOER = "einde2_geestmodellen_test_vloer";
    private static final String BATCH = "einde2_geestmodellen";
    /** Voorvoegsel van de animatienamen in de NPC-animatiebestanden. */
    private static final String ANIMATIE = "animation.guh_sitting.";

    /** Een overlevingsspeler op (x, z) van de testvloer. */
    private static ServerPlayer speler(GameTestHelper helper, double x, double z) {
        // The position is floor-relative and is converted to world coordinates with absoluteVec, 2
        // blocks up; yaw and pitch are zeroed so every test starts from the same facing. The
        // player starts in survival, and tests switch it to creative where they need to.
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        Vec3 at = helper.absoluteVec(new Vec3(x, 2.0, z));
        player.snapTo(at.x, at.y, at.z, 0.0f, 0.0f);
        return player;
    }

    /**
     * Tests call this before succeeding so the mock player does not stay behind in the level.
     */
    private static void weg(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    /** Een wezen van zijn eigen soort. */
    @SuppressWarnings("unchecked")
    private static <T extends GeestWezen> T maak(GameTestHelper helper, GeestWezens w, double x, double y, double z) {
        // Unchecked cast: the caller's target type must match what w spawns (for example KohEntity
        // for KOH), or the assignment in the caller throws ClassCastException. The coordinates are
        // relative to the test structure.
        EntityType<T> elke = (EntityType<T>) E2GeestWezensFeature.type(w);
        return helper.spawn(elke, new Vec3(x, y, z));
    }

    /**
     * Returns null both for a missing resource and for a read failure, and callers assert non-null
     * before use. Malformed JSON or a non-object root is not caught and errors the test.
     */
    private static JsonObject bron(String pad) {
        try (InputStream in = E2GeestWezensGameTests.class.getResourceAsStream(pad)) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException noot) {
            return null;
        }
    }

    /**
     * Only checks that the resource can be opened; the stream is closed at once.
     */
    private static boolean bestaat(String pad) {
        try (InputStream in = E2GeestWezensGameTests.class.getResourceAsStream(pad)) {
            return in != null;
        } catch (IOException noot) {
            return false;
        }
    }

    /**
     * Reads only the bones of the first geometry entry; names go into a set, so duplicate bone
     * names collapse. A file without this structure throws rather than giving an empty set.
     */
    private static Set<String> botten(JsonObject geo) {
        Set<String> out = new HashSet<>();
        for (JsonElement b : geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
            out.add(b.getAsJsonObject().get("name").getAsString());
        }
        return out;
    }

    /** Elke animatie beweegt alleen botten die het model heeft. */
    private static void bewogenBotten(GameTestHelper helper, String wie, JsonObject anims, Set<String> botten) {
        // Animations without a bones object move nothing and are skipped; every key under bones
        // must name a bone of the model.
        for (String naam : anims.keySet()) {
            JsonObject a = anims.getAsJsonObject(naam);
            if (!a.has("bones")) continue;
            for (String bot : a.getAsJsonObject("bones").keySet()) {
                helper.assertTrue(botten.contains(bot),
                        wie + ": the animation " + naam + " moves the bone " + bot
                        + ", which the model does not have");
            }
        }
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2GeestWezensTypes(GameTestHelper helper) {
        // Pins the enum at 13 creatures, so adding or removing one means updating both this number
        // and the seven-plus-six split in the message.
        helper.assertTrue(GeestWezens.values().length == 13,
                "seven creatures of phase A and six of phase B");

        for (GeestWezens w : GeestWezens.values()) {
            // Looks up the registry under the guhs namespace and compares identity with the
            // feature's type, so a creature registered under another id or as a second instance
            // fails.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Guhs.id(w.id()));
            helper.assertTrue(type == E2GeestWezensFeature.type(w),
                    w + ": registered as guhs:" + w.id());
            // Width and height are floats, so they are compared with the enum's breed and hoog
            // within 0.0001.
            helper.assertTrue(Math.abs(type.getWidth() - w.breed) < 0.0001 && Math.abs(type.getHeight() - w.hoog) < 0.0001,
                    w + ": its hitbox");
            helper.assertTrue(BuiltInRegistries.ITEM.containsKey(Guhs.id(w.id() + "_spawn_egg")),
                    w + ": its spawn egg");

            // Model and animation files are found by the creature id alone; the assertion below
            // throws on null, so file is never null on the next step.
            JsonObject geo = bron("/assets/guhs/geckolib/models/entity/" + w.id() + ".geo.json");
            JsonObject file = bron("/assets/guhs/geckolib/animations/entity/" + w.id() + ".animation.json");
            helper.assertTrue(geo != null && file != null, w + ": its model and animation file");

            JsonObject anims = file.getAsJsonObject("animations");
            // The animation list must be non-empty with praat first, and the file must also hold
            // idle even when idle is not listed.
            helper.assertTrue(!w.animaties().isEmpty() && w.animaties().get(0).equals("praat"),
                    w + ": praat comes first");
            helper.assertTrue(anims.has("idle"), w + ": idle");
            for (String an : w.animaties()) {
                helper.assertTrue(anims.has(an), w + ": the animation " + an);
                // Every listed animation needs a loop field, since get returns null without one
                // and getAsBoolean then fails; blijft must agree with it exactly.
                helper.assertTrue(w.blijft(an) == anims.getAsJsonObject(an).get("loop").getAsBoolean(),
                        w + ": " + an + " loops exactly when it lasts");
            }
            bewogenBotten(helper, w.id(), anims, botten(geo));

            // A soorten of 0 still checks one look, index 0; with soorten 3, textuur(0) through
            // textuur(2) are checked, each with a glow mask only when gloed is set.
            for (int s = 0; s < Math.max(1, w.soorten); s++) {
                String tex = "/assets/guhs/textures/entity/" + w.textuur(s);
                helper.assertTrue(bestaat(tex + ".png"), w + ": the texture of look " + s);
                if (w.gloed) {
                    helper.assertTrue(bestaat(tex + "_glowmask.png"), w + ": the glow mask of look " + s);
                }
            }
        }

        // Hei Bai-guh heeft BEIDE beelden in zijn model; de renderer verbergt het andere
        helper.assertTrue(botten(bron("/assets/guhs/geckolib/models/entity/hei_bai_guh.geo.json"))
                        .containsAll(java.util.List.of("klein", "groot")),
                "Hei Bai-guh has both forms (the renderer hides one)");
        // The same bone checks as above, here pinned to specific models by their file names.
        helper.assertTrue(botten(bron("/assets/guhs/geckolib/models/entity/fang.geo.json")).contains("zadel"),
                "Fang has his seat bone");
        helper.assertTrue(botten(bron("/assets/guhs/geckolib/models/entity/lantaarngeest.geo.json")).contains("ooglid"),
                "the lantern can wink");

        helper.succeed();
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2GeestWezensOpslaan(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // x steps through floor columns: 2, 5, 8 … 20, 23, then (23 % 22) + 3 = 4, 7, and so on,
        // so every spawn stays between 2 and 23.
        int x = 2;
        for (GeestWezens w : GeestWezens.values()) {
            for (int s = 0; s < Math.max(1, w.soorten); s++) {
                GeestWezen g = maak(helper, w, x + 0.5, 2.0, 4.5);
                x = (x % 22) + 3;
                g.zetSoort(s);
                g.zetStil(true);
                g.zetHonk(5);
                // The pose is the first animation that lasts, or idle when none does; the saved
                // Houding must equal exactly that string.
                String pose = w.animaties().stream().filter(w::blijft).findFirst().orElse("idle");
                g.zetAnimatie(pose);

                CompoundTag tag = Nbt.saveWithoutId(g);

                // Creatures with soorten 0 are not required to save Soort, and after loading they
                // must report soort 0.
                helper.assertTrue(w.soorten == 0 || tag.getIntOr("Soort", -1) == s,
                        w + ": Soort " + s + " saved");
                helper.assertTrue(tag.getBooleanOr("Stil", false) && tag.getIntOr("Honk", 0) == 5
                                && tag.getStringOr("Houding", "").equals(pose),
                        w + ": Stil, Honk and Houding saved");

                // A fresh entity made with the LOAD reason and filled only from the tag, so the
                // checked values can only come from the saved data.
                GeestWezen terug = (GeestWezen) E2GeestWezensFeature.type(w).create(level, EntitySpawnReason.LOAD);
                Nbt.load(terug, tag);

                helper.assertTrue(terug.soort() == (w.soorten == 0 ? 0 : s) && terug.stil()
                                && terug.honk() == 5 && terug.houding().equals(pose),
                        w + ": the look, Stil, Honk and Houding come back");
                // A creature that floats must come back without gravity.
                helper.assertTrue(!terug.zweeft() || terug.isNoGravity(),
                        w + ": a floating spirit floats again after loading");
                // Each checked entity is discarded so the floor does not fill up across the 13
                // creatures and their looks.
                g.discard();
            }
        }

        // een nieuwe Koh en een nieuwe lantaarngeest kiezen zelf hun uiterlijk
        KohEntity koh = maak(helper, GeestWezens.KOH, 12.5, 2.0, 12.5);
        // Spawned one block higher than the Koh.
        GeestWezen lantaarn = maak(helper, GeestWezens.LANTAARNGEEST, 4.5, 3.0, 20.5);
        // Waits 3 ticks so the new entities have ticked before their look is read; -1 is the
        // fallback when Soort is missing, so >= 0 means a colour was saved.
        helper.runAfterDelay(3L, () -> {
            helper.assertTrue(koh.gezicht() == 0, "a new Koh wears his pale mask: " + koh.gezicht());
            helper.assertTrue(Nbt.saveWithoutId(lantaarn).getIntOr("Soort", -1) >= 0,
                    "a new lantern got a colour of its own");
            helper.succeed();
        });
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2GeestWezensNietsDoetPijn(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Health is captured once; every click in the loop must leave it unchanged.
        ServerPlayer player = speler(helper, 12.5, 22.5);
        player.setGameMode(GameType.CREATIVE);
        float leven = player.getHealth();

        int x = 3;
        for (GeestWezens w : GeestWezens.values()) {
            // x runs 3, 6 … 18 in the row at z 12.5; from x = 21 on, (x % 21) + 3.5 restarts at
            // 3.5 in the row at z 16.5.
            GeestWezen g = maak(helper, w, (x % 21) + 3.5, 2.0, x < 21 ? 12.5 : 16.5);
            x += 3;
            float gl = g.getHealth();

            // Three sources of 50 damage each (player attack, fire, fall); health must stay
            // exactly the same and the entity alive.
            g.hurtServer(level, level.damageSources().playerAttack(player), 50.0f);
            g.hurtServer(level, level.damageSources().inFire(), 50.0f);
            g.hurtServer(level, level.damageSources().fall(), 50.0f);
            helper.assertTrue(g.isAlive() && g.getHealth() == gl,
                    w + ": nothing hurts it");

            g.interact(player, InteractionHand.MAIN_HAND, g.position());
            helper.assertTrue(player.getHealth() == leven && g.isAlive(),
                    w + ": a click hurts nobody");
            // With no BIJ_KLIK handler, a click plays praat.
            helper.assertTrue(g.animatie().equals("praat"),
                    w + ": a click plays praat (" + g.animatie() + ")");
        }

        // een handler in BIJ_KLIK gaat voor de standaardklik
        int[] gezien = {0};
        // The handler returns true, which the assertion below treats as taking the click: it was
        // called once and praat did not play.
        GeestWezen.BIJ_KLIK.add((g, p) -> {
            gezien[0]++;
            return true;
        });
        try {
            GeestWezen g = maak(helper, GeestWezens.LANTAARNGEEST, 20.5, 3.0, 20.5);
            g.interact(player, InteractionHand.MAIN_HAND, g.position());
            helper.assertTrue(gezien[0] == 1 && !g.animatie().equals("praat"),
                    "BIJ_KLIK took the click");
        } finally {
            // Cleared in finally so a failed assertion does not leave the handler for later tests;
            // clear removes every registered handler, not just this one.
            GeestWezen.BIJ_KLIK.clear();
        }

        weg(helper, player);
        helper.succeed();
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 120)
    public static void einde2GeestWezensDuw(GameTestHelper helper) {
        SchaduwgeestEntity geest = maak(helper, GeestWezens.SCHADUWGEEST, 12.5, 2.0, 12.5);
        geest.zetStil(true);
        // The player stands 1.1 blocks east of the spirit, in the +x direction.
        ServerPlayer player = speler(helper, 13.6, 12.5); // binnen duwbereik

        float leven = player.getHealth();

        // EERST: een overlevingsspeler kiest hij zelf als doelwit
        helper.assertTrue(geest.doelwit() == player,
                "the survival player within reach is its target");
        // MAG_DUWEN is static and decides whether doelwit may return a target, so a lambda
        // refusing everything must give null.
        SchaduwgeestEntity.MAG_DUWEN = (g, p) -> false; // en nu gaat een duw op slot
        helper.assertTrue(geest.doelwit() == null,
                "MAG_DUWEN can refuse a shove");
        // Left set to a lambda that allows every shove once this test ends.
        SchaduwgeestEntity.MAG_DUWEN = (g, p) -> true;

        // succeedWhen re-runs the block until all assertions pass or the 120-tick timeout hits, so
        // weg only runs once they pass. The player is east of the spirit, so being pushed away
        // means positive x velocity, and the hop means positive y.
        helper.succeedWhen(() -> {
            helper.assertTrue(geest.animatie().equals("duw"), "it shoved (duw)");
            Vec3 v = player.getDeltaMovement();
            helper.assertTrue(v.x > 0.05 && v.y > 0.05,
                    "the player is pushed away from it and hops: " + v);
            helper.assertTrue(player.getHealth() == leven && player.isAlive(),
                    "a shove never hurts");
            weg(helper, player);
        });
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void einde2GeestWezensAnimaties(GameTestHelper helper) {
        int x = 3;
        for (GeestWezens w : GeestWezens.values()) {
            GeestWezen g = maak(helper, w, (x % 21) + 3.5, 2.0, x < 21 ? 4.5 : 8.5);
            x += 3;
            g.zetStil(true);

            // Animations that last are stored as houding, one-shot animations as animatie.
            for (String an : w.animaties()) {
                g.zetAnimatie(an);
                helper.assertTrue(w.blijft(an)
                                ? g.houding().equals(an)
                                : g.animatie().equals(an),
                        w + ": " + an + " plays");
            }
            // een naam die er niet is doet niets
            g.zetAnimatie("idle");
            // Set to idle first so the unknown name can be seen not to replace it.
            g.zetAnimatie("bestaat_niet");
            helper.assertTrue(g.houding().equals("idle"),
                    w + ": a name it does not have does nothing");
        }

        KohEntity koh = maak(helper, GeestWezens.KOH, 12.5, 2.0, 14.5);
        HeiBaiGuhEntity heiBai = maak(helper, GeestWezens.HEI_BAI_GUH, 5.5, 2.0, 18.5);
        // A width under 1 means the small form; wordBoos must switch the hitbox to the dimensions
        // of GROOT and play groei.
        helper.assertTrue(heiBai.getBbWidth() < 1.0f, "Hei Bai-guh starts small");
        heiBai.wordBoos();
        helper.assertTrue(heiBai.isBoos()
                        && Math.abs(heiBai.getBbWidth() - HeiBaiGuhEntity.GROOT.width()) < 0.001
                        && Math.abs(heiBai.getBbHeight() - HeiBaiGuhEntity.GROOT.height()) < 0.001
                        && heiBai.animatie().equals("groei"),
                "angry: the giant's hitbox, and groei plays");

        // Koh houdt bij een wissel tot halverwege zijn oude gezicht
        helper.runAfterDelay(2L, () -> {
            // Right after wissel(3) the face must still be 0, because the old face stays until
            // halfway.
            koh.wissel(3);
            heiBai.kalmeer();
            helper.assertTrue(koh.gezicht() == 0 && koh.animatie().equals("wissel"),
                    "wissel: the old face until halfway");
        });

        // 11 ticks after the switch at tick 2, the new face must show.
        helper.runAfterDelay(13L, () -> helper.assertTrue(koh.gezicht() == 3,
                "wissel: the new face"));

        // kalmeer ran at tick 2, so the check waits for the length of kalm plus 3 ticks of margin
        // before expecting the small hitbox again.
        helper.runAfterDelay(2 + GeestWezens.HEI_BAI_GUH.duur("kalm") + 3, () -> {
            helper.assertTrue(!heiBai.isBoos() && heiBai.getBbWidth() < 1.0f,
                    "calmed down: the little one again");
            helper.succeed();
        });
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void einde2GeestWezensKoiEnFang(GameTestHelper helper) {
        // Two koi 8 blocks apart and 6 up; after setting looks 0 and 1 they must have found each
        // other right away, before any tick.
        GeestKoiEntity tui = maak(helper, GeestWezens.GEEST_KOI, 8.5, 6.0, 12.5);
        GeestKoiEntity la = maak(helper, GeestWezens.GEEST_KOI, 16.5, 6.0, 12.5);
        tui.zetSoort(0);
        la.zetSoort(1);

        // The midpoint at spawn is the reference for the swim check later.
        Vec3 midden = tui.position().add(la.position()).scale(0.5);
        helper.assertTrue(tui.partner() == la && la.partner() == tui,
                "each finds the other");

        FangEntity fang = maak(helper, GeestWezens.FANG, 12.5, 3.0, 20.5);
        fang.zetStil(true);
        ServerPlayer player = speler(helper, 12.5, 17.5);
        player.setGameMode(GameType.CREATIVE);
        // Forced mounting, so the check does not depend on whether Fang accepts riders by itself.
        helper.assertTrue(player.startRiding(fang, true, true),
                "a player can be put on Fang (phase B does it)");

        helper.runAfterDelay(100L, () -> {
            Vec3 a = tui.position();
            Vec3 b = la.position();
            Vec3 m = a.add(b).scale(0.5);
            // Horizontal distances of each koi to their current midpoint; they started 4 blocks
            // from it, so equal distances above 2 mean one shared ring.
            double da = Math.hypot(a.x - m.x, a.z - m.z);
            double db = Math.hypot(b.x - m.x, b.z - m.z);
            helper.assertTrue(Math.hypot(m.x - midden.x, m.z - midden.z) < 1.0,
                    "the midpoint stays: " + m + " / " + midden);
            helper.assertTrue(Math.abs(da - db) < 0.5 && da > 2.0,
                    "one ring, opposite each other: " + da + " / " + db);
            // tui's relative spawn (8.5, 12.5) plus the structure origin from absoluteVec(ZERO)
            // gives its world spawn point; more than 0.5 away means it moved.
            helper.assertTrue(Math.hypot(a.x - 8.5 - helper.absoluteVec(Vec3.ZERO).x,
                            a.z - 12.5 - helper.absoluteVec(Vec3.ZERO).z) > 0.5,
                    "they swim");

            // Fang: de berijder zit op zijn zadel
            Vec3 zit = player.position().subtract(fang.position());
            // The seat offset is in Fang's own frame and is turned by his yaw in radians into
            // world axes; the rider must be within 0.3 horizontally and 1.0 vertically.
            Vec3 wil = FangEntity.ZADEL.yRot(-fang.getYRot() * Mth.DEG_TO_RAD);
            helper.assertTrue(player.getVehicle() == fang
                            && Math.hypot(zit.x - wil.x, zit.z - wil.z) < 0.3
                            && Math.abs(zit.y - wil.y) < 1.0,
                    "the rider sits on Fang's seat: " + zit + " / " + wil);

            player.stopRiding();
            weg(helper, player);
            helper.succeed();
        });
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2GeestKinds(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = speler(helper, 12.5, 4.5);
        float leven = player.getHealth();

        // Thirteen kinds, with the two phase-A kinds fixed in the first two places.
        helper.assertTrue(GeestKinds.kinds().size() == 13
                        && GeestKinds.kinds().subList(0, 2).equals(java.util.List.of(
                        GuhNpcEntity.Kind.THEEGEEST_GUH, GuhNpcEntity.Kind.BESTELGUH)),
                "the two kinds of phase A, then the eleven spirits of phase B, in order");

        int x = 6;
        for (GuhNpcEntity.Kind kind : GeestKinds.kinds()) {
            helper.assertTrue(NpcRollen.isVerhaalKind(kind),
                    kind + " stands after TIMMERGUH (its role comes from NpcRollen)");

            GuhNpcEntity npc = helper.spawn(ModEntities.GUH_NPC.get(),
                    new BlockPos(x % 24, 2, x < 24 ? 8 : 12));
            x += 6;
            npc.setKind(kind);

            helper.assertTrue(Math.abs(npc.getAttributeValue(Attributes.SCALE) - kind.scale) < 0.0001,
                    kind + ": its scale");
            Component naam = npc.getCustomName();
            helper.assertTrue(naam != null
                            && naam.getContents() instanceof TranslatableContents t
                            && t.getKey().equals("entity.guhs.guh_npc." + kind.id()),
                    kind + ": its name key");

            // model, animaties en texturen
            JsonObject geo = bron("/assets/guhs/geckolib/models/entity/guh_npc_" + kind.id() + ".geo.json");
            // The model comes from the kind itself, but the animations come from its base kind, so
            // every bone moved in the base file must exist in this model.
            JsonObject file = bron("/assets/guhs/geckolib/animations/entity/guh_npc_"
                    + GeestKinds.basis(kind).id() + ".animation.json");
            helper.assertTrue(geo != null && file != null
                            && bestaat("/assets/guhs/textures/entity/npc_" + kind.id() + ".png"),
                    kind + ": its files");
            helper.assertTrue(!GeestKinds.gloed(kind)
                            || bestaat("/assets/guhs/textures/entity/npc_" + kind.id() + "_glowmask.png"),
                    kind + ": its glow mask");

            // de basisbotten, en animaties bewegen alleen botten die het model heeft
            JsonObject anims = file.getAsJsonObject("animations");
            Set<String> b = botten(geo);
            // Bones every NPC model must have, whatever its kind.
            for (String must : java.util.List.of("root", "body", "tail", "foot_left", "foot_right",
                    "arm_left", "arm_right", "head", "ear_left", "ear_right")) {
                helper.assertTrue(b.contains(must), kind + ": the base bone " + must);
            }
            bewogenBotten(helper, kind.id(), anims, b);

            // Animation keys in NPC files carry the ANIMATIE prefix, unlike the creature files.
            helper.assertTrue(anims.has(ANIMATIE + "idle")
                            && GeestKinds.animaties(kind).get(0).equals("praat"),
                    kind + ": idle, and praat first");
            for (String an : GeestKinds.animaties(kind)) {
                helper.assertTrue(anims.has(ANIMATIE + an),
                        kind + ": the animation " + an);
                // The NPC's duration for each animation must match what GeestKinds gives for that
                // kind.
                helper.assertTrue(npc.duur(an) == GeestKinds.duur(kind, an),
                        kind + ": " + an + " plays on demand");
            }

            // Plays the second listed animation, so every kind needs at least two; an empty name
            // is then passed to speel before the role check.
            npc.speel(GeestKinds.animaties(kind).get(1));
            helper.assertTrue(npc.speelt().equals(GeestKinds.animaties(kind).get(1)),
                    kind + ": speel");
            npc.speel("");
            // Without a guhs_plek entry the role is exactly GeestRol.ROL.
            helper.assertTrue(NpcRollen.van(npc) == GeestRol.ROL,
                    kind + ": the default role");

            // een klik doet niemand pijn
            float npcLeven = npc.getHealth();
            npc.interact(player, InteractionHand.MAIN_HAND, npc.position());
            helper.assertTrue(npc.getHealth() == npcLeven && player.getHealth() == leven && npc.isAlive(),
                    kind + ": a click hurts nobody");

            // een rol voor zijn plek gaat voor de standaardrol
            String plek = "einde2_geestmodellen_test/plek";
            // An empty role used only as an identity marker.
            NpcRole eigen = (n, p) -> {};
            // Registers the role for this kind and spot; the guhs_plek key in roleData points the
            // NPC at it, and the identity check shows it wins over the default.
            NpcRollen.zet(kind, plek, eigen);
            npc.roleData.putString("guhs_plek", plek);
            helper.assertTrue(NpcRollen.van(npc) == eigen,
                    kind + ": a role for the spot wins");
        }

        weg(helper, player);
        helper.succeed();
    }

    /**
     * De rij van GeestToon bevat elk uiterlijk precies één keer, en elk
     * geestwezen erin staat stil.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2GeestWezensToon(GameTestHelper helper) {
        // The expected count is max(1, mix) per kind plus max(1, soorten) per creature, with
        // GEESTREUS adding 0; for example, soorten 0 counts 1 and soorten 3 counts 3.
        int verwacht = 0;
        for (GuhNpcEntity.Kind kind : GeestKinds.kinds()) {
            verwacht += Math.max(1, GeestKinds.mix(kind));
        }
        for (GeestWezens w : GeestWezens.values()) {
            verwacht += w == GeestWezens.GEESTREUS ? 0 : Math.max(1, w.soorten);
        }

        helper.assertTrue(GeestToon.aantal() == verwacht,
                "the row holds every look: " + GeestToon.aantal() + " of " + verwacht);

        java.util.Set<String> namen = new java.util.HashSet<>();
        for (GeestToon.Rij r : GeestToon.rij()) {
            // Each row builds its entity from the level; it is checked and then discarded.
            Entity e = r.maak().apply(helper.getLevel());
            helper.assertTrue(e != null, r.naam() + ": it can be made");
            namen.add(r.naam());
            if (e instanceof GeestWezen g) {
                helper.assertTrue(g.stil(), r.naam() + ": it stands still in the row");
            }
            e.discard();
        }
        // Names go into a set, so a size equal to the expected count means no name appears twice.
        helper.assertTrue(namen.size() == verwacht, "every name once");
        helper.succeed();
    }
}
