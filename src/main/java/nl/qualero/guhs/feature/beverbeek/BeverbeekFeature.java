/*
 * Registers three world-generation Feature types under the "guhs" namespace through a deferred
 * register and defines the resource key of the Beverbeek biome. The register method must receive
 * the mod event bus. It attaches the deferred register to that bus, sets the ranger's NPC role,
 * adds two high-priority listeners on the NeoForge game bus, lets WildeBevers and BeverGuhs
 * register themselves, and adds the biome to BiomeLijst and BiomeIconen.
 */
package nl.qualero.guhs.feature.beverbeek;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bio.BiomeLijst;
import nl.qualero.guhs.feature.bio.kompas.BiomeIconen;
import nl.qualero.guhs.feature.verhaal.NpcRollen;

/**
 * De Beverbeek: biome, beek, poel en sporen in de Guhmension.
 */
public final class BeverbeekFeature {
    /**
     * The entries below become real registry entries only after FEATURES.register(modBus) in
     * register has run.
     */
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "guhs");

    public static final DeferredHolder<Feature<?>, BeekFeature> BEEK =
            FEATURES.register("beverbeek_beek", BeekFeature::new);

    public static final DeferredHolder<Feature<?>, BeverpoelFeature> POEL =
            FEATURES.register("beverbeek_poel", BeverpoelFeature::new);

    public static final DeferredHolder<Feature<?>, SporenFeature> SPOREN =
            FEATURES.register("beverbeek_sporen", SporenFeature::new);

    /** Het eigen biome. */
    public static final ResourceKey<Biome> BIOME = ResourceKey.create(Registries.BIOME, Guhs.id("beverbeek"));

    public static void register(IEventBus modBus) {
        // A DeferredRegister must be attached to the mod bus before the registry events fire, so
        // register has to be called while the mod is being constructed.
        FEATURES.register(modBus);
        // de rol van de Beverbeek-ranger
        NpcRollen.zet(GuhNpcEntity.Kind.BEVERBEEK_RANGER, BeverbeekRanger.ROL);
        // bevers aaien, met hoge prioriteit
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Aaibever::opInteractie);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Aaibever::opInteractieSpecifiek);
        WildeBevers.registreer();
        BeverGuhs.registreer();
        BiomeLijst.biome("guhmension", "beverbeek");
        BiomeIconen.zet("beverbeek", "minecraft:stripped_oak_log");
    }

    private BeverbeekFeature() {
    }
}
