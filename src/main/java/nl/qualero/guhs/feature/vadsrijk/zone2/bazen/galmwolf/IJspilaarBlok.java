package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.galmwolf;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Een Galm-IJspilaar van de Galmwolf: een ijsblok dat de galm afschermt. Een pilaar die de galm opvangt
 * barst eerst en valt de tweede keer weg; de pilaren worden na de baas hersteld.
 */
public class IJspilaarBlok extends Block {

    public static final MapCodec<IJspilaarBlok> CODEC = simpleCodec(IJspilaarBlok::new);

    /** 0 = heel, 1 = gebarsten (de volgende galm breekt de pilaar). */
    public static final IntegerProperty BARST = IntegerProperty.create("barst", 0, 1);

    public IJspilaarBlok(BlockBehaviour.Properties props) {
        super(props);
        // Fresh pillar blocks start at BARST 0, so zetPilaar always places whole pillars.
        registerDefaultState(stateDefinition.any().setValue(BARST, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // BARST must be registered here, or setValue and getValue on it throw.
        b.add(BARST);
    }
}
