/*
 * Keeps players who are building (Bouwkist) inside their assigned field and controls who may enter
 * a field. Each server call to tick checks every online player: builders are held inside their
 * field's box or sent back to their normal state, and street visitors who step onto a field either
 * start building or are pushed back to its exit. The event handlers end building mode on logout,
 * travel, death and switches to a non-creative mode. They also block dropping items, spawning
 * entities near fields, interactions and disallowed placements. Bouwkist.herstel is the single way
 * out of building mode, and GEZEGD throttles the overlay messages.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.TriState;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterZone;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcs;

public final class Bouwen {

	private Bouwen() {}

	/**
	 * Prefix for every translation key, so "bouwen.uit" becomes "guhwinter.lootjes.bouwen.uit".
	 */
	private static final String T = "guhwinter.lootjes.";

	/**
	 * Game time of the last overlay message per player, written only by zegZelden; entries go on
	 * logout or all at once via vergeet.
	 */
	private static final Map<UUID, Long> GEZEGD = new HashMap<>();

	/**
	 * True only for a server player in building mode whose field index resolves to a field that
	 * contains pos, and only while building is open; any other player gives false.
	 */
	static boolean uitzondering(Player player, BlockPos pos) {
		if (!(player instanceof ServerPlayer p) || !Bouwkist.bouwt(p)) return false;
		Bouwvelden.Veld v = Bouwvelden.veld(Bouwkist.veld(p));
		return v != null && v.bevat(pos) && Guhwinter.bouwenOpen(p.level().getServer());
	}

	static void tick(MinecraftServer server) {
		ServerLevel plein = server.getLevel(GuhwinterZone.DIMENSIE);
		var straat = Bouwvelden.straat();
		boolean bezig = Guhwinter.bezig(server);
		// Builders are handled first, so a builder standing on the street is never also treated as
		// a visitor.
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (Bouwkist.bouwt(p)) {
				bouwer(server, p);
			} else if (bezig && straat != null && p.level() == plein && straat.contains(p.position())) {
				bezoeker(server, p);
			}
		}
	}

	/**
	 * Every condition is checked again each tick, so closing building, losing the field in
	 * LootjesData, dying, spectating or leaving the dimension ends building mode on the next tick.
	 */
	private static void bouwer(MinecraftServer server, ServerPlayer p) {
		int i = Bouwkist.veld(p);
		Bouwvelden.Veld v = Bouwvelden.veld(i);
		LootjesData d = LootjesData.get(server);
		boolean mag = v != null
			&& p.level().dimension() == GuhwinterZone.DIMENSIE
			&& Guhwinter.bouwenOpen(server)
			&& d.veldVan(p.getUUID()) == i
			&& p.isAlive() && !p.isSpectator();
		if (!mag) {
			Bouwkist.herstel(p);
			p.sendSystemMessage(Component.translatable(T + "bouwen.tijd_om").withStyle(ChatFormatting.LIGHT_PURPLE));
			return;
		}
		AABB r = v.ruimte();
		Vec3 pos = p.position();
		// Grenzen van het veld met een rand van één blok eromheen
		double minX = r.minX - 1;
		double maxX = r.maxX + 1;
		double minZ = r.minZ - 1;
		double maxZ = r.maxZ + 1;
		// Highest feet position that keeps the head within one block above the field, e.g. maxY 70
		// and height 1.8 give 69.2.
		double maxY = r.maxY + 1 - p.getBbHeight(); // plafond voor voeten+kopruimte
		boolean buiten = pos.x < minX || pos.x > maxX || pos.z < minZ || pos.z > maxZ;
		// How far the player is past the margin on the worse horizontal axis; it is negative
		// inside. E.g. field minX 10 gives margin 9, so pos.x 5 gives 4, which does not yet exceed
		// the limit.
		double ver = Math.max(Math.max(minX - pos.x, pos.x - maxX), Math.max(minZ - pos.z, pos.z - maxZ));
		// Buiten de rand en onder de vloer of meer dan 4 blokken weg -> bouwkist terug
		if (buiten && (pos.y < r.minY + 1.0 || ver > 4.0 || pos.y < r.minY - 2)) {
			// Restoring clears building mode, so from the next tick this player is handled as a
			// visitor again.
			Bouwkist.herstel(p);
			p.level().playSound(null, p.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 0.7f, 1.1f);
			p.sendSystemMessage(Component.translatable(T + "bouwen.uit").withStyle(ChatFormatting.LIGHT_PURPLE));
			return;
		}
		// Net over de rand of boven het plafond -> terugzetten binnen de grenzen
		double x = Math.max(minX + 0.3, Math.min(maxX - 0.3, pos.x));
		double z = Math.max(minZ + 0.3, Math.min(maxZ - 0.3, pos.z));
		double y = Math.min(maxY, pos.y);
		// The clamps return the exact original value when nothing is out of range, so comparing
		// with != only teleports players who crossed a limit.
		if (x != pos.x || y != pos.y || z != pos.z) {
			p.connection.teleport(x, y, z, p.getYRot(), p.getXRot());
			p.setDeltaMovement(Vec3.ZERO);
			// Marks the velocity for sending, so the client also drops the motion and does not
			// slide back out.
			p.hurtMarked = true;
			zegZelden(p, "bouwen.grens");
		}
	}

	private static void bezoeker(MinecraftServer server, ServerPlayer p) {
		// Only the field under the player's feet counts; spectators and creative gamemasters walk
		// onto fields freely.
		Bouwvelden.Veld v = Bouwvelden.voeten(p.position());
		if (v == null || p.isSpectator()) return;
		if (p.isCreative() && p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return;
		LootjesData d = LootjesData.get(server);
		UUID eigenaar = d.eigenaarVanVeld(v.i());
		GameType m = p.gameMode.getGameModeForPlayer();
		// The owner must also be in survival or adventure, so an owner in creative without
		// gamemaster permission is pushed back with "bouwen.modus".
		boolean mag = p.getUUID().equals(eigenaar)
			&& Guhwinter.bouwenOpen(server)
			&& (m == GameType.SURVIVAL || m == GameType.ADVENTURE);
		if (mag) {
			Bouwkist.begin(p, v.i());
			p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1f);
			p.sendSystemMessage(Component.translatable(T + "bouwen.in", d.naam(d.lootjeVan(p.getUUID())))
				.withStyle(ChatFormatting.LIGHT_PURPLE));
			p.sendSystemMessage(Component.translatable(T + "bouwen.regels").withStyle(ChatFormatting.GRAY));
			return;
		}
		// Geen toegang: zet de bezoeker terug bij de uitgang van het veld
		p.connection.teleport(v.uitgang().x, v.uitgang().y, v.uitgang().z, v.uitgangYaw(), p.getXRot());
		p.setDeltaMovement(Vec3.ZERO);
		// Owner while open means wrong mode, owner while closed means closed; otherwise the field
		// is unowned ("vrij") or belongs to someone else.
		String waarom = p.getUUID().equals(eigenaar)
			? (Guhwinter.bouwenOpen(server) ? "bouwen.modus" : "bouwen.dicht")
			: eigenaar == null ? "bouwen.vrij" : "bouwen.niet_jouw";
		zegZelden(p, waarom);
	}

	/**
	 * At most one overlay message per player per 40+ game ticks, whatever the key, so the per-tick
	 * pushback does not flood the action bar.
	 */
	private static void zegZelden(ServerPlayer p, String sleutel) {
		long nu = p.level().getGameTime();
		Long laatst = GEZEGD.get(p.getUUID());
		if (laatst == null || nu - laatst > 40) {
			GEZEGD.put(p.getUUID(), nu);
			p.sendOverlayMessage(Component.translatable(T + sleutel).withStyle(ChatFormatting.LIGHT_PURPLE));
		}
	}

	/**
	 * Returns how many players were actually in building mode and got restored.
	 */
	static int iedereenTerug(MinecraftServer server) {
		int n = 0;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (Bouwkist.herstel(p)) n++;
		}
		return n;
	}

	/**
	 * Restores the kit before the player leaves and drops the throttle entry so the map does not
	 * grow.
	 */
	static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			Bouwkist.herstel(p);
			GEZEGD.remove(p.getUUID());
		}
	}

	static void opReis(EntityTravelToDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			Bouwkist.herstel(p);
		}
	}

	static void opDood(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			Bouwkist.herstel(p);
		}
	}

	/**
	 * Bouwkist sets bezig while it switches modes itself, so its own switches are ignored here.
	 * Switching to creative keeps building mode; any other target restores the kit, which sets the
	 * saved mode, and then sets the requested mode again so that mode wins.
	 */
	static void opModus(PlayerEvent.PlayerChangeGameModeEvent event) {
		if (Bouwkist.bezig || !(event.getEntity() instanceof ServerPlayer p)) return;
		if (Bouwkist.bouwt(p) && event.getNewGameMode() != GameType.CREATIVE) {
			GameType nieuw = event.getNewGameMode();
			Bouwkist.herstel(p);
			event.setNewGameMode(nieuw);
		}
	}

	static void opGooien(ItemTossEvent event) {
		if (event.getPlayer() instanceof ServerPlayer p && Bouwkist.bouwt(p)) {
			event.setCanceled(true);
		}
	}

	static void opEntiteit(EntityJoinLevelEvent event) {
		Entity e = event.getEntity();
		// Only entities that newly spawn in the zone dimension count; entities loaded from disk
		// are left alone.
		if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
		if (level.dimension() != GuhwinterZone.DIMENSIE) return;
		boolean bestand = e instanceof ItemEntity || e instanceof ExperienceOrb
			|| e instanceof Mob || e instanceof Projectile
			|| e instanceof VehicleEntity
			|| e instanceof ArmorStand || e instanceof HangingEntity || e instanceof PrimedTnt;
		if (!bestand) return;
		if (GuhwinterNpcs.isNpc(e)) return;
		Vec3 p = e.position();
		// Applies to every spawn source, not just builders: any listed type within 1.5 blocks of
		// any field is cancelled, except NPCs.
		for (Bouwvelden.Veld v : Bouwvelden.alle()) {
			if (v.ruimte().inflate(1.5).contains(p)) {
				event.setCanceled(true);
				return;
			}
		}
	}

	static void opPlaats(BlockEvent.EntityPlaceEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p) || !Bouwkist.bouwt(p)) return;
		Bouwvelden.Veld v = Bouwvelden.veld(Bouwkist.veld(p));
		// The block must be inside this player's own field and allowed by BouwRegels.
		boolean goed = v != null && v.bevat(event.getPos()) && BouwRegels.magBlok(event.getPlacedBlock());
		// Bij meerdere blokken tegelijk ook elk vervangen blok controleren
		if (goed && event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
			for (BlockSnapshot s : multi.getReplacedBlockSnapshots()) {
				// Each replaced position must also be inside the field, and the block currently
				// there must pass magBlok; one failure cancels the whole placement.
				goed &= v.bevat(s.getPos()) && BouwRegels.magBlok(s.getLevel().getBlockState(s.getPos()));
			}
		}
		if (goed) return;
		event.setCanceled(true);
		// The key depends only on the main position, so a multi-place that fails at another
		// position reports "bouwen.mag_niet".
		p.sendOverlayMessage(Component.translatable(T + (v == null || !v.bevat(event.getPos()) ? "bouwen.buiten_veld" : "bouwen.mag_niet"), event.getPlacedBlock().getBlock().getName())
			.withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	static void opKlikBlok(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer p) || !Bouwkist.bouwt(p)) return;
		// Alleen toegestane items op blokken gebruiken
		if (!BouwRegels.magItemOpBlok(event.getItemStack())) {
			// Denying the item does not end the handler; block use is still checked below.
			event.setUseItem(TriState.FALSE);
			zegZelden(p, "bouwen.item");
		}
		// Bedden en blokken met een menu of container niet gebruiken
		BlockState s = event.getLevel().getBlockState(event.getPos());
		if (s.getBlock() instanceof BedBlock || s.getMenuProvider(event.getLevel(), event.getPos()) != null
			|| event.getLevel().getBlockEntity(event.getPos()) instanceof Container) {
			event.setUseBlock(TriState.FALSE);
			// Block use is denied, but item use is left as set above. No message is shown when
			// holding a BlockItem, so placing against such blocks stays quiet.
			if (!(event.getItemStack().getItem() instanceof BlockItem)) {
				zegZelden(p, "bouwen.geen_kist");
			}
		}
	}

	static void opKlikItem(PlayerInteractEvent.RightClickItem event) {
		if (!(event.getEntity() instanceof ServerPlayer p) || !Bouwkist.bouwt(p)) return;
		// Alleen blok-items mogen gebruikt worden
		if (!(event.getItemStack().getItem() instanceof BlockItem)) {
			event.setCanceled(true);
			zegZelden(p, "bouwen.item");
		}
	}

	static void opEntiteitKlik(PlayerInteractEvent.EntityInteract event) {
		// Builders cannot interact with entities at all.
		if (event.getEntity() instanceof ServerPlayer p && Bouwkist.bouwt(p)) event.setCanceled(true);
	}

	static void opEntiteitKlikPrecies(PlayerInteractEvent.EntityInteractSpecific event) {
		// Same for the interaction aimed at a precise spot on an entity.
		if (event.getEntity() instanceof ServerPlayer p && Bouwkist.bouwt(p)) event.setCanceled(true);
	}

	static void opSlaan(AttackEntityEvent event) {
		// Builders cannot attack entities.
		if (event.getEntity() instanceof ServerPlayer p && Bouwkist.bouwt(p)) event.setCanceled(true);
	}

	/**
	 * Clears every throttle entry, so the next message for each player is shown right away.
	 */
	static void vergeet() {
		GEZEGD.clear();
	}
}
