package nl.qualero.guhs.feature.kermiskraam;

import net.minecraft.world.item.Item;

/** Snoep van de kermiskramen: churros, suikerspin, poffertjes, oliebollen. */
public class KraamEten extends Item {

    public KraamEten(Item.Properties properties) {
        super(properties);
    }
}
