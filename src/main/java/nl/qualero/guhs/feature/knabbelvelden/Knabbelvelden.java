package nl.qualero.guhs.feature.knabbelvelden;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De dimensie van het pensioen. Elke eigenaar heeft er een eigen plot; wie
 * erheen gaat, wordt bij zijn plot neergezet en kan later terug naar waar
 * hij vandaan kwam.
 */
public final class Knabbelvelden {

	public static final ResourceKey<Level> DIM = ResourceKey.create(Registries.DIMENSION, Guhs.id("knabbelvelden"));

	/** Afstand tussen twee plots, in blokken. */
	public static final int AFSTAND = 2048;

	/** Hoeveel plots in een rechte rij, voordat hij omslaat. */
	public static final int RIJ = 64;

	/** De vloerhoogte van elk plot. */
	public static final int VLOER = 1;

	public static final int STRAAL = 44;

	/** Sleutel waaronder de terugkeerplek bewaard wordt. */
	public static final String TERUG = "guhs_knabbelvelden_terug";

	public static boolean in(@Nullable Entity entity) {
		return entity != null && entity.level().dimension() == DIM;
	}

	public static boolean echt(@Nullable Level level) {
		return level != null && level.dimension() == DIM;
	}

	@Nullable
	public static ServerLevel level(@Nullable MinecraftServer server) {
		return server == null ? null : server.getLevel(DIM);
	}

	/** Waar een bezoeker op zijn plot verschijnt. */
	public static BlockPos spawn(int plot) {
		// Plots fill rows of RIJ along X, then move on in Z. Plot 0 spawns at (8,1,8); plot 65
		// spawns at (2056,1,2056).
		return new BlockPos(plot % RIJ * AFSTAND + 8, VLOER, plot / RIJ * AFSTAND + 8);
	}

	/** Het portaal staat vier blokken ten noorden van de spawn. */
	public static BlockPos portaal(int plot) {
		return spawn(plot).offset(0, 0, -4);
	}

	/** Op welke plot een positie valt. */
	public static int plotBij(BlockPos pos) {
		// Shifting by 1024-8 centres each plot's area on its spawn. x=1031 gives 0 and x=1032
		// gives 1. Negative coordinates clamp to 0, and X clamps to the last column, but Z has no
		// upper clamp.
		int px = Math.max(0, Math.floorDiv(pos.getX() + 1024 - 8, AFSTAND));
		int pz = Math.max(0, Math.floorDiv(pos.getZ() + 1024 - 8, AFSTAND));
		return pz * RIJ + Math.min(px, RIJ - 1);
	}

	/** Laadt de chunk van het portaal en zet het neer als het er niet staat. */
	public static void zorgVoorPlot(ServerLevel level, int plot) {
		BlockPos p = portaal(plot);
		// Loads the chunk first so that the state check and zet below act on the real chunk.
		level.getChunk(p.getX() >> 4, p.getZ() >> 4);

		// Only the base position is checked. The other three parts are not inspected.
		if (!level.getBlockState(p).is(KnabbelveldenFeature.PORTAAL.get())) {
			KnabbelportaalBlock.zet(level, p, Direction.Axis.X);
		}
	}

	/**
	 * Brengt de speler naar zijn plot. Komt hij van buiten het pensioen, dan
	 * wordt zijn plek onthouden voor de terugweg.
	 */
	public static boolean naar(ServerPlayer p) {
		MinecraftServer server = p.level().getServer();
		ServerLevel level = level(server);

		if (level == null) {
			p.sendOverlayMessage(Component.translatable("gui.guhs.knabbelvelden.storing")
					.withStyle(ChatFormatting.RED));
			return false;
		}

		// Onthoud waar de speler vandaan kwam.
		if (!echt(p.level())) {
			CompoundTag t = new CompoundTag();
			t.putString("Dim", p.level().dimension().identifier().toString());
			t.putDouble("X", p.getX());
			t.putDouble("Y", p.getY());
			t.putDouble("Z", p.getZ());
			t.putFloat("Yaw", p.getYRot());
			t.putFloat("Pitch", p.getXRot());
			GuhQuests.saved(p).put(TERUG, t);
		}

		// Aangelijnde dieren gaan niet mee.
		for (Leashable dier : Leashable.leashableLeashedTo(p)) {
			dier.dropLeash();
		}

		// A first visit assigns a new plot and marks the data dirty.
		int plot = KnabbelveldenData.get(server).plot(p.getUUID());
		zorgVoorPlot(level, plot);

		BlockPos s = spawn(plot);
		// Dismounts first so the vehicle stays behind.
		p.stopRiding();

		// A yaw of 180 faces north, toward the portal four blocks away.
		p.teleport(new TeleportTransition(level, Vec3.atBottomCenterOf(s), Vec3.ZERO, 180F, 0F,
				TeleportTransition.DO_NOTHING));
		p.resetFallDistance();

		p.sendSystemMessage(Component.translatable("gui.guhs.knabbelvelden.welkom")
				.withStyle(ChatFormatting.LIGHT_PURPLE));
		Geesten.bijwerken(level, p.getUUID());
		return true;
	}

	public static boolean terug(ServerPlayer p) {
		if (!echt(p.level())) {
			return false;
		}

		MinecraftServer server = p.level().getServer();
		// A missing return spot falls through to the respawn position.
		CompoundTag t = GuhQuests.saved(p).getCompound(TERUG).orElse(null);
		p.stopRiding();

		if (t != null) {
			Identifier id = Identifier.tryParse(t.getStringOr("Dim", ""));
			ResourceKey<Level> dim = id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
			// ResourceKey instances are interned, so == is enough. A saved spot inside the pension
			// itself is never used as a target.
			ServerLevel level = dim == null || dim == DIM ? null : server.getLevel(dim);

			if (level != null) {
				// The spot is cleared only when its dimension is loaded. Otherwise it stays saved
				// for a later attempt.
				GuhQuests.saved(p).remove(TERUG);
				p.teleport(new TeleportTransition(level,
						new Vec3(t.getDoubleOr("X", 0), t.getDoubleOr("Y", 80), t.getDoubleOr("Z", 0)),
						Vec3.ZERO, t.getFloatOr("Yaw", 0), t.getFloatOr("Pitch", 0),
						TeleportTransition.DO_NOTHING));
				return true;
			}
		}

		p.teleport(p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING));
		return true;
	}

	private Knabbelvelden() {
	}
}
