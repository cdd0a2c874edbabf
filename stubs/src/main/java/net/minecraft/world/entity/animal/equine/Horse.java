// Stand-in for Minecraft's Horse: only the members that the mod calls.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;

public class Horse extends net.minecraft.world.entity.animal.Animal {
    private Variant variant = Variant.WHITE;

    public Horse(net.minecraft.world.entity.EntityType<? extends Horse> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public Variant getVariant() { return variant; }

    @Override
    protected <T> boolean applyImplicitComponent(DataComponentType<T> type, T value) {
        if (type == DataComponents.HORSE_VARIANT) {
            variant = (Variant) value;
            return true;
        }
        return super.applyImplicitComponent(type, value);
    }
}
