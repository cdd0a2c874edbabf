/*
 * Holds the frying pan's recipe table as one ordered list of input-to-output pairs, each marked
 * free or learnable, plus the multi-ingredient Vetste Hap craft. vind scans the table for the
 * first recipe whose input matches, and SnackRecepten builds its learnable id list from the same
 * table. maakVetsteHap checks all four needs before taking anything, then takes from the held
 * stack, the inventory and the pan's fat.
 */
package nl.qualero.guhs.feature.frituur;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.block.entity.FryingPanBlockEntity;
import nl.qualero.guhs.feature.kaasmijn.KaasmijnFeature;
import nl.qualero.guhs.registry.ModItems;

/**
 * Het recepten-register voor de pan.
 *
 * <p>Recepten mogen op elkaar voortbouwen: de uitkomst van het ene recept kan
 * de invoer van het volgende zijn.
 */
public final class FrituurRecepten {

    /**
     * The cost of one Vetste Hap. The same four values go into the shortfall message, so its text
     * always matches the check.
     */
    public static final int HAP_DRIEDUBBEL = 16;
    public static final int HAP_KROKETTEN = 4;
    public static final int HAP_FRIKANDELLEN = 4;
    public static final int HAP_VET = 16;

    /**
     * in and uit are suppliers so the table can name registry holders before they resolve. leren
     * marks a recipe the player must learn first; false means a free recipe.
     */
    public record Recept(String id, Supplier<? extends Item> in, Supplier<? extends Item> uit,
                         boolean leren) {}

    private static Recept vrij(String id, Supplier<? extends Item> in, Supplier<? extends Item> uit) {
        return new Recept(id, in, uit, false);
    }

    private static Recept leren(String id, Supplier<? extends Item> in, Supplier<? extends Item> uit) {
        return new Recept(id, in, uit, true);
    }

    /** De Vetste Hap, uit driedubbel gefrituurde kaasknabbels. */
    public static final Recept VETSTE_HAP = leren("vetste_hap", FrituurFeature.DRIEDUBBEL, FrituurFeature.VETSTE_HAP);

    /**
     * VETSTE_HAP must stay declared above this list. Static fields initialise in text order, so a
     * later declaration would put null into ALLE. Outputs feed later inputs: knabbels → gefrituurd
     * → dubbel → driedubbel → Vetste Hap, and potato → kaassaus → guhspeciaal.
     */
    public static final List<Recept> ALLE = List.of(
            vrij("gefrituurde_kaasknabbels", ModItems.KAAS_KNABBELS, ModItems.GEFRITUURDE_KAASKNABBELS),
            vrij("gebakken_guh_vis", ModItems.GUH_VIS, ModItems.GEBAKKEN_GUH_VIS),
            vrij("dubbel_gefrituurde_kaasknabbels", ModItems.GEFRITUURDE_KAASKNABBELS, FrituurFeature.DUBBEL),
            vrij("driedubbel_gefrituurde_kaasknabbels", FrituurFeature.DUBBEL, FrituurFeature.DRIEDUBBEL),
            vrij("patatje_kaassaus", () -> Items.POTATO, FrituurFeature.PATATJE_KAASSAUS),
            leren("patatje_vads", () -> Items.BAKED_POTATO, FrituurFeature.PATATJE_VADS),
            leren("patatje_oorlog", () -> Items.POISONOUS_POTATO, FrituurFeature.PATATJE_OORLOG),
            leren("patatje_guhspeciaal", FrituurFeature.PATATJE_KAASSAUS, FrituurFeature.PATATJE_GUHSPECIAAL),
            leren("kaaskroket", KaasmijnFeature.KAASBROK, FrituurFeature.KAASKROKET),
            leren("frikandel_guhspeciaal", () -> Items.PORKCHOP, FrituurFeature.FRIKANDEL),
            leren("bitterguhllen", () -> Items.BEEF, FrituurFeature.BITTERGUHLLEN),
            leren("kaassoufflguh", () -> Items.BREAD, FrituurFeature.KAASSOUFFLGUH),
            VETSTE_HAP);

    @Nullable
    public static Recept vind(ItemStack stack) {
        for (Recept r : ALLE) {
            if (stack.is(r.in().get())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Maakt De Vetste Hap van de driedubbele kaasknabbels in de hand, kroketten
     * en frikandellen uit de inventaris en vet uit de pan. In creative blijven
     * de items staan; het vet gaat altijd op.
     */
    public static boolean maakVetsteHap(Player player, ItemStack hand, FryingPanBlockEntity pan) {
        Inventory inv = player.getInventory();
        // All four needs are checked before anything is taken, so a shortfall leaves the hand,
        // inventory and fat untouched. Example: 17 in hand, 5 croquettes, 4 frikandellen and 64
        // fat passes.
        if (hand.getCount() >= HAP_DRIEDUBBEL
                && inv.countItem(FrituurFeature.KAASKROKET.get()) >= HAP_KROKETTEN
                && inv.countItem(FrituurFeature.FRIKANDEL.get()) >= HAP_FRIKANDELLEN
                && pan.getCharges() >= HAP_VET) {
            if (!player.getAbilities().instabuild) {
                hand.shrink(HAP_DRIEDUBBEL);
                haalWeg(inv, FrituurFeature.KAASKROKET.get(), HAP_KROKETTEN);
                haalWeg(inv, FrituurFeature.FRIKANDEL.get(), HAP_FRIKANDELLEN);
            }
            // Fat leaves the pan in creative too; 64 becomes 48.
            pan.setCharges(pan.getCharges() - HAP_VET);
            // The result goes into the inventory, not the hand, which may still hold leftover
            // driedubbel. If no slot fits, it is dropped at the player.
            inv.placeItemBackInInventory(new ItemStack(FrituurFeature.VETSTE_HAP.get()));
            return true;
        } else {
            player.sendOverlayMessage(Component.translatable(
                    "block.guhs.frying_pan.vetste_hap_nodig",
                    HAP_DRIEDUBBEL, HAP_KROKETTEN, HAP_FRIKANDELLEN, HAP_VET));
            return false;
        }
    }

    /**
     * Takes from slots in index order until aantal reaches zero, so several small stacks can be
     * drained. Example: croquettes of 2 and 3 in two slots with aantal 4: the first slot gives 2,
     * the second gives 2 and keeps 1.
     */
    private static void haalWeg(Inventory inv, Item item, int aantal) {
        for (int i = 0; i < inv.getContainerSize() && aantal > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                int weg = Math.min(aantal, s.getCount());
                s.shrink(weg);
                aantal -= weg;
            }
        }
    }

    private FrituurRecepten() {}
}
