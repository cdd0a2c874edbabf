/*
 * Registers the single bank-guh screen type in the menu register that the mod bus fills.
 */
package nl.qualero.guhs.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.menu.BankGuhMenu;

/** De schermen van de kern. */
public final class ModMenus {
    // Guhs registers this on the mod bus: ModMenus.MENU_TYPES.register(modBus)
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, Guhs.MODID);

    /**
     * BankGuhMenu::new is the factory the client uses to open the menu from a window id and
     * inventory. VANILLA_SET keeps it available whenever vanilla features are on.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BankGuhMenu>> BANK_GUH =
            MENU_TYPES.register("bank_guh", () -> new MenuType<>(BankGuhMenu::new, FeatureFlags.VANILLA_SET));

    private ModMenus() {}
}
