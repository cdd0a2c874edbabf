/*
 * Game tests for the koppeling feature: Leverkist post delivery and its per-kind cap, the
 * Dorpszender's contribution to the Vadskracht, the makelaarsbrief clock and purchase, and the
 * Erfhekje and decobonnen. Most tests take the server from the helper's level and a fresh random
 * UUID as owner, so data kept per owner on the server starts empty each run. Chests are placed
 * through kist, which sets the owner that LeverkistPost and Leverkisten find them by. The
 * Dorpszender test runs as a sequence of waits because the Vadskracht value is checked only once
 * it settles over ticks. The brief test adds its listener once, into a set shared by every run.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.bio.Bezocht;
import nl.qualero.guhs.feature.erfenis.ErfenisMomenten;
import nl.qualero.guhs.feature.erfenis.ErfenisVadskracht;
import nl.qualero.guhs.feature.erfenis.LeverkistPost;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.storage.Nbt;

/**
 * De tests van de koppeling: de Leverkist, de Dorpszender, de brief en de
 * hekjes.
 */
public class KoppelingGameTests {

    /**
     * Batch name shared by every test in this class, so the framework runs them as one group.
     */
    private static final String BATCH = "erfenis_koppeling";
    /**
     * Moments caught by the listener in briefKlokEnKoop, stored as "uuid/moment". It is static, so
     * it keeps entries from earlier runs, which does no harm because each run looks only for its
     * own player's UUID.
     */
    private static final Set<String> MOMENTEN = ConcurrentHashMap.newKeySet();
    /**
     * Makes sure ErfenisMomenten.luister is called only in the first run of briefKlokEnKoop, so
     * later runs in the same server do not stack extra listeners.
     */
    private static boolean luistert;

    /**
     * Places a Leverkist at a position relative to the test structure and returns its block entity
     * with the owner set. The block must be placed first or there is no block entity to cast, and
     * the position is made absolute because the level works in world coordinates.
     */
    private static Leverkist.BlockEntityImpl kist(final GameTestHelper helper, final BlockPos pos,
                                                  final UUID eigenaar) {
        helper.setBlock(pos, KoppelingFeature.LEVERKIST.get());
        final Leverkist.BlockEntityImpl k = (Leverkist.BlockEntityImpl) helper.getLevel()
                .getBlockEntity(helper.absolutePos(pos));
        k.zetEigenaar(eigenaar);
        return k;
    }

    /**
     * Adds up the counts of all slots, whatever the item, to tell how much post a chest holds.
     */
    private static int tel(final Leverkist.BlockEntityImpl k) {
        int n = 0;
        for (int i = 0; i < k.getContainerSize(); i++) {
            n += k.getItem(i).getCount();
        }
        return n;
    }

    /**
     * De kern: de kisten worden vol van voor af aan, de wachtrij verdeelt
     * over alle kisten, en wat er wacht daalt mee als er ruimte komt.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void leverkistVolgordeEnWachten(final GameTestHelper helper) {
        final MinecraftServer s = helper.getLevel().getServer();
        final UUID wie = UUID.randomUUID();
        final Leverkist.BlockEntityImpl a = kist(helper, new BlockPos(1, 2, 1), wie);
        helper.assertTrue(!helper.getBlockState(new BlockPos(1, 2, 1)).getValue(Leverkist.POST),
                "an empty chest: flag down");

        // 40 stapels wol komen samen in één grote plek.
        final List<ItemStack> spul = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            spul.add(new ItemStack(Items.WHITE_WOOL, 64));
        }
        LeverkistPost.verstuur(s, wie, spul);
        // Worked: 40 stacks × 64 = 2560 wool, expected all in slot 0 of a 54-slot chest with slot
        // 1 still empty, so one slot here holds far more than a normal stack of 64.
        helper.assertTrue(a.getContainerSize() == 54 && a.getItem(0).getCount() == 2560
                        && a.getItem(1).isEmpty(),
                "40 stacks of wool in one big slot: " + a.getItem(0).getCount());
        // The POST state must now be true, the opposite of the check on the empty chest.
        helper.assertTrue(helper.getBlockState(new BlockPos(1, 2, 1)).getValue(Leverkist.POST),
                "post inside: flag up");

        // De kist is vol: de rest wacht, niet op de grond.
        for (int i = 0; i < a.getContainerSize(); i++) {
            // Filling all 54 slots with 9999 leaves no room, so the next send has to queue its
            // items rather than drop them.
            a.setItem(i, new ItemStack(Items.WHITE_WOOL, 9999));
        }
        LeverkistPost.verstuur(s, wie, List.of(
                new ItemStack(Items.WHITE_WOOL, 64), new ItemStack(Items.OAK_LOG, 64)));
        // 64 wool plus 64 logs gives the 128 that wacht must report as waiting.
        helper.assertTrue(LeverkistPost.wacht(s, wie) == 128,
                "a full chest: 128 wait: " + LeverkistPost.wacht(s, wie));

        // Een tweede kist erbij: die pakt de rest.
        final Leverkist.BlockEntityImpl b = kist(helper, new BlockPos(3, 2, 1), wie);
        // Delivery of queued post is triggered by hand here; the test expects the new, empty chest
        // to take all 128 and the queue to reach 0.
        Leverkisten.bezorg(s, wie);
        helper.assertTrue(tel(b) == 128 && LeverkistPost.wacht(s, wie) == 0,
                "the second chest got the rest");
        helper.assertTrue(Leverkisten.kisten(s, wie).size() == 2, "two chests on the list");

        // Grote stapels moeten het opslaan overleven.
        final CompoundTag tag = a.saveWithoutMetadata(helper.getLevel().registryAccess());
        final Leverkist.BlockEntityImpl kopie = new Leverkist.BlockEntityImpl(
                a.getBlockPos(), a.getBlockState());
        kopie.loadWithComponents(Nbt.input(helper.getLevel().registryAccess(), tag));
        helper.assertTrue(kopie.getItem(53).getCount() == 9999
                        && kopie.getItem(53).is(Items.WHITE_WOOL),
                "big stacks survive a save");

        // Stammen die al in de kist liggen, krijgen eerst een stapel erbij
        // voor er een nieuwe begint.
        for (int i = 0; i < a.getContainerSize(); i++) {
            // Emptying the chest first means the check below sees only the 10 logs put in slot 0.
            a.setItem(i, ItemStack.EMPTY);
        }
        a.setItem(0, new ItemStack(Items.OAK_LOG, 10));
        // Worked: 10 + 60 = 70 in slot 0 and slot 1 empty, so new post tops up a slot holding the
        // same item before starting a new one.
        LeverkistPost.verstuur(s, wie, List.of(new ItemStack(Items.OAK_LOG, 60)));
        helper.assertTrue(a.getItem(0).getCount() == 70 && a.getItem(1).isEmpty(),
                "onto the same logs first");

        // Een kist breekt: hij valt van de lijst, zijn inhoud gaat naar
        // de andere, en niets valt op de grond.
        b.setItem(0, new ItemStack(Items.WHITE_WOOL, 500)); // komt in de gebroken kist
        // Replacing b with air breaks it; the test then expects the owner's list to shrink to 1,
        // the 500 wool to turn up in a, the queue to stay at 0 and no item entity within 3 blocks
        // of where b stood.
        helper.setBlock(new BlockPos(3, 2, 1), Blocks.AIR);
        helper.assertTrue(Leverkisten.kisten(s, wie).size() == 1,
                "the broken chest is off the list");
        int wolInA = 0;
        for (int i = 0; i < a.getContainerSize(); i++) {
            if (a.getItem(i).is(Items.WHITE_WOOL)) {
                wolInA += a.getItem(i).getCount();
            }
        }
        helper.assertTrue(wolInA == 500 && LeverkistPost.wacht(s, wie) == 0,
                "the broken chest's post went to the other chest: " + wolInA);
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(helper.absolutePos(new BlockPos(3, 2, 1))).inflate(3))
                .isEmpty(), "nothing fell on the floor");
        helper.succeed();
    }

    /**
     * De post komt in de kist, en daar verdwijnt hij niet zelf: de hopper
     * pakt hem, precies als elk ander ding.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void leverkistHopper(final GameTestHelper helper) {
        final MinecraftServer s = helper.getLevel().getServer();
        final UUID wie = UUID.randomUUID();
        // Hopper right under the chest, facing down, so it pulls from the chest above like from
        // any container.
        helper.setBlock(new BlockPos(1, 1, 1),
                Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN));
        final Leverkist.BlockEntityImpl k = kist(helper, new BlockPos(1, 2, 1), wie);

        LeverkistPost.verstuur(s, wie,
                List.of(new ItemStack(ModItems.KAAS_KNABBELS.get(), 3)));
        helper.assertTrue(tel(k) == 3, "the post is in the chest");
        // succeedWhen repeats the check every tick until it passes or the 200-tick timeout runs
        // out; the hopper moves items a few at a time, so a single check right away would fail.
        helper.succeedWhen(() -> {
            final HopperBlockEntity h = (HopperBlockEntity) helper.getLevel()
                    .getBlockEntity(helper.absolutePos(new BlockPos(1, 1, 1)));
            int n = 0;
            for (int i = 0; i < h.getContainerSize(); i++) {
                n += h.getItem(i).getCount();
            }
            helper.assertTrue(n == 3 && tel(k) == 0, "the hopper took the knabbels: " + n);
        });
    }

    /** Het plafond per soort: 150 per uur, nooit meer dan acht uur tegoed. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void leverkistPlafond(final GameTestHelper helper) {
        final MinecraftServer s = helper.getLevel().getServer();
        final UUID wie = UUID.randomUUID();
        // Fixed start time; 3_600_000 counts as one hour below, so later times are offsets from t0
        // in that unit.
        final long t0 = 5_000_000L;

        // soort gives the name of an item's cap group, or null when the item has no cap.
        helper.assertTrue("stammen".equals(LeverkistPlafond.soort(new ItemStack(Items.OAK_LOG))),
                "logs are stammen");
        helper.assertTrue(LeverkistPlafond.soort(new ItemStack(Items.WHITE_WOOL)) == null,
                "wool has no cap");
        helper.assertTrue("glas".equals(LeverkistPlafond.soort(
                new ItemStack(KoppelingFeature.GLASSCHERF.get()))), "glasscherven are glass");

        // Een beetje gaat in een keer mee.
        final LeverkistPlafond.Beperkt een = LeverkistPlafond.beperk(s, wie,
                List.of(new ItemStack(Items.OAK_LOG, 64), new ItemStack(Items.WHITE_WOOL, 64)), t0);
        helper.assertTrue(een.mee().size() == 2 && een.blijft().isEmpty(), "a little goes at once");

        // Veel meer dan acht uur: alleen de rest van het tegoed gaat mee, de
        // rest blijft in het dorp. Eieren tellen niet mee.
        final List<ItemStack> veel = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            veel.add(new ItemStack(Items.OAK_LOG, 64));
        }
        veel.add(new ItemStack(Items.EGG, 16));
        // Worked: 20 × 64 = 1280 logs after 64 already went; eight hours at 150 make 1200, so 1200
        // − 64 = 1136 go and 1280 − 1136 = 144 stay. The 16 eggs pass whole because eggs have no
        // cap.
        final LeverkistPlafond.Beperkt twee = LeverkistPlafond.beperk(s, wie, veel, t0);
        final int mee = twee.mee().stream().filter(x -> x.is(Items.OAK_LOG))
                .mapToInt(ItemStack::getCount).sum();
        final int blijft = twee.blijft().stream().mapToInt(ItemStack::getCount).sum();
        helper.assertTrue(mee == 1136, "the rest of 8 hours goes: " + mee);
        helper.assertTrue(blijft == 1280 - mee, "the rest stays in the village: " + blijft);
        helper.assertTrue(twee.mee().stream().anyMatch(x -> x.is(Items.EGG) && x.getCount() == 16),
                "eggs always go");

        // Na een uur is er weer ruimte; het tegoed groeit tot acht uur.
        helper.assertTrue(LeverkistPlafond.ruimte(s, wie, new ItemStack(Items.OAK_LOG, 64), t0) == 0,
                "nothing left now");
        // One hour on, 150 is back, which covers all 64. tegoed is a double, hence the 0.01
        // tolerance; after 100 hours it reads 1200, the eight-hour ceiling, not 15000.
        helper.assertTrue(LeverkistPlafond.ruimte(s, wie, new ItemStack(Items.OAK_LOG, 64),
                        t0 + 3_600_000L) == 64, "an hour later: room again");
        helper.assertTrue(Math.abs(LeverkistPlafond.tegoed(s, wie, "stammen",
                t0 + 3_600_000L) - 150.0) < 0.01, "150 per hour");
        helper.assertTrue(Math.abs(LeverkistPlafond.tegoed(s, wie, "stammen",
                t0 + 100L * 3_600_000L) - 1200.0) < 0.01, "never above 8 hours");
        helper.succeed();
    }

    /**
     * De Dorpszender en zijn bijdrage aan de Vadskracht, met verlies
     * onderweg; boven het plafond komt er niets door.
     */
    @GuhTest(template = "vadskracht_test_kamer", batch = BATCH, timeoutTicks = 200)
    public static void dorpszenderVerlies(final GameTestHelper helper) {
        final MinecraftServer s = helper.getLevel().getServer();
        final UUID wie = UUID.randomUUID();

        // Testbron, draad, zender.
        helper.setBlock(new BlockPos(1, 2, 1),
                VadskrachtFeature.TESTBRON.get().defaultBlockState()
                        .setValue(TestbronBlock.KRACHT, 15));
        helper.setBlock(new BlockPos(2, 2, 1), ModBlocks.GUH_WIRE.get());
        helper.setBlock(new BlockPos(3, 2, 1), KoppelingFeature.DORPSZENDER.get());
        final Dorpszender.BlockEntityImpl z = (Dorpszender.BlockEntityImpl) helper.getLevel()
                .getBlockEntity(helper.absolutePos(new BlockPos(3, 2, 1)));
        z.zetEigenaar(wie);
        // Asks the zender to send 100. aankomst takes off 25%: 100 gives 75 and 40 gives 30.
        z.zetVermogen(100);
        helper.assertTrue(Dorpszender.aankomst(100) == 75 && Dorpszender.aankomst(40) == 30,
                "25% loss");

        // Steps run in order, and each thenWaitUntil retries until its check passes. Worked: 100
        // sent gives 75. 200 is above the cap of 150, so 0 arrives. Zenders at 80 and 40 give 60 +
        // 30 = 90, and once the second breaks, 60 is left.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        ErfenisVadskracht.huidig().beschikbaar(s, wie) == 75,
                        "100 sent, 75 arrive: "
                                + ErfenisVadskracht.huidig().beschikbaar(s, wie)))
                // Te veel gevraagd: niets komt door.
                .thenExecute(() -> z.zetVermogen(200))
                .thenWaitUntil(() -> helper.assertTrue(
                        ErfenisVadskracht.huidig().beschikbaar(s, wie) == 0,
                        "200 is too much for 150: nothing"))
                // Twee zenders, van twee kanten: tel ze op.
                .thenExecute(() -> {
                    z.zetVermogen(80);
                    // These two wires carry the network from the existing wire at (2,2,1) over to
                    // the second zender at (3,2,3).
                    helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.GUH_WIRE.get());
                    helper.setBlock(new BlockPos(2, 2, 3), ModBlocks.GUH_WIRE.get());
                    helper.setBlock(new BlockPos(3, 2, 3), KoppelingFeature.DORPSZENDER.get());
                    final Dorpszender.BlockEntityImpl z2 = (Dorpszender.BlockEntityImpl)
                            helper.getLevel().getBlockEntity(helper.absolutePos(new BlockPos(3, 2, 3)));
                    z2.zetEigenaar(wie);
                    z2.zetVermogen(40);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        ErfenisVadskracht.huidig().beschikbaar(s, wie) == 90,
                        "two zenders add up: "
                                + ErfenisVadskracht.huidig().beschikbaar(s, wie)))
                // Breekt een zender, dan telt hij niet meer.
                .thenExecute(() -> helper.setBlock(new BlockPos(3, 2, 3), Blocks.AIR))
                .thenWaitUntil(() -> helper.assertTrue(
                        ErfenisVadskracht.huidig().beschikbaar(s, wie) == 60,
                        "a broken zender stops counting"))
                .thenSucceed();
    }

    /**
     * Brief en klok: na dertig minuten in de Guhmension komt de Postguh,
     * een tweede brief komt niet zolang je de eerste hebt, en kopen kost
     * één knabbel.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void briefKlokEnKoop(final GameTestHelper helper) {
        if (!luistert) {
            luistert = true;
            // Each moment fired is stored with the player's UUID, so the check further down can
            // find brief_gelezen for this player only.
            ErfenisMomenten.luister((speler, moment) ->
                    MOMENTEN.add(speler.getUUID() + "/" + moment));
        }
        final ServerPlayer p = GuhMockPlayer.of(helper);
        final MinecraftServer s = helper.getLevel().getServer();
        final KoppelingData d = KoppelingData.get(s);

        // Buiten de Guhmension telt de klok niet eens.
        helper.assertTrue(!Makelaarsbrief.klok(p, d, 48_000)
                        && Makelaarsbrief.ticks(s, p.getUUID()) == 0,
                "no clock before the Guhmension");
        // Puts the player in the guhmension dimension, which the clock needs before it counts.
        Bezocht.zetDimensie(p, "guhmension");

        // 29:59 is nog geen brief; na de halve uur komt de Postguh.
        helper.assertTrue(!Makelaarsbrief.klok(p, d, 35_980), "29:59 counted, no letter yet");
        helper.assertTrue(Makelaarsbrief.ticks(s, p.getUUID()) == 35_980, "the clock counts");
        // Worked: +20 reaches 36_000, exactly thirty minutes, and still gives no letter; the next
        // +20 call is the one that brings it, and staat then reads 1.
        helper.assertTrue(!Makelaarsbrief.klok(p, d, 20), "the last second is counted");
        helper.assertTrue(Makelaarsbrief.klok(p, d, 20), "30 minutes: the Postguh comes");
        helper.assertTrue(Makelaarsbrief.heeftBrief(p) && Makelaarsbrief.staat(s, p.getUUID()) == 1,
                "the letter is in the pockets");
        // Zolang je hem hebt: geen tweede, ook niet na nog eens uren.
        helper.assertTrue(!Makelaarsbrief.klok(p, d, 72_000), "no second letter while you have it");

        // Zonder knabbel: geen deal.
        helper.assertTrue(Makelaarsbrief.koop(p) == Makelaarsbrief.Koop.GEEN_KNABBEL,
                "no kaasknabbel: no deal");
        // Two knabbels: the first buy costs one and hands out the Erfhekje, leaving one; buying
        // again with that last one returns EXTRA and leaves 0.
        p.getInventory().add(new ItemStack(ModItems.KAAS_KNABBELS.get(), 2));
        helper.assertTrue(Makelaarsbrief.koop(p) == Makelaarsbrief.Koop.GEKOCHT,
                "bought for one kaasknabbel");
        helper.assertTrue(Makelaarsbrief.gekocht(s, p.getUUID()) && Makelaarsbrief.telKnabbels(p) == 1,
                "one knabbel paid");
        helper.assertTrue(p.getInventory().contains(
                x -> x.is(KoppelingFeature.ERFHEKJE_ITEM.get())), "the Erfhekje is handed out");
        helper.assertTrue(MOMENTEN.contains(p.getUUID() + "/brief_gelezen"),
                "the moment brief_gelezen fired");

        // Met de laatste knabbel: een extra hekje.
        helper.assertTrue(Makelaarsbrief.koop(p) == Makelaarsbrief.Koop.EXTRA
                        && Makelaarsbrief.telKnabbels(p) == 0,
                "an extra hekje for the last knabbel");
        helper.succeed();
    }

    /** Het hekje bestaat uit twee helften, en decobonnen worden geteld. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void hekjeEnDecobon(final GameTestHelper helper) {
        final BlockState onder =
                KoppelingFeature.ERFHEKJE.get().defaultBlockState();
        helper.setBlock(new BlockPos(1, 2, 1), onder);
        // Lower half in default state, upper half set one block above; removing the lower half
        // must also remove the upper.
        helper.setBlock(new BlockPos(1, 3, 1), onder.setValue(ErfhekjeBlock.HALF,
                DoubleBlockHalf.UPPER));
        helper.assertBlockPresent(KoppelingFeature.ERFHEKJE.get(), new BlockPos(1, 3, 1));
        helper.setBlock(new BlockPos(1, 2, 1), Blocks.AIR); // beneden weg: boven valt mee
        helper.assertBlockNotPresent(KoppelingFeature.ERFHEKJE.get(), new BlockPos(1, 3, 1));

        final MinecraftServer s = helper.getLevel().getServer();
        final UUID wie = UUID.randomUUID();
        // A fresh owner starts with 0 bonnen and neemDecobon returns false. After two are given,
        // one take returns true and leaves 1.
        helper.assertTrue(Dorpsbeloningen.decobonnen(s, wie) == 0
                        && !Dorpsbeloningen.neemDecobon(s, wie), "no bonnen at first");
        Dorpsbeloningen.geefDecobon(s, wie, 2);
        helper.assertTrue(Dorpsbeloningen.neemDecobon(s, wie)
                        && Dorpsbeloningen.decobonnen(s, wie) == 1, "one used, one left");
        helper.succeed();
    }
}
