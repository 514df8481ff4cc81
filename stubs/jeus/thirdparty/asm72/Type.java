// Stand-in for the host's repackaged ASM 7.2 Type: wraps the served org.ow2.asm Type.
package jeus.thirdparty.asm72;

public final class Type {
    private final org.objectweb.asm.Type type;

    private Type(org.objectweb.asm.Type type) {
        this.type = type;
    }

    public static Type getType(Class<?> clazz) {
        return new Type(org.objectweb.asm.Type.getType(clazz));
    }

    /** The type of an internal name such as "java/lang/Runnable". */
    public static Type getObjectType(String internalName) {
        return new Type(org.objectweb.asm.Type.getObjectType(internalName));
    }

    public String getDescriptor() {
        return type.getDescriptor();
    }

    public String getClassName() {
        return type.getClassName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && type.equals(((Type) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
