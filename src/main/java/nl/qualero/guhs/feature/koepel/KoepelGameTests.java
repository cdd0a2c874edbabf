/*
 * Gametests that build each KOEPEL machine in the vadskracht test room and check its behaviour
 * through its block entity. Each test places blocks at positions relative to the template and
 * converts them with absolutePos to fetch the block entity. It then either asserts at once and
 * calls succeed, or builds a sequence that waits for a tick-driven result within the annotation's
 * timeoutTicks. Machines that take power get a TESTBRON with a chosen KRACHT beside them, and
 * GuhMockPlayer supplies the player who clicks or feeds.
 */
package nl.qualero.guhs.feature.koepel;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.feature.weer.WeerFeature;
import nl.qualero.guhs.feature.weer.WeerVadserBlockEntity;
import nl.qualero.guhs.feature.weer.WeerZones;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Gametests voor de machines van de KOEPEL, in het testkamertje van de vadskracht.
 */
public class KoepelGameTests {

    private static final String BATCH = "koepel";
    private static final String KAMER = "vadskracht_test_kamer";

    /**
     * Places a TESTBRON at a template-relative spot with its KRACHT property set to the given
     * strength; helper.setBlock takes relative coordinates.
     */
    private static void bron(GameTestHelper helper, BlockPos plek, int kracht) {
        helper.setBlock(plek, VadskrachtFeature.TESTBRON.get().defaultBlockState()
                .setValue(TestbronBlock.KRACHT, kracht));
    }

    // ---- de mega-oven ----

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 400)
    public static void megaOvenBaktInBulk(GameTestHelper helper) {
        // The oven goes at (4,2,2), with a strength-3 source one block lower in z at (4,2,1),
        // directly beside it.
        BlockPos oven = new BlockPos(4, 2, 2);
        bron(helper, new BlockPos(4, 2, 1), 3);
        helper.setBlock(oven, KoepelFeature.blok(KoepelBlock.Soort.MEGA_OVEN));
        // The block entity is looked up by absolute position, and the assert right below turns a
        // missing entity into a named failure before any call on be.
        MegaOvenBlockEntity be = (MegaOvenBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(oven));
        helper.assertTrue(be != null, "the Mega-oven has its block entity");
        // programma 0: 12 graan -> 6 ROZE BROODJES
        be.zetProgramma(0);
        // Exactly one batch for program 0: 12 roze_graan in input slot 0. After one bake, inputs
        // 0..IN hold no graan and outputs IN..ALLES hold 6 broodjes. heeftAlles then fails, so no
        // second bake can push the count past 6.
        be.vakken().set(0, ItemResource.of(new ItemStack(KoepelVakken.guhs("roze_graan"))), 12);
        // The wait retries the broodjes count each tick until it reads 6 or the 400-tick timeout
        // runs out; one bake of BAK_TICKS, 200, fits inside that.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        KoepelVakken.tel(be.vakken(), KoepelVakken.guhs("roze_broodje"),
                                MegaOvenBlockEntity.IN, MegaOvenBlockEntity.ALLES) == 6,
                        "6 roze broodjes baked"))
                .thenExecute(() -> helper.assertTrue(
                        KoepelVakken.tel(be.vakken(), KoepelVakken.guhs("roze_graan"), 0,
                                MegaOvenBlockEntity.IN) == 0, "the 12 graan are used up"))
                .thenSucceed();
    }

    // ---- het weerstation ----

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void weerstationVergrootDeZone(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Source, Weer vadser and station stand in a row along x at z 1: source at x 1, vadser at
        // x 2, station at x 3.
        BlockPos bron = new BlockPos(1, 2, 1);
        BlockPos vadser = new BlockPos(2, 2, 1);
        BlockPos station = new BlockPos(3, 2, 1);
        bron(helper, bron, 5);
        helper.setBlock(vadser, WeerFeature.WEER_VADSER.get());
        helper.setBlock(station, KoepelFeature.blok(KoepelBlock.Soort.WEERSTATION));

        WeerVadserBlockEntity v = (WeerVadserBlockEntity) level
                .getBlockEntity(helper.absolutePos(vadser));
        WeerstationBlockEntity s = (WeerstationBlockEntity) level
                .getBlockEntity(helper.absolutePos(station));
        // The vadser is switched to HARTJES before the sequence starts, so its zone is what the
        // waits observe.
        v.zet(Weertje.HARTJES);
        // Zone lookups take world coordinates, so the vadser's absolute position is kept, and
        // offset(100, 0, 0) probes 100 blocks further along x.
        BlockPos abs = helper.absolutePos(vadser);
        // Order matters: first the zone must exist at the vadser, then a spot 100 blocks away must
        // still be NORMAAL. Only after 3 kaas_knabbels go into station slot 0 may that spot turn
        // HARTJES, with a zone whose radius is WEERSTATION_STRAAL (150, wider than the 100
        // probed). The last step sets the vadser back to NORMAAL before succeeding.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        WeerZones.weerOp(level, abs) == Weertje.HARTJES, "the Weer vadser runs"))
                // zonder station: 100 blokken verder regent het geen hartjes
                .thenExecute(() -> helper.assertTrue(
                        WeerZones.weerOp(level, abs.offset(100, 0, 0)) == Weertje.NORMAAL,
                        "without a station: not 100 away"))
                // voer het station knabbels, en de zone wordt groter
                .thenExecute(() -> s.vakken().set(0,
                        ItemResource.of(new ItemStack(KoepelVakken.guhs("kaas_knabbels"))), 3))
                .thenWaitUntil(() -> helper.assertTrue(
                        WeerZones.weerOp(level, abs.offset(100, 0, 0)) == Weertje.HARTJES,
                        "with a fed weerstation: 100 blocks away is still the zone"))
                .thenExecute(() -> helper.assertTrue(
                        WeerZones.zones(level).stream().anyMatch(
                                z -> z.straal() == KoepelGetallen.WEERSTATION_STRAAL),
                        "the zone has the station's radius"))
                .thenExecute(() -> v.zet(Weertje.NORMAAL))
                .thenSucceed();
    }

    // ---- de sterrenkoepel ----

    @GuhTest(template = KAMER, batch = BATCH)
    public static void sterrenkoepelLichtOp(GameTestHelper helper) {
        // No timeout or sequence here: every step is a direct call on the block entity, checked at
        // once.
        BlockPos plek = new BlockPos(4, 2, 2);
        helper.setBlock(plek, KoepelFeature.blok(KoepelBlock.Soort.STERRENKOEPEL));
        SterrenkoepelBlockEntity k = (SterrenkoepelBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(plek));
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // kostVoor(1) is 576 knabbels, so a fresh dome is at level 0 and needs 576 for its first
        // sterrenbeeld.
        helper.assertTrue(k.niveau() == 0 && k.nogNodig() == KoepelGetallen.kostVoor(1),
                "starts dark");
        // EEN knabbel te weinig doet niets...
        helper.assertTrue(k.voer(p, KoepelGetallen.kostVoor(1) - 1) == 0 && k.niveau() == 0,
                "one knabbel short: still dark");
        // ...en de laatste maakt het verschil: het eerste sterrenbeeld licht op
        helper.assertTrue(k.voer(p, 1) == 1 && k.niveau() == 1, "the first sterrenbeeld lights up");
        // een GIGANTISCHE voer vult de hele hemel
        k.voer(p, 1_000_000);
        // Feeding 1,000,000 goes far past the 12 × 576 = 6912 needed for all STERRENBEELDEN, and
        // the level must stop at 12 with nogNodig 0. The scoreboard then holds one entry, because
        // the same player fed 575 + 1 earlier, with a value of at least 576.
        helper.assertTrue(k.niveau() == KoepelGetallen.STERRENBEELDEN && k.nogNodig() == 0,
                "a whole sky, no more");
        // en de voerder staat op het scorebord
        helper.assertTrue(k.scorebord().size() == 1
                        && k.scorebord().get(0).getValue() >= KoepelGetallen.kostVoor(1),
                "the giver is on the scoreboard");
        // een compleet heldere lucht slikt geen nieuwe voer meer
        ItemStack blok = new ItemStack(KoepelVakken.guhs("block_of_kaasknabbels"), 2);
        // klik must return true while the held stack of two knabbel blocks keeps both items.
        helper.assertTrue(k.klik(p, blok) && blok.getCount() == 2,
                "a full sky takes nothing more");
        helper.succeed();
    }

    // ---- de draaimolen ----

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void draaimolenMaaktGuhsBlij(GameTestHelper helper) {
        // The molen goes at (4,2,2), with a strength-2 source beside it at (4,2,1).
        BlockPos molen = new BlockPos(4, 2, 2);
        bron(helper, new BlockPos(4, 2, 1), 2);
        helper.setBlock(molen, KoepelFeature.blok(KoepelBlock.Soort.DRAAIMOLEN));
        DraaimolenBlockEntity be = (DraaimolenBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(molen));
        ServerPlayer baas = GuhMockPlayer.of(helper);
        // create only builds the entity; it enters the world at addFreshEntity below, after it has
        // been placed and tamed.
        GuhEntity guh = ModEntities.GUH.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
        BlockPos g = helper.absolutePos(new BlockPos(1, 2, 4));
        // The +0.5 offsets centre the guh on block (1,2,4) of the room, a few blocks from the
        // molen.
        guh.snapTo(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
        // Taming to baas ties the guh to the same player who buys the ride.
        guh.tame(baas);
        helper.getLevel().addFreshEntity(guh);
        // The guh must start unhappy, or the later wait would pass without the ride doing
        // anything.
        helper.assertFalse(Band.isBlij(guh), "not happy before the ride");
        // een knabbel koopt een rit
        ItemStack knabbel = new ItemStack(KoepelVakken.guhs("kaas_knabbels"), 2);
        // With a stack of 2 knabbels, klik must accept it, leave exactly 1 in hand and start a
        // ride (rit > 0).
        helper.assertTrue(be.klik(baas, knabbel) && knabbel.getCount() == 1 && be.rit() > 0,
                "a knabbel is a ticket");
        // Waits up to the 200-tick timeout for the guh to turn blij, then discards it so it does
        // not outlive the test.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(Band.isBlij(guh),
                        "the tame guh rode along and is happy"))
                .thenExecute(guh::discard)
                .thenSucceed();
    }

    // ---- de wolkenvanger ----

    @GuhTest(template = KAMER, batch = BATCH)
    public static void wolkenvangerHoogIsSneller(GameTestHelper helper) {
        // vangTicks clamps its input: y 0 is at or below 64, giving 600 ticks, and y 300 is at or
        // above 192, giving 120.
        helper.assertTrue(KoepelGetallen.vangTicks(0)
                        == KoepelGetallen.VANGER_TRAAG
                        && KoepelGetallen.vangTicks(300)
                        == KoepelGetallen.VANGER_SNEL,
                "slow at sea level, fast from y 192");
        // Traced: y 100 gives f = 36/128 = 0.28125 and 600 - 480 × 0.28125 = 465. y 150 gives f =
        // 86/128 and 600 - 322.5 = 277.5, rounded to 278. So 465 > 278.
        helper.assertTrue(KoepelGetallen.vangTicks(100) > KoepelGetallen.vangTicks(150),
                "higher is faster");
        // Either item passes, so the check holds whichever of the two vangst returns.
        helper.assertTrue(WolkenvangerBlockEntity.vangst() == KoepelVakken.guhs("pluis")
                        || WolkenvangerBlockEntity.vangst() == Items.WHITE_WOOL,
                "it catches pluis");
        BlockPos plek = new BlockPos(4, 2, 2);
        // This only checks that placing the dish creates a WolkenvangerBlockEntity; nothing waits
        // for it to tick.
        helper.setBlock(plek, KoepelFeature.blok(KoepelBlock.Soort.WOLKENVANGER));
        helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(plek))
                instanceof WolkenvangerBlockEntity, "the dish stands");
        helper.succeed();
    }
}
