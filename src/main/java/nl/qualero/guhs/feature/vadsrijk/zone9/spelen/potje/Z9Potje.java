package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;

/** Mini-spel van zone 9 voor één speler; de uitslag gaat naar Z9Dag in plaats van naar een bord. */
public abstract class Z9Potje extends Potje {

   protected Z9Potje(SpelSoort soort, ServerLevel level, long seed) {
      super(soort, level, seed);
   }

   /** Start het spel voor één speler. Mag dat niet, dan krijgt de speler de reden te zien en komt er null terug. */
   @Nullable
   public static Z9Potje start(ServerPlayer hoofd, SpelSoort soort) {
      // Z9Taak is asked first; Z8SpelKern is only asked when Z9Taak allows it, so the player only
      // ever sees the first refusal.
      String nee = Z9Taak.magNiet(hoofd);
      if (nee == null) {
         nee = Z8SpelKern.magNiet(hoofd, soort);
      }
      if (nee != null) {
         hoofd.sendOverlayMessage(Component.translatable(nee).withStyle(ChatFormatting.GOLD));
         return null;
      }
      // If nieuw gives back a Potje that is not a Z9Potje, begin is never called and the caller
      // gets null, just as for a refusal.
      Potje w = Z8SpelKern.nieuw(soort, hoofd.level(), List.of(hoofd), false);
      if (w instanceof Z9Potje z) {
         z.begin();
         return z;
      }
      return null;
   }

   @Override
   protected boolean opBord() {
      return false;
   }

   @Override
   protected int lintjes(Deelnemer d, ServerPlayer p, int sterren) {
      return 0;
   }

   @Override
   protected void meld(Deelnemer d, ServerPlayer p, int sterren) {
      // melden gebeurt in af
   }

   /** Wat na een potje als gespeeld aan Z9Dag wordt doorgegeven. */
   protected abstract String gespeeld();

   /** Het verhaal dat bij winst wordt verteld; leeg betekent geen verhaal. */
   protected String verhaal() {
      return "";
   }

   /** De quest waarbij een mislukte poging toch als gelukt kan tellen; leeg betekent geen quest. */
   protected String quest() {
      return "";
   }

   /** Gelukt vanaf één ster. */
   protected boolean gelukt(Deelnemer d) {
      return sterren(d) >= 1;
   }

   /** Of het verhaal voor deze deelnemer al verteld is. */
   protected boolean alGemeld(Deelnemer d) {
      return false;
   }

   /** De hoogst haalbare score, voor de uitslag. */
   protected abstract int maximum();

   /** Rondt het potje af voor één deelnemer: uitslag, geluid, dagboek en stoppen. */
   protected final void af(Deelnemer d) {
      ServerPlayer p = speler(d);
      // The klaar flag is set before anything is reported, so a second call for the same
      // deelnemer, for example from eind, does nothing.
      if (p == null || d.weg || d.klaar) {
         return;
      }
      d.klaar = true;
      // Bij een actieve quest kan een mislukte poging toch als gelukt tellen
      boolean ok = gelukt(d);
      // Z9Dag.mislukt is only reached when the attempt failed and the quest is active, because the
      // && stops at the first false.
      if (!ok && !quest().isEmpty() && Questlog.actief(p, quest()) && Z9Dag.mislukt(p, soort.id())) {
         ok = true;
         Z9Taak.zeg(p, "hulp." + soort.id());
      }
      // A rescued attempt with 0 stars still counts as 1 star, so it gets the level-up sound and
      // the success result.
      int st = Math.max(sterren(d), ok ? 1 : 0);
      // A score of 0 is never offered to Z9Dag.record.
      boolean best = d.score > 0 && Z9Dag.record(p, soort.id(), d.score, false);
      Z9Taak.zeg(p, best ? "uitslag.best" : "uitslag",
            Component.translatable(soort.naamKey()), d.score, maximum(), Z8SpelKern.sterren(st));
      Z9Taak.geluid(p, st > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.VILLAGER_NO, 0.7f, 1.3f);
      Z9Dag.gespeeld(p, gespeeld());
      if (ok) {
         Z9Dag.gelukt(p, soort.id());
         if (!verhaal().isEmpty() && !alGemeld(d)) {
            Z9Dag.verhaal(p, verhaal());
         }
      }
      // Stopping comes last, after the result, the diary and the story are done.
      Z8SpelKern.stop(p, Stopreden.KLAAR);
   }

   @Override
   protected void eind() {
      for (Deelnemer d : actief()) {
         af(d);
      }
   }
}
