/*
 * A plain item with no overrides of its own; all of its behaviour lives in code that checks what
 * an attacker holds.
 */
package nl.qualero.guhs.feature.einde2.spd1stad;

import net.minecraft.world.item.Item;

/**
 * Het kwallennet: een tik ermee vangt een kwal in plaats van hem te raken. Het vangen zelf doet
 * {@link Kwallen#tik}, vanuit de aanvalsluisteraar van {@link E2SpD1StadFeature}.
 */
public class KwallennetItem extends Item {

    public KwallennetItem(Properties properties) {
        super(properties);
    }
}
