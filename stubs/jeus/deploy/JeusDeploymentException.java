// Stand-in for the host's deployment failure, tagged with the module it concerns.
package jeus.deploy;

public class JeusDeploymentException extends Exception {
	private String moduleName;

	public JeusDeploymentException(String message) {
		super(message);
	}

	public JeusDeploymentException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	@Override
	public String getMessage() {
		return moduleName == null ? super.getMessage() : moduleName + ": " + super.getMessage();
	}
}
