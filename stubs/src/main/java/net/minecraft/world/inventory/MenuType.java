// Stand-in for Minecraft's MenuType: only the members that the mod calls.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    /** Makes the menu on the client side, from its id and the player's inventory. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, net.minecraft.world.entity.player.Inventory inventory);
    }

    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>(ChestMenu::oneRow, net.minecraft.world.flag.FeatureFlags.VANILLA_SET);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows, net.minecraft.world.flag.FeatureFlags.VANILLA_SET);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(ChestMenu::sixRows, net.minecraft.world.flag.FeatureFlags.VANILLA_SET);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor, net.minecraft.world.flag.FeatureFlagSet requiredFeatures) {
        // The feature flags are dropped in this stub; Minecraft keeps them on the type.
        this.constructor = constructor;
    }

    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** NeoForge's: makes the client's menu from the extra data the server wrote when it opened it. */
    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf data) {
        return constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> f
                ? f.create(containerId, inventory, data) : create(containerId, inventory);
    }
}
