// Stand-in for the host's bytecode check of the Java EE annotations a class carries, so only classes that need annotation processing get loaded.
package jeus.deploy.util;

import java.util.EnumSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

import jeus.thirdparty.asm72.ClassVisitor;
import jeus.thirdparty.asm72.Opcodes;

public class JavaEEClassAnnotationChecker extends ClassVisitor {
	public enum CheckerType {
		/** Any other Java EE annotation: resource injection, lifecycle callbacks, security, ... */
		JAVAEE_DEFAULT,
		/** Servlet, filter or listener declarations. */
		SERVLET,
		/** Managed bean declarations. */
		MANAGEDBEAN,
		/** Session and message-driven bean declarations. */
		EJB
	}

	private static final String[] JAVAEE_PACKAGES = { "Ljavax/annotation/", "Ljavax/ejb/", "Ljavax/persistence/",
			"Ljavax/xml/ws/", "Ljavax/servlet/annotation/", "Ljavax/inject/", "Ljavax/interceptor/",
			"Ljavax/enterprise/", "Ljavax/jws/", "Ljavax/resource/", "Ljavax/jms/", "Ljavax/mail/" };

	private final CheckerType defaultType;
	private final Set<CheckerType> checked = EnumSet.noneOf(CheckerType.class);
	private final Set<CheckerType> visited = EnumSet.noneOf(CheckerType.class);

	/**
	 * @param defaultType what any Java EE annotation counts as when it is none of the checked types
	 * @param types the class-level declarations to tell apart
	 */
	public JavaEEClassAnnotationChecker(CheckerType defaultType, CheckerType[] types) {
		super(Opcodes.ASM7);
		this.defaultType = defaultType;
		for (CheckerType type : types) {
			checked.add(type);
		}
	}

	public Set<CheckerType> getVisitedCheckerTypes() {
		return visited;
	}

	@Override
	public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
		CheckerType type = classType(descriptor);
		if (type != null && checked.contains(type)) {
			visited.add(type);
		} else {
			member(descriptor);
		}
		return null;
	}

	@Override
	public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
		return new FieldVisitor(api) {
			@Override
			public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
				member(annotation);
				return null;
			}
		};
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
		return new MethodVisitor(api) {
			@Override
			public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
				member(annotation);
				return null;
			}
		};
	}

	private void member(String descriptor) {
		for (String p : JAVAEE_PACKAGES) {
			if (descriptor.startsWith(p)) {
				visited.add(defaultType);
				return;
			}
		}
	}

	private static CheckerType classType(String descriptor) {
		switch (descriptor) {
		case "Ljavax/servlet/annotation/WebServlet;":
		case "Ljavax/servlet/annotation/WebFilter;":
		case "Ljavax/servlet/annotation/WebListener;":
			return CheckerType.SERVLET;
		case "Ljavax/annotation/ManagedBean;":
			return CheckerType.MANAGEDBEAN;
		case "Ljavax/ejb/Stateless;":
		case "Ljavax/ejb/Stateful;":
		case "Ljavax/ejb/Singleton;":
		case "Ljavax/ejb/MessageDriven;":
			return CheckerType.EJB;
		default:
			return null;
		}
	}
}
