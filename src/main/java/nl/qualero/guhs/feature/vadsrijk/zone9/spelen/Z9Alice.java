package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Ding;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Effect;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Stop;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;

/**
 * Alice in Wonderland.
 *
 * <ul>
 *   <li>De <b>schacht</b>: wie erin valt, zweeft langzaam naar beneden.</li>
 *   <li>Het <b>drankje</b> maakt je klein als {@link Z9Effect}, via de echte schaal-attribuut;
 *       opnieuw drinken maakt je weer groot, als daar ruimte voor is.</li>
 *   <li>De <b>sleutel</b>: wie klein is, duwt hem in vijf keer los, waarna hij naar de landing valt.</li>
 *   <li>De <b>theetafel</b>: op elke roep opschuiven of blijven zitten.</li>
 * </ul>
 */
public final class Z9Alice {
    private Z9Alice() {}

    // ════════════════════════════════════════════════════════════════════════════════════════
    // DE SCHACHT
    // ════════════════════════════════════════════════════════════════════════════════════════

    public static final double SCHACHT_R = 7.0;
    public static final double SCHACHT_HOOG = 28.5;

    /** Binnen de schacht boven de landing? */
    static boolean inSchacht(Vec3 v) {
        Vec3 l = Z9Plek.van("z9_11_landing");
        if (l == null) return false;
        double dx = v.x - l.x, dz = v.z - l.z, dy = v.y - l.y;
        // A cylinder of radius 7 around the landing, from 1.5 blocks below it to 28.5 above.
        // Without a landing point, nobody is in the shaft.
        return dx * dx + dz * dz < SCHACHT_R * SCHACHT_R && dy > -1.5 && dy < SCHACHT_HOOG;
    }

    static void tick(MinecraftServer s) {
        ServerLevel sl = Vadsrijk.level(s);
        // Runs every fourth tick. The 12-tick slow falling below outlasts that gap, so it never
        // lapses while the player stays in the air.
        if (sl == null || s.getTickCount() % 4 != 1) return;
        for (ServerPlayer p : sl.players()) schacht(p);
    }

    /** De val: wie in de schacht in de lucht is, valt langzaam en krijgt geen valschade. */
    static boolean schacht(ServerPlayer p) {
        if (p.isSpectator() || !inSchacht(p.position())) return false;

        if (!p.onGround()) {
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 12, 0, false, false));
            p.resetFallDistance();
            // Reached only on calls where the game time is a multiple of 40.
            if (p.level().getGameTime() % 40 == 0) {
                Z9Taak.vonk(p, ParticleTypes.ENCHANT, p.position().add(0, 1.0, 0), 6, 1.2, 0.2);
            }
        }
        Z9Taak.zacht(p, 20);
        return true;
    }
    /**
     * 6000 ticks, which is five minutes.
     */
    public static final int KLEIN_TICKS = 20 * 5 * 60;
    public static final int DUWEN = 5;
    public static final int STOELEN = 18;
    public static final int RONDES = 5;
    public static final int NODIG = 3;
    /** Schaalmodifier: −60 %, dus 0,4 van de normale maat. */
    public static final double KLEIN = -0.6;

    private static final Identifier MAAT = Guhs.id("z9_klein");

    static void init() {
        SpelBlok.KLIKS.put(SpelBlok.Soort.DRANKJE, (p, pos, st) -> drink(p));
        SpelBlok.KLIKS.put(SpelBlok.Soort.SLEUTEL, (p, pos, st) -> duw(p));
        SpelBlok.KLIKS.put(SpelBlok.Soort.THEEBEL, (p, pos, st) -> thee(p));
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    // DE DRINKJES
    // ════════════════════════════════════════════════════════════════════════════════════════

    /** Drinken maakt je klein, alleen in het hol en niet als je ergens op zit; opnieuw drinken maakt je groot. */
    public static boolean drink(ServerPlayer p) {
        if (Z9Effect.heeft(p, "klein")) {
            // Al klein: probeer het effect te stoppen; lukt dat niet, dan is het te krap.
            boolean ok = Z9Effect.probeerStop(p, "klein", Z9Stop.ZELF);
            if (!ok) Z9Taak.balk(p, "klein.krap");
            return ok;
        }
        if (!inHol(p.position())) { Z9Taak.balk(p, "klein.hier_niet"); return false; }
        if (p.isPassenger()) { Z9Taak.balk(p, "afstappen"); return false; }

        Z9Effect.start(p, new Klein());
        Z9Taak.geluid(p, SoundEvents.GENERIC_DRINK, 0.9f, 1.3f);
        Z9Taak.balk(p, "klein.aan");
        return true;
    }

    /** In het hol: binnen 40 blokken van het midden tussen landing en kamer, en op passende hoogte. */
    static boolean inHol(Vec3 v) {
        Vec3 l = Z9Plek.van("z9_11_landing");
        Vec3 k = Z9Plek.van("z9_11_kamer");
        // A missing landing or room makes this false, which refuses drinking. The vertical band
        // runs from 4 blocks below to 25 above the landing.
        if (l == null || k == null || v.y < l.y - 4 || v.y > l.y + 25) return false;
        Vec3 m = l.add(k).scale(0.5);
        double dx = v.x - m.x, dz = v.z - m.z;
        return dx * dx + dz * dz < 40.0 * 40.0;
    }

    private static final class Klein extends Z9Effect {
        Klein() { super("klein", KLEIN_TICKS, true); }

        @Override protected void aan(ServerPlayer p) { zet(p, true); }
        @Override protected boolean mag(ServerPlayer p) {
            return Z9Taak.inRijk(p.level()) && inHol(p.position()) && !p.isPassenger();
        }
        // Weer groot worden mag alleen als er ruimte is voor de normale maat (schaal 0,4 terug naar 1).
        @Override protected boolean magUit(ServerPlayer p) {
            AABB b = p.getBoundingBox();
            // This divides the shrunken box back up by the 0.4 scale, so a 0.72-tall box gives
            // 1.8. The test box starts 0.02 above the feet and is 0.02 narrower on each side, so
            // the floor and touching walls do not count.
            double h = b.getYsize() / 0.4;
            double w = b.getXsize() / 0.4 / 2 - 0.02;
            return p.level().noBlockCollision(p,
                    new AABB(p.getX() - w, p.getY() + 0.02, p.getZ() - w, p.getX() + w, p.getY() + h, p.getZ() + w));
        }
        @Override protected void uit(ServerPlayer p, Z9Stop r) {
            zet(p, false);
            Z9Taak.geluid(p, SoundEvents.SLIME_SQUISH, 0.7f, 0.7f);
            Z9Taak.balk(p, "klein.uit");
        }
    }

    /** Zet of verwijdert de verkleinende schaalmodifier. */
    private static void zet(ServerPlayer p, boolean aan) {
        AttributeInstance a = p.getAttribute(Attributes.SCALE);
        if (a == null) return;
        // Removing first keeps a second call from stacking the modifier. ADD_MULTIPLIED_TOTAL with
        // -0.6 multiplies the final scale by 0.4.
        a.removeModifier(MAAT);
        if (aan) a.addOrUpdateTransientModifier(new AttributeModifier(MAAT, KLEIN, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Hitbox and eye height follow the new scale only after this call.
        p.refreshDimensions();
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    // DE SLEUTEL
    // ════════════════════════════════════════════════════════════════════════════════════════

    /** Duwen aan de sleutel kan alleen als je klein bent; na vijf keer duwen rolt hij los. */
    public static boolean duw(ServerPlayer p) {
        if (!Z9Effect.heeft(p, "klein")) { Z9Taak.balk(p, "sleutel.groot"); return false; }

        long nu = p.level().getGameTime();
        // A stored end more than 40 ticks ahead is ignored, so only a pending wait of up to 40
        // ticks blocks a push.
        if (nu < Z9Dag.data(p).getLongOr("duw_tot", 0L) && Z9Dag.data(p).getLongOr("duw_tot", 0L) < nu + 40) return false;
        Z9Dag.data(p).putLong("duw_tot", nu + 10);   // korte wachttijd tussen twee duwen
        // The fifth push releases the key and clears the count, so a new series starts at 1.
        int n = Z9Dag.data(p).getIntOr("duw", 0) + 1;
        if (n < DUWEN) {
            Z9Dag.data(p).putInt("duw", n);
            Z9Taak.geluid(p, SoundEvents.CHAIN_STEP, 0.8f, 0.7f + n * 0.1f);
            Z9Taak.balk(p, "sleutel.duw", n, DUWEN);
            return true;
        }
        Z9Dag.data(p).remove("duw");

        rol(p);
        Z9Taak.zeg(p, "sleutel.klaar");
        Z9Dag.verhaal(p, "klein");
        return true;
    }

    /** Laat de sleutel van zijn plek rollen en naar de landing vallen; alleen deze speler ziet hem. */
    private static void rol(ServerPlayer p) {
        Vec3 a = Z9Plek.nodig("z9_11_sleutel").add(1.5, 0.2, 0);
        // The predicate limits the key to this player.
        Z9Ding d = Z9Ding.maak(Z9Taak.level(p), Z9Ding.Soort.SLEUTEL, 0xF4C430, a, 90, x -> x == p);
        Z9Taak.geluid(p, SoundEvents.CHAIN_BREAK, 1.0f, 0.8f);
        if (d == null) return;
        d.leven = 60;
        // Entry layout: the key, its start position, and the player who hears it land.
        VALLEND.add(new Object[] {d, a, p});
    }

    private static final java.util.List<Object[]> VALLEND = new java.util.ArrayList<>();

    static void sleutelTick() {
        VALLEND.removeIf(o -> {
            Z9Ding d = (Z9Ding) o[0];
            Vec3 a = (Vec3) o[1];
            if (d.isRemoved()) return true;
            // Eerst acht tikken rechtuit, daarna steeds sneller omlaag tot op de landing.
            double t = d.tickCount;
            double val = Math.max(0, t - 8);
            double y = Math.max(Z9Plek.nodig("z9_11_landing").y, a.y - val * val * 0.04);
            d.zet(new Vec3(a.x + Math.min(3.5, t * 0.25), y, a.z));
            d.rol(d.rol() + 22);
            // The clamp puts y exactly on the landing, and the margin absorbs rounding.
            if (y <= Z9Plek.nodig("z9_11_landing").y + 0.001) {
                // Keeps the key in view for at most 30 more ticks.
                d.leven = Math.min(d.leven, d.tickCount + 30);
                Z9Taak.geluid((ServerPlayer) o[2], SoundEvents.BELL_BLOCK, 0.8f, 1.8f);
                return true;
            }
            return false;
        });
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    // DE THEETAFEL
    // ════════════════════════════════════════════════════════════════════════════════════════

    public static boolean thee(ServerPlayer p) {
        return Z9Taak.start(p, new Thee());
    }

    /**
     * Het theekransje: bij elke roep schuif je twee stoelen op (aan het eind twee terug) of blijf je
     * zitten. Na vijf rondes telt hoe vaak je op tijd op de goede stoel zat.
     */
    static final class Thee extends Z9Taak {
        int stoel;
        int ronde;
        int goed;
        /**
         * Ticks spent seated before the first call.
         */
        private int wacht = 60;

        private int roep = -1;
        int wat = -1; // -1 = geen roep, 0 = opschuiven, 1–4 = blijven zitten
        static final int OP_TIJD = 45;

        Thee() { super("thee", Z9Plek.nodig("z9_theetafel"), 22); }

        @Override protected void begin(ServerPlayer p) {
            // Begin op de stoel die het dichtst bij staat.
            Z9Taak.zeg(p, "thee.uitleg");
            java.util.List<String> ids = new java.util.ArrayList<>();
            for (int k = 1; k <= STOELEN; k++) ids.add("z9_11_stoel_" + k);
            String d = Z9Plek.dichtst(p.position(), 40, ids);
            // Stool numbers are 1-based. With no stool within 40 blocks, play starts at stool 1.
            stoel = d == null ? 1 : ids.indexOf(d) + 1;
        }

        static String id(int k) { return "z9_11_stoel_" + k; }
        /**
         * For example, 16 goes to 18, but 17 and 18 go back to 15 and 16.
         */
        static int volgende(int k) { return k + 2 <= STOELEN ? k + 2 : k - 2; }
        private boolean opStoel(ServerPlayer p, int k) { return Z9Plek.bij(p.position(), id(k), 1.25); }

        void roep(ServerPlayer p, int w) {
            wat = w; roep = tik;
            Z9Taak.balk(p, Component.translatable("vadsrijk.z9spelen.thee.roep." + w)
                    .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
            Z9Taak.geluid(p, SoundEvents.BELL_BLOCK, 0.7f, 1.2f);
        }

        @Override protected boolean stap(ServerPlayer p) {
            int doel = wat == 0 ? volgende(stoel) : stoel;
            if (tik % 5 == 0) Z9Taak.vonk(p, ParticleTypes.HAPPY_VILLAGER, Z9Plek.nodig(id(doel)).add(0, 0.6, 0), 2, 0.25, 0);
            if (wat < 0) {
                // While the player is off the stool, the countdown to the next call pauses.
                if (!opStoel(p, stoel)) {
                    if (tik % 40 == 0) Z9Taak.balk(p, "thee.ga_zitten");
                    return false;
                }
                // Seven in ten calls say move on, and the rest pick one of four stay-put lines.
                // The round is counted at the call.
                if (--wacht <= 0) { ronde++; roep(p, p.getRandom().nextInt(10) < 7 ? 0 : 1 + p.getRandom().nextInt(4)); }
                return false;
            }
            // The seat is judged once, on the first tick at least 45 ticks after the call.
            if (tik - roep < OP_TIJD) return false;

            boolean ok = opStoel(p, doel);
            if (ok) {
                goed++;
                Z9Taak.balk(p, wat == 0 ? "thee.goed" : "thee.goed_blijf", goed, ronde);
                Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_CHIME, 0.8f, 1.5f);
            } else {
                Z9Taak.balk(p, wat == 0 ? "thee.laat" : "thee.blijf");
                level(p).playSound(null, p.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.5f, 1.4f);
                Z9Taak.vonk(p, ParticleTypes.SPLASH, p.position().add(0, 2, 0), 30, 0.3, 0.1);
            }
            // The stool moves to the target even after a miss, so the next round starts from where
            // the player should be.
            stoel = doel; wat = -1;
            // Between 40 and 89 ticks until the next call.
            wacht = 40 + p.getRandom().nextInt(50);
            return ronde >= RONDES;
        }

        @Override protected void klaar(ServerPlayer p, Z9Stop r) {
            // If the game stopped in any other way, nothing is recorded.
            if (r != Z9Stop.KLAAR) return;
            boolean ok = goed >= NODIG;
            // Z9Dag.mislukt runs only when the score falls short and the quest is active. When it
            // returns true, the game counts as passed.
            if (!ok && Questlog.actief(p, "z9_al1_hol") && Z9Dag.mislukt(p, "thee")) {
                ok = true; Z9Taak.zeg(p, "thee.hulp");
            }
            if (ok) {
                Z9Dag.gelukt(p, "thee");
                Z9Dag.verhaal(p, "opschuiven");
                Z9Taak.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.4f);
            }
            Z9Taak.zeg(p, ok ? "thee.klaar" : "thee.opnieuw", goed, RONDES);
        }
    }
}
