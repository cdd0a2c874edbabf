// Stand-in for NeoForge's IMenuTypeExtension: only the members that the mod calls.
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension {
    /** A menu type whose client side is made with the extra data the server sent. */
    static <T extends net.minecraft.world.inventory.AbstractContainerMenu> net.minecraft.world.inventory.MenuType<T> create(
            net.neoforged.neoforge.network.IContainerFactory<T> factory) {
        return new net.minecraft.world.inventory.MenuType<>(factory, net.minecraft.world.flag.FeatureFlags.VANILLA_SET);
    }
}
