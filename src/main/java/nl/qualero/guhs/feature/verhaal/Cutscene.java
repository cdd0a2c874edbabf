/*
 * Holds immutable scene descriptions and a global registry of them. A Builder collects timed
 * events in lists. bouw copies those lists into a new Cutscene, and registreer also stores it in
 * ALLE under its id, where van and alle read it back. Positions in a scene are relative to an
 * anchor and a rotation, and the two wereld helpers convert them to world space. pauzes and zinOp
 * work out from the lines where playback waits for a click and which line is shown at a given
 * tick.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;

/**
 * Een scène: een tijdlijn in tikken, met plekken ten opzichte van een anker. Wie erin meespeelt
 * (de speler, NPC's, guhs, acteurs), wat ze zeggen, waar ze lopen en kijken, wat de camera doet,
 * en de geluiden, deeltjes, schokken en zwarte beelden. Gebouwd met {@link #maak} en
 * {@link Builder#registreer()}, afgespeeld met {@link Cutscenes#speel}.
 */
public final class Cutscene {
    /**
     * Synchronized, so puts and gets from different threads are serialized, while the
     * LinkedHashMap keeps registration order for alle.
     */
    private static final Map<String, Cutscene> ALLE = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Een tekst van een spreker, {@code ticks} lang vanaf tik {@code t}. Een {@code lied} loopt door
     * (een regel van een lied, of een onderschrift) en wacht niet op een klik.
     */
    public record Zeg(int t, String spreker, String key, int ticks, boolean lied) {}

    /** Een meespeler: de speler, een NPC, een guh of een acteur van een eigen type. */
    public record Acteur(String naam, @Nullable Supplier<? extends EntityType<?>> type, @Nullable GuhNpcEntity.Kind kind,
                         @Nullable GuhVariant variant, Vec3 pos, float yaw, boolean weg,
                         @Nullable Consumer<CompoundTag> nbt) {}

    /** Een beweging of gebaar van een meespeler vanaf tik {@code t}. */
    public record Animatie(String acteur, int t, String naam) {}

    /** Een camerapunt: waar de camera is en waar hij naar kijkt (of wie hij volgt). */
    public record CameraPunt(int t, Vec3 pos, @Nullable Vec3 kijk, @Nullable String volgt, boolean knip) {}

    /** Een lopende meespeler: van tik {@code van} tot {@code tot} naar {@code naar}. */
    public record Loop(String acteur, int van, int tot, Vec3 naar) {}

    /** Een meespeler die vanaf tik {@code t} naar een plek kijkt. */
    public record Kijk(String acteur, int t, Vec3 naar) {}

    /** Een geluid op tik {@code t}. */
    public record Geluid(int t, Supplier<SoundEvent> geluid, float volume, float toon) {}

    /** Deeltjes op tik {@code t} op een plek. */
    public record Deeltjes(int t, ParticleOptions soort, Vec3 pos, int aantal, double spreiding) {}

    /** Een schok van het beeld. */
    public record Schud(int t, float sterkte, int ticks) {}

    /** Een zwart beeld van {@code van} tot {@code tot}. */
    public record Zwart(int van, int tot) {}

    private final String id;
    private final int duur;
    /**
     * lijn and kaart stay null unless bij or kaart was called on the builder.
     */
    @Nullable private final String lijn;
    @Nullable private final String kaart;
    private final double verberg;
    /**
     * Set only through verbergEcht, which also sets the radius.
     */
    private final boolean verbergEcht;
    private final boolean cameraOntwijkt;
    private final int bijStart;
    private final List<Acteur> acteurs;
    private final List<Zeg> zinnen;
    private final List<Animatie> animaties;
    private final List<CameraPunt> camera;
    private final List<Loop> lopen;
    private final List<Kijk> kijken;
    private final List<Geluid> geluiden;
    private final List<Deeltjes> deeltjes;
    private final List<Schud> schokken;
    private final List<Zwart> zwart;

    private Cutscene(Builder b) {
        this.id = b.id;
        this.duur = b.duur;
        this.lijn = b.lijn;
        this.kaart = b.kaart;
        this.verberg = b.verberg;
        this.verbergEcht = b.verbergEcht;
        this.cameraOntwijkt = b.cameraOntwijkt;
        this.bijStart = b.bijStart;
        // List.copyOf takes an unmodifiable snapshot, so later builder calls, or another bouw on
        // the same builder, never change this scene.
        this.acteurs = List.copyOf(b.acteurs);
        this.zinnen = List.copyOf(b.zinnen);
        this.animaties = List.copyOf(b.animaties);
        this.camera = List.copyOf(b.camera);
        this.lopen = List.copyOf(b.lopen);
        this.kijken = List.copyOf(b.kijken);
        this.geluiden = List.copyOf(b.geluiden);
        this.deeltjes = List.copyOf(b.deeltjes);
        this.schokken = List.copyOf(b.schokken);
        this.zwart = List.copyOf(b.zwart);
    }

    /** Begint een nieuwe scène. */
    public static Builder maak(String id) {
        return new Builder(id);
    }

    /** De geregistreerde scène met dit id, of null. */
    @Nullable
    public static Cutscene van(String id) {
        // Only registered scenes are found here; a scene made with bouw alone never is.
        return ALLE.get(id);
    }

    /** Alle geregistreerde scènes, in volgorde van registreren. */
    public static Collection<Cutscene> alle() {
        // Iterating a synchronized map's view requires holding its lock, so the copy is made
        // inside it. Callers get a snapshot that later registrations do not change.
        synchronized (ALLE) {
            return List.copyOf(ALLE.values());
        }
    }

    /** De kijkrichting (yaw, in graden) langs {@code richting}; 0 is naar +z. */
    public static float yawVan(Vec3 richting) {
        // Takes atan2 of (-x, z): direction (0, 0, 1) gives 0, (1, 0, 0) gives -90 and (-1, 0, 0)
        // gives 90. This matches the game's yaw, where a positive value turns toward -x.
        return (float) Math.toDegrees(Math.atan2(-richting.x, richting.z));
    }

    /** De wereldplek van scèneplek {@code lokaal} rond {@code anker}, gedraaid met {@code draai}. */
    public static Vec3 wereld(BlockPos anker, Rotation draai, Vec3 lokaal) {
        // Turns the local x and z in quarter steps around the anchor and keeps y. For example,
        // lokaal (2, 1, 5) with CLOCKWISE_90 becomes (-5, 1, 2), so with anchor (100, 64, 200) the
        // result is (95, 65, 202). NONE falls to the default and leaves x and z unchanged.
        double x = lokaal.x;
        double z = lokaal.z;
        double rx = switch (draai) {
            case CLOCKWISE_90 -> -z;
            case CLOCKWISE_180 -> -x;
            case COUNTERCLOCKWISE_90 -> z;
            default -> x;
        };
        double rz = switch (draai) {
            case CLOCKWISE_90 -> x;
            case CLOCKWISE_180 -> -z;
            case COUNTERCLOCKWISE_90 -> -x;
            default -> z;
        };
        // No half block is added, so a local (0, 0, 0) lands on the anchor block's corner, not its
        // centre.
        return new Vec3(anker.getX() + rx, anker.getY() + lokaal.y, anker.getZ() + rz);
    }

    /** De wereldplek van blok {@code lokaal} rond {@code anker}, gedraaid met {@code draai}. */
    public static BlockPos wereld(BlockPos anker, Rotation draai, BlockPos lokaal) {
        // The vanilla structure transform around pivot ZERO turns the block by the same quarter
        // steps as the Vec3 overload, and then the anchor is added.
        return StructureTemplate.transform(lokaal, Mirror.NONE, draai, BlockPos.ZERO).offset(anker);
    }

    public String id() { return id; }
    public int duur() { return duur; }
    @Nullable public String lijn() { return lijn; }
    @Nullable public String kaart() { return kaart; }
    /** Binnen deze straal worden andere spelers en wezens verborgen (0 = niet). */
    public double verberg() { return verberg; }
    public boolean verbergEcht() { return verbergEcht; }
    public boolean cameraOntwijkt() { return cameraOntwijkt; }
    /** Zoveel tikken staat de speler al op zijn plek voor de scène echt begint. */
    public int bijStart() { return bijStart; }
    public List<Acteur> acteurs() { return acteurs; }
    public List<Zeg> zinnen() { return zinnen; }
    public List<Animatie> animaties() { return animaties; }
    public List<CameraPunt> camera() { return camera; }
    public List<Loop> lopen() { return lopen; }
    public List<Kijk> kijken() { return kijken; }
    public List<Geluid> geluiden() { return geluiden; }
    public List<Deeltjes> deeltjes() { return deeltjes; }
    public List<Schud> schokken() { return schokken; }
    public List<Zwart> zwart() { return zwart; }

    /** De vertaalsleutel van de titel: {@code scene.guhs.<id>.titel}. */
    public String titelKey() {
        return tekstKey("titel");
    }

    /** De vertaalsleutel van tekst {@code key} van deze scène: {@code scene.guhs.<id>.<key>}. */
    public String tekstKey(String key) {
        // For a scene with id feest and key titel, this gives scene.guhs.feest.titel.
        return "scene.guhs." + id + "." + key;
    }

    /**
     * De tikken waarop de scène wacht tot de speler klikt: de laatste tik van elke zin die niet
     * doorloopt (zie {@link Zeg#lied()}), zodat de zin te lezen blijft; oplopend.
     */
    public int[] pauzes() {
        // Each line that is not a song gives its last visible tick, t + ticks - 1; a zeg at 20 for
        // 60 ticks pauses at 79. Lines that end on the same tick give one pause, and songs give
        // none, so a scene made only of songs never waits.
        return zinnen.stream().filter(z -> !z.lied()).mapToInt(z -> z.t() + z.ticks() - 1).distinct().sorted().toArray();
    }

    /** De meespeler met deze naam, of null. */
    @Nullable
    public Acteur acteur(String naam) {
        // Returns the first actor with that name, so a later actor with the same name is never
        // found here.
        for (Acteur a : acteurs) if (a.naam().equals(naam)) return a;
        return null;
    }

    /** De zin die op tik {@code t} te zien is (de laatst begonnen), of null. */
    @Nullable
    public Zeg zinOp(double t) {
        Zeg beste = null;
        for (Zeg z : zinnen) {
            // A line is shown over the half-open range [t, t + ticks). Among overlapping lines the
            // latest start wins, and on equal starts the later one in the list wins because of >=.
            // With lines at 0 for 100 ticks and at 40 for 30 ticks, t = 50 gives the second line
            // and t = 75 the first one again.
            if (z.t() <= t && t < z.t() + z.ticks() && (beste == null || z.t() >= beste.t())) beste = z;
        }
        return beste;
    }

    /** Bouwt een scène op; tikken tellen vanaf het begin, plekken vanaf het anker. */
    public static final class Builder {
        private final String id;
        /**
         * A scene lasts 100 ticks unless duur is called.
         */
        private int duur = 100;
        @Nullable private String lijn;
        @Nullable private String kaart;
        private double verberg;
        private boolean verbergEcht;
        private boolean cameraOntwijkt;
        private int bijStart;
        private final List<Acteur> acteurs = new ArrayList<>();
        private final List<Zeg> zinnen = new ArrayList<>();
        private final List<Animatie> animaties = new ArrayList<>();
        private final List<CameraPunt> camera = new ArrayList<>();
        private final List<Loop> lopen = new ArrayList<>();
        private final List<Kijk> kijken = new ArrayList<>();
        private final List<Geluid> geluiden = new ArrayList<>();
        private final List<Deeltjes> deeltjes = new ArrayList<>();
        private final List<Schud> schokken = new ArrayList<>();
        private final List<Zwart> zwart = new ArrayList<>();

        private Builder(String id) {
            this.id = id;
        }

        public Builder duur(int ticks) { this.duur = ticks; return this; }
        /** De verhaallijn waar de scène bij hoort. */
        public Builder bij(String lijn) { this.lijn = lijn; return this; }
        /** De vertellerskaart ({@link Verteller}) waar de scène bij hoort. */
        public Builder kaart(String kaart) { this.kaart = kaart; return this; }
        /** Verbergt andere spelers en wezens binnen deze straal. */
        public Builder verberg(double straal) { this.verberg = straal; return this; }
        /** Als {@link #verberg}, maar ook voor wezens die de speler zelf meeneemt. */
        public Builder verbergEcht(double straal) { this.verberg = straal; this.verbergEcht = true; return this; }
        /** De camera ontwijkt muren tussen hem en wat hij bekijkt. */
        public Builder cameraOntwijkt() { this.cameraOntwijkt = true; return this; }
        public Builder bijStart(int ticks) { this.bijStart = ticks; return this; }

        /**
         * The player actor is always named speler and has no type, kind or variant. Other calls
         * refer to it by that name.
         */
        public Builder speler(Vec3 pos, float yaw) {
            acteurs.add(new Acteur("speler", null, null, null, pos, yaw, false, null));
            return this;
        }

        public Builder speler(double x, double y, double z, float yaw) { return speler(new Vec3(x, y, z), yaw); }

        public Builder npc(String naam, GuhNpcEntity.Kind kind, Vec3 pos, float yaw) {
            // NPC actors use the GUH_NPC entity type and carry an nbt step that writes the kind's
            // id under the Kind key.
            acteurs.add(new Acteur(naam, nl.qualero.guhs.registry.ModEntities.GUH_NPC, kind, null, pos, yaw, false,
                    tag -> tag.putString("Kind", kind.id())));
            return this;
        }

        public Builder npc(String naam, GuhNpcEntity.Kind kind, double x, double y, double z, float yaw) {
            return npc(naam, kind, new Vec3(x, y, z), yaw);
        }

        public Builder guh(String naam, GuhVariant variant, Vec3 pos, float yaw) {
            // A guh actor has only a variant; type, kind and nbt stay null.
            acteurs.add(new Acteur(naam, null, null, variant, pos, yaw, false, null));
            return this;
        }

        public Builder guh(String naam, GuhVariant variant, double x, double y, double z, float yaw) {
            return guh(naam, variant, new Vec3(x, y, z), yaw);
        }

        public Builder acteur(String naam, Supplier<? extends EntityType<?>> type, Vec3 pos, float yaw) {
            return acteur(naam, type, pos, yaw, null);
        }

        public Builder acteur(String naam, Supplier<? extends EntityType<?>> type, Vec3 pos, float yaw,
                              @Nullable Consumer<CompoundTag> nbt) {
            // Actors of their own type get no kind or variant, and nbt may be null when nothing
            // extra needs writing.
            acteurs.add(new Acteur(naam, type, null, null, pos, yaw, false, nbt));
            return this;
        }

        public Builder acteur(String naam, Supplier<? extends EntityType<?>> type, double x, double y, double z,
                              float yaw, @Nullable Consumer<CompoundTag> nbt) {
            return acteur(naam, type, new Vec3(x, y, z), yaw, nbt);
        }

        /** Een acteur die pas verschijnt als hij in beeld loopt ({@link #in}), op de grond bij x, z. */
        public Builder acteurWeg(String naam, Supplier<? extends EntityType<?>> type, double x, double z, float yaw,
                                 @Nullable Consumer<CompoundTag> nbt) {
            // y is 0 and weg is true; the real height comes from the in call that reveals the
            // actor.
            acteurs.add(new Acteur(naam, type, null, null, new Vec3(x, 0, z), yaw, true, nbt));
            return this;
        }

        /** Laat een verborgen acteur op tik {@code t} verschijnen op x, y, z. */
        public Builder in(String acteur, int t, double x, double y, double z) {
            // Appearing is recorded twice, both on tick t: an in animation, and a zero-length walk
            // (van equal to tot) to the given spot.
            animaties.add(new Animatie(acteur, t, "in"));
            lopen.add(new Loop(acteur, t, t, new Vec3(x, y, z)));
            return this;
        }

        /** Laat een acteur op tik {@code t} verdwijnen bij x, z. */
        public Builder uit(String acteur, int t, double x, double z) {
            // The mirror of in: a zero-length walk to x, 0, z, followed by an uit animation on
            // tick t.
            lopen.add(new Loop(acteur, t, t, new Vec3(x, 0, z)));
            animaties.add(new Animatie(acteur, t, "uit"));
            return this;
        }

        public Builder zeg(int t, String spreker, String key, int ticks) {
            // A spoken line is not a song, so its last tick becomes a pause in pauzes.
            zinnen.add(new Zeg(t, spreker, key, ticks, false));
            return this;
        }

        /** Een regel van een lied (zonder spreker). */
        public Builder lied(int t, String key, int ticks) {
            // A song line gets an empty speaker and lied set to true, so it never creates a pause.
            zinnen.add(new Zeg(t, "", key, ticks, true));
            return this;
        }

        public Builder loop(String acteur, int van, int tot, Vec3 naar) {
            // The Loop holds only the target; van and tot give the ticks over which the actor gets
            // there.
            lopen.add(new Loop(acteur, van, tot, naar));
            return this;
        }

        public Builder loop(String acteur, int van, int tot, double x, double y, double z) {
            return loop(acteur, van, tot, new Vec3(x, y, z));
        }

        public Builder kijk(String acteur, int t, Vec3 naar) {
            kijken.add(new Kijk(acteur, t, naar));
            return this;
        }

        public Builder kijk(String acteur, int t, double x, double y, double z) {
            return kijk(acteur, t, new Vec3(x, y, z));
        }

        /** Alle genoemde meespelers kijken vanaf tik {@code t} naar x, y, z. */
        public Builder kijkAllen(int t, double x, double y, double z, String... wie) {
            // Adds one Kijk per name, all with the same tick and target. Passing no names adds
            // nothing.
            for (String w : wie) kijk(w, t, x, y, z);
            return this;
        }

        public Builder animatie(String acteur, int t, String naam) {
            animaties.add(new Animatie(acteur, t, naam));
            return this;
        }

        public Builder anim(String acteur, int t, String naam) {
            return animatie(acteur, t, naam);
        }

        /** Alle genoemde meespelers springen op tik {@code t}. */
        public Builder springAllen(int t, String... wie) {
            // Records the animation spring for each given actor at the same tick.
            for (String w : wie) animatie(w, t, "spring");
            return this;
        }

        /** Een camerapunt waar de camera vloeiend naartoe beweegt. */
        public Builder camera(int t, Vec3 pos, Vec3 kijk) {
            camera.add(new CameraPunt(t, pos, kijk, null, false));
            return this;
        }

        public Builder cam(int t, double x, double y, double z, double kx, double ky, double kz) {
            return camera(t, new Vec3(x, y, z), new Vec3(kx, ky, kz));
        }

        /** Een harde knip naar een nieuw camerapunt. */
        public Builder cameraKnip(int t, Vec3 pos, Vec3 kijk) {
            camera.add(new CameraPunt(t, pos, kijk, null, true));
            return this;
        }

        public Builder knip(int t, double x, double y, double z, double kx, double ky, double kz) {
            return cameraKnip(t, new Vec3(x, y, z), new Vec3(kx, ky, kz));
        }

        /** Een camerapunt dat een meespeler volgt. */
        public Builder cameraVolgt(int t, Vec3 pos, String acteur) {
            // A following point leaves kijk null and names the actor instead, so these builder
            // methods never set both.
            camera.add(new CameraPunt(t, pos, null, acteur, false));
            return this;
        }

        public Builder cameraKnipVolgt(int t, Vec3 pos, String acteur) {
            camera.add(new CameraPunt(t, pos, null, acteur, true));
            return this;
        }

        public Builder knipVolgt(int t, double x, double y, double z, String acteur) {
            return cameraKnipVolgt(t, new Vec3(x, y, z), acteur);
        }

        public Builder geluid(int t, Supplier<SoundEvent> geluid, float volume, float toon) {
            geluiden.add(new Geluid(t, geluid, volume, toon));
            return this;
        }

        public Builder geluid(int t, SoundEvent geluid, float volume, float toon) {
            // Wraps a ready SoundEvent in a supplier so both overloads store the same record.
            return geluid(t, () -> geluid, volume, toon);
        }

        public Builder deeltjes(int t, ParticleOptions soort, Vec3 pos, int aantal, double spreiding) {
            deeltjes.add(new Deeltjes(t, soort, pos, aantal, spreiding));
            return this;
        }

        public Builder deeltjes(int t, ParticleOptions soort, double x, double y, double z, int aantal, double spreiding) {
            return deeltjes(t, soort, new Vec3(x, y, z), aantal, spreiding);
        }

        public Builder schud(int t, float sterkte, int ticks) {
            schokken.add(new Schud(t, sterkte, ticks));
            return this;
        }

        public Builder zwart(int van, int tot) {
            zwart.add(new Zwart(van, tot));
            return this;
        }

        /** Maakt de scène zonder hem aan te melden. */
        public Cutscene bouw() {
            // Each call takes a fresh snapshot of the builder's lists, so the builder can be
            // extended and built again.
            return new Cutscene(this);
        }

        /** Maakt de scène en meldt hem aan onder zijn id (een latere met hetzelfde id vervangt hem). */
        public Cutscene registreer() {
            Cutscene c = bouw();
            // put replaces any earlier scene with this id, while scenes already handed out keep
            // the old object.
            ALLE.put(id, c);
            return c;
        }
    }
}
