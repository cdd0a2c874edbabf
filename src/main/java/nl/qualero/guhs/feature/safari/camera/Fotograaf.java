package nl.qualero.guhs.feature.safari.camera;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.gedrag.Bewoners;
import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.safari.momenten.Momenten;
import nl.qualero.guhs.feature.safari.spullen.SafariGeluid;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De fotograaf bepaalt wat er vanuit het oog van de speler in beeld ligt en
 * beoordeelt de foto: grootte, zichtlijn, houding en context.
 */
public final class Fotograaf {

    /** Maximale afstand tot het dier bij zoomen. */
    static final double VER_ZOOM = 64;
    /** Maximale afstand zonder zoom. */
    static final double VER_SNEL = 24;

    /** Half het beeldveld als grenshoek, in radialen. */
    static final double HALF_ZOOM = 0.075, HALF_SNEL = 0.55;

    /** Munten per ster (index 0 ongebruikt). */
    static final int[] STER_MUNTEN = { 0, 10, 20, 40 };

    /** Geeft voor een soort aan of de munten verdubbeld worden. */
    public static volatile java.util.function.Predicate<String> JARIG = s -> false;

    /** Spelervlag: de eerstvolgende foto levert dubbele munten op. */
    public static final String VROEGE_VOGEL = "vroege_vogel";

    /**
     * De dieren die bij de laatste {@link #kijk} in beeld stonden.
     *
     * <p>ThreadLocal: per thread bijgehouden.
     */
    @Nullable
    private static final ThreadLocal<List<SafariDier>> IN_BEELD =
            ThreadLocal.withInitial(List::of);

    /** Een opname van de speler. */
    public static Foto klik(ServerPlayer p, boolean zoom) { return klik(p, zoom, false); }

    /**
     * Een opname van de speler; {@code goud} markeert de foto als gouden opname.
     * Geeft {@code null} als er geen dier in beeld was.
     */
    public static Foto klik(ServerPlayer p, boolean zoom, boolean goud) {
        ServerLevel level = p.level();
        level.playSound(p, p.blockPosition(), SafariGeluid.CAMERA.get(), SoundSource.PLAYERS, 0.8f, 1f);
        Foto f = kijk(level, p.getEyePosition(), p.getLookAngle(), zoom);
        if (f == null) {
            // Niets in beeld: lege uitslag.
            ModNetworking.sendTo(p, new CameraPayloads.Uitslag(new CompoundTag(), 0, 0, 0));
            return null;
        }
        // Alle dieren in beeld merken dat ze gefotografeerd zijn.
        for (SafariDier d : IN_BEELD.get()) Bewoners.gefotografeerd(p, d);
        // Clear the list once it has been used, so a later photo on this thread never reuses
        // animals from this one.
        IN_BEELD.set(List.of());
        long dag = Klok.dag();
        CompoundTag tag = f.tag(dag, p.getGameProfile().name());
        if (goud) tag.putBoolean("Goud", true);
        if (nachtfoto(level, f)) tag.putBoolean("Nacht", true);
        // The return value is the number of stars this species already had. Coins are only paid
        // for stars above that number.
        int was = SafariSpeler.registreerFoto(p, ParkData.get().dexSoort(f.soort()), f.sterren(), tag);

        // The flag is used up by any photo with an animal in view, even one that earns no new
        // stars.
        boolean vroeg = SafariSpeler.vlag(p, VROEGE_VOGEL);
        if (vroeg) SafariSpeler.zetVlag(p, VROEGE_VOGEL, false);
        int keer = (JARIG.test(f.soort()) || vroeg) ? 2 : 1;
        int munten = 0;
        // Each star level pays once per species through its own key. Example: was 1, 3 stars,
        // doubled: (20 + 40) * 2 = 120 coins.
        for (int k = was + 1; k <= f.sterren(); k++) {
            int n = STER_MUNTEN[k] * keer;
            if (SafariMunten.verdienEens(level.getServer(), p.getUUID(), "foto." + f.soort() + "." + k, n, "foto")) munten += n;
        }
        // Vroege vogel zonder nieuwe sterren krijgt toch een kleine beloning.
        if (vroeg && munten == 0) {
            // Paid through geef rather than verdienEens, so this bonus has no per-star key.
            munten = 10;
            SafariMunten.geef(p, munten, "vroege vogel");
        }
        // Dagmissies: elke missie telt maximaal één keer per dag.
        int missies = 0; List<Missies.Missie> vandaag = Missies.van(dag);
        // The key depends on the mission's position in the day's list. Missies.van gives the same
        // order for the same day.
        for (int i = 0; i < vandaag.size(); i++)
            if (vandaag.get(i).klopt(f)
                    && SafariSpeler.telDag(level.getServer(), p.getUUID(), "missie" + i, 1, 1) > 0) missies++;
        if (missies > 0) SafariMunten.geef(p, missies * Missies.MUNTEN, "missie");
        ModNetworking.sendTo(p, new CameraPayloads.Uitslag(tag, was, munten, missies));
        return f;
    }

    /** Nachtfoto: het is donker buiten en het dier slaapt niet. */
    static boolean nachtfoto(ServerLevel level, Foto f) {
        return level.isDarkOutside() && !f.slaapt();
    }

    /** Decor-dieren tellen niet mee voor de camera. */
    private static boolean decor(SafariDier d) {
        var s = ParkData.get().soort(d.soort());
        return s != null && s.decor();
    }

    /**
     * Wat ligt er in beeld, en hoe mooi? {@code zoom} kijkt ver en smal,
     * zonder zoom kort en breed. Geen dier in beeld: {@code null}.
     */
    @Nullable
    public static Foto kijk(ServerLevel level, Vec3 oog, Vec3 richting, boolean zoom) {
        double ver = zoom ? VER_ZOOM : VER_SNEL;
        double half = zoom ? HALF_ZOOM : HALF_SNEL;
        Vec3 kijk = richting.normalize();
        AABB doos = new AABB(oog, oog).inflate(ver);

        // Alle zichtbare dieren binnen de beeldhoek; het onderwerp is wie het dichtst bij de kijkas staat.
        List<SafariDier> inBeeld = new ArrayList<>();
        // besteHoek starts at MAX_VALUE, so the first visible candidate always becomes the
        // subject.
        SafariDier beste = null; double besteHoek = Double.MAX_VALUE;
        int[] besteZicht = null;   // zichtresultaat van de beste kandidaat
        for (SafariDier d : level.getEntitiesOfClass(SafariDier.class, doos,
                d -> !d.soort().isEmpty() && d.isAlive() && !decor(d))) {
            Vec3 m = d.getBoundingBox().getCenter();
            double afstand = m.distanceTo(oog);
            // Distance is measured to the centre of the bounding box.
            if (afstand > ver || afstand < 0.5) continue;  // te ver of te dichtbij
            // Clamped because rounding can push the dot product just past ±1, and acos then
            // returns NaN.
            double hoek = Math.acos(Math.max(-1, Math.min(1, m.subtract(oog).normalize().dot(kijk))));
            // Beeldveld met 35% marge, plus de halve schijnbare grootte van het dier.
            double rand = half * 1.35 + Math.atan(Math.max(d.getBbWidth(), d.getBbHeight()) / 2.0 / afstand);
            if (hoek > rand) continue;
            int[] zicht = zicht(level, oog, d);
            if (zicht[0] == 0) continue;                   // geen enkel punt zichtbaar
            inBeeld.add(d);
            // Every visible animal in the frame counts toward context, but only the one closest to
            // the view axis is scored.
            if (hoek < besteHoek) { besteHoek = hoek; beste = d; besteZicht = zicht; }
        }
        if (beste == null) return null;

        SafariDier d = beste;
        IN_BEELD.set(List.copyOf(inBeeld));
        Vec3 m = d.getBoundingBox().getCenter();
        double afstand = m.distanceTo(oog);
        // Schijnbare grootte als deel van het beeldveld.
        double grootte = Math.atan(Math.max(d.getBbWidth(), d.getBbHeight()) / afstand) / (2 * half);
        int afstandPunt = grootte >= 0.35 ? 2 : grootte >= 0.15 ? 1 : 0;
        // Deels verborgen of achter blad: een punt minder.
        if (besteZicht[0] < 3 || besteZicht[1] >= 2) afstandPunt = Math.max(0, afstandPunt - 1);

        // Kijkt het dier ongeveer naar de camera?
        Vec3 blik = Vec3.directionFromRotation(0, d.yBodyRot);
        Vec3 naarCamera = oog.subtract(m).multiply(1, 0, 1);   // alleen in het grondvlak
        // The length check stops a zero vector from being normalized when the camera is straight
        // above the animal.
        boolean kijktJe = naarCamera.lengthSqr() > 1e-6 && blik.dot(naarCamera.normalize()) > 0.25;
        // The subject must lie within 40% of the half-angle and be facing the camera.
        int middenPunt = besteHoek <= half * 0.4 && kijktJe ? 1 : 0;

        // Bijzonder: alles buiten gewoon lopen/idle. Extra context: baby of groepsfoto.
        String actie = d.actie();
        boolean bijzonder = d.slaapt() || d.hangt()
                || (actie != null && !actie.isEmpty() && !actie.equals("idle") && !actie.equals("walk"));
        // This count includes the subject itself, so 2 means at least one more animal of the same
        // species.
        int zelfde = (int) inBeeld.stream().filter(dd -> dd.soort().equals(d.soort())).count();
        int soorten = (int) inBeeld.stream().map(SafariDier::soort).distinct().count();
        boolean extra = d.isBaby() || zelfde >= 2 || soorten >= 2;
        // Noorderlicht of een wakker dier in het donker: extra, en met ander extra ook bijzonder.
        if (Momenten.noorderlicht(level, d.blockPosition()) || (level.isDarkOutside() && !d.slaapt())) {
            if (extra) bijzonder = true;
            extra = true;
        }
        ParkData.Soort info = ParkData.get().soort(d.soort());
        String zone = info == null || info.zone() == null ? "" : info.zone();
        boolean water = d.isInWater();
        // A sleeping animal is recorded as "slaap", whatever its action is.
        return new Foto(d.soort(), d.variant(), zone, d.slaapt() ? "slaap" : actie, d.slaapt(),
                d.isBaby(), water, zelfde, soorten, afstandPunt, middenPunt, bijzonder ? 1 : 0, extra ? 1 : 0);
    }

    /**
     * Drie punten op het dier (midden, boven, onder); geeft {aantal zichtbare
     * punten, meeste bladblokken op één straal}.
     */
    static int[] zicht(ServerLevel level, Vec3 oog, SafariDier d) {
        AABB b = d.getBoundingBox();
        // Sample points: the centre, 15% below the top and 25% above the bottom.
        Vec3[] punten = { b.getCenter(),
                new Vec3(b.getCenter().x, b.maxY - b.getYsize() * 0.15, b.getCenter().z),
                new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.25, b.getCenter().z) };
        int zichtbaar = 0, blad = 0;
        for (Vec3 doel : punten) {
            int[] r = straal(level, oog, doel, b);
            if (r[0] == 1) zichtbaar++;
            blad = Math.max(blad, r[1]);
        }
        return new int[] { zichtbaar, blad };
    }

    /** {zichtbaar, bladblokken} voor één straal tussen lens en één punt. */
    private static int[] straal(ServerLevel level, Vec3 van, Vec3 naar, AABB dier) {
        Vec3 stap = naar.subtract(van);
        double lengte = stap.length();
        // Steps are at most 0.2 blocks long, so a 10-block ray uses n = 50. The loop stops at n -
        // 1, so the endpoint itself is never sampled.
        int n = (int) Math.ceil(lengte / 0.2);
        var pos = new BlockPos.MutableBlockPos();
        // vorige keeps consecutive samples inside the same leaf block from counting it twice.
        long vorige = Long.MIN_VALUE; int blad = 0;
        for (int i = 1; i < n; i++) {
            Vec3 p = van.add(stap.scale(i / (double) n));
            // Samples inside the animal's own box are not treated as blocking.
            if (dier.contains(p)) break;                 // binnen het dier: klaar
            pos.set(p.x, p.y, p.z);
            long sleutel = pos.asLong();
            BlockState s = level.getBlockState(pos);
            if (s.isAir()) continue;
            if (s.is(BlockTags.LEAVES)) {                // blad blokkeert niet, maar telt per blok
                if (sleutel != vorige) blad++;
                vorige = sleutel; continue;
            }
            vorige = sleutel;
            if (doorzichtig(s)) continue;                // water, glas en dergelijke
            VoxelShape vorm = s.getShape(level, pos);    // vorm, niet collisionShape
            // A cheap bounds test runs before the per-box test.
            if (vorm.isEmpty() || !vorm.bounds().move(pos).contains(p)) continue;
            if (raakt(vorm, pos, p)) return new int[] { 0, blad };
        }
        return new int[] { 1, blad };
    }

    private static boolean raakt(VoxelShape vorm, BlockPos pos, Vec3 p) {
        // Convert to block-local coordinates, because the shape's boxes are relative to the block.
        double x = p.x - pos.getX(), y = p.y - pos.getY(), z = p.z - pos.getZ();
        for (AABB a : vorm.toAabbs()) if (a.contains(x, y, z)) return true;
        return false;
    }

    /** Kan de camera door dit blok heen kijken? */
    static boolean doorzichtig(BlockState s) {
        // Vloeistof zonder botsvorm.
        if (!s.getFluidState().isEmpty() && s.getCollisionShape(EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO).isEmpty()) return true;
        // Glas, ruiten en tralies via tags.
        if (s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES)
            || s.is(Blocks.IRON_BARS)) return true;
        // Of via de blokklasse.
        if (s.getBlock() instanceof TransparentBlock
            || s.getBlock() instanceof IronBarsBlock) return true;
        // Naam-vangnet voor eigen blokken.
        String id = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        // Name check on the registry path, for blocks not matched by tag or class.
        if (id.contains("glass") || id.contains("glas") || id.startsWith("patrijspoort")
            || id.startsWith("nepkoraal")) return true;
        return !s.canOcclude() && s.getCollisionShape(EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO).isEmpty();  // niet-afsluitend zonder botsvorm
    }

    private Fotograaf() {}
}
