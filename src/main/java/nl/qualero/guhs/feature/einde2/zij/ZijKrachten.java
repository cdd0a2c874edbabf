package nl.qualero.guhs.feature.einde2.zij;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.fml.loading.FMLEnvironment;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Einde2Bescherming;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.mikas.EnderMikaEntity;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.wereld.Bescherming;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Zij's vier krachten: luchtsprong, waterloop, aarde (zuil of muur) en handvlam (vuurschicht).
 *
 * Blokken die de aarde-kracht oproept staan in [ONDER] met wat er eerst stond; via een
 * geplande tick gaan ze weer terug.
 */
public final class ZijKrachten {

	private ZijKrachten() {
	}

	public static final String LUCHTSPRONG = "zij_luchtsprong";
	public static final String WATERLOOP = "zij_waterloop";
	public static final String AARDZUIL = "zij_aardzuil";
	public static final String HANDVLAM = "zij_handvlam";

	/** waterloop: duur in ticks. */
	public static final int WATERLOOP_TICKS = 300;
	/** aardzuil: levensduur, hoogte en bereik. */
	public static final int ZUIL_TICKS = 140;
	public static final int ZUIL_HOOG = 4;
	public static final int ZUIL_BEREIK = 12;
	/** rotsmuur: levensduur, breedte en hoogte. */
	public static final int MUUR_TICKS = 140;
	public static final int MUUR_BREED = 5;
	public static final int MUUR_HOOG = 3;
	/** handvlam: vliegbereik, schade, brandduur (seconden) en snelheid. */
	public static final int SCHICHT_BEREIK = 10;
	public static final float SCHICHT_SCHADE = 3f;
	static final int SCHICHT_BRAND = 2;
	private static final double SCHICHT_SNEL = 1.25;

	static final String GUI = "gui.guhs.einde2_zij.kracht.";
	private static final BlockState STEEN = Blocks.TUFF.defaultBlockState();

	/** Spelers die al een luchtsprong in de lucht deden; ZACHT: spelers die zacht landen. */
	private static final Set<UUID> GESPRONGEN = ConcurrentHashMap.newKeySet();
	private static final Set<UUID> ZACHT = ConcurrentHashMap.newKeySet();
	/** waterloop: eind-tick per speler. */
	private static final Map<UUID, Long> WATER_TOT = new ConcurrentHashMap<>();

	/** Een rots die laag voor laag oprijst; gedaan telt de al gezette rijen. */
	private record Rots(ServerLevel level, List<List<BlockPos>> rijen, int duur,
	                    @Nullable BlockPos tillen, int[] gedaan) {
	}

	private static final Map<UUID, Rots> RIJZEND = new ConcurrentHashMap<>();

	/** Oorspronkelijke stand op elke plek waar een aardzuilblok gezet is. */
	private static final Map<ResourceKey<Level>, Map<BlockPos, BlockState>> ONDER = new HashMap<>();

	/** Eén vliegende vuurschicht. */
	private static final class Schicht {
		final UUID schutter;
		final ServerLevel level;
		Vec3 pos;
		final Vec3 snel;
		double gevlogen;

		Schicht(UUID schutter, ServerLevel level, Vec3 pos, Vec3 snel) {
			this.schutter = schutter;
			this.level = level;
			this.pos = pos;
			this.snel = snel;
		}
	}

	private static final List<Schicht> SCHICHTEN = new ArrayList<>();

	static void register() {
		Krachten.registreer(new Krachten.Kracht(LUCHTSPRONG, Einde2Ids.Element.LUCHT,
				"minecraft:feather", 10,
				(p, voet) -> geleerd(p, Einde2Ids.Element.LUCHT) && !p.isPassenger()
						&& !p.isFallFlying() && (p.onGround() || !GESPRONGEN.contains(p.getUUID())),
				(p, plek) -> luchtsprong(p)));

		Krachten.registreer(new Krachten.Kracht(WATERLOOP, Einde2Ids.Element.WATER,
				"minecraft:heart_of_the_sea", 400,
				(p, voet) -> geleerd(p, Einde2Ids.Element.WATER),
				(p, plek) -> waterloop(p)));

		Krachten.registreer(new Krachten.Kracht(AARDZUIL, Einde2Ids.Element.AARDE,
				"minecraft:tuff", 60,
				(p, voet) -> geleerd(p, Einde2Ids.Element.AARDE) && !p.isPassenger(),
				(p, plek) -> aarde(p)));

		Krachten.registreer(new Krachten.Kracht(HANDVLAM, Einde2Ids.Element.VUUR,
				"minecraft:blaze_powder", 16,
				(p, voet) -> geleerd(p, Einde2Ids.Element.VUUR) && !p.isUnderWater(),
				(p, plek) -> vuurschicht(p)));

		// Na elk gebruik van een zij-kracht: de advancement.
		Krachten.NA_GEBRUIK.add((p, k) -> {
			// The prefix matches all four ids above.
			if (k.id().startsWith("zij_")) {
				GuhAdvancements.grant(p, "einde2_zij_kracht");
			}
		});
	}

	/** Dev-elementen: bitmasker per element, alleen buiten productie geldig. */
	public static final String DEV_ELEMENTEN = "guhs_einde2_zij_dev_elementen";

	/** Geleerd: via het verhaal, of buiten productie via de dev-bits. */
	public static boolean geleerd(ServerPlayer p, Einde2Ids.Element e) {
		if (E2Verhaal.elementGeleerd(p, e)) return true;
		if (FMLEnvironment.isProduction()) return false;
		int bits = GuhQuests.saved(p).getIntOr(DEV_ELEMENTEN, 0);
		// Each element uses the bit at its ordinal; element 2 is bit value 4. Reordering the enum
		// changes what saved masks mean.
		return (bits & (1 << e.ordinal())) != 0;
	}

	public static void zetDev(ServerPlayer p, Einde2Ids.Element e, boolean aan) {
		int bits = GuhQuests.saved(p).getIntOr(DEV_ELEMENTEN, 0);
		bits = aan ? bits | (1 << e.ordinal()) : bits & ~(1 << e.ordinal());
		GuhQuests.saved(p).putInt(DEV_ELEMENTEN, bits);
	}

	/** Vijand: een levend monster dat niet bij de eigen wezens hoort. */
	public static boolean vijand(Entity e) {
		return e instanceof LivingEntity l && l.isAlive()
				&& e instanceof Enemy && !(e instanceof GuhEntity) && !(e instanceof GuhNpcEntity)
				&& !(e instanceof CastWezen) && !(e instanceof EnderMikaEntity);
	}

	// == Luchtsprong ==

	/** Sprong omhoog met een duw in kijkrichting; in de lucht één keer tot je weer landt. */
	static void luchtsprong(ServerPlayer p) {
		boolean grond = p.onGround();
		Vec3 kijk = p.getLookAngle();
		Vec3 vooruit = new Vec3(kijk.x, 0, kijk.z);
		// A straight-up or straight-down look has almost no horizontal part, so it gives no push.
		// Otherwise the push is 0.25 from the ground and 0.40 in the air.
		vooruit = vooruit.lengthSqr() < 1.0E-4 ? Vec3.ZERO : vooruit.normalize().scale(grond ? 0.25 : 0.40);
		Vec3 nu = p.getDeltaMovement();
		// Half of the current horizontal speed is kept and the push is added.
		p.setDeltaMovement(nu.x * 0.5 + vooruit.x, grond ? 0.9 : 0.75, nu.z * 0.5 + vooruit.z);
		// Marks the entity so the server sends its new velocity to the client.
		p.hurtMarked = true;
		p.resetFallDistance();
		// A jump from the ground does not mark the player, so one more jump in the air is still
		// allowed after it.
		if (!grond) GESPRONGEN.add(p.getUUID()); // een tweede sprong erna mag niet
		ZACHT.add(p.getUUID());

		ServerLevel level = p.level();
		level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.1, p.getZ(),
				10, 0.35, 0.05, 0.35, 0.03);
		level.sendParticles(ParticleTypes.GUST, p.getX(), p.getY() + 0.2, p.getZ(),
				1, 0, 0, 0, 0);
		level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BREEZE_JUMP,
				SoundSource.PLAYERS, 0.7f, 1.3f);
	}

	// == Waterloop ==

	/** Waterloop: 15 seconden zachte landing en geen valschade. */
	static void waterloop(ServerPlayer p) {
		long tot = p.level().getGameTime() + WATERLOOP_TICKS;
		WATER_TOT.put(p.getUUID(), tot);
		ZACHT.add(p.getUUID());

		ServerLevel level = p.level();
		level.sendParticles(ParticleTypes.SPLASH, p.getX(), p.getY() + 0.2, p.getZ(),
				24, 0.5, 0.1, 0.5, 0.1);
		level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_SPLASH,
				SoundSource.PLAYERS, 0.5f, 1.4f);
		p.sendOverlayMessage(Component.translatable(GUI + "waterloop")
				.withStyle(ChatFormatting.AQUA));
	}

	public static long waterTot(ServerPlayer p) {
		Long t = WATER_TOT.get(p.getUUID());
		// The window includes the end tick itself. An expired entry stays in the map and counts as
		// 0; 300 ticks is 15 seconds.
		return t != null && t >= p.level().getGameTime() ? t : 0;
	}

	// == Aarde ==

	/** Sluipend: muur; anders: zuil. */
	static void aarde(ServerPlayer p) {
		if (p.isShiftKeyDown()) rotsmuur(p);
		else rotszuil(p);
	}

	/** Het grond-doel: het blok waar je binnen bereik op kijkt. */
	@Nullable
	private static BlockPos grondDoel(ServerPlayer p) {
		ServerLevel level = p.level();
		Vec3 oog = p.getEyePosition();
		BlockHitResult hit = level.clip(new ClipContext(oog,
				oog.add(p.getLookAngle().scale(ZUIL_BEREIK)), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, p));
		if (hit.getType() != HitResult.Type.BLOCK) return null;
		if (hit.getDirection() == Direction.UP) return hit.getBlockPos();
		// Zijkant getroffen: stap een blok naar buiten, loop dan neer naar het oppervlak.
		BlockPos cel = hit.getBlockPos().relative(hit.getDirection());
		return grondOnder(level, cel, 4);
	}

	/** Vanuit een vrije cel naar beneden: de eerste vaste vloer. */
	@Nullable
	private static BlockPos grondOnder(ServerLevel level, BlockPos cel, int diep) {
		BlockPos c = cel;
		for (int i = 0; i <= diep; i++) {
			// If the starting cell is solid there is no floor, so null. If a later cell is not
			// free, that cell is the floor, even when its top face is not sturdy. A depth of 4
			// looks at up to five cells.
			if (!vrij(level, c)) return i == 0 ? null : c; // midden-in-steen: stop hier
			BlockPos onder = c.below();
			if (level.getBlockState(onder).isFaceSturdy(level, onder, Direction.UP)) return onder;
			c = onder;
		}
		return null;
	}

	/** Zuil van vier hoog; vlak onder je eigen voeten til je mee omhoog. */
	static void rotszuil(ServerPlayer p) {
		ServerLevel level = p.level();
		BlockPos basis = grondDoel(p);
		BlockPos voet = BlockPos.containing(p.getX(), p.getY() - 0.2, p.getZ());
		// With no target in reach, looking steeply down while standing uses the player's own foot
		// block.
		if (basis == null && p.onGround() && p.getXRot() > 60) basis = voet;
		if (basis == null) { mis(p); return; }

		double dx = basis.getX() + 0.5 - p.getX(), dz = basis.getZ() + 0.5 - p.getZ();
		// The base counts as under the player when its centre is less than 1.3 blocks away
		// horizontally, it is at most one block off in height from the foot block, and the player
		// is on the ground.
		boolean onder = dx * dx + dz * dz < 1.3 * 1.3 && Math.abs(basis.getY() - voet.getY()) <= 1
				&& p.onGround();
		// Vlak onder je: de zuil groeit uit je eigen voetblok.
		if (onder) basis = voet;

		// De zuil gooit vijanden in zijn kolom omhoog en weg.
		AABB kolom = new AABB(basis.getX() - 0.4, basis.getY() + 1, basis.getZ() - 0.4,
				basis.getX() + 1.4, basis.getY() + 1 + ZUIL_HOOG, basis.getZ() + 1.4);
		Set<Entity> gegooid = new HashSet<>();
		for (Entity e : level.getEntities(p, kolom, ZijKrachten::vijand)) {
			Vec3 weg = new Vec3(e.getX() - p.getX(), 0, e.getZ() - p.getZ());
			weg = weg.lengthSqr() < 1.0E-4 ? Vec3.ZERO : weg.normalize().scale(0.35);
			e.setDeltaMovement(weg.x, 1.15, weg.z);
			e.hurtMarked = true;
			gegooid.add(e);
			level.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY() + 0.5, e.getZ(),
					8, 0.3, 0.3, 0.3, 0.2);
		}

		// De rijen verzamelen tot er iets in de weg zit.
		List<List<BlockPos>> rijen = new ArrayList<>();
		for (int i = 1; i <= ZUIL_HOOG; i++) {
			BlockPos pos = basis.above(i);
			// When lifting the player, living entities in a cell do not stop the column.
			if (!vrij(level, pos) || !mag(p, pos) || !onder && botst(level, pos, p, gegooid)) break;
			// Standing on pos puts the feet in above(i+1) and the head in above(i+2). A solid
			// block there ends the column, so the player is not pushed into it.
			if (onder && !vrij(level, basis.above(i + 2))
					&& !level.getBlockState(basis.above(i + 2)).getCollisionShape(level, basis.above(i + 2)).isEmpty())
				break; // geen hoofdruimte, geen sprong
			rijen.add(List.of(pos));
		}

		BlockState grond = level.getBlockState(basis);
		// Dust particles need a block state; air is shown as tuff.
		BlockState stof = grond.isAir() ? STEEN : grond;
		Vec3 c = Vec3.atBottomCenterOf(basis.above());
		// Het uitbarsten uit de grond: stofzuil en brokken.
		level.sendParticles(new BlockParticleOption(ParticleTypes.DUST_PILLAR, stof),
				c.x, c.y, c.z, 40, 0.5, 0.2, 0.5, 0.3);
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, stof),
				c.x, c.y + 0.2, c.z, 30, 0.7, 0.1, 0.7, 0.2);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.DRIPSTONE_BLOCK_BREAK,
				SoundSource.PLAYERS, 1.2f, 0.5f);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.DEEPSLATE_PLACE,
				SoundSource.PLAYERS, 1.2f, 0.6f);

		if (rijen.isEmpty()) {
			// When no layer fits under the player, for example for lack of headroom, a plain jump
			// is done instead.
			if (onder) sprong(p, grond);
			return;
		}
		begin(p, new Rots(level, rijen, ZUIL_TICKS, onder ? basis : null, new int[]{0}));
	}

	/** Muur: vijf breed en drie hoog, drie blokken voor je. */
	static void rotsmuur(ServerPlayer p) {
		ServerLevel level = p.level();
		Direction voor = p.getDirection();
		Direction zij = voor.getClockWise();
		BlockPos midden = BlockPos.containing(p.getX(), p.getY() + 0.5, p.getZ())
				.relative(voor, 3);

		List<List<BlockPos>> rijen = new ArrayList<>();
		for (int i = 0; i < MUUR_HOOG; i++) rijen.add(new ArrayList<>());
		Set<Entity> gegooid = new HashSet<>();
		int half = MUUR_BREED / 2;
		for (int s = -half; s <= half; s++) {
			BlockPos cel = midden.relative(zij, s);
			// De grond waar deze kolom van de muur uit groeit.
			BlockPos grond = vrij(level, cel) ? grondOnder(level, cel, 3)
					: grondOnder(level, cel.above(), 1);
			if (grond == null) continue;
			// Vijanden op deze plek worden naar voren gesmeten.
			for (Entity e : level.getEntities(p,
					new AABB(grond.above()).expandTowards(0, 2, 0).inflate(0.6),
					ZijKrachten::vijand)) {
				// Each enemy is thrown only once across all five columns. Thrown enemies do not
				// stop blocks from rising, because botst skips them.
				if (gegooid.add(e)) {
					Vec3 weg = new Vec3(voor.getStepX(), 0, voor.getStepZ()).scale(0.9);
					e.setDeltaMovement(weg.x, 0.45, weg.z);
					e.hurtMarked = true;
				}
			}
			for (int i = 1; i <= MUUR_HOOG; i++) {
				BlockPos pos = grond.above(i);
				if (!vrij(level, pos) || !mag(p, pos) || botst(level, pos, p, gegooid)) break;
				// Layer i of every column is placed in the same step. A column stops at its first
				// blocked height, so empty rows can only be at the top.
				rijen.get(i - 1).add(pos); // één rij per hoogte: die komt in één keer op
			}
			BlockState g = level.getBlockState(grond);
			level.sendParticles(new BlockParticleOption(ParticleTypes.DUST_PILLAR,
							g.isAir() ? STEEN : g), grond.getX() + 0.5, grond.getY() + 1, grond.getZ() + 0.5,
					12, 0.4, 0.1, 0.4, 0.2);
		}
		rijen.removeIf(List::isEmpty);
		level.playSound(null, midden, SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS,
				1.3f, 0.5f);
		level.playSound(null, midden, SoundEvents.DRIPSTONE_BLOCK_BREAK,
				SoundSource.PLAYERS, 1.0f, 0.6f);
		if (rijen.isEmpty()) {
			p.sendOverlayMessage(Component.translatable(GUI + "aarde_hier").withStyle(ChatFormatting.GRAY));
			return;
		}
		begin(p, new Rots(level, rijen, MUUR_TICKS, null, new int[]{0}));
	}

	private static void begin(ServerPlayer p, Rots r) {
		// The new rock is put in first, so finishing the old one below cannot take the new entry
		// out of the map.
		Rots oud = RIJZEND.put(p.getUUID(), r);
		if (oud != null) stapRots(p.getUUID(), oud, true); // één actieve: de oude wordt eerst afgemaakt
		stapRots(p.getUUID(), r, false); // de eerste laag komt meteen
	}

	private static void mis(ServerPlayer p) {
		Krachten.klaar(p, AARDZUIL); // niets geraakt
		p.level().sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, STEEN),
				p.getX(), p.getY() + 0.1, p.getZ(), 8, 0.3, 0.05, 0.3, 0.05);
		p.sendOverlayMessage(Component.translatable(GUI + "aarde_mis").withStyle(ChatFormatting.GRAY));
	}

	/** Een plek om een aardzuilblok neer te zetten: lucht, of vervangbaar zonder vloeistof,
	 *  blokentiteit of botsvorm. */
	private static boolean vrij(ServerLevel level, BlockPos pos) {
		BlockState st = level.getBlockState(pos);
		if (st.isAir()) return true;
		// Earth-pillar blocks never count as free. Setting one on top of another would store the
		// pillar block itself as the original state in ONDER.
		return st.canBeReplaced() && st.getFluidState().isEmpty() && !st.hasBlockEntity()
				&& !st.is(E2ZijFeature.AARDZUIL.get())
				&& st.getCollisionShape(level, pos).isEmpty();
	}

	private static boolean botst(ServerLevel level, BlockPos pos, ServerPlayer wie,
								 Set<Entity> gegooid) {
		return !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos),
				e -> e != wie && !gegooid.contains(e) && !e.isSpectator()).isEmpty();
	}

	/** Sprong omhoog met een zachte landing. */
	private static void sprong(ServerPlayer p, BlockState grond) {
		Vec3 nu = p.getDeltaMovement();
		p.setDeltaMovement(nu.x * 0.4, 0.8, nu.z * 0.4);
		p.hurtMarked = true;
		p.resetFallDistance();
		ZACHT.add(p.getUUID());
		ServerLevel level = p.level();
		BlockState stof = grond.isAir() ? STEEN : grond;
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, stof),
				p.getX(), p.getY() + 0.1, p.getZ(), 30, 0.4, 0.1, 0.4, 0.15);
		level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ROOTED_DIRT_BREAK,
				SoundSource.PLAYERS, 1.0f, 0.6f);
	}

	static boolean mag(ServerPlayer p, BlockPos pos) {
		return p.mayBuild() && Bescherming.magWijzigen(p.level(), pos, p.getUUID())
				&& !Einde2Bescherming.beschermd(p.level(), pos);
	}

	// == Opbouw: laag voor laag ==

	/** Eén laag van een rots; met [alles] worden alle resterende lagen meteen gezet. */
	private static void stapRots(UUID wie, Rots r, boolean alles) {
		ServerLevel level = r.level();
		while (r.gedaan()[0] < r.rijen().size()) {
			// The record's fields are final, so the layer counter lives in a one-element array and
			// stepping changes it in place. It counts up before the layer is set, so a second call
			// never sets the same layer twice.
			int i = r.gedaan()[0]++;
			boolean iets = false;
			for (BlockPos pos : r.rijen().get(i)) {
				// A spot can be filled between gathering and stepping. It is then skipped, so
				// nothing is overwritten.
				if (!vrij(level, pos)) continue;
				// Wegzakken: hoger = later, met wat spreiding.
				zet(level, pos, r.duur() + i * 4 + Math.floorMod(pos.getX() * 7 + pos.getZ() * 3, 5) * 3);
				iets = true;
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, STEEN),
						pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, 6, 0.4, 0.1, 0.4, 0.05);
			}
			if (iets) level.playSound(null, r.rijen().get(i).get(0), SoundEvents.TUFF_PLACE,
					SoundSource.PLAYERS, 0.8f, 0.6f + i * 0.08f);

			// De speler op de zuil rijdt mee omhoog.
			ServerPlayer p = level.getServer().getPlayerList().getPlayer(wie);
			BlockPos t = r.tillen();
			// Only a player still within 1.2 blocks of the column centre, in the same level, rides
			// along. Someone who stepped off is not pulled back.
			if (t != null && iets && p != null && p.level() == level
					&& Math.abs(p.getX() - (t.getX() + 0.5)) < 1.2
					&& Math.abs(p.getZ() - (t.getZ() + 0.5)) < 1.2) {
				// Layer i (counting from 0) is at basis.above(i+1), and its top is at basis.y + i
				// + 2. With basis y = 64, the first layer puts the player at y = 66.
				p.teleportTo(level, p.getX(), t.getY() + i + 2.0, p.getZ(),
						Set.of(), p.getYRot(), p.getXRot(), false);
				p.resetFallDistance();
				ZACHT.add(wie);
			}
			if (!alles) break; // één laag per stap
		}
		// The two-argument remove only drops the entry while it still points at this rock. When
		// begin finishes an older rock after putting the new one in, the new one stays.
		if (r.gedaan()[0] >= r.rijen().size()) RIJZEND.remove(wie, r);
	}

	/** Zet één aardzuilblok neer en noteer wat er eerst stond. */
	private static void zet(ServerLevel level, BlockPos pos, int ticks) {
		BlockState was = level.getBlockState(pos);
		ONDER.computeIfAbsent(level.dimension(), k -> new HashMap<>())
				.put(pos.immutable(), was.isAir() ? Blocks.AIR.defaultBlockState() : was);
		level.setBlock(pos, E2ZijFeature.AARDZUIL.get().defaultBlockState(), Block.UPDATE_ALL);
		level.scheduleTick(pos, E2ZijFeature.AARDZUIL.get(), ticks);
	}

	/** Wat er vóór het aardzuilblok stond, als dat hier nog kan staan; anders lucht. */
	static BlockState terug(ServerLevel level, BlockPos pos) {
		Map<BlockPos, BlockState> m = ONDER.get(level.dimension());
		BlockState was = m == null ? null : m.remove(pos);
		// The entry is removed as it is read. If the old state can no longer stand here, for
		// example because its support is gone, air comes back instead.
		return was != null && was.canSurvive(level, pos) ? was : Blocks.AIR.defaultBlockState();
	}

	/** Zet alle geladen aardzuilblokken terug en vergeet de rest. */
	static void allesTerug(MinecraftServer server) {
		for (Map.Entry<ResourceKey<Level>, Map<BlockPos, BlockState>> e : ONDER.entrySet()) {
			ServerLevel level = server.getLevel(e.getKey());
			if (level == null) continue;
			// terug removes from this same map, so the loop walks over a copy of the keys.
			for (BlockPos pos : List.copyOf(e.getValue().keySet())) {
				// Spots that are not loaded keep their pillar block. The clear below forgets their
				// old state, so a later terug for such a spot finds no entry and gives air.
				if (!level.isLoaded(pos)) continue; // niet forceren: blijft staan
				if (level.getBlockState(pos).is(E2ZijFeature.AARDZUIL.get()))
					level.setBlock(pos, terug(level, pos), Block.UPDATE_ALL);
			}
		}
		ONDER.clear();
		RIJZEND.clear();
		SCHICHTEN.clear();
	}

	// == Handvlam ==

	/** Vuurschicht uit de rechterhand in kijkrichting. */
	static void vuurschicht(ServerPlayer p) {
		ServerLevel level = p.level();
		Vec3 kijk = p.getLookAngle(); // de kijk bepaalt de vlieghoek
		// Start: iets rechts van en onder de ogen.
		float yaw = (float) Math.toRadians(p.getYRot());
		// At yaw 0 this is (-1, 0, 0) times 0.25, a quarter block to the right of the look
		// direction.
		Vec3 rechts = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw)).scale(0.25);
		Vec3 start = p.getEyePosition().add(kijk.scale(0.5)).add(rechts).add(0, -0.2, 0);

		Schicht s = new Schicht(p.getUUID(), level, start, kijk.scale(SCHICHT_SNEL));
		level.sendParticles(ParticleTypes.FLAME, start.x, start.y, start.z,
				6, 0.08, 0.08, 0.08, 0.04);
		level.sendParticles(ParticleTypes.LAVA, start.x, start.y, start.z, 1, 0, 0, 0, 0);
		level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BLAZE_SHOOT,
				SoundSource.PLAYERS, 0.6f, 1.5f);
		// Meteen al klaar: niet bewaren.
		if (!vlieg(s)) {
			SCHICHTEN.add(s);
		}
	}

	/** Eén server-tik: opbouw + schichten. */
	static void serverTick() {
		// This is a snapshot, so rocks that finish and remove themselves during this pass do not
		// affect the loop.
		for (Map.Entry<UUID, Rots> e : List.copyOf(RIJZEND.entrySet())) {
			stapRots(e.getKey(), e.getValue(), false);
		}
		if (SCHICHTEN.isEmpty()) return;
		Iterator<Schicht> it = SCHICHTEN.iterator();
		while (it.hasNext()) {
			Schicht s = it.next();
			if (vlieg(s)) it.remove();
		}
	}

	/** Vliegt één stap. True als de schicht klaar is. */
	private static boolean vlieg(Schicht s) {
		ServerLevel level = s.level;
		ServerPlayer schutter = level.getServer().getPlayerList().getPlayer(s.schutter);
		Vec3 van = s.pos;
		double rest = SCHICHT_BEREIK - s.gevlogen;
		// The last step is cut to what is left of the range. With a unit look vector and speed
		// 1.25, the 10-block range takes exactly 8 steps.
		Vec3 stap = s.snel.length() > rest ? s.snel.normalize().scale(rest) : s.snel;
		Vec3 naar = van.add(stap);

		// Blokken en vloeistof stoppen de schicht.
		BlockHitResult blok = level.clip(new ClipContext(van, naar, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.ANY, schutter != null ? CollisionContext.of(schutter)
						: CollisionContext.empty()));
		// The segment is cut at the block hit first, so the entity search below never reaches past
		// a wall.
		if (blok.getType() == HitResult.Type.BLOCK) naar = blok.getLocation();

		// Wezens langs de baan: vijanden, en spelers alleen als de schutter ze mag raken.
		EntityHitResult raak = ProjectileUtil.getEntityHitResult(level, schutter, van, naar,
				new AABB(van, naar).inflate(1.0),
				e -> e != schutter && !e.isSpectator() && raakbaar(schutter, e), 0.3f);
		// Any entity found lies before the cut point, so an entity hit takes priority over the
		// block hit.
		if (raak != null) naar = raak.getLocation();

		spoor(level, van, naar);
		s.gevlogen += naar.distanceTo(van);
		s.pos = naar;

		if (raak != null) {
			raakWezen(level, schutter, raak.getEntity(), naar);
			return true;
		}
		if (blok.getType() == HitResult.Type.BLOCK) {
			raakBlok(level, schutter, blok, naar);
			return true;
		}
		// The small margin absorbs rounding when many step lengths are added up, so the bolt does
		// not take an extra zero-length step.
		if (s.gevlogen >= SCHICHT_BEREIK - 0.001) {
			level.sendParticles(ParticleTypes.SMOKE, naar.x, naar.y, naar.z, 5, 0.1, 0.1, 0.1, 0.01);
			return true;
		}
		return false;
	}

	/** Raakbaar: vijanden, en andere spelers die de schutter mag verwonden. */
	private static boolean raakbaar(@Nullable ServerPlayer schutter, Entity e) {
		if (vijand(e)) return true;
		return e instanceof Player ander && schutter != null && ander != schutter
				&& schutter.canHarmPlayer(ander);
	}

	/** Vlammenspoor langs het gevlogen stuk. */
	private static void spoor(ServerLevel level, Vec3 van, Vec3 naar) {
		Vec3 d = naar.subtract(van);
		// One flame is placed per 0.25 block, and always at least one. A full 1.25 step gives 5
		// flames, centred at 0.125, 0.375 and so on, with a small flame on every even index.
		int n = Math.max(1, (int) Math.ceil(d.length() / 0.25));
		for (int i = 0; i < n; i++) {
			Vec3 q = van.add(d.scale((i + 0.5) / n));
			level.sendParticles(ParticleTypes.FLAME, q.x, q.y, q.z, 1, 0.03, 0.03, 0.03, 0.005);
			if (i % 2 == 0)
				level.sendParticles(ParticleTypes.SMALL_FLAME, q.x, q.y, q.z, 1, 0.06, 0.06, 0.06, 0.01);
		}
		// Een wolkje rook bij het begin van het stuk.
		level.sendParticles(ParticleTypes.SMOKE, van.x, van.y, van.z, 1, 0.03, 0.03, 0.03, 0.005);
	}

	/** Raak op een wezen: schade, en als die aankomt gaat het wezen branden. */
	private static void raakWezen(ServerLevel level, @Nullable ServerPlayer schutter,
								  Entity e, Vec3 waar) {
		level.sendParticles(ParticleTypes.FLAME, waar.x, waar.y, waar.z,
				14, 0.2, 0.2, 0.2, 0.06);
		level.sendParticles(ParticleTypes.LAVA, waar.x, waar.y, waar.z, 2, 0.1, 0.1, 0.1, 0);
		level.playSound(null, waar.x, waar.y, waar.z, SoundEvents.FIRECHARGE_USE,
				SoundSource.PLAYERS, 0.7f, 1.3f);
		if (e instanceof LivingEntity l && schutter != null) {
			// Burning only follows when the damage actually lands.
			if (l.hurtServer(level, level.damageSources().playerAttack(schutter), SCHICHT_SCHADE))
				l.igniteForSeconds(SCHICHT_BRAND);
		}
	}

	/** Raak op een blok: vloeistof dooft de schicht, een gedoofd kampvuur of kaars gaat aan,
	 *  anders sist hij uit. */
	private static void raakBlok(ServerLevel level, @Nullable ServerPlayer schutter,
								 BlockHitResult hit, Vec3 waar) {
		BlockPos pos = hit.getBlockPos();
		BlockState st = level.getBlockState(pos);
		// Only fluid without a collision shape puts the bolt out, such as a water source. A
		// waterlogged candle has a shape, so it reaches aansteekbaar, which then rejects it.
		if (!st.getFluidState().isEmpty() && st.getCollisionShape(level, pos).isEmpty()) {
			level.sendParticles(ParticleTypes.CLOUD, waar.x, waar.y, waar.z, 6, 0.15, 0.05, 0.15, 0.02);
			level.playSound(null, waar.x, waar.y, waar.z, SoundEvents.FIRE_EXTINGUISH,
					SoundSource.PLAYERS, 0.5f, 1.6f);
			return;
		}
		// Aansteken, alleen waar de schutter mag bouwen.
		if (schutter != null && aansteekbaar(st) && mag(schutter, pos)) {
			level.setBlock(pos, st.setValue(BlockStateProperties.LIT, true), Block.UPDATE_ALL);
			level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6f, 1.4f);
			level.sendParticles(ParticleTypes.FLAME, pos.getX() + 0.5, pos.getY() + 0.7,
					pos.getZ() + 0.5, 8, 0.2, 0.2, 0.2, 0.01);
			return;
		}
		level.sendParticles(ParticleTypes.FLAME, waar.x, waar.y, waar.z, 10, 0.15, 0.15, 0.15, 0.04);
		level.sendParticles(ParticleTypes.SMOKE, waar.x, waar.y, waar.z, 6, 0.1, 0.1, 0.1, 0.02);
		level.playSound(null, waar.x, waar.y, waar.z, SoundEvents.FIRE_EXTINGUISH,
				SoundSource.PLAYERS, 0.3f, 1.8f);
	}

	/** Kampvuur, kaars of kaarstaart die uit staat en niet onder water staat. */
	private static boolean aansteekbaar(BlockState st) {
		// The LIT property is checked before getValue, because reading a missing property throws.
		if (!st.hasProperty(BlockStateProperties.LIT) || st.getValue(BlockStateProperties.LIT))
			return false;
		if (!(st.getBlock() instanceof CampfireBlock || st.getBlock() instanceof CandleBlock
				|| st.getBlock() instanceof CandleCakeBlock)) return false;
		return !st.hasProperty(BlockStateProperties.WATERLOGGED)
				|| !st.getValue(BlockStateProperties.WATERLOGGED);
	}

	/** Hoeveel schichten er nu vliegen. */
	static int schichten() {
		return SCHICHTEN.size();
	}

	// == Landing ==

	/** Per speler per tik: sprong- en landingsstatus bijwerken. */
	static void tick(ServerPlayer p) {
		UUID id = p.getUUID();
		// Op de grond, in water of aan een ladder mag weer een luchtsprong.
		if (p.onGround() || p.isInWater() || p.onClimbable()) {
			GESPRONGEN.remove(id);
			// ZACHT is cleared only every 4th tick on the ground, so soft landing can hold for up
			// to three ticks after touching down.
			if (p.onGround() && p.tickCount % 4 == 0) ZACHT.remove(id);
		}
		if (waterTot(p) > 0) p.resetFallDistance(); // waterloop: geen valschade
	}

	/** Zachte landing na een kracht, of zolang waterloop loopt. */
	static boolean zachteLanding(ServerPlayer p) {
		return ZACHT.contains(p.getUUID()) || waterTot(p) > 0;
	}

	/** Speler weg: alles vergeten; een rijzende rots wordt meteen afgemaakt. */
	static void vergeet(UUID id) {
		// The rock is removed from the map before it is finished, so all its blocks are still
		// placed and scheduled to sink back.
		GESPRONGEN.remove(id);
		ZACHT.remove(id);
		WATER_TOT.remove(id);
		Rots r = RIJZEND.remove(id);
		if (r != null) stapRots(id, r, true);
	}

	/** Maakt de rijzende rots van deze speler meteen af. */
	static void zuilNu(ServerPlayer p) {
		Rots r = RIJZEND.get(p.getUUID());
		if (r != null) stapRots(p.getUUID(), r, true);
	}
}
