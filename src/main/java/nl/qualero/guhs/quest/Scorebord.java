/*
 * Keeps per-board top lists for the minigames as overworld saved data, and turns them into text or
 * a floating text display. submit is the only path that changes a list: it drops the player's
 * older entry when the new score beats it, inserts the new one in order and cuts the list to
 * PLEKKEN. The lower-is-better flag is stored per board and overwritten by each submit. top, text
 * and tekst only read; show spawns or updates a display.
 */
package nl.qualero.guhs.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De puntenborden van de minigames: per bord de beste {@link #PLEKKEN} spelers, elke speler één
 * keer met zijn beste score. Een bord kan als zwevende tekst in de wereld staan.
 */
public final class Scorebord extends SavedData {

    /** Zoveel plekken heeft een bord. */
    public static final int PLEKKEN = 10;

    /** Een plek op een bord. */
    public record Entry(UUID player, String name, int score) {}

    public static final SavedDataType<Scorebord> TYPE =
            GuhSavedData.tagType("scorebord", Scorebord::new, Scorebord::load, Scorebord::save);

    /** Per bord de plekken, beste eerst; en per bord of lager beter is. */
    private final Map<String, List<Entry>> borden = new HashMap<>();
    /**
     * submit sets this anew on every call, so the last caller's choice is what save writes.
     */
    private final Map<String, Boolean> lagerBeter = new HashMap<>();

    public static Scorebord get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Zet een score op het bord. Geeft de plek (1 = de beste) als het een nieuwe beste score van
     * de speler is en hij op het bord komt, anders 0.
     */
    public static int submit(ServerPlayer p, String bord, int score, boolean lagerIsBeter) {
        Scorebord data = get(p.level().getServer());
        data.lagerBeter.put(bord, lagerIsBeter);
        List<Entry> lijst = data.borden.computeIfAbsent(bord, k -> new ArrayList<>());
        for (Entry e : lijst) {
            if (e.player().equals(p.getUUID())) {
                // A score that only equals the old one is not better: the entry and the board stay
                // as they are, and 0 is returned.
                if (!beter(score, e.score(), lagerIsBeter)) return 0;
                // break leaves the loop straight after the removal, before the iterator is used
                // again.
                lijst.remove(e);
                break;
            }
        }
        // The name comes from the game profile at submit time and is not refreshed afterwards.
        Entry nieuw = new Entry(p.getUUID(), p.getGameProfile().name(), score);
        int plek = 0;
        while (plek < lijst.size() && !beter(score, lijst.get(plek).score(), lagerIsBeter)) plek++;
        lijst.add(plek, nieuw);
        while (lijst.size() > PLEKKEN) lijst.remove(lijst.size() - 1);
        data.setDirty();
        // plek is 0-based, so the best place returns 1.
        return plek < PLEKKEN ? plek + 1 : 0;
    }

    private static boolean beter(int a, int b, boolean lagerIsBeter) {
        return lagerIsBeter ? a < b : a > b;
    }

    /** De plekken van een bord, beste eerst. */
    public static List<Entry> top(MinecraftServer server, String bord) {
        // Returns an unmodifiable copy, so callers cannot change the board; an unknown board gives
        // an empty list.
        return List.copyOf(get(server).borden.getOrDefault(bord, List.of()));
    }

    /** De tekst van een of meer borden: de titel, dan per bord een kop en de top drie. */
    public static Component text(MinecraftServer server, Component titel, List<String> borden,
            List<Component> koppen, Function<Integer, String> score) {
        // Turns the string formatter into one that yields literal components and delegates to
        // tekst.
        return tekst(server, titel, borden, koppen, s -> Component.literal(score.apply(s)));
    }

    public static Component tekst(MinecraftServer server, Component titel, List<String> borden,
            List<Component> koppen, Function<Integer, Component> score) {
        MutableComponent uit = titel.copy();
        for (int i = 0; i < borden.size(); i++) {
            // Headers are matched to boards by index; boards past the end of koppen get no header
            // line.
            if (i < koppen.size()) uit.append("\n").append(koppen.get(i));
            List<Entry> lijst = top(server, borden.get(i));
            // An empty board shows a single dash line.
            if (lijst.isEmpty()) uit.append("\n-");
            for (int j = 0; j < Math.min(3, lijst.size()); j++) {
                Entry e = lijst.get(j);
                // Each line is the rank, a dot, the name, a space and then the formatted score.
                uit.append("\n" + (j + 1) + ". " + e.name() + " ").append(score.apply(e.score()));
            }
        }
        return uit;
    }

    /** Zet het bord als zwevende tekst op deze plek (of werkt het bord daar bij). */
    public static void show(Level level, Vec3 plek, String id, Component tekst) {
        String tag = "guhs_scorebord_" + id;
        // Searches within 2 blocks of plek for a text display carrying this board's tag; the first
        // one found is updated and the method returns without spawning.
        for (Display.TextDisplay d : level.getEntitiesOfClass(Display.TextDisplay.class, new AABB(plek, plek).inflate(2.0),
                d -> d.entityTags().contains(tag))) {
            d.setText(tekst);
            return;
        }
        Display.TextDisplay d = EntityType.TEXT_DISPLAY.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        if (d == null) return;
        // The new display gets the tag, so the next call finds and updates it instead of spawning
        // another.
        d.setPos(plek);
        d.addTag(tag);
        d.setText(tekst);
        level.addFreshEntity(d);
    }

    private static Scorebord load(CompoundTag tag) {
        Scorebord s = new Scorebord();
        CompoundTag b = tag.getCompoundOrEmpty("Borden");
        for (String bord : b.keySet()) {
            CompoundTag t = b.getCompoundOrEmpty(bord);
            s.lagerBeter.put(bord, t.getBooleanOr("LagerBeter", false));
            List<Entry> lijst = new ArrayList<>();
            for (Tag e : t.getListOrEmpty("Top")) {
                if (!(e instanceof CompoundTag c)) continue;
                // Entries without a readable Speler UUID are skipped; a missing Naam becomes an
                // empty string and a missing Score becomes 0.
                c.read("Speler", UUIDUtil.CODEC).ifPresent(id ->
                        lijst.add(new Entry(id, c.getStringOr("Naam", ""), c.getIntOr("Score", 0))));
            }
            s.borden.put(bord, lijst);
        }
        return s;
    }

    private CompoundTag save() {
        CompoundTag b = new CompoundTag();
        for (Map.Entry<String, List<Entry>> e : borden.entrySet()) {
            CompoundTag t = new CompoundTag();
            // A board with no stored flag is written as higher-is-better.
            t.putBoolean("LagerBeter", lagerBeter.getOrDefault(e.getKey(), false));
            ListTag l = new ListTag();
            for (Entry en : e.getValue()) {
                CompoundTag c = new CompoundTag();
                c.store("Speler", UUIDUtil.CODEC, en.player());
                c.putString("Naam", en.name());
                c.putInt("Score", en.score());
                l.add(c);
            }
            t.put("Top", l);
            b.put(e.getKey(), t);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Borden", b);
        return tag;
    }
}
