// Stand-in for NeoForge's FakePlayer: only the members that the mod calls.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
