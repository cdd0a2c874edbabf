package nl.qualero.guhs.feature.voetjes;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.registry.ModFluids;

/**
 * Voetjes waarmee een guh over vloeistof kan lopen: kaassauslopers over kaassaus, Lavalopers over
 * kaassaus en lava.
 */
public final class Voetjes {

	public enum Soort {
		GEEN,
		KAAS,
		LAVA
	}

	public static Soort soort(GuhEntity guh) {
		GuhClothes voeten = guh.getClothes(GuhClothes.Slot.FEET);
		if (voeten == GuhClothes.LAVALOPERS) {
			return Soort.LAVA;
		}
		if (voeten == GuhClothes.KAASSAUSLOPERS) {
			return Soort.KAAS;
		}
		return Soort.GEEN;
	}

	public static boolean heeftLopers(GuhEntity guh) {
		return soort(guh) != Soort.GEEN;
	}

	public static boolean isKaassaus(FluidState fluid) {
		if (fluid.isEmpty()) {
			return false;
		}
		FluidType type = fluid.getFluidType();
		return type == ModFluids.KAAS_SAUS_TYPE.get() || type == BarbecuetherFeature.KAASFRITUURSAUS_TYPE.get();
	}

	public static boolean isLava(FluidState fluid) {
		return !fluid.isEmpty() && (fluid.is(FluidTags.LAVA) || fluid.getFluidType() == NeoForgeMod.LAVA_TYPE.value());
	}

	/** Mag deze soort voetjes over deze vloeistof lopen? (Lavalopers lopen ook over kaassaus.) */
	public static boolean loopbaar(Soort soort, FluidState fluid) {
		return switch (soort) {
			case GEEN -> false;
			case KAAS -> isKaassaus(fluid);
			case LAVA -> isKaassaus(fluid) || isLava(fluid);
		};
	}

	public static boolean kanStaanOp(GuhEntity guh, FluidState fluid) {
		return loopbaar(soort(guh), fluid);
	}

	/**
	 * Of de guh op loopbare vloeistof staat zonder lava te raken waar zijn voetjes niet tegen kunnen;
	 * dan mag zijn vuur uit.
	 */
	public static boolean vuurvast(GuhEntity guh) {
		Soort soort = soort(guh);
		if (soort == Soort.GEEN) {
			return false;
		}
		Level level = guh.level();
		// Grows the box by 0.05 on each side and stretches it 0.6 down, so fluid just under the
		// feet is scanned too. With feet at y=64.0, the blocks at y=63 are included.
		AABB box = guh.getBoundingBox().inflate(0.05D).expandTowards(0.0D, -0.6D, 0.0D);
		boolean op = false;
		for (BlockPos p : BlockPos.betweenClosed(
				BlockPos.containing(box.minX, box.minY, box.minZ),
				BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			FluidState f = level.getFluidState(p);
			if (f.isEmpty()) {
				continue;
			}
			if (loopbaar(soort, f)) {
				op = true;
			} else if (isLava(f)) {
				// Any lava the feet cannot walk on returns false at once, even if walkable fluid
				// was already found. For KAAS this means any lava block.
				return false;
			}
		}
		return op;
	}

	/** Vloer op halve blokhoogte, om te zien of een guh boven op de vloeistof staat. */
	private static final VoxelShape VLOEISTOFVLOER = Block.column(16.0D, 0.0D, 8.0D);

	/**
	 * Laat een guh met passende voetjes op de vloeistof staan in plaats van erin te zinken; zit hij
	 * eronder, dan drijft hij omhoog.
	 */
	public static void drijf(GuhEntity guh) {
		Soort soort = soort(guh);
		BlockPos pos = guh.blockPosition();
		// Acts only when the block at the guh's position holds fluid it can walk on. GEEN never
		// gets past this.
		if (!loopbaar(soort, guh.level().getFluidState(pos))) {
			return;
		}
		CollisionContext context = CollisionContext.of(guh);
		if (context.isAbove(VLOEISTOFVLOER, pos, true) && !loopbaar(soort, guh.level().getFluidState(pos.above()))) {
			// boven het oppervlak en geen loopbare vloeistof erboven: hij staat erop
			guh.setOnGround(true);
		} else {
			// Halves the current velocity and adds 0.05 upward every tick, so sinking slows down
			// and turns into rising.
			guh.setDeltaMovement(guh.getDeltaMovement().scale(0.5D).add(0.0D, 0.05D, 0.0D));
		}
		guh.resetFallDistance();
	}

	/**
	 * Zet de pathfinding-malus voor lava en vuur op nul als de voetjes er tegen kunnen (Lavalopers, of
	 * kaassauslopers in de BBQüther), en anders terug op de standaardwaarde.
	 */
	public static void zetPaden(GuhEntity guh) {
		Soort soort = soort(guh);
		boolean over = soort == Soort.LAVA
				|| soort == Soort.KAAS && guh.level().dimension() == BarbecuetherFeature.BARBECUETHER;
		for (PathType type : new PathType[] {PathType.LAVA, PathType.FIRE_IN_NEIGHBOR, PathType.FIRE}) {
			float wil = over ? 0.0F : type.getMalus();
			// Writes only on change, so calling this every second leaves an unchanged malus alone.
			if (guh.getPathfindingMalus(type) != wil) {
				guh.setPathfindingMalus(type, wil);
			}
		}
	}

	private Voetjes() {
	}
}
