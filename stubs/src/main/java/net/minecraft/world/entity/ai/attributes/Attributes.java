// Stand-in for Minecraft's Attributes: only the members that the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    /**
     * Each attribute here is wrapped by Holder.direct, not registered as Minecraft's attributes
     * are.
     */
    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute("attribute.name.armor", 0, 0, 30));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = Holder.direct(new Attribute("attribute.name.armor_toughness", 0, 0, 20));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("attribute.name.attack_damage", 2, 0, 2048));
    public static final Holder<Attribute> ATTACK_KNOCKBACK = Holder.direct(new Attribute("attribute.name.attack_knockback", 0, 0, 5));
    public static final Holder<Attribute> ATTACK_SPEED = Holder.direct(new Attribute("attribute.name.attack_speed", 4, 0, 1024));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = Holder.direct(new Attribute("attribute.name.block_interaction_range", 4.5, 0, 64));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = Holder.direct(new Attribute("attribute.name.entity_interaction_range", 3, 0, 64));
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = Holder.direct(new Attribute("attribute.name.fall_damage_multiplier", 1, 0, 100));
    public static final Holder<Attribute> FLYING_SPEED = Holder.direct(new Attribute("attribute.name.flying_speed", 0.4, 0, 1024));
    public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new Attribute("attribute.name.follow_range", 32, 0, 2048));
    public static final Holder<Attribute> GRAVITY = Holder.direct(new Attribute("attribute.name.gravity", 0.08, -1, 1));
    public static final Holder<Attribute> JUMP_STRENGTH = Holder.direct(new Attribute("attribute.name.jump_strength", 0.42, 0, 32));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new Attribute("attribute.name.knockback_resistance", 0, 0, 1));
    public static final Holder<Attribute> LUCK = Holder.direct(new Attribute("attribute.name.luck", 0, -1024, 1024));
    public static final Holder<Attribute> MAX_ABSORPTION = Holder.direct(new Attribute("attribute.name.max_absorption", 0, 0, 2048));
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("attribute.name.max_health", 20, 1, 1024));
    public static final Holder<Attribute> MOVEMENT_EFFICIENCY = Holder.direct(new Attribute("attribute.name.movement_efficiency", 0, 0, 1));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("attribute.name.movement_speed", 0.7, 0, 1024));
    public static final Holder<Attribute> OXYGEN_BONUS = Holder.direct(new Attribute("attribute.name.oxygen_bonus", 0, 0, 1024));
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = Holder.direct(new Attribute("attribute.name.safe_fall_distance", 3, -1024, 1024));
    public static final Holder<Attribute> SCALE = Holder.direct(new Attribute("attribute.name.scale", 1, 0.0625, 16));
    public static final Holder<Attribute> STEP_HEIGHT = Holder.direct(new Attribute("attribute.name.step_height", 0.6, 0, 10));
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = Holder.direct(new Attribute("attribute.name.water_movement_efficiency", 0, 0, 1));
    public static final Holder<Attribute> TEMPT_RANGE = Holder.direct(new Attribute("attribute.name.tempt_range", 10, 0, 2048));
}
