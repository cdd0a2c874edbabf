/*
 * Game tests for the sleepwear feature, both in the slaapkleding batch on the empty template. The
 * first checks that every sleepwear piece has an item, a source and price, and a texture and icon
 * on the classpath. It then dresses one spawned guh in all six pieces and reads each slot back.
 * The second puts pyjama pieces one by one on a mock survival player and checks the set test, the
 * piece count, the bonus constants and the armour values.
 */
package nl.qualero.guhs.feature.slaapkleding;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.GuhClothingItem;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

public class SlaapkledingGameTests {

    private static final String EMPTY = "empty";

    /**
     * Elk stuk slaapkleding is een item met bron, prijs, textuur en icoon,
     * en een guh kan ze allemaal tegelijk dragen.
     */
    @GuhTest(template = EMPTY, batch = "slaapkleding")
    public static void slaapkledingAantrekken(GameTestHelper helper) {
        for (GuhClothes kledingstuk : SlaapkledingFeature.KLEDING) {
            helper.assertTrue(ModItems.clothingItem(kledingstuk) instanceof GuhClothingItem,
                    kledingstuk + " is an item");
            helper.assertTrue(KledingBronnen.bron(kledingstuk) != null
                            && KledingBronnen.prijs(kledingstuk) != null,
                    kledingstuk + " has a source and a price/hint");
            // The resource paths start with a slash, so they resolve from the classpath root
            // rather than from this class's package.
            helper.assertTrue(SlaapkledingGameTests.class.getResource(
                            "/assets/guhs/textures/entity/guh_clothes/" + kledingstuk.id() + ".png") != null,
                    kledingstuk + " has its texture");
            helper.assertTrue(SlaapkledingGameTests.class.getResource(
                            "/assets/guhs/textures/item/" + kledingstuk.id() + ".png") != null,
                    kledingstuk + " has its icon");
        }

        // Spot-checks one shop piece and the thank-you gift against the key constants, using
        // equals.
        helper.assertTrue(SlaapkledingFeature.WINKEL.equals(KledingBronnen.bron(GuhClothes.SLAAPMASKER))
                        && SlaapkledingFeature.VERHAAL.equals(KledingBronnen.bron(GuhClothes.KNUFFELTJE)),
                "the shop and Snoes' thank-you");

        // The spawn position is relative to the test structure.
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(2, 1, 2));
        for (GuhClothes kledingstuk : SlaapkledingFeature.KLEDING) {
            guh.wear(kledingstuk);
        }
        // Reading back only after all six are worn shows that no two pieces share a slot, since a
        // later piece would have replaced an earlier one.
        for (GuhClothes kledingstuk : SlaapkledingFeature.KLEDING) {
            helper.assertTrue(guh.getClothes(kledingstuk.slot) == kledingstuk,
                    "the guh wears " + kledingstuk + " (" + kledingstuk.slot + ")");
        }
        helper.succeed();
    }

    /**
     * Alleen de volledige pyjama geeft de setbonus.
     */
    @GuhTest(template = EMPTY, batch = "slaapkleding")
    public static void droompyjamaSetbonus(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        speler.setGameMode(GameType.SURVIVAL);

        // The bare player gives the baseline: no set and a count of 0.
        helper.assertTrue(!Droompyjama.draagtSet(speler) && Droompyjama.stukken(speler) == 0,
                "nothing on: no bonus");

        speler.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Droompyjama.MUTS.get()));
        speler.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Droompyjama.JASJE.get()));
        speler.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Droompyjama.BROEK.get()));
        // Three of the four pieces must count as 3 and still fail the set test.
        helper.assertTrue(!Droompyjama.draagtSet(speler) && Droompyjama.stukken(speler) == 3,
                "three pieces: not yet");

        speler.setItemSlot(EquipmentSlot.FEET, new ItemStack(Droompyjama.SLOFFEN.get()));
        helper.assertTrue(Droompyjama.draagtSet(speler) && Droompyjama.stukken(speler) == 4,
                "the whole set: the dream bonus");
        helper.assertTrue(Droompyjama.FADE_FACTOR < 1 && Droompyjama.VRAAG_TICKS < 20,
                "the bonus: a sooner bed question and a quicker fade");
        // The check covers every entry in the defense map, including BODY, not only the four worn
        // types.
        helper.assertTrue(Droompyjama.MATERIAAL.defense().values().stream().allMatch(v -> v == 1),
                "one soft point of armour per piece");
        helper.succeed();
    }
}
