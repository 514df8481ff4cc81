package jeus.servlet.engine.config;

import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.engine.descriptor.WebContainerJaxbHelper;
import jeus.util.server.config.ConfigurationChange;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.VirtualHostType;
import jeus.xml.binding.jeusDD.WebContainerType;

/**
 * Adds or removes virtual hosts in the running container when the virtual host list changes. Each
 * change applied is marked activated and mirrored into the result configuration; an addition that
 * fails is marked pending.
 */
public class VirtualHostTypeListHandler extends AbstractModifyObserver
        implements ListHandler<VirtualHostType> {

	public VirtualHostTypeListHandler() {
        super();
        this.query = QueryFactory.getVirtualHostQuery();
    }

    public String getId() {
        // List entries are told apart by this field.
        return "virtualHostName";
    }

    @Override
    public void add(Observable observable, String id, VirtualHostType target) {
    	//fill default values
    	XMLUtils.fillDefault(target);

    	WebContainerType resultJaxb = (WebContainerType) Utils.read(observable.getRootObject(), getServerQuery() + ".webEngine");

        // make a virtual-host descriptor by converting the virtual-host jaxb object.
        WebContainerDescriptor webContainerDescriptor = WebContainer.getInstance().getContainerManager().getWebContainerDescriptor();
        // If the conversion or the addition throws, the change is marked pending and nothing is
        // written to resultJaxb.
        VirtualHostDescriptor virtualHostDescriptor = null;
		try {
			virtualHostDescriptor = WebContainerJaxbHelper.makeVirtualHostDescriptor(target, webContainerDescriptor);
		} catch (DescriptorException e) {
			getObserverConfigurationChange(observable, null, target, target).setPending();
			return;
		}
        assert virtualHostDescriptor != null;

        WebContainerManager webContainerManager = WebContainer.getInstance().getContainerManager();
        try {
			webContainerManager.addVirtualHost(virtualHostDescriptor);
		} catch (ContainerException e) {
			getObserverConfigurationChange(observable, null, target, target).setPending();
			return;
		}

        // activate.
        ConfigurationChange configurationChange = getObserverConfigurationChange(observable, null, target, target);
        // The container is updated first, and only then is the change marked activated and the
        // element added to the result list.
        configurationChange.setActivated();

        // write to resultJaxb
        resultJaxb.getVirtualHost().add(target);
    }

    @Override
    public void remove(Observable observable, String id, VirtualHostType target) {
    	WebContainerType resultJaxb = (WebContainerType) Utils.read(observable.getRootObject(), getServerQuery() + ".webEngine");

    	WebContainerManager webContainerManager = WebContainer.getInstance().getContainerManager();
    	// The host is removed from the container using both its virtual host name and its host
    	// name.
    	webContainerManager.removeVirtualHost(target.getVirtualHostName(), target.getHostName());

        // activate.
        ConfigurationChange configurationChange = getObserverConfigurationChange(observable, target, null, null);
        // The change has no new value, because the element is removed from the result list right
        // after this.
        configurationChange.setActivated();

        // write to resultJaxb
        resultJaxb.getVirtualHost().remove(target);
    }
}
