// Stand-in for NeoForge's DamageContainer: only the members that the mod calls.
package net.neoforged.neoforge.common.damagesource;

/** One bout of damage on its way: where it comes from, and how much (as it started, and as it is now). */
public class DamageContainer {
    private final net.minecraft.world.damagesource.DamageSource source;
    private final float originalDamage;
    private float newDamage;

    public DamageContainer(net.minecraft.world.damagesource.DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public net.minecraft.world.damagesource.DamageSource getSource() { return source; }

    public float getOriginalDamage() { return originalDamage; }

    public float getNewDamage() { return newDamage; }

    public void setNewDamage(float damage) { this.newDamage = damage; }
}
