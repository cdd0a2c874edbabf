// Stand-in for Minecraft's MobEffect: only the members that the mod calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** With the particle shown around the one who has the effect (the stand-in shows none). */
    protected MobEffect(MobEffectCategory category, int color, net.minecraft.core.particles.ParticleOptions particle) {
        this(category, color);
    }

    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
            net.minecraft.world.entity.ai.attributes.AttributeModifier> modifiers = new java.util.LinkedHashMap<>();

    /** An attribute change that holds while the effect lasts. */
    public MobEffect addAttributeModifier(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            net.minecraft.resources.Identifier id, double amount,
            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation) {
        modifiers.put(attribute, new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, amount, operation));
        return this;
    }

    public java.util.Map<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
            net.minecraft.world.entity.ai.attributes.AttributeModifier> attributeModifiers() {
        return java.util.Collections.unmodifiableMap(modifiers);
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    /** "effect.namespace.path" from the registry name, as the game forms it. */
    public String getDescriptionId() {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    /** Whether {@link #applyEffectTick} runs this tick; by default never. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /** One tick of the effect on an entity; false removes the effect. */
    public boolean applyEffectTick(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity entity,
            int amplifier) {
        return true;
    }
}
