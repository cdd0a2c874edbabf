package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.PluimKleur;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.PluimTraining;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.Boot;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;

/**
 * De rijdieren-kern: wie welk rijdier (en welke kleur) heeft, het actieve
 * rijdier, oproepen en wegsturen, niveaus en de HUD-staat.
 *
 * De gegevens staan in de economie-data van de speler (Spelers.data).
 */
public final class Rijdieren {

    private Rijdieren() {}

    private static CompoundTag eco(ServerPlayer p) {
        return Spelers.data(p).extra("economie");
    }

    private static CompoundTag tag(ServerPlayer p) {
        CompoundTag e = eco(p);
        // Create the compound first so the returned tag is the stored one and later writes end up
        // in the player's data.
        if (!e.contains("rijdieren")) e.put("rijdieren", new CompoundTag());
        return e.getCompoundOrEmpty("rijdieren");
    }

    /**
     * If the player lacks this mount, this returns an empty tag that is not stored, so callers
     * that write to it put it back with tag(p).put afterwards.
     */
    private static CompoundTag mount(ServerPlayer p, RijdierSoort s) {
        return tag(p).getCompoundOrEmpty(s.id());
    }

    public static boolean heeft(ServerPlayer p, RijdierSoort s) {
        return tag(p).contains(s.id());
    }

    public static int level(ServerPlayer p, RijdierSoort s) {
        return mount(p, s).getIntOr("level", 1);
    }

    public static long xp(ServerPlayer p, RijdierSoort s) {
        return mount(p, s).getLongOr("xp", 0L);
    }

    // ---------- Pluimguh-kleuren ----------
    // Komma-gescheiden lijst in de kleuren-tag.

    public static boolean heeftKleur(ServerPlayer p, PluimKleur k) {
        if (!heeft(p, RijdierSoort.PLUIMGUH)) return false;
        // The ownership check comes first, and each id in the comma-separated list must match
        // exactly. For example, "a,b" holds a and b.
        for (String s : mount(p, RijdierSoort.PLUIMGUH).getStringOr("kleuren", "").split(","))
            if (s.equals(k.id())) return true;
        return false;
    }

    /** Huidige kleur: de gekozen kleur als je die hebt, anders de eerste die je wél hebt, anders roze. */
    public static PluimKleur kleur(ServerPlayer p, RijdierSoort s) {
        if (!s.kleuren()) return PluimKleur.ROZE;
        PluimKleur k = PluimKleur.vanOfNull(mount(p, s).getStringOr("kleur", ""));
        if (k != null && heeftKleur(p, k)) return k;
        // Fallback order follows the enum order of PluimKleur.
        for (PluimKleur x : PluimKleur.values()) if (heeftKleur(p, x)) return x;
        return PluimKleur.ROZE;
    }

    /** Geeft een kleur; de eerste kleur geeft je ook de Pluimguh zelf. */
    public static boolean geefKleur(ServerPlayer p, PluimKleur k) {
        // A colour the player already has is never added twice, and the method returns false.
        if (heeftKleur(p, k)) return false;
        boolean nieuw = !heeft(p, RijdierSoort.PLUIMGUH);
        if (nieuw) maak(p, RijdierSoort.PLUIMGUH);
        CompoundTag m = mount(p, RijdierSoort.PLUIMGUH);
        String oud = m.getStringOr("kleuren", "");
        // Appends to the list, so an existing "a" plus a new "b" is stored as "a,b".
        m.putString("kleuren", oud.isEmpty() ? k.id() : oud + "," + k.id());
        if (nieuw) m.putString("kleur", k.id());
        tag(p).put(RijdierSoort.PLUIMGUH.id(), m);
        // The new Pluimguh becomes active only if nothing was active yet, so an existing choice is
        // kept.
        if (nieuw && eco(p).getStringOr("actief", "").isEmpty())
            eco(p).putString("actief", RijdierSoort.PLUIMGUH.id());
        EcoUtil.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.3f);
        EcoUtil.chat(p, "vadsrijk.economie.rijdier.nieuw_kleur",
                Component.translatable(k.naamKey()).withStyle(ChatFormatting.GOLD),
                Component.translatable(RijdierSoort.PLUIMGUH.naamKey()));
        return true;
    }

    @Nullable
    public static RijdierSoort actief(ServerPlayer p) {
        // An unknown or unowned stored id falls back to the first owned species in enum order.
        // Null means the player owns no mount, and heeftEen relies on that.
        RijdierSoort s = RijdierSoort.van(eco(p).getStringOr("actief", ""));
        if (s != null && heeft(p, s)) return s;
        for (RijdierSoort x : RijdierSoort.values()) if (heeft(p, x)) return x;
        return null;
    }

    /** Kiest je actieve rijdier, als je het hebt. */
    public static void kies(ServerPlayer p, RijdierSoort s) {
        if (heeft(p, s)) eco(p).putString("actief", s.id());
    }

    /** Kiest het actieve rijdier en eventueel de kleur. Een opgeroepen rijdier van een andere soort of kleur verdwijnt. */
    public static boolean kies(ServerPlayer p, RijdierSoort s, @Nullable PluimKleur k) {
        // With k null, or for a species without colours, the stored colour is left unchanged.
        if (!heeft(p, s) || (s.kleuren() && k != null && !heeftKleur(p, k))) return false;
        eco(p).putString("actief", s.id());
        if (s.kleuren() && k != null) {
            CompoundTag m = mount(p, s);
            m.putString("kleur", k.id());
            tag(p).put(s.id(), m);
        }
        RijdierEntity r = uit(p);
        // The colour is read again after the write. A summoned mount that no longer matches the
        // selection is removed, so the next summon uses the new choice.
        if (r != null && (r.soort() != s || r.kleur() != kleur(p, s))) poef(r);
        return true;
    }

    /** Geeft je je eerste rijdier — het Wolkenschaapje — met de bijbehorende tip. */
    public static boolean geefEerste(ServerPlayer p) {
        boolean nieuw = geef(p, RijdierSoort.WOLKENSCHAAPJE);
        if (nieuw) Tips.toon(p, "vadsrijk.economie.tip.rijdier");
        return nieuw;
    }

    /** Questbeloning: het Wolkenschaapje, of de prijs ervan in munten als je het al hebt. */
    public static boolean questBeloning(ServerPlayer p) {
        // Always returns true, either with the mount or with its price in coins.
        if (geefEerste(p)) return true;
        // Al een Wolkenschaapje: dan krijg je de prijs in munten.
        long prijs = RijdierSoort.WOLKENSCHAAPJE.prijs;
        Spelers.geefMunten(p, prijs);
        EcoUtil.chat(p, "vadsrijk.economie.rijdier.al_schaapje",
                Component.literal(Spelers.munten(prijs)).withStyle(ChatFormatting.GOLD));
        return true;
    }

    private static void maak(ServerPlayer p, RijdierSoort s) {
        CompoundTag m = new CompoundTag();
        m.putInt("level", 1);
        m.putLong("xp", 0L);
        tag(p).put(s.id(), m);
    }

    /**
     * Geeft een rijdier. De Pluimguh komt in kleuren: wie er nog geen heeft,
     * krijgt hem in het roze.
     */
    public static boolean geef(ServerPlayer p, RijdierSoort s) {
        // Colour species go through geefKleur with pink. If the player already owns the species in
        // any colour, nothing is given and the result is false.
        if (s.kleuren()) return !heeft(p, s) && geefKleur(p, PluimKleur.ROZE);
        if (heeft(p, s)) return false;
        maak(p, s);
        // A new mount becomes active only when no active mount is stored.
        if (eco(p).getStringOr("actief", "").isEmpty()) kies(p, s);
        EcoUtil.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.3f);
        EcoUtil.chat(p, "vadsrijk.economie.rijdier.nieuw",
                Component.translatable(s.naamKey()).withStyle(ChatFormatting.GOLD));
        // The mount is given even when the player may not ride yet; this only adds a hint.
        if (!magRijden(p))
            EcoUtil.chat(p, "vadsrijk.economie.rijdier.leer", Component.translatable(s.naamKey()));
        return true;
    }

    /** Geeft op naam: rijdier-id of "pluimguh:<kleur>" voor een kleur. */
    public static boolean geef(ServerPlayer p, String id) {
        if (id.startsWith("pluimguh:")) {
            PluimKleur k = PluimKleur.vanOfNull(id.substring("pluimguh:".length()));
            return k != null && geefKleur(p, k);
        }
        RijdierSoort s = RijdierSoort.van(id);
        return s != null && geef(p, s);
    }

    public static boolean heeftEen(ServerPlayer p) {
        return actief(p) != null;
    }

    /**
     * Mag erop rijden: met een starter, na de quest z3_hq03_pluimstal, in
     * creative of als spelbeheerder.
     */
    public static boolean magRijden(ServerPlayer p) {
        return heeftStarter(p) || Questlog.klaar(p, "z3_hq03_pluimstal")
                || p.isCreative() || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Heeft iemand al z'n starter gekozen? */
    public static boolean heeftStarter(ServerPlayer p) {
        return !eco(p).getStringOr("starter", "").isEmpty();
    }

    /** Opent het starter-scherm, zolang er nog geen starter gekozen is. */
    public static boolean kiesStarter(ServerPlayer p) {
        if (heeftStarter(p)) return false;
        Stal.starterScherm(p);
        return true;
    }

    /**
     * Geeft de starter-Pluimguh in de gekozen kleur, kiest die meteen en
     * meldt het aan STARTER_GEKOZEN. Kan maar één keer.
     */
    public static boolean geefStarter(ServerPlayer p, PluimKleur k) {
        // The starter is stored before anything else, so a second call is refused. Colours with
        // starter set to false are never accepted.
        if (heeftStarter(p) || !k.starter) return false;
        eco(p).putString("starter", k.id());
        // The result is ignored: if the colour is already owned, kies still selects it.
        geefKleur(p, k);
        kies(p, RijdierSoort.PLUIMGUH, k);
        Tips.toon(p, "vadsrijk.economie.tip.starter");
        // Listeners run after the selection, so they see the new active mount and colour.
        for (var h : STARTER_GEKOZEN) h.accept(p, k);
        return true;
    }

    /** Luisteraars die horen welke starter een speler kiest. */
    public static final java.util.List<java.util.function.BiConsumer<ServerPlayer, PluimKleur>> STARTER_GEKOZEN =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Geeft alle rijdieren en alle Pluimguh-kleuren — geen levels. */
    public static void alles(ServerPlayer p) {
        // Colour species are skipped here because the colour loop below creates the Pluimguh on
        // its first colour.
        for (RijdierSoort s : RijdierSoort.values()) if (!s.kleuren()) geef(p, s);
        for (PluimKleur k : PluimKleur.values()) geefKleur(p, k);
    }

    /** Wist alle rijdier-gegevens van een speler. */
    public static void reset(ServerPlayer p) {
        // This must run before the removes, while UIT still points to the summoned entity, so it
        // can be removed from the world.
        vergeet(p);
        eco(p).remove("rijdieren");
        eco(p).remove("actief");
        eco(p).remove("starter");
        CD.remove(p.getUUID());
        HUD.remove(p.getUUID());
    }

    // ---------- Niveaus ----------

    /** Geeft rijdier-XP (tot niveau 10); geeft het nieuwe niveau. */
    public static int geefXp(ServerPlayer p, RijdierSoort s, long n) {
        // Without the mount, or with n <= 0, nothing changes. The result is the current level, or
        // 0 if the mount is not owned.
        if (!heeft(p, s) || n <= 0) return heeft(p, s) ? level(p, s) : 0;
        CompoundTag m = mount(p, s);
        int level = m.getIntOr("level", 1);
        long xp = m.getLongOr("xp", 0) + n;
        boolean op = false;
        // One call can raise several levels and the rest carries over. For example, if xpNodig(1)
        // = 100 and xpNodig(2) = 200, adding 350 at level 1 with 0 xp gives level 3 with 50 xp.
        while (level < 10 && xp >= RijdierSoort.xpNodig(level)) {
            xp -= RijdierSoort.xpNodig(level);
            level++;
            op = true;
        }
        // Level 10 is the cap, and xp is always 0 there.
        if (level >= 10) xp = 0;
        m.putInt("level", level);
        m.putLong("xp", xp);
        tag(p).put(s.id(), m);
        if (op) {
            EcoUtil.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.5f);
            EcoUtil.zeg(p, "vadsrijk.economie.rijdier.level", Component.translatable(s.naamKey()), level);
            // Only a mount that is being ridden and is of this species gets the new level right
            // away.
            if (p.getVehicle() instanceof RijdierEntity r && r.soort() == s) {
                r.zetLevel(level);
                p.level().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        r.getX(), r.getY() + 1.0, r.getZ(), 20, 0.6, 0.5, 0.6, 0.1);
            }
            // Once at level 10 the loop stops raising levels, so this is reached only on the call
            // that gets there.
            if (level >= 10) Cosmetica.geefTitel(p, "vr_rijdiermeester");
        }
        return level;
    }

    // ---------- Roepen en wegpoefen ----------

    private static final Map<UUID, UUID> UIT = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID. The layout is given at zetCd. UIT maps a player to their summoned
     * entity.
     */
    private static final Map<UUID, long[]> CD = new ConcurrentHashMap<>();

    /**
     * In ticks: 20 is one second and 100 is five.
     */
    public static final int CD_NORMAAL = 20, CD_GESCHROKKEN = 100;

    @Nullable
    static RijdierEntity uit(ServerPlayer p) {
        UUID id = UIT.get(p.getUUID());
        if (id == null) return null;
        Entity e = p.level().getEntity(id);
        // A dead entity, or one this level cannot find, counts as not summoned; its UIT entry
        // stays.
        return e instanceof RijdierEntity r && r.isAlive() ? r : null;
    }

    /** Resterende wachttijd in ticks. 0 = gereed. */
    public static int cooldown(ServerPlayer p) {
        long[] c = CD.get(p.getUUID());
        // Based on level game time and never below 0.
        return c == null ? 0 : (int) Math.max(0L, c[0] - p.level().getGameTime());
    }

    // Opgeslagen als [eindtijd, duur, geschrokken (1/0)].
    private static void zetCd(ServerPlayer p, int ticks, boolean geschrokken) {
        CD.put(p.getUUID(), new long[]{p.level().getGameTime() + ticks, ticks, geschrokken ? 1 : 0});
    }

    /**
     * De rijdier-toets: stuurt een opgeroepen rijdier weg, of roept het actieve
     * rijdier op. Niet buiten het rijk, tijdens een Z8-spel of in een arena
     * waar rijden verboden is.
     */
    public static void toets(ServerPlayer p) {
        if (!Vadsrijk.in(p)) { EcoUtil.zeg(p, "vadsrijk.economie.rijdier.alleen_rijk"); return; }
        if (Z8SpelKern.bezig(p)) { EcoUtil.zeg(p, "vadsrijk.z8spelen.bezig"); return; }

        RijdierEntity oud = uit(p);
        // Dismissing also starts the normal cooldown, so the key cannot be spammed.
        if (oud != null) { poef(oud); zetCd(p, CD_NORMAAL, false); return; }

        int cd = cooldown(p);
        if (cd > 0) {
            long[] c = CD.get(p.getUUID());
            EcoUtil.zeg(p, c != null && c[2] == 1
                    ? "vadsrijk.economie.rijdier.nog_geschrokken" : "vadsrijk.economie.rijdier.wacht",
                    (cd + 19) / 20);
            return;
        }

        RijdierSoort s = actief(p);
        if (s != null && !magRijden(p)) {
            EcoUtil.zeg(p, "vadsrijk.economie.rijdier.leer", Component.translatable(s.naamKey()));
            return;
        }
        // De Boot mag een andere soort kiezen; null betekent: niet oproepen.
        RijdierSoort plek = Boot.kiesSoort(p, s);
        if (plek != s) {
            if (plek == null) return;
            s = plek;
        }
        if (s == null) { EcoUtil.zeg(p, "vadsrijk.economie.rijdier.geen"); return; }
        // Checked after the Boot's choice, so the forbidden rule applies to whatever would be
        // summoned.
        if (inArenaVerbod(p.getX(), p.getY(), p.getZ())) {
            EcoUtil.zeg(p, "vadsrijk.economie.rijdier.arena_niet"); return;
        }
        // Niet oproepen als je al ergens op zit, slaapt of toekijkt.
        if (p.isPassenger() || p.isSleeping() || p.isSpectator()) return;
        // The cooldown is only set when the summon worked.
        if (roep(p, s) != null) zetCd(p, CD_NORMAAL, false);
    }

    /** Zelfde als de rijdier-toets. */
    public static void fluit(ServerPlayer p) {
        toets(p);
    }

    @Nullable
    public static RijdierEntity roep(ServerPlayer p, RijdierSoort s) {
        ServerLevel sl = p.level();
        RijdierEntity r = EcoSpul.type(s).create(sl, EntitySpawnReason.MOB_SUMMONED);
        if (r == null) return null;
        r.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), 0f);
        // Een water-rijdier plaatst de Boot; lukt dat niet, dan geen rijdier.
        if (s.water() && !Boot.plaats(p, r)) return null;
        r.zetEigenaar(p.getUUID(), level(p, s));
        r.zetExtraSnelheid(PluimTraining.bonus(p, s));
        r.zetKleur(kleur(p, s)); // de Pluimguh verschijnt in de gekozen kleur
        Dubbel.merk(r, "rijdier:" + p.getUUID());
        r.zetUiterlijk(Aankleden.uiterlijk(p, s));
        sl.addFreshEntity(r);
        // Registered before riding, so the next key press finds this mount and dismisses it.
        UIT.put(p.getUUID(), r.getUUID());
        p.startRiding(r);

        // Dampend uit het niets — wolkjes, sakura, een hartje
        sl.sendParticles(ParticleTypes.CLOUD, r.getX(), r.getY() + 0.5, r.getZ(), 18, 0.6, 0.4, 0.6, 0.04);
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, r.getX(), r.getY() + 0.8, r.getZ(), 30, 0.6, 0.6, 0.6, 0.05);
        sl.sendParticles(ParticleTypes.HEART, r.getX(), r.getY() + 1.6, r.getZ(), 3, 0.4, 0.2, 0.4, 0.0);
        EcoUtil.geluid(p, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.9f, 1.6f);
        EcoUtil.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.4f);
        if (!s.glijdt()) Tips.toon(p, "vadsrijk.economie.tip.rijden");
        return r;
    }

    /** Poef — het rijdier lost op in wolkjes en laat zijn ruiter los. */
    public static void poef(RijdierEntity r) {
        if (r.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CLOUD, r.getX(), r.getY() + 0.6, r.getZ(), 16, 0.5, 0.4, 0.5, 0.03);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, r.getX(), r.getY() + 0.8, r.getZ(), 16, 0.5, 0.4, 0.5, 0.03);
            sl.playSound(null, r.blockPosition(), SoundEvents.SLIME_JUMP_SMALL, SoundSource.NEUTRAL, 0.8f, 1.5f);
        }
        // Removes the entry only if it still points to this entity, so a newer mount of the same
        // owner stays tracked.
        if (r.eigenaar() != null) UIT.remove(r.eigenaar(), r.getUUID());
        r.ejectPassengers();
        r.discard();
    }

    /** Geraakt tijdens het rijden: het rijdier schrikt en verdwijnt, tenzij een stevig rijdier de schrik opvangt. */
    static void geraakt(ServerPlayer p) {
        if (p.getVehicle() instanceof RijdierEntity r) {
            // vangSchrikOp can refuse. The mount then disappears as usual, and the cooldown is
            // marked as a fright.
            if (r.soort().stevig() && r.vangSchrikOp()) {
                EcoUtil.zeg(p, "vadsrijk.rijdier.stevig");
                return;
            }
            poef(r);
            zetCd(p, CD_GESCHROKKEN, true);
            EcoUtil.zeg(p, "vadsrijk.economie.rijdier.geschrokken");
        }
    }

    /** Reden waarom je hier niet mag rijden. Null = mag. */
    @Nullable
    public static String afReden(boolean inRijk, double x, double y, double z) {
        if (!inRijk) return "rijk";
        return inArenaVerbod(x, y, z) ? "arena" : null;
    }

    /** Uitzonderingen: plekken in een arena waar rijden wél mag. */
    public static final java.util.List<java.util.function.Predicate<net.minecraft.world.phys.Vec3>>
            RIJDEN_IN_ARENA = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static boolean inArenaVerbod(double x, double y, double z) {
        // Outside every arena riding is never forbidden; inside, any matching exception allows it.
        if (nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.op(x, y, z) == null) return false;
        net.minecraft.world.phys.Vec3 v = new net.minecraft.world.phys.Vec3(x, y, z);
        for (var f : RIJDEN_IN_ARENA) if (f.test(v)) return false;
        return true;
    }

    /** Rijdier reed een arena in: het verdwijnt. */
    static void arena(ServerPlayer p, RijdierEntity r) {
        poef(r);
        EcoUtil.zeg(p, "vadsrijk.economie.rijdier.arena");
    }

    /** Stuurt het opgeroepen rijdier weg en vergeet het. */
    static void vergeet(ServerPlayer p) {
        RijdierEntity r = uit(p);
        if (r != null) poef(r);
        // Cleared even when the entity was already gone.
        UIT.remove(p.getUUID());
    }

    static void uitgelogd(ServerPlayer p) {
        vergeet(p);
        CD.remove(p.getUUID());
        HUD.remove(p.getUUID());
    }

    // ---------- HUD-staat ----------

    public static final int HUD_GEEN = 0, HUD_KLAAR = 1, HUD_RIJDT = 2, HUD_WACHT = 3, HUD_GESCHROKKEN = 4, HUD_ARENA = 5;

    /** Wat de HUD nu toont: staat + resterende ticks + totale wachttijd. */
    static int[] hudStaat(ServerPlayer p) {
        RijdierSoort s = actief(p);
        if (s == null) return new int[]{HUD_GEEN, 0, 0};
        // Any RijdierEntity as vehicle counts as riding.
        if (p.getVehicle() instanceof RijdierEntity) return new int[]{HUD_RIJDT, 0, 0};
        int cd = cooldown(p);
        long[] c = CD.get(p.getUUID());
        // The array is [state, remaining ticks, total ticks].
        if (cd > 0 && c != null)
            return new int[]{c[2] == 1 ? HUD_GESCHROKKEN : HUD_WACHT, cd, (int) c[1]};
        if (inArenaVerbod(p.getX(), p.getY(), p.getZ())) return new int[]{HUD_ARENA, 0, 0};
        return new int[]{HUD_KLAAR, 0, 0};
    }

    /**
     * Last sent HUD key per player. It is removed on reset and on logout so the next stuurHud
     * always sends.
     */
    private static final Map<UUID, String> HUD = new ConcurrentHashMap<>();

    /** Stuurt de HUD alleen bij veranderingen. */
    static void stuurHud(ServerPlayer p) {
        RijdierSoort s = actief(p);
        int[] h = hudStaat(p);
        String soort = s == null ? "" : s.id(), kleur = s == null ? "" : kleur(p, s).id();
        // De resterende wachttijd loopt elke tik en telt daarom niet mee in de sleutel.
        String sleutel = soort + "|" + kleur + "|" + h[0] + "|" + h[2];
        if (sleutel.equals(HUD.get(p.getUUID()))) return;
        HUD.put(p.getUUID(), sleutel);
        EcoPayloads.stuurHud(p, new EcoPayloads.RijdierHud(soort, kleur, h[0], h[1], h[2]));
    }

    // ---------- Het rijdier als icoon ----------

    static ItemStack icoon(ServerPlayer p, RijdierSoort s) {
        return EcoSpul.icoon(s, kleur(p, s));
    }
}
