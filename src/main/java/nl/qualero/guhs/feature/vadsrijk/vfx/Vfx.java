package nl.qualero.guhs.feature.vadsrijk.vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.beleving.Beleving;

/**
 * Stuurt de beeldeffecten van bazen naar de spelers in de buurt.
 *
 * Twee kanalen. De telegraaf gaat als decal op de grond; alles ernaast
 * (deeltjes, golven, stralen, flitsen) zijn korte cosmetische stoten.
 * De castbalk gaat naar wie in het gevecht zit of dicht bij de baas staat.
 */
public final class Vfx {

    /** Bereik van telegraaf-decals; de grootte van de vorm komt er nog bij. */
    public static final double DECAL_BEREIK = 96.0;
    /** Bereik van de korte cosmetische effecten. */
    public static final double COSMETISCH_BEREIK = 64.0;

    private Vfx() {
    }

    private static int groepTeller = 1;

    /** Een nieuw groepsnummer; na een miljoen begint de teller weer bij 1. */
    public static int nieuweGroep() {
        // Returned numbers stay in 1..1,000,000 and are never 0. The first call returns 2, and
        // after 1,000,000 the next is 1, so numbers are reused.
        groepTeller = groepTeller >= 1_000_000 ? 1 : groepTeller + 1;
        return groepTeller;
    }

    /** Alle spelers rond een punt. */
    static List<ServerPlayer> rond(ServerLevel sl, Vec3 v, double r) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            // Squared distances avoid a square root. For r 64 the limit is 4096.
            if (p.distanceToSqr(v) <= r * r) l.add(p);
        }
        return l;
    }

    private static void naar(ServerLevel sl, Vec3 v, double r, String soort, CompoundTag d) {
        for (ServerPlayer p : rond(sl, v, r)) VfxPayloads.stuur(p, soort, d);
    }

    private static void pos(CompoundTag d, String k, Vec3 v) {
        // With an empty prefix the keys are x, y and z; with "a" they become ax, ay and az.
        d.putDouble(k + "x", v.x);
        d.putDouble(k + "y", v.y);
        d.putDouble(k + "z", v.z);
    }

    // -------------------------------------------------------------------------
    // De telegraaf: een decal
    // -------------------------------------------------------------------------

    /** Een vorm op de grond als telegraaf, voor de spelers binnen het bereik. */
    public static void decal(ServerLevel sl, Vorm vorm, Vec3 anker, double richting,
                             int ticks, int kleur, int groep) {
        CompoundTag d = new CompoundTag();
        d.putString("vorm", vorm.soort().name());
        pos(d, "", anker);
        d.putDouble("r", vorm.r());
        d.putDouble("r2", vorm.r2());
        d.putDouble("hoek", vorm.hoek());
        d.putDouble("lengte", vorm.lengte());
        d.putDouble("breedte", vorm.breedte());
        d.putDouble("richting", richting);
        // At least 2 ticks are sent, even when 0 or a negative number is passed.
        d.putInt("ticks", Math.max(2, ticks));
        d.putInt("kleur", kleur);
        d.putInt("groep", groep);
        // The shape's own reach is added, so players near the far edge of a large shape still get
        // it.
        naar(sl, anker, DECAL_BEREIK + vorm.bereik(), "decal", d);
    }

    /** Een lijnvorm van a naar b als één decal. */
    public static void decalLijn(ServerLevel sl, Vec3 a, Vec3 b,
                                 double breedte, int ticks, int kleur, int groep) {
        Vec3 d = b.subtract(a);
        // The length is measured only in x and z, so height is ignored. For a (0,0,0) to b (3,5,4)
        // that gives length 5 and a direction of atan2(4, 3), about 0.93 rad from +x toward +z. A
        // length of at least 0.5 keeps a zero-length line visible.
        decal(sl, Vorm.lijn(Math.max(0.5, Math.sqrt(d.x * d.x + d.z * d.z)), breedte),
                a, Math.atan2(d.z, d.x), ticks, kleur, groep);
    }

    /** Haalt de decals van een groep eerder weg. */
    public static void weg(ServerLevel sl, Vec3 bij, int groep) {
        CompoundTag d = new CompoundTag();
        d.putInt("groep", groep);
        // Only players within 128 of bij receive the removal.
        naar(sl, bij, 128.0, "weg", d);
    }

    // -------------------------------------------------------------------------
    // Niet-telegraaf: korte stoten rond een punt
    // -------------------------------------------------------------------------

    public static void deeltjes(ServerLevel sl, Deeltje soort, Vec3 v, int n,
                                int kleur, double spreid, double snelheid) {
        CompoundTag d = new CompoundTag();
        d.putString("soort", soort.name());
        pos(d, "", v);
        d.putInt("n", n);
        d.putInt("kleur", kleur);
        d.putDouble("spreid", spreid);
        d.putDouble("snel", snelheid);
        naar(sl, v, COSMETISCH_BEREIK, "deeltjes", d);
    }

    public static void golf(ServerLevel sl, Vec3 v, double r, int kleur, int ticks) {
        CompoundTag d = new CompoundTag();
        pos(d, "", v);
        d.putDouble("r", r);
        d.putInt("kleur", kleur);
        d.putInt("ticks", ticks);
        naar(sl, v, COSMETISCH_BEREIK + r, "golf", d);
    }

    /** Een korte straal van a naar b. */
    public static void straal(ServerLevel sl, Vec3 a, Vec3 b, double breedte, int kleur, int ticks) {
        CompoundTag d = new CompoundTag();
        pos(d, "a", a);
        pos(d, "b", b);
        d.putDouble("breedte", breedte);
        d.putInt("kleur", kleur);
        d.putInt("ticks", ticks);
        // Sending from the midpoint with half the length added covers both ends. For a beam 40
        // long, that is 84 from the midpoint.
        naar(sl, a.lerp(b, 0.5), COSMETISCH_BEREIK + a.distanceTo(b) / 2, "straal", d);
    }

    /** Een korte flits op een punt. */
    public static void flits(ServerLevel sl, Vec3 v, double grootte, int kleur) {
        CompoundTag d = new CompoundTag();
        pos(d, "", v);
        d.putDouble("grootte", grootte);
        d.putInt("kleur", kleur);
        naar(sl, v, COSMETISCH_BEREIK, "flits", d);
    }

    /** Een gekleurd spoor achter een entiteit. */
    public static void spoor(ServerLevel sl, Entity e, int kleur, int ticks, double breedte) {
        CompoundTag d = new CompoundTag();
        d.putInt("id", e.getId());
        d.putInt("kleur", kleur);
        d.putInt("ticks", ticks);
        d.putDouble("breedte", breedte);
        naar(sl, e.position(), COSMETISCH_BEREIK, "spoor", d);
    }

    /** Een lichtzuil die rechtop uit een punt omhoog gaat. */
    public static void zuil(ServerLevel sl, Vec3 v, double hoogte, int kleur, int ticks) {
        CompoundTag d = new CompoundTag();
        pos(d, "", v);
        d.putDouble("hoogte", hoogte);
        d.putInt("kleur", kleur);
        d.putInt("ticks", ticks);
        naar(sl, v, COSMETISCH_BEREIK, "zuil", d);
    }

    /** Stuurt een pose van een entiteit naar de spelers in de buurt. */
    public static void pose(ServerLevel sl, Entity e, String soort, int ticks) {
        CompoundTag d = new CompoundTag();
        d.putInt("id", e.getId());
        d.putString("pose", soort);
        d.putInt("ticks", ticks);
        naar(sl, e.position(), COSMETISCH_BEREIK, "pose", d);
    }

    // -------------------------------------------------------------------------
    // Schudden
    // -------------------------------------------------------------------------

    /** Schudt het beeld van de spelers rond deze plek, via {@link Beleving}. */
    public static void schud(ServerLevel sl, Vec3 v, double straal, float sterkte, int ticks) {
        Beleving.schudRond(sl, v, straal, sterkte, ticks);
    }

    // -------------------------------------------------------------------------
    // Castbalk
    // -------------------------------------------------------------------------

    public static void cast(VadsrijkBaas baas, String naamKey, int ticks, boolean onderbreekbaar) {
        // On a non-server level nothing is sent.
        if (!(baas.level() instanceof ServerLevel sl)) return;
        CompoundTag d = new CompoundTag();
        d.putInt("id", baas.getId());
        d.putString("baas", baas.titelKey());
        d.putString("naam", naamKey);
        d.putInt("ticks", ticks);
        d.putBoolean("onderbreek", onderbreekbaar);
        for (ServerPlayer p : kijkers(baas, sl)) VfxPayloads.stuur(p, "cast", d);
    }

    public static void castBreuk(VadsrijkBaas baas, float breuk) {
        if (!(baas.level() instanceof ServerLevel sl)) return;
        CompoundTag d = new CompoundTag();
        d.putInt("id", baas.getId());
        d.putFloat("breuk", breuk);
        for (ServerPlayer p : kijkers(baas, sl)) VfxPayloads.stuur(p, "cast_breuk", d);
    }

    public static void castStop(VadsrijkBaas baas, boolean onderbroken) {
        if (!(baas.level() instanceof ServerLevel sl)) return;
        CompoundTag d = new CompoundTag();
        d.putInt("id", baas.getId());
        d.putBoolean("onderbroken", onderbroken);
        for (ServerPlayer p : kijkers(baas, sl)) VfxPayloads.stuur(p, "cast_stop", d);
    }

    /** Wie de castbalk ziet: in het gevecht van deze baas of dicht bij haar. */
    static List<ServerPlayer> kijkers(VadsrijkBaas baas, ServerLevel sl) {
        List<ServerPlayer> l = new ArrayList<>();
        // At least 40 blocks. A fight radius of 30 gives 46.
        double r = Math.max(40.0, baas.gevechtsStraal() + 16.0);
        for (ServerPlayer p : sl.players()) {
            // Players in the fight are included at any distance in this level. Each player is
            // added at most once.
            if (baas.inGevecht(p) || p.distanceToSqr(baas) <= r * r) l.add(p);
        }
        return l;
    }

    /** Een persoonlijke boodschap die het niveau meldt. */
    public static void niveau(ServerPlayer p, String niveau) {
        CompoundTag d = new CompoundTag();
        d.putString("niveau", niveau);
        VfxPayloads.stuur(p, "niveau", d);
    }
}
