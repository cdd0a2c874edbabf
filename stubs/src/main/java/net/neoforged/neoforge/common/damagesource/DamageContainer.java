// Stand-in for NeoForge's DamageContainer: only the members that the mod calls.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
}
