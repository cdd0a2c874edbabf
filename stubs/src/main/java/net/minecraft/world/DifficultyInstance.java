// Stand-in for Minecraft's DifficultyInstance: only the members that the mod calls.
package net.minecraft.world;

/** How hard the game is at a place and time; the stand-in keeps the base difficulty only. */
public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = base.getId();
    }

    public Difficulty getDifficulty() { return base; }
    public float getEffectiveDifficulty() { return effectiveDifficulty; }
    public boolean isHard() { return base == Difficulty.HARD; }
    /**
     * Always 0 here; Minecraft raises it as the effective difficulty climbs above 2.
     */
    public float getSpecialMultiplier() { return 0.0F; }
}
