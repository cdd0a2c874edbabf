/*
 * Game tests that tame a guh, turn it into a picked-up item and put that item in a chest, a
 * shulker box inside a chest, a running guh wheel, the player's inventory or on the ground. Each
 * one then calls it with Roepen.roep and checks that it ends up next to the player, that its
 * source is emptied and that only one entity carries its UUID. The location is first recorded
 * through GuhVolger, with the chest, wheel or ground position and the game time, or inZakken for
 * the inventory. Two tests send the guh to the wolkjes, one through a destroyed item and one
 * through an item the search cannot find, and bring the same guh back with Wolkjes.terug. A sixth
 * checks that an item copy of a guh that is still alive never produces a twin. Every test removes
 * its mock player before succeeding.
 */
package nl.qualero.guhs.feature.band;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Roepen haalt een guh overal vandaan: uit zakken, uit kisten, uit shulkerdozen
 * die in kisten staan, uit een guhrad, en uit de wolkjes. En een guh gaat nooit
 * dubbel: een item-kopie van een guh die er al is levert geen tweede op.
 */
public class RoepOveralGameTests {

    /**
     * Template and batch shared by every test here, so they all run in the same garden structure.
     */
    private static final String TUIN = "huisje_test_tuin";
    private static final String BATCH = "roep_overal";

    /**
     * Builds a survival mock player with an empty inventory, placed in the centre of the given
     * block in absolute coordinates: relative (20,1,20) becomes origin plus (20.5, 1, 20.5).
     */
    private static net.minecraft.server.level.ServerPlayer speler(
            net.minecraft.gametest.framework.GameTestHelper helper, BlockPos at) {
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        p.getInventory().clearContent();
        var abs = helper.absolutePos(at);
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        return p;
    }

    /**
     * Removes the mock player at once, so it does not stay in the level after the test.
     */
    private static void weg(net.minecraft.gametest.framework.GameTestHelper helper, net.minecraft.server.level.ServerPlayer p) {
        helper.getLevel().removePlayerImmediately(p, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
    }

    /**
     * Spawns a guh, tames it to the owner and runs Band.bijwerken before pickUp, so the stack is
     * made from a tamed guh. roepUitKist asserts afterwards that no entity with this id is left.
     */
    private static net.minecraft.world.item.ItemStack opgepakt(
            net.minecraft.gametest.framework.GameTestHelper helper,
            net.minecraft.server.level.ServerPlayer owner, BlockPos at) {
        var guh = helper.spawn(ModEntities.GUH.get(), at);
        guh.tame(owner);
        Band.bijwerken(guh);
        return PickedUpGuhItem.pickUp(guh);
    }

    /**
     * Reads the guh's UUID from the item stack through the GuhVolger record.
     */
    private static java.util.UUID id(net.minecraft.world.item.ItemStack stack) {
        return GuhVolger.wie(stack).id();
    }

    /**
     * Returns only 0 or 1, because getEntity finds at most one entity per UUID. It cannot detect
     * duplicates, which is why roepNooitTwee counts with getEntitiesOfClass.
     */
    private static int hoeveel(ServerLevel level, java.util.UUID id) {
        return level.getEntity(id) == null ? 0 : 1;
    }

    /**
     * Checks that the entity is alive and within 3.6 blocks. GuhVolger.plek must report BIJ_JOU,
     * or WERELD with a position within 4.0 blocks of the player. A null entity fails the
     * instanceof assertion, which throws before distanceTo is reached.
     */
    private static void bijSpeler(net.minecraft.gametest.framework.GameTestHelper helper,
                                  net.minecraft.server.level.ServerPlayer p, java.util.UUID id, String wat) {
        net.minecraft.world.entity.Entity e = helper.getLevel().getEntity(id);
        helper.assertTrue(e instanceof GuhEntity && !e.isRemoved(), wat + ": the guh is there");
        double d = e.distanceTo(p);
        helper.assertTrue(d <= 3.6, wat + ": next to the player (" + d + ")");
        Plek nu = GuhVolger.plek(p.level().getServer(), p.getUUID(), id);
        // The null check on pos comes first because closerToCenterThan needs a position.
        boolean hier = nu.soort() == PlekSoort.WERELD && nu.pos() != null
            && nu.pos().closerToCenterThan(p.position(), 4.0);
        helper.assertTrue(nu.soort() == PlekSoort.BIJ_JOU || hier,
            wat + ": bij jou (" + nu + ")");
    }

    /** Een guh in een kist: "uit de kist" haalt hem, en uit de bron. */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 400)
    public static void roepUitKist(net.minecraft.gametest.framework.GameTestHelper helper) {
        // The player stands at (20,1,20) and the guh starts at (4,1,4), about 22.6 blocks away.
        // Passing bijSpeler therefore proves that the guh was moved.
        var p = speler(helper, new BlockPos(20, 1, 20));
        var stack = opgepakt(helper, p, new BlockPos(4, 1, 4));
        var id = id(stack);
        var kist = new BlockPos(4, 1, 6);
        helper.setBlock(kist, net.minecraft.world.level.block.Blocks.CHEST);
        var be = helper.getBlockEntity(kist, net.minecraft.world.level.block.entity.ChestBlockEntity.class);
        // Only a copy goes into slot 5. The original stack is kept to read the id and to register
        // the location.
        be.setItem(5, stack.copy());
        GuhVolger.item(stack, PlekSoort.ITEM_KIST, helper.getLevel().dimension(), helper.absolutePos(kist), "Kist", helper.getLevel().getGameTime());
        helper.assertTrue(hoeveel(helper.getLevel(), id) == 0, "only the item is there");

        var u = Roepen.roep(p, id);
        // Both OK and BEZIG are accepted, so the outcome is checked only after a 60-tick delay.
        helper.assertTrue(u == Roepen.Uitkomst.OK || u == Roepen.Uitkomst.BEZIG,
            "it comes: " + u);
        helper.runAfterDelay(60, () -> {
            bijSpeler(helper, p, id, "out of the chest");
            helper.assertTrue(be.getItem(5).isEmpty(), "the chest doesn't hold it any more");
            helper.assertTrue(hoeveel(helper.getLevel(), id) == 1, "exactly one");
            weg(helper, p);
            helper.succeed();
        });
    }

    /** Een shulkerdoos in een kist: ook daaruit komt hij, en de doos blijft leeg achter. */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 400)
    public static void roepUitShulkerInKist(net.minecraft.gametest.framework.GameTestHelper helper) {
        var p = speler(helper, new BlockPos(20, 1, 20));
        var stack = opgepakt(helper, p, new BlockPos(4, 1, 4));
        var id = id(stack);

        var doos = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PINK_SHULKER_BOX);
        // ArrayList wraps nCopies because the nCopies list is immutable and set would throw. The
        // 27 entries match a shulker box's slots, and slot 3 holds the guh.
        java.util.List<net.minecraft.world.item.ItemStack> inhoud
            = new java.util.ArrayList<>(java.util.Collections.nCopies(27, net.minecraft.world.item.ItemStack.EMPTY));
        inhoud.set(3, stack.copy());
        doos.set(net.minecraft.core.component.DataComponents.CONTAINER,
            net.minecraft.world.item.component.ItemContainerContents.fromItems(inhoud));

        var kist = new BlockPos(6, 1, 6);
        helper.setBlock(kist, net.minecraft.world.level.block.Blocks.CHEST);
        var be = helper.getBlockEntity(kist, net.minecraft.world.level.block.entity.ChestBlockEntity.class);
        // The box sits in chest slot 0 while the tracker points only at the chest, so the call has
        // to search inside the box.
        be.setItem(0, doos);
        GuhVolger.item(stack, PlekSoort.ITEM_KIST, helper.getLevel().dimension(), helper.absolutePos(kist), "Kist", helper.getLevel().getGameTime());

        Roepen.roep(p, id);
        helper.runAfterDelay(60, () -> {
            bijSpeler(helper, p, id, "out of the shulker box in the chest");
            var nu = be.getItem(0);
            helper.assertTrue(nu.is(net.minecraft.world.item.Items.PINK_SHULKER_BOX),
                "the box stays in the chest");
            // The CONTAINER component is still present but has no non-empty item left.
            helper.assertTrue(nu.get(net.minecraft.core.component.DataComponents.CONTAINER)
                .nonEmptyItemCopyStream().findAny().isEmpty(), "and is empty now");
            weg(helper, p);
            helper.succeed();
        });
    }

    /** De bron van een guh is soms een guhrad. */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 400)
    public static void roepUitGuhrad(net.minecraft.gametest.framework.GameTestHelper helper) {
        var p = speler(helper, new BlockPos(20, 1, 20));
        var stack = opgepakt(helper, p, new BlockPos(4, 1, 4));
        var id = id(stack);

        var rad = new BlockPos(8, 1, 8);
        // The wheel starts with RUNNING true, so reading false afterwards shows that the call
        // stopped it.
        helper.setBlock(rad, ModBlocks.GUH_WHEEL.get().defaultBlockState()
            .setValue(nl.qualero.guhs.block.GuhWheelBlock.RUNNING, true));
        var wiel = helper.getBlockEntity(rad, nl.qualero.guhs.block.entity.GuhWheelBlockEntity.class);
        wiel.insert(PickedUpGuhItem.guhData(stack));
        // The wheel is registered with an empty label, unlike the chests.
        GuhVolger.item(stack, PlekSoort.GUHWIEL, helper.getLevel().dimension(), helper.absolutePos(rad), "", helper.getLevel().getGameTime());

        Roepen.roep(p, id);
        helper.runAfterDelay(60, () -> {
            bijSpeler(helper, p, id, "off the Guh Wheel");
            helper.assertTrue(!wiel.hasGuh(), "the wheel is empty");
            helper.assertTrue(!helper.getBlockState(rad).getValue(nl.qualero.guhs.block.GuhWheelBlock.RUNNING),
                "and stopped");
            weg(helper, p);
            helper.succeed();
        });
    }

    /** In de zakken van de speler: hij komt meteen, en het item verdwijnt uit de zakken. */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 200)
    public static void roepUitZakken(net.minecraft.gametest.framework.GameTestHelper helper) {
        var p = speler(helper, new BlockPos(20, 1, 20));
        var stack = opgepakt(helper, p, new BlockPos(4, 1, 4));
        var id = id(stack);
        // The copy goes into the inventory and the stack is recorded as in the pockets.
        p.getInventory().add(stack.copy());
        GuhVolger.inZakken(stack, p);

        // No delay here: the result must be OK at once, and bijSpeler is checked in the same tick.
        helper.assertTrue(Roepen.roep(p, id) == Roepen.Uitkomst.OK, "out of the pockets at once");
        bijSpeler(helper, p, id, "out of the pockets");
        boolean nogItem = false;
        // Every slot is scanned, and |= keeps the flag true once any slot still holds this guh.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            nogItem |= UitItem.isDeze(p.getInventory().getItem(i), id);
        }
        helper.assertTrue(!nogItem, "the item is gone from the pockets");
        weg(helper, p);
        helper.succeed();
    }

    /** Een item-kopie van een guh die er al is levert nooit een tweede op. */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 200)
    public static void roepNooitTwee(net.minecraft.gametest.framework.GameTestHelper helper) {
        var p = speler(helper, new BlockPos(20, 1, 20));
        var guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(4, 1, 4));
        guh.tame(p);
        Band.bijwerken(guh);
        var id = guh.getUUID();
        // The living entity is saved and an id is added by hand, giving item data that is not
        // recorded with GuhVolger.
        var data = nl.qualero.guhs.storage.Nbt.saveWithoutId(guh);
        data.putString("id", "guhs:guh");
        var kopie = PickedUpGuhItem.of(data);

        // de kopie ligt in een kist
        var kist = new BlockPos(6, 1, 4);
        helper.setBlock(kist, net.minecraft.world.level.block.Blocks.CHEST);
        helper.getBlockEntity(kist, net.minecraft.world.level.block.entity.ChestBlockEntity.class)
            .setItem(0, kopie);

        // The real guh is still in the world, so the call must return OK and not look for the
        // copy.
        helper.assertTrue(Roepen.roep(p, id) == Roepen.Uitkomst.OK, "the real one comes");
        helper.runAfterDelay(40, () -> {
            bijSpeler(helper, p, id, "the real guh");
            // Counts every GuhEntity with this UUID in a box 40 blocks around the structure
            // origin, which catches a twin that hoeveel would miss.
            int n = helper.getLevel().getEntitiesOfClass(GuhEntity.class,
                new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO)).inflate(40),
                g -> g.getUUID().equals(id)).size();
            helper.assertTrue(n == 1, "exactly one guh with its UUID: " + n);

            // de kopie tegenroepen levert GEEN tweede: hij is al hier
            var weer = Roepen.verschijn(p, PickedUpGuhItem.guhData(kopie));
            helper.assertTrue(weer != null && weer.getUUID().equals(id)
                && weer == helper.getLevel().getEntity(id),
                "verschijn never makes a twin");
            weg(helper, p);
            helper.succeed();
        });
    }

    /**
     * Een vernietigd guh-item (niet brandbaar, maar toch kapot) stuurt de guh
     * naar de wolkjes; het Knuffelhart brengt dezelfde guh terug.
     */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 200)
    public static void kapotItemNaarDeWolkjes(net.minecraft.gametest.framework.GameTestHelper helper) {
        var p = speler(helper, new BlockPos(20, 1, 20));
        var stack = opgepakt(helper, p, new BlockPos(4, 1, 4));
        var id = id(stack);
        // DAMAGE_RESISTANT means the item does not burn, so destruction is triggered directly.
        helper.assertTrue(stack.has(net.minecraft.core.component.DataComponents.DAMAGE_RESISTANT),
            "it does not burn");

        // het item spawnen en als vernietigd melden
        var abs = helper.absolutePos(new BlockPos(4, 1, 6));
        var item = new net.minecraft.world.entity.item.ItemEntity(helper.getLevel(),
            abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, stack.copy());
        helper.getLevel().addFreshEntity(item);
        // onDestroyed is called by hand to stand for destruction, then the item entity is
        // discarded.
        item.getItem().getItem().onDestroyed(item);
        item.discard();

        // Checked at once, without a delay, so the move to the wolkjes must happen during
        // onDestroyed.
        helper.assertTrue(Wolkjes.isDood(helper.getLevel().getServer(), p.getUUID(), id), "in the wolkjes");
        helper.assertTrue(GuhVolger.plek(p.level().getServer(), p.getUUID(), id).soort() == PlekSoort.IN_DE_WOLKJES,
            "'waar is hij' says so");

        // terug places the guh at the player's position. hoeveel equal to 1 shows it is in the
        // level again.
        var terug = Wolkjes.terug(helper.getLevel(), p, id, p.position());
        helper.assertTrue(terug != null && terug.getUUID().equals(id)
            && hoeveel(helper.getLevel(), id) == 1, "the Knuffelhart brings the same guh back");
        // The returned guh is discarded so it does not remain after the test.
        terug.discard();
        weg(helper, p);
        helper.succeed();
    }

    /**
     * Een item op de grond dat bij het roepen niet gevonden wordt: de guh
     * belandt na verloop van tijd in de wolkjes, en komt daar weer uit terug.
     */
    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 1400)
    public static void verlorenItemNaarDeWolkjes(net.minecraft.gametest.framework.GameTestHelper helper) {
        var p = speler(helper, new BlockPos(20, 1, 20));
        var stack = opgepakt(helper, p, new BlockPos(4, 1, 4));
        var id = id(stack);
        // The guh is recorded as lying on the ground, but no item entity is spawned there, so the
        // search finds nothing.
        GuhVolger.item(stack, PlekSoort.ITEM_GROND, helper.getLevel().dimension(), helper.absolutePos(new BlockPos(4, 1, 6)), "", helper.getLevel().getGameTime());

        var u = Roepen.roep(p, id);
        // Here only BEZIG passes, since there is nothing to bring back at once.
        helper.assertTrue(u == Roepen.Uitkomst.BEZIG, "it is looked for: " + u);
        // The check waits 1220 ticks, which leaves a 180-tick margin before the 1400-tick timeout.
        helper.runAfterDelay(1220, () -> {
            helper.assertTrue(Wolkjes.isDood(helper.getLevel().getServer(), p.getUUID(), id), "in the wolkjes");
            var terug = Wolkjes.terug(
                helper.getLevel(), p, id, p.position());
            // isTame also shows that the returned guh keeps its owner bond.
            helper.assertTrue(terug != null && terug.getUUID().equals(id) && terug.isTame(),
                "the Knuffelhart brings it back");
            terug.discard();
            weg(helper, p);
            helper.succeed();
        });
    }
}
