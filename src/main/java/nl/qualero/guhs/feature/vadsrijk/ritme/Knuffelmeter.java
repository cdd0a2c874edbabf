package nl.qualero.guhs.feature.vadsrijk.ritme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.economie.Post;
import nl.qualero.guhs.feature.vadsrijk.hud.Emote;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.taal.Tekst;

/**
 * De knuffelmeter: guhs in de buurt reageren op emotes van de speler, en blije emotes naar wilde
 * guhs in een stad tellen per stad als knuffel. Wie genoeg knuffels verzamelt krijgt munten, een
 * hartjesbril en titels.
 */
public final class Knuffelmeter {

    private Knuffelmeter() {}

    /** Sleutel van de extra spelerdata van de knuffelmeter. */
    public static final String DATA = "uritme";

    /** Binnen zoveel blokken reageren guhs op een emote. */
    static final double STRAAL = 7.0;

    /** Binnen deze afstand knuffelt de dichtstbijzijnde guh terug in plaats van hartjes te geven. */
    static final double KNUFFEL_STRAAL = 3.5;

    /** Hoeveel guhs hooguit tegelijk op één emote reageren. */
    static final int MAX_REACTIES = 4;

    // -- de beloningen ----------------------------------------------------------------------------

    /** Drempels van de knuffelstand per stad, met de munten die elke drempel oplevert. */
    public static final int[] DREMPELS = {5, 15, 25};
    public static final int[] DREMPEL_MUNTEN = {25, 100, 200};
    /**
     * Equal to the last value in DREMPELS on purpose: beloon announces the title when exactly that
     * threshold pays out. A value not in DREMPELS never triggers the announcement, though the
     * title condition still checks beste.
     */
    public static final int TITEL_STAD = 25;                         // zoveel knuffels in EEN stad = "knuffelvriend"

    /** Drempels over alle steden samen. */
    public static final int TOTAAL_BRIL = 50;
    public static final int TOTAAL_TITEL = 120;
    public static final int TOTAAL_TITEL_MUNTEN = 500;

    /** Titel-ids. */
    public static final String TITEL_VRIEND = "uritme_knuffelvriend";
    public static final String TITEL_GROOT = "uritme_grote_knuffelaar";

    // -- data op de speler ------------------------------------------------------------------------
    //
    // Alles in de extra spelerdata onder DATA:
    //   knuffel  : CompoundTag  stad-id -> aantal knuffels in die stad
    //   beloond  : ListTag      "stad:drempel", "titel:vriend", "totaal:50", "totaal:120" - betaalt éénmaal
    //   kvandaag : ListTag      "stad|sleutel" van de guhs die vandaag al geteld zijn; de sleutel is
    //              "npc:<id>" voor een NPC en anders de uuid van de guh
    //   kdag     : LongTag      de Pluizenblaadje.dag waarop kvandaag geldt
    private static final String TAG_KNUFFELS = "knuffel";
    private static final String TAG_BELOOND = "beloond";
    private static final String TAG_VANDAAG = "kvandaag";
    private static final String TAG_KDAG = "kdag";

    static CompoundTag data(ServerPlayer p) {
        return Spelers.data(p).extra(DATA);
    }

    static void titels() {
        // The title predicates are checked against the current counts, separately from the
        // one-time messages in beloon.
        Titels.registreer(new Titels.Titel(TITEL_VRIEND, "gui.guhs.titels.naam." + TITEL_VRIEND,
                ChatFormatting.LIGHT_PURPLE, "minecraft:pink_petals",
                p -> beste(p) >= TITEL_STAD));
        Titels.registreer(new Titels.Titel(TITEL_GROOT, "gui.guhs.titels.naam." + TITEL_GROOT,
                ChatFormatting.GOLD, "minecraft:cake",
                p -> totaal(p) >= TOTAAL_TITEL));
    }

    // -- standen ----------------------------------------------------------------------------------

    /** De knuffelstand in één stad; een onbekende stad telt nul. */
    public static int stand(ServerPlayer p, String stad) {
        return data(p).getCompoundOrEmpty(TAG_KNUFFELS).getIntOr(stad, 0);
    }

    /** Het totaal over alle steden bij elkaar. */
    public static int totaal(ServerPlayer p) {
        int som = 0;
        CompoundTag k = data(p).getCompoundOrEmpty(TAG_KNUFFELS);
        for (String id : k.keySet()) som += k.getIntOr(id, 0);
        return som;
    }

    /** De hoogste stand in één stad - voedt de titel. */
    static int beste(ServerPlayer p) {
        int best = 0;
        CompoundTag k = data(p).getCompoundOrEmpty(TAG_KNUFFELS);
        for (String id : k.keySet()) best = Math.max(best, k.getIntOr(id, 0));
        return best;
    }

    /** Per stad met knuffels; voor het karakterscherm, in Steden-volgorde. */
    public static Map<String, Integer> standen(ServerPlayer p) {
        Map<String, Integer> uit = new LinkedHashMap<>();
        for (Steden.Stad s : Steden.ALLE) {
            int n = stand(p, s.id());
            if (n > 0) uit.put(s.id(), n);
        }
        return uit;
    }

    private static boolean heeft(ListTag l, String sleutel) {
        for (int i = 0; i < l.size(); i++) {
            // getString yields an Optional; an entry that is not a string compares as "" and never
            // matches.
            if (l.getString(i).orElse("").equals(sleutel)) return true;
        }
        return false;
    }

    /**
     * Telt één knuffel voor een guh in een stad op dag {@code dag} (uit {@link Pluizenblaadje#dag}).
     * De sleutel is "npc:&lt;id&gt;" voor een NPC en anders de uuid van de guh. Geeft false als die guh
     * vandaag al geteld is.
     */
    public static boolean tel(ServerPlayer p, String stad, String sleutel, long dag) {
        CompoundTag d = data(p);
        // A missing kdag reads as -1. On a new day the list of guhs already counted is replaced by
        // an empty one, so each guh can count once per day.
        if (d.getLongOr(TAG_KDAG, -1L) != dag) {
            d.putLong(TAG_KDAG, dag);
            d.put(TAG_VANDAAG, new ListTag());
        }
        // Changes go to a copy that is then stored with put, so the tag ends up holding the list
        // even when it was absent.
        ListTag vandaag = d.getListOrEmpty(TAG_VANDAAG).copy();
        // The city is part of the key: city "a" with key "npc:b" gives "a|npc:b", so the same guh
        // can still count once per day in another city.
        String k = stad + "|" + sleutel;
        if (heeft(vandaag, k)) return false;
        vandaag.add(StringTag.valueOf(k));
        d.put(TAG_VANDAAG, vandaag);

        CompoundTag knuffels = d.getCompoundOrEmpty(TAG_KNUFFELS).copy();
        int nieuw = knuffels.getIntOr(stad, 0) + 1;
        knuffels.putInt(stad, nieuw);
        d.put(TAG_KNUFFELS, knuffels);
        // Rewards are paid after the new count is stored, because beloon reads the total from the
        // tag. The save below also covers the reward keys beloon records.
        beloon(p, stad, nieuw);
        Spelers.opgeslagen(p);
        Pluizenblaadje.knuffelNieuws(p, stad, dag);
        return true;
    }

    /**
     * Sets the count without calling beloon. Thresholds passed this way pay out on the next tel,
     * because beloon checks every threshold at or below the new count.
     */
    static void zet(ServerPlayer p, String stad, int aantal) {
        CompoundTag d = data(p);
        CompoundTag knuffels = d.getCompoundOrEmpty(TAG_KNUFFELS).copy();
        knuffels.putInt(stad, aantal);
        d.put(TAG_KNUFFELS, knuffels);
        Spelers.opgeslagen(p);
    }

    /**
     * Wist alle knuffelmeterdata van de speler, ook de dagblokkade en de al uitgekeerde beloningen.
     */
    static void reset(ServerPlayer p) {
        CompoundTag d = data(p);
        d.remove(TAG_KNUFFELS);
        d.remove(TAG_VANDAAG);
        d.remove(TAG_KDAG);
        d.remove(TAG_BELOOND);
        Spelers.opgeslagen(p);
    }

    /**
     * Records the key as it checks it, so it returns true only once per key. Call it only at the
     * moment the reward is really given.
     */
    private static boolean eersteKeer(ServerPlayer p, String sleutel) {
        CompoundTag d = data(p);
        ListTag beloond = d.getListOrEmpty(TAG_BELOOND).copy();
        if (heeft(beloond, sleutel)) return false;
        beloond.add(StringTag.valueOf(sleutel));
        d.put(TAG_BELOOND, beloond);
        return true;
    }

    /** Meldt een bereikte drempel aan de speler, met een level-up-geluid. */
    private static void melding(ServerPlayer p, Component c) {
        p.sendSystemMessage(c.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.6f);
    }

    /** Beloont de drempels die je passeert, elke drempel maar één keer. */
    private static void beloon(ServerPlayer p, String stad, int nieuw) {
        Steden.Stad s = Steden.van(stad);
        // An unknown city id is shown as its raw id.
        Component naam = s == null ? Component.literal(stad) : Component.translatable(s.naamKey());
        for (int i = 0; i < DREMPELS.length; i++) {
            // The count is checked first so that short-circuiting keeps unreached thresholds out
            // of beloond. Swapping the two would mark them as paid too early.
            if (nieuw < DREMPELS[i] || !eersteKeer(p, stad + ":" + DREMPELS[i])) continue;
            Spelers.geefMunten(p, DREMPEL_MUNTEN[i]);
            melding(p, Component.translatable("vadsrijk.uritme.knuffel.drempel", naam, DREMPELS[i], DREMPEL_MUNTEN[i]));
            if (DREMPELS[i] == TITEL_STAD && eersteKeer(p, "titel:vriend")) {
                melding(p, Component.translatable("vadsrijk.uritme.knuffel.titel", Component.translatable("gui.guhs.titels.naam." + TITEL_VRIEND)));
            }
        }
        // Read after tel stored the new count, so this knuffel is included.
        int totaal = totaal(p);
        if (totaal >= TOTAAL_BRIL && eersteKeer(p, "totaal:" + TOTAAL_BRIL)) {
            Post.stuur(p, Cosmetica.kledingItem(GuhClothes.HEART_GLASSES));
            melding(p, Component.translatable("vadsrijk.uritme.knuffel.bril", TOTAAL_BRIL));
        }
        if (totaal >= TOTAAL_TITEL && eersteKeer(p, "totaal:" + TOTAAL_TITEL)) {
            Spelers.geefMunten(p, TOTAAL_TITEL_MUNTEN);
            melding(p, Component.translatable("vadsrijk.uritme.knuffel.titel", Component.translatable("gui.guhs.titels.naam." + TITEL_GROOT)));
        }
    }

    /** Voegt het knuffeltotaal en, als er knuffels zijn, de stand per stad toe aan het karakterscherm. */
    static void karakter(ServerPlayer p, CompoundTag tag) {
        // Entries are added to a copy of the existing list and written back at the end, after what
        // was there.
        ListTag extra = tag.getListOrEmpty("extra").copy();

        // Per stad waar je al eens geknuffeld hebt, in de volgorde van Steden.ALLE.
        MutableComponent uit = Component.empty();
        boolean iets = false;
        for (Map.Entry<String, Integer> e : standen(p).entrySet()) {
            Steden.Stad s = Steden.van(e.getKey());
            // A separator goes before every city except the first.
            if (iets) uit.append(" · ");
            iets = true;
            uit.append(s == null ? Component.literal(e.getKey()) : Component.translatable(s.naamKey())).append(" " + e.getValue());
        }

        CompoundTag totaal = new CompoundTag();
        totaal.putString("k", "vadsrijk.uritme.knuffel.karakter");
        // The total line is always added, also at 0. The per-city line only appears when some city
        // is above 0.
        totaal.putString("a", String.valueOf(totaal(p)));
        extra.add(totaal);

        if (iets) {
            CompoundTag assistent = new CompoundTag();
            assistent.putString("k", "vadsrijk.uritme.knuffel.karakter.steden");
            Tekst.put(assistent, "ac", uit);
            extra.add(assistent);
        }
        tag.put("extra", extra);
    }

    // -- de knuffels ------------------------------------------------------------------------------

    /** Een uitgestelde reactie van een guh op een emote. */
    private record Reactie(long wanneer, UUID guh, nl.qualero.guhs.feature.emotes.Emote emote, @Nullable Vec3 kijk,
            boolean hartjes) {}

    /**
     * Reacties die nog moeten afgaan. De vertraging loopt per guh op, zodat ze na elkaar reageren.
     */
    private static final List<Reactie> WACHT = new ArrayList<>();

    /**
     * Laat de dichtstbijzijnde wakkere guhs op een emote van de speler reageren en telt blije emotes
     * naar wilde guhs in een stad als knuffel. Geeft true als een guh terugknuffelde.
     */
    public static boolean opEmote(ServerPlayer p, Emote keuze) {
        // Not on a server level: no reactions and no counting.
        if (!(p.level() instanceof ServerLevel sl)) return false;
        // The box is square, not round: 7 blocks each way horizontally and 3 up or down. Guhs that
        // carry or ride something, and sleeping RijkGuhs, are left out.
        List<GuhEntity> dichtbij = sl.getEntitiesOfClass(GuhEntity.class,
                new AABB(p.blockPosition()).inflate(STRAAL, 3, STRAAL),
                g -> g.isAlive() && !g.isVehicle() && !g.isPassenger()
                        && !(g instanceof RijkGuh r && Rooster.slaapt(r)));
        dichtbij.sort((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p)));
        // Only the 4 nearest react, and only they can count as knuffels.
        if (dichtbij.size() > MAX_REACTIES) dichtbij = dichtbij.subList(0, MAX_REACTIES);

        long nu = sl.getGameTime();
        boolean antwoordtGeknuffeld = false;

        // SLAAP and WIJS still get a reaction but never count as knuffel.
        boolean blij = switch (keuze) {
            case ZWAAI, KNUFFEL, DANS, JUICH, LACH, HARTJE -> true;
            default -> false;
        };

        long vandaag = Pluizenblaadje.dag(sl);
        for (int i = 0; i < dichtbij.size(); i++) {
            GuhEntity g = dichtbij.get(i);
            // The delays are staggered per rank with 0 to 4 ticks of random: rank 0 at 4 to 8
            // ticks, rank 1 at 10 to 14, rank 3 at 22 to 26.
            long wanneer = nu + 4 + i * 6L + sl.getRandom().nextInt(5);
            nl.qualero.guhs.feature.emotes.Emote emote = null;
            Vec3 kijk = p.getEyePosition();
            boolean hartjes = false;
            switch (keuze) {
                case ZWAAI -> emote = nl.qualero.guhs.feature.emotes.Emote.ZWAAIEN;
                case KNUFFEL -> {
                    // De dichtstbijzijnde die dichtbij genoeg is, knuffelt terug; de rest geeft
                    // hartjes.
                    if (i == 0 && g.distanceTo(p) <= KNUFFEL_STRAAL) {
                        emote = nl.qualero.guhs.feature.emotes.Emote.KNUFFELEN;
                        hartjes = true;
                        antwoordtGeknuffeld = true;
                    } else {
                        emote = nl.qualero.guhs.feature.emotes.Emote.HARTJES;
                    }
                }
                case DANS -> emote = nl.qualero.guhs.feature.emotes.Emote.DANSEN;
                case JUICH -> emote = nl.qualero.guhs.feature.emotes.Emote.VAHOEG;
                case LACH -> emote = i == 0 ? nl.qualero.guhs.feature.emotes.Emote.ROLLEN
                        : nl.qualero.guhs.feature.emotes.Emote.VAHOEG;
                case HARTJE -> {
                    emote = nl.qualero.guhs.feature.emotes.Emote.VERLEGEN;
                    hartjes = true;
                }
                case SLAAP -> emote = nl.qualero.guhs.feature.emotes.Emote.GAPEN;
                // No emote here; the guh looks at a point 12 blocks ahead along the player's gaze.
                case WIJS -> kijk = p.getEyePosition().add(p.getLookAngle().scale(12));
                // Andere emotes krijgen geen reactie en tellen niet mee.
                default -> {
                    // Skips both queueing and counting for this guh.
                    continue;
                }
            }
            WACHT.add(new Reactie(wanneer, g.getUUID(), emote, kijk, hartjes));
            // Alleen blije emotes naar wilde guhs die in een stad staan tellen als knuffel.
            if (blij && !g.isTame()) {
                Steden.Stad s = Steden.op(g.getX(), g.getY(), g.getZ());
                if (s != null) {
                    // Een NPC telt per npc-id, elke andere guh per uuid.
                    String sleutel = g instanceof RijkGuh r && !r.npcId().isEmpty() ? "npc:" + r.npcId() : g.getUUID().toString();
                    if (tel(p, s.id(), sleutel, vandaag)) {
                        // The heart is sent to this player only, and only when the knuffel was
                        // really counted.
                        sl.sendParticles(p, ParticleTypes.HEART, true, false,
                                g.getX(), g.getY() + g.getBbHeight() + 0.4, g.getZ(), 1, 0.1, 0.1, 0.1, 0);
                    }
                }
            }
        }

        if (antwoordtGeknuffeld && !dichtbij.isEmpty()) {
            Entity g = dichtbij.get(0);
            // true shows the message above the hotbar instead of in chat.
            p.sendSystemMessage(Component.translatable("vadsrijk.uritme.knuffel.terug", g.getDisplayName()), true);
        }
        return antwoordtGeknuffeld;
    }

    /** Stuurt vertraagde guh-reacties pas op het juiste moment. */
    static void tick(MinecraftServer server) {
        if (WACHT.isEmpty()) return;
        ServerLevel sl = Vadsrijk.level(server);
        // Without a level every waiting reaction counts as due, so the queue is emptied this tick.
        long nu = sl == null ? Long.MAX_VALUE : sl.getGameTime();
        Iterator<Reactie> it = WACHT.iterator();
        while (it.hasNext()) {
            Reactie r = it.next();
            if (r.wanneer() > nu) continue;
            it.remove();
            Entity e = null;
            // Searched in every level, so a guh in another dimension still reacts.
            for (ServerLevel level : server.getAllLevels()) {
                e = level.getEntity(r.guh());
                if (e != null) break;
            }
            // A reaction for a guh that is gone or dead is dropped, not kept.
            if (!(e instanceof GuhEntity g) || !g.isAlive()) continue;

            if (r.kijk() != null) g.getLookControl().setLookAt(r.kijk().x, r.kijk().y, r.kijk().z, 40, 40);

            // Only replaces an emote the guh started itself, or fills an empty slot. Emotes from
            // another source are left running.
            if (r.emote() != null && (g.emotes.current() == null || g.emotes.source() == GuhEmotes.Source.SELF)) {
                g.emotes.stop();
                if (g.emotes.start(r.emote(), false, GuhEmotes.Source.SELF)) {
                    // The sound plays only when the emote really starts.
                    g.playSound(ModSounds.GUH_HAPPY.get(), 0.6f, g.getVoicePitch());
                }
            }
            if (r.hartjes() && g.level() instanceof ServerLevel gl) {
                gl.sendParticles(ParticleTypes.HEART, g.getX(), g.getY() + g.getBbHeight() + 0.3,
                        g.getZ(), 3, 0.25, 0.15, 0.25, 0.02);
            }
        }
    }

    static void wis() {
        WACHT.clear();
    }
}
