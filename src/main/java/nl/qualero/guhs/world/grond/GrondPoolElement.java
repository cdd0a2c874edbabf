/*
 * Single pool element that carries a floor offset, vloer, beside the usual template, processors,
 * projection and liquid settings. FlatJigsawStructure.opGrond looks for pieces with this element
 * and shifts them so that minY plus vloer lands on the ground height. With vloer 2, a piece whose
 * bottom is at y 60 has its floor at 62.
 */
package nl.qualero.guhs.world.grond;

import java.util.Optional;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Een stuk dat op de grond staat: na het in elkaar zetten schuift
 * {@link nl.qualero.guhs.world.FlatJigsawStructure#opGrond} het omhoog of omlaag tot zijn vloer op
 * de grond ligt. {@link #vloer()} is hoeveel blokken boven de onderkant van het stuk je op de vloer
 * staat.
 */
public class GrondPoolElement extends SinglePoolElement {

    private final int vloer;

    public GrondPoolElement(Either<Identifier, StructureTemplate> template, Holder<StructureProcessorList> processors,
            StructureTemplatePool.Projection projection, Optional<LiquidSettings> liquid, int vloer) {
        super(template, processors, projection, liquid);
        this.vloer = vloer;
    }

    /** Hoeveel blokken boven de onderkant van het stuk je op de vloer staat. */
    public int vloer() {
        return vloer;
    }

    @Override
    public String toString() {
        // Shows the template location and the floor offset, which tells pieces apart when they are
        // printed.
        return "Grond[" + getTemplateLocation() + ", vloer " + vloer + "]";
    }
}
