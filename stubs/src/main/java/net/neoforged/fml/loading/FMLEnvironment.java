// Stand-in for FML's FMLEnvironment: the side and whether this is a production game.
// The stand-in server is a development environment unless -Dfml.production=true is given. The side is the
// dedicated server, or the client when StandInServer starts as a client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the stand-in loader before it loads the mods. */
    static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    public static boolean isProduction() {
        return Boolean.getBoolean("fml.production");
    }
}
