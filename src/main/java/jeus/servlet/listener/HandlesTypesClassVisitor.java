/*
 * Reads one class header with an ASM ClassReader: visit turns the super class and each interface
 * into matched types through matchType, visitAnnotation adds matched annotation types, and
 * visitEnd records the result under the class's entry name. matchType recurses through
 * superTypesOf, which reads each not-yet-seen super type with a new visitor sharing the same three
 * maps, so every class in the hierarchy is read at most once per scan. The maps are shared by all
 * visitors of a scan.
 */
package jeus.servlet.listener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.deploy.archivist.AbstractArchive;
import jeus.thirdparty.asm72.ClassReader;
import jeus.thirdparty.asm72.ClassVisitor;
import jeus.thirdparty.asm72.Opcodes;

import jeus.thirdparty.asm72.AnnotationVisitor;

/**
 * Finds, from the bytecode of a class and without loading it, which @HandlesTypes classes it
 * extends, implements or is annotated with. Super classes and interfaces are read in turn from the
 * web archives (or else from the class loader of the thread), and the result of every class read
 * is kept in the shared maps: entry name to the matched types, or in the set of entries that match
 * none.
 */
class HandlesTypesClassVisitor extends ClassVisitor {
    private final List<AbstractArchive> archives;
    private final Map<String, Class> descriptorToClass;
    private final Map<String, Set<Class>> matchedEntries;
    private final Set<String> unmatchedEntries;
    /**
     * This visitor's result; visitEnd stores this same set object in matchedEntries, and
     * superTypesOf returns it to the subclass's visitor.
     */
    private final Set<Class> matched = new HashSet<Class>();
    /**
     * Stays null until visit runs; visitEnd records nothing without it.
     */
    private String entry;

    HandlesTypesClassVisitor(List<AbstractArchive> archives, Map<String, Class> descriptorToClass,
            Map<String, Set<Class>> matchedEntries, Set<String> unmatchedEntries) {
        super(Opcodes.ASM7);
        this.archives = archives;
        this.descriptorToClass = descriptorToClass;
        this.matchedEntries = matchedEntries;
        this.unmatchedEntries = unmatchedEntries;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The internal name gives the entry path used as the map key, e.g. "com/x/A" becomes
        // "com/x/A.class".
        entry = name + ".class";
        if (superName != null) {
            matchType(superName);
        }
        if (interfaces != null) {
            for (String i : interfaces) {
                matchType(i);
            }
        }
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        // Annotation descriptors have the form "Lcom/x/Ann;", the same form descriptorToClass is
        // keyed by.
        Class annotation = descriptorToClass.get(descriptor);
        if (annotation != null) {
            matched.add(annotation);
        }
        // Returning null skips the annotation's element values, which matching does not need.
        return null;
    }

    @Override
    public void visitEnd() {
        if (entry == null) {
            return;
        }
        if (matched.isEmpty()) {
            unmatchedEntries.add(entry);
        } else {
            matchedEntries.put(entry, matched);
        }
    }

    Set<Class> getMatchedHandlesTypes() {
        return matched;
    }

    /**
     * Adds the handled type that internalName is, and those its own super types match.
     */
    private void matchType(String internalName) {
        // Builds the type's descriptor, e.g. "javax/servlet/Servlet" becomes
        // "Ljavax/servlet/Servlet;".
        Class type = descriptorToClass.get("L" + internalName + ";");
        if (type != null) {
            matched.add(type);
        }
        // Object is the root, so the climb up the hierarchy stops there.
        if (!internalName.equals("java/lang/Object")) {
            matched.addAll(superTypesOf(internalName + ".class"));
        }
    }

    private Set<Class> superTypesOf(String classEntry) {
        Set<Class> known = matchedEntries.get(classEntry);
        if (known != null) {
            return known;
        }
        if (unmatchedEntries.contains(classEntry)) {
            return Collections.emptySet();
        }
        InputStream in = null;
        try {
            in = open(classEntry);
            // A class found in no archive and no loader is cached as unmatched, so it is not
            // looked up again.
            if (in == null) {
                unmatchedEntries.add(classEntry);
                return Collections.emptySet();
            }
            HandlesTypesClassVisitor visitor = new HandlesTypesClassVisitor(archives, descriptorToClass,
                    matchedEntries, unmatchedEntries);
            // Only the header and class annotations are visited, so code, debug info and frames
            // are skipped.
            new ClassReader(in).accept(visitor, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return visitor.matched;
        } catch (IOException | RuntimeException e) {
            unmatchedEntries.add(classEntry);
            return Collections.emptySet();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private InputStream open(String classEntry) throws IOException {
        // Archives are searched in list order and the first containing the entry wins; otherwise
        // the thread's context loader is used, or the system loader when there is none.
        if (archives != null) {
            for (AbstractArchive archive : archives) {
                if (archive.contains(classEntry)) {
                    return archive.getEntry(classEntry);
                }
            }
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? ClassLoader.getSystemResourceAsStream(classEntry) : loader.getResourceAsStream(classEntry);
    }
}
