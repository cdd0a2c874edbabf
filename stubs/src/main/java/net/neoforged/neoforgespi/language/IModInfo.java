// Stand-in for NeoForge's IModInfo: what META-INF/neoforge.mods.toml says about one mod.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The mod's version; its toString() is the version text. */
    Object getVersion();
}
