package nl.qualero.guhs.feature.einde2.zwevers;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Kruimelkwalpotlantaarn: een lantaarn met een kruimelkwal erin. Wie hem breekt, laat de kwal
 * vrij, tenzij het gereedschap dat verhindert.
 */
public class KruimelkwalPotBlock extends LanternBlock {

	public static final int LICHT = 12;

	public KruimelkwalPotBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
		// Normal drops and experience come first; the release follows.
		super.spawnAfterBreak(state, level, pos, tool, dropExperience);
		// Gereedschap dat ook bijen in hun nest houdt, houdt de kwal in de pot
		if (!EnchantmentHelper.hasTag(tool, EnchantmentTags.PREVENTS_BEE_SPAWNS_WHEN_MINING)) {
			laatVrij(level, pos);
		}
	}

	/** Laat de kwal los uit deze pot, met de plek van de pot als thuis. */
	@Nullable
	public static KruimelkwalEntity laatVrij(ServerLevel level, BlockPos pos) {
		KruimelkwalEntity kwal = E2ZweversFeature.KRUIMELKWAL.get().create(level, EntitySpawnReason.TRIGGERED);
		if (kwal == null) {
			return null;
		}
		// The kwal appears just above the pot's floor. Its home is 1.5 blocks up, so it drifts
		// upward out of the block.
		kwal.snapTo(pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5, level.getRandom().nextFloat() * 360, 0);
		kwal.setThuis(new Vec3(pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5), KruimelkwalEntity.ZWERF);
		// A released kwal is kept, as it was not naturally spawned.
		kwal.setPersistenceRequired();
		level.addFreshEntity(kwal);
		kwal.playSound(E2ZweversFeature.KWAL.get(), 0.8f, 1.3f);
		return kwal;
	}

	/** Af en toe een glansdeeltje uit de pot. */
	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		if (random.nextInt(9) == 0) {
			// A hanging pot starts its particles 0.05 higher. The random part adds up to 0.25.
			double y = pos.getY() + (state.getValue(HANGING) ? 0.30 : 0.25) + random.nextDouble() * 0.25;
			level.addParticle(ParticleTypes.WAX_ON,
					pos.getX() + 0.35 + random.nextDouble() * 0.30, y, pos.getZ() + 0.35 + random.nextDouble() * 0.30,
					0, 0.01, 0);
		}
	}
}
