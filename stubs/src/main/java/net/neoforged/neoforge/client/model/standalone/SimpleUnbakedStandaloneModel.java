// Stand-in for NeoForge's SimpleUnbakedStandaloneModel: only the members that the mod calls.
package net.neoforged.neoforge.client.model.standalone;

public class SimpleUnbakedStandaloneModel {
}
