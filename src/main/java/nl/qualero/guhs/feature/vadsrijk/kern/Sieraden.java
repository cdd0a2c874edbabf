package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.storage.Nbt;

/**

  De sieraadplekken van een speler: omdoen, afdoen en naar de client sturen. */
public final class Sieraden {

  private Sieraden() {}

  /** Het sieraad in een sieraadplek (lege plek = {@link ItemStack#EMPTY} — nooit null). */
  public static ItemStack get(ServerPlayer p, Slot slot) {
    // Parsed pieces are cached per slot name. The cache is only filled on a miss, so a slot
    // without a stored tag caches EMPTY and is not looked up again until zet or deserialize
    // changes it.
    SpelerData d = Spelers.data(p);
    ItemStack vers = d.sieradenCache.get(slot.name());
    if (vers == null) {
      CompoundTag t = d.sieraden.get(slot.name());
      vers = t == null ? ItemStack.EMPTY : Nbt.parseStack(p.registryAccess(), t);
      d.sieradenCache.put(slot.name(), vers);
    }
    // This is the cached instance itself, so callers that hand it out or change it copy it first,
    // as stuur and afZonderCheck do.
    return vers;
  }

  /** De doelplek van een ring: is de eerste ringplek bezet en de tweede leeg, dan de tweede. */
  public static Slot doelSlot(ServerPlayer p, Slot s) {
    // If both ring slots are filled, a new ring replaces the one in RING, not RING2.
    return s == Slot.RING && !get(p, Slot.RING).isEmpty() && get(p, Slot.RING2).isEmpty()
        ? Slot.RING2 : s;
  }

  /**
   * Stores a piece in a slot. An empty stack removes the tag, so a missing key always means an
   * empty slot.
   */
  public static void zet(ServerPlayer p, Slot slot, ItemStack s) {
    SpelerData d = Spelers.data(p);
    if (s.isEmpty()) {
      d.sieraden.remove(slot.name());
    } else {
      d.sieraden.put(slot.name(), Nbt.saveStack(p.registryAccess(), s));
    }
    // Cache a copy, because the wear paths shrink the caller's stack right after this call.
    d.sieradenCache.put(slot.name(), s.copy());
  }

  /** Laat {@link #draag} ook buiten het rijk werken (om te testen). */
  public static boolean TEST_OVERAL = false;

  /** Doet een sieraad uit een inventarisplek om; alleen binnen het rijk. Zie {@link #wisselMetInventaris}. */
  public static boolean draagUitInventaris(ServerPlayer p, int index) {
    return Vadsrijk.in(p) && wisselMetInventaris(p, index);
  }

  /** Wisselt één stuk uit een plek van de hoofdinventaris met de bijpassende sieraadplek. */
  public static boolean wisselMetInventaris(ServerPlayer p, int index) {
    Inventory inv = p.getInventory();
    // Only 0..35, the hotbar and main inventory; armour and offhand slots are refused.
    if (index < 0 || index >= 36) return false;
    ItemStack s = inv.getItem(index);
    Uitrusting u = Rollen.van(s);
    BasisType t = u == null ? null : u.basisType();
    if (t == null || !t.slot().sieraad()) return false;
    // Unlike draag, a too-high level returns false here.
    if (u.level() > Spelers.level(p)) {
      p.sendOverlayMessage(Component.translatable("vadsrijk.kern.sieraad.te_hoog", u.level())
          .withStyle(net.minecraft.ChatFormatting.GRAY));
      return false;
    }
    Slot doel = doelSlot(p, t.slot());
    ItemStack oud = get(p, doel);
    // Exactly one piece is equipped even from a larger stack; the rest stays behind.
    zet(p, doel, s.copyWithCount(1));
    s.shrink(1);
    // If the stack is used up, the old piece takes over the same inventory slot. Otherwise it is
    // added, and dropped if the inventory is full.
    if (s.isEmpty()) {
      inv.setItem(index, oud.isEmpty() ? ItemStack.EMPTY : oud.copy());
    } else if (!oud.isEmpty() && !inv.add(oud.copy())) {
      p.drop(oud.copy(), false);
    }
    inv.setChanged();
    p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_GOLD.value(),
        net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.3f);
    // Read back through get so the message names the piece now in the slot.
    p.sendOverlayMessage(Component.translatable("vadsrijk.kern.sieraad.om", get(p, doel).getHoverName())
        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    stuur(p);
    Spelers.sync(p);
    return true;
  }

  /** Doet het sieraad in de hand om. true = afgehandeld (ook als het level te hoog is). */
  public static boolean draag(ServerPlayer p, InteractionHand hand) {
    ItemStack s = p.getItemInHand(hand);
    Uitrusting u = Rollen.van(s);
    BasisType t = u == null ? null : u.basisType();
    // Returns false when not handled (no jewel, or outside the realm without TEST_OVERAL), so the
    // normal item use can still happen.
    if (t == null || !t.slot().sieraad() || (!Vadsrijk.in(p) && !TEST_OVERAL)) return false;

    if (u.level() > Spelers.level(p)) {
      p.sendOverlayMessage(Component.translatable("vadsrijk.kern.sieraad.te_hoog", u.level())
          .withStyle(net.minecraft.ChatFormatting.GRAY));
      // True even though nothing was equipped, so the use counts as handled.
      return true;
    }
    Slot doel = doelSlot(p, t.slot());
    ItemStack oud = get(p, doel);
    zet(p, doel, s.copyWithCount(1));
    s.shrink(1);
    if (!oud.isEmpty()) {
      if (s.isEmpty()) p.setItemInHand(hand, oud); // de hand is nu leeg → oud sieraad erin
      else if (!p.getInventory().add(oud)) p.drop(oud, false);
    }
    p.level().playSound(null, p.blockPosition(), SoundEvents.ARMOR_EQUIP_GOLD.value(),
        SoundSource.PLAYERS, 1f, 1.3f);
    p.sendOverlayMessage(Component.translatable("vadsrijk.kern.sieraad.om", get(p, doel).getHoverName())
        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    stuur(p);
    Spelers.sync(p);
    return true;
  }

  /** Doet een sieraad af, alleen binnen het rijk. Zie {@link #afZonderCheck}. */
  public static void af(ServerPlayer p, Slot slot) {
    if (Vadsrijk.in(p)) afZonderCheck(p, slot);
  }

  /** Haal een sieraad uit z'n plek naar de inventaris: true als 't gelukt is (false = geen
      sieraadplek, lege plek of inventaris vol; de plek blijft dan bezet). */
  public static boolean afZonderCheck(ServerPlayer p, Slot slot) {
    if (!slot.sieraad()) return false;
    ItemStack s = get(p, slot);
    if (s.isEmpty()) return false;
    ItemStack kopie = s.copy();
    // add shrinks kopie by what fitted. Only when nothing fitted does the piece stay in its slot
    // with a message.
    if (!p.getInventory().add(kopie) || !kopie.isEmpty()) {
      if (kopie.getCount() == s.getCount()) {
        p.sendOverlayMessage(Component.translatable("vadsrijk.kern.sieraad.vol")
            .withStyle(net.minecraft.ChatFormatting.GRAY));
        return false;
      }
    }
    zet(p, slot, ItemStack.EMPTY);
    p.level().playSound(null, p.blockPosition(), SoundEvents.ARMOR_EQUIP_GENERIC.value(),
        SoundSource.PLAYERS, 1f, 1.1f);
    stuur(p);
    Spelers.sync(p);
    return true;
  }

  /** Werk de client bij (op het continent; buiten het rijk zijn ze leeg). */
  public static void stuur(ServerPlayer p) {
    List<ItemStack> l = new ArrayList<>();
    // One entry per Slot.SIERADEN in that order; outside the realm all entries are empty, so the
    // client shows nothing.
    for (Slot s : Slot.SIERADEN) l.add(Vadsrijk.in(p) ? get(p, s).copy() : ItemStack.EMPTY);
    KernPayloads.stuur(p, new KernPayloads.SieradenSync(l));
  }
}
