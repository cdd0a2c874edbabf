/*
 * Opens dialogue screens on a player's client and routes the answer back. open and scene build a
 * CompoundTag with one or more pages and options, record the open conversation per player UUID,
 * let registered decorators add to the data, and send it. When the client answers, antwoord checks
 * it against the recorded conversation, forgets it, and passes the choice to the listener
 * registered for its key or, without a key, to the speaking NPC's role. Portrait sources fill in a
 * face for lines that have a name but no entity.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.taal.Tekst;

/**
 * Gesprekken met een speler: één tekst met antwoordkeuzes ({@link #open}) of een scène van
 * regels achter elkaar ({@link #scene}). De server onthoudt per speler welk gesprek openstaat;
 * het antwoord van de client (een keuze, of -1 als het gesprek dichtging zonder keuze) gaat naar
 * de luisteraar van de sleutel, of zonder sleutel naar de rol van de NPC.
 */
public final class Praat {

    /** Eén regel van een scène: wie spreekt (entiteit en/of naamsleutel), de tekst en zijn argumenten. */
    public record Regel(@Nullable Entity spreker, String naamKey, String tekstKey, Object... args) {}

    /** Een antwoordkeuze: het nummer dat terugkomt, en de tekst op de knop. */
    public record Optie(int id, String tekstKey) {}

    /** Krijgt het antwoord op een gesprek met een sleutel: de keuze, of -1 zonder keuze. */
    @FunctionalInterface
    public interface Luisteraar {
        void antwoord(ServerPlayer p, @Nullable Entity spreker, int keuze);
    }

    /** Mag de gegevens van elk gesprek aanvullen vlak voor ze naar de client gaan. */
    @FunctionalInterface
    public interface Versierder {
        void versier(ServerPlayer p, @Nullable String sleutel, @Nullable Entity spreker, CompoundTag data);
    }

    /**
     * What one player's open conversation needs for routing its answer: the key and the entity
     * that speaks first.
     */
    private record Open(@Nullable String sleutel, @Nullable Entity spreker) {}

    /**
     * One listener per key; registering again replaces it.
     */
    private static final Map<String, Luisteraar> LUISTERAARS = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists allow adding while another thread iterates them.
     */
    private static final List<Versierder> VERSIERDERS = new CopyOnWriteArrayList<>();
    /**
     * Asked in registration order for each line; the first non-null portrait wins.
     */
    private static final List<Function<String, CompoundTag>> PORTRETTEN = new CopyOnWriteArrayList<>();
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();

    private Praat() {
    }

    /** Het antwoord op gesprekken met deze sleutel gaat naar {@code l} (een latere vervangt hem). */
    public static void luister(String sleutel, Luisteraar l) {
        LUISTERAARS.put(sleutel, l);
    }

    public static void versierder(Versierder v) {
        VERSIERDERS.add(v);
    }

    /** Een bron van portretten bij een naamsleutel; null = deze bron kent de naam niet. */
    public static void portretBron(Function<String, CompoundTag> bron) {
        PORTRETTEN.add(bron);
    }

    /** Het portret van een guh: het type, zijn kleur, zijn kleren en of hij zit. */
    public static CompoundTag guhPortret(EntityType<?> type, GuhVariant variant, List<GuhClothes> kleren, boolean zit) {
        CompoundTag tag = new CompoundTag();
        // The type is stored as its registry id string.
        tag.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        tag.putString("Variant", variant.name());
        ListTag l = new ListTag();
        // Clothes are stored by enum name in the order given.
        for (GuhClothes k : kleren) {
            CompoundTag t = new CompoundTag();
            t.putString("Id", k.name());
            l.add(t);
        }
        tag.put("Kleren", l);
        tag.putBoolean("Zit", zit);
        return tag;
    }

    /** Eén tekst van {@code npc} met antwoordkeuzes. */
    public static void open(ServerPlayer p, @Nullable Entity npc, @Nullable String sleutel, String tekstKey,
                            Object[] args, Optie... opties) {
        // A single text is sent as one page at the top level of the data, without a Paginas list.
        CompoundTag data = pagina(new Regel(npc, "", tekstKey, args));
        toon(p, sleutel, npc, data, opties);
    }

    /** Eén tekst van {@code npc} zonder keuzes. */
    public static void open(ServerPlayer p, @Nullable Entity npc, @Nullable String sleutel, String tekstKey,
                            Object... args) {
        // Forwards an empty options array, so no answer buttons are sent.
        open(p, npc, sleutel, tekstKey, args, new Optie[0]);
    }

    /** Een scène: de regels één voor één, met de keuzes na de laatste. */
    public static void scene(ServerPlayer p, @Nullable String sleutel, List<Regel> regels, Optie... opties) {
        CompoundTag data = new CompoundTag();
        ListTag paginas = new ListTag();
        for (Regel r : regels) paginas.add(pagina(r));
        data.put("Paginas", paginas);
        // The first line's entity becomes the conversation's speaker for routing the answer; an
        // empty list gives null.
        toon(p, sleutel, regels.isEmpty() ? null : regels.get(0).spreker(), data, opties);
    }

    /** Sluit het scherm van de speler; het open gesprek wordt vergeten zonder antwoord. */
    public static void sluit(ServerPlayer p) {
        OPEN.remove(p.getUUID());
        // An empty compound is sent as the conversation payload, and no listener hears about the
        // close.
        PacketDistributor.sendToPlayer(p, new VerhaalPayloads.Gesprek(new CompoundTag()));
    }

    /** Vergeet het open gesprek zonder iets naar de client te sturen. */
    public static void vergeet(ServerPlayer p) {
        OPEN.remove(p.getUUID());
    }

    /** Of er een gesprek openstaat. */
    public static boolean bezig(ServerPlayer p) {
        return OPEN.containsKey(p.getUUID());
    }

    /** De sleutel van het open gesprek; null als er geen is of het geen sleutel heeft. */
    @Nullable
    public static String lopend(ServerPlayer p) {
        Open o = OPEN.get(p.getUUID());
        return o == null ? null : o.sleutel();
    }

    /** Alsof het gesprek {@code sleutel} met {@code spreker} openstaat (zonder scherm). */
    public static void doeAlsOf(ServerPlayer p, @Nullable String sleutel, @Nullable Entity spreker) {
        // Lets a later antwoord be routed as if a screen had been opened.
        OPEN.put(p.getUUID(), new Open(sleutel, spreker));
    }

    /**
     * Het antwoord van de speler op zijn open gesprek. Met een {@code sleutel} telt het alleen als
     * dat gesprek nog openstaat; null = het open gesprek.
     */
    public static void antwoord(ServerPlayer p, @Nullable String sleutel, int keuze) {
        Open o = OPEN.get(p.getUUID());
        // An answer for a different key is ignored and leaves the current conversation open.
        if (o == null || (sleutel != null && !sleutel.equals(o.sleutel()))) return;
        // Forgotten first: the listener may open the next conversation.
        OPEN.remove(p.getUUID());
        if (o.sleutel() != null) {
            Luisteraar l = LUISTERAARS.get(o.sleutel());
            if (l != null) l.antwoord(p, o.spreker(), keuze);
        } else if (keuze >= 0 && o.spreker() instanceof GuhNpcEntity npc) {
            NpcRole rol = NpcRollen.van(npc);
            if (rol != null) rol.antwoord(npc, p, keuze);
        }
    }

    private static void toon(ServerPlayer p, @Nullable String sleutel, @Nullable Entity spreker,
                             CompoundTag data, Optie[] opties) {
        // The key is written only when there is one.
        if (sleutel != null) data.putString("Sleutel", sleutel);
        ListTag l = new ListTag();
        for (Optie o : opties) {
            CompoundTag t = new CompoundTag();
            t.putInt("Id", o.id());
            t.putString("Tekst", o.tekstKey());
            l.add(t);
        }
        data.put("Opties", l);
        // Recorded before the packet goes out, so an answer that follows finds it; any earlier
        // open conversation is replaced without an answer.
        OPEN.put(p.getUUID(), new Open(sleutel, spreker));
        // Decorators run in registration order on the finished data, options included, and may
        // change anything in it.
        for (Versierder v : VERSIERDERS) v.versier(p, sleutel, spreker, data);
        PacketDistributor.sendToPlayer(p, new VerhaalPayloads.Gesprek(data));
    }

    private static CompoundTag pagina(Regel r) {
        CompoundTag pg = new CompoundTag();
        // -1 marks a line with no entity behind it.
        pg.putInt("Spreker", r.spreker() == null ? -1 : r.spreker().getId());
        pg.putString("Naam", r.naamKey());
        pg.putString("Tekst", r.tekstKey());
        // The flag is only set for players and is otherwise absent.
        if (r.spreker() instanceof Player) pg.putBoolean("Speler", true);
        // Portraits are looked up only for a line with no entity and a non-empty name key.
        if (r.spreker() == null && !r.naamKey().isEmpty()) {
            for (Function<String, CompoundTag> bron : PORTRETTEN) {
                CompoundTag portret = bron.apply(r.naamKey());
                if (portret != null) {
                    pg.put("Portret", portret);
                    break;
                }
            }
        }
        ListTag args = new ListTag();
        for (Object a : r.args()) {
            CompoundTag t = new CompoundTag();
            // Arguments that are not Components become literal text through String.valueOf, so a
            // null argument shows as "null".
            Tekst.put(t, "A", a instanceof Component c ? c : Component.literal(String.valueOf(a)));
            args.add(t);
        }
        pg.put("Args", args);
        return pg;
    }
}
