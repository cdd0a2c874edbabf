package nl.qualero.guhs.feature.einde2.sponsguh;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** Wezen met een motor: met de vlag "OpMotor" rijdt het sneller en speelt het de
 *  <b>rij</b>-animatie. */
public class DennisMikaEntity extends SponsguhWezen {
	public DennisMikaEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
	}

	public boolean isOpMotor() {
		return vlag();
	}

	public void setOpMotor(boolean opMotor) {
		zetVlag(opMotor);
	}

	@Override
	public float getSpeed() {
		// On the motor he moves at 1.8 times the normal speed.
		return isOpMotor() ? super.getSpeed() * 1.8f : super.getSpeed();
	}

	@Override
	protected String beweging(boolean beweegt) {
		String houding = houding();
		// The rij animation needs the motor flag, and then plays while moving or when the pose is
		// rij.
		if (isOpMotor() && (beweegt || houding.equals("rij"))) {
			return "rij";
		}
		// rij-houding zonder motor valt terug op idle
		return houding.equals("rij") ? "idle" : super.beweging(beweegt);
	}
}
