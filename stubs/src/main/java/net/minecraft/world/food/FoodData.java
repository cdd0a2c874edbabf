// Stand-in for Minecraft's FoodData: only the members that the mod calls.
package net.minecraft.world.food;

public class FoodData {
}
