// Stand-in for the host API net.neoforged.fml.ModLoader, written from the mod's calls.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Finds each mod (a class-path root with META-INF/neoforge.mods.toml), constructs its @Mod class with
 * its mod bus and container, and registers its @EventBusSubscriber classes: listeners of mod-bus
 * events on the mod bus, the rest on NeoForge.EVENT_BUS. Firing the lifecycle events is left to
 * {@link #postModBus(Event)}, called by the host's start.
 */
public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {}

    public static List<ModContainer> getMods() { return MODS; }

    public static <T extends Event & IModBusEvent> T postModBus(T event) {
        for (ModContainer mod : MODS) mod.getEventBus().post(event);
        return event;
    }

    /**
     * Mods are set up in the order the class loader lists the toml files, and each file yields
     * only the first modId after [[mods]]; NeoForge reads every [[mods]] entry and sorts mods by
     * their declared dependencies.
     */
    public static List<ModContainer> loadMods(Dist dist) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> tomls = cl.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                String modId;
                try (InputStream in = toml.openStream()) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = MOD_ID.matcher(text.substring(Math.max(0, text.indexOf("[[mods]]"))));
                    if (!m.find()) continue;
                    modId = m.group(1);
                }
                List<Class<?>> classes = new ArrayList<>();
                for (String name : classNames(toml)) {
                    try {
                        classes.add(Class.forName(name, false, cl));
                    } catch (LinkageError | ClassNotFoundException ignored) {
                        // a class whose references are missing cannot be a mod or subscriber class here
                    }
                }
                IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                ModContainer container = new ModContainer(modId, modBus);
                MODS.add(container);
                ModList.get().add(container);
                for (Class<?> c : classes) {
                    EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                    if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))
                            && List.of(sub.value()).contains(dist)) {
                        registerSubscriber(c, modBus);
                    }
                }
                for (Class<?> c : classes) {
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(dist)) {
                        construct(c, modBus, container, dist);
                    }
                }
            }
            return MODS;
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the class path for mods", e);
        }
    }

    /**
     * Takes the first public constructor whose every parameter is IEventBus, ModContainer or Dist,
     * and getConstructors has no fixed order; NeoForge requires exactly one public constructor and
     * also accepts an FMLModContainer parameter.
     */
    private static void construct(Class<?> c, IEventBus modBus, ModContainer container, Dist dist) {
        try {
            for (Constructor<?> ctor : c.getConstructors()) {
                Class<?>[] p = ctor.getParameterTypes();
                Object[] args = new Object[p.length];
                boolean ok = true;
                for (int i = 0; i < p.length; i++) {
                    if (p[i] == IEventBus.class) args[i] = modBus;
                    else if (p[i] == ModContainer.class) args[i] = container;
                    else if (p[i] == Dist.class) args[i] = dist;
                    else ok = false;
                }
                if (ok) {
                    ctor.newInstance(args);
                    return;
                }
            }
            throw new IllegalStateException("No usable constructor on @Mod class " + c.getName());
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerSubscriber(Class<?> c, IEventBus modBus) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent se = m.getAnnotation(SubscribeEvent.class);
            // Methods that are not static or do not take exactly one parameter are skipped without
            // notice; NeoForge's bus rejects such a subscriber class with an exception when it is
            // registered as a class.
            if (se == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener(se.priority(), se.receiveCanceled(), (Class) type, e -> {
                try {
                    m.invoke(null, e);
                } catch (InvocationTargetException ex) {
                    throw rethrow(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            });
        }
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) return r;
        if (t instanceof Error err) throw err;
        return new IllegalStateException(t);
    }

    private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                    String n = en.nextElement().getName();
                    if (n.endsWith(".class") && !n.contains("module-info")) names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                }
            }
        } else {
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String rel = root.relativize(p).toString();
                    names.add(rel.substring(0, rel.length() - 6).replace(java.io.File.separatorChar, '.'));
                });
            }
        }
        return names;
    }
}
