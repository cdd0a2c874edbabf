// Stand-in for Minecraft's DamageTypeTags: only the members that the mod calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = TagKey.create(DamageTypes.REGISTRY, Identifier.withDefaultNamespace("bypasses_invulnerability"));
    public static final TagKey<DamageType> IS_IN_WALL = TagKey.create(DamageTypes.REGISTRY, Identifier.withDefaultNamespace("is_in_wall"));
    public static final TagKey<DamageType> IS_FALL = TagKey.create(DamageTypes.REGISTRY, Identifier.withDefaultNamespace("is_fall"));
    public static final TagKey<DamageType> IS_FIRE = TagKey.create(DamageTypes.REGISTRY, Identifier.withDefaultNamespace("is_fire"));
}
