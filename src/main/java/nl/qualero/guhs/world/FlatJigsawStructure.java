package nl.qualero.guhs.world;

import java.util.Optional;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Een jigsaw-structuur in een omhulsel: het omhulsel zoekt zijn startpunt met de binnenste
 * jigsaw ({@link #jigsaw()}), die ook los gegenereerd kan worden als het gewone genereren niet lukt.
 */
public class FlatJigsawStructure extends Structure {

    /** Het soort van dit omhulsel; de binnenste jigsaw wordt niet mee opgeslagen. */
    public static final StructureType<FlatJigsawStructure> TYPE = () -> MapCodec.unit(() -> {
        throw new IllegalStateException("FlatJigsawStructure is made in code, not read");
    });

    private final Structure jigsaw;

    public FlatJigsawStructure(StructureSettings settings, Structure jigsaw) {
        super(settings);
        this.jigsaw = jigsaw;
    }

    /** De binnenste jigsaw. */
    public Structure jigsaw() {
        return jigsaw;
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        return jigsaw.findValidGenerationPoint(context);
    }
}
