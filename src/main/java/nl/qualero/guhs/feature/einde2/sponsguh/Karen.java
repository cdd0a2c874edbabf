package nl.qualero.guhs.feature.einde2.sponsguh;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Helpers om het gezicht van een Karen-blok te zetten en te lezen. */
public final class Karen {
    /** De gezichten. */
    public static final int NEUTRAAL = 0;
    /**
     * The faces are the values of the GEZICHT block state.
     */
    public static final int BLIJ = 1;
    public static final int BOOS = 2;
    public static final int ZUCHT = 3;

    /** Zet het gezicht op een Karen-blok (alleen op de server). Doet niks als er op de plek iets anders staat. */
    public static void zetGezicht(Level level, BlockPos pos, int gezicht) {
        BlockState state = level.getBlockState(pos);
        // Does nothing on the client or when the block isn't a Karen.
        if (level.isClientSide() || !state.is((Block) E2SponsguhFeature.KAREN.get())) {
            return;
        }
        // Out of range is clamped, e.g. 7 becomes 3 and -1 becomes 0. Flag 3 updates neighbours
        // and sends the change to clients.
        level.setBlock(pos, state.setValue((Property) SponsguhBlokken.KarenBlock.GEZICHT, Mth.clamp(gezicht, 0, 3)), 3);
    }

    /** 't Gezicht, of -1 als 't geen Karen is. */
    public static int gezicht(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is((Block) E2SponsguhFeature.KAREN.get())
                ? (Integer) state.getValue((Property) SponsguhBlokken.KarenBlock.GEZICHT) : -1;
    }

    private Karen() {}
}
