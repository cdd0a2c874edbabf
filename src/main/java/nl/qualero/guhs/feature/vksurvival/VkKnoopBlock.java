/*
 * Base for blocks in the vadskracht network. Subclasses say which sides connect, how much power
 * they ask and an optional readout line. The net reports power through stroom, which flips the
 * shared AAN property only on a real change. Removing such a block makes VadsKracht rebuild the
 * nets around its position, so neighbours reconnect without it.
 */
package nl.qualero.guhs.feature.vksurvival;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import nl.qualero.guhs.feature.vadskracht.VadsKracht;

/**
 * Een blok dat meedoet in het vadskracht-net via een {@link VkKern}: het zegt naar welke kanten
 * het verbindt, hoeveel het vraagt, en toont met {@link #AAN} of er stroom is. Elke subklasse
 * zet {@link #AAN} zelf in zijn staat.
 */
public abstract class VkKnoopBlock extends BaseEntityBlock {
    /**
     * Shared powered flag; stroom only acts on states that have it.
     */
    public static final BooleanProperty AAN = BooleanProperty.create("aan");

    protected VkKnoopBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Verbindt het blok in deze staat naar die kant? */
    public abstract boolean verbindt(BlockState staat, Direction kant);

    /** Hoeveel vadskracht het blok vraagt; standaard niets. */
    public int vraag(BlockState staat) {
        return 0;
    }

    /** Een eigen regel voor de uitlezing, of null. */
    @Nullable
    public Component regel(BlockState staat) {
        return null;
    }

    /** De stroom van het net: zet {@link #AAN} als die verandert. */
    public void stroom(ServerLevel level, BlockPos pos, BlockState staat, boolean aan) {
        // Writing only on a change avoids block updates every time the net reports the same state.
        // Subclasses without AAN are ignored.
        if (staat.hasProperty(AAN) && staat.getValue(AAN) != aan) {
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            level.setBlock(pos, staat.setValue(AAN, aan), Block.UPDATE_ALL);
        }
    }

    @Override
    protected RenderShape getRenderShape(BlockState staat) {
        // Draws the block with its normal model.
        return RenderShape.MODEL;
    }

    /** Weg: de netten eromheen opnieuw lezen. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState staat, ServerLevel level, BlockPos pos, boolean moved) {
        // The parent's neighbour handling runs first, then the nets around the old position are
        // rebuilt.
        super.affectNeighborsAfterRemoval(staat, level, pos, moved);
        VadsKracht.herbouw(level, pos);
    }
}
