// Stand-in for NeoForge's CommonHooks: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class CommonHooks {
}
