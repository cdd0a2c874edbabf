/*
 * Declares the kaaskas block as a SausMachineBlock that creates a KaaskasBlockEntity for every
 * placed block, with a codec built from the properties alone.
 */
package nl.qualero.guhs.feature.kaaskas;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

import nl.qualero.guhs.feature.techsaus.SausMachineBlock;

/** Het blok van de kaaskas: een sausmachine met de {@link KaaskasBlockEntity} erin. */
public class KaaskasBlock extends SausMachineBlock {
    public static final MapCodec<KaaskasBlock> CODEC = simpleCodec(KaaskasBlock::new);

    public KaaskasBlock(BlockBehaviour.Properties properties) {
        // The block-entity factory is fixed here, which is why the codec only has to supply the
        // properties.
        super(properties, KaaskasBlockEntity::new);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }
}
