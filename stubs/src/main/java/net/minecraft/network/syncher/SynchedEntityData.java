// Stand-in for Minecraft's SynchedEntityData: only the members that the mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder<T, U> {
    }
    public static class DataValue {
    }
}
