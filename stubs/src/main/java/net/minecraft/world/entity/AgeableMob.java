// Stand-in for Minecraft's AgeableMob: only the members that the mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

/** A mob that grows up: a negative age is a baby. */
public class AgeableMob extends net.minecraft.world.entity.PathfinderMob {
    private int age;

    public AgeableMob(net.minecraft.world.entity.EntityType<? extends AgeableMob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    @Override public boolean isBaby() { return age < 0; }
    public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }
    public boolean canBreed() { return false; }

    /** Each tick a baby grows one tick older, and a parent's wait before it may breed again runs down. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide() || !isAlive()) return;
        if (age < 0) setAge(age + 1);
        else if (age > 0) setAge(age - 1);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        setAge(input.getIntOr("Age", 0));
    }
    /** Grows up by this many seconds of age. */
    public void ageUp(int seconds) {
        int nu = getAge() + seconds * 20;
        // A baby that grows past zero stops at grown-up.
        setAge(getAge() < 0 && nu > 0 ? 0 : nu);
    }
}
