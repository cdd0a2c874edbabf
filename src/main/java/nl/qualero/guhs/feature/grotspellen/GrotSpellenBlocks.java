/*
 * Defines the cave-game blocks and the block-state properties they share: the treasure-ground tile
 * with its dig state, on-off puzzle lamps, a pot with a light stand, and small decorations with a
 * fixed shape. Each block adds its property in createBlockStateDefinition, which the block
 * constructor runs before the subclass sets its default state. The property added and the property
 * set as default must therefore be the same.
 */
package nl.qualero.guhs.feature.grotspellen;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** De blokken van de grotspellen: de schatgrond en de lampen van de puzzels, en de
 *  kleine decoratie met een eigen vorm of stand. */
public final class GrotSpellenBlocks {

    /** Lamp aan of uit (puzzellamp en lampjestegel). */
    public static final BooleanProperty AAN = BooleanProperty.create("aan");
    /** De licht-stand van een glimpotje, 0..4. */
    public static final IntegerProperty LICHT = IntegerProperty.create("licht", 0, 4);
    /** De lichtsterkte per {@link #LICHT}-stand. */
    public static final int[] LICHT_NIVEAU = {1, 4, 7, 10, 13};
    /** Hoe een vak van de schatgrond erbij ligt. */
    public static final EnumProperty<Staat> STAAT = EnumProperty.create("staat", Staat.class);

    /** De stand van een schatgrond-vak: buiten het spel (rust), nog dicht, of opgegraven met
     *  wat eronder zat. */
    public enum Staat implements StringRepresentable {
        RUST, DICHT, LEEG, SCHAT, GOUD, PIEP;

        /** De stand van een opgegraven vak met deze inhoud. */
        public static Staat van(SchatVeld.Inhoud inhoud) {
            // The switch is exhaustive over SchatVeld.Inhoud, so adding an Inhoud value without a
            // case stops compilation. RUST and DICHT never come from here.
            return switch (inhoud) {
                case LEEG -> LEEG;
                case SCHAT -> SCHAT;
                case GOUD -> GOUD;
                case PIEP -> PIEP;
            };
        }

        @Override
        public String getSerializedName() {
            // Serialized names are the lower-case constant names, such as rust or piep, and
            // blockstate files must use them.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Schatgrond: een vak van het schatgraven-veld. */
    public static class Schatgrond extends Block {
        public Schatgrond(BlockBehaviour.Properties p) {
            super(p);
            // New tiles start in RUST, outside any game.
            registerDefaultState(stateDefinition.any().setValue(STAAT, Staat.RUST));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(STAAT);
        }
    }

    /** Puzzellamp van de lichtjespuzzel. */
    public static class Puzzellamp extends Block {
        public Puzzellamp(BlockBehaviour.Properties p) {
            super(p);
            // Lamps start off, and Lampjestegel inherits both this default and the AAN property.
            registerDefaultState(stateDefinition.any().setValue(AAN, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(AAN);
        }
    }

    /** De lampjestegel: een lampje dat aan of uit staat, net als de puzzellamp. */
    public static class Lampjestegel extends Puzzellamp {
        public Lampjestegel(BlockBehaviour.Properties p) {
            super(p);
        }
    }

    /** Glimpotje: licht naar de {@link #LICHT}-stand. */
    public static class Glimpot extends Klein {
        public Glimpot(BlockBehaviour.Properties p) {
            // Measured in pixels of a 16-pixel block, the shape runs from 5 to 11, so it is 6 wide
            // and deep, centred, and 8 high.
            super(p, new double[]{5, 0, 5, 11, 8, 11});
            registerDefaultState(stateDefinition.any().setValue(LICHT, 1));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(LICHT);
        }
    }

    /** Glimplant: een laag plantje, zonder botsing. */
    public static class Glimplant extends Klein {
        public Glimplant(BlockBehaviour.Properties p) {
            // A 12 by 12 pixel footprint, 10 pixels high.
            super(p, new double[]{2, 0, 2, 14, 10, 14});
        }
    }

    /** Klein decoratieblok met één vorm (in pixels: x1, y1, z1, x2, y2, z2). */
    public static class Klein extends Block {
        private final VoxelShape vorm;

        /**
         * b must hold at least six values, in the order x1, y1, z1, x2, y2, z2. The shape is built
         * once and used for every state.
         */
        public Klein(BlockBehaviour.Properties p, double[] b) {
            super(p);
            this.vorm = Block.box(b[0], b[1], b[2], b[3], b[4], b[5]);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The shape is the same for every state and context, so a Glimpot's light stand does
            // not change its outline.
            return vorm;
        }
    }

    private GrotSpellenBlocks() {}
}
