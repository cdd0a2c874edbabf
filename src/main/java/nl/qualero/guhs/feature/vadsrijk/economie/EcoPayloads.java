/*
 * Declares the payloads sent between server and client for the economy screens, the coin balance
 * and the mount HUD, and registers them in register. The server keeps OPEN, a map from player UUID
 * to the screen it opened and that screen's context. open records an entry and sends a Scherm
 * packet, while sluit clears the entry and sends DICHT. Button presses arrive as Doe packets, and
 * opDoe routes each one to the screen's handler only when it names the screen on record.
 * Client-side handling goes through three replaceable consumer fields that do nothing until they
 * are assigned.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.taal.Tekst;

/**
 * De berichten tussen server en client voor de economie-schermen, het muntensaldo en het rijdier-HUD.
 */
public final class EcoPayloads {

  // ── De scherm-namen.
  public static final String WINKEL = "winkel";
  /**
   * These names travel as strings in Scherm and Doe and are the cases opDoe switches on. Client
   * and server must therefore use the same spellings.
   */
  public static final String SMID = "smid";
  public static final String MARKT = "markt";
  public static final String HANDEL = "handel";
  public static final String STAL = "stal";
  public static final String DICHT = "dicht";
  public static final String STARTER = "starter";
  public static final String OPRUIM = "opruim";

  /** Een rijdier-toets van de client: 0 = de rijdier-toets, anders het stal-overzicht. */
  public record RijdierToets(int actie) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
    public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<RijdierToets> TYPE =
        new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(Guhs.id("vr_rijdier_toets"));
    /**
     * The payload is a single var-int. The server runs Rijdieren.toets for 0 and Stal.overzicht
     * for any other value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RijdierToets> STREAM_CODEC =
        StreamCodec.composite(ByteBufCodecs.VAR_INT, RijdierToets::actie, RijdierToets::new);
    @Override public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() { return TYPE; }
  }

  /** Het rijdier-HUD: soort, kleur, staat en cooldown. */
  public record RijdierHud(String soort, String kleur, int staat, int cd, int cdMax) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
    public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<RijdierHud> TYPE =
        new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(Guhs.id("vr_rijdier_hud"));
    /**
     * Fields are written and read in this order and passed in the same order to the constructor.
     * Adding a field means changing both ends together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RijdierHud> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8, RijdierHud::soort,
        ByteBufCodecs.STRING_UTF8, RijdierHud::kleur,
        ByteBufCodecs.VAR_INT, RijdierHud::staat,
        ByteBufCodecs.VAR_INT, RijdierHud::cd,
        ByteBufCodecs.VAR_INT, RijdierHud::cdMax, RijdierHud::new);
    @Override public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  private EcoPayloads() { }

  /** Het muntensaldo van de speler, in brons. */
  public record Munten(long brons) implements CustomPacketPayload {
    public static final Type<Munten> TYPE = new Type<>(Guhs.id("vr_economie_munten"));
    /**
     * The balance is sent as a var-long, so small amounts take few bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Munten> STREAM_CODEC =
        StreamCodec.composite(ByteBufCodecs.VAR_LONG, Munten::brons, Munten::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /** Welk scherm opengaat (of DICHT), met de gegevens als CompoundTag en de items. */
  public record Scherm(String scherm, CompoundTag data, List<ItemStack> items) implements CustomPacketPayload {
    public static final Type<Scherm> TYPE = new Type<>(Guhs.id("vr_economie_scherm"));
    /**
     * The optional item codec allows entries in the list to be empty stacks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Scherm> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Scherm::scherm,
            ByteBufCodecs.COMPOUND_TAG, Scherm::data,
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), Scherm::items, Scherm::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /** Een druk op een scherm-knop: welk scherm, de actie, en de argumenten als CompoundTag. */
  public record Doe(String scherm, String actie, CompoundTag args) implements CustomPacketPayload {
    public static final Type<Doe> TYPE = new Type<>(Guhs.id("vr_economie_doe"));
    /**
     * The arguments are a free-form CompoundTag, and each handler reads its own keys, as opDoe
     * does with slot.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Doe> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Doe::scherm,
            ByteBufCodecs.STRING_UTF8, Doe::actie,
            ByteBufCodecs.COMPOUND_TAG, Doe::args, Doe::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /** Het scherm dat een speler open heeft, met zijn context. */
  public record Open(String scherm, String context) { }

  /** Registreert de berichten. */
  static void register(net.neoforged.neoforge.network.registration.PayloadRegistrar r) {
    // The handlers read the consumer fields when a packet arrives, not at registration. Client
    // code can therefore assign schermOntvanger, muntenOntvanger and hudOntvanger later.
    r.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC, (p, c) -> schermOntvanger.accept(p));
    r.playToClient(Munten.TYPE, Munten.STREAM_CODEC, (p, c) -> muntenOntvanger.accept(p));
    r.playToClient(RijdierHud.TYPE, RijdierHud.STREAM_CODEC, (p, c) -> hudOntvanger.accept(p));
    r.playToServer(RijdierToets.TYPE, RijdierToets.STREAM_CODEC, (p, c) -> {
      // Only a ServerPlayer sender is handled. The same check guards Doe below.
      if (c.player() instanceof net.minecraft.server.level.ServerPlayer sp) {
        if (p.actie() == 0) Rijdieren.toets(sp); else Stal.overzicht(sp);
      }
    });
    r.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (p, c) -> { if (c.player() instanceof ServerPlayer sp) opDoe(sp, p); });
  }

  // ── Per speler het scherm dat de server heeft geopend.
  private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();

  /** Opent een scherm bij de speler en onthoudt het. */
  public static void open(ServerPlayer p, String scherm, String context, CompoundTag data, List<ItemStack> items) {
    // A new open replaces any earlier entry for the player, so only the latest screen accepts
    // actions.
    OPEN.put(p.getUUID(), new Open(scherm, context));
    PacketDistributor.sendToPlayer(p, new Scherm(scherm, data, items));
  }

  /** Sluit het open scherm van de speler, als er een is. */
  public static void sluit(ServerPlayer p) {
    // DICHT is sent only when an entry existed, so a second sluit sends nothing.
    if (OPEN.remove(p.getUUID()) != null) {
      PacketDistributor.sendToPlayer(p, new Scherm(DICHT, new CompoundTag(), List.of()));
    }
  }

  /**
   * Returns null when the server has no screen on record for the player.
   */
  public static Open open(ServerPlayer p) {
    return OPEN.get(p.getUUID());
  }

  /**
   * Drops the entry without telling the client, unlike sluit.
   */
  static void vergeet(UUID id) {
    OPEN.remove(id);
  }

  static void stuurHud(ServerPlayer p, RijdierHud hud) { PacketDistributor.sendToPlayer(p, hud); }
  static void stuurMunten(ServerPlayer p, long brons) { PacketDistributor.sendToPlayer(p, new Munten(brons)); }

  /** Verwerkt een knopdruk van de client; alleen voor het scherm dat de speler open heeft. */
  private static void opDoe(ServerPlayer p, Doe d) {
    // A close removes the entry only if it names the screen on record, so a late close of an older
    // screen leaves a newer one open. A trade is cancelled on any close naming HANDEL, whether or
    // not it matched the record.
    if (d.actie().equals("dicht")) {
      Open nu = OPEN.get(p.getUUID());
      if (nu != null && nu.scherm().equals(d.scherm())) OPEN.remove(p.getUUID());
      if (d.scherm().equals(EcoPayloads.HANDEL)) Handel.annuleer(p, "vadsrijk.economie.handel.geannuleerd");
      return;
    }
    // Opruimen openen of een slot vergrendelen kan zonder geopend scherm.
    if (d.scherm().equals(EcoPayloads.OPRUIM) && (d.actie().equals("open") || d.actie().equals("vergrendel_inv"))) {
      // Opening the cleanup screen goes straight to Opruimen.open with the inventaris context,
      // with no realm check here.
      if (d.actie().equals("open")) { Opruimen.open(p, "inventaris"); return; }
      if (Vadsrijk.in(p)) {
        // Locking requires Vadsrijk.in. A missing slot argument reaches Opruimen.vergrendel as -1.
        String[] uitkomst = Opruimen.vergrendel(p, d.args().getIntOr("slot", -1));
        // The result holds a message key and one argument. An empty key means no message is shown.
        if (!uitkomst[0].isEmpty()) p.sendOverlayMessage(Component.translatable(uitkomst[0], Tekst.uitString(uitkomst[1])));
      }
      return;
    }
    Open o = OPEN.get(p.getUUID());
    // Every other action needs a recorded screen with the same name as the packet. Otherwise the
    // action is dropped silently.
    if (o == null || !o.scherm().equals(d.scherm())) return;
    switch (d.scherm()) {
      // Only the winkel, stal and opruim handlers receive the context stored by open.
      case WINKEL -> Winkels.doe(p, o.context(), d.actie(), d.args());
      case SMID -> Smid.doe(p, d.actie(), d.args());
      case MARKT -> Markt.doe(p, d.actie(), d.args());
      case HANDEL -> Handel.doe(p, d.actie(), d.args());
      case STAL -> Stal.doe(p, o.context(), d.actie(), d.args());
      case STARTER -> Stal.doeStarter(p, d.actie(), d.args());
      case OPRUIM -> Opruimen.doe(p, o.context(), d.actie(), d.args());
      default -> { /* onbekend scherm — negeer dit netjes */ }
    }
  }

  // ── Ontvangers aan de client-kant.
  /** Het rijdier-HUD. */
  public static java.util.function.Consumer<RijdierHud> hudOntvanger = r -> { };
  /** Het economie-scherm. */
  public static java.util.function.Consumer<Scherm> schermOntvanger = s -> { };
  /** Het muntensaldo. */
  public static java.util.function.Consumer<Munten> muntenOntvanger = m -> { };

}
