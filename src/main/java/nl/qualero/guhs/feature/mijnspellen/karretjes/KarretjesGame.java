package nl.qualero.guhs.feature.mijnspellen.karretjes;

import java.util.ArrayList;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.mijnspellen.Mijnspel;
import nl.qualero.guhs.feature.mijnspellen.MijnspelBlokken;
import nl.qualero.guhs.feature.onderwol.OnderWolFeature;
import nl.qualero.guhs.feature.spelen.Niveau;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.quest.Scorebord;
import nl.qualero.guhs.registry.ModSounds;

/**
 * ## Ertskarretjes – één spel per wisselguhman
 *
 * De wisselguhman stuurt ertskarretjes over een baan met wissels. Met de
 * hendels zet je de wissels zo dat elk karretje in de bak met hetzelfde erts
 * belandt. Klopt het, dan telt het als goed; klopt het niet, dan kost het een
 * leven.
 *
 * Er zijn drie niveaus (`MAKKELIJK`, `MEDIUM`, `LASTIG`), elk met een eigen
 * baan. Per niveau wordt je persoonlijk record bewaard, en na afloop krijg je
 * ertsbonnetjes.
 *
 * ### Architectuur
 *
 * Elk karretje is een entiteit in de wereld; de logica zit in de model-laag
 * ([KarretjesNet]). De game-klasse synchroniseert ze per tick: het model
 * vertelt waar elk karretje is en wat de wissels zeggen, de entiteiten worden
 * daarheen verplaatst.
 */
public final class KarretjesGame {

   /** Dialoogoptie: makkelijk spelen. */
   public static final int OPTIE_MAKKELIJK = 1;
   /** Dialoogoptie: medium spelen. */
   public static final int OPTIE_MEDIUM = 2;
   /** Dialoogoptie: lastig spelen. */
   public static final int OPTIE_LASTIG = 3;
   /** Dialoogoptie: naar de winkel van deze wisselguhman. */
   public static final int OPTIE_WINKEL = 4;
   /** Dialoogoptie: uitleg. */
   public static final int OPTIE_UITLEG = 5;
   /** Dialoogoptie: (terwijl je speelt) ermee stoppen. */
   public static final int OPTIE_STOP = 6;

   /** Hoeveel ertskarretjes je kwijt mag raken voor het spel voorbij is. */
   public static final int LEVENS = 3;

   /** Aftelling in ticks voor de eerste vaart. */
   public static final int AFTELLEN = 101;
   /** Hoe lang een spel maximaal mag duren voor het vanzelf stopt. */
   public static final int IDLE_LIMIT = 18000;
   /** Hoe lang het spel na afloop nog doorloopt voor het echt eindigt. */
   public static final int NA_TIJD = 60;

   /** Meer karretjes worden er in één spel niet gestuurd. */
   public static final int MAX_KARREN = 120;
   /** Plafond voor de munten uit één spel (zonder recordbonus). */
   public static final int MAX_MUNTEN = 90;

   /** Beginsnelheid per niveau, en per gestuurd karretje iets sneller, tot een maximum. */
   static final double[] SNELHEID = { 0.09, 0.11, 0.13 };
   static final double SNELLER = 0.0015;
   static final double MAX_SNELLER = 0.07;

   /** Beginafstand in ticks tussen twee karretjes, en de grens waar krimpen stopt. */
   static final int[] INTERVAL = { 150, 125, 110 };
   static final int[] MIN_INTERVAL = { 56, 46, 38 };
   /** Per schot wordt de afstand zoveel kleiner — maar nooit onder het minimum. */
   static final double KORTER = 0.95;

   /** Snelheidsfactoren van de eerste karretjes: die rijden rustiger. */
   static final double[] RUSTIG = { 0.6, 0.75, 0.9 };
   /** Extra wachttijd in ticks voor het eerste karretje. */
   public static final int WACHT = 40;

   /** Munten per goed karretje, per niveau. */
   static final double[] MUNTEN = { 0.6, 1.0, 1.4 };

   /** Zoekstraal rond de NPC naar de startblokken van de banen. */
   public static final int SCAN = 40;
   /** Verder dan dit van de NPC en je bent weggelopen. */
   public static final int WEG = 48;
   /** Hoe vaak het scorebord ververst wordt, in ticks. */
   public static final int SCORES_TICKS = 100;

   public static final String BORD = "karretjes";
   static final String BEST = "guhs_karretjes_best_";
   static final String POTJES = "guhs_karretjes_potjes";

   /** Update-vlaggen voor het leggen van sporen. */
   private static final int STIL = 530;

   /**
    * IDLE means no player. AFTELLEN counts down before the first cart. SPELEN sends and drives
    * carts. NA keeps the game alive NA_TIJD ticks after the score, then ends it.
    */
   public enum Phase {
      IDLE, AFTELLEN, SPELEN, NA
   }

   /**
    * One game per NPC, keyed by the NPC's UUID. SPELERS maps a player to the NPC whose game they
    * play, so a player is in at most one game.
    */
   private static final Map<UUID, KarretjesGame> GAMES = new ConcurrentHashMap<>();
   private static final Map<UUID, UUID> SPELERS = new ConcurrentHashMap<>();

   private final UUID npcId;
   @Nullable
   private UUID player;

   /** Eén rijdend karretje: zijn rit in het model, zijn entiteit en zijn snelheidsfactor. */
   static final class Kar {
      final KarretjesNet.Rit rit;
      final UUID entity;
      final double factor;
      int wacht;

      Kar(KarretjesNet.Rit rit, UUID entity, double factor, int wacht) {
         this.rit = rit;
         this.entity = entity;
         this.factor = factor;
         this.wacht = wacht;
      }

      /** Telt de wachttijd af zolang het karretje nog op de startplek staat. */
      boolean wachtNu() {
         // Returns true when the cart must skip moving this tick. The wait only counts down once
         // rit.totaal() is at least -START.u(); before that the cart keeps moving.
         if (wacht > 0 && rit.totaal() >= -KarretjesNet.START.u()) {
            wacht--;
            return true;
         }
         return false;
      }
   }

   private String playerName = "";
   private Phase phase = Phase.IDLE;
   private Niveau niveau = Niveau.MEDIUM;
   private int timer;
   private int gestuurd;
   private int goed;
   private int kwijt;
   private double interval;
   /** Hoe lang een spel na zijn laatste tick nog als levend telt. */
   private static final int STALE_TICKS = 60;
   private long lastTick;
   private long gestart;
   private final List<Kar> karren = new ArrayList<>();
   private boolean[] standen = new boolean[0];
   @Nullable
   private KarretjesNet.Erts volgende;

   // Wereld-ligging van de banen.
   private boolean scanned;
   /**
    * Indexed by Niveau.ordinal() and, in scan, by the start block's BAAN value, so both numberings
    * must match.
    */
   private final BlockPos[] begin = new BlockPos[3];
   private final Direction[] richting = { Direction.SOUTH, Direction.SOUTH, Direction.SOUTH };

   private KarretjesGame(UUID npcId) {
      this.npcId = npcId;
   }

   public static KarretjesGame of(GuhNpcEntity npc) {
      // load runs on every lookup until a scan has succeeded, so positions saved in roleData come
      // back after a reload.
      KarretjesGame game = GAMES.computeIfAbsent(npc.getUUID(), KarretjesGame::new);
      if (!game.scanned)
         game.load(npc.roleData);
      return game;
   }

   public static boolean isPlaying(Player p) {
      return SPELERS.containsKey(p.getUUID());
   }

   /** Loopt er een spel? */
   public boolean isRunning() {
      return player != null;
   }

   public boolean isPlayedBy(Player p) {
      return p.getUUID().equals(player);
   }

   /** Rijdt dit karretje voor DIT spel? */
   boolean owns(ErtsKarretjeEntity e) {
      if (!isRunning())
         return false;
      for (Kar k : karren)
         if (k.entity.equals(e.getUUID()))
            return true;
      return false;
   }

   public Phase phase() {
      return phase;
   }

   public int goed() {
      return goed;
   }

   public int kwijt() {
      return kwijt;
   }

   public Niveau niveau() {
      return niveau;
   }

   public List<Kar> karren() {
      return karren;
   }

   /** Waar beginpunt (0,0) van een niveau ligt; `null` als de baan nog niet gevonden is. */
   @Nullable
   public BlockPos begin(Niveau n) {
      return begin[n.ordinal()];
   }

   public Direction richting(Niveau n) {
      return richting[n.ordinal()];
   }

   /** De wereldpositie van baancel (u, v), `dy` boven het beginblok. */
   public BlockPos cel(Niveau n, int u, int v, int dy) {
      Direction f = richting[n.ordinal()];
      // u runs along the track direction, v to its clockwise side, dy upward. Example: begin
      // (10,64,20) facing SOUTH, cel(n,2,1,0) is (9,64,22). The level's begin must be set.
      return begin[n.ordinal()].relative(f, u).relative(f.getClockWise(), v).above(dy);
   }

   /** Het midden [Vec3] van een baancel; positieve v ligt naar
    * `richting.getClockWise()` toe. */
   public Vec3 punt(Niveau n, double u, double v, double dy) {
      Direction f = richting[n.ordinal()];
      Direction r = f.getClockWise();
      BlockPos b = begin[n.ordinal()];
      // dy 0 is one block above begin, the rail layer. Example: begin (10,64,20), SOUTH, u 1.5, v
      // 0 gives (10.5, 65.0, 22.0).
      return new Vec3(
         b.getX() + 0.5 + f.getStepX() * u + r.getStepX() * v,
         b.getY() + 1 + dy,
         b.getZ() + 0.5 + f.getStepZ() * u + r.getStepZ() * v);
   }

   /** Model-kant (relatief aan de baanrichting) naar wereld-richting. */
   private Direction wereld(Niveau n, KarretjesNet.Kant k) {
      Direction f = richting[n.ordinal()];
      return switch (k) {
         case VOOR -> f;
         case ACHTER -> f.getOpposite();
         case RECHTS -> f.getClockWise();
         case LINKS -> f.getCounterClockWise();
      };
   }

   /** De railvorm die richting `a` en richting `b` met elkaar verbindt. */
   static RailShape vorm(Direction a, Direction b) {
      // Two directions on one axis give a straight rail; otherwise the corner is named north/south
      // first. Example: vorm(EAST, SOUTH) is SOUTH_EAST.
      if (a.getAxis() == b.getAxis())
         return a.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
      Direction ns = a.getAxis() == Direction.Axis.Z ? a : b;
      Direction ew = ns == a ? b : a;
      if (ns == Direction.NORTH)
         return ew == Direction.EAST ? RailShape.NORTH_EAST : RailShape.NORTH_WEST;
      return ew == Direction.EAST ? RailShape.SOUTH_EAST : RailShape.SOUTH_WEST;
   }

   // =============================================================
   //  De baan in de wereld
   // =============================================================

   /**
    * Schrijft de sporen, de ertsbakken en de hendels van een niveau in de
    * wereld, en ruimt glitterrank boven de baan op.
    */
   public void leg(ServerLevel world, Niveau n) {
      if (begin[n.ordinal()] == null)
         return;
      KarretjesNet.Baan baan = KarretjesNet.baan(n);
      // Laying a level puts every switch back to its default, matching the levers placed unpowered
      // below.
      standen = new boolean[baan.wissels().size()];
      Map<KarretjesNet.Punt, Set<KarretjesNet.Kant>> rails = KarretjesNet.rails(baan);
      // Twee rondes over alle sporen.
      for (int pass = 0; pass < 2; pass++) {
         for (Map.Entry<KarretjesNet.Punt, Set<KarretjesNet.Kant>> e : rails.entrySet()) {
            BlockPos pos = cel(n, e.getKey().u(), e.getKey().v(), 1);
            KarretjesNet.Kant[] k = KarretjesNet.getoond(baan, e.getKey(), e.getValue(), standen);
            BlockState rail = Blocks.RAIL.defaultBlockState()
               .setValue(RailBlock.SHAPE, vorm(wereld(n, k[0]), wereld(n, k[1])));
            // Only writes a cell whose state differs, so the second pass and repeated calls leave
            // unchanged rails alone.
            if (world.getBlockState(pos) != rail)
               world.setBlock(pos, rail, STIL);
            // Boven het spoor moet het vrij zijn.
            BlockPos boven = pos.above();
            if (!world.getBlockState(boven).isAir())
               world.setBlock(boven, Blocks.AIR.defaultBlockState(), STIL);
         }
      }

      // Glitterrank boven en rond de baan weghalen.
      for (int u = -6; u <= baan.uMax() + 1; u++)
         for (int v = baan.vMin() - 1; v <= baan.vMax() + 1; v++)
            for (int dy = 1; dy <= 11; dy++) {
               BlockPos pos = cel(n, u, v, dy);
               if (world.getBlockState(pos).is(OnderWolFeature.GLITTERRANK.get())
                     || world.getBlockState(pos).is(OnderWolFeature.GLITTERRANK_BES.get()))
                  world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }

      // Bakken: één ertsbak per bak van de baan, met het juiste erts.
      Direction terug = richting[n.ordinal()].getOpposite(); // naar je toe
      for (KarretjesNet.Bak b : baan.bakken()) {
         BlockState bak = KarretjesFeature.ERTSBAK.get().defaultBlockState()
            .setValue(MijnspelBlokken.Soort.FACING, terug)
            .setValue(MijnspelBlokken.SOORT, b.erts().ordinal());
         world.setBlock(cel(n, b.p().u(), b.p().v(), 1), bak, Block.UPDATE_CLIENTS);
      }

      // Hendels: één per wissel, met bielzenhout eronder als daar nog lucht is.
      for (KarretjesNet.Wissel w : baan.wissels()) {
         BlockPos lever = hendel(n, w);
         BlockState onder = world.getBlockState(lever.below());
         // A floor lever needs a block below it; support is only added where there is air.
         if (onder.isAir())
            world.setBlock(lever.below(), KarretjesFeature.BIELZENHOUT.get().defaultBlockState(),
               Block.UPDATE_ALL);
         world.setBlock(lever, Blocks.LEVER.defaultBlockState()
            .setValue(LeverBlock.FACE, AttachFace.FLOOR)
            .setValue(LeverBlock.FACING, richting[n.ordinal()])
            .setValue(LeverBlock.POWERED, false), Block.UPDATE_ALL);
      }
   }

   /** Waar de hendel van een wissel staat. */
   public BlockPos hendel(Niveau n, KarretjesNet.Wissel w) {
      // One row behind the start, in line with its switch's v, six blocks above begin.
      return cel(n, -1, w.p().v(), 6);
   }

   /**
    * Leest de hendels en legt een wissel om zodra zijn hendel omgezet is.
    */
   private void leesHendels(ServerLevel world, @Nullable ServerPlayer p) {
      KarretjesNet.Baan baan = KarretjesNet.baan(niveau);
      // Resizes (and so resets to off) when the level's switch count differs from the array, for
      // example after a level change.
      if (standen.length != baan.wissels().size())
         standen = new boolean[baan.wissels().size()];
      for (KarretjesNet.Wissel w : baan.wissels()) {
         BlockState s = world.getBlockState(hendel(niveau, w));
         // A missing or broken lever counts as off.
         boolean aan = s.is(Blocks.LEVER) && s.getValue(LeverBlock.POWERED);
         // Only a change of state rewrites the rail and plays the effect, so a switch fires once
         // per flip.
         if (aan == standen[w.nr()])
            continue;
         standen[w.nr()] = aan;
         KarretjesNet.Kant[] k = KarretjesNet.getoond(baan, w.p(), Set.of(), standen);
         // Het sporenbeeld past zich aan: dát is de wissel.
         world.setBlock(cel(niveau, w.p().u(), w.p().v(), 1), Blocks.RAIL.defaultBlockState()
            .setValue(RailBlock.SHAPE, vorm(wereld(niveau, k[0]), wereld(niveau, k[1]))), STIL);
         Vec3 at = punt(niveau, w.p().u(), w.p().v(), 0.3);
         world.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6, 0.2, 0.1, 0.2, 0.05);
         world.playSound(null, BlockPos.containing(at), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.7f, 1.4f);
      }
   }

   /** Welke hendels nu omgezet staan. */
   public boolean[] standen() {
      // A copy, so callers cannot change the switch states.
      return standen.clone();
   }

   // =============================================================
   //  Gesprek & flow
   // =============================================================

   /** Praten met de NPC: je eigen spel, iemand anders z'n spel, of de keuze uit de niveaus. */
   public static void talk(GuhNpcEntity npc, ServerPlayer p) {
      KarretjesGame game = of(npc);
      npc.playSound(ModSounds.GUH_AMBIENT.get(), 1.0F, 1.1F);
      KarretjesFeature.checkKleding(p);
      if (game.isPlayedBy(p)) {
         Praat.open(p, npc, null, "quest.guhs.karretjes.bezig_jij", new Object[]{game.goed, game.kwijt},
            new Praat.Optie(OPTIE_STOP, "gui.guhs.karretjes.optie.stop"));
         return;
      }
      if (game.isRunning()) {
         Praat.open(p, npc, null, "quest.guhs.karretjes.bezig", new Object[]{game.playerName},
            new Praat.Optie(OPTIE_WINKEL, "gui.guhs.karretjes.optie.winkel"),
            new Praat.Optie(OPTIE_UITLEG, "gui.guhs.karretjes.optie.uitleg"));
         return;
      }
      // Picks one of four greetings, hallo1 to hallo4.
      Praat.open(p, npc, null, "quest.guhs.karretjes.hallo" + (1 + npc.getRandom().nextInt(4)),
         new Object[]{bestTekst(p, Niveau.MAKKELIJK), bestTekst(p, Niveau.MEDIUM), bestTekst(p, Niveau.LASTIG)},
         new Praat.Optie(OPTIE_MAKKELIJK, "gui.guhs.karretjes.optie.makkelijk"),
         new Praat.Optie(OPTIE_MEDIUM, "gui.guhs.karretjes.optie.medium"),
         new Praat.Optie(OPTIE_LASTIG, "gui.guhs.karretjes.optie.lastig"),
         new Praat.Optie(OPTIE_WINKEL, "gui.guhs.karretjes.optie.winkel"),
         new Praat.Optie(OPTIE_UITLEG, "gui.guhs.karretjes.optie.uitleg"));
   }

   /** Reactie op een keuze in het praatpapier. */
   public static void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
      // Squared distance, so the answer only counts within 10 blocks.
      if (p.distanceToSqr(npc) > 100)
         return;
      KarretjesGame game = of(npc);
      switch (optie) {
         case OPTIE_MAKKELIJK, OPTIE_MEDIUM, OPTIE_LASTIG -> {
            Praat.sluit(p);
            // Options 1 to 3 map to level ordinals 0 to 2; the OPTIE numbers must follow the
            // Niveau order.
            game.start(npc, p, Niveau.of(optie - 1));
         }
         case OPTIE_WINKEL -> {
            Praat.sluit(p);
            npc.openShop(p);
         }
         case OPTIE_UITLEG -> Praat.open(p, npc, null, "quest.guhs.karretjes.uitleg", new Object[]{LEVENS},
            new Praat.Optie(OPTIE_MAKKELIJK, "gui.guhs.karretjes.optie.makkelijk"),
            new Praat.Optie(OPTIE_MEDIUM, "gui.guhs.karretjes.optie.medium"),
            new Praat.Optie(OPTIE_LASTIG, "gui.guhs.karretjes.optie.lastig"));
         case OPTIE_STOP -> {
            Praat.sluit(p);
            if (game.isPlayedBy(p))
               game.einde(npc, p, "quest.guhs.karretjes.gestopt", true);
         }
         default -> { }
      }
   }

   /**
    * Begint een spel.
    */
   public boolean start(GuhNpcEntity npc, ServerPlayer p, Niveau n) {
      ServerLevel world = (ServerLevel) npc.level();
      if (isPlayedBy(p))
         return false;
      if (isRunning()) {
         GuhQuests.say(p, npc, "quest.guhs.karretjes.bezig", playerName);
         return false;
      }
      if (Minigames.refuse(p, npc, BORD))
         return false;
      // A forced scan skips the loaded-chunk check. Without a start block for this level the game
      // cannot run.
      if (!scan(npc, true) || begin[n.ordinal()] == null) {
         GuhQuests.say(p, npc, "quest.guhs.karretjes.kapot");
         return false;
      }

      niveau = n;
      // The track is laid and old carts removed before the player is registered.
      leg(world, n);
      clearKarren(world);
      player = p.getUUID();
      playerName = p.getGameProfile().name();
      SPELERS.put(player, npcId);
      gestuurd = 0;
      kwijt = 0;
      goed = 0;
      interval = INTERVAL[n.ordinal()];
      // gestart anchors IDLE_LIMIT; lastTick marks the game as alive for hasPiepwielNearby.
      lastTick = gestart = world.getGameTime();
      Minigames.startKeeping(p);
      p.clearFire();
      // De speler komt op het balkon achter en boven het begin van de baan.
      Vec3 balkon = punt(n, -3, 0, 4);
      p.teleportTo(world, balkon.x, balkon.y, balkon.z,
         Set.of(), richting[n.ordinal()].toYRot(), 35, true);

      phase = Phase.AFTELLEN;
      timer = AFTELLEN;
      // Chosen now so the countdown can already name the first ore.
      volgende = kies(world);

      GuhQuests.say(p, npc, "quest.guhs.karretjes.start_" + n.id());
      p.sendSystemMessage(Component.translatable("quest.guhs.karretjes.hoe").withStyle(ChatFormatting.GRAY));
      p.sendSystemMessage(Component.translatable("quest.guhs.karretjes.rustig").withStyle(ChatFormatting.GRAY));
      return true;
   }

   // =============================================================
   //  De tik
   // =============================================================

   public void tick(GuhNpcEntity npc) {
      ServerLevel world = (ServerLevel) npc.level();
      // Updated every tick, even without a player; hasPiepwielNearby counts the game as stale
      // after STALE_TICKS.
      lastTick = world.getGameTime();

      // Scorebord op eigen klok, ook als er niemand speelt.
      if (npc.tickCount % SCORES_TICKS == 1) {
         if (!scanned && world.getNearestPlayer(npc, 32) != null)
            scan(npc, false);
         showScores(npc);
      }

      if (player == null)
         return;

      ServerPlayer p = world.getServer().getPlayerList().getPlayer(player);
      if (p == null || !p.isAlive() || p.level() != world || Mijnspel.afstand(p, npc) > WEG) {
         // The player is only passed on if still alive in this world; otherwise the game ends
         // without a message.
         einde(npc, p != null && p.isAlive() && p.level() == world ? p : null, "quest.guhs.karretjes.weggelopen", false);
         return;
      }

      if (npc.tickCount % 20 == 0) {
         Minigames.keep(p);
         p.clearFire();
      }

      leesHendels(world, p);

      switch (phase) {
         case AFTELLEN -> {
            timer--;
            // AFTELLEN is 101, so the first decrement gives 100 and shows "5", then 4, 3, 2, 1
            // every 20 ticks. From 40 down the subtitle names the first ore.
            if (timer > 0 && timer % 20 == 0) {
               Mijnspel.titel(p, Component.literal(String.valueOf(timer / 20)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                  timer <= 40 && volgende != null
                     ? Component.translatable("gui.guhs.karretjes.eerste", ertsNaam(volgende))
                     : Component.translatable("gui.guhs.karretjes.aftellen"), 0, 22, 0);
               Mijnspel.geluid(p, SoundEvents.NOTE_BLOCK_PLING.value(), 0.9f, 1.0f);
            }
            if (timer % 10 == 5 && volgende != null)
               p.sendOverlayMessage(Component.translatable("gui.guhs.karretjes.eerste", ertsNaam(volgende))
                  .withStyle(ChatFormatting.YELLOW));
            if (timer <= 0) {
               phase = Phase.SPELEN;
               // Zero, so the first SPELEN tick drops below zero and sends a cart at once.
               timer = 0;
               Mijnspel.titel(p, Component.translatable("gui.guhs.karretjes.tuut").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                  Component.translatable("gui.guhs.karretjes.tuut_sub"), 0, 30, 10);
               Mijnspel.geluid(p, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.0f, 1.4f);
               npc.playSound(ModSounds.GUH_HAPPY.get(), 1.0F, 1.1F);
            }
         }
         case SPELEN -> {
            timer--;
            if (timer <= 0 && gestuurd < MAX_KARREN) {
               // Read before stuur raises gestuurd, so timer and shrinking use this cart's number.
               int nr = gestuurd;
               stuur(world);
               timer = volgendeTimer(nr, interval);
               // Example on MEDIUM: cart 0 waits 125+40=165 ticks; carts 1 and 2 keep 125. After
               // cart 3 the interval becomes 118.75, so cart 4 comes 119 ticks later. It keeps
               // shrinking by 5% down to 46.
               interval = krimp(niveau, nr, interval);
            }
            rijden(world, npc, p);
            // The game ends when LEVENS carts are lost, or when all MAX_KARREN are sent and none
            // ride. Otherwise it stops after 18000 ticks, 15 minutes at 20 ticks a second.
            if (phase == Phase.SPELEN && (kwijt >= LEVENS || (gestuurd >= MAX_KARREN && karren.isEmpty()))) {
               afgelopen(npc, p);
            } else if (world.getGameTime() - gestart > IDLE_LIMIT) {
               einde(npc, p, "quest.guhs.karretjes.te_lang", true);
               return;
            }
         }
         case NA -> {
            timer--;
            if (timer <= 0) {
               // Ends without a message; afgelopen already told the result.
               einde(npc, p, null, false);
               return;
            }
         }
         default -> { }
      }

      // Stand in de actiebalk terwijl je speelt.
      if (isRunning() && phase == Phase.SPELEN && npc.tickCount % 10 == 0)
         p.sendOverlayMessage(Component.translatable("gui.guhs.karretjes.balk",
            goed, kwijt, LEVENS,
            volgende == null ? Component.literal("-") : ertsNaam(volgende),
            niveau.naam()).withStyle(ChatFormatting.LIGHT_PURPLE));
   }

   // =============================
   //  Sturen & rijden
   // =============================

   /** Huidige baansnelheid in blokken per tick. */
   public double snelheid() {
      // Example on MEDIUM after 20 carts: 0.11 + 0.03 = 0.14. From 47 carts on the extra is capped
      // at 0.07.
      return SNELHEID[niveau.ordinal()] + Math.min(MAX_SNELLER, SNELLER * gestuurd);
   }

   /** Stuurt het volgende karretje en kiest alvast het erts daarna. */
   private void stuur(ServerLevel world) {
      // volgende is normally set by start; kies is only the fallback.
      KarretjesNet.Erts erts = volgende != null ? volgende : kies(world);
      int nr = gestuurd;
      // Only the very first cart gets the extra WACHT wait.
      stuur(world, erts, factor(nr), nr == 0 ? WACHT : 0);
      volgende = kies(world);
   }

   /** Kiest willekeurig een erts uit de soorten van het niveau. */
   private KarretjesNet.Erts kies(ServerLevel world) {
      List<KarretjesNet.Erts> ertsen = KarretjesNet.baan(niveau).ertsen();
      return ertsen.get(world.getRandom().nextInt(ertsen.size()));
   }

   /** De naam van een erts. */
   static Component ertsNaam(KarretjesNet.Erts erts) {
      return Component.translatable("gui.guhs.karretjes.erts." + erts.id());
   }

   /** Snelheidsfactor van het nr-de karretje: de eerste rijden rustiger. */
   static double factor(int nr) {
      // Indexed by cart number, not by level. Carts 0, 1 and 2 ride at 0.6, 0.75 and 0.9; all
      // later ones at full speed.
      return nr < RUSTIG.length ? RUSTIG[nr] : 1.0;
   }

   /** Ticks tot het volgende karretje; na het eerste komt de wachttijd erbij. */
   static int volgendeTimer(int nr, double interval) {
      return (int) Math.round(interval) + (nr == 0 ? WACHT : 0);
   }

   /** Na de rustige karretjes krimpt de afstand tot de volgende, maar nooit onder de grens. */
   static double krimp(Niveau niv, int nr, double interval) {
      // Example on LASTIG: 110 stays for carts 0 to 2, then 104.5, 99.275, and so on, never below
      // 38.
      return nr < RUSTIG.length ? interval : Math.max(MIN_INTERVAL[niv.ordinal()], interval * KORTER);
   }

   /** Stuurt een karretje van een gegeven erts op volle snelheid, zonder wachten. */
   public Kar stuur(ServerLevel world, KarretjesNet.Erts erts) {
      return stuur(world, erts, 1.0, 0);
   }

   private Kar stuur(ServerLevel world, KarretjesNet.Erts erts, double factor, int wacht) {
      KarretjesNet.Rit rit = new KarretjesNet.Rit(KarretjesNet.baan(niveau), erts);
      double[] at = rit.positie();
      Vec3 pos = punt(niveau, at[0], at[1], 0);
      ErtsKarretjeEntity e = ErtsKarretjeEntity.create(world, this, pos, yaw(rit), lading(erts));
      Kar kar = new Kar(rit, e.getUUID(), factor, wacht);
      karren.add(kar);
      // Every sent cart, including those from the public stuur, counts toward MAX_KARREN and the
      // speed-up.
      gestuurd++;
      world.playSound(null, BlockPos.containing(pos), SoundEvents.MINECART_RIDING, SoundSource.BLOCKS, 0.25f, 1.3f);
      return kar;
   }

   /** De lading die in het karretje rijdt; bestaat het blok niet, dan het reserveblok. */
   static BlockState lading(KarretjesNet.Erts erts) {
      Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(erts.blok));
      // The block registry returns air for an unknown id, so air means the ore block does not
      // exist and the reserve is used.
      if (b == Blocks.AIR)
         b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(erts.reserve));
      return b.defaultBlockState();
   }

   /** De yaw waarin een karretje rijdt. */
   private float yaw(KarretjesNet.Rit rit) {
      Direction d = wereld(niveau, rit.richting());
      // Example: EAST gives atan2(0, -1), 180 degrees; SOUTH gives -90 degrees.
      return (float) (Math.atan2(-d.getStepZ(), -d.getStepX()) * 180 / Math.PI);
   }

   private void rijden(ServerLevel world, GuhNpcEntity npc, @Nullable ServerPlayer p) {
      double v = snelheid();
      // Achteraan de lijst beginnen, zodat karretjes onderweg verwijderd kunnen worden.
      for (int i = karren.size() - 1; i >= 0; i--) {
         Kar k = karren.get(i);
         if (k.wachtNu())
            continue;
         // A non-null bak means the cart reached a bak this step.
         KarretjesNet.Bak bak = k.rit.stap(v * k.factor, standen);
         double[] at = k.rit.positie();
         Vec3 pos = punt(niveau, at[0], at[1], 0);
         // The entity may be unloaded; the model still moves and the cart can still score.
         if (world.getEntity(k.entity) instanceof ErtsKarretjeEntity e)
            e.zet(pos, yaw(k.rit));
         if (bak != null) {
            karren.remove(i);
            if (world.getEntity(k.entity) instanceof ErtsKarretjeEntity e)
               e.discard();
            aangekomen(world, npc, p, k.rit.erts, bak, pos);
         }
      }

      // Op makkelijk lichten de bakken van het erts van het eerste karretje op.
      if (niveau == Niveau.MAKKELIJK && !karren.isEmpty() && world.getGameTime() % 6 == 0) {
         // Carts are appended, so index 0 is the oldest cart still riding.
         Kar eerste = karren.get(0);
         for (KarretjesNet.Bak b : KarretjesNet.baan(niveau).bakken())
            if (b.erts() == eerste.rit.erts) {
               Vec3 at = punt(niveau, b.p().u(), b.p().v(), 1.2);
               world.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y, at.z, 2, 0.25, 0.2, 0.25, 0);
            }
      }
   }

   /** Een karretje is in een bak aangekomen: de goede of niet? */
   void aangekomen(ServerLevel world, GuhNpcEntity npc, @Nullable ServerPlayer p, KarretjesNet.Erts erts, KarretjesNet.Bak bak, Vec3 pos) {
      BlockParticleOption stof = new BlockParticleOption(ParticleTypes.BLOCK, lading(erts));
      if (bak.erts() == erts) {
         goed++;
         world.sendParticles(stof, pos.x, pos.y + 0.6, pos.z, 18, 0.3, 0.2, 0.3, 0.1);
         world.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.x, pos.y + 1.0, pos.z, 6, 0.3, 0.3, 0.3, 0);
         // The pitch rises with each correct cart and tops out at 2.0 from 50 correct carts.
         world.playSound(null, BlockPos.containing(pos), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.9f, 1f + Math.min(1f, goed * 0.02f));
         if (p != null) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.karretjes.klopt",
               Component.translatable("gui.guhs.karretjes.erts." + erts.id()), goed).withStyle(ChatFormatting.GREEN));
            if (goed % 10 == 0)
               GuhQuests.say(p, npc, "quest.guhs.karretjes.tien" + (1 + ((goed / 10 - 1) % 3)), goed);
         }
      } else {
         kwijt++;
         world.sendParticles(ParticleTypes.POOF, pos.x, pos.y + 0.5, pos.z, 14, 0.3, 0.3, 0.3, 0.05);
         world.sendParticles(stof, pos.x, pos.y + 0.6, pos.z, 10, 0.4, 0.2, 0.4, 0.15);
         world.playSound(null, BlockPos.containing(pos), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 1.0f, 0.6f);
         world.playSound(null, BlockPos.containing(pos), ModSounds.GUH_HURT.get(), SoundSource.NEUTRAL, 0.6F, 1.4F);
         if (p != null)
            p.sendOverlayMessage(Component.translatable("gui.guhs.karretjes.fout",
               Component.translatable("gui.guhs.karretjes.erts." + erts.id()),
               Component.translatable("gui.guhs.karretjes.erts." + bak.erts().id()), LEVENS - kwijt)
               .withStyle(ChatFormatting.RED));
      }
   }

   // =============================
   //  Einde van het spel
   // =============================

   private void afgelopen(GuhNpcEntity npc, ServerPlayer p) {
      ServerLevel world = (ServerLevel) npc.level();
      clearKarren(world);

      CompoundTag saved = GuhQuests.saved(p);
      String key = BEST + niveau.id();
      // -1 means this level was never finished. A first game saves its score but is no record, so
      // it gets no bonus.
      int oud = saved.contains(key) ? saved.getIntOr(key, 0) : -1;
      boolean record = oud >= 0 && goed > oud;
      if (oud < 0 || goed > oud)
         saved.putInt(key, goed);
      // Counts finished games only; games that were stopped or abandoned do not reach this line.
      saved.putInt(POTJES, saved.getIntOr(POTJES, 0) + 1);

      int munten = munten(niveau, goed, record);

      p.sendSystemMessage(Component.translatable("quest.guhs.karretjes.telling", goed, niveau.naam())
         .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
      if (record)
         p.sendSystemMessage(Component.translatable("quest.guhs.karretjes.record", goed, oud).withStyle(ChatFormatting.GOLD));
      else if (oud < 0)
         p.sendSystemMessage(Component.translatable("quest.guhs.karretjes.eerste_record", goed).withStyle(ChatFormatting.GOLD));
      else
         p.sendSystemMessage(Component.translatable("quest.guhs.karretjes.geen_record", oud).withStyle(ChatFormatting.GRAY));
      p.sendSystemMessage(Component.translatable("quest.guhs.karretjes.munten", munten).withStyle(ChatFormatting.LIGHT_PURPLE));

      if (munten > 0)
         Minigames.give(p, new ItemStack(KarretjesFeature.ERTSBONNETJE.get(), munten));

      GuhAdvancements.grant(p, "karretjes_gespeeld");
      if (goed >= 25)
         GuhAdvancements.grant(p, "karretjes_25");
      if (niveau == Niveau.LASTIG && goed >= 40)
         GuhAdvancements.grant(p, "karretjes_lastig_40");

      if (Scorebord.submit(p, "karretjes_" + niveau.id(), goed, false) == 1)
         p.sendSystemMessage(Component.translatable("quest.guhs.karretjes.grot_record").withStyle(ChatFormatting.GOLD));
      showScores(npc);

      Mijnspel.titel(p, Component.translatable("gui.guhs.karretjes.klaar", goed).withStyle(ChatFormatting.GOLD),
         Component.translatable("gui.guhs.karretjes.klaar_sub", munten), 5, 60, 15);
      Mijnspel.geluid(p, goed >= 25 ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP, 0.8f, 1.1f);
      npc.playSound(ModSounds.GUH_HAPPY.get(), 1.0F, 1.2F);

      GuhQuests.say(p, npc, "quest.guhs.karretjes.oordeel_"
         + (goed >= 40 ? "top" : goed >= 25 ? "goed" : goed >= 10 ? "aardig" : "oefenen"));

      phase = Phase.NA;
      timer = NA_TIJD;
   }

   /** Munten voor een spel: per goed karretje, onder het plafond, plus een bonus bij een record. */
   public static int munten(Niveau niv, int goed, boolean record) {
      // The cap applies before the bonus. Examples: MEDIUM with 50 correct gives 50. LASTIG with
      // 70 gives 98, capped to 90, plus 5 for a record gives 95.
      return Math.min(MAX_MUNTEN, (int) Math.round(goed * MUNTEN[niv.ordinal()]))
         + (record ? 5 : 0);
   }

   private void einde(GuhNpcEntity npc, @Nullable ServerPlayer p, @Nullable String melding, boolean zeg) {
      ServerLevel world = (ServerLevel) npc.level();
      if (p != null && melding != null) {
         if (zeg)
            GuhQuests.say(p, npc, melding);
         else
            p.sendSystemMessage(Component.translatable(melding).withStyle(ChatFormatting.LIGHT_PURPLE));
      }
      clearKarren(world);
      // Removes only the mapping to this NPC, so an entry pointing at another game stays.
      if (player != null)
         SPELERS.remove(player, npcId);
      player = null;
      phase = Phase.IDLE;
   }

   private void clearKarren(ServerLevel world) {
      for (Kar k : karren)
         if (world.getEntity(k.entity) instanceof ErtsKarretjeEntity e)
            e.discard();
      karren.clear();
   }

   /** Maakt een speler los van zijn spel. */
   public static void leave(ServerPlayer p) {
      // Unlike einde, this only detaches the player from the game state.
      UUID npc = SPELERS.remove(p.getUUID());
      KarretjesGame game = npc == null ? null : GAMES.get(npc);
      if (game != null && game.isPlayedBy(p)) {
         game.player = null;
         game.phase = Phase.IDLE;
         game.karren.clear();
      }
   }

   /**
    * Speelt deze speler bij een NPC die in de buurt is en kort geleden nog
    * getickt heeft?
    */
   public static boolean hasPiepwielNearby(ServerPlayer p) {
      UUID npc = SPELERS.get(p.getUUID());
      KarretjesGame game = npc == null ? null : GAMES.get(npc);
      // True only while the NPC is loaded in the player's level and its game ticked within the
      // last 60 ticks.
      return game != null && p.level().getEntity(npc) instanceof GuhNpcEntity
         && p.level().getGameTime() - game.lastTick <= STALE_TICKS;
   }

   // =============================================================
   //  Inrichting
   // =============================================================

   /**
    * Vindt de startblokken en leest daaruit waar elk tracé ligt en welke
    * wereld-richting het op wijst. Het resultaat wordt in de NPC bewaard.
    */
   public boolean scan(GuhNpcEntity npc, boolean force) {
      // Scans once. The box is 81 by 23 by 81, about 151,000 blocks.
      if (scanned)
         return true;
      ServerLevel world = (ServerLevel) npc.level();
      BlockPos c = npc.blockPosition();
      BlockPos min = c.offset(-SCAN, -14, -SCAN);
      BlockPos max = c.offset(SCAN, 8, SCAN);
      if (!force && !world.hasChunksAt(min, max))
         return false;

      boolean any = false;
      for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
         BlockState s = world.getBlockState(pos);
         if (s.is(KarretjesFeature.SPOORBEGIN.get())) {
            int b = s.getValue(MijnspelBlokken.BAAN);
            // A later start block with the same BAAN value overwrites an earlier one.
            begin[b] = pos.immutable();
            richting[b] = s.getValue(MijnspelBlokken.Begin.FACING);
            any = true;
         }
      }
      if (!any)
         return false;
      // Only a successful scan is final; without start blocks the next scoreboard tick tries
      // again.
      scanned = true;

      CompoundTag tag = new CompoundTag();
      for (int i = 0; i < 3; i++)
         if (begin[i] != null) {
            tag.putLong("Begin" + i, begin[i].asLong());
            tag.putString("Richting" + i, richting[i].getName());
         }
      // Saved in the NPC so load can restore the tracks without scanning again.
      npc.roleData.put("Wisselgrot", tag);
      return true;
   }

   private void load(CompoundTag data) {
      CompoundTag tag = data.getCompoundOrEmpty("Wisselgrot");
      boolean any = false;
      for (int i = 0; i < 3; i++)
         if (tag.contains("Begin" + i)) {
            begin[i] = BlockPos.of(tag.getLongOr("Begin" + i, 0));
            Direction d = Direction.byName(tag.getStringOr("Richting" + i, "south"));
            // Falls back to SOUTH for an unknown or vertical name, because cel and punt need a
            // horizontal direction for getClockWise.
            richting[i] = d == null || d.getAxis().isVertical() ? Direction.SOUTH : d;
            any = true;
         }
      scanned = any;
   }

   // =============================================================
   //  Test-tuigjes
   // =============================================================

   /** Zet (of overschrijft) het begin van een niveau. */
   public void testBegin(Niveau n, BlockPos pos, Direction f) {
      begin[n.ordinal()] = pos;
      richting[n.ordinal()] = f;
      scanned = true;
   }

   /** Het erts van het volgende karretje. */
   @Nullable
   public KarretjesNet.Erts volgende() {
      return volgende;
   }

   /**
    * Hoeveel ticks het eerste karretje op een niveau nodig heeft tot de eerste
    * wissel, wachttijd inbegrepen.
    */
   public static int tickenTotEersteWissel(Niveau n) {
      KarretjesNet.Baan baan = KarretjesNet.baan(n);
      Kar k = new Kar(new KarretjesNet.Rit(baan, baan.ertsen().get(0)), new UUID(0, 0), factor(0), WACHT);
      // The length of track from the start to the first switch.
      double tot = baan.wortel().p().u() - KarretjesNet.START.u();
      int ticks = 0;
      // The 10,000-tick cap stops the loop if the cart never gets there.
      while (k.rit.totaal() < tot && ticks < 10_000) {
         if (!k.wachtNu())
            k.rit.stap(SNELHEID[n.ordinal()] * k.factor, new boolean[baan.wissels().size()]);
         ticks++;
      }
      return ticks;
   }

   /**
    * De kleinste afstand tussen twee opeenvolgende karretjes zolang de voorste
    * nog vóór de eerste wissel rijdt, gesimuleerd voor `aantal` karretjes.
    * Negatief betekent: de achterste haalt de voorste in.
    */
   public static double kleinsteAfstandOpDeStam(Niveau n, int aantal) {
      KarretjesNet.Baan baan = KarretjesNet.baan(n);
      double stam = baan.wortel().p().u() - KarretjesNet.START.u();
      boolean[] uit = new boolean[baan.wissels().size()];
      List<Kar> rij = new ArrayList<>();

      double interval = INTERVAL[n.ordinal()];
      double kleinste = Double.MAX_VALUE;
      int timer = 0;
      int gestuurd = 0;
      // 2400 ticks, two minutes at 20 ticks a second. Sending, shrinking and speed follow the same
      // rules as the SPELEN tick.
      for (int t = 0; t < 20 * 120; t++) {
         if (--timer <= 0 && gestuurd < aantal) {
            rij.add(new Kar(new KarretjesNet.Rit(baan, baan.ertsen().get(0)), new UUID(0, gestuurd),
               factor(gestuurd), gestuurd == 0 ? WACHT : 0));
            timer = volgendeTimer(gestuurd, interval);
            interval = krimp(n, gestuurd, interval);
            gestuurd++;
         }
         double v = SNELHEID[n.ordinal()] + Math.min(MAX_SNELLER, SNELLER * gestuurd);
         for (Kar k : rij)
            if (k.rit.aangekomen() == null && !k.wachtNu())
               k.rit.stap(v * k.factor, uit);
         for (int i = 1; i < rij.size(); i++) {
            Kar voor = rij.get(i - 1);
            Kar achter = rij.get(i);
            // Only measured while the front cart has neither arrived nor passed the first switch.
            if (voor.rit.aangekomen() == null && voor.rit.totaal() < stam)
               kleinste = Math.min(kleinste, voor.rit.totaal() - achter.rit.totaal());
         }
      }
      return kleinste;
   }

   /** Zet het niveau. */
   public void testNiveau(Niveau n) {
      niveau = n;
   }

   /** Slaat het aftellen over. */
   public void testSkipCountdown() {
      if (phase == Phase.AFTELLEN)
         timer = 1;
   }

   /** Zet het spel direct op rijden, zonder aftellen. */
   public void testSpelen() {
      phase = Phase.SPELEN;
      // The timer never runs out, so no cart is sent automatically; tests send carts with stuur.
      timer = Integer.MAX_VALUE;
      gestuurd = 0;
   }

   // =============================================================
   //  Scorebord
   // =============================================================

   public static void showScores(GuhNpcEntity npc) {
      ServerLevel world = (ServerLevel) npc.level();
      List<String> boards = new ArrayList<>();
      List<Component> headings = new ArrayList<>();
      for (Niveau n : Niveau.values()) {
         boards.add(BORD + "_" + n.id());
         headings.add(n.naam());
      }
      Component text = Scorebord.text(world.getServer(), Component.translatable("gui.guhs.scorebord.karretjes"),
         boards, headings, s -> s + " \u2714");
      Scorebord.show(world, npc.position().add(0, 2.6, 0), BORD, text);
   }

   public static int best(Player p, Niveau n) {
      CompoundTag saved = GuhQuests.saved(p);
      // -1 for a level never finished; bestTekst shows that as "-".
      return saved.contains(BEST + n.id()) ? saved.getIntOr(BEST + n.id(), 0) : -1;
   }

   static Component bestTekst(Player p, Niveau n) {
      int b = best(p, n);
      return b < 0 ? Component.literal("-") : Component.literal(String.valueOf(b));
   }

   @Override
   public String toString() {
      return "guhs:karretjes[" + phase + " " + niveau.id() + " goed=" + goed + " kwijt=" + kwijt + "]";
   }
}
