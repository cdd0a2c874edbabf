/*
 * Game tests covering the bonus dex pages and the Blubguh meter map. The page test checks
 * membership in the GuhDex lists and which pages map to characters. The map test uses a mock
 * survival player and the tem helper, which spawns a Blubguh, overrides its meter and kind, and
 * feeds it until it is tame. It then expects the taming to have filled boxes, reading them back
 * from the player's saved masks through BlubMeterkaart.rij and gevuld.
 */
package nl.qualero.guhs.feature.dexdromen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModItems;

/**
 * GameTests van de dexdromen: de extra dex-pagina's en de meterkaart (tientalvakjes en de gouden
 * vakjes voor 0 en 100).
 */
public class DexDromenGameTests {

    private static final String TUIN = "landdiertjes_test_tuin";

    @GuhTest(template = TUIN, batch = "dexdromen")
    public static void dexdromenPaginas(GameTestHelper helper) {
        // De extra-pagina's: bonus, nooit tellend.
        for (GuhVariant v : List.of(GuhVariant.BLUBGUH, GuhVariant.STERRENVISJE, GuhVariant.SNOES,
                GuhVariant.ZANDGUH, GuhVariant.WEKKERGUH, GuhVariant.ROMMELGUH,
                GuhVariant.DROOM_OMAGUH, GuhVariant.KUSSENGEVECHT_GUH, GuhVariant.BUBBELBADGUH)) {
            // A bonus page must be in ENTRIES and EXTRA but never in TELLEND, so it shows in the
            // dex without counting toward completion.
            helper.assertTrue(GuhDex.ENTRIES.contains(v) && GuhDex.EXTRA.contains(v)
                            && !GuhDex.TELLEND.contains(v),
                    v + ": a bonus page");
        }
        // Beide Snoeses vullen één pagina.
        helper.assertTrue(GuhVariant.ofCharacter(GuhNpcEntity.Kind.SNOES) == GuhVariant.SNOES
                        && GuhVariant.ofCharacter(GuhNpcEntity.Kind.SNOES_BLIJ) == GuhVariant.SNOES,
                "both Snoeses fill Snoes' page");
        // Wezen-pagina's hebben geen karakter; karakter-pagina's wel.
        helper.assertTrue(GuhVariant.BLUBGUH.npcKind() == null && GuhVariant.STERRENVISJE.npcKind() == null
                        && GuhVariant.ZANDGUH.npcKind() == GuhNpcEntity.Kind.ZANDGUH,
                "creature pages vs character pages");
        helper.assertTrue(GuhDex.isCreaturePage(GuhVariant.STERRENVISJE),
                "the sterrenvisje is a creature page");
        helper.succeed();
    }

    @GuhTest(template = TUIN, batch = "dexdromen")
    public static void meterkaartVultBijTemmen(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        BlockPos abs = helper.absolutePos(new BlockPos(4, 1, 4));
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        BlubSnoes.zet(p, true);
        // A fresh mock player has no saved rows, so rij falls back to 0 for every kind and the
        // total is 0.
        helper.assertTrue(BlubMeterkaart.gevuld(BlubMeterkaart.kaart(p)) == 0, "an empty map to begin with");

        // Meter 47 op de weide kleurt het vakje 40-49 (bit 4).
        tem(helper, p, 47, BlubTrekking.Soort.WEIDE);
        int weide = BlubMeterkaart.rij(p, BlubTrekking.Soort.WEIDE);
        // 47 / 10 = 4, so bits gives 1 << 4 = 16; no golden bit is added because the meter is
        // neither 0 nor 100.
        helper.assertTrue(weide == 1 << 4, "a weide Blub of 47 fills the box 40-49: " + weide);

        // 0 en 100: het eerste en laatste tientalvakje plus beide gouden vakjes.
        tem(helper, p, 0, BlubTrekking.Soort.BLAUW);
        tem(helper, p, 100, BlubTrekking.Soort.BLAUW);
        int blauw = BlubMeterkaart.rij(p, BlubTrekking.Soort.BLAUW);
        // Meter 0 sets bit 0 plus golden bit 10 (1024). Meter 100 gives 100 / 10 = 10, clamped to
        // 9 (512), plus golden bit 11 (2048), for a total of 3585.
        helper.assertTrue(blauw == (1 | 512 | 1024 | 2048), "0 and 100: the first and last box and both golden ones: " + blauw);
        // One weide box plus four blauw boxes makes 5. The 60 assumes exactly five Soort values at
        // 12 boxes each.
        helper.assertTrue(BlubMeterkaart.gevuld(BlubMeterkaart.kaart(p)) == 5
                && BlubMeterkaart.VAKJES == 5 * 12, "5 of the 60 boxes");
        // De tientallen-mapping los.
        helper.assertTrue(BlubMeterkaart.bits(95) == (1 << 9) && BlubMeterkaart.bits(9) == 1, "the tenths");
        helper.succeed();
    }

    /** Spawn een Blubguh met deze meter en soort en tem hem met kaasknabbels. */
    private static void tem(GameTestHelper helper, ServerPlayer p, int meter, BlubTrekking.Soort soort) {
        BlubGuhEntity b = helper.spawn(BlubFeature.BLUBGUH.get(), new BlockPos(5, 1, 5));
        BlubTrekking.Waarden w = b.waarden();
        // Only the meter and kind are replaced; the rolled tint and size are kept.
        b.zetWaarden(new BlubTrekking.Waarden(meter, soort, w.tint(), w.grootte()));
        // At most 80 attempts, stopping as soon as it is tame. The hand is refilled with 16
        // knabbels each time so a spent stack never ends the attempts early.
        for (int i = 0; i < 80 && !b.isTame(); i++) {
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));
            b.mobInteract(p, InteractionHand.MAIN_HAND);
        }
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.assertTrue(b.isTame(), "tamed (meter " + meter + ")");
        // Removes the Blubguh so the next call, which spawns at the same spot, does not share it
        // with an earlier one.
        b.discard();
    }
}
