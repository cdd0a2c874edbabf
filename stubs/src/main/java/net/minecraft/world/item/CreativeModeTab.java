// Stand-in for Minecraft's CreativeModeTab: only the members that the mod calls.
package net.minecraft.world.item;

/** A tab of the creative inventory: a title, an icon and the items it shows. */
public class CreativeModeTab {
    /** Where a tab puts its items. */
    @FunctionalInterface
    public interface Output {
        void accept(net.minecraft.world.item.ItemStack stack);
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public record ItemDisplayParameters(net.minecraft.world.flag.FeatureFlagSet enabledFeatures, boolean hasPermissions) {}

    private final net.minecraft.network.chat.Component title;
    private final java.util.function.Supplier<net.minecraft.world.item.ItemStack> icon;
    private final DisplayItemsGenerator generator;

    CreativeModeTab(net.minecraft.network.chat.Component title, java.util.function.Supplier<net.minecraft.world.item.ItemStack> icon,
            DisplayItemsGenerator generator) {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    public static Builder builder() { return new Builder(); }

    public net.minecraft.network.chat.Component getDisplayName() { return title; }

    public net.minecraft.world.item.ItemStack getIconItem() { return icon.get(); }

    /** The items of this tab, in order. */
    public java.util.List<net.minecraft.world.item.ItemStack> getDisplayItems() {
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        // Each call runs the generator again with the vanilla feature set and permissions granted;
        // Minecraft builds the list once from the session's parameters and keeps it.
        generator.accept(new ItemDisplayParameters(net.minecraft.world.flag.FeatureFlags.VANILLA_SET, true), out::add);
        return out;
    }

    public static class Builder {
        private net.minecraft.network.chat.Component title = net.minecraft.network.chat.Component.empty();
        private java.util.function.Supplier<net.minecraft.world.item.ItemStack> icon = () -> net.minecraft.world.item.ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> { };

        public Builder title(net.minecraft.network.chat.Component title) { this.title = title; return this; }
        public Builder icon(java.util.function.Supplier<net.minecraft.world.item.ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        @SafeVarargs
        public final Builder withTabsBefore(net.minecraft.resources.ResourceKey<CreativeModeTab>... tabs) { return this; }
        @SafeVarargs
        public final Builder withTabsAfter(net.minecraft.resources.ResourceKey<CreativeModeTab>... tabs) { return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }
}
