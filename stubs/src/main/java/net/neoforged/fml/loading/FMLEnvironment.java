// Stand-in for FML's FMLEnvironment: the side and whether this is a production game.
// The stand-in server is a development environment unless -Dfml.production=true is given.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return Dist.DEDICATED_SERVER;
    }

    public static boolean isProduction() {
        return Boolean.getBoolean("fml.production");
    }
}
