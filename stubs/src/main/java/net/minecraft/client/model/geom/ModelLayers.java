// Stand-in for Minecraft's ModelLayers: only the members that the mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** The game's own model layers that the mod names. */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation SLIME = main("slime");
    public static final ModelLayerLocation CAT = main("cat");
    public static final ModelLayerLocation BEE = main("bee");
    public static final ModelLayerLocation COD = main("cod");
    public static final ModelLayerLocation VILLAGER = main("villager");
    public static final ModelLayerLocation VILLAGER_NO_HAT = main("villager_no_hat");
    public static final ModelLayerLocation MINECART = main("minecart");

    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), "main");
    }
}
