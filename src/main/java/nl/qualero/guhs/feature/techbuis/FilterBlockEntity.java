/*
 * Block entity of the filter block: a VakkenBlockEntity of type FILTER_BE with nine slots, the
 * same count the filter menus use.
 */
package nl.qualero.guhs.feature.techbuis;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.block.VakkenBlockEntity;

/** Het filterstuk van de techbuis: negen filtervakken die zeggen wat erdoor mag. */
public class FilterBlockEntity extends VakkenBlockEntity {
    public static final int VAKKEN = 9;

    public FilterBlockEntity(BlockPos pos, BlockState state) {
        super(TechbuisFeature.FILTER_BE.get(), pos, state, VAKKEN);
    }
}
