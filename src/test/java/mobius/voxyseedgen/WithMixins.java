/*
 * Lets JUnit tests run against classes as Mixin has transformed them. As a JUnit
 * InvocationInterceptor, it skips each plain test call and instead calls the method of the same
 * name on a fresh instance of that class as a private loader defines it. That loader is built once
 * per JVM, on first use. Building it bootstraps Mixin, adds voxyseedgen.mixins.json, steps the
 * environment to the DEFAULT phase and takes a transformer; the loader then runs every class file
 * found in a class-path folder through that transformer. The Service gives Mixin class bytes from
 * the class path and classes from the mixing loader, and its audit trail collects the names that
 * applying() returns.
 */
package mobius.voxyseedgen;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Runs a test class's methods on the classes as this mod's mixins change them in the game: Mixin, with MixinExtras,
 * applies voxyseedgen.mixins.json and its refmap to every class of the stand-ins, the mod, the example host and the
 * tests as one class loader defines it, and the test methods run on those classes. Every injector has to inject.
 * The test class needs no lifecycle methods; its static @TempDir fields and the parameters JUnit resolves are passed on.
 */
public final class WithMixins implements InvocationInterceptor {
    /** The mixins Mixin has set out to apply. */
    private static final Set<String> APPLYING = ConcurrentHashMap.newKeySet();

    /** The class loader with the mixins applied, made once a JVM. */
    public static ClassLoader loader() {
        // Loader is a nested holder class, so MIXED, and with it the whole Mixin bootstrap in
        // boot(), is created on the first call here rather than when WithMixins itself is loaded.
        return Loader.MIXED;
    }

    /** The mixins Mixin has set out to apply so far, as it names them, whether or not they applied. */
    public static Set<String> applying() {
        // Returns a snapshot, so callers can iterate it while Mixin may still be adding names. The
        // set holds each name once, however often Mixin reports it.
        return Set.copyOf(APPLYING);
    }

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
            ExtensionContext context) throws Throwable {
        // skip() keeps JUnit from also running the method on its own instance of the plain class;
        // the same method is run below on the mixed class instead.
        invocation.skip();
        Method plain = call.getExecutable();
        // Same name, other loader: this is a separate Class with its own static fields. Passing
        // true initialises it before its fields are written below.
        Class<?> mixed = Class.forName(plain.getDeclaringClass().getName(), true, loader());
        // A static @TempDir is the one JUnit gave the plain class.
        for (Field field : plain.getDeclaringClass().getDeclaredFields()) {
            // Static fields belong to each Class separately, so the mixed class would see null
            // where JUnit filled in the plain one; each static @TempDir value is copied over by
            // field name.
            if (Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(TempDir.class)) {
                Field same = mixed.getDeclaredField(field.getName());
                field.setAccessible(true);
                same.setAccessible(true);
                same.set(null, field.get(null));
            }
        }
        // The parameter types used for this lookup are the plain loader's Class objects. So they
        // must be types the mixing loader hands to its parent, such as JDK or jar types like Path.
        Method method = mixed.getDeclaredMethod(plain.getName(), plain.getParameterTypes());
        // A no-argument constructor is required; a fresh instance is made for each test, as JUnit
        // does itself.
        Constructor<?> make = mixed.getDeclaredConstructor();
        method.setAccessible(true);
        make.setAccessible(true);
        try {
            // The arguments are the ones JUnit resolved for the plain method, for example a
            // @TempDir Path parameter, passed on unchanged.
            method.invoke(make.newInstance(), call.getArguments().toArray());
        } catch (InvocationTargetException failed) {
            // Unwraps the reflection wrapper, so JUnit reports the test's own failure, such as an
            // assertion error.
            throw failed.getCause();
        }
    }

    /** Defines the project's own classes (in folders of the class path) mixed; the rest come from the class path. */
    private static final class Loader extends ClassLoader {
        /**
         * Built while Loader's class is initialised. If boot() throws, the first loader() call
         * fails with ExceptionInInitializerError, and every later call fails with
         * NoClassDefFoundError.
         */
        static final Loader MIXED = boot();
        private final IMixinTransformer transformer;

        private Loader(IMixinTransformer transformer) {
            // The parent is the loader that loaded this harness; every class that is not the
            // project's own is delegated to it.
            super(WithMixins.class.getClassLoader());
            this.transformer = transformer;
        }

        private static Loader boot() {
            // The configuration is added and the side and options are set before the phase
            // changes, and the transformer is taken only once the DEFAULT phase is reached.
            MixinBootstrap.init();
            Mixins.addConfiguration("voxyseedgen.mixins.json");
            MixinEnvironment environment = MixinEnvironment.getDefaultEnvironment();
            environment.setSide(MixinEnvironment.Side.CLIENT);
            // With DEBUG_INJECTORS on, an injector that finds no target is an error; this is how
            // the rule that every injector has to inject is enforced.
            environment.setOption(MixinEnvironment.Option.DEBUG_INJECTORS, true);
            try {
                // The launcher's part: the game starts once the configurations are in.
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                // gotoPhase is private, so it is reached by reflection, stepping INIT and then
                // DEFAULT in that order.
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException failed) {
                // This surfaces from the first loader() call as an ExceptionInInitializerError.
                throw new IllegalStateException(failed);
            }
            // The cast requires Mixin's active service to be this Service; the factory comes from
            // the internals Mixin offered to it during bootstrap.
            IMixinTransformer transformer = ((Service) MixinService.getService()).transformers().createTransformer();
            // MixinExtras starts after Mixin's own bootstrap and before any class goes through the
            // transformer.
            MixinExtrasBootstrap.init();
            return new Loader(transformer);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // A lock per class name, as ClassLoader expects, so two threads never define the same
            // class twice.
            synchronized (this.getClassLoadingLock(name)) {
                Class<?> loaded = this.findLoadedClass(name);
                if (loaded == null) {
                    // A class counts as the project's own only when the system loader finds its
                    // .class file through a file: URL, that is, in a folder. Classes inside jars
                    // come back as jar: URLs, or as null, and are left to the parent.
                    URL own = ClassLoader.getSystemResource(name.replace('.', '/') + ".class");
                    // Jars (JUnit, Mixin, libraries) and this harness are the parent's.
                    if (own == null || !"file".equals(own.getProtocol())
                            || name.startsWith(WithMixins.class.getName())) {
                        // Names that start with WithMixins' name, such as WithMixins$Service, stay
                        // with the parent. So Mixin's service and this interceptor are the same
                        // classes JUnit loaded, and APPLYING is a single set.
                        return super.loadClass(name, resolve);
                    }
                    byte[] bytes;
                    try (InputStream in = own.openStream()) {
                        // Every own class goes through the transformer, even one that no mixin
                        // targets; the name is given as both the original and the transformed
                        // name, since nothing is remapped here.
                        bytes = this.transformer.transformClassBytes(name, name, in.readAllBytes());
                    } catch (IOException unread) {
                        // A read failure is reported as a missing class, with the IOException kept
                        // as the cause.
                        throw new ClassNotFoundException(name, unread);
                    }
                    // Defined in this loader, so the project's classes resolve each other here and
                    // get the mixed versions.
                    loaded = this.defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    this.resolveClass(loaded);
                }
                return loaded;
            }
        }
    }

    /** The Mixin service: class files come from the class path, classes from the mixing loader. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override
        public String getName() {
            // This name also names the virtual primary container below.
            return "WithMixins";
        }

        @Override
        public boolean isValid() {
            // Reports itself as usable in any environment.
            return true;
        }

        IMixinTransformerFactory transformers() {
            return this.getInternal(IMixinTransformerFactory.class);
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider() {
            // Returns null: Mixin is offered no other class transformers here.
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            // Returns null: Mixin is offered no tracking of classes that were already loaded.
            return null;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            // A new trail object is made on each call, but every one of them writes to the single
            // static APPLYING set, so no name is lost, whichever object Mixin keeps.
            return new IMixinAuditTrail() {
                @Override
                public void onApply(String className, String mixinName) {
                    // Records the mixin's name as Mixin gives it, before anyone knows whether it
                    // applied; the target class name is dropped.
                    APPLYING.add(mixinName);
                }

                @Override
                public void onPostProcess(String className) {
                }

                @Override
                public void onGenerate(String className, String generatorName) {
                }
            };
        }

        @Override
        public Collection<String> getPlatformAgents() {
            return List.of();
        }

        @Override
        public IContainerHandle getPrimaryContainer() {
            // A virtual container named after this service.
            return new ContainerHandleVirtual(this.getName());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // Resources such as the mixin configuration and its refmap are read from the system
            // class path.
            return ClassLoader.getSystemResourceAsStream(name);
        }

        @Override
        public URL[] getClassPath() {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return this.findClass(name, true);
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            // Classes that Mixin asks for come from the mixing loader, so they are the same
            // transformed classes the tests use.
            return Class.forName(name, initialize, loader());
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            // Agent classes come from the harness's own loader instead, untransformed.
            return Class.forName(name, initialize, WithMixins.class.getClassLoader());
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return this.getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return this.getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
                throws ClassNotFoundException, IOException {
            // Bytes always come untransformed from the system class path: runTransformers plays no
            // part here. A name with no .class file on the class path gives
            // ClassNotFoundException.
            try (InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, readerFlags);
                return node;
            }
        }
    }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        /**
         * Keys compare by name through the record's equals, so two resolveKey calls with the same
         * name reach the same value.
         */
        private record Key(String name) implements IPropertyKey {
        }

        /**
         * Every accessor below is synchronized, so this map is only touched while holding the
         * object's lock.
         */
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        public synchronized <T> T getProperty(IPropertyKey key) {
            // A key that was never set gives null.
            return this.getProperty(key, null);
        }

        @Override
        public synchronized void setProperty(IPropertyKey key, Object value) {
            this.values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key, T otherwise) {
            // The cast is unchecked: a stored value of the wrong type only fails where the caller
            // uses it.
            return (T) this.values.getOrDefault(key, otherwise);
        }

        @Override
        public synchronized String getPropertyString(IPropertyKey key, String otherwise) {
            Object value = this.values.get(key);
            // A key that is missing and a key mapped to null both give the default; any other
            // value is turned into text with toString.
            return value == null ? otherwise : value.toString();
        }
    }
}
