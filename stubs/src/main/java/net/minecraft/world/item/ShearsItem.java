// Stand-in for Minecraft's ShearsItem: only the members that the mod calls.
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) {
        super(properties);
    }

    /** The shears' mining rules: cobweb and leaves fast, wool a bit faster. */
    public static net.minecraft.world.item.component.Tool createToolProperties() {
        // No rules, unlike Minecraft's cobweb, leaves and wool speeds.
        return new net.minecraft.world.item.component.Tool(java.util.List.of(), 1.0F, 1, true);
    }
}
