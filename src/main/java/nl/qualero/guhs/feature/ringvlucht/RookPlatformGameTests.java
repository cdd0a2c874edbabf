/*
 * Game tests for the player's own smoke platform. Each test builds a fresh survival mock player
 * with speler, marks story lines as finished with klaarTot, and then checks the gift, the
 * destinations on the flight screen and the flight through RookPlatform, RookPlatformBlok and
 * Vlucht. Vlucht.testLevel, Vlucht.TEST_DOEL and RookPlatform.TEST_DOEL are static hooks that the
 * tests fill. weg clears them again, and the first three tests call it on both the passing and the
 * failing path. The flight test runs in its own batch with a 400-tick timeout and posts player
 * tick events every tick until its landing checks pass.
 */
package nl.qualero.guhs.feature.ringvlucht;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.guhrio.GuhrioKasteel;
import nl.qualero.guhs.feature.guhrio.GuhrioSpel;
import nl.qualero.guhs.feature.ring.Ring;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/** Een eigen platform en de bestemmingen die bij hem horen. */
public final class RookPlatformGameTests {
    /**
     * VELD names the structure template used by three of the tests. BATCH groups all four, and the
     * flight test adds "_vlucht" to it so it gets its own batch.
     */
    private static final String VELD = "ringvlucht_test_veld";
    private static final String BATCH = "rookplatform";

    /**
     * Clears the ring, the gift flag and any remembered platform first, so each test starts from a
     * player who has no platform and has had no gift. The player is placed at the bottom centre of
     * the given local block and marked on the ground.
     */
    private static ServerPlayer speler(GameTestHelper helper, BlockPos lokaal) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Ring.wis(p);
        GuhQuests.saved(p).remove("guhs_ringvlucht_platform_gegeven");
        RookPlatform.vergeet(p);
        Vec3 daar = Vec3.atBottomCenterOf(helper.absolutePos(lokaal));
        p.snapTo(daar.x, daar.y, daar.z);
        p.setOnGround(true);
        return p;
    }

    private static void klaarTot(ServerPlayer p, int n) {
        Ring.lijn(1).begin(p);
        for (int i = 1; i <= n; i++) {
            Verhaallijn l = Ring.lijn(i);
            l.zet(p, l.stappen());
        }
    }

    /**
     * Each player is cleared, has their flight forgotten by UUID and is removed from the level at
     * once. The static hooks are reset once after the loop, so they are reset even when no player
     * is passed.
     */
    private static void weg(GameTestHelper helper, ServerPlayer... ps) {
        for (ServerPlayer p : ps) {
            Ring.wis(p);
            Vlucht.vergeet(p.getUUID());
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
        Vlucht.testLevel = null;
        Vlucht.TEST_DOEL.clear();
        RookPlatform.TEST_DOEL.clear();
    }

    /**
     * Counts platform items across the whole inventory, so a second gift shows up as 2.
     */
    private static int platforms(ServerPlayer p) {
        return p.getInventory().countItem(RingVluchtFeature.PLATFORM_ITEM.get());
    }

    /**
     * A missing "Haltes" list gives an empty result. Each entry is cast to CompoundTag.
     */
    private static List<CompoundTag> rijen(CompoundTag data) {
        List<CompoundTag> uit = new ArrayList<>();
        for (Tag t : data.getListOrEmpty("Haltes")) uit.add((CompoundTag) t);
        return uit;
    }

    /**
     * Returns the first row whose "Id" matches, or null if none does. A row without an "Id" is
     * compared as the empty string.
     */
    private static CompoundTag rij(CompoundTag data, String id) {
        for (CompoundTag c : rijen(data)) if (c.getStringOr("Id", "").equals(id)) return c;
        return null;
    }

    /** Het platform komt aan het einde van het verhaal, één keer — ook bij de eerste aanmelding na een update. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void rookplatformGeschenkEenKeer(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(1, 2, 1));
        try {
            // After five lines the story is not done, so no item has been given and mag is false.
            klaarTot(p, 5);
            helper.assertTrue(platforms(p) == 0 && !RookPlatform.mag(p), "not before the end of the story");
            klaarTot(p, 6);
            helper.assertTrue(Ring.klaar(p) && platforms(p) == 1 && RookPlatform.mag(p), "the end of the story: the platform");
            // With the flag already set, geschenk returns false and the count stays at 1.
            helper.assertTrue(!RookPlatform.geschenk(p, true) && platforms(p) == 1, "only once (also at the next login)");
            // de eerste aanmelding na een update: de vlag ontbreekt nog
            GuhQuests.saved(p).remove("guhs_ringvlucht_platform_gegeven");
            // Without the flag, geschenk gives a second item (count 2) and stores the flag as
            // true.
            helper.assertTrue(RookPlatform.geschenk(p, true) && platforms(p) == 2 && GuhQuests.saved(p).getBooleanOr("guhs_ringvlucht_platform_gegeven", false),
                    "the first login after the update: given, flag set");
            weg(helper, p);
        } catch (RuntimeException e) {
            // Cleans up before rethrowing, so the static hooks are reset and the failure still
            // reaches the framework.
            weg(helper, p);
            throw e;
        }
        helper.succeed();
    }

    /** Waar je heen kunt: het eigen platform, met zijn wereld;
     *  en het Guhrio-kasteel zodra het eerste level uit is. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void rookplatformBestemmingen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, new BlockPos(5, 2, 5));
        try {
            klaarTot(p, 6);
            // Points Vlucht at this test's level for the menu and destination lookups below.
            Vlucht.testLevel = level;
            // The third argument false asks for the ordinary screen, not the platform's own
            // screen, which is checked further down with true.
            CompoundTag zonder = Vlucht.menu(p, null, false);
            helper.assertTrue(rij(zonder, "#platform") == null, "no platform yet: no row");
            CompoundTag guhrio = rij(zonder, "#guhrio");
            helper.assertTrue(guhrio != null && guhrio.getBooleanOr("Grijs", false)
                    && guhrio.getStringOr("Waarom", "").equals("gui.guhs.ringvlucht.guhrio_eerst"),
                    "the castle: shown, greyed, 'Speel eerst wereld 1-1 uit!'");
            // A refused request must not leave a flight running, which is why onderweg is checked
            // as well as the return value.
            helper.assertTrue(!RookPlatform.vlieg(p, "#guhrio", null, false) && !Vlucht.onderweg(p),
                    "not before world 1-1 (also when a client asks)");
            // één platform per speler: het tweede neemt de bestemming over
            BlockPos een = helper.absolutePos(new BlockPos(10, 1, 10));
            BlockPos twee = helper.absolutePos(new BlockPos(14, 1, 6));
            level.setBlockAndUpdate(een, RingVluchtFeature.PLATFORM.get().defaultBlockState());
            RookPlatformBlok.neem(p, level, een);
            helper.assertTrue(RookPlatform.isVan(p, level, een), "put down: it is theirs");
            level.setBlockAndUpdate(twee, RingVluchtFeature.PLATFORM.get().defaultBlockState());
            // Taking a second block moves ownership: afterwards the first block no longer counts
            // as the player's.
            RookPlatformBlok.neem(p, level, twee);
            helper.assertTrue(RookPlatform.isVan(p, level, twee) && !RookPlatform.isVan(p, level, een),
                    "one per player: the destination moved");
            CompoundTag met = Vlucht.menu(p, null, false);
            CompoundTag rij = rij(met, "#platform");
            helper.assertTrue(rij != null && !rij.getBooleanOr("Grijs", false)
                    && rij.getStringOr("Wereld", "").equals("gui.guhs.ringvlucht.wereld.overworld"), "the own platform on the screen, with its world");
            helper.assertTrue(rij(Vlucht.menu(p, null, true), "#platform") == null, "not on the platform's own screen");
            // de landing ligt bovenop het platform
            Vlucht.Doelplek d = RookPlatform.doelplek(p, "#platform");
            helper.assertTrue(d != null && d.level() == level, "a destination in its level");
            // The filter accepts every candidate, so the result depends only on the destination's
            // entrances, distance and box. The test expects the block right above the second
            // platform.
            BlockPos landing = Landing.zoek(level, d.ingangen(), d.afstand(), d.doos(), c -> true);
            helper.assertTrue(twee.above().equals(landing), "on top of the platform: " + landing);
            // het kasteel wordt een bestemming zodra wereld 1-1 gehaald is
            CompoundTag gehaald = new CompoundTag();
            // Marks the first entry of GuhrioKasteel.LEVELS as completed in the player's saved
            // Guhrio data under "Gehaald", which is enough for guhrioOpen.
            gehaald.putBoolean(GuhrioKasteel.LEVELS.get(0), true);
            GuhrioSpel.spaar(p).put("Gehaald", gehaald);
            helper.assertTrue(RookPlatform.guhrioOpen(p) && !rij(Vlucht.menu(p, null, false), "#guhrio").getBooleanOr("Grijs", false),
                    "world 1-1 done: the castle is a destination");
            // alleen grijze rijen: niets te kiezen
            CompoundTag grijs = new CompoundTag();
            ListTag l = new ListTag();
            CompoundTag g = new CompoundTag();
            g.putBoolean("Grijs", true);
            l.add(g);
            grijs.put("Haltes", l);
            helper.assertTrue(!RookPlatform.heeftKeuze(grijs) && RookPlatform.heeftKeuze(met), "only greyed rows: nothing to pick");
            // het blok weg: de bestemming is vergeten
            level.removeBlock(twee, false);
            helper.assertTrue(RookPlatform.doelplek(p, "#platform") == null && RookPlatform.van(p) == null, "its block gone: forgotten");
            weg(helper, p);
        } catch (RuntimeException e) {
            weg(helper, p);
            throw e;
        }
        helper.succeed();
    }

    /** Voordat het verhaal klaar is telt een neergezet platform niet. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void rookplatformTeVroeg(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, new BlockPos(5, 2, 5));
        try {
            // Only two lines are finished, so the story is not done and neem must not register the
            // block.
            klaarTot(p, 2);
            BlockPos pos = helper.absolutePos(new BlockPos(10, 1, 10));
            level.setBlockAndUpdate(pos, RingVluchtFeature.PLATFORM.get().defaultBlockState());
            RookPlatformBlok.neem(p, level, pos);
            helper.assertTrue(RookPlatform.van(p) == null, "the story isn't done: not theirs");
            // No flight may start from an unregistered platform.
            helper.assertTrue(!RookPlatform.kiesVanafPlatform(p, "gouw"), "and no flight from it");
            weg(helper, p);
        } catch (RuntimeException e) {
            weg(helper, p);
            throw e;
        }
        helper.succeed();
    }

    /** De vlucht naar het eigen platform, en van daar verder naar een halte. */
    @GuhTest(template = VELD, batch = BATCH + "_vlucht", timeoutTicks = 400)
    public static void rookplatformVliegtErheen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, new BlockPos(10, 2, 10));
        klaarTot(p, 6);
        Vlucht.testLevel = level;
        BlockPos platform = helper.absolutePos(new BlockPos(16, 1, 4));
        level.setBlockAndUpdate(platform, RingVluchtFeature.PLATFORM.get().defaultBlockState());
        RookPlatformBlok.neem(p, level, platform);
        // The flight needs a smoke-guh entity near the player. It is spawned two blocks from the
        // player with the stops of "guhvendel".
        VluchtRookguhEntity r = VluchtRookguhEntity.maak(level, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(12, 2, 10))),
                Haltes.van("guhvendel"), 0F);
        level.addFreshEntity(r);
        helper.assertTrue(Vlucht.kies(p, r, "#platform"), "the flight to the platform starts");
        // Posts a post-tick event for the mock player every game tick, so the tick listeners
        // advance the flight and the cutscene.
        helper.onEachTick(() -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p)));
        // The framework runs this check every tick until no assertion throws, or until the
        // 400-tick timeout fails the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(!Vlucht.onderweg(p) && !Cutscenes.bezig(p), "the scene is over");
            // bovenop het eigen blok
            helper.assertTrue(p.blockPosition().equals(platform.above()), "on top of the platform: " + p.blockPosition());
            // het eigen platform kies je niet terug van zichzelf
            Vlucht.TEST_DOEL.put("knabbelmoria", new Vlucht.Doelplek(level,
                    List.of(new Landing.Ingang(helper.absolutePos(new BlockPos(3, 2, 3)), 0, 1)), null, 0));
            helper.assertTrue(!RookPlatform.kiesVanafPlatform(p, "#platform"), "not to the platform you stand at");
            // vanaf het platform naar een halte van het verhaal
            helper.assertTrue(RookPlatform.kiesVanafPlatform(p, "knabbelmoria") && Vlucht.onderweg(p),
                    "from the platform to a stop of the story");
            // Cleanup runs inside the success check, so it happens only once all checks above have
            // passed.
            r.discard();
            weg(helper, p);
        });
    }
}
