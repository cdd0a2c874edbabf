/*
 * Game tests that drive the stomach layers through the real event bus with a mock player. Each
 * test starts from speler, which resets the player to layer 1 with counter 0, then posts use-item
 * events or calls Maagwand directly and checks layer, counter, cooldowns and effects. Tests that
 * change the layer remove the stored tag before succeeding.
 */
package nl.qualero.guhs.feature.maagwand;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Gametests van de maagwand.
 *
 * <ul>
 *   <li>{@link #tabelKlopt}: elk benoemd item bestaat, en de laaggrenzen kloppen.</li>
 *   <li>{@link #boerpItemBlijft}: te vroeg eten stopt je en gooit <em>niks</em>
 *       weg — geen hap, geen honger. Cooldown ernaast.</li>
 *   <li>{@link #trainvoerTelt}: elk trainvoertje van de volgende laag telt mee,
 *       ander voedsel niet.</li>
 *   <li>{@link #bonussen}: laag 2 en hoger eet sneller, laag 4 weert honger.</li>
 * </ul>
 */
public class MaagwandGameTests {

    private static final String BATCH = "maagwand";
    private static final String KAMER = "vadskracht_test_kamer";

    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Survival matters because magEten always allows a player with infinite materials.
        p.setGameMode(GameType.SURVIVAL);   // in creative mag alles
        p.getInventory().clearContent();
        // Without the tag, laag reads as MIN and teller as 0.
        GuhQuests.saved(p).remove(Maagwand.KEY);
        return p;
    }

    private static void eet(ServerPlayer p, ItemStack stack) {
        // Posting Finish directly runs opKlaar, and with it telTrainvoer, without a real eating
        // animation and without the magEten check.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, stack, 0, ItemStack.EMPTY));
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void tabelKlopt(GameTestHelper helper) {
        for (Maagwand.Stap s : Maagwand.STAPPEN)
            for (List<String> lijst : List.of(s.trainvoer(), s.opent()))
                for (String id : lijst)
                    helper.assertTrue(Maagwand.item(id).isPresent(),
                            "unknown food in the maagwand table: " + id);

        // kaas_knabbels is in no opent list, so it falls back to MIN. Fried knabbels sit in step
        // 2's opent list, so they need layer 2.
        helper.assertTrue(Maagwand.nodigeLaag(ModItems.KAAS_KNABBELS.get()) == Maagwand.MIN,
                "kaasknabbels may always");
        helper.assertTrue(Maagwand.nodigeLaag(ModItems.GEFRITUURDE_KAASKNABBELS.get()) == 2,
                "fried: layer 2");
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void boerpItemBlijft(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Layer 1 may not eat fried food: a burp, and that's it.
        ItemStack vads = new ItemStack(ModItems.GEFRITUURDE_KAASKNABBELS.get(), 3);
        helper.assertFalse(Maagwand.magEten(p, vads), "layer 1 may not");
        p.getFoodData().setFoodLevel(10);
        // A duration of 7 is above 2, so opTick returns early and no cooldown is set yet.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(p, vads, 7));
        helper.assertFalse(p.getCooldowns().isOnCooldown(vads), "not while still chewing");
        // At duration 2, magEten fails at layer 1, so the use stops and boer adds the 30-tick
        // cooldown.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(p, vads, 2));
        helper.assertTrue(p.getCooldowns().isOnCooldown(vads), "BOERP and a breather");
        // The eating never reaches Finish, so the stack count and food level stay as they were.
        helper.assertTrue(vads.getCount() == 3 && p.getFoodData().getFoodLevel() == 10,
                "nothing lost, nothing eaten");

        Maagwand.zet(p, 2, 0);
        helper.assertTrue(Maagwand.magEten(p, vads), "layer 2 may");

        // Creative gives infinite materials, so magEten passes regardless of layer.
        p.setGameMode(GameType.CREATIVE);
        helper.assertTrue(Maagwand.magEten(p,
                new ItemStack(ModItems.KAAS_KNABBELS.get())), "creative always may");
        GuhQuests.saved(p).remove(Maagwand.KEY);
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void trainvoerTelt(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Item knabbels = ModItems.KAAS_KNABBELS.get();
        // orElseThrow fails the test if this item is not registered.
        Item sate = Maagwand.item("kaasknabbelsate").orElseThrow();

        // Two different trainvoer kinds count together.
        eet(p, new ItemStack(knabbels));
        eet(p, new ItemStack(sate));
        // Both items are in step 2's training list, so each adds 1 to the same counter.
        helper.assertTrue(Maagwand.teller(p) == 2, "two kinds, one count");

        // Food of a higher layer doesn't count.
        eet(p, new ItemStack(ModItems.GEFRITUURDE_KAASKNABBELS.get()));
        // Fried knabbels are not in step 2's training list, so telTrainvoer returns without
        // counting.
        helper.assertTrue(Maagwand.teller(p) == 2, "not training food of this layer");

        // 99 plus one more training food reaches the goal of 100: the layer becomes 2 and the
        // counter resets to 0.
        Maagwand.zet(p, 1, 99);   // 1 to go
        eet(p, new ItemStack(knabbels));
        helper.assertTrue(Maagwand.laag(p) == 2 && Maagwand.teller(p) == 0,
                "100 eaten: Knabbelmaag");
        eet(p, new ItemStack(knabbels));
        // At layer 2 the next step leads to layer 3, whose training list lacks kaas_knabbels.
        helper.assertTrue(Maagwand.teller(p) == 0, "kaasknabbels no longer count");

        // Layer 5 has no next step: the top stays.
        Maagwand.zet(p, 5, 0);
        // stapNaar(6) returns null, so telTrainvoer stops before counting.
        eet(p, new ItemStack(ModItems.GEFRITUURDE_KAASKNABBELS.get()));
        helper.assertTrue(Maagwand.laag(p) == 5, "the top stays the top");
        GuhQuests.saved(p).remove(Maagwand.KEY);
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void bonussen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ItemStack hap = new ItemStack(ModItems.KAAS_KNABBELS.get());
        LivingEntityUseItemEvent.Start start =
                new LivingEntityUseItemEvent.Start(p, hap, InteractionHand.MAIN_HAND, 32);

        NeoForge.EVENT_BUS.post(start);
        // Layer 1 is below STOP_BIJ, so the duration stays 32.
        helper.assertTrue(start.getDuration() == 32, "layer 1 eats like everyone");

        Maagwand.zet(p, 2, 0);
        start = new LivingEntityUseItemEvent.Start(p, hap, InteractionHand.MAIN_HAND, 32);
        NeoForge.EVENT_BUS.post(start);
        // 32 * 3 / 4 = 24.
        helper.assertTrue(start.getDuration() == 24, "layer 2 eats faster");

        // At layer 2 hunger still applies.
        p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 100));
        // opEffect only blocks hunger from layer 4 up.
        helper.assertTrue(p.hasEffect(MobEffects.HUNGER), "cramps at layer 2");
        p.removeAllEffects();

        // Layer 4: hunger doesn't apply.
        Maagwand.zet(p, 4, 0);
        p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 100));
        // At layer 4 the Applicable result is DO_NOT_APPLY, so addEffect leaves no hunger effect.
        helper.assertFalse(p.hasEffect(MobEffects.HUNGER), "no cramps at layer 4");
        GuhQuests.saved(p).remove(Maagwand.KEY);
        helper.succeed();
    }
}
