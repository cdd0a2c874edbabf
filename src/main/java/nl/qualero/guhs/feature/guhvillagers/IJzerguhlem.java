package nl.qualero.guhs.feature.guhvillagers;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.Level;

/**
 * De ijzeren golem van de guh-villagers; verder gewoon een iron golem.
 */
public class IJzerguhlem extends IronGolem {
	/**
	 * Signature matches the factory EntityType.Builder.of(IJzerguhlem::new, ...) expects.
	 */
	public IJzerguhlem(EntityType<? extends IronGolem> type, Level level) {
		super(type, level);
	}
}
