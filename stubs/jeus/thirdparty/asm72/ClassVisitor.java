// Stand-in for the host's repackaged ASM 7.2 class visitor: hands on to the served org.ow2.asm library.
package jeus.thirdparty.asm72;

public abstract class ClassVisitor extends org.objectweb.asm.ClassVisitor {
    public ClassVisitor(int api) {
        super(api);
    }

    public ClassVisitor(int api, org.objectweb.asm.ClassVisitor next) {
        super(api, next);
    }
}
