/*
 * Drives the server-side ambience of the Vadsrijk. One tick hook advances the dragon pass,
 * refreshes each player's Zwamkoning flag every 40 ticks and makes slimes jump during a real or
 * forced shower every 10 ticks. The last sent flag per player (VLAG) and the forced-shower end
 * time (buiTot) are shared by that hook, the login, respawn and logout listeners and the dev
 * commands, and a server stop clears them. The three client-bound packets are registered
 * separately in payloads, and each of their handlers forwards to a consumer on SfeerPayloads.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Slijmwezen;
import nl.qualero.guhs.world.TikWacht;

/** Sfeer in het Vadsrijk: de draak, de blije slijmpjes tijdens een bui, de Zwamkoning-vlag en de
 *  ontwikkelaar-commando's onder {@code sfeer}. */
public final class SfeerRegistry {

  /** De gezien-sleutel die aangeeft dat de speler de opperzwam-baas versloeg. */
  public static final String OPPERZWAM_KILL = "baaskill:guhs:vr_baas_opperzwam";

  /** Per speler de laatst verstuurde vlag, zodat alleen veranderingen een pakket kosten. */
  private static final Map<UUID, Boolean> VLAG = new HashMap<>();
  /** Geforceerde bui tot deze gametime (0 = uit), gezet via het {@code bui}-commando. */
  private static long buiTot;

  private SfeerRegistry() {}

  public static void register(IEventBus modBus) {
    Schade.NA_KLAP.add(Drakenpas::klap);

    TikWacht.post("SfeerRegistry:49", e -> {
      ServerLevel sl = Vadsrijk.level(e.getServer());
      // Without the Vadsrijk level nothing in this hook runs: no dragon tick, no flag refresh and
      // no slimes.
      if (sl == null) return;
      Drakenpas.tick(sl);
      long nu = sl.getGameTime();
      // Elke 2 s de vlag bijwerken; er gaat alleen een pakket uit als die veranderde.
      if (nu % 40 == 0) {
        // With altijd false, players outside the Vadsrijk are skipped, and a player only gets a
        // packet when the kill state differs from the value stored in VLAG.
        for (ServerPlayer p : sl.players()) vlag(p, false);
      }
      // Tijdens een (echte of geforceerde) bui springen de slijmpjes blij rond, elke 10 ticks.
      if (nu % 10 == 0 && (SfeerKlok.bui(sl) > 0.2f || nu < buiTot)) {
        blijeSlijmpjes(sl);
      }
    });

    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
      // Forced send regardless of location, so a client that has just connected gets the current
      // flag.
      if (e.getEntity() instanceof ServerPlayer p) vlag(p, true);
    });
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
      // Also forced after a respawn, so the client gets the flag again even if the stored value is
      // unchanged.
      if (e.getEntity() instanceof ServerPlayer p) vlag(p, true);
    });
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
      // Dropping the entry makes the next vlag call see null and send again, and keeps VLAG from
      // growing with departed players.
      VLAG.remove(e.getEntity().getUUID());
      Drakenpas.vergeet(e.getEntity().getUUID());
    });
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
      VLAG.clear();
      Drakenpas.wis();
      // Resetting to 0 keeps a forced shower from carrying over into a later server start in the
      // same process.
      buiTot = 0;
    });
    NeoForge.EVENT_BUS.addListener(SfeerRegistry::commandos);
  }

  /** De server→client-pakketten van de sfeer. */
  public static void payloads(PayloadRegistrar registrar) {
    registrar.playToClient(SfeerPayloads.Vlaggen.TYPE, SfeerPayloads.Vlaggen.STREAM_CODEC,
        (v, ctx) -> SfeerPayloads.vlaggen.accept(v));
    registrar.playToClient(SfeerPayloads.Forceer.TYPE, SfeerPayloads.Forceer.STREAM_CODEC,
        (v, ctx) -> SfeerPayloads.forceer.accept(v));
    registrar.playToClient(SfeerPayloads.DraakPas.TYPE, SfeerPayloads.DraakPas.STREAM_CODEC,
        (v, ctx) -> SfeerPayloads.draakPas.accept(v));
  }

  /** Stuurt de Zwamkoning-vlag naar de speler bij verandering. Buiten het Vadsrijk alleen met
   *  {@code altijd}, dat het pakket ook zonder verandering forceert. */
  static void vlag(ServerPlayer p, boolean altijd) {
    if (!Vadsrijk.in(p) && !altijd) return;
    boolean k = Spelers.data(p).gezien.contains(OPPERZWAM_KILL);
    // put returns the previous value: null on a player's first call, which always triggers a send,
    // and otherwise the old flag, compared after unboxing.
    Boolean oud = VLAG.put(p.getUUID(), k);
    if (altijd || oud == null || oud != k) {
      PacketDistributor.sendToPlayer(p, new SfeerPayloads.Vlaggen(k));
    }
  }

  /** Laat rustige slijmwezens op de grond rond spelers in de klodderweide opspringen, met spetters
   *  en af en toe een hartje en sprongklank. */
  private static void blijeSlijmpjes(ServerLevel sl) {
    for (ServerPlayer p : sl.players()) {
      Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
      if (g == null || !g.id().equals("klodderweide")) continue;
      for (Slijmwezen s : sl.getEntitiesOfClass(Slijmwezen.class,
          p.getBoundingBox().inflate(40.0, 16.0, 40.0), m -> m.getTarget() == null && m.onGround())) {
        // Each qualifying slime jumps with a one-in-three chance per 10-tick pass.
        if (s.getRandom().nextInt(3) != 0) continue;
        // Keeps 30% of the horizontal speed and gives a vertical push between 0.5 and 0.65.
        s.setDeltaMovement(s.getDeltaMovement().x * 0.3, 0.5 + s.getRandom().nextDouble() * 0.15,
            s.getDeltaMovement().z * 0.3);
        sl.sendParticles(ParticleTypes.SPLASH, s.getX(), s.getY() + 0.1, s.getZ(), 6, 0.4, 0.05, 0.4, 0.1);
        // A second one-in-three roll means roughly one in nine slimes per pass also shows a heart
        // and plays the jump sound.
        if (s.getRandom().nextInt(3) == 0) {
          sl.sendParticles(ParticleTypes.HEART, s.getX(), s.getY() + s.getBbHeight() + 0.3, s.getZ(),
              1, 0.1, 0.1, 0.1, 0.0);
          sl.playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.SLIME_JUMP_SMALL,
              SoundSource.HOSTILE, 0.4f, 1.6f);
        }
      }
    }
  }

  // ── sfeer: ontwikkelaar-commando's ──

  private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
    // Each dev subcommand requires gamemaster permission; the sfeer literal itself has no
    // requirement.
    return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
  }

  private static int forceer(CommandSourceStack src, String wat) throws CommandSyntaxException {
    ServerPlayer p = src.getPlayerOrException();
    PacketDistributor.sendToPlayer(p, new SfeerPayloads.Forceer(wat));
    // At 20 ticks per second, 1200 ticks forces the slime shower for 60 s; stop ends it at once.
    // The other words only send the packet to the client.
    if (wat.equals("bui")) buiTot = p.level().getGameTime() + 1200L;
    else if (wat.equals("stop")) buiTot = 0L;
    src.sendSuccess(() -> Component.literal("Sfeer: " + wat), false);
    return 1;
  }

  /** Registreert de sfeer-commando's onder de Vadsrijk-wortel. */
  private static void commandos(RegisterCommandsEvent event) {
    LiteralArgumentBuilder<CommandSourceStack> s = Commands.literal("sfeer");
    s.then(dev("draak")
      .executes(c -> draak(c.getSource(), false))
      .then(Commands.literal("stad").executes(c -> draak(c.getSource(), true)))
      .then(Commands.literal("hier").executes(c -> draak(c.getSource(), false))));
    // The loop variable w is effectively final per iteration, so each lambda captures its own
    // word.
    for (String w : new String[] {"golf", "storm", "bui", "noorderlicht", "stop"}) {
      s.then(dev(w).executes(c -> forceer(c.getSource(), w)));
    }
    s.then(dev("zuil")
      .then(Commands.literal("aan").executes(c -> zuil(c.getSource(), true)))
      .then(Commands.literal("uit").executes(c -> zuil(c.getSource(), false))));
    s.then(dev("status").executes(c -> {
      ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
      if (sl == null) return 0;
      // Ticks until the next dragon, floored at 0 and divided by 20. For example, a pass due 2410
      // ticks from now gives 120 s.
      long over = Math.max(0, Drakenpas.volgende() - sl.getGameTime()) / 20;
      c.getSource().sendSuccess(() -> Component.literal(String.format(
          "Sfeer: draak over %d s, golf %d, storm %.2f, bui %.2f (start %d), boog %.2f, nacht %.2f",
          over, SfeerKlok.golfFase(sl), SfeerKlok.storm(sl), SfeerKlok.bui(sl),
          SfeerKlok.buiStart(sl), SfeerKlok.regenboog(sl), SfeerKlok.nacht(sl))), false);
      return 1;
    }));
    // VadsrijkCommando.wortel places the sfeer node under the Vadsrijk root before registration.
    event.getDispatcher().register(VadsrijkCommando.wortel(s));
  }

  private static int draak(CommandSourceStack src, boolean stad) throws CommandSyntaxException {
    ServerPlayer p = src.getPlayerOrException();
    ServerLevel sl = Vadsrijk.level(src.getServer());
    // Fails when the Vadsrijk level is missing or the player stands outside it.
    if (sl == null || !Vadsrijk.in(p)) {
      src.sendFailure(Component.literal("Alleen in het Vadsrijk"));
      return 0;
    }
    boolean ok = Drakenpas.nu(sl, p, stad);
    // A refused pass still goes out as a success message, but the command result is 0.
    src.sendSuccess(() -> Component.literal(ok ? "Vahoegnir vliegt over!" : "Geen draak (kon niet)"), false);
    return ok ? 1 : 0;
  }

  private static int zuil(CommandSourceStack src, boolean aan) throws CommandSyntaxException {
    ServerPlayer p = src.getPlayerOrException();
    if (aan) Spelers.data(p).gezien.add(OPPERZWAM_KILL); else Spelers.data(p).gezien.remove(OPPERZWAM_KILL);
    // Saves the changed gezien set before the flag is pushed.
    Spelers.opgeslagen(p);
    // Forced send, so the client shows the new state even when the player is outside the Vadsrijk.
    vlag(p, true);
    return 1;
  }
}
