// Stand-in for NeoForge's PayloadRegistrar: only the members that the mod calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
