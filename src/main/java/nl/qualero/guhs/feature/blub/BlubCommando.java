/*
 * Registers the /guhs blub command tree and runs its subcommands, all limited to gamemaster-level
 * sources. Each subcommand needs a player as source, and every blub it creates goes through maak,
 * which is placed relative to the player's horizontal facing by voor. spawn, raster and groepje
 * place new blubs. tam and info search a box around the player for existing blubs, and snoes hands
 * a flag to BlubSnoes. Every subcommand reports through a translatable chat message and returns a
 * count or value as the command result.
 */
package nl.qualero.guhs.feature.blub;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.piep.PiepInstelling;

/**
 * <b>/guhs blub …</b> — testbevelen voor blubs: plaatsen, een raster of groepje neerzetten, temmen,
 * informatie opvragen en snoes aan- of uitzetten.
 *
 * <p>Alles vereist het gamemaster-level.
 */
public final class BlubCommando {

  private BlubCommando() {}

  /**
   * Each argument node in the spawn chain has its own executes, so the command may end after any
   * argument and the omitted ones are filled with defaults: soort "blauw", tint 0, grootte 100 and
   * baby false. Brigadier enforces the ranges: meter 0 to 100, tint 0 to 2, grootte 75 to 125
   * percent, and aantal 1 to 64 for groepje, whose default is 12. The permission check sits on the
   * "blub" literal, so it covers every child below it. The soort suggestions list the ids from
   * BlubTrekking.Soort.values(), but any single word is accepted and passed to Soort.van.
   */
  static void register(final RegisterCommandsEvent event) {
    event
        .getDispatcher()
        .register(
            Commands.literal("guhs")
                .then(
                    Commands.literal("blub")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(
                            Commands.literal("spawn")
                                .then(
                                    Commands.argument("meter", IntegerArgumentType.integer(0, 100))
                                        .executes(
                                            c ->
                                                spawn(
                                                    c.getSource(),
                                                    IntegerArgumentType.getInteger(c, "meter"),
                                                    "blauw",
                                                    0,
                                                    100,
                                                    false))
                                        .then(
                                            Commands.argument("soort", StringArgumentType.word())
                                                .suggests(
                                                    (c, b) ->
                                                        SharedSuggestionProvider.suggest(
                                                            Arrays.stream(
                                                                    BlubTrekking.Soort.values())
                                                                .map(BlubTrekking.Soort::id),
                                                            b))
                                                .executes(
                                                    c ->
                                                        spawn(
                                                            c.getSource(),
                                                            IntegerArgumentType.getInteger(
                                                                c, "meter"),
                                                            StringArgumentType.getString(
                                                                c, "soort"),
                                                            0,
                                                            100,
                                                            false))
                                                .then(
                                                    Commands.argument(
                                                            "tint",
                                                            IntegerArgumentType.integer(0, 2))
                                                        .executes(
                                                            c ->
                                                                spawn(
                                                                    c.getSource(),
                                                                    IntegerArgumentType.getInteger(
                                                                        c, "meter"),
                                                                    StringArgumentType.getString(
                                                                        c, "soort"),
                                                                    IntegerArgumentType.getInteger(
                                                                        c, "tint"),
                                                                    100,
                                                                    false))
                                                        .then(
                                                            Commands.argument(
                                                                    "grootte",
                                                                    IntegerArgumentType.integer(
                                                                        75, 125))
                                                                .executes(
                                                                    c ->
                                                                        spawn(
                                                                            c.getSource(),
                                                                            IntegerArgumentType
                                                                                .getInteger(
                                                                                    c, "meter"),
                                                                            StringArgumentType
                                                                                .getString(
                                                                                    c, "soort"),
                                                                            IntegerArgumentType
                                                                                .getInteger(
                                                                                    c, "tint"),
                                                                            IntegerArgumentType
                                                                                .getInteger(
                                                                                    c, "grootte"),
                                                                            false))
                                                                .then(
                                                                    Commands.argument(
                                                                            "baby",
                                                                            BoolArgumentType.bool())
                                                                        .executes(
                                                                            c ->
                                                                                spawn(
                                                                                    c.getSource(),
                                                                                    IntegerArgumentType
                                                                                        .getInteger(
                                                                                            c,
                                                                                            "meter"),
                                                                                    StringArgumentType
                                                                                        .getString(
                                                                                            c,
                                                                                            "soort"),
                                                                                    IntegerArgumentType
                                                                                        .getInteger(
                                                                                            c,
                                                                                            "tint"),
                                                                                    IntegerArgumentType
                                                                                        .getInteger(
                                                                                            c,
                                                                                            "grootte"),
                                                                                    BoolArgumentType
                                                                                        .getBool(
                                                                                            c,
                                                                                            "baby")))))))))
                        .then(
                            Commands.literal("raster")
                                .executes(c -> raster(c.getSource()))) // alle soorten × alle meters
                        .then(
                            Commands.literal("groepje")
                                .executes(c -> groepje(c.getSource(), 12))
                                .then(
                                    Commands.argument("aantal", IntegerArgumentType.integer(1, 64))
                                        .executes(
                                            c ->
                                                groepje(
                                                    c.getSource(),
                                                    IntegerArgumentType.getInteger(
                                                        c, "aantal")))))
                        .then(
                            Commands.literal("tam")
                                .executes(c -> tam(c.getSource()))) // temt blubs in de buurt
                        .then(Commands.literal("info").executes(c -> info(c.getSource())))
                        .then(
                            Commands.literal("snoes")
                                .then(
                                    Commands.literal("aan")
                                        .executes(c -> snoes(c.getSource(), true)))
                                .then(
                                    Commands.literal("uit")
                                        .executes(c -> snoes(c.getSource(), false))))));
  }

  // ---- hulp ------------------------------------------------------------------------------

  /** Maakt een blub met de gegeven waarden en zet hem in de wereld. */
  public static BlubGuhEntity maak(
      final ServerLevel level,
      final Vec3 at,
      final float yaw,
      final BlubTrekking.Waarden w,
      final boolean baby) {
    // The values are set and the entity is positioned before addFreshEntity, so it enters the
    // level already carrying its traits.
    final var b = BlubFeature.BLUBGUH.get().create(level, EntitySpawnReason.COMMAND);
    b.zetWaarden(w);
    // snapTo sets position and yaw with pitch 0. Head and body rotation are set separately so the
    // whole model faces yaw from the first tick.
    b.snapTo(at.x, at.y, at.z, yaw, 0);
    b.yHeadRot = yaw;
    b.yBodyRot = yaw;
    if (baby) {
      // A negative age marks the mob as a baby that counts up toward 0. At -24000 it grows up
      // after 24000 ticks, one in-game day.
      b.setAge(-24000);
    }
    b.setPersistenceRequired(); // verdwijnt niet vanzelf
    // The added entity is returned so callers such as raster can keep configuring it.
    level.addFreshEntity(b);
    return b;
  }

  /** Punt voor de speler langs de horizontale kijkrichting, met een zijwaartse verschuiving. */
  private static Vec3 voor(final ServerPlayer p, final double afstand, final double opzij) {
    // With pitch 0 this is a horizontal unit vector for the player's yaw. For example, yaw 0 gives
    // (0, 0, 1).
    final var kijk = Vec3.directionFromRotation(0, p.getYRot());
    // Rotates kijk a quarter turn in the horizontal plane. For kijk (0, 0, 1) this gives (-1, 0,
    // 0), which is the player's right-hand side when facing +Z.
    final var rechts = new Vec3(-kijk.z, 0, kijk.x);
    // The height stays at the player's feet. A positive opzij shifts right and a negative one
    // shifts left, as raster does for its left columns.
    return p.position().add(kijk.scale(afstand)).add(rechts.scale(opzij));
  }

  // ---- bevelen ---------------------------------------------------------------------------

  private static int spawn(
      final CommandSourceStack source,
      final int meter,
      final String soort,
      final int tint,
      final int grootte,
      final boolean baby)
      throws CommandSyntaxException {
    // Throws a CommandSyntaxException when the source is not a player, for example the server
    // console, so the command fails before anything is spawned.
    final var p = source.getPlayerOrException();
    final var s = BlubTrekking.Soort.van(soort);
    // The blub appears 3 blocks in front of the player, and yaw + 180 turns it to face the player.
    maak(
        p.level(),
        voor(p, 3, 0),
        p.getYRot() + 180,
        new BlubTrekking.Waarden(meter, s, tint, BlubTrekking.uitProcent(grootte)),
        baby);
    // The size is echoed with a percent sign, for example "100%" for the default.
    source.sendSuccess(
        () ->
            Component.translatable(
                "commands.guhs.blub.spawn", meter, s.id(), tint, grootte + "%"),
        false);
    // A single blub was placed, so the command result is 1.
    return 1;
  }

  /**
   * Alle soorten op alle meterstanden in een raster: rijen = soorten (van dichtbij naar ver weg),
   * kolommen = meters. De blubs zijn tam en zitten.
   */
  private static int raster(final CommandSourceStack source) throws CommandSyntaxException {
    final var p = source.getPlayerOrException();
    // Five meter levels form the five columns.
    final int[] meters = {0, 25, 50, 75, 100};
    final var soorten = BlubTrekking.Soort.values();
    // Row r lies 4 + r * 1.6 blocks ahead: row 0 at 4 blocks, row 2 at 7.2. Columns k = 0 to 4 sit
    // at (k - 2) * 1.6 sideways, which is -3.2, -1.6, 0, 1.6 and 3.2, centred on the player's line
    // of sight.
    for (int r = 0; r < soorten.length; r++) {
      for (int k = 0; k < meters.length; k++) {
        final var b =
            maak(
                p.level(),
                voor(p, 4 + r * 1.6, (k - 2) * 1.6),
                p.getYRot() + 180,
                new BlubTrekking.Waarden(meters[k], soorten[r], 0, 1f),
                false);
        b.zet(PiepInstelling.RONDVADSEN, false);
        // Taming to the calling player comes first. Then both the sit order and the sitting pose
        // are set, so the blubs are shown seated right away and stay in their grid cell.
        b.tame(p);
        b.setOrderedToSit(true);
        b.setInSittingPose(true);
      }
    }
    source.sendSuccess(() -> Component.translatable("commands.guhs.blub.raster"), false);
    // Returns the number of blubs placed, five times the number of soorten.
    return meters.length * soorten.length;
  }

  private static int groepje(final CommandSourceStack source, final int aantal)
      throws CommandSyntaxException {
    final var p = source.getPlayerOrException();
    final var level = p.level();
    // The group is centred 5 blocks in front of the player.
    final var midden = voor(p, 5, 0);
    for (int i = 0; i < aantal; i++) {
      final double hoek = level.getRandom().nextDouble() * Math.PI * 2;
      // Each blub lands at a random angle and at a distance between 1 and 4.5 blocks from the
      // centre.
      final double r = 1 + level.getRandom().nextDouble() * 3.5;
      var at = midden.add(Math.cos(hoek) * r, 0, Math.sin(hoek) * r);
      // The height is replaced by the top of the MOTION_BLOCKING_NO_LEAVES heightmap, so blubs
      // stand on the surface rather than at the player's height. Math.floor is needed for negative
      // coordinates: x = -0.5 must map to column -1, whereas an int cast alone would give 0.
      at =
          new Vec3(
              at.x,
              level.getHeight(
                  Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                  (int) Math.floor(at.x),
                  (int) Math.floor(at.z)),
              at.z);
      // Both the facing (0 to 360 degrees) and the traits from BlubTrekking.trek are drawn at
      // random for each blub.
      maak(level, at, level.getRandom().nextFloat() * 360, BlubTrekking.trek(level.getRandom()), false);
    }
    source.sendSuccess(() -> Component.translatable("commands.guhs.blub.groepje", aantal), false);
    return aantal;
  }

  private static int tam(final CommandSourceStack source) throws CommandSyntaxException {
    final var p = source.getPlayerOrException();
    // Searches the player's bounding box grown by 16 blocks in every direction.
    final var blubs =
        p.level()
            .getEntitiesOfClass(
                BlubGuhEntity.class, p.getBoundingBox().inflate(16));
    for (final var b : blubs) {
      // Blubs that are already tame are left alone, so they keep their current owner.
      if (!b.isTame()) {
        b.tame(p);
      }
    }
    // The reported count and the return value are the number of blubs found, including those that
    // were already tame.
    source.sendSuccess(() -> Component.translatable("commands.guhs.blub.tam", blubs.size()), false);
    return blubs.size();
  }

  /** Snoes voor een speler aan of uit zetten. */
  private static int snoes(final CommandSourceStack source, final boolean aan)
      throws CommandSyntaxException {
    final var p = source.getPlayerOrException();
    BlubSnoes.zet(p, aan);
    source.sendSuccess(
        () ->
            Component.translatable(
                aan ? "commands.guhs.blub.snoes.aan" : "commands.guhs.blub.snoes.uit"),
        false);
    return 1;
  }

  private static int info(final CommandSourceStack source) throws CommandSyntaxException {
    final var p = source.getPlayerOrException();
    // The search starts from the eye and the view vector with partial tick 1, so it follows where
    // the player is actually looking.
    final var oog = p.getEyePosition();
    final var kijk = p.getViewVector(1);
    // De blub die het dichtst bij de kijklijn staat; blubs achter de speler komen achteraan.
    final var b =
        p.level()
            .getEntitiesOfClass(BlubGuhEntity.class, p.getBoundingBox().inflate(24))
            .stream()
            .min(
                Comparator.comparingDouble(
                    e -> {
                      // Measures from the eye to the blub's vertical middle rather than its feet.
                      final var naar = e.position().add(0, e.getBbHeight() / 2, 0).subtract(oog);
                      // Because the view vector has unit length, langs is the distance of the blub
                      // along the line of sight.
                      final double langs = naar.dot(kijk);
                      // For a blub in front, the squared distance minus langs squared is its
                      // squared distance from the line of sight. A small 0.01 * langs term favours
                      // nearer blubs on a near tie. Example: a blub 10 ahead and 1 off scores 101
                      // - 100 + 0.1 = 1.1, while one 3 ahead and 2 off scores 13 - 9 + 0.03 =
                      // 4.03, so the first is chosen. A blub beside or behind the eye (langs <= 0)
                      // gets 1e9 plus its squared distance, so it wins only when no blub is in
                      // front.
                      return langs <= 0 ? 1e9 + naar.lengthSqr() : naar.lengthSqr() - langs * langs + langs * 0.01;
                    }))
            .orElse(null);
    // Reached when no blub lies within 24 blocks of the player's box. The command then fails with
    // result 0.
    if (b == null) {
      source.sendFailure(Component.translatable("commands.guhs.blub.geen"));
      return 0;
    }
    // Each argument fills a slot of the translation in this order: name, meter bar, meter, soort
    // id, tint, size, baby or grown ("groot"), tame or wild, and strik id.
    source.sendSuccess(
        () ->
            Component.translatable(
                "commands.guhs.blub.info",
                b.getDisplayName(),
                BlubTrekking.metertje(b.meter()),
                b.meter(),
                b.blubSoort().id(),
                b.tint(),
                b.grootteProcent() + "%",
                b.isBaby() ? "baby" : "groot",
                b.isTame() ? "tam" : "wild",
                b.draagt(BlubKleding.Plek.STRIK) == null
                    ? "-"
                    : b.draagt(BlubKleding.Plek.STRIK).id()),
        false);
    // The command result is the chosen blub's meter value, so a blub with meter 0 returns the same
    // 0 as the case where no blub is found.
    return b.meter();
  }
}
