/*
 * Hands an item stack to a server player's inventory in two ways: geef reports through its result
 * whether the inventory took it, while legTerug reports nothing.
 */
package nl.qualero.guhs.feature.scheidingproef;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ThuisGeverProef {

    private ThuisGeverProef() {}

    public static boolean geef(ServerPlayer speler, ItemStack stapel) {
        return speler.getInventory().add(stapel);
    }

    public static void legTerug(ServerPlayer speler, ItemStack stapel) {
        speler.getInventory().placeItemBackInInventory(stapel);
    }
}
