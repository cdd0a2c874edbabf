/*
 * Registers the underground cave structure type, its two piece types and two structure processors
 * under the guhs namespace, and sets up NPC dialogue and compass entries for the underground
 * builds. register must be called with the mod event bus. It attaches the three deferred
 * registers, then gives each place key in PRAAT a role that speaks a random numbered line. Finally
 * it adds each name in STRUCTUREN to the superkompas under the path ondergrond.
 */
package nl.qualero.guhs.feature.onderwol.bouw;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.item.SuperkompasItem;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De onderwol-bouw: registreert de grotstructuur, haar stukken en processors,
 * en zet de praat van de NPC's in de onderwol-bouwsels.
 */
public final class OnderWolBouw {

    private OnderWolBouw() {}

    // ─────────────────────────────── registers ───────────────────────────────

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
        DeferredRegister.create(Registries.STRUCTURE_TYPE, "guhs");
    public static final DeferredRegister<StructurePieceType> PIECES =
        DeferredRegister.create(Registries.STRUCTURE_PIECE, "guhs");
    public static final DeferredRegister<StructureProcessorType<?>> PROCESSORS =
        DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "guhs");

    /**
     * The outer lambda is the registry supplier, and the inner one is the StructureType itself,
     * which returns the structure's codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<GrotBouwStructure>> GROT_BOUW =
        STRUCTURE_TYPES.register("grot_bouw", () -> () -> GrotBouwStructure.CODEC);

    /**
     * The cast selects the ContextlessType form, so these pieces are rebuilt from their saved tag
     * through the constructor reference.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ZAAL =
        PIECES.register("grot_zaal", () -> (StructurePieceType.ContextlessType) GrotZaalPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> SCHACHT =
        PIECES.register("grot_schacht", () -> (StructurePieceType.ContextlessType) GrotSchachtPiece::new);

    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<GrotSchilProcessor>>
        SCHIL = PROCESSORS.register("onderwol_grot_schil", () -> () -> GrotSchilProcessor.CODEC);

    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<OudeBouwLaagProcessor>>
        OUDE_BOUW = PROCESSORS.register("onderwol_oude_bouw", () -> () -> OudeBouwLaagProcessor.CODEC);

    // ─────────────────────────── superkompas + verhaal ───────────────────────────

    /** Worldgen-structuren voor het superkompas (pad `ondergrond`). */
    public static final List<String> STRUCTUREN = List.of(
        "mijnguhdorp",
        "knuffelslaapzaal",
        "paddenstoelendorpje",
        "verlaten_guhmijn",
        "grotschilderingen",
        "sausmeer_vissershutje",
        "mijningang_hutje");

    /**
     * Plek-key → NPC-soort en aantal regels (de `.1`, `.2`, &#8230; in het `.lang`).
     */
    public static final Map<String, Praat> PRAAT = Map.of(
        "onderwol_dorp", new Praat(GuhNpcEntity.Kind.MIJNWERKERGUH, 5),
        "onderwol_ingang", new Praat(GuhNpcEntity.Kind.MIJNWERKERGUH, 4),
        "onderwol_mijn", new Praat(GuhNpcEntity.Kind.MIJNWERKERGUH, 4),
        "onderwol_slaapzaal", new Praat(GuhNpcEntity.Kind.OMAGUH, 4),
        "onderwol_paddenstoel", new Praat(GuhNpcEntity.Kind.HANAMI_BLOESEMGUH, 4),
        "onderwol_visser", new Praat(GuhNpcEntity.Kind.BOTENHUISJE_VISSERGUH, 4),
        "onderwol_gids", new Praat(GuhNpcEntity.Kind.OMAGUH, 5));

    /**
     * regels is the number of dialogue lines for a place, and rol needs it to be at least 1,
     * because nextInt rejects a bound of zero or less.
     */
    public record Praat(GuhNpcEntity.Kind kind, int regels) {}

    /** Een rol die een willekeurige regel `.1` t/m `.regels` van de plek zegt. */
    public static NpcRole rol(String plek, int regels) {
        // A fresh line is picked on every call from the player's random: with regels 4, nextInt
        // gives 0 to 3, so the key ends in .1 to .4, for example
        // quest.guhs.onderwol_bouw.onderwol_mijn.3.
        return (npc, player) -> GuhQuests.say(
            player, npc, "quest.guhs.onderwol_bouw." + plek + "." + (1 + player.getRandom().nextInt(regels)));
    }

    /**
     * The deferred registers are attached to the bus before the roles and compass entries are set;
     * the roles and compass entries do not use the bus.
     */
    public static void register(IEventBus modBus) {
        STRUCTURE_TYPES.register(modBus);
        PIECES.register(modBus);
        PROCESSORS.register(modBus);
        // Map.of has no fixed iteration order, which does not matter here because each place key
        // is set on its own.
        for (var e : PRAAT.entrySet()) {
            NpcRollen.zet(e.getValue().kind(), e.getKey(), rol(e.getKey(), e.getValue().regels()));
        }
        for (String s : STRUCTUREN) SuperkompasItem.voegToe("ondergrond", s);
    }
}
