/*
 * Defines the knabbelspelen can block and its three-way shift state. Schuif supplies the property
 * values and their serialized names, and Blik stores one of them per block state. A new can starts
 * at MIDDEN, and a mirror swaps LINKS and RECHTS.
 */
package nl.qualero.guhs.feature.knabbelspelen;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** De blokken van de knabbelspelen. */
public final class KnabbelspelenBlocks {

    private KnabbelspelenBlocks() {}

    /** Naar welke kant een blik geschoven staat. */
    public enum Schuif implements StringRepresentable {
        LINKS, MIDDEN, RECHTS;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercase form fixed whatever the system locale is. This
            // matters because block state values must be lowercase, and those names appear in
            // blockstate files and commands.
            return name().toLowerCase(Locale.ROOT);
        }

        /** De andere kant; het midden blijft het midden. */
        public Schuif gespiegeld() {
            return this == LINKS ? RECHTS : this == RECHTS ? LINKS : MIDDEN;
        }
    }

    /** Een blik om om te gooien; gespiegeld schuift het naar de andere kant. */
    public static class Blik extends Block {

        /**
         * The property is named "schuif" and has the values links, midden and rechts.
         */
        public static final EnumProperty<Schuif> SCHUIF = EnumProperty.create("schuif", Schuif.class);

        public Blik(Properties properties) {
            super(properties);
            // By the time this runs, the Block constructor has already built stateDefinition,
            // including SCHUIF. This line fixes the default so that a newly placed can starts in
            // MIDDEN.
            registerDefaultState(stateDefinition.any().setValue(SCHUIF, Schuif.MIDDEN));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Without this line the state definition has no SCHUIF, and the constructor's setValue
            // would fail.
            builder.add(SCHUIF);
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // Both real mirrors flip the side, whether left-right or front-back. For example,
            // LINKS becomes RECHTS, while MIDDEN stays MIDDEN.
            return mirror == Mirror.NONE ? state : state.setValue(SCHUIF, state.getValue(SCHUIF).gespiegeld());
        }
    }
}
