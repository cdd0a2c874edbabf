package nl.qualero.guhs.feature.vadsrijk.dialoog;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.taal.Tekst;

/**
 * Versiert Vadsrijk-dialogen: elke pagina krijgt een factie, een stem, een toonhoogte, eventueel
 * een plek en een emotie, en de dialoog zelf krijgt de vlag {@code Rijk} en eventueel een
 * {@code Doel}.
 */
public final class RijkDialoog {
    // Sprekers: de speler, de verteller, Mika, de draak, de orde en overige wezens.
    public static final String SPELER = "speler", VERTELLER = "verteller";
    public static final String MIKA = "mika", DRAAK = "draak", ORDE = "orde", WEZEN = "wezen";

    /** Rollen waarvan de NPC bij de orde hoort. */
    static final java.util.Set<String> ORDE_ROLLEN = java.util.Set.of(
            "training", "klasse", "kampwacht", "ordetempel");

    private RijkDialoog() {}

    /**
     * Per-key overrides; concurrent because emotions can be registered from other code while
     * dialogues are being decorated.
     */
    private static final java.util.Map<String, Emotie> EMOTIES =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Players who chose the old screen. This is checked before anything else, so it overrides both
     * the Vadsrijk and the vr_ prefix.
     */
    static final java.util.Set<UUID> OUD = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Registreert de versierder, de standaardemoties en het dialoogcommando. */
    public static void register(IEventBus modBus) {
        Praat.versierder(RijkDialoog::versier);
        emotiesStandaard();
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> DialoogCommando.register(e));
    }

    /** Koppelt een emotie (als woord) aan een tekstsleutel; onbekende woorden worden genegeerd. */
    public static void emotie(String tekstKey, String emotie) {
        // An unknown word gives null and the call does nothing, so an earlier mapping for the key
        // stays.
        Emotie e = Emotie.van(emotie);
        if (e != null) EMOTIES.put(tekstKey, e);
    }

    public static void emotie(String tekstKey, Emotie e) {
        EMOTIES.put(tekstKey, e);
    }

    /** De emotie van een regel: expliciet gekoppeld, anders blij voor {@code .klaar.0}, anders null. */
    public static @Nullable Emotie emotieVan(String tekstKey) {
        // An explicit mapping wins, so a .klaar.0 line can still be given a mood other than glad.
        Emotie e = EMOTIES.get(tekstKey);
        if (e != null) return e;
        // De eerste regel van een inlevering is blij.
        if (tekstKey.endsWith(".klaar.0")) return Emotie.BLIJ;
        return null;
    }

    /** Vaste emoties: een foute quiz-regel is verrast, plus de demo-regels. */
    private static void emotiesStandaard() {
        emotie("vadsrijk.npc.quiz.fout", Emotie.VERRAST);
        // Demo entry i belongs to key vadsrijk.dialoog.demo.i; null entries leave that line
        // without a mood.
        for (int i = 0; i < DialoogCommando.DEMO_EMOTIES.length; i++) {
            if (DialoogCommando.DEMO_EMOTIES[i] != null) {
                emotie("vadsrijk.dialoog.demo." + i, DialoogCommando.DEMO_EMOTIES[i]);
            }
        }
    }

    /** In het Vadsrijk, of een {@code vr_}-dialoog; nooit voor spelers die het oude scherm kozen. */
    public static boolean rijk(ServerPlayer p, @Nullable String sleutel) {
        if (OUD.contains(p.getUUID())) return false;
        return Vadsrijk.in(p) || (sleutel != null && sleutel.startsWith("vr_"));
    }

    static void versier(ServerPlayer p, @Nullable String sleutel, @Nullable Entity spreker,
                        CompoundTag data) {
        if (!rijk(p, sleutel)) return;
        // Only the story screen is decorated. A missing Scherm counts as the story screen.
        if (!data.getStringOr("Scherm", "verhaal").equals("verhaal")) return;

        data.putBoolean("Rijk", true);
        // With no Paginas, the data itself is the single page and gets the given speaker. With
        // pages, each page gets null and looks up its own Spreker id instead.
        ListTag paginas = data.getListOrEmpty("Paginas");
        if (paginas.isEmpty()) {
            versierPagina(p, data, spreker);
        } else {
            for (Tag t : paginas) versierPagina(p, (CompoundTag) t, null);
        }
        // Het doel bij deze NPC, als er een is.
        if (spreker instanceof RijkGuh g) {
            CompoundTag doel = doel(p, g.npcId());
            if (doel != null) data.put("Doel", doel);
        }
        // Een via het commando klaargezet doel gaat voor.
        CompoundTag dev = DialoogCommando.DOEL_VOLGEND.remove(p.getUUID());
        if (dev != null) data.put("Doel", dev);
    }

    static void versierPagina(ServerPlayer p, CompoundTag pg, @Nullable Entity spreker) {
        // -1 means no entity. A lookup happens only when no speaker was passed in.
        int id = pg.getIntOr("Spreker", -1);
        if (spreker == null && id >= 0) spreker = p.level().getEntity(id);

        String naamKey = pg.getStringOr("Naam", "");
        boolean speler = pg.getBooleanOr("Speler", false);
        // Without a RijkGuh, the NPC comes from the name key, e.g. vadsrijk.npc.naam.oma_truus
        // gives oma_truus.
        NpcDef def = spreker instanceof RijkGuh g ? Npcs.van(g.npcId())
                : (naamKey.startsWith("vadsrijk.npc.naam.")
                        ? Npcs.van(naamKey.substring("vadsrijk.npc.naam.".length())) : null);
        String type = spreker != null
                ? BuiltInRegistries.ENTITY_TYPE.getKey(spreker.getType()).getPath()
                : pg.getCompoundOrEmpty("Portret").getStringOr("Type", "");
        boolean heeftPortret = spreker != null || pg.contains("Portret");

        Kenmerk k = kenmerk(speler, naamKey, type, heeftPortret, def);
        pg.putString("Factie", k.factie());
        pg.putString("Stem", k.stem());
        // The pitch seed is the NPC id, else the name key, else the type, so the same speaker
        // keeps the same pitch on every page.
        pg.putFloat("Toon", toon(k.stem(), def != null ? def.id()
                : (naamKey.isEmpty() ? type : naamKey)));

        // De plek van de NPC, behalve in de ring en de proeftuin.
        if (def != null) {
            var gb = Gebieden.op(def.plek().getX(), def.plek().getY(), def.plek().getZ());
            if (gb != null && !gb.id().equals("ring") && !gb.id().equals("proeftuin")) {
                pg.putString("Plek", gb.naamKey());
            }
        }

        // Moods are keyed by the page's text key, not by the speaker.
        Emotie e = emotieVan(pg.getStringOr("Tekst", ""));
        if (e != null) pg.putString("Emotie", e.id());
    }

    /** Factie + stem van een spreker. */
    public record Kenmerk(String factie, String stem) {}

    /**
     * Order matters. Player, then narrator, then Mika before the dragon, then the order before
     * zones, then other creatures; the first match wins.
     */
    public static Kenmerk kenmerk(boolean speler, String naamKey, String type,
                                  boolean heeftPortret, @Nullable NpcDef def) {
        if (speler) return new Kenmerk(SPELER, SPELER);
        // De verteller, of een spreker zonder portret en zonder NPC.
        String n = naamKey.toLowerCase(Locale.ROOT);
        // A speaker with neither a portrait nor an NPC, such as a sign, also counts as the
        // narrator.
        if (n.equals("vadsrijk.npc.verteller") || n.endsWith(".verteller")
                || (!heeftPortret && def == null)) return new Kenmerk(VERTELLER, VERTELLER);
        if (type.contains("mika") || n.contains("mika")) return new Kenmerk(MIKA, MIKA);
        if (type.contains("draak") || type.contains("vahoeg") || type.contains("dragon")
                || n.contains("vahoeg") || n.contains("draak")) return new Kenmerk(DRAAK, DRAAK);

        String id = def != null ? def.id()
                : (n.startsWith("vadsrijk.npc.naam.") ? n.substring("vadsrijk.npc.naam.".length()) : "");
        boolean guh = def != null || type.contains("guh")
                || n.startsWith("vadsrijk.npc.naam.") || n.matches("vadsrijk\\.z\\dnpc\\..*");
        // Orde-NPC's: op rol, of op een ridder/priesteres/orde in de id.
        if (def != null && ((def.rol() != null && ORDE_ROLLEN.contains(def.rol()))
                || id.contains("ridder") || id.contains("priesteres") || id.contains("orde"))) {
            // Order members keep the guh voice; only their faction differs.
            return new Kenmerk(ORDE, "guh");
        }
        if (!guh) return new Kenmerk(WEZEN, WEZEN);
        return new Kenmerk(zone(id, n), "guh");
    }

    /** De factie van een guh: het zone-voorvoegsel ({@code z2_...} → {@code z2}), anders {@code z1}. */
    static String zone(String id, String naamKey) {
        // A single-digit prefix only: z2_poollicht gives z2, while z10_x falls through.
        if (id.length() > 2 && id.charAt(0) == 'z' && Character.isDigit(id.charAt(1)) && id.charAt(2) == '_') {
            return id.substring(0, 2);
        }
        // Index 10 is the digit after "vadsrijk.z", so vadsrijk.z3npc.imker.naam gives z3.
        if (naamKey.matches("vadsrijk\\.z\\dnpc\\..*")) return "z" + naamKey.charAt(10);
        return "z1";
    }

    /**
     * De toonhoogte: een basis per stem, plus een vaste afwijking uit de hash van wie er spreekt,
     * begrensd op 0.5..2.0.
     */
    public static float toon(String stem, String wie) {
        float basis = switch (stem) {
            case VERTELLER -> 0.70F;
            case MIKA -> 0.80F;
            case SPELER -> 1.15F;
            case DRAAK -> 0.60F;
            case "guh" -> 1.35F;
            default -> 1.00F;
        };
        // floorMod keeps a negative hashCode in 0..20, and String.hashCode is fixed for a given
        // string, so the offset never changes for a speaker. The offset is ±0.25; e.g. guh 1.35
        // gives 1.10..1.60.
        int h = Math.floorMod(wie.hashCode(), 21) - 10;       // -10..+10
        // The clamp only bites at the low end for the dragon (0.35..0.85 becomes 0.5..0.85) and
        // the narrator (0.45..0.95 becomes 0.5..0.95).
        return Math.max(0.5F, Math.min(2.0F, basis + h * 0.025F));
    }

    /** Het icoon van een dialoogoptie, afgeleid uit de sleutel; leeg als er geen past. */
    public static String optieSoort(String key) {
        // Checks run in order, so a key that matches two rules takes the first; e.g. a travel key
        // containing doei is "weg".
        if (key.endsWith(".optie.ja") || key.endsWith(".optie.hoofd") || key.contains("aannemen")) return "opdracht";
        if (key.endsWith(".optie.later") || key.contains("doei") || key.endsWith(".nee")) return "weg";
        // Reizen; een lege bestemming eindigt op .slot.
        if (key.contains(".optie.vlieg.") || key.contains("naar_stad") || key.contains("naar_kamp")) {
            return key.endsWith(".slot") ? "reis_slot" : "reis";
        }
        if (key.contains("reiskaart")) return "kaart";
        if (key.contains("startwapen")) return "wapen";
        int r = key.indexOf(".optie.rol.");
        // The role is everything after .optie.rol., e.g. ...optie.rol.bank gives bank. An unknown
        // role falls back to the shop icon.
        if (r >= 0) return switch (key.substring(r + ".optie.rol.".length())) {
            case "winkel" -> "winkel";
            case "bank" -> "bank";
            case "stal" -> "stal";
            case "smid" -> "smid";
            case "gondel", "gondel_terug" -> "gondel";
            case "ordetempel" -> "orde";
            case "chocomelk" -> "drinken";
            default -> "winkel";
        };
        if (key.contains(".quiz.")) return "quiz";
        if (key.contains(".klasse.")) return "orde";
        return "";
    }

    /** Het doel bij deze NPC: {@code actief} (een lopende quest), {@code aanbod} (een beschikbare
     *  quest van deze NPC), {@code hoofd} (de hoofdlijn, als de laatst voltooide hoofdquest hier
     *  werd ingeleverd), of null. */
    public static @Nullable CompoundTag doel(ServerPlayer p, String npc) {
        // An empty id would match quests with an empty giver, so it is rejected up front.
        if (npc.isEmpty()) return null;
        // A running quest beats an offer. The first matching quest in the log's order wins.
        for (Quest q : Questlog.actieve(p)) {
            if (q.gever().equals(npc) || q.inleveren().equals(npc) || doetMee(q, npc)) {
                return doel("actief", QuestStap.van(p, q));
            }
        }
        for (Quest q : Quests.alle().values()) {
            // Automatic quests are never offered here, unless they are main quests.
            if (q.gever().equals(npc) && (!q.auto() || q.hoofd()) && Questlog.beschikbaar(p, q)) {
                return doel("aanbod", QuestStap.eerste(p, q));
            }
        }
        List<Quest> gedaan = QuestStap.hoofdGedaan(p);
        QuestStap s = QuestStap.hoofdlijn(p);
        // The main line shows only at the NPC where the most recently completed main quest was
        // handed in.
        if (s != null && !gedaan.isEmpty() && gedaan.get(gedaan.size() - 1).inleveren().equals(npc)) {
            return doel("hoofd", s);
        }
        return null;
    }

    private static boolean doetMee(Quest q, String npc) {
        for (Quest.Doel d : q.doelen()) {
            // Only talk and escort goals tie an NPC to a quest it neither gives nor receives.
            if ((d.type() == Quest.Doel.Type.PRAAT || d.type() == Quest.Doel.Type.ESCORTE)
                    && d.doel().equals(npc)) return true;
        }
        return false;
    }

    /** Het {@code Doel}-tag: {@code Soort}, {@code Args} = {@code [titel, wat, waar]} en
     *  eventueel {@code Extra}. */
    public static CompoundTag doel(String soort, QuestStap s) {
        CompoundTag t = new CompoundTag();
        t.putString("Soort", soort);
        // Args always has exactly three entries in this order; the screen reads them by position.
        ListTag args = new ListTag();
        args.add(arg(s.titel()));
        args.add(arg(s.wat()));
        args.add(arg(s.waar()));
        t.put("Args", args);
        if (s.extra() != null) {
            net.minecraft.nbt.CompoundTag x = new net.minecraft.nbt.CompoundTag();
            Tekst.put(x, "A", s.extra());
            t.put("Extra", x);
        }
        return t;
    }

    /**
     * Each argument is a text component wrapped under key A.
     */
    static CompoundTag arg(Component c) {
        CompoundTag a = new CompoundTag();
        Tekst.put(a, "A", c);
        return a;
    }

    static CompoundTag soort(String type) {
        CompoundTag t = new CompoundTag();
        t.putString("Type", type);
        return t;
    }

}
