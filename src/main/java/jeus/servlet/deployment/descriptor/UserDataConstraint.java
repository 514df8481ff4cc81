/*
 * Serializable holder for a description and a transport-guarantee string. When the container
 * property CHECK_USERDATACONSTRAINT_TRANSPORTGUARANTEE is true, setTransGuarantee accepts only
 * "NONE", "INTEGRAL" or "CONFIDENTIAL", compared case-sensitively, and throws JeusRuntimeException
 * for anything else. When that property is false, any string, including null, is stored.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessageBundles;

public class UserDataConstraint implements Serializable {
    private static final long serialVersionUID = 7L;

    private String description;


    private String transGuarantee;

    public UserDataConstraint() {
    }

    /**
     * Routes through the setters, so the transport-guarantee check also applies at construction.
     */
    public UserDataConstraint(String paramDescription, String paramTransGuarantee) {
        setDescription(paramDescription);
        setTransGuarantee(paramTransGuarantee);
    }

    public void setDescription(String paramDescription) {
        this.description = paramDescription;
    }

    /**
     * The property is read on every call, so the check follows the container setting at that
     * moment. With the check on, null or "confidential" throws and the previously stored value
     * stays in place.
     */
    public void setTransGuarantee(String paramTransGuarantee) {
        final WebProperties props = PropertyUtil.getContainerProperties();
        if (props.CHECK_USERDATACONSTRAINT_TRANSPORTGUARANTEE.value.booleanValue()) {
            if (!"NONE".equals(paramTransGuarantee)
                    && !"INTEGRAL".equals(paramTransGuarantee)
                    && !"CONFIDENTIAL".equals(paramTransGuarantee)) {
                throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3081,
                        new Object[]{paramTransGuarantee}));
            }
        }
        this.transGuarantee = paramTransGuarantee;
    }

    public String getDescription() {
        return description;
    }

    public String getTransGuarantee() {
        return transGuarantee;
    }
}
