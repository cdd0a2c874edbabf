// Stand-in for Minecraft's LootParams: only the members that the mod calls. There are no loot tables here.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public static class Builder {
        private final net.minecraft.server.level.ServerLevel level;

        public Builder(net.minecraft.server.level.ServerLevel level) {
            this.level = level;
        }

        public net.minecraft.server.level.ServerLevel getLevel() { return level; }
    }
}
