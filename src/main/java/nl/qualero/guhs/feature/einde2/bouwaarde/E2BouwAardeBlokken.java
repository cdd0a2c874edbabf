/*
 * Groups the earth build's own blocks as nested types; the holder itself cannot be instantiated,
 * and its cabbage block adds no behaviour.
 */
package nl.qualero.guhs.feature.einde2.bouwaarde;

import net.minecraft.world.level.block.Block;

/** De eigen blokken van de aardestam-bouw. */
public final class E2BouwAardeBlokken {

    /** Een kool van de koolkraam, als sierblok. */
    public static class Kool extends Block {
        public Kool(Properties properties) {
            super(properties);
        }
    }

    private E2BouwAardeBlokken() {
    }
}
