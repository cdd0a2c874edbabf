// Stand-in for NeoForge's NeoForgeMod: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class NeoForgeMod {
}
