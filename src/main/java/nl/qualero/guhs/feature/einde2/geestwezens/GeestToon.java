/*
 * Builds a lineup of display slots: one per texture variant of each spirit creature except the
 * giant, then one per mix number of each spirit guh kind. Each slot carries a label, a factory
 * that creates the entity in a given level on demand, and a footprint width and depth. The offset
 * is always 0 and the alone flag always false.
 */
package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De opstelling van alle geest-wezens (elke soort apart, behalve de geestreus)
 * plus de geest-guhs, als één rij.
 */
public final class GeestToon {

    /** Één plek in de rij: wat er staat en hoe groot die plek is. */
    public record Rij(String naam, Function<ServerLevel, Entity> maak, int breed, int diep, int achter, boolean alleen) {
    }

    /** De hele rij, elke geest en soort op zijn plek. */
    public static List<Rij> rij() {
        List<Rij> uit = new ArrayList<>();
        for (GeestWezens w : GeestWezens.values()) {
            if (w == GeestWezens.GEESTREUS) {
                continue;
            }
            // At least one slot per creature: with 0 variants the label has no number, and KOH
            // with 6 gives "koh 0" to "koh 5".
            for (int s = 0; s < Math.max(1, w.soorten); s++) {
                // The lambda needs an effectively final copy of the loop index.
                int soort = s;
                int breed = switch (w) {
                    case KOH, HEI_BAI_GUH, GEEST_KOI, OUDE_REIGERGUH -> 6;
                    case FANG -> 5;
                    case KIJKMASKER -> 2;
                    default -> 3;
                };
                int diep = switch (w) {
                    case KOH -> 14;
                    case HEI_BAI_GUH -> 6;
                    case GEEST_KOI, OUDE_REIGERGUH -> 8;
                    case FANG -> 12;
                    default -> 5;
                };
                uit.add(new Rij(w.id() + (w.soorten > 0 ? " " + s : ""),
                        l -> {
                            EntityType<? extends GeestWezen> t = E2GeestWezensFeature.type(w);
                            // Creation can return null; the factory then returns null.
                            GeestWezen g = t.create(l, EntitySpawnReason.COMMAND);
                            if (g != null) {
                                // Each spawned creature is held still, but only WAN_GUH also loses
                                // its AI.
                                g.zetSoort(soort);
                                g.zetStil(true);
                                g.setNoAi(w == GeestWezens.WAN_GUH);
                            }
                            return g;
                        },
                        breed, diep, 0, false));
            }
        }
        for (GuhNpcEntity.Kind kind : GeestKinds.kinds()) {
            int sets = GeestKinds.mix(kind);
            // Same rule as for creatures: a mix count of 0 still gives one unnumbered slot.
            for (int nummer = 0; nummer < Math.max(1, sets); nummer++) {
                uit.add(new Rij(kind.id() + (sets > 0 ? " " + nummer : ""),
                        l -> {
                            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(l, EntitySpawnReason.COMMAND);
                            if (npc != null) {
                                npc.setKind(kind);
                            }
                            return npc;
                        },
                        3, 5, 0, false));
            }
        }
        return uit;
    }

    /** Hoeveel plekken de rij telt. */
    public static int aantal() {
        // Rebuilds the whole list just to count it.
        return rij().size();
    }

    private GeestToon() {
    }
}
