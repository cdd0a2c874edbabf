// Stand-in for Minecraft's Sheep: only the members that the mod calls.
package net.minecraft.world.entity.animal.sheep;

public class Sheep extends net.minecraft.world.entity.animal.Animal {
    public Sheep(net.minecraft.world.entity.EntityType<? extends Sheep> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    private boolean sheared;

    public boolean isSheared() { return sheared; }

    public void setSheared(boolean sheared) { this.sheared = sheared; }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the sheared flag is saved; the game's sheep also saves its wool colour.
        output.putBoolean("Sheared", sheared);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        sheared = input.getBooleanOr("Sheared", false);
    }
}
