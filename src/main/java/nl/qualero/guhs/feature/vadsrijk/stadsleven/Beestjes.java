/*
 * Spawns and drives the small creatures of a city: loose blobs and mice, cats on roofs, a duck
 * mother with chicks on water, and birds that hop between perches. Each kind is a Groep subclass
 * with a static maak that walks candidate spots from Plekken.rond, keeps only spots inside the
 * same city, and builds its props or entity, or returns null. After that the caller ticks the
 * group, and tick returns whether it should live on; only a departed bird returns false. Every
 * creature plays its ambient sounds only when Babbels.iemandHoort finds a watching player close
 * by.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;

/**
 * De kleine wezentjes van het rijk: blubguhs, pieppiepmuisjes, katten,
 * eendjes en vogeltjes.
 *
 * <p>In de stad lopen blubguhs en muisjes los rond. Op het water
 * zwemmen eendjes (moeder + sliert kuikens). Op daken zitten katten
 * en op lantaarns en zitplekken strijken vogeltjes neer.
 *
 * <h2>Rond, niet door de muren</h2> Een diertje verschijnt op
 * grond ({@link Plekken.Soort#GROND}) en kiest alleen een nieuwe route
 * als die loopbaar is; blobs en muisjes lopen niet over blokhoeken heen.
 */
final class Beestjes {
    static final String MUIS_MODEL = "pieppiepmuisje";
    static final String MUIS_TEX = "textures/entity/pieppiepmuisje.png";
    static final String MUIS_ROZE = "textures/vadsrijk/vriendjes/muisje_roze.png";
    /**
     * Share of the DIERTJE ceiling reserved for blobs; the rest goes to mice through muisMax.
     */
    static final float BLOB_KANS = 0.30f;

    private Beestjes() {}

    /** max. blobs voor een stad: een deel van het diertjes-plafond van het niveau */
    static int blobMax(Steden.Stad stad, StadsLeven.Niveau n) {
        // Example: if DIERTJE.max(n) is 10, this gives round(3.0) = 3 blobs.
        return Math.round(Groep.Soort.DIERTJE.max(n) * BLOB_KANS);
    }

    static int muisMax(Steden.Stad stad, StadsLeven.Niveau n) {
        int max = Groep.Soort.DIERTJE.max(n);
        // Mice get what blobs leave, further capped at 70% of the ceiling scaled by the city's
        // muizen() factor; with ceiling 10 and blob cap 3, a factor of 1.0 gives min(7, 7) = 7 and
        // 0.5 gives min(7, round(3.5)) = 4.
        return Math.min(max - blobMax(stad, n), (int) Math.round(max * 0.7f * stad.muizen()));
    }

    /** volgende wordt blob of muis? null als beide vol zitten;
     * mag er maar één, dan die, anders willekeurig naar vrije plekken gewogen */
    @Nullable
    static Boolean volgendeIsBlob(
        Steden.Stad stad, StadsLeven.Niveau n, int blobs, int muizen, RandomSource r) {
        boolean blobMag = blobs < blobMax(stad, n);
        boolean muisMag = muizen < muisMax(stad, n);
        if (!blobMag && !muisMag) return null;
        // Exactly one kind still has room, so that kind is chosen without rolling.
        if (blobMag != muisMag) return blobMag;
        int bOver = blobMax(stad, n) - blobs;
        int mOver = muisMax(stad, n) - muizen;
        // Both have room, so bOver + mOver is positive and nextInt is valid; with 2 blob slots and
        // 5 mouse slots free, a blob comes out with chance 2 in 7.
        return r.nextInt(bOver + mOver) < bOver;
    }

    static SoundEvent geluid(String id) {
        // Builds a variable-range sound event under the mod's own namespace; geluidMc does the
        // same for the default minecraft namespace.
        return SoundEvent.createVariableRangeEvent(Guhs.id(id));
    }

    static SoundEvent geluidMc(String id) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(id));
    }

    /** Één los beestje: huppelt (blob) of loopt (muisje) rond, pauzeert dan en
     * speelt een animatie (eten, zitten, piepen). */
    static final class Diertje extends Groep {
        final boolean blob;
        final LevenProp f;
        final Loper loper;
        /**
         * Ticks left to stand still before trying a new route.
         */
        int pauze;

        private Diertje(String sleutel, Steden.Stad stad, boolean blob, LevenProp f) {
            super(sleutel, Groep.Soort.DIERTJE, stad);
            this.blob = blob;
            this.f = lid(f);
            // Blobs get a much lower speed than mice but a much higher huppel value, both handed
            // to the Loper that moves the prop.
            this.loper = new Loper(f.position(), blob ? 0.075 : 0.17);
            loper.huppel = blob ? 0.38 : 0.06;
            // The first route attempt comes 20 ticks after spawning.
            this.pauze = 20;
        }

        @Nullable
        static Diertje maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r, boolean blob) {
            // Ground spots between 6 blocks and six short of the group's sight range; the first
            // one inside this city is used.
            for (Plekken.Plek p : Plekken.rond(sl, bij, 6, Groep.Soort.DIERTJE.zicht - 6, Plekken.Soort.GROND, r)) {
                if (Steden.op(p.midden()) != stad) continue;
                LevenProp f =
                    blob
                        ? LevenProp.maak(sl, p.midden(), r.nextFloat() * 360f, "blubguh", BlubLook.textuur(r), "blubguh", "idle", 0.6f, false)
                        : LevenProp.maak(sl, p.midden(), r.nextFloat() * 360f, MUIS_MODEL, r.nextInt(4) == 0 ? MUIS_ROZE : MUIS_TEX, MUIS_MODEL, "idle", 0.9f + r.nextFloat() * 0.2f, false);
                // A failed prop ends the whole attempt rather than trying the next spot.
                if (f == null) return null;
                sl.sendParticles(blob ? ParticleTypes.SPLASH : ParticleTypes.POOF, p.midden().x, p.midden().y + 0.2, p.midden().z, 3, 0.15, 0.1, 0.15, 0.01);
                return new Diertje(StadsLeven.nieuweSleutel("diertje"), stad, blob, f);
            }
            return null;
        }

        @Override
        Vec3 midden() {
            return f.position();
        }

        @Override
        boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();
            // While walking, each tick moves the prop one Loper step; the tick on which it stops
            // sets the pause and a rest animation.
            if (loper.beweegt()) {
                f.zet(loper.stap(sl));
                if (!loper.beweegt()) {
                    // Blobs rest 30 to 99 ticks, mice 15 to 74.
                    pauze = blob ? 30 + r.nextInt(70) : 15 + r.nextInt(60);
                    f.anim(blob ? (r.nextInt(3) == 0 ? "blij" : "idle") : pick(r, "idle", "eet", "zit", "piep", "blij"));
                }
                return true;
            }
            // Pre-decrement, so a pause of 20 gives 19 idle ticks and the route attempt on the
            // 20th.
            if (--pauze > 0) return true;
            // nieuwe willekeurige route proberen
            for (int poging = 0; poging < 4; poging++) {
                // Random heading and a distance of 2 to 6 blocks.
                double a = r.nextDouble() * Math.PI * 2, d = 2 + r.nextDouble() * 4;
                Vec3 van = loper.pos, naar = new Vec3(van.x + Math.cos(a) * d, van.y, van.z + Math.sin(a) * d);
                // Ground height is looked up from the current Y; NaN means no ground was found
                // there, so this attempt is dropped.
                double g = Plekken.grondY(sl, naar.x, van.y, naar.z);
                if (Double.isNaN(g)) continue;
                naar = new Vec3(naar.x, g, naar.z);
                // The target must stay inside this city and be reachable from the current spot per
                // Plekken.loopbaar, which keeps blobs and mice from crossing block corners.
                if (Steden.op(naar) != stad || !Plekken.loopbaar(sl, van, naar, 1)) continue;
                loper.naar(naar);
                f.anim(blob ? "walk" : "walk");
                // One in 5 for a blob, one in 4 for a mouse, and only if someone can hear it.
                if (r.nextInt(blob ? 5 : 4) == 0 && Babbels.iemandHoort(sl, f.position())) {
                    sl.playSound(null, f.getX(), f.getY(), f.getZ(),
                        blob ? geluid("blubguh.huppelen") : geluid("entity.pieppiepmuisje.ambient"), SoundSource.NEUTRAL, 0.18f, blob ? 1.3f + r.nextFloat() * 0.3f : 1.1f + r.nextFloat() * 0.3f);
                }
                return true;
            }
            // All four attempts failed, so wait another 20 ticks before trying again.
            pauze = 20;
            return true;
        }
    }

    static String pick(RandomSource r, String... s) {
        return s[r.nextInt(s.length)];
    }

    // een kat zit meestal, af en toe draait ze zich om of gaat ze staan
    static final class Kat extends Groep {
        final LevenKat kat;
        int volgende;

        private Kat(Steden.Stad stad, LevenKat kat) {
            super(StadsLeven.nieuweSleutel("kat"), Groep.Soort.KAT, stad);
            this.kat = lid(kat);
            // First pose change comes at tick 200.
            this.volgende = 200;
        }

        @Nullable
        static Kat maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
            // op een dak, zodat ze niet midden in de weg zit
            for (Plekken.Plek p : Plekken.rond(sl, bij, 8, Groep.Soort.KAT.zicht - 4, Plekken.Soort.DAK, r)) {
                // Roof spots only, inside this city and where StadsLeven.vrij accepts a radius of
                // 3 around the spot.
                if (Steden.op(p.midden()) != stad || !StadsLeven.vrij(p.midden(), 3)) continue;
                LevenKat k = StadslevenRegistry.KAT.get().create(sl, EntitySpawnReason.EVENT);
                if (k == null) return null;
                k.kleed(sl);
                Vec3 m = p.midden();
                k.snapTo(m.x, m.y, m.z, r.nextFloat() * 360f, 0);
                k.addTag("guhs_vr_stadsleven");
                // The UUID is recorded in EIGEN before the entity joins the world, and taken out
                // again below if addFreshEntity refuses it, so EIGEN does not keep an id for an
                // entity that never spawned.
                StadsLeven.EIGEN.add(k.getUUID());
                if (!sl.addFreshEntity(k)) {
                    StadsLeven.EIGEN.remove(k.getUUID());
                    return null;
                }
                return new Kat(stad, k);
            }
            return null;
        }

        @Override
        Vec3 midden() {
            return kat.position();
        }

        @Override
        boolean tick(ServerLevel sl) {
            t++;
            if (t >= volgende) {
                RandomSource r = sl.getRandom();
                // Next change comes 160 to 459 ticks later.
                volgende = t + 160 + r.nextInt(300);
                // One in 5 she stands up; otherwise she sits and turns body and head together by
                // up to 60 degrees either way.
                int k = r.nextInt(5);
                if (k == 0) {
                    kat.setInSittingPose(false); // even opstaan… en weer neer
                } else {
                    kat.setInSittingPose(true);
                    float yaw = kat.getYRot() + (r.nextFloat() - 0.5f) * 120;
                    kat.setYRot(yaw);
                    kat.setYHeadRot(yaw);
                    kat.setYBodyRot(yaw);
                }
                if (r.nextInt(4) == 0 && Babbels.iemandHoort(sl, kat.position())) {
                    sl.playSound(null, kat.getX(), kat.getY(), kat.getZ(),
                        geluidMc("entity.cat.ambient"), SoundSource.NEUTRAL, 0.25f, 1.1f + r.nextFloat() * 0.2f);
                }
            }
            return true;
        }
    }

    // eendmoeder zwemt over het water, kuikens in een sliertje achter haar aan
    static final class Eendjes extends Groep {
        static final String MODEL = "guh_eendje";
        static final String TEX = "textures/entity/guh_eendje.png";
        static final String KUIKEN = "textures/entity/guh_eendje_kuiken.png";

        final LevenProp moeder;
        final List<LevenProp> kuikens = new ArrayList<>();
        /**
         * Newest point last; capped at 80 points spaced over 0.2 apart, so at least 16 blocks of
         * path.
         */
        final ArrayDeque<Vec3> spoor = new ArrayDeque<>(); // het pad van de moeder = waar de kuikens lopen
        /**
         * Surface height the ducks float at, the water block's Y plus 0.82; natteLijn turns it
         * back into the block layer.
         */
        final double waterY;
        Vec3 pos;
        @Nullable
        Vec3 doel;
        int pauze = 40;

        private Eendjes(Steden.Stad stad, LevenProp moeder, double waterY) {
            super(StadsLeven.nieuweSleutel("eendjes"), Groep.Soort.EENDJES, stad);
            this.moeder = lid(moeder);
            this.waterY = waterY;
            this.pos = moeder.position();
        }

        @Nullable
        static Eendjes maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
            for (Plekken.Plek p : Plekken.rond(sl, bij, 8, Groep.Soort.EENDJES.zicht - 4, Plekken.Soort.WATER, r)) {
                if (Steden.op(p.midden()) != stad) continue;
                // The 7 by 7 square around the spot holds 49 positions; at least 14 must be water.
                if (waterRond(sl, p.pos(), 3) < 14) continue; // écht open water, geen kuil
                double y = p.pos().getY() + 0.82;
                Vec3 m = new Vec3(p.pos().getX() + 0.5, y, p.pos().getZ() + 0.5);
                LevenProp moe = LevenProp.maak(sl, m, r.nextFloat() * 360f, MODEL, TEX, MODEL, "zwem", 1.0f, false);
                if (moe == null) return null;
                Eendjes e = new Eendjes(stad, moe, y);
                // Three chicks start on the mother's spot with her heading; a chick that fails to
                // spawn is skipped, so a family may have fewer.
                for (int i = 0; i < 3; i++) {
                    LevenProp k = LevenProp.maak(sl, m, moe.getYRot(), MODEL, KUIKEN, MODEL, "zwem", 0.55f, false);
                    if (k != null) e.kuikens.add(e.lid(k));
                }
                return e;
            }
            return null;
        }

        /** hoeveel water-blokken in een vierkant om {@code c} (op dezelfde hoogte) */
        static int waterRond(ServerLevel sl, BlockPos c, int r) {
            int n = 0;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    if (Plekken.water(sl, c.offset(dx, 0, dz))) n++;
            // Counts (2r+1)² positions on c's own layer, 49 for r = 3.
            return n;
        }

        /**
         * Controleert of de lijn van a naar b over water loopt, met ook een
         * strook *rond* de route, anders duikt de eend de kant in.
         */
        private boolean natteLijn(ServerLevel sl, Vec3 a, Vec3 b) {
            double d = a.distanceTo(b);
            // Samples at most 0.5 blocks apart, endpoints included; a 3-block line gives n = 6 and
            // 7 samples.
            int n = Math.max(1, (int) Math.ceil(d / 0.5));
            int y = (int) Math.floor(waterY - 0.82);
            for (int i = 0; i <= n; i++) {
                Vec3 v = a.lerp(b, (double) i / n);
                // The centre and four points 0.7 blocks off along each axis must all be water, so
                // the duck keeps a margin from the bank.
                if (!Plekken.water(sl, BlockPos.containing(v.x, y, v.z))) return false;
                for (int[] o : new int[][] {
                    { 1, 0 },
                    { -1, 0 },
                    { 0, 1 },
                    { 0, -1 },
                })
                    if (!Plekken.water(sl, BlockPos.containing(v.x + o[0] * 0.7, y, v.z + o[1] * 0.7))) return false;
            }
            return true;
        }

        @Override
        Vec3 midden() {
            return pos;
        }

        @Override
        boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();

            // vaart over het water; nieuwe koers alleen via écht open water (géén kades)
            if (doel == null) {
                // Only counts down while there is no target; the pause is reset whether or not a
                // wet line was found within six tries of 2 to 7 blocks.
                if (--pauze <= 0) {
                    for (int poging = 0; poging < 6 && doel == null; poging++) {
                        double a = r.nextDouble() * Math.PI * 2, d = 2 + r.nextDouble() * 5;
                        Vec3 n = new Vec3(pos.x + Math.cos(a) * d, waterY, pos.z + Math.sin(a) * d);
                        if (natteLijn(sl, pos, n)) doel = n;
                    }
                    pauze = 30 + r.nextInt(60);
                }
            } else {
                Vec3 d = doel.subtract(pos);
                double l = d.horizontalDistance();
                if (l < 0.05) doel = null;
                else pos = pos.add(d.scale(Math.min(1, 0.045 / l)));
            }
            // Bob of 0.03 up and down with a period of about 52 ticks.
            double bob = Math.sin(t * 0.12) * 0.03;
            moeder.zet(new Vec3(pos.x, waterY + bob, pos.z));

            // kuikens sliert achter haar aan: op vaste afstand langs haar spoor
            if (spoor.isEmpty() || spoor.peekLast().distanceToSqr(pos) > 0.04) {
                spoor.addLast(pos);
                if (spoor.size() > 80) spoor.removeFirst();
            }
            Vec3[] punten = spoor.toArray(new Vec3[0]);
            for (int i = 0; i < kuikens.size(); i++) {
                // Chick i trails 0.8 × (i + 1) along the path, walking segments from the newest
                // point back; chick 0 sits 0.8 back, chick 2 sits 2.4 back.
                double nodig = 0.8 * (i + 1);
                double gehad = 0;
                Vec3 p = pos;
                for (int j = punten.length - 1; j > 0; j--) {
                    double s = punten[j].distanceTo(punten[j - 1]);
                    if (gehad + s >= nodig) {
                        // Interpolates inside the segment where the needed length is reached; on a
                        // trail too short the loop ends with p at the oldest point.
                        p = punten[j].lerp(punten[j - 1], (nodig - gehad) / s);
                        break;
                    }
                    gehad += s;
                    p = punten[j - 1];
                }
                kuikens
                    .get(i)
                    .zet(new Vec3(p.x, waterY + Math.sin(t * 0.15 + i) * 0.03 - 0.05, p.z));
            }
            // Every 120 ticks there is a one in 3 chance of a chick peep.
            if (t % 120 == 0 && r.nextInt(3) == 0 && Babbels.iemandHoort(sl, pos)) {
                sl.playSound(null, pos.x, pos.y, pos.z,
                    geluid("waterdiertjes.kuiken_piep"), SoundSource.NEUTRAL, 0.22f, 1.2f + r.nextFloat() * 0.3f);
            }
            return true;
        }
    }

    // flapt tussen zitplekken, pikt even, vliegt door voor een volgende
    static final class Vogel extends Groep {
        static final String[][] SOORTEN = {
            // {model, textuur, idle, fly, peck}
            { "pluisvinkje", "textures/entity/pluisvinkje.png", "animation.pluisvinkje.idle", "animation.pluisvinkje.fly", "animation.pluisvinkje.peck" },
            { "kaasmeesje", "textures/entity/kaasmeesje.png", "animation.kaasmeesje.idle", "animation.kaasmeesje.fly", "animation.kaasmeesje.peck" },
        };
        final LevenProp f;
        /**
         * The chosen row of SOORTEN.
         */
        final String[] s;
        Vec3 van;
        Vec3 naar;
        /**
         * Ticks flown in the current flight; duur is its total length.
         */
        int k;
        int duur;
        /**
         * weg marks the last flight out of the city; its arrival ends the group.
         */
        boolean vliegt, weg;
        int zit;
        /**
         * Counted on each landing; after the fourth the bird leaves.
         */
        int perches; // hoeveel keer al gezeten

        private Vogel(Steden.Stad stad, LevenProp f, String[] s) {
            super(StadsLeven.nieuweSleutel("vogel"), Groep.Soort.VOGEL, stad);
            this.f = lid(f);
            this.s = s;
            this.van = f.position();
            this.naar = f.position();
        }

        /** Een zitplek: lantaarn-topje of bank-zitstuk. null als er geen is. */
        @Nullable
        static Vec3 zitplek(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r, double rMax) {
            // One in 3 goes for a bench seat, otherwise a lamp.
            Plekken.Soort soort = r.nextInt(3) == 0 ? Plekken.Soort.ZIT : Plekken.Soort.LAMP;
            for (Plekken.Plek p : Plekken.rond(sl, bij, 2, rMax, soort, r)) {
                if (Steden.op(p.midden()) != stad) continue;
                BlockPos b = p.pos();
                if (soort == Plekken.Soort.ZIT) {
                    // A seat perch sits one block above the seat block's base.
                    return new Vec3(b.getX() + 0.5, b.getY() + 1.0, b.getZ() + 0.5);
                }
                double top =
                    sl.getBlockState(b.below()).getShape(sl, b.below()).max(Direction.Axis.Y);
                // A lamp perch sits on the top of the collision shape of the block below, but
                // never lower than half a block above its base.
                return new Vec3(b.getX() + 0.5, b.below().getY() + Math.max(0.5, top), b.getZ() + 0.5);
            }
            return null;
        }

        @Nullable
        static Vogel maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
            Vec3 zit = zitplek(sl, stad, bij, r, Groep.Soort.VOGEL.zicht - 6);
            if (zit == null) return null;
            String[] s = SOORTEN[r.nextInt(SOORTEN.length)];
            double a = r.nextDouble() * Math.PI * 2;
            // The bird starts 14 blocks away horizontally and 7 up, then flies in with the fly
            // animation.
            Vec3 start = zit.add(Math.cos(a) * 14, 7, Math.sin(a) * 14);
            LevenProp f = LevenProp.maak(sl, start, 0, s[0], s[1], s[0], s[3], 1.0f, false);
            if (f == null) return null;
            Vogel v = new Vogel(stad, f, s);
            v.vlieg(start, zit);
            return v;
        }

        void vlieg(Vec3 a, Vec3 b) {
            this.van = a;
            this.naar = b;
            this.k = 0;
            // Flight ticks are distance / 0.28, at least 10; the opening flight of √245 ≈ 15.65
            // blocks takes 55 ticks.
            this.duur = Math.max(10, (int) (a.distanceTo(b) / 0.28));
            this.vliegt = true;
            this.f.anim(s[3]);
        }

        @Override
        Vec3 midden() {
            return f.position();
        }

        @Override
        boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();
            if (vliegt) {
                k++;
                double x = Math.min(1.0, (double) k / duur);
                // Smoothstep; at x = 0.5 the bird is halfway and the sine arc adds its full 1.5
                // blocks of height.
                double e = x * x * (3 - 2 * x); // vloeiend optrekken en afremmen
                Vec3 h = van.lerp(naar, e).add(0, Math.sin(x * Math.PI) * 1.5, 0); // een kleine boog erbovenop
                f.zet(h);
                if (x >= 1.0) {
                    vliegt = false;
                    // A departure has landed in the air, and returning false ends the group.
                    if (weg) return false;
                    f.anim(s[2]);
                    // Sits for 120 to 379 ticks.
                    zit = 120 + r.nextInt(260);
                    perches++;
                }
                return true;
            }
            // op een zit-plek; af en toe pikken
            if (t % 50 == 0) {
                f.anim(r.nextInt(3) == 0 ? s[4] : s[2]);
                if (r.nextInt(5) == 0) f.setYRot(f.getYRot() + (r.nextFloat() - 0.5f) * 140);
                if (r.nextInt(6) == 0 && Babbels.iemandHoort(sl, f.position())) {
                    sl.playSound(null, f.getX(), f.getY(), f.getZ(),
                        SoundEvents.PARROT_AMBIENT, SoundSource.NEUTRAL, 0.2f, 1.7f + r.nextFloat() * 0.3f);
                }
            }
            if (--zit <= 0) {
                // Nog een keer vliegen naar een volgende zitplek, of vertrekken
                Vec3 nieuw = perches < 4 ? zitplek(sl, stad, f.position(), r, 18) : null;
                // A perch within 2 blocks counts as none, and the bird departs 20 blocks out and
                // 12 up instead.
                if (nieuw != null && nieuw.distanceToSqr(f.position()) > 4) {
                    vlieg(f.position(), nieuw);
                } else {
                    double a = r.nextDouble() * Math.PI * 2;
                    weg = true;
                    vlieg(f.position(), f.position().add(Math.cos(a) * 20, 12, Math.sin(a) * 20));
                }
            }
            return true;
        }
    }
}
