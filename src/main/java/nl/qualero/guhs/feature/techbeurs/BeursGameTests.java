/*
 * Gathers every block entity of a given class whose block position lies inside a game test's
 * bounds. It visits each chunk those bounds touch and filters by type and position.
 */
package nl.qualero.guhs.feature.techbeurs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/** Hulpjes voor de beurstests. */
public class BeursGameTests {

	/** Alle blokentiteiten van deze soort binnen het testveld. */
	static <T> List<T> alle(GameTestHelper helper, Class<T> soort) {
		AABB box = helper.getBounds();
		List<T> out = new ArrayList<>();
		// The bounds are exclusive at the top, so a block entity counts when its block's corner lies
		// inside them.
		for (int cx = (int) Math.floor(box.minX) >> 4; cx <= (int) Math.floor(box.maxX) >> 4; cx++) {
			for (int cz = (int) Math.floor(box.minZ) >> 4; cz <= (int) Math.floor(box.maxZ) >> 4; cz++) {
				for (BlockEntity be : helper.getLevel().getChunk(cx, cz).getBlockEntities().values()) {
					if (soort.isInstance(be) && box.contains(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ())) {
						// Results come in chunk order, and the list is empty if nothing matches.
						out.add(soort.cast(be));
					}
				}
			}
		}
		return out;
	}
}
