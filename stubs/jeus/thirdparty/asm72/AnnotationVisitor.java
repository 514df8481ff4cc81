// Stand-in for the host's repackaged ASM 7.2 annotation visitor: hands on to the served org.ow2.asm library.
package jeus.thirdparty.asm72;

public abstract class AnnotationVisitor extends org.objectweb.asm.AnnotationVisitor {
    public AnnotationVisitor(int api) {
        super(api);
    }

    public AnnotationVisitor(int api, org.objectweb.asm.AnnotationVisitor next) {
        super(api, next);
    }
}
