// Stand-in for NeoForge's ExplosionEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

/** An explosion in a level. */
public abstract class ExplosionEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.world.level.Level level;

    protected ExplosionEvent(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    public net.minecraft.world.level.Level getLevel() { return level; }

    /** The explosion goes off: the blocks and entities it hits can still be changed. */
    public static class Detonate extends ExplosionEvent {
        private final java.util.List<net.minecraft.core.BlockPos> blocks;
        private final java.util.List<net.minecraft.world.entity.Entity> entities;

        public Detonate(net.minecraft.world.level.Level level, java.util.List<net.minecraft.core.BlockPos> blocks,
                java.util.List<net.minecraft.world.entity.Entity> entities) {
            super(level);
            this.blocks = blocks;
            this.entities = entities;
        }

        public java.util.List<net.minecraft.core.BlockPos> getAffectedBlocks() { return blocks; }

        public java.util.List<net.minecraft.world.entity.Entity> getAffectedEntities() { return entities; }
    }
}
