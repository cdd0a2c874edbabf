/*
 * Registers the construction shed's tab pages and implements each one. For every tab, schrijf
 * fills a CompoundTag describing the page for one player, and doe applies an action code, integer
 * value and text string sent back from that page. Three placeholder tabs are registered; the one
 * created with proef on can build a 5x5 trial hut as a ghost build through Spookbouw. The other
 * three tabs cover helper guhs, the project's materials and linked bank, and the shed's level.
 * sleutelVak is public so that code outside the material tab can use the same key-slot handling.
 */
package nl.qualero.guhs.feature.bouwhulp.keet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.bank.BankAdressen;
import nl.qualero.guhs.feature.bouwhulp.BouwhulpFeature;
import nl.qualero.guhs.feature.bouwhulp.kern.Materiaal;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.bouwhulp.kern.Werkplan;

/** De tabbladen van de bouwkeet. */
public final class KeetTabs {

  /** Registreert de tabbladen van de bouwkeet. */
  public static void register() {
    // The volgorde values run from 10 to 60 in steps of ten across the six tabs. Only the vormen
    // placeholder is created with proef set, so only that one answers action 1.
    BouwkeetTabs.registreer(new Binnenkort("vormen", 10, true));
    BouwkeetTabs.registreer(new Binnenkort("daken", 20, false));
    BouwkeetTabs.registreer(new Binnenkort("blauwdrukken", 30, false));
    BouwkeetTabs.registreer(new BouwguhsTab());
    BouwkeetTabs.registreer(new MateriaalTab());
    BouwkeetTabs.registreer(new NiveauTab());
  }

  /** Een pagina die er nog niet is, met in proefmodus een proefhuisje als
   * bouwplaat. */
  record Binnenkort(String id, int volgorde, boolean proef) implements BouwkeetTabs.Tab {
    /**
     * Placeholder pages send just two flags and react to nothing except action 1 on the trial tab.
     */
    @Override
    public void schrijf(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, CompoundTag uit) {
      uit.putBoolean("Binnenkort", true);
      uit.putBoolean("Proef", proef);
    }

    @Override
    public void doe(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, int actie, int waarde,
        String tekst) {
      if (proef && actie == 1) {
        proefhuisje(p, level, keet);
      }
    }
  }

  /** Start of vervangt het proefhuisje. */
  static void proefhuisje(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet) {
    // A project that is still building is left untouched. Any other existing project is cancelled
    // first, so the shed ends up with the new hut as its single project.
    var oud = keet.project();
    if (oud != null && oud.status() == Spook.Status.BOUWT) {
      return; // een project dat al bouwt, blijft staan
    }
    if (oud != null) {
      Spookbouw.annuleer(level, oud);
    }
    var o = proefhuisje();
    // Voor de deur, gedraaid naar de voorkant van de keet.
    var voor = keet.voorkant();
    var midden = keet.voorDeDeur(5);
    // Shifting the centre by -2 on x and z makes column (2,2) of the design land on midden; for
    // example, midden (10,64,20) gives origin (8,64,18).
    var oorsprong = midden.offset(-2, 0, -2); // 5x5 rond het midden
    // The design is laid out for a shed facing north. East, south and west each get the matching
    // turn, and every other value, including north, falls back to no rotation.
    var draai = switch (voor) {
      case EAST -> Rotation.CLOCKWISE_90;
      case SOUTH -> Rotation.CLOCKWISE_180;
      case WEST -> Rotation.COUNTERCLOCKWISE_90;
      default -> Rotation.NONE;
    };
    // start may return null; in that case the hut is neither named nor linked to the shed.
    var s = Spookbouw.start(p, o, oorsprong, draai, Mirror.NONE);
    if (s != null) {
      Spookbouw.zetNaam(level, s, Component.translatable("gui.guhs.bouwkeet.proefhuisje").getString());
      keet.zetProject(level, s);
    }
  }

  /** Een hutje van 5x5: houten vloer, roze muren, wollen dak, drie ramen,
   * een deur en een hangende lantaarn. */
  public static Ontwerp proefhuisje() {
    // Later puts replace earlier ones at the same position. This lets the window, door and lantern
    // entries overwrite the wall or air that the loop placed there.
    var m = new LinkedHashMap<BlockPos, BlockState>();
    var vloer = Blocks.SPRUCE_PLANKS.defaultBlockState();
    var muur = Blocks.PINK_TERRACOTTA.defaultBlockState();
    var raam = Blocks.GLASS_PANE.defaultBlockState();
    var dak = Blocks.PINK_WOOL.defaultBlockState();
    var lucht = Blocks.AIR.defaultBlockState();
    for (int x = 0; x < 5; x++) {
      for (int z = 0; z < 5; z++) {
        m.put(new BlockPos(x, 0, z), vloer);
        m.put(new BlockPos(x, 4, z), dak);
        for (int y = 1; y <= 3; y++) {
          // In a 5x5 footprint, 16 border columns get wall and the inner 3x3 gets air at heights 1
          // to 3. That makes 48 wall blocks before the openings are cut.
          boolean rand = x == 0 || x == 4 || z == 0 || z == 4;
          m.put(new BlockPos(x, y, z), rand ? muur : lucht);
        }
      }
    }
    m.put(new BlockPos(0, 2, 2), raam);
    m.put(new BlockPos(4, 2, 2), raam);
    m.put(new BlockPos(2, 2, 0), raam);
    // Both halves of the door are set explicitly, lower at y1 and upper at y2, with the same
    // facing.
    m.put(new BlockPos(2, 1, 4),
        Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH));
    m.put(new BlockPos(2, 2, 4), Blocks.OAK_DOOR.defaultBlockState()
        .setValue(DoorBlock.FACING, Direction.SOUTH).setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    // Onder het dak, zodat hij vanaf de vloer al te zien is.
    m.put(new BlockPos(2, 3, 2),
        Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    // Twee torentjes op de hoeken aan de voorkant.
    m.put(new BlockPos(0, 5, 0), dak);
    // Each front corner gets a pink wool block at y5 and magenta wool at y6, which makes the hut
    // seven blocks tall there.
    m.put(new BlockPos(0, 6, 0), Blocks.MAGENTA_WOOL.defaultBlockState());
    m.put(new BlockPos(4, 5, 0), dak);
    m.put(new BlockPos(4, 6, 0), Blocks.MAGENTA_WOOL.defaultBlockState());
    return Ontwerp.van(m);
  }

  /** De guhs die meehelpen met bouwen. */
  static final class BouwguhsTab implements BouwkeetTabs.Tab {
    @Override public String id() { return "bouwguhs"; }
    @Override public int volgorde() { return 40; }
    @Override public BouwNiveau vanaf() { return BouwNiveau.GUHRAD; }

    @Override
    public void schrijf(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, CompoundTag uit) {
      // The list starts with the nearby candidates, each marked with whether it is already chosen.
      // Chosen guhs that are not loaded or not close enough are then appended with Weg set.
      var lijst = new ListTag();
      var gekozen = keet.bouwguhs();
      for (var g : Bouwguhs.kandidaten(level, keet, p)) {
        var c = new CompoundTag();
        c.store("Id", UUIDUtil.CODEC, g.getUUID());
        c.putString("Naam", g.getDisplayName().getString());
        c.putBoolean("Gekozen", gekozen.contains(g.getUUID()));
        lijst.add(c);
      }
      // Gekozen guhs die niet binnen 24 blokken van de keet zijn, komen als
      // weg in de lijst.
      for (var id : gekozen) {
        Entity e = level.getEntity(id);
        // closerThan is strict, so a guh exactly 24 blocks away counts as away.
        if (e instanceof GuhEntity g && g.blockPosition().closerThan(keet.getBlockPos(), 24)) {
          continue;
        }
        var c = new CompoundTag();
        c.store("Id", UUIDUtil.CODEC, id);
        // A chosen guh whose entity is not loaded has no name to show, so "?" is sent.
        c.putString("Naam", e != null ? e.getDisplayName().getString() : "?");
        c.putBoolean("Gekozen", true);
        c.putBoolean("Weg", true);
        lijst.add(c);
      }
      uit.put("Guhs", lijst);
      // Max is always 4; Hier comes from Bouwguhs.aanwezig.
      uit.putInt("Max", 4);
      uit.putInt("Hier", Bouwguhs.aanwezig(level, keet));
    }

    @Override
    public void doe(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, int actie, int waarde,
        String tekst) {
      // Only action 1 is handled, and tekst must parse as a UUID; anything else is ignored without
      // a message.
      if (actie != 1) {
        return;
      }
      UUID id;
      try {
        id = UUID.fromString(tekst);
      } catch (IllegalArgumentException e) {
        return;
      }
      // A loaded guh is handed to Bouwguhs.wissel. An id that is not loaded but still in the
      // chosen list is removed by writing back a copy of the list without it.
      if (level.getEntity(id) instanceof GuhEntity g) {
        if (!Bouwguhs.wissel(level, keet, p, g)) {
          p.sendOverlayMessage(Component.translatable("gui.guhs.bouwguh.kan_niet"));
        }
      } else if (keet.bouwguhs().contains(id)) {
        var l = new ArrayList<>(keet.bouwguhs());
        l.remove(id);
        keet.zetBouwguhs(l);
      }
    }
  }

  /** De voorraad van het project: wat erin moet, wat er is, en die twee aan
   * elkaar. */
  static final class MateriaalTab implements BouwkeetTabs.Tab {
    @Override public String id() { return "materiaal"; }
    @Override public int volgorde() { return 50; }

    @Override
    public void schrijf(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, CompoundTag uit) {
      UUID bank = keet.bank();
      // Bank only says whether a bank id is linked; BankGevonden below says whether its place is
      // known.
      uit.putBoolean("Bank", bank != null);
      // De sleutel in de keet, als die er is.
      var sleutel = keet.sleutel();
      if (!sleutel.isEmpty()) {
        uit.putString("Sleutel",
            BuiltInRegistries.ITEM.getKey(sleutel.getItem()).toString());
      }
      uit.putBoolean("BankOud", keet.bankOud());
      // Waar de gekoppelde bank staat, als die bekend is.
      var plek = bank == null ? null : BankAdressen
          .van(level.getServer()).plek(bank);
      uit.putBoolean("BankGevonden", plek != null);
      if (plek != null) {
        uit.putIntArray("BankPlek", new int[] {plek.pos().getX(), plek.pos().getY(), plek.pos().getZ()});
        uit.putString("BankDim", plek.dimension().identifier().toString());
      }
      // Op een draadloos niveau gaat ook het aantal kisten rond de keet mee.
      boolean draadloos = keet.werkNiveau().draadloos();
      uit.putBoolean("Draadloos", draadloos);
      // The chest count is only computed on a wireless level; otherwise 0 is sent.
      uit.putInt("Kisten", draadloos ? Materiaal.kisten(level, keet.getBlockPos()).size() : 0);
      var s = keet.project();
      if (s != null) {
        var nodig = Spoken.van(level).nogNodig(level, s);
        var plan = Spookbouw.plan(p, s);
        // Het tegoed van het spook gaat mee in de bronnen.
        var bronnen = keet.bronnen(level, s, p).metTegoed(new HashMap<>(s.tegoed()));
        var lijst = new ListTag();
        // The three running totals are summed over every needed item, not just the rows sent.
        long[] som = new long[3]; // benodigd, uit de bank, tekort

        // Tellen gaat over alles, in de lijst komen hooguit 40 regels.
        nodig.entrySet().stream()
            .sorted(Map.Entry.<Item, Integer>comparingByValue().reversed())
            .forEach(e -> {
              long inBank = bronnen.tel(e.getKey(), Materiaal.Soort.BANK);
              int mist = plan.tekort().getOrDefault(e.getKey(), 0);
              som[0] += e.getValue();
              // The bank share is capped at the need; for example, 64 needed with 200 in the bank
              // adds 64.
              som[1] += Math.min(inBank, e.getValue());
              som[2] += mist;
              if (lijst.size() >= 40) {
                return;
              }
              var rij = new CompoundTag();
              rij.putString("Id", BuiltInRegistries.ITEM.getKey(e.getKey()).toString());
              rij.putInt("N", e.getValue());
              // The count is kept as a long but capped at Integer.MAX_VALUE before it is stored.
              rij.putLong("Heb", Math.min(Integer.MAX_VALUE, bronnen.tel(e.getKey())));
              rij.putLong("Bank", Math.min(Integer.MAX_VALUE, inBank));
              rij.putInt("Mist", mist);
              // Wat het plan zelf maakt, en waarvan.
              for (var g : plan.gemaakt()) {
                if (g.item() == e.getKey()) {
                  rij.putInt("Maak", g.aantal());
                  rij.put("Van", BouwkeetPayloads.items(g.van()));
                }
              }
              lijst.add(rij);
            });
        uit.put("Nodig", lijst);
        uit.putBoolean("Gratis", bronnen.gratis());
        uit.putLongArray("Som", som);
      }
      // Alle spoken van de speler.
      var spoken = new ListTag();
      var lijstSpoken = new ArrayList<Spook>(Spoken.van(level).van(p.getUUID()));
      // Spoken van deze keet eerst, daarna de rest op afstand.
      lijstSpoken.sort(Comparator
          .<Spook>comparingInt(sp -> keet.getBlockPos().equals(sp.bouwerPos()) ? 0 : 1)
          .thenComparingDouble(sp -> sp.oorsprong().distSqr(keet.getBlockPos())));
      for (var spook : lijstSpoken) {
        var c = new CompoundTag();
        c.store("Id", UUIDUtil.CODEC, spook.id());
        c.putString("Naam", spook.naam());
        c.putInt("Status", spook.status().ordinal());
        c.putInt("Blokken", spook.totaal());
        // The distance is the truncated square root; for example, a squared distance of 50 becomes
        // 7.
        c.putInt("Afstand", (int) Math.sqrt(spook.oorsprong().distSqr(keet.getBlockPos())));
        // Of deze keet of een andere hem bouwt.
        c.putBoolean("Project", keet.getBlockPos().equals(spook.bouwerPos()));
        // With no builder at all, both Project and Elders are false.
        c.putBoolean("Elders", spook.bouwerPos() != null && !keet.getBlockPos().equals(spook.bouwerPos()));
        spoken.add(c);
      }
      uit.put("Spoken", spoken);
    }

    @Override
    public void doe(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, int actie, int waarde,
        String tekst) {
      // Bank ontkoppelen.
      if (actie == 3) {
        keet.zetBank(null);
        return;
      }
      // Sleutel erin of eruit.
      if (actie == 4) {
        sleutelVak(p, level, keet);
        return;
      }
      Spook s;
      try {
        s = Spookbouw.get(level, UUID.fromString(tekst));
      } catch (IllegalArgumentException e) {
        return;
      }
      if (s == null || !s.mag(p)) {
        return;
      }
      if (actie == 1) {
        Spookbouw.toonBediening(p, s);
      } else if (actie == 2 && (s.bouwerPos() == null || s.bouwerPos().equals(keet.getBlockPos()))) {
        keet.zetProject(level, s); // alleen als geen andere keet hem bouwt
      }
    }
  }

  /** Haalt de sleutel uit de keet, of legt er een in: eerst uit de hand,
   * anders de eerste passende uit de inventaris. */
  public static void sleutelVak(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet) {
    // The key is cleared from the shed first. It then goes to the inventory, or is dropped at the
    // player when the inventory cannot take it.
    var in = keet.sleutel();
    if (!in.isEmpty()) {
      keet.zetSleutel(ItemStack.EMPTY);
      if (!p.getInventory().add(in)) {
        p.drop(in, false);
      }
      p.sendOverlayMessage(Component.translatable("gui.guhs.bouwkeet.sleutel.uit"));
      level.playSound(null, keet.getBlockPos(), SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6f, 1.2f);
      return;
    }
    // A fitting item in the main hand wins. Otherwise the loop stops at the first fitting slot,
    // because the condition vak < 0 becomes false once a slot is found.
    int vak = BouwkeetBlockEntity.pastSleutel(p.getMainHandItem())
        ? p.getInventory().getSelectedSlot() : -1;
    for (int i = 0; vak < 0 && i < p.getInventory().getContainerSize(); i++) {
      if (BouwkeetBlockEntity.pastSleutel(p.getInventory().getItem(i))) {
        vak = i;
      }
    }
    if (vak < 0) {
      p.sendOverlayMessage(Component.translatable("gui.guhs.bouwkeet.sleutel.geen"));
      return;
    }
    var st = p.getInventory().getItem(vak);
    // Only one item goes into the shed; the stack in the slot shrinks by one and the inventory is
    // marked changed.
    keet.zetSleutel(st.copyWithCount(1)); // één, de rest blijft bij jou
    st.shrink(1);
    p.getInventory().setChanged();
    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwkeet.bank_gekoppeld"));
    level.playSound(null, keet.getBlockPos(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6f, 1.6f);
  }

  /** Het niveau: de volgende upgrade, de vraag, en aan of uit. */
  static final class NiveauTab implements BouwkeetTabs.Tab {
    @Override public String id() { return "niveau"; }
    @Override public int volgorde() { return 60; }

    @Override
    public void schrijf(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, CompoundTag uit) {
      // At the top level volgende is null, and the Upgrade key is left out.
      var volgende = keet.niveau().volgende();
      if (volgende != null) {
        uit.putString("Upgrade",
            BuiltInRegistries.ITEM.getKey(BouwhulpFeature.upgrade(volgende)).toString());
      }
      uit.putInt("Vraag", keet.vadsVraag());
    }

    @Override
    public void doe(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, int actie, int waarde,
        String tekst) {
      if (actie == 1) {
        // Action 1 switches the shed on for any non-zero value and off for zero.
        keet.zetAan(waarde != 0);
      }
    }
  }

  /**
   * Only static members are used, so no instance is ever made.
   */
  private KeetTabs() {}
}
