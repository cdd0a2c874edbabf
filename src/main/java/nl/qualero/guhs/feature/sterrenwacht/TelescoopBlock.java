/*
 * Block with no behaviour of its own; its constructor passes the properties to NaarPlaatserBlock,
 * which supplies everything else.
 */
package nl.qualero.guhs.feature.sterrenwacht;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** De telescoop van de sterrenwacht: kijkt de kant op van wie hem neerzet. */
public class TelescoopBlock extends NaarPlaatserBlock {

    public TelescoopBlock(Properties properties) {
        super(properties);
    }
}
