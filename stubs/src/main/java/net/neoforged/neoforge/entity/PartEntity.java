// Stand-in for NeoForge's PartEntity: only the members that the mod calls.
package net.neoforged.neoforge.entity;

public class PartEntity<T> {
}
