package nl.qualero.guhs.feature.vadsrijk.rijdier;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

public final class VahoegjeGroei {

	/** Wachttijd in ticks tussen het opmerken van een nieuw stadium en het groeimoment. */
	public static final int WACHT = 4 * 40;
	/**
	 * Quest actions are looked up by this name, which has the same text as Vahoegje.ID.
	 */
	public static final String ACTIE = "vahoegje";

	private VahoegjeGroei() {}

	/** Registreer de quest-actie, de aankleding van het rijdier en het inhalen bij inloggen. */
	static void register() {
		QuestMotor.ACTIES.put(ACTIE, VahoegjeGroei::actie);
		Aankleden.SOORT_BRON.put(RijdierSoort.VAHOEGJE, Uiterlijk.Bron.api("vahoegje_keizer"));
		Uiterlijk.zonderGarderobe(RijdierSoort.VAHOEGJE);

		/* Inhalen bij inloggen – geruisloos, zonder moment. */
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer p) inhalen(p);
		});
	}

	/* Quest-actie; een onbekend argument doet niets. */
	static void actie(ServerPlayer p, String arg) {
		// A null argument is treated as empty, and only "keizer" (surrounding spaces allowed) has
		// an effect.
		String a = arg == null ? "" : arg.trim();
		if ("keizer".equals(a)) keizer(p);
	}

	/** De Keizer is verslagen: markeer het, zet de vlag en geef het rijdier. */
	public static void keizer(ServerPlayer p) {
		// The marker must be set before geefRijdier, which gives the mount only once
		// Vahoegje.keizer() is true.
		Spelers.data(p).gezien.add(Vahoegje.ID + ":keizer");
		Questlog.zetVlag(p, Vahoegje.VLAG_KEIZER, true);
		geefRijdier(p);
	}

	/** Geeft het vahoegje-rijdier na de Keizer, als de speler het nog niet heeft. */
	static boolean geefRijdier(ServerPlayer p) {
		// Returns false before the Keizer and once the mount is owned, so repeated calls give it
		// at most once.
		if (Vahoegje.keizer(p) && !Rijdieren.heeft(p, RijdierSoort.VAHOEGJE))
			return Rijdieren.geef(p, RijdierSoort.VAHOEGJE);
		return false;
	}

	static CompoundTag data(ServerPlayer p) {
		// This is the same tag that holds the dev override read by Vahoegje.
		return Spelers.data(p).extra("huisdieren");
	}
	public static int gezien(ServerPlayer p) {
		// -1 means no stage has been recorded yet.
		return data(p).getIntOr("vahoegje_gezien", -1);
	}

	/* ================= INHALEN ================= */

	static void inhalen(ServerPlayer p) {
		// The mount is handed out before the pet check, so a player without the pet still receives
		// it after the Keizer.
		geefRijdier(p);
		if (!Huisdieren.heeft(p, Vahoegje.ID)) return;
		int s = Vahoegje.stadium(p), g = gezien(p);
		// Recording the current stage the first time means progress made before owning the pet
		// brings no catch-up message.
		if (g < 0) { data(p).putInt("vahoegje_gezien", s); return; } // eerste keer
		// Catching up moves gezien forward without a moment, so tick() afterwards sees no new
		// stage and plays none.
		if (s > g) {
			data(p).putInt("vahoegje_gezien", s);
			p.sendSystemMessage(Component.translatable("vadsrijk.vahoegje.groei.inhaal", s, Vahoegje.keizerStadium())
				.withStyle(ChatFormatting.LIGHT_PURPLE));
		}
	}

	/* ================= DE MOMENTEN ================= */

	/** Per speler de gametijd waarop het volgende groeimoment mag komen. */
	static final java.util.Map<java.util.UUID, Long> DUE = new java.util.concurrent.ConcurrentHashMap<>();

	/** Hoeveel groeimomenten er zijn afgespeeld. */
	public static int momenten = 0;

	/**
	 * nu is the game time in ticks. gezien holds the last stage shown, and a higher stage arms a
	 * timer in DUE.
	 */
	static void tick(ServerPlayer p, long nu) {
		if (!Huisdieren.heeft(p, Vahoegje.ID)) return;
		geefRijdier(p);
		int s = Vahoegje.stadium(p), g = gezien(p);
		if (g < 0) { data(p).putInt("vahoegje_gezien", s); return; } // eerste keer: geen moment
		// A stage at or below gezien, for example after lowering the dev override, cancels a
		// pending moment.
		if (s <= g) { DUE.remove(p.getUUID()); return; }
		Long wanneer = DUE.get(p.getUUID());
		// The first tick that sees a new stage only arms the timer. At nu 1000 the moment is due
		// at 1160.
		if (wanneer == null) { DUE.put(p.getUUID(), nu + WACHT); return; }
		if (nu < wanneer) return;
		/* Loopt er een scene, dan wacht het moment. */
		if (RijkScenes.bezig(p)) return;
		// The timer survives a running scene, so the moment comes on the first tick after it.
		// Storing the stage before the moment plays it once, and a jump of several stages gives
		// one moment for the highest.
		DUE.remove(p.getUUID());
		data(p).putInt("vahoegje_gezien", s);
		moment(p, s);
	}

	/** Het groeimoment: effecten, geluid, titel en chatberichten. */
	public static void moment(ServerPlayer p, int s) {
		// This counter is shared by all players, so tests compare it with an earlier reading.
		momenten++;
		ServerLevel sl = p.level();
		/* Effecten op het huisdier als het uit is, anders op de speler. */
		Entity pet = Huisdieren.uit(p);
		Vec3 v = (pet != null && pet.isAlive()) ? pet.position().add(0, 0.6, 0) : p.position().add(0, 1.0, 0);
		// The Keizer stage gets a taller column, a lower growl and no strength line.
		boolean keizer = s >= Vahoegje.keizerStadium();
		Vfx.deeltjes(sl, Deeltje.STER, v, 40, 0xFFB0E0, 1.2, 0.12);
		Vfx.deeltjes(sl, Deeltje.HART, v.add(0, 0.6, 0), 10, 0xFF6AB0, 0.8, 0.05);
		Vfx.zuil(sl, v.add(0, -0.6, 0), keizer ? 12.0 : 6.0, 0xFF8AD0, 60);
		sl.sendParticles(ParticleTypes.FLAME, v.x, v.y, v.z, 16, 0.5, 0.4, 0.5, 0.02);
		sl.playSound(null, p.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, net.minecraft.sounds.SoundSource.NEUTRAL, 0.35f, keizer ? 1.3f : 1.9f);
		sl.playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.2f);
		String k = keizer ? "vadsrijk.vahoegje.groei.keizer" : "vadsrijk.vahoegje.groei";
		RijkScenes.titel(p,
			Component.translatable(k + ".titel").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
			Component.translatable(k + ".onder", s, Vahoegje.keizerStadium()), 70, 0xFF8AD0);
		p.sendSystemMessage(Component.translatable(k + ".chat").withStyle(ChatFormatting.LIGHT_PURPLE));
		// Shows (groei(s) - 1) * 100 rounded: stage 3 shows 24, and stage 1 shows 0.
		if (!keizer) // hoeveel procent sterker
			p.sendSystemMessage(Component.translatable("vadsrijk.vahoegje.groei.sterker",
				java.lang.Math.round((Vahoegje.groei(s) - 1) * 100)).withStyle(ChatFormatting.GRAY));
	}

	static boolean inVadsrijk(ServerPlayer p) {
		return Vadsrijk.in(p);
	}

}
