// Stand-in for Minecraft's Slime: only the members that the mod calls.
package net.minecraft.world.entity.monster;

/** A bouncing slime; its size sets its hitbox scale and health. */
public class Slime extends net.minecraft.world.entity.Mob implements Enemy {
    private int size = 1;

    public Slime(net.minecraft.world.entity.EntityType<? extends Slime> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public void setSize(int size, boolean resetHealth) {
        this.size = Math.max(1, Math.min(127, size));
        // Health, speed and damage do not follow size here; the game sets max health to size
        // squared.
        refreshDimensions();
        if (resetHealth) setHealth(getMaxHealth());
    }

    public int getSize() { return size; }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Size", size - 1);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        this.size = Math.max(1, input.getIntOr("Size", 0) + 1);
    }
}
