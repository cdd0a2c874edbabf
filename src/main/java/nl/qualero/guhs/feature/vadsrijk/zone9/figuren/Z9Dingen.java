/*
 * Registers one Z9Ding block per kind under vr_z9_ding_ plus the kind, records each kind's size
 * data in SOORTEN, and builds a single block entity type valid for all those blocks. The kinds are
 * added from the static block, and register must attach both deferred registers to the mod event
 * bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.figuren;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * De ding-blokken: per soort een blok, en één gedeelde blokentiteit voor alle dingen.
 */
public final class Z9Dingen {
  private Z9Dingen() {}

  /** De maat van een soort: reikwijdte, onder- en bovengrens, kijkradius en of hij beweegt. */
  public record Maat(float reikt, float onder, float boven, int zicht, boolean beweegt) {}

  /** De soorten: reikwijdte, y onder, y boven, kijkradius in blokken, beweegt. */
  public static final Map<String, Maat> SOORTEN = new LinkedHashMap<>();

  static void soort(String id, float reikt, float onder, float boven, int zicht, boolean beweegt) {
    // The same id keys the size data, the block map and the registry name, and both maps keep
    // insertion order.
    SOORTEN.put(id, new Maat(reikt, onder, boven, zicht, beweegt));
    BLOKKEN.put(id, BLOCKS.registerBlock("vr_z9_ding_" + id, p -> new Z9Ding(p, id),
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.NONE).noCollision().noOcclusion().instabreak()
            .sound(SoundType.WOOL).noLootTable()));
  }

  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

  public static final Map<String, DeferredBlock<Z9Ding>> BLOKKEN = new LinkedHashMap<>();

  static {
    // Static fields initialize top to bottom, so this call sees BLOCKS and BLOKKEN already set,
    // which soort needs.
    Z9DingenMaten.vul();
  }

  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Z9DingBlockEntity>> TYPE =
      BLOCK_ENTITIES.register("vr_z9_ding",
          () -> new BlockEntityType<>(Z9DingBlockEntity::new, BLOKKEN.values().stream().map(b -> (Block) b.get()).toArray(Block[]::new)));

  static void register(IEventBus modBus) {
    BLOCKS.register(modBus);
    BLOCK_ENTITIES.register(modBus);
  }
}
