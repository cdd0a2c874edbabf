/*
 * An Item that only stores the Tier it was built with (iron, diamond or netherite) and returns it
 * through getTier.
 */
package nl.qualero.guhs.item;

import net.minecraft.world.item.Item;

/** Guh-pantser met een tier. */
public class GuhArmorItem extends Item {

    public enum Tier {
        IRON,
        DIAMOND,
        NETHERITE
    }

    private final Tier tier;

    public GuhArmorItem(Tier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public Tier getTier() {
        return tier;
    }
}
