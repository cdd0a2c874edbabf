// Stand-in for the game's test registration and test runner: the stand-in's own, for the console's test line.
package net.minecraft.gametest.framework;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforgespi.language.ModFileScanData;

/**
 * The game tests of the loaded mods and their runs. A test is a method that takes only a
 * {@link GameTestHelper} and carries an annotation with a {@code template} element (found in each mod's
 * scan data); it is named after its class (simple name, lower case) and method, and reads its template,
 * batch, time-out and rotation from that annotation. Tests run a batch at a time: each test gets a fresh
 * area of the level, all of the batch start together and the server ticks until each has passed, failed
 * or timed out.
 */
public final class StandInGameTests {
    private static final String HELPER_DESCRIPTOR = "(Lnet/minecraft/gametest/framework/GameTestHelper;)V";
    private static final String EMPTY_TEMPLATE = "empty";
    private static final Vec3i EMPTY_SIZE = new Vec3i(8, 8, 8);
    private static final int GAP = 8;
    /** Tests build beyond their area now and then: neighbouring areas start at least this far apart. */
    private static final int MIN_STRIDE = 64;

    /** One registered test. */
    public record TestFunction(String name, String modId, String batch, String template, int timeoutTicks,
            int rotationSteps, boolean skyAccess, Consumer<GameTestHelper> method) {
    }

    private static Map<String, TestFunction> tests;
    private static int nextX;

    static {
        StandInServer.testRunner = StandInGameTests::run;
    }

    private StandInGameTests() {
    }

    /** The registered tests by name, collected from the mods' scan data the first time. */
    public static synchronized Map<String, TestFunction> tests() {
        if (tests == null) {
            tests = new LinkedHashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (ModContainer mod : net.neoforged.fml.ModList.get().getMods()) {
                for (ModFileScanData.AnnotationData a : mod.getModFile().getFile().getScanResult().getAnnotations()) {
                    if (a.targetType() == ElementType.METHOD && a.memberName().endsWith(HELPER_DESCRIPTOR)) {
                        register(loader, mod.getModId(), a);
                    }
                }
            }
        }
        return tests;
    }

    private static void register(ClassLoader loader, String modId, ModFileScanData.AnnotationData a) {
        String methodName = a.memberName().substring(0, a.memberName().indexOf('('));
        Class<?> owner;
        Class<?> annotationType;
        Method method;
        try {
            owner = Class.forName(a.clazz().getClassName(), false, loader);
            annotationType = Class.forName(a.annotationType().getClassName(), false, loader);
            method = owner.getDeclaredMethod(methodName, GameTestHelper.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            return;
        }
        if (!annotationType.isAnnotation()) return;
        @SuppressWarnings("unchecked")
        Annotation annotation = method.getAnnotation((Class<? extends Annotation>) annotationType);
        if (annotation == null) return;
        Object template = element(annotation, "template");
        if (!(template instanceof String)) return;
        String name = owner.getSimpleName().toLowerCase(java.util.Locale.ROOT) + "." + methodName;
        Object batch = element(annotation, "batch");
        Object timeout = element(annotation, "timeoutTicks");
        Object rotation = element(annotation, "rotationSteps");
        Object sky = element(annotation, "skyAccess");
        tests.put(name, new TestFunction(name, modId, batch instanceof String b ? b : "defaultBatch", (String) template,
                timeout instanceof Integer t ? t : 100, rotation instanceof Integer r ? r : 0, Boolean.TRUE.equals(sky),
                helper -> invoke(method, helper)));
    }

    private static Object element(Annotation annotation, String name) {
        try {
            return annotation.annotationType().getMethod(name).invoke(annotation);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void invoke(Method method, GameTestHelper helper) {
        try {
            method.setAccessible(true);
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                Constructor<?> c = method.getDeclaringClass().getDeclaredConstructor();
                c.setAccessible(true);
                target = c.newInstance();
            }
            method.invoke(target, helper);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ----- running -----

    /** Runs one test by name, a batch, or all; one line per test and a closing count. */
    public static List<String> run(StandInServer host, String what) {
        List<TestFunction> chosen = new ArrayList<>();
        if (what.equals("all")) {
            chosen.addAll(tests().values());
        } else if (tests().containsKey(what)) {
            chosen.add(tests().get(what));
        } else {
            for (TestFunction t : tests().values()) if (t.batch().equals(what)) chosen.add(t);
        }
        if (chosen.isEmpty()) return List.of("No game test or batch named " + what + ".");
        Map<String, List<TestFunction>> batches = new LinkedHashMap<>();
        for (TestFunction t : chosen) batches.computeIfAbsent(t.batch(), k -> new ArrayList<>()).add(t);
        List<String> out = new ArrayList<>();
        int passed = 0, failed = 0;
        for (List<TestFunction> batch : batches.values()) {
            for (GameTestInfo info : runBatch(host, batch)) {
                if (info.hasSucceeded()) {
                    passed++;
                    out.add("PASS " + info.getTestName());
                } else {
                    failed++;
                    out.add("FAIL " + info.getTestName() + ": " + describe(info.getError()));
                }
            }
        }
        out.add(passed + " passed, " + failed + " failed");
        return out;
    }

    private static List<GameTestInfo> runBatch(StandInServer host, List<TestFunction> batch) {
        ServerLevel level = host.level();
        List<GameTestInfo> infos = new ArrayList<>();
        for (TestFunction t : batch) {
            Optional<StructureTemplate> template = Optional.empty();
            Vec3i size = EMPTY_SIZE;
            if (!t.template().equals(EMPTY_TEMPLATE)) {
                template = level.getStructureManager().get(templateId(t));
                if (template.isPresent()) size = template.get().getSize();
            }
            BlockPos origin = new BlockPos(nextX, 0, 100_000);
            nextX += Math.max(Math.max(size.getX(), size.getZ()) + GAP, MIN_STRIDE);
            GameTestInfo info = new GameTestInfo(t, level, origin, size);
            infos.add(info);
            if (!t.template().equals(EMPTY_TEMPLATE) && template.isEmpty()) {
                info.fail(new GameTestException("Missing test structure " + templateId(t)));
                continue;
            }
            template.ifPresent(s -> s.placeInWorld(level, origin.offset(turnOffset(s.getSize(), t.rotationSteps())), BlockPos.ZERO,
                    new StructurePlaceSettings().setRotation(rotation(t.rotationSteps())), level.getRandom(), 2));
            info.start(t.method());
        }
        while (infos.stream().anyMatch(i -> !i.isDone())) {
            try {
                host.server().tickServer(() -> true);
            } catch (RuntimeException | Error e) {
                for (GameTestInfo i : infos) i.fail(e);
            }
            for (GameTestInfo i : infos) i.tick();
        }
        for (GameTestInfo i : infos) clear(host, i);
        return infos;
    }

    /** Logs the test's mock players out and off the server and takes its entities out of its area. */
    private static void clear(StandInServer host, GameTestInfo info) {
        for (ServerPlayer p : info.mockPlayers) {
            try {
                // the player list posts the logout event
                host.server().getPlayerList().remove(p);
            } catch (RuntimeException e) {
                // a listener that fails on a mock player leaves the next test alone
                host.server().getPlayerList().getPlayers().remove(p);
            }
            p.discard();
        }
        GameTestHelper helper = new GameTestHelper(info);
        for (Entity e : info.getLevel().getEntities((Entity) null, helper.getBounds().inflate(GAP / 2.0))) {
            if (!(e instanceof ServerPlayer)) e.discard();
        }
    }

    private static Identifier templateId(TestFunction t) {
        return t.template().contains(":") ? Identifier.parse(t.template()) : Identifier.fromNamespaceAndPath(t.modId(), t.template());
    }

    /** Where a template turned about its corner must start so that it fills the test's area. */
    private static BlockPos turnOffset(Vec3i size, int steps) {
        return switch (steps & 3) {
            case 1 -> new BlockPos(size.getZ() - 1, 0, 0);
            case 2 -> new BlockPos(size.getX() - 1, 0, size.getZ() - 1);
            case 3 -> new BlockPos(0, 0, size.getX() - 1);
            default -> BlockPos.ZERO;
        };
    }

    private static Rotation rotation(int steps) {
        return switch (steps & 3) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    private static String describe(Throwable e) {
        if (e == null) return "unknown";
        if (e instanceof GameTestException) return e.getMessage();
        StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
        return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "")
                + (at != null ? " (at " + at + ")" : "");
    }
}
