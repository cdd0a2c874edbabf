/*
 * Keeps a player's visible Vadsrijk equipment up to date on the server and gives game masters a
 * "zichtbaar" command to test it. register puts a tick task in TikWacht and adds the tracking,
 * login, logout and command listeners to the NeoForge game bus, while payloads only forwards the
 * registrar it is given to ZichtbaarPayloads. The command has three branches. aankleden fills
 * every jewellery slot with freshly rolled pieces, uitkleden takes the pieces off, and status
 * prints the current look. aankleden, uitkleden and status each call Zichtbaar.ververs(p) after
 * touching equipment or before reading it, so the look shown to others follows the slots.
 */
package nl.qualero.guhs.feature.vadsrijk.zichtbaar;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.world.TikWacht;

/**
 * <p>Registratie van het Vadsrijk-uitrusting-spoor: de tik, de luisteraars voor volgen, inloggen
 * en uitloggen, de payloads en het beheerderscommando "zichtbaar" (aankleden, uitkleden,
 * status).</p>
 */
public final class ZichtbaarRegistry {

  private ZichtbaarRegistry() {}

  public static void register(IEventBus modBus) {
    TikWacht.post("Zichtbaar.tick", Zichtbaar::tick);
    // addListener works out the event type from the parameter of each method reference, so the
    // signatures of these methods decide which events they receive.
    NeoForge.EVENT_BUS.addListener(Zichtbaar::startTracking);
    NeoForge.EVENT_BUS.addListener(Zichtbaar::login);
    NeoForge.EVENT_BUS.addListener(Zichtbaar::logout);
    NeoForge.EVENT_BUS.addListener(ZichtbaarRegistry::commando);
  }

  public static void payloads(PayloadRegistrar r) {
    ZichtbaarPayloads.register(r);
  }

  /** tab-aanvulling voor "zichtbaar aankleden X": alléén stukken die in dat slot passen. */
  private static java.util.concurrent.CompletableFuture<
          com.mojang.brigadier.suggestion.Suggestions>
      van(nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot s,
          com.mojang.brigadier.suggestion.SuggestionsBuilder b) {
    // Suggestions keep only base types whose slot is exactly s. aankleden itself accepts any type
    // for which Slot.past returns true, so a typed id can be accepted even though it was not
    // suggested.
    return net.minecraft.commands.SharedSuggestionProvider.suggest(
        nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes.alle().stream()
            .filter(t -> t.slot() == s)
            .map(nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType::id),
        b);
  }

  static void commando(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
    // Only game masters may use the command. The tree is wrapped by VadsrijkCommando.wortel before
    // registration, so the full command path depends on that root. In aankleden each argument is
    // optional, and every depth executes with defaults for the rest: "aankleden X Y" uses cape X,
    // gloves Y and "pluisarmband".
    com.mojang.brigadier.builder.LiteralArgumentBuilder<
            net.minecraft.commands.CommandSourceStack>
        k =
            net.minecraft.commands.Commands.literal("zichtbaar")
                .requires(
                    net.minecraft.commands.Commands.hasPermission(
                        net.minecraft.commands.Commands.LEVEL_GAMEMASTERS));
    // aankleden: cape, handschoenen en armband zijn te kiezen (met tab-aanvulling); ringen,
    // ketting en oorbel liggen vast.
    k.then(
        net.minecraft.commands.Commands.literal("aankleden")
            .executes(c -> aankleden(c, "knuffelcapeje", "pluiswantjes", "pluisarmband"))
            .then(
                net.minecraft.commands.Commands.argument(
                        "cape", com.mojang.brigadier.arguments.StringArgumentType.word())
                    .suggests(
                        (c, b) ->
                            van(nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot.CAPE, b))
                    .executes(
                        c ->
                            aankleden(
                                c,
                                com.mojang.brigadier.arguments.StringArgumentType.getString(
                                    c, "cape"),
                                "pluiswantjes",
                                "pluisarmband"))
                    .then(
                        net.minecraft.commands.Commands.argument(
                                "handschoenen",
                                com.mojang.brigadier.arguments.StringArgumentType.word())
                            .suggests(
                                (c, b) ->
                                    van(
                                        nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot.HANDSCHOENEN,
                                        b))
                            .executes(
                                c ->
                                    aankleden(
                                        c,
                                        com.mojang.brigadier.arguments.StringArgumentType
                                            .getString(c, "cape"),
                                        com.mojang.brigadier.arguments.StringArgumentType
                                            .getString(c, "handschoenen"),
                                        "pluisarmband"))
                            .then(
                                net.minecraft.commands.Commands.argument(
                                        "armband",
                                        com.mojang.brigadier.arguments.StringArgumentType.word())
                                    .suggests(
                                        (c, b) ->
                                            van(
                                                nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot
                                                    .ARMBAND,
                                                b))
                                    .executes(
                                        c ->
                                            aankleden(
                                                c,
                                                com.mojang.brigadier.arguments.StringArgumentType
                                                    .getString(c, "cape"),
                                                com.mojang.brigadier.arguments.StringArgumentType
                                                    .getString(c, "handschoenen"),
                                                com.mojang.brigadier.arguments.StringArgumentType
                                                    .getString(c, "armband")))))));
    // uitkleden counts the SIERADEN slots for which Sieraden.afZonderCheck returned true. The
    // command returns that count, so it is 0 when nothing was worn.
    k.then(
        net.minecraft.commands.Commands.literal("uitkleden")
            .executes(
                c -> {
                  // getPlayerOrException throws a CommandSyntaxException when the source is not a
                  // player, so a console caller gets a command error instead of a result.
                  var p =
                      c.getSource()
                          .getPlayerOrException();
                  int n = 0;
                  for (var s : nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot.SIERADEN) {
                    n += nl.qualero.guhs.feature.vadsrijk.kern.Sieraden.afZonderCheck(p, s) ? 1 : 0;
                  }
                  Zichtbaar.ververs(p);
                  // m is an effectively final copy of n, because the message lambda cannot capture
                  // n while the loop still changes it.
                  int m = n;
                  c.getSource()
                      .sendSuccess(
                          () ->
                              net.minecraft.network.chat.Component.literal(
                                      m + " stuk(ken) uitgetrokken (in je tas).")
                                  .withStyle(net.minecraft.ChatFormatting.GRAY),
                          false);
                  return n;
                }));
    k.then(
        net.minecraft.commands.Commands.literal("status")
            .executes(
                c -> {
                  var p =
                      c.getSource()
                          .getPlayerOrException();
                  // The look is refreshed before it is read, so status shows the current slots
                  // rather than the last computed look.
                  Zichtbaar.ververs(p);
                  var looks = Zichtbaar.voorKijker(p).looks();
                  for (var s : nl.qualero.guhs.feature.vadsrijk.zichtbaar.Looks.VOLGORDE) {
                    // Slots are listed in Looks.VOLGORDE order. An empty id prints as a dark grey
                    // "-", any other id prints in aqua.
                    var id = nl.qualero.guhs.feature.vadsrijk.zichtbaar.Looks.van(looks, s);
                    c.getSource()
                        .sendSuccess(
                            () ->
                                net.minecraft.network.chat.Component.translatable(s.key())
                                    .append(": ")
                                    .append(
                                        net.minecraft.network.chat.Component.literal(
                                                id.isEmpty() ? "-" : id)
                                            .withStyle(
                                                id.isEmpty()
                                                    ? net.minecraft.ChatFormatting.DARK_GRAY
                                                    : net.minecraft.ChatFormatting.AQUA)),
                            false);
                  }
                  // The list is printed in any case. Outside the Vadsrijk only this extra note is
                  // added, because other players only see the equipment inside it.
                  if (!nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(p)) {
                    c.getSource()
                        .sendSuccess(
                            () ->
                                net.minecraft.network.chat.Component.literal(
                                        "(Je bent niet in het Vadsrijk: daar is je Vadsrijk-uitrusting pas zichtbaar.)")
                                    .withStyle(net.minecraft.ChatFormatting.GRAY),
                            false);
                  }
                  return 1;
                }));
    event.getDispatcher().register(nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando.wortel(k));
  }

  /**
   * For each of the seven slot and id pairs, the slot is found by enum name and the base type by
   * id. An unknown id, or one whose type does not fit the slot, is added to mis and that slot is
   * left as it was. Otherwise the current piece is moved into the bag, or dropped when the bag is
   * full, and replaced by a piece from Rollen.rol at the player's level with fixed rarity
   * ZELDZAAM. The reply always names the three requested ids, even those that were not found.
   */
  private static int aankleden(
      com.mojang.brigadier.context.CommandContext<
              net.minecraft.commands.CommandSourceStack>
          c,
      String cape, String handschoenen, String armband)
      throws com.mojang.brigadier.exceptions.CommandSyntaxException {
    var p = c.getSource().getPlayerOrException();
    var k = nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.ZELDZAAM;
    // slot plus basis-id per stuk; wat niet bestaat of niet in het slot past wordt gemeld
    String[][] set = {
      {"CAPE", cape},
      {"HANDSCHOENEN", handschoenen},
      {"ARMBAND", armband},
      {"RING", "roze_ring"},
      {"RING2", "kristalring"},
      {"KETTING", "knuffelketting"},
      {"OORBEL", "pluisoorbel"}
    };
    var r = p.getRandom();
    // Level 0 or below is raised to 1 before rolling, so a new player still gets level 1 pieces.
    int lv = Math.max(1, nl.qualero.guhs.feature.vadsrijk.kern.Spelers.level(p));
    StringBuilder mis = new StringBuilder();
    for (String[] e : set) {
      var s = nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot.valueOf(e[0]);
      var t = nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes.van(e[1]);
      if (t == null || !s.past(t.slot())) {
        mis.append(' ').append(e[1]);
        continue;
      }
      var oud = nl.qualero.guhs.feature.vadsrijk.kern.Sieraden.get(p, s);
      // Inventory.add works on a copy, so the stack returned by Sieraden.get is left untouched.
      // When add fails, a fresh copy is dropped at the player, so the old piece is never lost when
      // it is overwritten.
      if (!oud.isEmpty() && !p.getInventory().add(oud.copy())) p.drop(oud.copy(), false);
      nl.qualero.guhs.feature.vadsrijk.kern.Sieraden.zet(
          p,
          s,
          nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.stack(
              nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.rol(t, lv, k, r)));
    }
    // The equipment is sent, the player data synced and the look refreshed only once, after all
    // seven slots have been set.
    nl.qualero.guhs.feature.vadsrijk.kern.Sieraden.stuur(p);
    nl.qualero.guhs.feature.vadsrijk.kern.Spelers.sync(p);
    Zichtbaar.ververs(p);
    // m holds the unfound ids, each with a leading space. An unknown cape "foo" gives " foo",
    // which the reply shows as "Niet gevonden: foo".
    String m = mis.toString();
    c.getSource()
        .sendSuccess(
            () ->
                net.minecraft.network.chat.Component.literal(
                        "Aangekleed: " + cape + ", " + handschoenen + ", " + armband
                            + ", 2 ringen, ketting, oorbel."
                            + (m.isEmpty() ? "" : " Niet gevonden:" + m) + " Druk F5 om jezelf te zien.")
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE),
                false);
    return 1;
  }
}
