package nl.qualero.guhs.feature.einde2.spd2finale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.DavidHasselguhEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.Hasselguh;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;

/**
 * De finale-rit op David: vanuit de Schelpenstad vliegt Hasselguh de speler naar de
 * landingsplek op de Bikinibodem, met sponsguh en Patguh mee.
 */
final class D2fRit {

  /** Vertragingen (in ticks) waarna de praatregels tijdens de rit verschijnen. */
  static final int[] PRAAT = {50, 150, 250, 350};

  private D2fRit() {}

  static @Nullable Vec3 start(ServerLevel g) {
    BlockPos b = Plekken.bekend(g, "schelpenstad")
      ? Plekken.wereld(g, "schelpenstad", "d2f_hasselguh_start") : null;
    return b == null ? null : Vec3.atBottomCenterOf(b);
  }

  static @Nullable Vec3 doel(ServerLevel g) {
    BlockPos b = Plekken.bekend(g, "bikinibodem")
      ? Plekken.wereld(g, "bikinibodem", "hasselguh_landing") : null;
    return b == null ? null : Vec3.atBottomCenterOf(b);
  }

  /** Zet de speler op David en laat Hasselguh hem naar de landing dragen; sponsguh en
   *  Patguh gaan mee op de drager. Geeft false als de rit niet kan beginnen. */
  static boolean vertrek(ServerPlayer p) {
    ServerLevel g = p.level();
    Vec3 start = start(g);
    Vec3 doel = doel(g);
    if (start == null || doel == null) return false;
    if (Hasselguh.draagt(p)) return false;

    // Any David left from an earlier attempt is removed first, so at most one David exists per
    // session. The session is updated even when creation fails, so it never keeps pointing at the
    // removed one.
    D2fStoet.Sessie s = D2fStoet.van(p);
    D2fStoet.weg(s.david);
    DavidHasselguhEntity david = D2fStoet.maak(p, E2SponsguhFeature.DAVID_HASSELGUH.get(), start, 180f);
    s.david = david;
    if (david == null) return false;

    // Dismounts the player from whatever they are riding, so mounting David is not blocked by an
    // earlier vehicle.
    p.stopRiding();
    // If mounting or starting the carry fails, everything is rolled back: the player dismounts,
    // David is removed and the session is cleared, so nothing is left behind.
    if (!p.startRiding(david, true, true) || !Hasselguh.draag(p, doel)) {
      p.stopRiding();
      D2fStoet.weg(david);
      s.david = null;
      p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sp_d2_finale.rit.mislukt")
        .withStyle(ChatFormatting.GRAY));
      return false;
    }

    // This runs after mounting, so volg returns early for both helpers because the player is a
    // passenger. It only makes sure they exist and that sponsguh's crown is on.
    D2fStoet.metJe(p, true);
    if (p.getVehicle() instanceof DavidHasselguhEntity drager) {
      if (s.sponsguh != null) {
        // Stops any pending path first, so the helper does not try to walk off the carrier.
        s.sponsguh.getNavigation().stop();
        drager.zetMee(s.sponsguh);
      }
      if (s.patguh != null) {
        s.patguh.getNavigation().stop();
        drager.zetMee(s.patguh);
      }
    }
    SpAudio.moment(p, "hasselguh");
    for (int i = 0; i < PRAAT.length; i++) {
      // Builds the keys rit.1 to rit.4, one for each entry in PRAAT.
      String key = "gui.guhs.einde2_sp_d2_finale.rit." + (i + 1);
      E2SpD2Finale.later(p, PRAAT[i], q -> {
        // A line is shown only while the player is still carried, so nothing appears after landing
        // or an aborted ride.
        if (Hasselguh.draagt(q)) q.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.AQUA));
      });
    }
    return true;
  }

  /** Hasselguh is neergekomen (stap 9): de muziek stopt, David verdwijnt even later en
   *  het verhaal gaat een stap verder. */
  static void aangekomen(ServerPlayer p) {
    // Acts only at story step 9, so a second landing call after the story moves on does nothing.
    if (SpVerhaal.KROON_LIJN.stap(p) != 9) return;
    SpAudio.stopMoment(p, 40);
    D2fStoet.Sessie s = D2fStoet.als(p);
    // David is taken out of the session now but removed 50 ticks later. The captured reference
    // lets the delayed task still find him, and weg ignores null when there is no session.
    DavidHasselguhEntity david = s == null ? null : s.david;
    if (s != null) s.david = null;
    E2SpD2Finale.later(p, 50, q -> D2fStoet.weg(david));
    // Going home is scheduled only if the story actually advanced from step 9.
    if (SpVerhaal.KROON_LIJN.verder(p, 9)) {
      E2SpD2Finale.later(p, 12, E2SpD2Finale::thuis);
    }
  }
}
