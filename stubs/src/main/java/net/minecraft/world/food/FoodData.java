// Stand-in for Minecraft's FoodData: only the members that the mod calls.
package net.minecraft.world.food;

/**
 * Unlike the game's class, it has no exhaustion and no tick.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int v) { this.foodLevel = v; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float v) { this.saturationLevel = v; }
    public boolean needsFood() { return foodLevel < 20; }

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.max(0, Math.min(foodLevel + nutrition, 20));
        saturationLevel = Math.max(0.0F, Math.min(saturationLevel + nutrition * saturation * 2.0F, foodLevel));
    }
}
