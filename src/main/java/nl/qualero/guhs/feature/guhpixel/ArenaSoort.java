package nl.qualero.guhs.feature.guhpixel;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Een soort arena: het sjabloon dat gestempeld wordt, zijn maat, en waar en hoe spelers beginnen (binnen de arena). */
public record ArenaSoort(String id, Identifier template, Vec3i maat, Vec3 start, float yaw) {
}
