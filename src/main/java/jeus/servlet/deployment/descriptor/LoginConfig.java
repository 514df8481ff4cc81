package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

/**
 * The login-config of a web module: the authentication method (BASIC when not given), the realm
 * name and, for FORM login, the form pages.
 */
public class LoginConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String authMethod;

	private final String realmName;

	private final FormLoginConfig formLoginConfig;

	public LoginConfig(String authMethod, String realmName, FormLoginConfig formLoginConfig) {
		this.authMethod = (authMethod == null || authMethod.trim().isEmpty()) ? "BASIC" : authMethod.trim();
		this.realmName = realmName;
		this.formLoginConfig = formLoginConfig;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public String getRealmName() {
		return realmName;
	}

	public FormLoginConfig getFormLoginConfig() {
		return formLoginConfig;
	}

	/** Same method, realm and form pages. */
	boolean sameAs(LoginConfig other) {
		if (other == null || !authMethod.equals(other.authMethod) || !equal(realmName, other.realmName)) {
			return false;
		}
		if (formLoginConfig == null || other.formLoginConfig == null) {
			return formLoginConfig == other.formLoginConfig;
		}
		return equal(formLoginConfig.getLoginPage(), other.formLoginConfig.getLoginPage())
				&& equal(formLoginConfig.getErrorPage(), other.formLoginConfig.getErrorPage());
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
