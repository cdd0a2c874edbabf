/*
 * Game tests for the Sponsguh story's creatures, companions, rides, car, blocks and clothing, all
 * run through `GameTestHelper`. Each test places mock players with `speler` and creatures with
 * `maak` or `helper.spawn`. It checks synchronous state at once and checks delayed behaviour with
 * `runAfterDelay`, `onEachTick` or `succeedWhen`. Several tests change shared static state while
 * they run: the listener lists `BIJ_KLIK`, `BIJ_BEL` and `AANGEKOMEN`, the protected-area list
 * `TEST_AREAS`, and the `KNABBELBURGER_RECEPT` hook. Tests in one batch share that state, so it
 * has to be put back afterwards. Most tests end by calling `weg`, which forgets the companions,
 * removes the car and takes the mock players out of the level.
 */
package nl.qualero.guhs.feature.einde2.sponsguh;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Einde2Bescherming;
import nl.qualero.guhs.feature.einde2.Einde2Haken;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.GuhTime;
import nl.qualero.guhs.world.GuhWorldData;

/**
 * Gametests voor de wezens, maatjes, ritten en blokken van het Sponsguh-verhaal.
 */
public class E2SponsguhGameTests {

    /**
     * The floor template that most tests build on; the car test uses `WEG`, and `BATCH` groups all
     * the tests so they run together.
     */
    private static final String VLOER = "einde2_sponsguh_wezens_test_vloer";
    private static final String WEG = "einde2_sponsguh_wezens_test_weg";
    private static final String BATCH = "einde2_sponsguh_wezens";

    /**
     * Template-relative coordinates of the road inside the `WEG` template. Only the car test reads
     * them, to aim the car from near the start of the road to just past its far end at x 13.
     */
    private static final int WEG_Y = 5;
    private static final int WEG_X0 = 2;
    private static final int WEG_X1 = 12;
    private static final int WEG_Z0 = 5;
    private static final int WEG_Z1 = 9;

    /**
     * Een speler in survival, midden op het vlak {@code (x, z)} van de vloer.
     */
    private static ServerPlayer speler(GameTestHelper helper, int x, int z) {
        // A fresh mock player for each call; the game mode is set explicitly below, so no test
        // depends on the mock's default mode.
        ServerPlayer speler = GuhMockPlayer.of(helper);
        speler.setGameMode(GameType.SURVIVAL);
        // Adding 0.5 centres the player on the block, and y 2 is the same layer `maak` spawns
        // creatures on. `absoluteVec` turns template coordinates into world coordinates; for
        // example (5, 5) becomes the relative point (5.5, 2, 5.5).
        Vec3 am = helper.absoluteVec(new Vec3(x + 0.5, 2, z + 0.5));
        // Yaw and pitch are both zero, so every player made here starts out facing the same way.
        speler.snapTo(am.x, am.y, am.z, 0, 0);
        return speler;
    }

    /**
     * Ruimt op na een test: de maatjes vergeten, de auto opgeruimd, de speler uit
     * de wereld.
     */
    private static void weg(GameTestHelper helper, ServerPlayer... spelers) {
        // The parameter is varargs, so one call can clean up every player a test made; with no
        // arguments it does nothing.
        for (ServerPlayer speler : spelers) {
            // Both companion registrations are forgotten under the same keys the companion code
            // uses ("sponsguh" and "gerrit"). The next test in the batch then starts with players
            // who have no buddy on record.
            Maatjes.vergeet(speler, "sponsguh");
            Maatjes.vergeet(speler, "gerrit");
            // Removes the player's Knabbelburgermobiel, if there is one. The car test also checks
            // this call directly.
            Knabbelburgermobiel.ruimOp(speler);
            // Discards the player from the level at once, so later tests in the batch do not see
            // leftover players.
            helper.getLevel().removePlayerImmediately(speler, Entity.RemovalReason.DISCARDED);
        }
    }

    /** Een wezen van {@code cast} op de vloer. */
    @SuppressWarnings("unchecked")
    private static <T extends SponsguhWezen> T maak(GameTestHelper helper, Cast cast, int x, int z) {
        // The unchecked cast lets each caller pick the concrete type it wants. A wrong choice
        // fails with a `ClassCastException` where the caller assigns or casts the result, not
        // here. The y of 2 puts the creature on the floor layer.
        return (T) helper.spawn(E2SponsguhFeature.type(cast), new BlockPos(x, 2, z));
    }

    /** Een JSON-asset van de mod rechtstreeks gelezen. Null als hij er niet is. */
    private static JsonObject bron(String pad) {
        // The leading slash makes the lookup absolute on the classpath, so the path starts at the
        // resource root. Try-with-resources closes the stream on every path out.
        try (InputStream in = E2SponsguhGameTests.class.getResourceAsStream(pad)) {
            // A missing resource gives null. Otherwise the resource is read as UTF-8 and must be a
            // JSON object at its top level, or Gson throws.
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
        } catch (IOException e) {
            // A read error is treated like a missing file, so callers only have to check for null.
            return null;
        }
    }

    /**
     * Only checks that the resource exists: the stream is opened and closed without being read.
     */
    private static boolean bestaat(String pad) {
        try (InputStream in = E2SponsguhGameTests.class.getResourceAsStream(pad)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ieder wezen van de cast: zijn hitbox, ei, model, textures en elke animatie
     * die het belooft.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void einde2SponsguhCast(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Goes up once per enum constant, so the final check pins the size of `Cast` at exactly
        // twenty.
        int sloeg = 0;
        for (Cast cast : Cast.values()) {
            // `create` only builds the entity and does not add it to the level. The static checks
            // below therefore run on an entity that never ticks.
            SponsguhWezen wezen = (SponsguhWezen) E2SponsguhFeature.type(cast)
                    .create(level, EntitySpawnReason.COMMAND);
            helper.assertTrue(wezen != null && wezen.cast() == cast,
                    cast + " can be made and knows who it is");

            // Width and height are floats, so they are compared with a 0.001 tolerance against the
            // `breed`/`hoog` values stored on each `Cast` constant.
            helper.assertTrue(Math.abs(wezen.getBbWidth() - cast.breed) < 0.001
                    && Math.abs(wezen.getBbHeight() - cast.hoog) < 0.001, cast + ": the hitbox of the table");
            helper.assertTrue(BuiltInRegistries.ITEM.containsKey(Guhs.id(cast.id() + "_spawn_egg")),
                    cast + " has a spawn egg");

            // Model and animation files are named after `cast.model()`, while the textures below
            // use `cast.id()`, so the two names can differ for a creature.
            helper.assertTrue(bestaat("/assets/guhs/geckolib/models/entity/" + cast.model() + ".geo.json"),
                    cast + ": its model");
            JsonObject anims = bron("/assets/guhs/geckolib/animations/entity/" + cast.model() + ".animation.json");
            // If the file is missing, `assertTrue` throws before the loop, so the loop never reads
            // a null object.
            helper.assertTrue(anims != null, cast + ": its animation file");
            for (String naam : cast.animaties()) {
                helper.assertTrue(anims.getAsJsonObject("animations").has(naam),
                        cast + ": the animation " + naam);
            }

            // Een texture per soort, of één zonder nummer als er geen soorten zijn.
            for (int soort = 0; soort < Math.max(1, cast.soorten); soort++) {
                // With `soorten` set to 3 this asks for `id_0`, `id_1` and `id_2`. With `soorten`
                // at 0, `Math.max` still makes one pass, which asks for the plain id.
                String tex = cast.soorten > 0 ? cast.id() + "_" + soort : cast.id();
                helper.assertTrue(bestaat("/assets/guhs/textures/entity/" + tex + ".png"),
                        cast + ": the texture " + tex);
                // Het monster heeft een glowmask voor zijn ogen.
                if (cast == Cast.LOOPGRAAFMONSTER) {
                    // The check runs for every texture variant, so each look of the monster needs
                    // its own `_glowmask` file.
                    helper.assertTrue(bestaat("/assets/guhs/textures/entity/" + tex + "_glowmask.png"),
                            "the monster's eyes glow: " + tex);
                }
            }

            // Een onbekende animatienaam doet niets.
            wezen.zetAnimatie("geen_animatie");
            // The creature is new and has played nothing yet, so it is still at "idle" if the
            // unknown name was ignored.
            helper.assertTrue(wezen.animatie().equals("idle"),
                    cast + ": an unknown animation is ignored");

            // Vlag- en soortanimaties zijn niet via zetAnimatie te spelen.
            for (String naam : cast.animaties()) {
                // Names with the `vlag_` or `soort_` prefix must be present in the animation list
                // but refused by `cast.heeft`, so they are skipped before `zetAnimatie` is called.
                if (naam.startsWith("vlag_") || naam.startsWith("soort_")) {
                    helper.assertTrue(!cast.heeft(naam),
                            cast + ": " + naam + " is not for zetAnimatie");
                    continue;
                }
                wezen.zetAnimatie(naam);
                helper.assertTrue(wezen.animatie().equals(naam),
                        cast + " plays " + naam + ": " + wezen.animatie());
                // Alleen een doorlopende animatie blijft als houding staan.
                helper.assertTrue(Cast.DOORLOPEND.contains(naam) == wezen.houding().equals(naam)
                        || naam.equals("idle"),
                        cast + ": " + naam + " lasts only when it is a pose");
                // Resetting to idle before the next name keeps each name's check apart from the
                // one played before it.
                wezen.zetAnimatie("idle");
            }
            sloeg++;
        }
        helper.assertTrue(sloeg == 20, "the cast is twenty: " + sloeg);

        // De Knabbelburgermobiel heeft geen item, wel zijn animaties.
        helper.assertTrue(!BuiltInRegistries.ITEM.containsKey(Guhs.id("knabbelburgermobiel_spawn_egg"))
                && !BuiltInRegistries.ITEM.containsKey(Guhs.id("knabbelburgermobiel")),
                "the Knabbelburgermobiel has no item at all");
        // The car is not in `Cast` but has a GeckoLib animation file of its own, and the test
        // requires it to contain "rij".
        helper.assertTrue(bron("/assets/guhs/geckolib/animations/entity/knabbelburgermobiel.animation.json")
                .getAsJsonObject("animations").has("rij"),
                "the car's animations");

        // Schade doet ze niets, duwen ook niet, en ze verdwijnen niet op afstand.
        SponsguhWezen patguh = maak(helper, Cast.PATGUH, 3, 3);
        SponsguhWezen monster = maak(helper, Cast.LOOPGRAAFMONSTER, 8, 8);
        float leven = patguh.getHealth();
        // 100 damage from a generic source and 100 from lava must both leave the health exactly as
        // it was and the creature alive.
        patguh.hurtServer(level, level.damageSources().generic(), 100);
        patguh.hurtServer(level, level.damageSources().lava(), 100);
        // A very large distance of 999 is passed, so `removeWhenFarAway` must return false even
        // far from any player.
        helper.assertTrue(patguh.isAlive() && patguh.getHealth() == leven
                && !patguh.isPushable() && !patguh.removeWhenFarAway(999),
                "lief and safe");
        // Octoliam is made only to check that it counts as Mika, while Patguh does not.
        helper.assertTrue(!patguh.isMika() && ((SponsguhWezen) E2SponsguhFeature.type(Cast.OCTOLIAM)
                .create(level, EntitySpawnReason.COMMAND)).isMika(), "guh and Mika know what they are");

        helper.assertTrue(GuhDex.EXTRA.contains(GuhVariant.SPONSGUH)
                && GuhDex.EXTRA.contains(GuhVariant.GERRIT), "the two pages are bonus pages");

        // After three ticks the spawned monster is expected to have chosen a look in 0..2. Patguh,
        // which has no variants, stays at 0.
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(monster.soort() >= 0 && monster.soort() < 3 && patguh.soort() == 0,
                   "a look of its own: " + monster.soort());

            // Een eenmalige animatie speelt en houdt daarna op.
            patguh.zetAnimatie("lach");
            helper.assertTrue(patguh.animatie().equals("lach"), "the one-shot plays");
        });
        // The one-shot starts at tick 3 and lasts `Cast.duur("lach")` ticks, and two ticks are
        // added as margin. If the duration were 20, this check would run at tick 25.
        helper.runAfterDelay(3 + Cast.duur("lach") + 2, () -> {
            helper.assertTrue(patguh.animatie().equals("idle"),
                    "and then it is over: " + patguh.animatie());
            helper.succeed();
        });
    }

    /**
     * Wezens die uit NBT laden, zoals uit een template, houden hun opgeslagen
     * uiterlijk en vlaggen; met een Honk is hun thuis de plek waar ze kwamen.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2SponsguhUitTemplate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A local record that pairs an entity id with the SNBT fields to add after it.
        record Geval(String id, String nbt) {}
        // Neptuguh appears twice: once with its crown explicitly off and once with no `Kroon`
        // field at all, which checks that the crown is on by default.
        List<Geval> gevallen = List.of(
                new Geval("bikinibodem_guh", "Honk:6,Soort:4"),
                new Geval("loopgraafmonster", "Soort:2"),
                new Geval("meneer_krabguh", "Bevroren:1b"),
                new Geval("neptuguh", "Kroon:0b"),
                new Geval("neptuguh", ""),
                new Geval("juf_pufguh", "Opgeblazen:1b"),
                new Geval("dennis_mika", "OpMotor:1b,Stil:1b"));

        SponsguhWezen[] wezens = new SponsguhWezen[gevallen.size()];
        for (int i = 0; i < wezens.length; i++) {
            CompoundTag tag;
            try {
                // Builds a compound such as {id:"guhs:loopgraafmonster",Soort:2}; the id field
                // lets `loadEntityRecursive` choose the entity type.
                tag = TagParser.parseCompoundFully("{id:\"guhs:" + gevallen.get(i).id() + "\","
                        + gevallen.get(i).nbt() + "}");
            } catch (CommandSyntaxException kapot) {
                // A parse failure becomes an unchecked exception, so the test errors out instead
                // of going on without that creature.
                throw new IllegalStateException(kapot);
            }
            // The creatures stand in a row 1.8 blocks apart along x. The first is at 2.5 and the
            // seventh (i = 6) is at 13.3.
            Vec3 am = helper.absoluteVec(new Vec3(2.5 + 1.8 * i, 2, 4.5));
            // The `STRUCTURE` spawn reason matches what template loading uses. The lambda sets
            // each entity's position before it comes back, and the entity is not yet in the level
            // at this point.
            Entity entity = EntityType.loadEntityRecursive(tag, level, EntitySpawnReason.STRUCTURE,
                    en -> {
                        en.snapTo(am.x, am.y, am.z, 0, 0);
                        return en;
                    });
            helper.assertTrue(entity instanceof SponsguhWezen,
                    gevallen.get(i).id() + " loads from NBT");
            // Only here is the entity added to the level, so it can start to tick and set up its
            // home.
            level.addFreshEntity(entity);
            wezens[i] = (SponsguhWezen) entity;
        }
        // The indexes follow the case list: 0 is the Bikinibodem guh with `Soort` 4, and 1 is the
        // monster with `Soort` 2.
        helper.assertTrue(wezens[0].soort() == 4 && wezens[1].soort() == 2, "Soort from NBT");
        // Zonder Kroon in de NBT draagt Neptuguh zijn kroon.
        helper.assertTrue(((MeneerKrabguhEntity) wezens[2]).isBevroren()
                && !((NeptuguhEntity) wezens[3]).heeftKroon() && ((NeptuguhEntity) wezens[4]).heeftKroon(),
                "Bevroren, Kroon (on by default)");
        helper.assertTrue(((JufPufguhEntity) wezens[5]).isOpgeblazen()
                && ((DennisMikaEntity) wezens[6]).isOpMotor() && wezens[6].stil(),
                "Opgeblazen, OpMotor, Stil");

        // Met een Honk is de plek uit de template het thuis; zonder Honk geen thuis.
        helper.runAfterDelay(3, () -> {
            // Three ticks later the creature with `Honk` 6 must treat the block where it stands as
            // home. The monster, which has no `Honk`, must have no home at all.
            helper.assertTrue(wezens[0].honk() == 6 && wezens[0].blockPosition().equals(wezens[0].thuisplek()),
                    "its Honk: home is where the template put it");
            helper.assertTrue(wezens[1].thuisplek() == null, "no Honk, no home");
            helper.succeed();
        });
    }

    /**
     * Een klik gaat eerst langs de luisteraars in {@code BIJ_KLIK}; neemt niemand
     * hem, dan zegt het wezen zijn vaste lijn.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2SponsguhKlik(GameTestHelper helper) {
        ServerPlayer speler = speler(helper, 5, 5);
        SponsguhWezen patguh = maak(helper, Cast.SANDY_GUH, 6, 5);
        // Counters kept in a one-element array style so the lambdas can change them: index 0
        // counts calls to `nee` for Patguh, and index 1 counts the calls `ja` accepts.
        int[] gevraagd = {0, 0};

        // `nee` counts the call and always declines, so the click must go on to the next listener.
        BiFunction<SponsguhWezen, ServerPlayer, Boolean> nee = (was, came) -> {
            if (was == patguh) gevraagd[0]++;
            return false;
        };
        // `ja` only takes the click when both the creature and the player are the ones this test
        // made. Other tests running at the same time therefore get false from it.
        BiFunction<SponsguhWezen, ServerPlayer, Boolean> ja = (was, came) -> {
            if (was == patguh && came == speler) {
                gevraagd[1]++;
                return true;
            }
            return false;
        };
        // Zonder luisteraar: de vaste lijn met de praatanimatie.
        patguh.mobInteract(speler, InteractionHand.MAIN_HAND);
        helper.assertTrue(patguh.animatie().equals("praat"),
                "no listener: the fixed line with the talking animation");
        // `nee` is added before `ja`. Expecting each count to be exactly 1 means that a declined
        // click went on from the first listener to the second.
        SponsguhWezen.BIJ_KLIK.add(nee);
        SponsguhWezen.BIJ_KLIK.add(ja);
        // The second click comes 30 ticks later. The forced idle clears any "praat" left by the
        // first click, so the last check only sees what the second click did.
        helper.runAfterDelay(30, () -> {
            try {
                patguh.zetAnimatie("idle");
                patguh.mobInteract(speler, InteractionHand.MAIN_HAND);
                helper.assertTrue(gevraagd[0] == 1 && gevraagd[1] == 1,
                        "both listeners were asked, in order: " + gevraagd[0] + ", " + gevraagd[1]);
                helper.assertTrue(!patguh.animatie().equals("praat"),
                        "the listener took the click: no fixed line");
            } finally {
                // De luisteraars zijn gedeeld; laten staan zou andere tests raken.
                SponsguhWezen.BIJ_KLIK.remove(nee);
                SponsguhWezen.BIJ_KLIK.remove(ja);
                weg(helper, speler);
            }
            helper.succeed();
        });
    }

    /**
     * De vlaggen van Juf Pufguh, Neptuguh, Dennis Mika en Meneer Krabguh.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2SponsguhVlaggen(GameTestHelper helper) {
        JufPufguhEntity juf = (JufPufguhEntity) maak(helper, Cast.JUF_PUFGUH, 3, 3);
        NeptuguhEntity neptuguh = (NeptuguhEntity) maak(helper, Cast.NEPTUGUH, 7, 3);
        DennisMikaEntity dennis = (DennisMikaEntity) maak(helper, Cast.DENNIS_MIKA, 11, 3);
        MeneerKrabguhEntity krab = (MeneerKrabguhEntity) maak(helper, Cast.MENEER_KRABGUH, 3, 9);

        // Opgeblazen is Juf Pufguh twee keer zo breed en loopt ze niet.
        float breed = juf.getBbWidth();
        // The width before blowing up is stored first, so the test can check both the doubled
        // width and the return to the original size.
        juf.setOpgeblazen(true);
        helper.assertTrue(juf.isOpgeblazen() && Math.abs(juf.getBbWidth() - 2 * breed) < 0.001
                && !juf.magLopen(), "blown up: twice the size, she stays put");
        juf.setOpgeblazen(false);
        helper.assertTrue(!juf.isOpgeblazen() && Math.abs(juf.getBbWidth() - breed) < 0.001,
                "and small again");

        helper.assertTrue(neptuguh.heeftKroon(), "Neptuguh wears his crown");
        neptuguh.setKroon(false);
        helper.assertTrue(!neptuguh.heeftKroon(), "until somebody takes it");

        // Op de motor rijdt Dennis, ernaast loopt hij.
        dennis.setOpMotor(true);
        // Whatever the boolean passed to `beweging` means, on the bike it must choose "rij" for
        // true and "idle" for false. Off the bike, true must choose "loop".
        helper.assertTrue(dennis.isOpMotor() && dennis.beweging(true).equals("rij")
                && dennis.beweging(false).equals("idle"), "on the bike he rides");
        dennis.setOpMotor(false);
        helper.assertTrue(dennis.beweging(true).equals("loop"), "off it he walks");

        // Bevroren speelt Meneer Krabguh niets en loopt hij niet; ontdooid telt hij
        // zijn geld en staat hij daarbij stil.
        krab.setBevroren(true);
        // While frozen, a request for "tel_geld" must be ignored and the animation must stay
        // "idle".
        krab.zetAnimatie("tel_geld");
        helper.assertTrue(krab.isBevroren() && krab.animatie().equals("idle") && !krab.magLopen(),
                "frozen: no animation, no walking");
        krab.setBevroren(false);
        krab.zetAnimatie("tel_geld");
        // After thawing, the same request plays, and `magLopen` is still false while he counts.
        helper.assertTrue(krab.animatie().equals("tel_geld") && !krab.magLopen(),
                "thawed he counts his knabbels (and stands still for it)");
        helper.succeed();
    }

    /**
     * Sponsguh en Gerrit als maatje: ieder zijn eigen, nooit kwijt, en nooit twee.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void einde2SponsguhMaatje(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Two players in opposite corners of the floor, to show that each one gets a separate
        // companion.
        ServerPlayer anna = speler(helper, 4, 4);
        ServerPlayer bas = speler(helper, 10, 10);
        helper.assertTrue(!Sponsguh.heeft(anna) && Sponsguh.roep(anna) == null
                && !Gerrit.heeft(anna) && Gerrit.roep(anna) == null, "nobody has one at first");

        // The test expects `geef` to create a buddy when the player has none and to return the
        // existing one when she does, as the next checks show.
        SponsguhEntity eerste = Sponsguh.geef(anna);
        helper.assertTrue(eerste != null && Sponsguh.heeft(anna) && eerste.isVan(anna)
                && !Sponsguh.heeft(bas), "given: hers, not his");

        // `distanceToSqr` below 9 means the buddy stands within 3 blocks of her.
        helper.assertTrue(eerste.distanceToSqr(anna) < 9, "it stands next to her");
        helper.assertTrue(GuhWorldData.get(level.getServer()).player(anna.getUUID())
                .seen.contains(GuhVariant.SPONSGUH), "its page fills");

        // Opnieuw geven of roepen levert dezelfde; een ander krijgt zijn eigen.
        helper.assertTrue(Sponsguh.geef(anna) == eerste && Sponsguh.roep(anna) == eerste,
                "given again: the same one comes");
        SponsguhEntity vanBas = Sponsguh.geef(bas);
        helper.assertTrue(vanBas != null && vanBas != eerste && vanBas.isVan(bas),
                "every player their own");

        // Thuis blijven, en na roepen weer volgen.
        Sponsguh.zetThuis(anna, true);
        helper.assertTrue(eerste.thuis() && Maatjes.thuis(anna, "sponsguh"),
                "told to stay");
        helper.assertTrue(Sponsguh.roep(anna) == eerste && !eerste.thuis(),
                "called: it follows again");

        GerritEntity gerrit = Gerrit.geef(anna);
        helper.assertTrue(gerrit != null && Gerrit.heeft(anna)
                && Gerrit.geef(anna) == gerrit && gerrit.isVan(anna),
                "Gerrit: one, hers");

        // Een verdwenen maatje komt terug als er weer geroepen wordt.
        eerste.discard();
        SponsguhEntity nieuw = Sponsguh.roep(anna);
        helper.assertTrue(nieuw != null && nieuw != eerste && nieuw.isVan(anna) && nieuw.isAlive(),
                "never lost: a new one comes");
        // Een kopie met dezelfde eigenaar die niet de geregistreerde is, ruimt
        // zichzelf op.
        SponsguhEntity kopie = (SponsguhEntity) helper.spawn((EntityType<?>)
                E2SponsguhFeature.SPONSGUH.get(), new BlockPos(12, 2, 3));
        kopie.zetEigenaar(anna.getUUID());

        // `succeedWhen` retries these assertions every tick until they all pass or the 200-tick
        // timeout is reached.
        helper.succeedWhen(() -> {
            helper.assertTrue(kopie.isRemoved(),
                    "a copy that is not the one of her record takes itself away");
            // Counts her buddies in an 81-block-wide box: one block at the template origin grown
            // by 40 in each direction. Exactly one may remain.
            long aantal = level.getEntitiesOfClass(SponsguhEntity.class,
                    new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(40),
                    e -> e.isVan(anna)).size();
            helper.assertTrue(aantal == 1 && nieuw.isAlive() && vanBas.isAlive(),
                    "exactly one each: " + aantal);
            weg(helper, anna, bas);
        });
    }

    /**
     * Wat Sponsguh mag opzuigen: losse plasjes water en kaassaus, geen vijver,
     * niets in een beschermd gebied.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void einde2SponsguhZuigRegel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer speler = speler(helper, 7, 7);
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState saus = ModBlocks.KAAS_SAUS.get().defaultBlockState();

        // Four puddles in a row at y 2, three blocks apart. The 2×2 pond sits at the far side of
        // the floor.
        BlockPos los = new BlockPos(2, 2, 2);
        BlockPos stromend = new BlockPos(5, 2, 2);
        BlockPos sausje = new BlockPos(8, 2, 2);
        BlockPos beschermd = new BlockPos(11, 2, 2);
        BlockPos[] vijver = {new BlockPos(2, 2, 11), new BlockPos(3, 2, 11),
                new BlockPos(2, 2, 12), new BlockPos(3, 2, 12)};
        // Steen rond elk plasje, zodat het water niet wegloopt.
        for (BlockPos p : new BlockPos[]{los, stromend, sausje, beschermd}) {
            for (BlockPos rond : BlockPos.betweenClosed(p.offset(-1, 0, -1), p.offset(1, 0, 1))) {
                helper.setBlock(rond, Blocks.STONE);
            }
        }
        // En steen rond de vijver.
        for (BlockPos rond : BlockPos.betweenClosed(new BlockPos(1, 2, 10), new BlockPos(4, 2, 13))) {
            helper.setBlock(rond, Blocks.STONE);
        }
        helper.setBlock(los, water);
        // `LEVEL` 3 makes this a flowing block instead of a source, so both kinds of water are
        // covered.
        helper.setBlock(stromend, water.setValue(LiquidBlock.LEVEL, 3));
        helper.setBlock(sausje, saus);
        helper.setBlock(beschermd, water);
        for (BlockPos p : vijver) {
            helper.setBlock(p, water);
        }

        // A 3×3×3 box around the protected puddle in world coordinates. It is added to the shared
        // `TEST_AREAS` list and taken out again in the `finally` below.
        BoundingBox doos = BoundingBox.fromCorners(
                helper.absolutePos(beschermd.offset(-1, -1, -1)),
                helper.absolutePos(beschermd.offset(1, 1, 1)));
        Einde2Bescherming.TEST_AREAS.add(doos);
        try {
            helper.assertTrue(SponsguhEntity.magOpzuigen(level, helper.absolutePos(los), speler),
                    "a single source block: a spill");
            helper.assertTrue(SponsguhEntity.magOpzuigen(level, helper.absolutePos(stromend), speler),
                    "a flowing block: a spill");
            helper.assertTrue(SponsguhEntity.magOpzuigen(level, helper.absolutePos(sausje), speler),
                    "kaassaus too");
            for (BlockPos p : vijver) {
                helper.assertTrue(!SponsguhEntity.magOpzuigen(level, helper.absolutePos(p), speler),
                        "a pond is not a spill: " + p);
            }
            helper.assertTrue(!SponsguhEntity.magOpzuigen(level, helper.absolutePos(beschermd), speler),
                    "never in a protected place");
            // The two positions that are no liquid at all must both be refused.
            helper.assertTrue(!SponsguhEntity.magOpzuigen(level, helper.absolutePos(new BlockPos(7, 2, 7)), speler)
                    && !SponsguhEntity.magOpzuigen(level, helper.absolutePos(new BlockPos(2, 1, 2)), speler),
                    "air and stone are no spill");

            // A buddy spawned straight into the level, one block above the floor layer, to do the
            // actual soaking.
            SponsguhEntity buddy = (SponsguhEntity) helper.spawn(
                    (EntityType<?>) E2SponsguhFeature.SPONSGUH.get(), new BlockPos(7, 3, 3));
            // Eén blok per keer.
            helper.assertTrue(buddy.zuig(speler), "it soaks");
            // After one `zuig`, the kaassaus block must be gone while the flowing water is still
            // there. Only one block is taken per call.
            helper.assertTrue(helper.getBlockState(sausje).isAir()
                    && !helper.getBlockState(stromend).isAir(),
                    "one block, the single source first");
            helper.assertTrue(buddy.animatie().equals("zuig"), "with its soak animation");
            // The second call then removes the flowing block.
            helper.assertTrue(buddy.zuig(speler) && helper.getBlockState(stromend).isAir(),
                    "then the flowing one");
            // Both the pond and the protected puddle must keep their source blocks after the buddy
            // has soaked twice.
            helper.assertTrue(helper.getBlockState(vijver[0]).getFluidState().isSource()
                    && helper.getBlockState(beschermd).getFluidState().isSource(),
                    "the pond and the protected puddle stay");
        } finally {
            Einde2Bescherming.TEST_AREAS.remove(doos);
            weg(helper, speler);
        }
        helper.succeed();
    }

    /**
     * Eén Knabbelburger per dag, en de lach die alleen guhs binnen bereik haalt.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 400)
    public static void einde2SponsguhBurgerEnLach(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer speler = speler(helper, 4, 4);
        SponsguhEntity buddy = Sponsguh.geef(speler);
        helper.assertTrue(buddy != null, "a buddy");

        // The buddy is set still before the distances below are measured, and it stays that way
        // while the test runs.
        buddy.zetStil(true);
        // Eén guh dichtbij en één ver weg.
        GuhEntity dichtbij = (GuhEntity) helper.spawn(
                (EntityType<?>) ModEntities.GUH.get(), new BlockPos(6, 2, 6));
        helper.spawn((EntityType<?>) ModEntities.GUH.get(), new BlockPos(14, 2, 14));
        Vec3 ver = helper.absoluteVec(new Vec3(14.5, 2, 14.5));
        helper.assertTrue(buddy.position().distanceTo(ver) > 8 && buddy.distanceTo(dichtbij) < 8,
                "one guh near, one far");

        int[] lachers = {-1};
        // -1 marks that the laugh has not happened yet. After five ticks it holds the count that
        // `lach` returns, which must be 1: only the near guh.
        helper.runAfterDelay(5, () -> lachers[0] = buddy.lach());

        // De laatste burger was gisteren, dus vandaag komt er een.
        long vandaag = GuhTime.day(level);
        // The last burger day is set to yesterday, so a burger is due today.
        buddy.zetBurgerDag(vandaag - 1);

        int[] klaarOp = {-1};
        // Records the first tick on which the player holds a Knabbelburger. Later ticks leave that
        // tick unchanged.
        helper.onEachTick(() -> {
            int n = speler.getInventory().countItem(E2SponsguhFeature.KNABBELBURGER.get());
            if (n >= 1 && klaarOp[0] < 0) klaarOp[0] = (int) helper.getTick();
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(lachers[0] == 1, "the laugh reached the one guh within reach: " + lachers[0]);
            helper.assertTrue(klaarOp[0] >= 0, "today's burger");
            // Na de eerste burger nog een tijd wachten om te zien dat er geen tweede komt.
            helper.assertTrue(helper.getTick() > klaarOp[0] + 120,
                    "wait and see that there is no second one");

            int n = speler.getInventory().countItem(E2SponsguhFeature.KNABBELBURGER.get());
            helper.assertTrue(n == 1 && buddy.burgerDag() == vandaag && !buddy.bakt(),
                    "one burger a day: " + n);
            weg(helper, speler);
        });
    }

    /**
     * De Krokante Grill: met het recept worden een kaasknabbel en een brood na
     * ongeveer vijf seconden een Knabbelburger.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 300)
    public static void einde2SponsguhGrill(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer speler = speler(helper, 5, 5);
        BlockPos grill = new BlockPos(7, 2, 5);
        helper.setBlock(grill, E2SponsguhFeature.KROKANTE_GRILL.get());
        BlockPos abs = helper.absolutePos(grill);

        // Zonder ingrediënten, en daarna zonder recept, bakt hij niet en kost het niets.
        helper.assertTrue(!SponsguhBlokken.GrillBlock.bak(level.getBlockState(abs), level, abs, speler),
                "empty pockets: nothing to bake");
        // Two of each ingredient, so that after one bake the count of 1 left shows that exactly
        // one of each was used.
        speler.getInventory().add(new ItemStack(ModItems.KAAS_KNABBELS.get(), 2));
        speler.getInventory().add(new ItemStack(Items.BREAD, 2));
        helper.assertTrue(!Einde2Haken.KNABBELBURGER_RECEPT.test(speler),
                "by default nobody knows the recipe");
        helper.assertTrue(!SponsguhBlokken.GrillBlock.bak(level.getBlockState(abs), level, abs, speler),
                "the recipe is secret");
        helper.assertTrue(speler.getInventory().countItem(ModItems.KAAS_KNABBELS.get()) == 2
                && speler.getInventory().countItem(Items.BREAD) == 2
                && !level.getBlockState(abs).getValue(SponsguhBlokken.GrillBlock.BAKT),
                "and it costs nothing");

        // Mét het recept bakt hij wel; de haak wordt daarna meteen teruggezet.
        Predicate<Player> oud = Einde2Haken.KNABBELBURGER_RECEPT;
        UUID wie = speler.getUUID();
        Einde2Haken.KNABBELBURGER_RECEPT = kijker -> kijker.getUUID().equals(wie) || oud.test(kijker);
        boolean begonnen;
        try {
            begonnen = SponsguhBlokken.GrillBlock.bak(level.getBlockState(abs), level, abs, speler);
        } finally {
            Einde2Haken.KNABBELBURGER_RECEPT = oud;
        }
        helper.assertTrue(begonnen && level.getBlockState(abs).getValue(SponsguhBlokken.GrillBlock.BAKT),
                "with the recipe it bakes");
        helper.assertTrue(speler.getInventory().countItem(ModItems.KAAS_KNABBELS.get()) == 1
                && speler.getInventory().countItem(Items.BREAD) == 1,
                "one knabbel and one bread");

        // Eén tegelijk.
        helper.assertTrue(!SponsguhBlokken.GrillBlock.bak(level.getBlockState(abs), level, abs, speler),
                "one at a time");

        // The start tick for the timing check below. 98 ticks is just under the five seconds (100
        // ticks) that baking takes.
        long start = helper.getTick();
        helper.succeedWhen(() -> {
            // Knabbelburger item entities within two blocks of the grill. There must be exactly
            // one, as a single stack of one item.
            List<ItemEntity> burgers = level.getEntitiesOfClass(
                    ItemEntity.class, new AABB(abs).inflate(2),
                    e -> e.getItem().is(E2SponsguhFeature.KNABBELBURGER.get()));
            helper.assertTrue(burgers.size() == 1 && burgers.get(0).getItem().getCount() == 1,
                    "one Knabbelburger pops out");
            helper.assertTrue(!level.getBlockState(abs).getValue(SponsguhBlokken.GrillBlock.BAKT)
                    && helper.getTick() - start >= 98, "after about five seconds");
            // The burger items are discarded so they do not stay on the floor for other tests in
            // the batch.
            burgers.forEach(Entity::discard);
            weg(helper, speler);
        });
    }

    /**
     * Een rit op de rug van een Hasselguh naar een doel, met de cast mee.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 400)
    public static void einde2SponsguhRit(GameTestHelper helper) {
        ServerPlayer speler = speler(helper, 2, 2);
        Vec3 start = speler.position();
        Vec3 doel = helper.absoluteVec(new Vec3(12.5, 2, 12.5));
        boolean[] aangekomen = {false};
        // The listener only reacts to this test's player. `|=` keeps the flag true once it is set.
        Consumer<ServerPlayer> hoor = p -> aangekomen[0] |= p == speler;
        Hasselguh.AANGEKOMEN.add(hoor);

        helper.assertTrue(!Hasselguh.draagt(speler), "not riding yet");
        // `draag` must bring a Hasselguh and put the player on its back straight away.
        helper.assertTrue(Hasselguh.draag(speler, doel), "a Hasselguh comes and takes the player");
        helper.assertTrue(Hasselguh.draagt(speler) && speler.getVehicle() instanceof DavidHasselguhEntity,
                "on his back");
        DavidHasselguhEntity david = (DavidHasselguhEntity) speler.getVehicle();
        // A second `draag` while a ride is going on must be refused.
        helper.assertTrue(!Hasselguh.draag(speler, doel), "one ride at a time");

        SponsguhWezen patguh = maak(helper, Cast.PATGUH, 3, 3);
        helper.assertTrue(david.zetMee(patguh) && patguh.getVehicle() == david,
                "the cast rides along");

        // Eight ticks into the ride, the test tries sneaking and `stopRiding` together. The player
        // must still be on the same Hasselguh afterwards.
        helper.runAfterDelay(8, () -> {
            // Sluipen en afstappen onderweg werkt niet.
            speler.setShiftKeyDown(true);
            speler.stopRiding();
            speler.setShiftKeyDown(false);
            helper.assertTrue(speler.getVehicle() == david && Hasselguh.draagt(speler),
                    "no getting off on the way");
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(!Hasselguh.draagt(speler) && speler.getVehicle() == null,
                    "set down");
            helper.assertTrue(aangekomen[0], "the story heard the landing");
            // The start is at (2.5, 2.5) and the goal at (12.5, 12.5), about 14 blocks apart. The
            // checks need the player within 1 block of the goal and more than 8 from the start.
            helper.assertTrue(speler.position().distanceTo(doel) < 1.0
                    && speler.position().distanceTo(start) > 8, "at the goal: " + speler.position());
            // Patguh rode along with `zetMee` and must have got off within 3 blocks of the goal.
            helper.assertTrue(patguh.getVehicle() == null
                    && patguh.position().distanceTo(doel) < 3.0, "the cast got off there too");
            // The listener is removed only when the test succeeds, just before the cleanup.
            Hasselguh.AANGEKOMEN.remove(hoor);
            weg(helper, speler);
        });
    }

    /**
     * Een gestopte rit zet de speler terug waar hij begon; een Hasselguh die al
     * klaarstond blijft bestaan.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void einde2SponsguhRitStop(GameTestHelper helper) {
        ServerPlayer speler = speler(helper, 2, 2);
        Vec3 start = speler.position();
        // Een Hasselguh in de buurt wordt gebruikt in plaats van een nieuwe.
        DavidHasselguhEntity wachtend = (DavidHasselguhEntity) maak(helper, Cast.DAVID_HASSELGUH, 4, 4);
        helper.assertTrue(Hasselguh.draag(speler, helper.absoluteVec(new Vec3(12.5, 4, 12.5)))
                && speler.getVehicle() == wachtend, "the Hasselguh that waits nearby is the one that carries");

        boolean[] gestopt = {false};
        // After 15 ticks the player must have moved more than half a block before the ride is
        // stopped.
        helper.runAfterDelay(15, () -> {
            helper.assertTrue(speler.position().distanceTo(start) > 0.5, "under way");
            Hasselguh.stop(speler);
            gestopt[0] = true;
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(gestopt[0] && !Hasselguh.draagt(speler) && speler.getVehicle() == null,
                    "stopped");
            // A Hasselguh that was already there must still be alive and no longer `onderweg`
            // after the stop.
            helper.assertTrue(wachtend.isAlive() && !wachtend.onderweg(),
                    "he stays: he was not made for this ride");
            // Within half a block of the start means the stop put the player back where they
            // began.
            helper.assertTrue(speler.position().distanceTo(start) < 0.5,
                    "back where it began: " + speler.position());
            weg(helper, speler);
        });
    }

    /**
     * De Knabbelburgermobiel: alleen de speler voor wie hij gemaakt is rijdt,
     * anderen rijden mee, en hij stopt voor de rand van de weg.
     */
    @GuhTest(template = WEG, batch = BATCH, timeoutTicks = 500)
    public static void einde2SponsguhMobiel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer rijder = speler(helper, 1, 1);
        ServerPlayer ander = speler(helper, 1, 3);

        // Van het begin van de weg recht naar zijn einde.
        double z = (WEG_Z0 + WEG_Z1) / 2.0 + 0.5;
        Vec3 plek = helper.absoluteVec(new Vec3(WEG_X0 + 2.0, WEG_Y + 2, z));
        Vec3 einde = helper.absoluteVec(new Vec3(WEG_X1 + 1.0, WEG_Y + 2, z));
        // `atan2(dz, dx)` in degrees, minus 90, converts the direction into Minecraft yaw, where 0
        // faces +z. Here dz is 0 and dx is 9, so the yaw is -90, which faces +x along the road.
        float yaw = (float) (Mth.atan2(einde.z - plek.z, einde.x - plek.x) * Mth.RAD_TO_DEG) - 90;

        // Made for `rijder`: the checks below expect only that player to drive it.
        KnabbelburgermobielEntity mobiel = Knabbelburgermobiel.zet(level, plek, yaw, rijder);
        helper.assertTrue(mobiel != null && Knabbelburgermobiel.van(rijder) == mobiel
                && rijder.getUUID().equals(mobiel.voor()), "made for the driver");
        helper.assertTrue(mobiel.magRijden(rijder) && !mobiel.magRijden(ander),
                "only for whom it was made");

        // Een ander kan niet in een lege auto stappen; na de bestuurder wel.
        helper.assertTrue(!mobiel.stapIn(ander) && mobiel.getPassengers().isEmpty(),
                "somebody else can't take an empty car");
        helper.assertTrue(mobiel.stapIn(rijder) && mobiel.bestuurder() == rijder,
                "its player takes the wheel");
        helper.assertTrue(mobiel.stapIn(ander) && mobiel.bestuurder() == rijder
                && mobiel.getPassengers().size() == 2, "and then others ride along");

        // Drie plaatsen: een wezen van de cast past er nog bij, een tweede niet.
        SponsguhWezen sponsguh = maak(helper, Cast.SPONSGUH, 3, 3);
        // The driver, `ander` and Sponsguh fill the three seats, so the Patguh spawned inline must
        // be refused.
        helper.assertTrue(mobiel.zetMee(sponsguh) && !mobiel.zetMee(maak(helper, Cast.PATGUH, 4, 3)),
                "three seats: the cast rides too, then it is full");

        // Een auto voor niemand in het bijzonder mag iedereen rijden.
        KnabbelburgermobielEntity tweede = Knabbelburgermobiel.zet(level,
                helper.absoluteVec(new Vec3(3.5, 2, 12.5)), 0, null);
        helper.assertTrue(tweede != null && tweede.magRijden(ander) && tweede.voor() == null,
                "a car for nobody in particular: anybody drives");
        tweede.discard();

        // Gas vol vooruit.
        mobiel.proefInvoer = new float[]{1, 0};
        // The road length the car can cover, here 9 blocks.
        double rand = einde.distanceTo(plek);
        boolean[] reed = {false};
        // Records whether the car was driving on any tick, since by the time `succeedWhen` passes
        // it has stopped.
        helper.onEachTick(() -> reed[0] |= mobiel.rijdt());
        helper.succeedWhen(() -> {
            // Only the horizontal distance counts: `multiply(1, 0, 1)` drops the y coordinate.
            double gereden = mobiel.position().multiply(1, 0, 1)
                    .distanceTo(plek.multiply(1, 0, 1));
            // With `rand` 9, the car must have gone more than 6 blocks. The next check needs fewer
            // than 8.7, so it has to stop in that gap.
            helper.assertTrue(reed[0] && gereden > rand - 3, "it drove along the road: "
                    + gereden + " of " + rand);
            // Met het gas nog open staat hij stil voor de rand, nog op de weg.
            helper.assertTrue(mobiel.snelheid() == 0 && !mobiel.rijdt(), "and stopped");
            helper.assertTrue(gereden < rand - 0.3 && mobiel.onGround()
                    && Math.abs(mobiel.getY() - plek.y) < 1.2,
                    "before the edge, still on the road: " + mobiel.position());
            // Success only counts after tick 150. The car must have stood at the edge for some
            // time while `proefInvoer` still gives full throttle.
            helper.assertTrue(helper.getTick() > 150, "and it stays there with the pedal down");

            // A point 1.5 blocks past the road end, along the direction of travel, must have no
            // ground. That confirms the edge the car stopped for is real.
            helper.assertTrue(!KnabbelburgermobielEntity.heeftGrond(level,
                    einde.add(einde.subtract(plek).normalize().scale(1.5))),
                    "beyond the road there is no ground");

            // Opruimen: auto weg, iedereen eruit.
            Knabbelburgermobiel.ruimOp(rijder);
            helper.assertTrue(mobiel.isRemoved() && Knabbelburgermobiel.van(rijder) == null
                    && rijder.getVehicle() == null, "tidied up: gone, everybody out");

            sponsguh.discard();
            weg(helper, rijder, ander);
        });
    }

    /**
     * De blokken van het verhaal: Karen, de Besteltafel, de spooklantaarn, de deur,
     * het eten, de items van de blokken en het bellenspel.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 400)
    public static void einde2SponsguhBlokken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer speler = speler(helper, 2, 2);

        BlockPos karen = new BlockPos(3, 2, 6);
        BlockPos tafel = new BlockPos(5, 2, 6);
        BlockPos blazer = new BlockPos(10, 2, 10);
        helper.setBlock(karen, E2SponsguhFeature.KAREN.get());
        helper.setBlock(tafel, E2SponsguhFeature.BESTELTAFEL.get());
        helper.setBlock(blazer, E2SponsguhFeature.BELLENBLAAS.get());
        BlockPos absKaren = helper.absolutePos(karen);
        BlockPos absTafel = helper.absolutePos(tafel);
        BlockPos absBlazer = helper.absolutePos(blazer);

        // Karens gezicht, begrensd tot haar vier gezichten.
        helper.assertTrue(Karen.gezicht(level, absKaren) == 0, "Karen starts neutral");
        Karen.zetGezicht(level, absKaren, 2);
        helper.assertTrue(Karen.gezicht(level, absKaren) == 2, "her face changes");
        Karen.zetGezicht(level, absKaren, 99);
        helper.assertTrue(Karen.gezicht(level, absKaren) == 3, "clamped to her four faces");
        // Op een plek zonder Karen geeft gezicht -1 en verandert er niets.
        Karen.zetGezicht(level, absTafel, 1);
        helper.assertTrue(Karen.gezicht(level, absTafel) == -1
                && level.getBlockState(absTafel).is(E2SponsguhFeature.BESTELTAFEL.get()),
                "no Karen there: nothing happens");

        // De bel meldt wie aan welke tafel belde.
        BlockPos[] gebeld = {null};
        // Records the table only when this test's player rang. A ring from another player clears
        // the record to null.
        BiConsumer<ServerPlayer, BlockPos> hoor = (a, p) -> gebeld[0] = a == speler ? p : null;
        Besteltafel.BIJ_BEL.add(hoor);
        try {
            // The listener comes off in the `finally` even if `bel` throws, because `BIJ_BEL` is
            // shared.
            Besteltafel.bel(level, absTafel, speler);
        } finally {
            Besteltafel.BIJ_BEL.remove(hoor);
        }
        helper.assertTrue(absTafel.equals(gebeld[0]), "the bell tells who rang which table");

        helper.assertTrue(E2SponsguhFeature.SPOOKLANTAARN.get()
                .defaultBlockState().getLightEmission() == 12, "the ghost lantern: light 12");
        helper.assertTrue(E2SponsguhFeature.VRUCHTHUIS_DEUR.get() instanceof DoorBlock,
                "a real door");

        // Nutrition read from the FOOD data component of a fresh stack: 7 for the burger and 3 for
        // the jam. A missing component fails on null.
        FoodProperties burger = new ItemStack(E2SponsguhFeature.KNABBELBURGER.get()).get(DataComponents.FOOD);
        FoodProperties jam = new ItemStack(E2SponsguhFeature.KWALLENJAM.get()).get(DataComponents.FOOD);
        helper.assertTrue(burger != null && burger.nutrition() == 7 && jam != null && jam.nutrition() == 3,
                "Knabbelburger 7, kwallenjam 3");

        // Ieder blok heeft zijn item.
        for (DeferredBlock<? extends Block> blok : E2SponsguhFeature.BLOKKEN) {
            helper.assertTrue(blok.get().asItem() != Items.AIR,
                    blok.getId() + " has its item");
        }
        // Een guh zoekt het bellenspel op en speelt erbij.
        GuhEntity guh = (GuhEntity) helper.spawn(
                (EntityType<?>) ModEntities.GUH.get(), new BlockPos(5, 2, 10));
        KlusTaak[] spel = {null};
        // Each tick, the guh searches within radius 12 of its own position until it finds a bubble
        // game. From then on it ticks that task. The guh starts at (5,2,10), five blocks from the
        // blower.
        helper.onEachTick(() -> {
            if (spel[0] == null) {
                spel[0] = BellenSpel.SOORT.zoek(level, guh, guh.blockPosition(), 12);
            } else {
                spel[0].tick();
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(spel[0] instanceof BellenSpel b && b.blazer().equals(absBlazer),
                    "the guh found the bubble blower");
            // "Playing" also requires the guh to be within Manhattan distance 5 of the blower.
            helper.assertTrue(((BellenSpel) spel[0]).speelt()
                    && guh.blockPosition().distManhattan(absBlazer) <= 5, "and plays at it");
            // Het huisje-overzicht telt de blazer mee.
            helper.assertTrue(BellenSpel.SOORT.tel(level, absBlazer, 12, p -> true).get(0).aantal()
                    == 1, "the huisje overview counts it");
            weg(helper, speler);
        });
    }

    /**
     * De zeven kledingstukken van het verhaal: hun bron, hun item en hun slot.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void einde2SponsguhKleding(GameTestHelper helper) {
        // The seven pieces counted here are the ones checked one by one in the loop below.
        helper.assertTrue(E2SponsguhFeature.KLEDING.size() == 7, "seven pieces");
        for (GuhClothes stuk : E2SponsguhFeature.KLEDING) {
            String bron = KledingBronnen.bron(stuk);
            // A piece's source must be exactly "einde2_sponsguh" or start with "einde2_sp_".
            helper.assertTrue("einde2_sponsguh".equals(bron)
                    || (bron != null && bron.startsWith("einde2_sp_")),
                    stuk + " comes from the Sponsguh story: " + bron);
            helper.assertTrue(ModItems.CLOTHES.get(stuk) != null && stuk.id().startsWith("sponsguh_"),
                    stuk + " has its item");
        }
        // Every piece whose source is "einde2_sponsguh" must be in `KLEDING`. Pieces with an
        // "einde2_sp_" source are not part of this check.
        helper.assertTrue(E2SponsguhFeature.KLEDING.containsAll(KledingBronnen.van("einde2_sponsguh")),
                "and nothing else does");
        // Four of the pieces are checked against their fixed slots.
        helper.assertTrue(GuhClothes.SPONSGUH_VIERKANTE_BROEK.slot == GuhClothes.Slot.BODY
                && GuhClothes.SPONSGUH_ANTENNES.slot == GuhClothes.Slot.OREN
                && GuhClothes.SPONSGUH_HELDENCAPE.slot == GuhClothes.Slot.BACK
                && GuhClothes.SPONSGUH_LUCHTHELM.slot == GuhClothes.Slot.HEAD, "their slots");
        helper.succeed();
    }
}
