/*
 * Defines the model layer locations of the guh villagers and the factories that build each layer.
 * Adult and child reuse the game's villager body on a 64 × 64 texture, the iron guhlem reuses the
 * iron golem layer, and the hats layer is an empty head carrying four empty parts. A renderer
 * bakes a layer through its location, as IJzerguhlemRenderer does with IJZERGUHLEM.
 */
package nl.qualero.guhs.feature.guhvillagers.client;

import net.minecraft.client.model.animal.golem.IronGolemModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.npc.VillagerModel;

import nl.qualero.guhs.Guhs;

/**
 * De modellagen van de guh-villagers: volwassen, kind, de hoedjes en de ijzerguhlem.
 *
 * <p>De vormen (blokjes) van de guh staan niet in de code; volwassen en kind gaan uit van het
 * villager-lijf van het spel, de ijzerguhlem van de ijzeren golem, en de hoedjes zijn de vier
 * delen aan het hoofd die {@link GuhVillagerHoedjesModel} opzoekt.
 */
public final class GuhVillagerModellen {

    /**
     * Locations under the mod's own ids, each with layer name "main"; the factories below supply
     * their contents.
     */
    public static final ModelLayerLocation VOLWASSEN = new ModelLayerLocation(Guhs.id("guh_villager"), "main");
    public static final ModelLayerLocation KIND = new ModelLayerLocation(Guhs.id("guh_villager_kind"), "main");
    public static final ModelLayerLocation HOEDJES = new ModelLayerLocation(Guhs.id("guh_villager_hoedjes"), "main");
    public static final ModelLayerLocation IJZERGUHLEM = new ModelLayerLocation(Guhs.id("ijzerguhlem"), "main");

    private GuhVillagerModellen() {}

    public static LayerDefinition volwassen() {
        return LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64);
    }

    /** Het kind heeft hetzelfde lijf; de renderer tekent het op {@link GuhVillagerRenderer#KIND_SCHAAL}. */
    public static LayerDefinition kind() {
        // Built exactly as in volwassen, so both layers have the same parts and texture size.
        return LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64);
    }

    /** Het hoofd met de vier hoedjes: toverhoed, mijnhelm, vadsbril en kristalband. */
    public static LayerDefinition hoedjes() {
        MeshDefinition mesh = new MeshDefinition();
        // The head and hat parts hold no cubes and sit at the origin with zero rotation; the part
        // names are what a model looks up.
        PartDefinition hoofd = mesh.getRoot().addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        for (String hoedje : new String[] {"toverhoed", "mijnhelm", "vadsbril", "kristalband"}) {
            hoofd.addOrReplaceChild(hoedje, CubeListBuilder.create(), PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition ijzerguhlem() {
        return IronGolemModel.createBodyLayer();
    }
}
