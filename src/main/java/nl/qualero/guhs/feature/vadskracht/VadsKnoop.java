package nl.qualero.guhs.feature.vadskracht;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/** Een blok dat meedoet in het vadskracht-net. */
public interface VadsKnoop {

    /**
     * By default a node connects on every side, has no distant members and adds no readout lines.
     * vadsRegels lines always come after all the net lines.
     */
    BlockPos vadsPlek();

    /** Verbindt deze knoop naar de gegeven kant? Standaard ja. */
    default boolean vadsVerbindt(Direction kant) { return true; }

    /** Plekken die ook bij dit net horen zonder ertegenaan te zitten. */
    default Collection<BlockPos> vadsVerre() { return List.of(); }

    /** Eigen regels voor de uitlezing van deze knoop. */
    default void vadsRegels(Consumer<Component> regels) {}
}
