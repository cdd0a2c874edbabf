// Stand-in for Minecraft's Cat: only the members that the mod calls.
package net.minecraft.world.entity.animal.feline;

public class Cat extends net.minecraft.world.entity.TamableAnimal {
    public Cat(net.minecraft.world.entity.EntityType<? extends Cat> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.Mob.createMobAttributes()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 10.0)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.3)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 3.0);
    }

    private net.minecraft.core.Holder<CatVariant> variant;
    private net.minecraft.world.item.DyeColor collarColor = net.minecraft.world.item.DyeColor.RED;

    /**
     * Null until a CAT_VARIANT component is applied. In Minecraft a cat always has a variant.
     */
    public net.minecraft.core.Holder<CatVariant> getVariant() { return variant; }

    public net.minecraft.world.item.DyeColor getCollarColor() { return collarColor; }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> boolean applyImplicitComponent(net.minecraft.core.component.DataComponentType<T> type, T value) {
        if (type == net.minecraft.core.component.DataComponents.CAT_VARIANT) {
            variant = (net.minecraft.core.Holder<CatVariant>) value;
            return true;
        }
        if (type == net.minecraft.core.component.DataComponents.CAT_COLLAR) {
            collarColor = (net.minecraft.world.item.DyeColor) value;
            return true;
        }
        return super.applyImplicitComponent(type, value);
    }
}
