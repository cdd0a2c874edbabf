/*
 * Builds the mod's single creative tab, whose icon and contents come from suppliers that run only
 * when the game builds the tab. The cheese item is always added first, then whatever
 * Features.creative passes to the output, in the order it passes it.
 */
package nl.qualero.guhs.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.Features;

/** De eigen creative-tab, met alles wat de features erin leggen ({@link Features#creative}). */
public final class ModCreativeTabs {
    // Guhs registers this on the mod bus: ModCreativeTabs.TABS.register(modBus)
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, Guhs.MODID);

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> GUHS_TAB = TABS.register("guhs",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.guhs"))
                    .icon(() -> new ItemStack(ModItems.KAAS_KNABBELS.get()))
                    .displayItems((params, output) -> {
                        // Also the tab's icon, and added before any feature items so it always
                        // leads the list.
                        output.accept(new ItemStack(ModItems.KAAS_KNABBELS.get()));
                        Features.creative(output::accept);
                    })
                    .build());

    private ModCreativeTabs() {}
}
