/*
 * Tracks which Einde 2 structures each player has entered, checking each player periodically on
 * the server and only in the GUHEINDE dimension. The tick handler calls bouwBij to find the
 * structure around the player's block position, then ontdek to record it. Recording happens at
 * most once per structure: it grants an advancement, registers a compass visit when the structure
 * appears in a compass category, and appends the id to a string list under KEY in the player's
 * GuhQuests saved data. The listener is active only after register() has been called.
 */
package nl.qualero.guhs.feature.einde2;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.spelen.SpelGroepen;
import nl.qualero.guhs.item.SuperkompasItem;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * "Ontdekt" betekent "betreden": houdt bij welke Einde 2-structuren een speler al is binnengegaan.
 */
public final class Einde2Ontdekt {

    /**
     * Adding the player's entity id staggers the checks across players: at tickCount 79, id 1
     * fires ((79+1) % 40 == 0) while id 0 waits until tickCount 80.
     */
    public static final int INTERVAL = 40;
    public static final String KEY = "guhs_einde2_ontdekt";

    private Einde2Ontdekt() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(Einde2Ontdekt::onPlayerTick);
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client players, off-interval ticks, spectators and every other dimension stop here
        // before any structure lookup.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || (player.tickCount + player.getId()) % INTERVAL != 0
                || player.isSpectator()
                || player.level().dimension() != GuheindeFeature.GUHEINDE) {
            return;
        }
        String id = bouwBij(player.level(), player.blockPosition());
        if (id != null) {
            ontdek(player, id);
        }
    }

    /** De Einde 2-structuur waar {@code pos} in zit, of {@code null}. */
    @Nullable
    public static String bouwBij(ServerLevel level, BlockPos pos) {
        // An unloaded position never counts as inside a structure.
        if (!level.isLoaded(pos)) {
            return null;
        }
        // Onder Y 132 telt alleen een plek binnen een sponsstructuur.
        if (pos.getY() < 132) {
            // This ORs over every sponge id; a null box from Plekken.doos counts as outside. For
            // example, Y 100 inside neither box gives null, but inside the BIKINIBODEM box it
            // falls through to the general search below.
            boolean diep = false;
            for (String id : Einde2Ids.SPONS_STRUCTUREN) {
                BoundingBox doos = Plekken.doos(level, id);
                diep |= doos != null && doos.isInside(pos);
            }
            if (!diep) {
                return null;
            }
        }
        // Only starts referenced from the chunk holding pos are checked, filtered to
        // LeegteBouwStructure. The first valid one whose box contains pos wins, and the registry
        // path (without namespace) is returned so it matches the Einde2Ids strings.
        for (StructureStart start : level.structureManager().startsForStructure(
                ChunkPos.containing(pos), s -> s instanceof LeegteBouwStructure)) {
            if (start.isValid() && start.getStructure() instanceof LeegteBouwStructure bouw
                    && bouw.doos(start.getChunkPos()).isInside(pos)) {
                Identifier key = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(bouw);
                return key == null ? null : key.getPath();
            }
        }
        return null;
    }

    /** Markeert een structuur als ontdekt; {@code true} als die nieuw was. */
    public static boolean ontdek(ServerPlayer player, String structuur) {
        // An id that is already recorded, or hidden according to Einde2Haken.VERBORGEN, grants
        // nothing and returns false. This keeps the advancement and the compass visit from
        // repeating.
        if (heeft(player, structuur) || Einde2Haken.VERBORGEN.test(player, structuur)) {
            return false;
        }
        // The advancement name is built from the id, for example "einde2_gevonden_kyoshi_dorp".
        GuhAdvancements.grant(player, "einde2_gevonden_" + structuur);
        if (inKompas(structuur)) {
            SpelGroepen.bezoekStructuur(player, structuur);
        }
        CompoundTag saved = GuhQuests.saved(player);
        // The list is read, extended and written back with put, so a newly created empty list also
        // ends up stored under KEY.
        ListTag list = saved.getListOrEmpty(KEY);
        list.add(StringTag.valueOf(structuur));
        saved.put(KEY, list);
        return true;
    }

    /** Zit de structuur in een kompascategorie van {@link SuperkompasItem#CATEGORIES}? */
    public static boolean inKompas(String structuur) {
        // This is a linear scan over every category's structure list, on each call.
        return SuperkompasItem.CATEGORIES.stream().anyMatch(c -> c.structures().contains(structuur));
    }

    /**
     * Rebuilds the set from the saved list on every call, keeping discovery order; an entry that
     * getStringOr cannot read as a string becomes "".
     */
    public static Set<String> ontdekt(ServerPlayer player) {
        ListTag list = GuhQuests.saved(player).getListOrEmpty(KEY);
        Set<String> out = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) {
            out.add(list.getStringOr(i, ""));
        }
        return out;
    }

    /**
     * Each call rebuilds the full set through ontdekt.
     */
    public static boolean heeft(ServerPlayer player, String structuur) {
        return ontdekt(player).contains(structuur);
    }
}
