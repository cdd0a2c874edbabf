// Stand-in for FML's @Mod: marks the class that the loader constructs for a mod id.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id, as in META-INF/neoforge.mods.toml. */
    String value();

    /** The sides on which the loader constructs the class. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
