/*
 * Defines the zone 8 animals as combat behaviours on top of Z8Wezen, each driven by its gevecht
 * method, which is called with the current target (possibly null). Most attacks share a pattern: a
 * pauze countdown gates when an attack may start, a laden countdown is the telegraphed wind-up
 * with a red marker, and the effect lands when laden reaches zero. Rammer adds a
 * charge-then-sprint ram that Bokje and Everzwijn reuse, while the Mol and Harnasje keep extra
 * state (an underground stance, a bow counter) that also blocks their normal aanval.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.Z8Vfx;

/** De dieren van zone 8. */
public final class Dieren {
	/**
	 * Stance value for the mole being underground; stance 0 is the normal upright stance set by
	 * Mol.boven.
	 */
	public static final int ONDER = 1; // molshouding

	private Dieren() {
	}

	/** Basis voor rammende dieren: laadt op en sprint op het doel af. */
	abstract static class Rammer extends Z8Wezen {
		/**
		 * Horizontal unit vector of the current ram, fixed when the charge starts so the sprint
		 * does not steer after the target.
		 */
		private Vec3 richting = Vec3.ZERO;
		private int draaf; // > 0: mid-sprint
		/**
		 * Set once the sprint has hit a player, so each ram damages at most one player and, if it
		 * stays false, the ram counts as a miss.
		 */
		private boolean raak;

		Rammer(EntityType<? extends Monster> type, Level level) {
			super(type, level);
		}

		/**
		 * Reach of a ram in blocks; it sets both the maximum start distance and the sprint length.
		 */
		protected double ramLengte() {
			return 8;
		}

		/** Doe de lade-sprint; true als de ram bezig is. */
		protected boolean ram(ServerLevel sl, @Nullable LivingEntity d, double minAf) {
			if (draaf > 0) {
				draaf--;
				// Speed is reapplied every tick at 0.75 blocks per tick, keeping the vertical
				// speed so gravity still works.
				setDeltaMovement(richting.x * 0.75, getDeltaMovement().y, richting.z * 0.75);
				for (Player p : spelersRond(position(), 1.5)) {
					if (!raak) {
						raak = true;
						klap(p, 1.35, Schade.Soort.MELEE, "ram");
						duw(p, 0.9, 0.35);
					}
				}
				if (horizontalCollision) {
					draaf = 0; // ergens tegenaan gelopen
				}
				// A sprint that ends without a hit, by running out or by hitting a wall, stuns the
				// animal for 25 ticks.
				if (draaf == 0 && !raak) {
					Statussen.geef(this, Status.VERDOOFD, 25, 1, this);
					zeg(sl, "duizel");
				}
				return true;
			}
			if (laden > 0) {
				if (--laden == 0) {
					speel("ram");
					raak = false;
					// With the default length of 8, this gives (int) (8 / 0.75) = 10 sprint ticks,
					// about 7.5 blocks.
					draaf = (int) (ramLengte() / 0.75);
					sl.playSound(null, blockPosition(), piepGeluid(), SoundSource.HOSTILE, 1.2f, 0.7f);
				}
				return true;
			}
			// pauze is only decremented while there is a target, and a ram starts only when the
			// target is farther than minAf and closer than ramLengte.
			if (d == null || --pauze > 0 || !(distanceTo(d) > minAf) || !(distanceTo(d) < ramLengte())) {
				return false;
			}
			pauze = 110 + getRandom().nextInt(40);
			laden = 20;
			draaiNaar(d);
			Vec3 r = d.position().subtract(position()).multiply(1, 0, 1);
			// A target almost straight above or below (horizontal distance under 0.1) gives no
			// usable direction, so the animal's facing is used instead.
			richting = r.lengthSqr() < 0.01 ? voor() : r.normalize();
			// Draws the ram path as a warning line for the 20-tick charge.
			Z8Vfx.lijn(sl, position(), position().add(richting.scale(ramLengte())), 1.8, 20, 0xFF2A2A);
			return true;
		}
	}

	/** Bokje — rammer. */
	public static class Bokje extends Rammer {
		public Bokje(EntityType<? extends Monster> type, Level level) {
			super(type, level);
		}

		@Override
		public String naam() {
			return "bokje";
		}

		@Override
		protected double hpBasis() {
			return 30;
		}

		@Override
		protected double klapBasis() {
			return 6;
		}

		@Override
		protected SoundEvent piepGeluid() {
			return SoundEvents.GOAT_AMBIENT;
		}

		@Override
		protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
			// The return value is ignored because the ram is the goat's only attack.
			ram(sl, d, 2.5);
		}
	}

	/** Stekelvark — prikt rondom met stekels. */
	public static class Stekelvark extends Z8Wezen {
		public Stekelvark(EntityType<? extends Monster> type, Level level) {
			super(type, level);
		}

		@Override
		public String naam() {
			return "stekelvark";
		}

		@Override
		protected double hpBasis() {
			return 32;
		}

		@Override
		protected double klapBasis() {
			return 5.8;
		}

		@Override
		protected SoundEvent piepGeluid() {
			return SoundEvents.FOX_SNIFF;
		}

		@Override
		protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
			// After the 18-tick wind-up, every player within 3 blocks is hit, not just the target.
			if (laden > 0) {
				if (--laden == 0) {
					speel("speciaal");
					Z8Vfx.golf(sl, position().add(0, 0.3, 0), 3, 0xFF2A2A);
					for (Player p : spelersRond(position(), 3)) {
						klap(p, 1.25, Schade.Soort.MELEE, "stekels");
						duw(p, 0.5, 0.2);
					}
					sl.playSound(null, blockPosition(), SoundEvents.THORNS_HIT, SoundSource.HOSTILE, 1f, 0.9f);
				}
				return;
			}
			if (d != null && --pauze <= 0 && distanceTo(d) < 3) {
				pauze = 95 + getRandom().nextInt(30);
				laden = 18;
				Z8Vfx.cirkel(sl, position(), 3, 18, 0xFF2A2A);
			}
		}
	}

	/** Everzwijn — rent aan en gooit modder. */
	public static class Everzwijn extends Rammer {
		private Vec3 plek = Vec3.ZERO;
		/**
		 * Starts at 80, so the first mud throw waits at least 80 calls with a target in which no
		 * ram is running.
		 */
		private int modder = 80;
		/**
		 * -1 means no throw pending; the countdown only runs while it is above zero.
		 */
		private int gooi = -1;

		public Everzwijn(EntityType<? extends Monster> type, Level level) {
			super(type, level);
		}

		@Override
		public String naam() {
			return "everzwijn";
		}

		@Override
		protected double hpBasis() {
			return 40;
		}

		@Override
		protected double klapBasis() {
			return 6.6;
		}

		@Override
		protected double xpGewicht() {
			return 1.2;
		}

		@Override
		protected SoundEvent piepGeluid() {
			return SoundEvents.HOGLIN_AMBIENT;
		}

		@Override
		protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
			// A pending mud throw takes priority over ramming, so the two never overlap.
			if (gooi > 0) {
				if (--gooi == 0) {
					speel("spuug");
					Z8Vfx.modder(sl, plek, 2.2);
					for (Player p : spelersRond(plek, 2.2)) {
						// Damage lands on the spot stored at wind-up, so players who leave the
						// 2.2-block circle in time avoid it; hit players also get Slowness at
						// amplifier 1 for 50 ticks.
						klap(p, 0.9, Schade.Soort.AFSTAND, "modder");
						p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1, false, true));
					}
					sl.playSound(null, plek.x, plek.y, plek.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.HOSTILE, 1.5f,
							0.6f);
				}
				return;
			}
			if (ram(sl, d, 3)) {
				return;
			}
			// Only reached when no ram is in progress; needs a visible target within 9 blocks.
			if (d != null && --modder <= 0 && distanceTo(d) < 9 && hasLineOfSight(d)) {
				modder = 120 + getRandom().nextInt(40);
				gooi = 20;
				plek = voetVan(d);
				draaiNaar(d);
				Z8Vfx.cirkel(sl, plek, 2.2, 20, 0xFF2A2A);
			}
		}
	}

	/** Meeuw — duikt en roept andere meeuwen te hulp. */
	public static class Meeuw extends Z8Wezen {
		private Vec3 plek = Vec3.ZERO;
		/**
		 * Never reset, so each gull calls for help at most once in its life.
		 */
		private boolean gekrijst;

		public Meeuw(EntityType<? extends Monster> type, Level level) {
			super(type, level);
		}

		@Override
		public String naam() {
			return "meeuw";
		}

		@Override
		protected double hpBasis() {
			return 25;
		}

		@Override
		protected double klapBasis() {
			return 5.6;
		}

		@Override
		protected SoundEvent piepGeluid() {
			return SoundEvents.PARROT_HURT;
		}

		@Override
		protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
			if (laden > 0) {
				if (--laden == 0) {
					// The dive hits around the target's feet as stored at wind-up, not its current
					// position.
					for (Player p : spelersRond(plek, 1.8)) {
						klap(p, 1.2, Schade.Soort.MELEE, "duik");
					}
					sl.sendParticles(ParticleTypes.CLOUD, plek.x, plek.y + 0.3, plek.z, 6, 0.4, 0.1, 0.4, 0.02);
					sl.playSound(null, plek.x, plek.y, plek.z, SoundEvents.PARROT_FLY, SoundSource.HOSTILE, 1.4f, 0.7f);
				} else if (laden == 10 && onGround()) {
					speel("stuiter");
					// zwiep omhoog en naar het doel toe
					setDeltaMovement(plek.subtract(position()).multiply(1, 0, 1).scale(0.12).add(0, 0.5, 0));
				}
			} else if (d != null && --pauze <= 0 && distanceTo(d) < 8) {
				pauze = 80 + getRandom().nextInt(30);
				laden = 18;
				plek = voetVan(d);
				draaiNaar(d);
				Z8Vfx.cirkel(sl, plek, 1.8, 18, 0xFF2A2A);
			}
			// onder de helft: meeuwen in de buurt zonder doel schieten te hulp
			if (!gekrijst && d != null && vads() < maxVads() * 0.5) {
				gekrijst = true;
				speel("puf");
				zeg(sl, "kraa");
				sl.playSound(null, blockPosition(), SoundEvents.PARROT_IMITATE_PHANTOM, SoundSource.HOSTILE, 1.2f, 1.4f);
				for (Meeuw m : sl.getEntitiesOfClass(Meeuw.class, getBoundingBox().inflate(14),
						andere -> andere != this && !andere.geplofd() && andere.getTarget() == null)) {
					m.setTarget(d);
				}
			}
		}
	}

	/** Mol — bons! de grond in en onder het doel weer boven. */
	public static class Mol extends Z8Wezen {
		private Vec3 plek = Vec3.ZERO;

		public Mol(EntityType<? extends Monster> type, Level level) {
			super(type, level);
		}

		@Override
		public String naam() {
			return "mol";
		}

		@Override
		protected double hpBasis() {
			return 28;
		}

		@Override
		protected double klapBasis() {
			return 6;
		}

		@Override
		protected SoundEvent piepGeluid() {
			return SoundEvents.ROOTED_DIRT_BREAK;
		}

		@Override
		@Nullable
		protected String houdingAnim(int houding) {
			// Only the underground stance has its own animation.
			return houding == ONDER ? "onder" : null;
		}

		public boolean onder() {
			return houding() == ONDER;
		}

		@Override
		protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
			if (laden > 0) {
				laden--;
				// For the first 25 of the 46 ticks, the mole tunnels toward the target at 0.3
				// blocks per tick, stopping when within 1 block horizontally.
				if (laden > 20 && d != null) {
					Vec3 r = d.position().subtract(position()).multiply(1, 0, 1);
					if (r.lengthSqr() > 1) {
						r = r.normalize();
						setDeltaMovement(r.x * 0.3, getDeltaMovement().y, r.z * 0.3);
					}
				} else if (laden == 20) {
					// At 20 ticks left the exit spot is locked and marked, giving players 20 ticks
					// to move away.
					plek = d == null ? position() : voetVan(d);
					Z8Vfx.cirkel(sl, plek, 2, 20, 0xFF2A2A);
				}
				if (laden % 4 == 0) {
					Z8Vfx.aarde(sl, position(), 0.2);
				}
				if (laden == 0) {
					// The jump to the marked spot only happens if it is within 8 blocks (64
					// squared) and less than 3 blocks up or down; otherwise the mole surfaces
					// where it is.
					if (distanceToSqr(plek) < 64 && Math.abs(plek.y - getY()) < 3) {
						setPos(plek.x, plek.y, plek.z);
					}
					boven(sl);
					for (Player p : spelersRond(position(), 2)) {
						klap(p, 1.25, Schade.Soort.MELEE, "molshoop");
						p.push(0, 0.5, 0);
						// Flags the entity so the upward push is sent to the player's client.
						p.hurtMarked = true;
					}
				}
			} else if (onder()) {
				// nog onder de grond zonder lading — weer boven komen
				boven(sl);
			} else if (d != null && --pauze <= 0 && distanceTo(d) < 9 && onGround()) {
				pauze = 130 + getRandom().nextInt(40);
				laden = 46;
				zetHouding(ONDER);
				getNavigation().stop();
				Z8Vfx.aarde(sl, position(), 1);
				sl.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.2f, 0.7f);
			}
		}

		private void boven(ServerLevel sl) {
			zetHouding(0);
			speel("speciaal");
			Z8Vfx.aarde(sl, position(), 1.4);
			sl.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.4f, 1f);
		}

		@Override
		public void aanval(LivingEntity doel) {
			// Normal attacks are suppressed while underground, so the mole can only hit by
			// surfacing.
			if (!onder()) {
				super.aanval(doel);
			}
		}
	}

	/** Harnasje — zwaait in een kegel of buigt. */
	public static class Harnasje extends Z8Wezen {
		private int buig;

		public Harnasje(EntityType<? extends Monster> type, Level level) {
			super(type, level);
		}

		@Override
		public String naam() {
			return "harnasje";
		}

		@Override
		public Afloop afloop() {
			return Afloop.HARNAS;
		}

		@Override
		protected double hpBasis() {
			return 38;
		}

		@Override
		protected double klapBasis() {
			return 6.6;
		}

		@Override
		protected double xpGewicht() {
			return 1.2;
		}

		public boolean buigt() {
			return buig > 0;
		}

		@Override
		public void aanval(LivingEntity doel) {
			if (!buigt()) {
				super.aanval(doel);
			}
		}

		@Override
		protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
			// While bowing the knight stands still and skips all attack logic, so no wind-up can
			// start.
			if (buig > 0) {
				buig--;
				getNavigation().stop();
				return;
			}
			if (laden > 0) {
				if (--laden == 0) {
					speel("uithaal");
					for (Player p : inKegel(4, 0.3)) {
						klap(p, 1.3, Schade.Soort.MELEE, "zwaai");
						duw(p, 0.5, 0.2);
					}
					sl.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1f, 0.8f);
				}
			} else if (d != null && --pauze <= 0 && distanceTo(d) < 4) {
				pauze = 90 + getRandom().nextInt(30);
				draaiNaar(d);
				// One in four attack turns is a bow instead of a swing; both reset pauze to 90 to
				// 119.
				if (getRandom().nextInt(4) == 0) {
					buig(sl);
				} else {
					laden = 18;
					Z8Vfx.kegel(sl, position(), voor(), 4, 110, 18, 0xFF2A2A);
				}
			}
		}

		/** Buigt 30 ticks lang en valt zolang niet aan. */
		public void buig(ServerLevel sl) {
			// Public so other code can trigger a bow; sets the counter that gevecht and aanval
			// check.
			buig = 30;
			speel("speciaal");
			zeg(sl, "na_u");
		}
	}
}
