/*
 * Decides whether a stack may be kept on the home side. mag runs a fixed series of checks in order
 * and returns true on the first match: zone 9 ornaments, clothing items, the kite material, the
 * small flags, any deco block in three registries, one item by registry key, the kitchen set, and
 * block items whose block is a bean bag or a cushion. Anything that matches none of them falls
 * through to false, so vanilla blocks and ordinary items are never home goods.
 */
package nl.qualero.guhs.feature.vadsrijk.scheiding;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen;
import nl.qualero.guhs.feature.vadsrijk.economie.DecoBlock;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8LevenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.Z9Sier;
import nl.qualero.guhs.item.GuhClothingItem;
import nl.qualero.guhs.registry.ModBlocks;

/** Wat thuis mag liggen: Vadsrijk-deco, kleding en de Guhs-meubels. */
public final class ThuisWaren {

    private ThuisWaren() {}

    public static boolean mag(ItemStack s) {
        // An empty stack is refused before getItem is read, so an empty slot never counts as a
        // home good.
        if (s.isEmpty()) return false;
        Item i = s.getItem();
        // Sier uit zone 9.
        if (Z9Sier.is(i)) return true;
        if (i instanceof GuhClothingItem || i == Materialen.VLIEGER.get()
                || i == ModBlocks.VLAGGETJES.get().asItem()) return true;
        // Each deco list is searched by comparing the stack's item with every block's asItem, so
        // the cost grows with the length of the lists.
        for (DeferredBlock<DecoBlock> d : EcoSpul.DECO)
            if (i == d.get().asItem()) return true;
        // De deco van zone 8 telt ook mee.
        for (DeferredBlock<DecoBlock> d : Z8SpelenRegistry.DECO)
            if (i == d.get().asItem()) return true;
        for (DeferredBlock<DecoBlock> d : Z8LevenRegistry.DECO)
            if (i == d.get().asItem()) return true;
        // This item is matched by the string form of its registry key rather than by item
        // identity, so the key has to stay exactly "guhs:vr_z8_oliekannetje".
        if (BuiltInRegistries.ITEM.getKey(i).toString().equals("guhs:vr_z8_oliekannetje")) return true;
        // De keukenset: stoel, tafel en bank.
        if (i == ModBlocks.GUH_STOEL.get().asItem() || i == ModBlocks.GUH_TAFEL.get().asItem()
                || i == ModBlocks.GUH_BANK.get().asItem()) return true;
        // Alle Guh-zitzakken en -kussens.
        return i instanceof BlockItem b && (ModBlocks.ZITZAKKEN.values().stream().anyMatch(z -> z.get() == b.getBlock())
                || ModBlocks.KUSSENS.values().stream().anyMatch(k -> k.get() == b.getBlock()));
    }
}
