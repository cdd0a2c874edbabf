package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Het zeilbootje (zone 4). De spelerdata in {@link Spelers} houdt bij waar je boot ligt, welke
 * varianten je hebt en of je op zee bent; {@link BootZee} zegt waar de zee en de steigers liggen.
 */
public final class Boot {

    /** Slice-naam van de bootdata in {@link Spelers}. */
    public static final String SLICE = "boot";

    /** Luisteraars die aangeroepen worden de eerste keer dat een speler de boot krijgt. */
    public static final List<Consumer<ServerPlayer>> GEKREGEN = new CopyOnWriteArrayList<>();

    /** Spelers in proefmodus: zij mogen overal varen. */
    static final Set<UUID> PROEF = ConcurrentHashMap.newKeySet();

    /** Straal (blokken) waarbinnen naar water voor de boot gezocht wordt. */
    public static final int ZOEK = 6;

    // ── opslag ───────────────────────────────────────────────────────────────────────────────────

    private Boot() {}

    static CompoundTag tag(ServerPlayer p) {
        return Spelers.data(p).extra(SLICE);
    }

    /** Heb je een zeilbootje? */
    public static boolean heeft(ServerPlayer p) {
        return Rijdieren.heeft(p, RijdierSoort.ZEILBOOTJE);
    }

    /** Is de boot ooit al uitgereikt? */
    public static boolean gekregen(ServerPlayer p) {
        return tag(p).getBooleanOr("gekregen", false);
    }

    /**
     * Geeft het zeilbootje, zet de thuissteiger als er nog geen steiger bekend is en roept de eerste
     * keer de {@link #GEKREGEN}-luisteraars aan.
     * @return of het een NIEUWE boot was
     */
    public static boolean geef(ServerPlayer p) {
        boolean nieuw = Rijdieren.geef(p, RijdierSoort.ZEILBOOTJE);
        CompoundTag t = tag(p);
        // Read before the flag is set, so the listeners fire only once. reset removes the whole
        // slice, so they fire again after a reset.
        boolean eerst = !t.getBooleanOr("gekregen", false);
        t.putBoolean("gekregen", true);
        // An already-known steiger is kept, and only a missing one becomes the home steiger.
        if (t.getStringOr("steiger", "").isEmpty())
            t.putString("steiger", BootZee.thuis().id());
        // The tip follows a newly granted boat, not the first-time flag.
        if (nieuw)
            Tips.toon(p, "vadsrijk.z4boot.tip.boot");
        if (eerst)
            for (var h : GEKREGEN) h.accept(p);
        return nieuw;
    }

    /** Mag deze boot hier varen? In proefmodus overal, anders alleen op zee. */
    static boolean magVaren(ServerPlayer p, double x, double z) {
        return PROEF.contains(p.getUUID()) || BootZee.opZee(x, z);
    }

    /**
     * Kiest welk rijdier komt: in het water, op zee bij een steiger, of bij gevraagde boot met water
     * in de buurt wordt het de boot; anders een landdier.
     */
    @Nullable
    public static RijdierSoort kiesSoort(ServerPlayer p, @Nullable RijdierSoort s) {
        if (!heeft(p))
            return s;                // geen boot: keuze blijft zoals hij is
        boolean zee = magVaren(p, p.getX(), p.getZ());
        // A boat is wanted when in water, at sea within 10 blocks of a steiger, or when the boat
        // is asked for and a drift spot lies within ZOEK.
        boolean wilBoot = p.isInWater()
                || (zee && BootZee.dichtbij(p.getX(), p.getZ(), 10) != null)
                || (s == RijdierSoort.ZEILBOOTJE && zoekWater(p.level(), p.position(), ZOEK) != null);
        return kiesSoort(p, s, wilBoot);
    }

    /** Het pure besluit: op water een zwemmer of de boot, op het droge een landdier. */
    @Nullable
    static RijdierSoort kiesSoort(ServerPlayer p, @Nullable RijdierSoort s, boolean opWater) {
        // The check is repeated because this overload can be called directly.
        if (!heeft(p))
            return s;                // geen boot: keuze blijft zoals hij is
        if (opWater)
            // een zwemmer mag blijven, anders komt de boot
            return (s != null && s.heeft(RijdierSoort.Eigenschap.ZWEMMER)) ? s : RijdierSoort.ZEILBOOTJE;
        if (s != RijdierSoort.ZEILBOOTJE)
            return s;                // op het droge gewoon het gekozen dier
        // Enum order decides which owned land animal replaces the boat.
        for (RijdierSoort x : RijdierSoort.values())
            if (!x.water() && Rijdieren.heeft(p, x))
                return x;            // het eerste landdier in bezit komt in plaats van de boot
        p.sendOverlayMessage(Component.translatable("vadsrijk.z4boot.alleen_water")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Null means nothing is summoned. The player has already been told why.
        return null;                 // geen landdier: niets
    }

    // ── te water, te zee ─────────────────────────────────────────────────────────────────────────

    /**
     * Zoekt de dichtstbijzijnde drijfplek binnen straal r, van één blok boven tot vier blokken onder
     * je; hoogteverschil telt minder zwaar. Null als er geen plek is.
     */
    @Nullable
    public static Vec3 zoekWater(Level level, Vec3 bij, int r) {
        BlockPos midden = BlockPos.containing(bij);
        Vec3 beste = null;
        double b = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Search runs from one block above down to four below. Because ties are skipped (d >= b),
        // the first spot found wins at equal cost: the highest layer, then the lowest dx and dz.
        for (int dy = 1; dy >= -4; dy--)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    int x = midden.getX() + dx, y = midden.getY() + dy, z = midden.getZ() + dz;
                    // Height counts a quarter. For example, dx=3, dz=0, dy=-2 gives 9+0+1 = 10,
                    // against the limit r*r = 36 for r=6.
                    double d = dx * dx + dz * dz + dy * dy * 0.25;
                    // The cheap distance test runs before the nine-column drijfplek check, which
                    // prunes most candidates.
                    if (d >= b || d > r * r) continue;
                    if (!drijfplek(level, m, x, y, z)) continue;
                    // drijfplek moved m to other blocks, so it is reset to the centre before the
                    // fluid height is read there.
                    FluidState f = level.getFluidState(m.set(x, y, z));
                    b = d;
                    // +0.5 centres the boat on the block. The y value puts it 0.4 below the fluid
                    // surface.
                    beste = new Vec3(x + 0.5, y + f.getHeight(level, m) - 0.4, z + 0.5);
                }
        return beste;
    }

    /** Drie-bij-drie water op een hoogte, met twee blokken lucht erboven. */
    private static boolean drijfplek(Level level, BlockPos.MutableBlockPos m, int x, int y, int z) {
        for (int i = -1; i <= 1; i++)
            for (int j = -1; j <= 1; j++) {
                // Every one of the nine columns needs water at y and air at y+1 and y+2. The first
                // failure stops the check.
                if (!level.getFluidState(m.set(x + i, y, z + j)).is(FluidTags.WATER)) return false;
                if (!level.getBlockState(m.set(x + i, y + 1, z + j)).isAir()) return false;
                if (!level.getBlockState(m.set(x + i, y + 2, z + j)).isAir()) return false;
            }
        return true;
    }

    /** Zet de boot-entiteit op een drijfplek en kleed hem in de gekozen varianten. Geen plek: false. */
    public static boolean plaats(ServerPlayer p, RijdierEntity r) {
        Vec3 plek = zoekWater(p.level(), p.position(), ZOEK);
        if (plek == null) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z4boot.geen_plek")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        r.snapTo(plek.x, plek.y, plek.z, p.getYRot(), 0);
        // Only a BootEntity gets variants. Other mounts are just placed.
        if (r instanceof BootEntity be)
            for (BootVariant.As as : BootVariant.As.values())
                be.zetVariant(gekozen(p, as));
        // The steiger is updated only when the boat lands within 10 blocks of one.
        BootZee.Steiger s = BootZee.dichtbij(plek.x, plek.z, 10);
        if (s != null) tag(p).putString("steiger", s.id());
        Tips.toon(p, "vadsrijk.z4boot.tip.varen");
        return true;
    }

    /** Per tik tijdens het varen: houd bij of de boot op zee is, en meld stroming of een nabije steiger. */
    static void opZeeTik(ServerPlayer p, BootEntity b) {
        CompoundTag t = tag(p);
        boolean zee = BootZee.opZee(b.getX(), b.getZ());
        // The key is written only on change. False is stored as absent, which matches the
        // getBooleanOr default.
        if (zee != t.getBooleanOr("opzee", false)) {
            if (zee) t.putBoolean("opzee", true);
            else t.remove("opzee");
        }
        // stroming alleen binnen kring-straal 1.4, waar de kring diepte heeft
        double s = BootZee.kring().r(b.getX(), b.getZ()) < 1.4
                ? BootZee.kring().diepte(b.getX(), b.getZ()) : 0;
        if (s > 0) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z4boot.stroming")
                    .withStyle(ChatFormatting.AQUA));
            // A current warning takes priority. Returning here also skips the steiger update for
            // this tick.
            return;
        }
        BootZee.Steiger s2 = BootZee.dichtbij(b.getX(), b.getZ(), 10);
        if (s2 != null) {
            // Coming within 10 blocks of a steiger is enough to remember it. Mooring is not
            // needed.
            t.putString("steiger", s2.id());
            p.sendOverlayMessage(Component.translatable("vadsrijk.z4boot.aanleggen",
                            Component.translatable(s2.naamKey()).withStyle(ChatFormatting.GOLD))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Aangemeerd bij een steiger: onthoud de steiger en wis de op-zee-vlag. */
    static void aangemeerd(ServerPlayer p, BootZee.Steiger s) {
        CompoundTag t = tag(p);
        t.putString("steiger", s.id());
        t.remove("opzee");
        p.sendOverlayMessage(Component.translatable("vadsrijk.z4boot.aangemeerd",
                Component.translatable(s.naamKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
        p.level().playSound(null, p.blockPosition(), SoundEvents.WOOD_STEP, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    // ── steiger, terug naar land ─────────────────────────────────────────────────────────────────

    /** De laatste steiger waar je boot lag, anders de thuissteiger. */
    public static BootZee.Steiger laatsteSteiger(ServerPlayer p) {
        BootZee.Steiger s = BootZee.steiger(tag(p).getStringOr("steiger", ""));
        return s != null ? s : BootZee.thuis();
    }

    /** Staat de op-zee-vlag van de speler aan? */
    public static boolean opZee(ServerPlayer p) {
        return tag(p).getBooleanOr("opzee", false);
    }

    /** Wist de op-zee-vlag zodra de speler niet meer in een boot zit. */
    static void spelerTik(ServerPlayer p) {
        // Because the flag is cleared on leaving the boat, it survives only for players who log
        // out while sitting in a boat at sea.
        if (!(p.getVehicle() instanceof BootEntity) && opZee(p))
            tag(p).remove("opzee");
    }

    /**
     * Bij inloggen: wie op zee uitlogde, wordt in het Vadsrijk naar de laatste steiger gezet.
     * @return of er geteleporteerd is
     */
    public static boolean ingelogd(ServerPlayer p) {
        if (!opZee(p)) return false;
        // The flag is dropped even outside the Vadsrijk, so no later login teleports.
        tag(p).remove("opzee");
        if (!Vadsrijk.in(p)) return false;
        BootZee.Steiger s = laatsteSteiger(p);
        ServerLevel sl = p.level();
        BlockPos b = s.plek();
        // +0.5 centres the player on the steiger block. An empty relative set means absolute
        // coordinates.
        p.teleportTo(sl, b.getX() + 0.5, b.getY(), b.getZ() + 0.5, Set.of(),
                p.getYRot(), p.getXRot(), true);
        p.sendSystemMessage(Component.translatable("vadsrijk.z4boot.terug_steiger",
                        Component.translatable(s.naamKey()).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    // ── varianten ────────────────────────────────────────────────────────────────────────────────

    /** Heb je deze variant? Startvarianten heeft iedereen; de rest staat in de lijst "varianten". */
    public static boolean heeftVariant(ServerPlayer p, BootVariant v) {
        // Start variants are never written to the list, and they count as owned.
        if (v.bron.equals("start")) return true;
        CompoundTag t = tag(p);
        // Owned ids are stored comma-separated, so a variant id must not contain a comma.
        for (String s : t.getStringOr("varianten", "").split(","))
            if (s.equals(v.id())) return true;
        return false;
    }

    /** Voegt een variant toe en meldt dat. @return echt nieuw? */
    public static boolean geefVariant(ServerPlayer p, BootVariant v) {
        if (heeftVariant(p, v)) return false;
        CompoundTag t = tag(p);
        String oud = t.getStringOr("varianten", "");
        // The separator is only added after an existing entry.
        t.putString("varianten", oud.isEmpty() ? v.id() : oud + "," + v.id());
        p.sendSystemMessage(Component.translatable("vadsrijk.z4boot.nieuw_variant",
                Component.translatable(v.naamKey()).withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Zoals {@link #geefVariant(ServerPlayer, BootVariant)}, maar op id; onbekende id's geven false. */
    public static boolean geefVariant(ServerPlayer p, String id) {
        BootVariant v = BootVariant.van(id);
        return v != null && geefVariant(p, v);
    }

    /** De gekozen variant voor dit onderdeel, of de standaard als die ongeldig of niet in bezit is. */
    public static BootVariant gekozen(ServerPlayer p, BootVariant.As as) {
        CompoundTag t = tag(p);
        BootVariant v = BootVariant.van(t.getStringOr(as.id(), ""));
        // A stored choice that is unknown, belongs to another part, or is no longer owned falls
        // back to the default.
        return v != null && v.as == as && heeftVariant(p, v) ? v : as.standaard();
    }

    /** Kiest een variant in bezit en past hem meteen toe op de boot waarin je zit. */
    public static boolean kies(ServerPlayer p, BootVariant v) {
        if (!heeftVariant(p, v)) return false;
        // The choice is stored in the same tag under the part id, so part ids must not clash with
        // steiger, opzee, gekregen or varianten.
        tag(p).putString(v.as.id(), v.id());
        if (p.getVehicle() instanceof BootEntity b) b.zetVariant(v);
        return true;
    }

    /** Koopt een variant met munten en kiest hem.
     *  @return vertaalsleutel van de melding, leeg als de variant niet te koop is */
    static String koop(ServerPlayer p, BootVariant v) {
        if (!heeft(p)) return "vadsrijk.z4boot.scherm.geen_boot";
        if (heeftVariant(p, v)) return "vadsrijk.z4boot.scherm.al";
        // A price of zero or less means not for sale. The checks run in order: boat, already
        // owned, price, then coins.
        if (v.prijs <= 0) return "";
        // Coins are taken before the variant is granted. If that fails, nothing changes.
        if (!Spelers.neemMunten(p, v.prijs)) return "vadsrijk.economie.smid.te_weinig";
        geefVariant(p, v);
        kies(p, v);
        return "vadsrijk.z4boot.scherm.gekocht";
    }

    /** Geeft alle varianten. */
    static void alleVarianten(ServerPlayer p) {
        // Owned variants are skipped, so messages appear only for the new ones.
        for (BootVariant v : BootVariant.values()) geefVariant(p, v);
    }

    /** Verwijdert de boot, de bootdata en de proefstatus van de speler. */
    static void reset(ServerPlayer p) {
        // The ridden boat is removed first, while the vehicle link still exists.
        if (p.getVehicle() instanceof BootEntity b) Rijdieren.poef(b);
        Spelers.data(p).extra.remove(SLICE);
        var eco = Spelers.data(p).extra("economie");
        eco.getCompoundOrEmpty("rijdieren").remove(RijdierSoort.ZEILBOOTJE.id());
        // The active mount is cleared only if it was the boat.
        if (RijdierSoort.ZEILBOOTJE.id().equals(eco.getStringOr("actief", ""))) eco.remove("actief");
        PROEF.remove(p.getUUID());
    }

    // ── sync ─────────────────────────────────────────────────────────────────────────────────────

    static CompoundTag schermData(ServerPlayer p) {
        CompoundTag d = new CompoundTag();
        boolean heeft = heeft(p);
        d.putBoolean("heeft", heeft);
        // Without a boat, level 1 is used so that nodig and snelheid still get values.
        int level = heeft ? Rijdieren.level(p, RijdierSoort.ZEILBOOTJE) : 1;
        d.putInt("level", level);
        d.putLong("xp", heeft ? Rijdieren.xp(p, RijdierSoort.ZEILBOOTJE) : 0);
        d.putLong("nodig", RijdierSoort.xpNodig(level));
        d.putDouble("snelheid", RijdierSoort.ZEILBOOTJE.snelheid(level));
        d.putLong("munten", Spelers.data(p).munten);
        d.putString("steiger", laatsteSteiger(p).naamKey());
        ListTag l = new ListTag();
        for (BootVariant v : BootVariant.values()) {
            CompoundTag t = new CompoundTag();
            t.putString("id", v.id());
            t.putBoolean("heeft", heeftVariant(p, v));
            // The effective choice is compared, so the default shows as chosen when nothing valid
            // is stored.
            t.putBoolean("gekozen", gekozen(p, v.as) == v);
            l.add(t);
        }
        d.put("varianten", l);
        return d;
    }

    static void scherm(ServerPlayer p, String melding) {
        CompoundTag d = schermData(p);
        d.putString("melding", melding);
        BootPayloads.stuur(p, new BootPayloads.Scherm(d));
    }

    static void doe(ServerPlayer p, String actie, String id) {
        // Actions only count inside the Vadsrijk or in trial mode.
        if (!Vadsrijk.in(p) && !PROEF.contains(p.getUUID())) return;
        String melding = "";
        BootVariant v = BootVariant.van(id);
        switch (actie) {
            // open only resends the screen, with an empty message.
            case "open" -> { }
            case "kies" -> {
                if (v != null && kies(p, v)) {
                    melding = "vadsrijk.z4boot.scherm.gekozen";
                    p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                            SoundSource.PLAYERS, 0.6f, 1.5f);
                }
            }
            // An unknown id still refreshes the screen, with an empty message.
            case "koop" -> melding = v == null ? "" : koop(p, v);
            // An unknown action sends no screen at all.
            default -> { return; }
        }
        scherm(p, melding);
    }
}
