/*
 * Registers the Grauwe Droom's three monster types (the boss, the note stone and the tendril)
 * through deferred registers, and builds the chapter's pet and finale hook in the static
 * initialiser. register connects the registers to the mod bus and supplies the attributes. It also
 * hooks the dream into the finale, puts its area at the front of the area list and posts a
 * per-tick call and commands. The area is pushed to the front once at registration and again at
 * the lowest ServerAboutToStart priority, so it runs after the other listeners.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.droom;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Finale;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van de Grauwe Droom: entiteiten, huisdier, finale-haak en gebied.
 */
public final class Z5DroomRegistry {

  public static final DeferredRegister<EntityType<?>> ENTITIES =
      DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

  public static final DeferredRegister.Items ITEMS =
      DeferredRegister.createItems("guhs");

  /**
   * Builds a monster type b wide and h high, with the eyes at 60 % of the height (2.6 gives 1.56)
   * and a client tracking range of 10; the resource key comes from Guhs.id of the same id.
   */
  private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> mob(
      String id, EntityType.EntityFactory<T> f, float b, float h) {
    return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
        .sized(b, h).eyeHeight(h * 0.6f).clientTrackingRange(10)
        .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
  }

  /** De baas. */
  public static final DeferredHolder<EntityType<?>, EntityType<GrauweDroom>> GRAUWE_DROOM =
      mob("vr_z5_baas_grauwe_droom", GrauweDroom::new, 4.2f, 2.6f);

  /** De wiegnoot: een notensteen van het wiegelied. */
  public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> WIEGNOOT =
      mob("vr_z5_baas_wiegnoot", Z3Doel::new, 1.0f, 1.6f);
  /** De grauwe rank. */
  public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> GRAUWE_RANK =
      mob("vr_z5_baas_grauwe_rank", Z3Doel::new, 0.9f, 2.6f);

  /** Het huisdier van dit hoofdstuk: het droomwalvisje. */
  public static final Huisdier PET_DROOMWALVISJE;

  /** De startpoort van dit hoofdstuk bij de finale. */
  public static final Z5Finale.Start HAAK;

  static {
    DroomLoot.TROFEE.getId(); // DroomLoot vroeg laden
    // The pet is tied to the boss's entity id and reuses the boss's model path, with a pink
    // texture and a glow texture.
    PET_DROOMWALVISJE = Huisdieren.registreer(new Huisdier(
        "droomwalvisje", "guhs:vr_z5_baas_grauwe_droom", "vadsrijk/zone5/droom/grauwe_droom",
        "textures/vadsrijk/zone5/droom/grauwe_droom_roze.png", "vadsrijk/zone5/wezens/huisdier",
        0.16f, "textures/vadsrijk/zone5/droom/grauwe_droom_gloed.png"));
    // Hooks the finale's dream phase to Z5Droom.start with false; the tests show start reports
    // whether the dream began.
    HAAK = p -> Z5Droom.start(p, false);
  }

  private Z5DroomRegistry() {}

  public static void register(IEventBus modBus) {
    ENTITIES.register(modBus);
    ITEMS.register(modBus);

    // Entity types need an attribute set before they can spawn; all three start from VadsrijkMob's
    // base attributes with full knockback resistance.
    modBus.addListener((EntityAttributeCreationEvent e) -> {
      // Only the boss gets follow range, walking speed and flying speed on top of the base set.
      e.put(GRAUWE_DROOM.get(), VadsrijkMob.basisAttributen()
          .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
          .add(Attributes.FOLLOW_RANGE, 64)
          .add(Attributes.MOVEMENT_SPEED, 0.25)
          .add(Attributes.FLYING_SPEED, 0.30)
          .build());
      for (var h : List.of(WIEGNOOT, GRAUWE_RANK)) {
        e.put(h.get(), VadsrijkMob.basisAttributen()
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .build());
      }
    });

    DroomLoot.typen();
    aanmelden();
    gebied();
    // op LOWEST: na de andere ServerAboutToStart-luisteraars opnieuw vooraan zetten
    NeoForge.EVENT_BUS.addListener(
        EventPriority.LOWEST, (ServerAboutToStartEvent e) -> gebied());

    // Calls Z5Droom.tick with the server on every tick that TikWacht reports, under the given
    // label.
    TikWacht.post("Z5DroomRegistry:80",
        e -> Z5Droom.tick(e.getServer()));

    NeoForge.EVENT_BUS.addListener(Z5DroomCommando::register);
  }

  /** Aanmelden bij de finale. */
  public static void aanmelden() {
    // Can be called more than once; the tests call it again before checking HAAK.
    Z5Finale.registreer(Z5Finale.Fase.DROOM, HAAK);
  }

  /** Het droomgebied vooraan in de gebiedenlijst zetten. */
  public static void gebied() {
    // Public so the ServerAboutToStart listener can push the area to the front again.
    Gebieden.voegVooraan(Z5Droom.GEBIED);
  }
}
