/*
 * Registers everything for Einde2 on the mod bus and the game bus: the leegte_bouw structure type
 * with its two piece types, the placeholder entity types, listeners for level load, login and
 * travel to the Guheinde, protected borders around the leegte structures, and each E2 feature in
 * turn. payloads and creative pass the payload registrar and the creative-tab output on to the
 * same features in the same order. plaatshouder fills a shared static list that register reads
 * twice: once right away for GuhDex pages, and again when the attribute event fires. Placeholder
 * types must therefore be created through plaatshouder before register runs if they are to get a
 * GuhDex page.
 */
package nl.qualero.guhs.feature.einde2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.audio.E2AudioFeature;
import nl.qualero.guhs.feature.einde2.ballon.E2BallonFeature;
import nl.qualero.guhs.feature.einde2.biomeguhs.E2BiomeguhsFeature;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;
import nl.qualero.guhs.feature.einde2.bouwaarde.E2BouwAardeFeature;
import nl.qualero.guhs.feature.einde2.bouwbikinibodem.E2BouwBikinibodemFeature;
import nl.qualero.guhs.feature.einde2.bouwlucht.E2BouwLuchtFeature;
import nl.qualero.guhs.feature.einde2.bouwschelpenstad.E2BouwSchelpenstadFeature;
import nl.qualero.guhs.feature.einde2.bouwvuur.E2BouwVuurFeature;
import nl.qualero.guhs.feature.einde2.bouwwater.E2BouwWaterFeature;
import nl.qualero.guhs.feature.einde2.bouwzij1.E2BouwZij1Feature;
import nl.qualero.guhs.feature.einde2.bouwzij2.E2BouwZij2Feature;
import nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature;
import nl.qualero.guhs.feature.einde2.castteam.E2CastTeamFeature;
import nl.qualero.guhs.feature.einde2.castvolk.E2CastVolkFeature;
import nl.qualero.guhs.feature.einde2.deco.E2DecoFeature;
import nl.qualero.guhs.feature.einde2.geestenwereld.E2GeestenwereldFeature;
import nl.qualero.guhs.feature.einde2.geestspel.E2GeestSpelFeature;
import nl.qualero.guhs.feature.einde2.geestwezens.E2GeestWezensFeature;
import nl.qualero.guhs.feature.einde2.h1lucht.E2H1LuchtFeature;
import nl.qualero.guhs.feature.einde2.h2water.E2H2WaterFeature;
import nl.qualero.guhs.feature.einde2.h3aarde.E2H3AardeFeature;
import nl.qualero.guhs.feature.einde2.h4vuur.E2H4VuurFeature;
import nl.qualero.guhs.feature.einde2.mikas.E2MikasFeature;
import nl.qualero.guhs.feature.einde2.reizen.E2ReizenFeature;
import nl.qualero.guhs.feature.einde2.spaudio.E2SpAudioFeature;
import nl.qualero.guhs.feature.einde2.spcast.E2SpCastFeature;
import nl.qualero.guhs.feature.einde2.spd1recept.E2SpD1ReceptFeature;
import nl.qualero.guhs.feature.einde2.spd1stad.E2SpD1StadFeature;
import nl.qualero.guhs.feature.einde2.spd1start.E2SpD1StartFeature;
import nl.qualero.guhs.feature.einde2.spd2finale.E2SpD2FinaleFeature;
import nl.qualero.guhs.feature.einde2.spd2heen.E2SpD2HeenFeature;
import nl.qualero.guhs.feature.einde2.spd2weg.E2SpD2WegFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.spzij.E2SpZijFeature;
import nl.qualero.guhs.feature.einde2.trap5.E2Trap5Feature;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.vesting.E2VestingFeature;
import nl.qualero.guhs.feature.einde2.vetbootje.E2VetbootjeFeature;
import nl.qualero.guhs.feature.einde2.zij.E2ZijFeature;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.quest.GuhDex;

public final class Einde2 {

    /**
     * Both registers use the "guhs" namespace and only take effect once register attaches them to
     * the mod bus.
     */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "guhs");
    public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "guhs");

    /**
     * The outer lambda is the registry supplier; the inner lambda is the StructureType itself,
     * whose single method returns LeegteBouwStructure.CODEC.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<LeegteBouwStructure>> LEEGTE_BOUW =
            STRUCTURE_TYPES.register("leegte_bouw",
                    () -> () -> LeegteBouwStructure.CODEC);

    /**
     * The cast selects the piece loader that receives the structure template manager along with
     * the saved tag, so Stuk's constructor can load its template; LEEGTE_RAND below uses the
     * contextless form, which gets only the tag.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LEEGTE_STUK =
            STRUCTURE_PIECES.register("leegte_bouw_stuk",
                    () -> (StructurePieceType.StructureTemplateType) LeegteBouwStructure.Stuk::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> LEEGTE_RAND =
            STRUCTURE_PIECES.register("leegte_bouw_rand",
                    () -> (StructurePieceType.ContextlessType) LeegteBouwStructure.Rand::new);

    /** Breedte van de beschermde rand om elke leegte‑bouw. */
    public static final int BESCHERM_RAND = 4;

    /**
     * Filled by plaatshouder and read by register. A holder added after register has run still
     * gets attributes if the attribute event has not fired yet, but it gets no GuhDex page.
     */
    private static final List<DeferredHolder<EntityType<?>, EntityType<Einde2Plaatshouder>>> PLAATSHOUDERS = new ArrayList<>();

    /** Registreert een plaatshouder‑entity‑type en onthoudt het, zodat het in {@link #register}
     *  attributen en zo nodig een GuhDex‑pagina krijgt. */
    public static DeferredHolder<EntityType<?>, EntityType<Einde2Plaatshouder>>
    plaatshouder(DeferredRegister<EntityType<?>> register, String id) {
        // Every placeholder shares the same 0.6-block box, an eye height of 0.45 and a tracking
        // range of 8, and its resource key is built from the same id as the registry entry.
        DeferredHolder<EntityType<?>, EntityType<Einde2Plaatshouder>> type = register.register(id, () ->
                EntityType.Builder.of(Einde2Plaatshouder::new, MobCategory.MISC)
                            .sized(0.6F, 0.6F).eyeHeight(0.45F).clientTrackingRange(8)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
        // The holder is remembered before it is returned, so callers need no second step to get
        // attributes.
        PLAATSHOUDERS.add(type);
        return type;
    }

    public static List<DeferredHolder<EntityType<?>, EntityType<Einde2Plaatshouder>>> plaatshouders() {
        // A read-only view over the live list, so later plaatshouder calls show up in it.
        return Collections.unmodifiableList(PLAATSHOUDERS);
    }

    public static void register(IEventBus modBus) {
        STRUCTURE_TYPES.register(modBus);
        STRUCTURE_PIECES.register(modBus);
        Einde2Bescherming.register();
        Einde2Ontdekt.register();

        NeoForge.EVENT_BUS.addListener(Einde2Commando::register);
        NeoForge.EVENT_BUS.addListener(LeegteBouwStructure::onLevelLoad);
        // Laagste prioriteit: na de andere listeners voor het laden van een level.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Plekken::onLevelLoad);
        // Bij inloggen: laat de GuhDex onthouden of deze speler Einde2 kent.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The ServerPlayer check gives onthoudKennerEinde2 the server-side player it takes;
            // any other entity passes without effect.
            if (e.getEntity() instanceof ServerPlayer sp) {
                GuhDex.onthoudKennerEinde2(sp);
            }
        });
        // Wie naar het Guheinde reist, gaat langs de portaalsloten: het eerste slot dat weigert houdt hem tegen.
        NeoForge.EVENT_BUS.addListener((EntityTravelToDimensionEvent e) -> {
            // Travel to any other dimension, or from a level that is not server-side, is left
            // alone.
            if (e.getDimension() != GuheindeFeature.GUHEINDE || !(e.getEntity().level() instanceof ServerLevel level)) return;
            Component reden = Einde2Haken.portaalGeweigerd(level, e.getEntity());
            // A null reason means every slot allowed the trip.
            if (reden == null) return;
            // Cancelling stops the dimension change; only players are told why, and other entities
            // simply stay where they are.
            e.setCanceled(true);
            if (e.getEntity() instanceof ServerPlayer p) p.sendSystemMessage(reden);
        });
        // Elk leegte‑bouwwerk krijgt een beschermde rand.
        for (String structuur : Einde2Ids.LEEGTE_STRUCTUREN) {
            // Each id in Einde2Ids.LEEGTE_STRUCTUREN gets a border 4 blocks wide; an id listed
            // twice is registered twice.
            Einde2Bescherming.registreer(structuur, BESCHERM_RAND);
        }
        // Features register in this fixed order, and payloads and creative repeat the same order.
        E2BiomesFeature.register(modBus);
        E2BiomeguhsFeature.register(modBus);
        E2MikasFeature.register(modBus);
        E2ZweversFeature.register(modBus);
        E2AppaFeature.register(modBus);
        E2VetbootjeFeature.register(modBus);
        E2VestingFeature.register(modBus);
        E2DecoFeature.register(modBus);
        E2BouwLuchtFeature.register(modBus);
        E2BouwWaterFeature.register(modBus);
        E2BouwAardeFeature.register(modBus);
        E2BouwVuurFeature.register(modBus);
        E2BouwZij1Feature.register(modBus);
        E2BouwZij2Feature.register(modBus);
        E2SponsguhFeature.register(modBus);
        E2CastSchurkFeature.register(modBus);
        E2BouwBikinibodemFeature.register(modBus);
        E2CastVolkFeature.register(modBus);
        E2BouwSchelpenstadFeature.register(modBus);
        E2CastTeamFeature.register(modBus);
        E2GeestWezensFeature.register(modBus);
        E2GeestenwereldFeature.register(modBus);
        E2H1LuchtFeature.register(modBus);
        E2H2WaterFeature.register(modBus);
        E2H3AardeFeature.register(modBus);
        E2H4VuurFeature.register(modBus);
        E2ZijFeature.register(modBus);
        E2GeestSpelFeature.register(modBus);
        E2ReizenFeature.register(modBus);
        E2AudioFeature.register(modBus);
        E2Trap5Feature.register(modBus);
        E2BallonFeature.register(modBus);
        E2SpCastFeature.register(modBus);
        E2SpD1StartFeature.register(modBus);
        E2SpD1StadFeature.register(modBus);
        E2SpD1ReceptFeature.register(modBus);
        E2SpD2HeenFeature.register(modBus);
        E2SpD2WegFeature.register(modBus);
        E2SpD2FinaleFeature.register(modBus);
        E2SpAudioFeature.register(modBus);
        E2SpZijFeature.register(modBus);
        // Bewoners, the two story classes and the cast tables are set up only after every feature
        // has registered.
        Bewoners.register();
        E2Verhaal.register();
        SpVerhaal.register();
        CastTabellen.registreer();
        // Einde2Toon listens on the game bus, unlike the features above, which get the mod bus.
        NeoForge.EVENT_BUS.addListener(Einde2Toon::register);
        // Attributen voor alle plaatshouders
        modBus.addListener((EntityAttributeCreationEvent event) ->
                PLAATSHOUDERS.forEach(type -> event.put(type.get(), Einde2Plaatshouder.createAttributes().build())));
        // Plaatshouders met een gelijknamige GuhVariant krijgen een GuhDex‑pagina
        for (DeferredHolder<EntityType<?>, EntityType<Einde2Plaatshouder>> type : PLAATSHOUDERS) {
            // Upper-casing with Locale.ROOT keeps the result independent of the server's language;
            // an id such as "abc_d" becomes "ABC_D" and is compared with the enum constant names.
            String pagina = type.getId().getPath().toUpperCase(Locale.ROOT);
            for (GuhVariant v : GuhVariant.values()) {
                // Enum constant names are unique, so each holder gets at most one page.
                if (v.name().equals(pagina)) {
                    GuhDex.creaturePage(v, type);
                }
            }
        }
    }

    /**
     * Passes the registrar to each feature in the same order as register, so each feature adds its
     * own network payloads.
     */
    public static void payloads(PayloadRegistrar registrar) {
        E2BiomesFeature.payloads(registrar);
        E2BiomeguhsFeature.payloads(registrar);
        E2MikasFeature.payloads(registrar);
        E2ZweversFeature.payloads(registrar);
        E2AppaFeature.payloads(registrar);
        E2VetbootjeFeature.payloads(registrar);
        E2VestingFeature.payloads(registrar);
        E2DecoFeature.payloads(registrar);
        E2BouwLuchtFeature.payloads(registrar);
        E2BouwWaterFeature.payloads(registrar);
        E2BouwAardeFeature.payloads(registrar);
        E2BouwVuurFeature.payloads(registrar);
        E2BouwZij1Feature.payloads(registrar);
        E2BouwZij2Feature.payloads(registrar);
        E2SponsguhFeature.payloads(registrar);
        E2CastSchurkFeature.payloads(registrar);
        E2BouwBikinibodemFeature.payloads(registrar);
        E2CastVolkFeature.payloads(registrar);
        E2BouwSchelpenstadFeature.payloads(registrar);
        E2CastTeamFeature.payloads(registrar);
        E2GeestWezensFeature.payloads(registrar);
        E2GeestenwereldFeature.payloads(registrar);
        E2H1LuchtFeature.payloads(registrar);
        E2H2WaterFeature.payloads(registrar);
        E2H3AardeFeature.payloads(registrar);
        E2H4VuurFeature.payloads(registrar);
        E2ZijFeature.payloads(registrar);
        E2GeestSpelFeature.payloads(registrar);
        E2ReizenFeature.payloads(registrar);
        E2AudioFeature.payloads(registrar);
        E2Trap5Feature.payloads(registrar);
        E2BallonFeature.payloads(registrar);
        E2SpCastFeature.payloads(registrar);
        E2SpD1StartFeature.payloads(registrar);
        E2SpD1StadFeature.payloads(registrar);
        E2SpD1ReceptFeature.payloads(registrar);
        E2SpD2HeenFeature.payloads(registrar);
        E2SpD2WegFeature.payloads(registrar);
        E2SpD2FinaleFeature.payloads(registrar);
        E2SpAudioFeature.payloads(registrar);
        E2SpZijFeature.payloads(registrar);
    }

    /**
     * Each feature adds its stacks to output in turn, so the order of these calls is the order in
     * which the stacks reach output.
     */
    public static void creative(Consumer<ItemStack> output) {
        E2BiomesFeature.creative(output);
        E2BiomeguhsFeature.creative(output);
        E2MikasFeature.creative(output);
        E2ZweversFeature.creative(output);
        E2AppaFeature.creative(output);
        E2VetbootjeFeature.creative(output);
        E2VestingFeature.creative(output);
        E2DecoFeature.creative(output);
        E2BouwLuchtFeature.creative(output);
        E2BouwWaterFeature.creative(output);
        E2BouwAardeFeature.creative(output);
        E2BouwVuurFeature.creative(output);
        E2BouwZij1Feature.creative(output);
        E2BouwZij2Feature.creative(output);
        E2SponsguhFeature.creative(output);
        E2CastSchurkFeature.creative(output);
        E2BouwBikinibodemFeature.creative(output);
        E2CastVolkFeature.creative(output);
        E2BouwSchelpenstadFeature.creative(output);
        E2CastTeamFeature.creative(output);
        E2GeestWezensFeature.creative(output);
        E2GeestenwereldFeature.creative(output);
        E2H1LuchtFeature.creative(output);
        E2H2WaterFeature.creative(output);
        E2H3AardeFeature.creative(output);
        E2H4VuurFeature.creative(output);
        E2ZijFeature.creative(output);
        E2GeestSpelFeature.creative(output);
        E2ReizenFeature.creative(output);
        E2AudioFeature.creative(output);
        E2Trap5Feature.creative(output);
        E2BallonFeature.creative(output);
        E2SpCastFeature.creative(output);
        E2SpD1StartFeature.creative(output);
        E2SpD1StadFeature.creative(output);
        E2SpD1ReceptFeature.creative(output);
        E2SpD2HeenFeature.creative(output);
        E2SpD2WegFeature.creative(output);
        E2SpD2FinaleFeature.creative(output);
        E2SpAudioFeature.creative(output);
        E2SpZijFeature.creative(output);
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private Einde2() {}
}
