/*
 * Holds the map-wide state kept as saved data on the overworld: NPC villages keyed by UUID, a
 * capped news list, and a few counters and flags. get fetches the instance and fills in a seed on
 * first use. The mutators mark it dirty so save writes it back, and load rebuilds it from the same
 * tag keys. Outside code gets only read-only views.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De kaart-brede staat die als `SavedData` op de overworld bewaard wordt: alle NPC-dorpen, het nieuws en het
 * groeiritme.
 */
public final class KaartData extends SavedData
{
    /**
     * Ties the no-argument constructor, load and save together under the type name used when get
     * fetches the data.
     */
    static final SavedDataType<KaartData> TYPE = GuhSavedData.tagType("erfenis_kaart", KaartData::new, KaartData::load,
        KaartData::save);

    /** Het maximaal aantal bewaarde nieuws-items (oudste vallen achteraan weg). */
    public static final int MAX_NIEUWS = 40;

    /** Versie van het data-formaat. */
    public static final int VERSIE = 2;

    /**
     * New data starts at the current format version, but load falls back to 0 when a tag has no
     * "Versie", so older saves can be told apart.
     */
    public int versie = VERSIE;
    public @Nullable java.util.UUID eerste;
    public long seed;
    /** Of de startkolonies al gezaaid zijn. */
    public boolean gezaaid;
    /** Teller voor het groeiritme. */
    public int groeiTeller;
    public boolean snel;

    /**
     * Insertion order is kept, so save writes villages in the order they were added and load
     * restores it; putting an existing id again keeps its old position.
     */
    final Map<java.util.UUID, NpcDorp> npcs = new LinkedHashMap<>();
    final List<KaartNieuws> nieuws = new ArrayList<>();

    public static KaartData get(final MinecraftServer server)
    {
        final KaartData d = GuhSavedData.get(server.overworld(), TYPE, "guhs_erfenis_kaart");
        // Nog niet gezaaid en geen seed bewaard: leid er een af van de overworld-seed.
        if (!d.gezaaid && d.seed == 0L)
        {
            // This runs only while nothing is seeded and the seed is still 0, so a stored seed is
            // never replaced. XOR with a fixed constant makes the seed differ from the world seed
            // yet stay the same for that world, and setDirty makes it persist.
            d.seed = server.overworld().getSeed() ^ 0x6B61617274L; // "kaart"
            d.setDirty();
        }
        return d;
    }

    public Collection<NpcDorp> npcs()
    {
        // The view is live, so later voegToe or verwijder calls show through it.
        return Collections.unmodifiableCollection(this.npcs.values());
    }

    public @Nullable NpcDorp npc(final java.util.UUID id)
    {
        return this.npcs.get(id);
    }

    public List<KaartNieuws> nieuws()
    {
        return Collections.unmodifiableList(this.nieuws);
    }

    /** De chunk-cellen die NPC-dorpen bezetten, als {@link #sleutel}. */
    public Set<Long> npcCellen()
    {
        final Set<Long> s = new HashSet<>();
        for (final NpcDorp d : this.npcs.values())
        {
            s.add(sleutel(d.cx, d.cz));
        }
        return s;
    }

    void voegToe(final NpcDorp d)
    {
        this.npcs.put(d.id, d);
        this.setDirty();
    }

    void verwijder(final java.util.UUID id)
    {
        if (this.npcs.remove(id) != null)
        {
            this.setDirty();
        }
    }

    /** De NPC-dorpen die de gegeven speler als volgeling heeft. */
    public List<NpcDorp> volgers(final java.util.UUID speler)
    {
        final List<NpcDorp> l = new ArrayList<>();
        for (final NpcDorp d : this.npcs.values())
        {
            // Calling equals on the player id means villages with a null volgt never match; the
            // player id itself must not be null.
            if (speler.equals(d.volgt))
            {
                l.add(d);
            }
        }
        return l;
    }

    public void meld(final KaartNieuws n)
    {
        // The newest item goes to index 0 and the loop trims from the end, so with 40 items stored
        // a new report drops the oldest.
        this.nieuws.add(0, n);
        while (this.nieuws.size() > MAX_NIEUWS)
        {
            this.nieuws.remove(this.nieuws.size() - 1);
        }
        this.setDirty();
    }

    public static long sleutel(final int cx, final int cz)
    {
        // Puts cx in the high 32 bits and cz in the low 32; the mask stops a negative cz from
        // sign-extending over cx, e.g. cx 1, cz -1 gives 0x00000001FFFFFFFF.
        return (long) cx << 32 | cz & 0xFFFFFFFFL;
    }

    public static KaartData load(final CompoundTag t)
    {
        final KaartData d = new KaartData();
        d.seed = t.getLongOr("Seed", 0L);
        d.gezaaid = t.getBooleanOr("Gezaaid", false);
        d.groeiTeller = t.getIntOr("GroeiTeller", 0);
        d.snel = t.getBooleanOr("Snel", false);
        d.versie = t.getIntOr("Versie", 0);
        d.eerste = t.read("Eerste", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        for (final net.minecraft.nbt.Tag e : t.getListOrEmpty("Npcs"))
        {
            // Non-compound entries and villages that NpcDorp.load returns as null are skipped; if
            // an id repeats, the later entry wins.
            if (e instanceof CompoundTag c)
            {
                final NpcDorp n = NpcDorp.load(c);
                if (n != null)
                {
                    d.npcs.put(n.id, n);
                }
            }
        }
        for (final net.minecraft.nbt.Tag e : t.getListOrEmpty("Nieuws"))
        {
            if (e instanceof CompoundTag c)
            {
                // News comes back in stored order, newest first, without a trim to MAX_NIEUWS.
                d.nieuws.add(KaartNieuws.load(c));
            }
        }
        return d;
    }

    public CompoundTag save()
    {
        final CompoundTag t = new CompoundTag();
        t.putLong("Seed", this.seed);
        t.putBoolean("Gezaaid", this.gezaaid);
        t.putInt("GroeiTeller", this.groeiTeller);
        t.putBoolean("Snel", this.snel);
        t.putInt("Versie", this.versie);
        if (this.eerste != null)
        {
            t.store("Eerste", net.minecraft.core.UUIDUtil.CODEC, this.eerste);
        }
        final ListTag l = new ListTag();
        for (final NpcDorp n : this.npcs.values())
        {
            l.add(n.save());
        }
        t.put("Npcs", l);
        final ListTag nieuwsLijst = new ListTag();
        for (final KaartNieuws n : this.nieuws)
        {
            nieuwsLijst.add(n.save());
        }
        t.put("Nieuws", nieuwsLijst);
        return t;
    }
}
