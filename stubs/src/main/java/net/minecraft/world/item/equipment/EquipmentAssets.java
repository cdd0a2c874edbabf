// Stand-in for Minecraft's EquipmentAssets: only the members that the mod calls.
package net.minecraft.world.item.equipment;

public class EquipmentAssets {
    public static final net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<EquipmentAsset>> ROOT_ID =
            net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("equipment_asset"));
}
