/*
 * Registers the winter games' blocks, items and highscore block entity type in three deferred
 * registers under the "guhs" namespace, and wires the games into the NeoForge event bus, the
 * post-server tick, the square's stamping hooks, the NPC click hook and the dev command tree. The
 * static fields hold deferred handles that only resolve after register has attached the registers
 * to the mod bus, which is why every get() sits inside a supplier, lambda or later callback.
 * Logout, dimension change and server stop hand off to the games' own forget and stop methods. The
 * "spellen" dev subcommand lets an operator place or remove the games, inspect the anchors, feed
 * fake race and skating results into the real processing, start the oliebollen game, open the
 * shop, hand out letters and clear saved data.
 */
package nl.qualero.guhs.feature.guhwinter.spellen;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.elftocht.WarmDrankjeItem;
import nl.qualero.guhs.feature.guhwinter.GuhwinterCommando;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcs;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterPlein;
import nl.qualero.guhs.feature.guhwinter.spellen.race.RaceSim;
import nl.qualero.guhs.world.TikWacht;

/**
 * De winterspellen: blokken, items, eventhooks en dev-commando's.
 */
public final class SpellenFeature {

  /**
   * Only static members are used, so no instance is ever made.
   */
  private SpellenFeature() {}

  /**
   * These registers stay empty for the game until register(modBus) attaches them; the holders
   * below are filled during the registry events that follow.
   */
  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

  /**
   * Only the key is created here; which items and blocks belong to the tags is decided by data
   * packs.
   */
  public static final TagKey<Item> SMELT = TagKey.create(Registries.ITEM, Guhs.id("guhwinter_smelt"));
  public static final TagKey<Block> SMELT_BLOK =
      TagKey.create(Registries.BLOCK, Guhs.id("guhwinter_smelt_blok"));

  /**
   * A hardness of -1 makes the block unbreakable in survival, and 3,600,000 resistance keeps
   * explosions off it. PushReaction.BLOCK stops pistons. noOcclusion keeps neighbouring faces
   * rendered, since these models do not fill the whole cube.
   */
  private static BlockBehaviour.Properties vast(MapColor kleur) {
    // Onbreekbaar en niet te verschuiven.
    return BlockBehaviour.Properties.of()
        .mapColor(kleur)
        .strength(-1.0F, 3_600_000.0F)
        .noOcclusion()
        .sound(SoundType.WOOD)
        .pushReaction(PushReaction.BLOCK);
  }

  /**
   * The cabinet gives light level 9 in every block state.
   */
  public static final DeferredBlock<SpelBlokken.Arcadekast> ARCADEKAST =
      BLOCKS.registerBlock(
          "guhwinter_arcadekast",
          SpelBlokken.Arcadekast::new,
          () -> vast(MapColor.COLOR_RED).lightLevel(s -> 9));

  /**
   * This is the only block tied to HIGHSCOREBORD_BE below, so only it can hold the board's block
   * entity.
   */
  public static final DeferredBlock<HighscorebordBlock> HIGHSCOREBORD =
      BLOCKS.registerBlock("guhwinter_highscorebord", HighscorebordBlock::new, () -> vast(MapColor.WOOD));

  /**
   * Both stalls use the same Kraam class; only the KraamSoort passed to the constructor tells a
   * shop stall from a baking stall.
   */
  public static final DeferredBlock<SpelBlokken.Kraam> WINKELKRAAM =
      BLOCKS.registerBlock(
          "guhwinter_winkelkraam", p -> new SpelBlokken.Kraam(p, SpelBlokken.KraamSoort.WINKEL), () -> vast(MapColor.COLOR_RED));
  public static final DeferredBlock<SpelBlokken.Kraam> BAKKRAAM =
      BLOCKS.registerBlock(
          "guhwinter_bakkraam", p -> new SpelBlokken.Kraam(p, SpelBlokken.KraamSoort.BAKKRAAM), () -> vast(MapColor.COLOR_ORANGE));
  /**
   * Every block from here up to the lights uses vast, so they share its unbreakable and unpushable
   * rules.
   */
  public static final DeferredBlock<SpelBlokken.Schaatsbord> SCHAATSBORD =
      BLOCKS.registerBlock("guhwinter_schaatsbord", SpelBlokken.Schaatsbord::new, () -> vast(MapColor.COLOR_LIGHT_BLUE));
  /**
   * Built on vast but with the sound swapped to wool after the fact; the later sound call
   * overrides the wood sound set inside vast.
   */
  public static final DeferredBlock<SpelBlokken.Zakje> ZAKJE =
      BLOCKS.registerBlock(
          "guhwinter_pepernootzakje", SpelBlokken.Zakje::new, () -> vast(MapColor.COLOR_BROWN).sound(SoundType.WOOL));
  /**
   * Unlike the vast blocks, the lights break almost at once (0.2), have no collision box, give
   * light 10 and are destroyed when a piston pushes them.
   */
  public static final DeferredBlock<SpelBlokken.Lampjes> KERSTLAMPJES =
      BLOCKS.registerBlock(
          "guhwinter_kerstlampjes",
          SpelBlokken.Lampjes::new,
          () -> BlockBehaviour.Properties.of()
              .mapColor(MapColor.COLOR_YELLOW)
              .strength(0.2F)
              .noCollision()
              .noOcclusion()
              .sound(SoundType.WOOL)
              .lightLevel(s -> 10)
              .pushReaction(PushReaction.DESTROY));

  // De arcadekast is twee blokken hoog.
  public static final DeferredItem<DoubleHighBlockItem> ARCADEKAST_ITEM =
      ITEMS.registerItem(
          "guhwinter_arcadekast",
          p -> new DoubleHighBlockItem(ARCADEKAST.get(), p),
          () -> new Item.Properties().useBlockDescriptionPrefix());
  /**
   * registerSimpleBlockItem takes the item id from the block's name and gives plain item
   * properties, unlike the double-high cabinet item above.
   */
  public static final DeferredItem<BlockItem> HIGHSCOREBORD_ITEM = ITEMS.registerSimpleBlockItem(HIGHSCOREBORD);
  public static final DeferredItem<BlockItem> WINKELKRAAM_ITEM = ITEMS.registerSimpleBlockItem(WINKELKRAAM);
  public static final DeferredItem<BlockItem> BAKKRAAM_ITEM = ITEMS.registerSimpleBlockItem(BAKKRAAM);
  public static final DeferredItem<BlockItem> SCHAATSBORD_ITEM = ITEMS.registerSimpleBlockItem(SCHAATSBORD);
  public static final DeferredItem<BlockItem> ZAKJE_ITEM = ITEMS.registerSimpleBlockItem(ZAKJE);
  public static final DeferredItem<BlockItem> KERSTLAMPJES_ITEM = ITEMS.registerSimpleBlockItem(KERSTLAMPJES);

  /**
   * HIGHSCOREBORD.get() sits inside the supplier because the block only exists once the block
   * registry has been filled.
   */
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HighscorebordBlock.Entity>>
      HIGHSCOREBORD_BE =
          BLOCK_ENTITIES.register(
              "guhwinter_highscorebord",
              () -> new BlockEntityType<>(
                  HighscorebordBlock.Entity::new, new Block[] {HIGHSCOREBORD.get()}));

  // --- Items ----------------------------------------------------------

  public static final DeferredItem<WarmDrankjeItem> CHOCOMEL =
      ITEMS.registerItem(
          "guhwinter_chocomel",
          WarmDrankjeItem::new,
          () -> new Item.Properties()
              .stacksTo(16)
              .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.5F).alwaysEdible().build(),
                  Consumables.defaultDrink()
                      .consumeSeconds(0.8F)
                      .sound(SoundEvents.HONEY_DRINK)
                      .onConsume(new ApplyStatusEffectsConsumeEffect(
                          List.of(
                              new MobEffectInstance(MobEffects.SPEED, 160, 0),
                              new MobEffectInstance(MobEffects.REGENERATION, 100, 0)),
                          1.0F))
                      .build()));
  /**
   * Unlike the chocomel above, no alwaysEdible is set, so a letter can only be eaten when the
   * player is hungry.
   */
  public static final DeferredItem<ChocoladeletterItem> CHOCOLADELETTER =
      ITEMS.registerItem(
          "guhwinter_chocoladeletter",
          ChocoladeletterItem::new,
          () -> new Item.Properties()
              .stacksTo(16)
              .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.6F).build()));
  /**
   * A single-stack item worn on the feet; setDamageOnHurt(false) keeps the stack from losing
   * durability when the wearer takes damage.
   */
  public static final DeferredItem<WinterSchaatsenItem> SCHAATSEN =
      ITEMS.registerItem(
          "guhwinter_schaatsen",
          WinterSchaatsenItem::new,
          () -> new Item.Properties()
              .stacksTo(1)
              .component(
                  DataComponents.EQUIPPABLE,
                  Equippable.builder(EquipmentSlot.FEET)
                      .setEquipSound(SoundEvents.ARMOR_EQUIP_LEATHER)
                      .setDamageOnHurt(false)
                      .build()));

  /**
   * Shared properties for both hats: one per stack, worn on the head, no durability loss when
   * hurt; only the rarity differs per hat.
   */
  private static net.minecraft.world.item.Item.Properties hoofd(Rarity r) {
    return new Item.Properties()
        .stacksTo(1)
        .rarity(r)
        .component(
            DataComponents.EQUIPPABLE,
            Equippable.builder(EquipmentSlot.HEAD)
                .setEquipSound(SoundEvents.ARMOR_EQUIP_LEATHER)
                .setDamageOnHurt(false)
                .build());
  }

  /**
   * UNCOMMON rarity colours the name yellow, RARE (for the mitre) colours it aqua.
   */
  public static final DeferredItem<net.minecraft.world.item.Item> KERSTMUTS =
      ITEMS.registerSimpleItem("guhwinter_kerstmuts", () -> hoofd(Rarity.UNCOMMON));
  public static final DeferredItem<net.minecraft.world.item.Item> MIJTER =
      ITEMS.registerSimpleItem("guhwinter_mijter", () -> hoofd(Rarity.RARE));

  // --- aanhaken ---------------------------------------------------------

  public static void register(IEventBus modBus) {
    // All three registers must be attached to the mod bus during mod construction, before the
    // registry events fire; otherwise every get() on the handles fails.
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    BLOCK_ENTITIES.register(modBus);

    Pepernotenrace.register();
    Schaatsrondje.register();
    Oliebollen.register();

    // addListener takes the event type from the parameter of each referenced method.
    NeoForge.EVENT_BUS.addListener(WinterSchaatsenItem::tick);
    NeoForge.EVENT_BUS.addListener(WinterSchaatsenItem::dichtKist);
    // Only server-side players reach the cleanup; a logout ends the skating round with null as the
    // second argument, where the dimension change passes a translation key.
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
      if (e.getEntity() instanceof ServerPlayer p) {
        Pepernotenrace.vergeet(p.getUUID());
        Schaatsrondje.stop(p, null);
        Oliebollen.vergeet(p);
        GuhwinterWinkel.vergeet(p.getUUID());
      }
    });
    // Van dimensie wisselen breekt het schaatsrondje af.
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
      if (e.getEntity() instanceof ServerPlayer p) {
        // The key is the "te_ver" message of the skating game, used as the reason for stopping.
        Schaatsrondje.stop(p, "gui.guhs.guhwinter_spellen.schaats.te_ver");
      }
    });
    // Sessies horen bij de wereld: stopt de server, dan vergeten de
    // spellen alles.
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
      // SpelBrug.vergeet is the same call the ankers command makes before it reads the anchors
      // again.
      Pepernotenrace.vergeetAlles();
      Schaatsrondje.vergeetAlles();
      Oliebollen.vergeetAlles();
      nl.qualero.guhs.feature.guhwinter.spellen.SpelBrug.vergeet();
    });
    // Runs once after every server tick under the name "GuhwinterSpellen"; the skating round is
    // ticked before the hidden nut bags.
    TikWacht.post("GuhwinterSpellen", (ServerTickEvent.Post e) -> {
      Schaatsrondje.tick(e.getServer());
      VerstopteNoten.tick(e.getServer());
    });

    // The source argument is ignored; every call builds a fresh command tree from commandos.
    GuhwinterCommando.voegToe(bron -> commandos());
    // Voor elke stempel gaan de spellen weg; na de winterstempel worden ze
    // weer geplaatst.
    GuhwinterPlein.voorStempel((level, welke) -> "spellen: " + SpellenPlaatsing.weg(level));
    // Returning null for every stamp except WINTER means the games are only placed again after the
    // winter stamp.
    GuhwinterPlein.naStempel((level, welke) ->
        welke.equals(GuhwinterPlein.WINTER) ? "spellen: " + SpellenPlaatsing.plaats(level) : null);
    // De winkelguh-NPC opent de winkel.
    GuhwinterNpcs.klikHook((speler, naam, npc) -> {
      // For any other NPC name the hook returns false and does nothing; only "winkelguh" opens the
      // shop and returns true.
      if (!"winkelguh".equals(naam)) return false;
      GuhwinterWinkel.open(speler);
      return true;
    });
  }

  public static void payloads(PayloadRegistrar registrar) {
    SpellenPayloads.register(registrar);
  }

  /**
   * The order of these accept calls is the order in which the items show in the creative tab.
   */
  public static void creative(Consumer<ItemStack> output) {
    output.accept(new ItemStack(ARCADEKAST_ITEM.get()));
    output.accept(new ItemStack(HIGHSCOREBORD_ITEM.get()));
    output.accept(new ItemStack(WINKELKRAAM_ITEM.get()));
    output.accept(new ItemStack(BAKKRAAM_ITEM.get()));
    output.accept(new ItemStack(SCHAATSBORD_ITEM.get()));
    output.accept(new ItemStack(ZAKJE_ITEM.get()));
    output.accept(new ItemStack(KERSTLAMPJES_ITEM.get()));
    output.accept(new ItemStack(CHOCOMEL.get()));
    // The letter is made through ChocoladeletterItem.maak with the name "Guh" instead of a bare
    // stack, so the tab shows a named letter.
    output.accept(ChocoladeletterItem.maak("Guh"));
    output.accept(new ItemStack(SCHAATSEN.get()));
    output.accept(new ItemStack(KERSTMUTS.get()));
    output.accept(new ItemStack(MIJTER.get()));
  }

  // --- commando's -------------------------------------------------------

  private static int zeg(CommandSourceStack bron, String tekst) {
    // false means the message is not broadcast to other operators; returning 1 reports one success
    // to Brigadier.
    bron.sendSuccess(() -> Component.literal("[winter spellen] " + tekst).withStyle(ChatFormatting.AQUA), false);
    return 1;
  }

  private static LiteralArgumentBuilder<CommandSourceStack> commandos() {
    // Everything added to k ends up under the "spellen" dev node, and k is returned as the whole
    // subtree.
    var k = GuhwinterCommando.dev("spellen");
    // Placing and removing both act on the level that SpelBrug.plein picks for this server, and
    // echo the placement report.
    k.then(Commands.literal("plaats").executes(c -> zeg(c.getSource(),
        SpellenPlaatsing.plaats(nl.qualero.guhs.feature.guhwinter.spellen.SpelBrug.plein(
            c.getSource().getServer())))));
    k.then(Commands.literal("weg").executes(c -> zeg(c.getSource(),
        SpellenPlaatsing.weg(nl.qualero.guhs.feature.guhwinter.spellen.SpelBrug.plein(
            c.getSource().getServer())))));
    // Builds one status line, e.g. "ankers.json gelezen; fase X; route 12 poortjes; zakjes 5;
    // pepernoot-item ja", after first calling SpelBrug.vergeet.
    k.then(Commands.literal("ankers").executes(c -> {
      nl.qualero.guhs.feature.guhwinter.spellen.SpelBrug.vergeet();
      MinecraftServer server = c.getSource().getServer();
      StringBuilder sb = new StringBuilder(
          nl.qualero.guhs.feature.guhwinter.spellen.SpelBrug.heeftAnkers(server)
              ? "ankers.json gelezen"
              : "geen ankers.json: terugvalplekken");
      sb.append("; fase ")
          .append(nl.qualero.guhs.feature.guhwinter.spellen.SpelBrug.fase(server));
      sb.append("; route ")
          .append(Schaatsrondje.route(server).size())
          .append(" poortjes");
      sb.append("; zakjes ")
          .append(nl.qualero.guhs.feature.guhwinter.spellen.VerstopteNoten.plekken(server).size());
      sb.append("; pepernoot-item ")
          .append(nl.qualero.guhs.feature.guhwinter.spellen.SpelBrug.pepernoot() != null
              ? "ja"
              : "NEE (kern ontbreekt)");
      return zeg(c.getSource(), sb.toString());
    }));
    // Race openen, of een score verwerken alsof er een run van 1800
    // stappen gespeeld is.
    k.then(Commands.literal("race")
        .then(Commands.literal("open").executes(c -> {
          // getPlayerOrException makes every player subcommand fail with a command error when run
          // from the console.
          var p = c.getSource().getPlayerOrException();
          Pepernotenrace.open(p, p.blockPosition());
          return 1;
        }))
        .then(Commands.literal("score")
            .then(Commands.argument("score", IntegerArgumentType.integer(0, 1_000_000))
                .then(Commands.argument("noten", IntegerArgumentType.integer(0, 10000))
                    .executes(c -> {
                      var p = c.getSource().getPlayerOrException();
                      int noten = IntegerArgumentType.getInteger(c, "noten");
                      var u = new RaceSim.Uitkomst(
                          IntegerArgumentType.getInteger(c, "score"), 1800, noten, 0);
                      // The fake result goes through the same verwerk as a real run; the reply
                      // reads e.g. "race: gekregen 3, plaats 2, RECORD" when it sets a record.
                      var v = Pepernotenrace.verwerk(p, u);
                      return zeg(c.getSource(), "race: gekregen " + v.gekregen()
                          + ", plaats " + v.plaats() + (v.record() ? ", RECORD" : ""));
                    })))));
    k.then(Commands.literal("schaats")
        .then(Commands.literal("start").executes(c -> {
          var p = c.getSource().getPlayerOrException();
          // The round starts from the player's current block position.
          Schaatsrondje.start(p, p.blockPosition());
          return 1;
        }))
        .then(Commands.literal("tijd")
            .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 100000))
                .executes(c -> {
                  var p = c.getSource().getPlayerOrException();
                  int n = Schaatsrondje.verwerk(p, IntegerArgumentType.getInteger(c, "ticks"));
                  return zeg(c.getSource(), "schaats: " + n + " pepernoten");
                }))));
    // Without the argument the game starts with airfryer false; with it, the given boolean is
    // passed through.
    k.then(Commands.literal("olie").executes(c -> olie(c.getSource(), false))
        .then(Commands.argument("airfryer", BoolArgumentType.bool())
            .executes(c -> olie(c.getSource(), BoolArgumentType.getBool(c, "airfryer")))));
    k.then(Commands.literal("kraam").executes(c -> {
      Oliebollen.bijKraam(c.getSource().getPlayerOrException());
      return 1;
    }));
    k.then(Commands.literal("winkel").executes(c -> {
      GuhwinterWinkel.open(c.getSource().getPlayerOrException());
      return 1;
    }));
    // Een chocoladeletter met de gegeven naam.
    k.then(Commands.literal("letter")
        .then(Commands.argument("naam", StringArgumentType.word()).executes(c -> {
          // StringArgumentType.word allows one word without spaces, so the letter's name cannot
          // hold a space.
          c.getSource().getPlayerOrException().getInventory()
              .add(ChocoladeletterItem.maak(StringArgumentType.getString(c, "naam")));
          return 1;
        })));
    k.then(Commands.literal("vergeet").executes(c -> {
      var p = c.getSource().getPlayerOrException();
      // Clears only the calling player's data in SpellenData, keyed by their UUID.
      SpellenData.get(c.getSource().getServer()).vergeet(p.getUUID());
      return zeg(c.getSource(), "alles van " + p.getGameProfile().name()
          + " vergeten (eerste keren, gevonden zakjes, eigen records)");
    }));
    k.then(Commands.literal("wis")
        .then(Commands.argument("bord", StringArgumentType.word()).executes(c -> {
          String bord = StringArgumentType.getString(c, "bord");
          // The data is wiped first and the boards are refreshed afterwards, so every highscore
          // board shows the emptied list.
          SpellenData.get(c.getSource().getServer()).wis(bord);
          HighscorebordBlock.verversAlles(c.getSource().getServer());
          return zeg(c.getSource(), "bord " + bord + " gewist");
        })));
    return k;
  }

  /**
   * The throws clause is needed because getPlayerOrException throws CommandSyntaxException for a
   * non-player source.
   */
  private static int olie(CommandSourceStack bron, boolean airfryer) throws CommandSyntaxException {
    var p = bron.getPlayerOrException();
    // The consumer passed to start receives the score and sends it to the player as an aqua system
    // message.
    Oliebollen.start(p, airfryer,
        score -> p.sendSystemMessage(Component.literal("[winter spellen] oliebollen-score: " + score)
            .withStyle(ChatFormatting.AQUA)));
    return 1;
  }
}
