package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

/**
 * The form-login-config of a login-config: the login page and the error page of FORM login.
 */
public class FormLoginConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String loginPage;

	private final String errorPage;

	public FormLoginConfig(String loginPage, String errorPage) {
		this.loginPage = loginPage;
		this.errorPage = errorPage;
	}

	public String getLoginPage() {
		return loginPage;
	}

	public String getErrorPage() {
		return errorPage;
	}
}
