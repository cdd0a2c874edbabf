/*
 * Places a habitat board on an empty test floor and checks what follows in the live game. The
 * tests cover the family it spawns, an escaped animal being brought back, buying a board with a
 * photo, coins and a cooldown, and breaking the board without leaving animals behind. The two bord
 * helpers set the board block, fetch its block entity and set it up for a species with radius 8.
 * The familie helpers then find that board's animals by position. Tests that depend on spawning
 * schedule their checks with runAfterDelay after placing the board.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Het verblijf bewezen in het echt: een bord plaatsen, en kijken wat er dan
 * gebeurt.
 */
public class VerblijfGameTests {

    /**
     * Shared batch name, so every test here runs in the same GameTest batch.
     */
    private static final String BATCH = "safari_verblijf";
    /** De lege testvloer. */
    private static final String VLOER = "px_test_16";
    /**
     * Board position relative to the test structure; the helpers convert it with absolutePos
     * before touching the level, because block entities and animals live at absolute coordinates.
     */
    private static final BlockPos BORD = new BlockPos(8, 1, 8);

    private static VerblijfsbordBlockEntity bord(GameTestHelper helper, String soort) {
        return bord(helper, BORD, soort);
    }

    private static VerblijfsbordBlockEntity bord(GameTestHelper helper, BlockPos plek, String soort) {
        helper.setBlock(plek, VerblijfFeature.BORD.get().defaultBlockState());
        // The block entity is looked up at the absolute position; the assertTrue below fails the
        // test if none was created.
        VerblijfsbordBlockEntity be = (VerblijfsbordBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(plek));
        helper.assertTrue(be != null, "the board has its block entity");
        be.plaats(helper.getLevel(), null, soort);
        // Every board made through this helper starts with radius 8, so the tests share the same
        // starting area.
        be.zetStraal(helper.getLevel(), 8);
        return be;
    }

    private static List<ThuisDier> familie(GameTestHelper helper) {
        return familie(helper, BORD);
    }

    private static List<ThuisDier> familie(GameTestHelper helper, BlockPos plek) {
        BlockPos m = helper.absolutePos(plek);
        // Searches 40 blocks around the absolute board position and keeps only animals that are
        // not removed and whose bord() equals this exact position, so animals of another board
        // nearby are not counted.
        return helper.getLevel().getEntitiesOfClass(ThuisDier.class, new AABB(m).inflate(40.0),
                d -> !d.isRemoved() && d.bord().equals(m));
    }

    /** Een bord plaatsen maakt een familie van vier, allemaal van dit bord. */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 40)
    public static void familieVanVier(GameTestHelper helper) {
        VerblijfsbordBlockEntity be = bord(helper, "leeuw");
        // Five ticks lets the board spawn its family before the counts are checked, well inside
        // the 40-tick timeout.
        helper.runAfterDelay(5L, () -> {
            List<ThuisDier> f = familie(helper);
            helper.assertTrue(f.size() == 4, "4 animals (" + f.size() + ")");
            helper.assertTrue(f.stream().filter(d -> d.variant().equals("man")).count() == 1, "1 male");
            helper.assertTrue(f.stream().filter(d -> d.variant().equals("vrouw")).count() == 1, "1 female");
            helper.assertTrue(f.stream().filter(d -> d.variant().equals("baby")).count() == 2, "2 little ones");
            // Each animal must carry the board's id, and the board must also recognise its UUID as
            // family.
            helper.assertTrue(f.stream().allMatch(d -> be.bordId().equals(d.bordId()) && be.familie(d.getUUID())),
                    "all of this board");
            helper.succeed();
        });
    }

    /**
     * Tovert de zebra uit zijn weiland, hoe hard we ook duwen — hij komt terug.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void ontsnaptNooit(GameTestHelper helper) {
        BlockPos plek = new BlockPos(1, 1, 8);
        VerblijfsbordBlockEntity be = bord(helper, plek, "zebra");
        // Een kleine rechthoek in plaats van een cirkel.
        be.zetVorm(helper.getLevel(), true);
        be.zetBreedte(helper.getLevel(), 4);
        be.zetDiepte(helper.getLevel(), 4);
        helper.runAfterDelay(5L, () -> {
            // Takes the first family member, relying on the family already existing after five
            // ticks.
            ThuisDier d = familie(helper, plek).get(0);
            // Helemaal naar de overkant, en er dan vandoor gaan.
            BlockPos ver = helper.absolutePos(plek.offset(13, 4, 0));
            d.teleportTo(ver.getX() + 0.5, ver.getY(), ver.getZ() + 0.5);
            d.setDeltaMovement(new Vec3(0.8, 0.6, 0.0));
            // succeedWhen retries the check each tick until the 100-tick timeout; it passes once
            // the zebra is within 6 blocks of the board's bottom centre on both x and z.
            helper.succeedWhen(() -> {
                Vec3 m = Vec3.atBottomCenterOf(helper.absolutePos(plek));
                helper.assertTrue(!d.isRemoved() && Math.abs(d.getX() - m.x) <= 6
                        && Math.abs(d.getZ() - m.z) <= 6, "the zebra is back inside its rectangle");
            });
        });
    }

    /**
     * Eerst een foto van het beest, dan munten; na het kopen kan het bord
     * zeven dagen niet opnieuw gekocht worden.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 20)
    public static void kopenEnCooldown(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        MinecraftServer server = helper.getLevel().getServer();
        // wis is called here and again at the end, so the reasons below start from the same player
        // state on every run.
        SafariSpeler.wis(server, p.getUUID());

        helper.assertTrue(VerblijfWinkel.kanKopen(p, "leeuw") == VerblijfWinkel.Reden.GEEN_FOTO, "first the photo");
        SafariSpeler.registreerFoto(server, p.getUUID(), "leeuw", 2, new CompoundTag());
        // With a photo registered but no coins set, the reason changes from GEEN_FOTO to MUNTEN.
        helper.assertTrue(VerblijfWinkel.kanKopen(p, "leeuw") == VerblijfWinkel.Reden.MUNTEN, "then the coins");
        SafariMunten.zet(server, p.getUUID(), 500);

        int prijs = VerblijfWinkel.prijs("leeuw");
        helper.assertTrue(prijs == 175, "a lion is middel: 175 (" + prijs + ")");
        helper.assertTrue(VerblijfWinkel.koop(p, "leeuw"), "bought");
        // 500 coins minus the price of 175 must leave exactly 325.
        helper.assertTrue(SafariMunten.saldo(server, p.getUUID()) == 500 - prijs, "paid");
        helper.assertTrue(p.getInventory().contains(s -> s.is(VerblijfFeature.BORD_ITEM.get())
                && "leeuw".equals(VerblijfsbordItem.soort(s))), "the lion's board is in the inventory");
        helper.assertTrue(VerblijfWinkel.kanKopen(p, "leeuw") == VerblijfWinkel.Reden.COOLDOWN, "not again for 7 days");
        // GEEN_BORD is expected for a species for which no board is offered at all.
        helper.assertTrue(VerblijfWinkel.kanKopen(p, "gouden_dikdik") == VerblijfWinkel.Reden.GEEN_BORD,
                "the gouden dikdik is never sold");
        SafariSpeler.wis(server, p.getUUID());
        helper.succeed();
    }

    /**
     * Opbreken moet de familie weghalen. Anders krijg je na een paar keer breken
     * en plaatsen er stilletjes twee keer zoveel dieren.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void brekenGeenDubbel(GameTestHelper helper) {
        bord(helper, "pinguin");
        helper.runAfterDelay(5L, () -> {
            helper.assertTrue(familie(helper).size() == 4, "a family of 4");
            var level = helper.getLevel();
            // destroyBlock with false drops no item; three ticks later the family must already be
            // gone.
            level.destroyBlock(helper.absolutePos(BORD), false);
            helper.runAfterDelay(3L, () -> {
                helper.assertTrue(familie(helper).isEmpty(),
                        "broken: back to the park (" + familie(helper).size() + " left)");
                bord(helper, "pinguin");
                // Waits 50 ticks after placing again, so any extra spawns have time to appear; the
                // total of 5 + 3 + 50 = 58 ticks stays under the 100-tick timeout.
                helper.runAfterDelay(50L, () -> {
                    helper.assertTrue(familie(helper).size() == 4,
                            "placed again: 4, not 8 (" + familie(helper).size() + ")");
                    helper.succeed();
                });
            });
        });
    }
}
