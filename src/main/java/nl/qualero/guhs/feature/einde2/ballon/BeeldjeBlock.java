/*
 * A decorative block with only default block behaviour; its properties come from where it is
 * registered.
 */
package nl.qualero.guhs.feature.einde2.ballon;

import net.minecraft.world.level.block.Block;

/** Het beeldje van de vredesballon: een sierblok, het aandenken aan de ballontocht. */
public class BeeldjeBlock extends Block {

    public BeeldjeBlock(Properties properties) {
        super(properties);
    }
}
