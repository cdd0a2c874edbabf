/*
 * Registers the guh village type and a tailor profession, and answers two membership questions
 * about villagers. The tailor both holds and can claim the shepherd's point of interest, it uses
 * the shepherd's work sound, and it has no requested items or secondary workstations. Both checks
 * compare registry keys, not object identity. A villager or profession therefore matches by its
 * registered name, even if it was built as a separate object.
 */
package nl.qualero.guhs.registry;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/** Het guh-dorpstype en het beroep van de kleermaker. */
public final class ModVillagers {
    // Guhs registers this on the mod bus: ModVillagers.VILLAGER_TYPES.register(modBus)
    public static final DeferredRegister<VillagerType> VILLAGER_TYPES =
            DeferredRegister.create(Registries.VILLAGER_TYPE, Guhs.MODID);
    // Guhs registers this on the mod bus: ModVillagers.PROFESSIONS.register(modBus)
    public static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(Registries.VILLAGER_PROFESSION, Guhs.MODID);

    /** Het dorpstype van de guh-villagers. */
    public static final DeferredHolder<VillagerType, VillagerType> GUH = VILLAGER_TYPES.register("guh", VillagerType::new);

    /** De kleermaker, die guh-kleren verkoopt; hij werkt aan een weefgetouw. */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> GUH_KLEERMAKER =
            PROFESSIONS.register("kleermaker", () -> new VillagerProfession(
                    Component.translatable("entity.minecraft.villager.guhs.kleermaker"),
                    holder -> holder.is(PoiTypes.SHEPHERD),
                    holder -> holder.is(PoiTypes.SHEPHERD),
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    SoundEvents.VILLAGER_WORK_SHEPHERD,
                    new Int2ObjectOpenHashMap<>()));

    /** Is dit een villager van het guh-dorpstype? */
    public static boolean isGuhVillager(Villager villager) {
        // The villager's type holder is compared by key with GUH.getKey(). The check does not need
        // to resolve the holder.
        return villager.getVillagerData().type().is(GUH.getKey());
    }

    /** Is dit een beroep uit de guhs-namespace? */
    public static boolean isGuhProfession(Holder<VillagerProfession> beroep) {
        // A direct holder without a registry key gives an empty Optional and counts as false.
        // Otherwise the key's namespace must equal the mod id, so any profession from this mod
        // counts, not just the tailor.
        return beroep.unwrapKey().map(k -> k.identifier().getNamespace().equals(Guhs.MODID)).orElse(false);
    }

    private ModVillagers() {}
}
