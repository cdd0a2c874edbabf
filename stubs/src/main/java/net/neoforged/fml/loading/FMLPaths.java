// Stand-in for NeoForge's FMLPaths: only the members that the mod calls.
package net.neoforged.fml.loading;

public class FMLPaths {
}
