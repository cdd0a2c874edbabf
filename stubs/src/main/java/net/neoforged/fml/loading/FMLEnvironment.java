// Stand-in for NeoForge's FMLEnvironment: only the members that the mod calls.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
