// Stand-in for the host server's hot swap agent: a java agent keeping the JVM's Instrumentation.
package jeus.hotswap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started with -javaagent (premain) or attached later (agentmain). Without it,
 * getJvmInstrumentation() is null and callers fall back to a full reload.
 */
public final class JeusHotSwapAgent {
    private static volatile Instrumentation instrumentation;
    /** New class bytes handed to the transformer while a class is retransformed. */
    private static final Map<Class<?>, byte[]> pending = new ConcurrentHashMap<>();

    private JeusHotSwapAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        agentmain(args, inst);
    }

    public static synchronized void agentmain(String args, Instrumentation inst) {
        if (instrumentation != null) {
            return;
        }
        instrumentation = inst;
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                return redefined == null ? null : pending.get(redefined);
            }
        }, true);
    }

    public static Instrumentation getJvmInstrumentation() {
        return instrumentation;
    }

    /** Replaces the class with the bytes its loader now finds for it. */
    public static void retransformClass(Class<?> clazz) throws UnmodifiableClassException, IOException {
        pending.put(clazz, readClassBytes(clazz));
        try {
            instrumentation.retransformClasses(clazz);
        } finally {
            pending.remove(clazz);
        }
    }

    public static void redefineClass(ClassDefinition definition) throws UnmodifiableClassException, ClassNotFoundException {
        instrumentation.redefineClasses(definition);
    }

    private static byte[] readClassBytes(Class<?> clazz) throws IOException {
        String resource = clazz.getName().replace('.', '/') + ".class";
        ClassLoader loader = clazz.getClassLoader() != null ? clazz.getClassLoader() : ClassLoader.getSystemClassLoader();
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException(resource);
            }
            return in.readAllBytes();
        }
    }
}
