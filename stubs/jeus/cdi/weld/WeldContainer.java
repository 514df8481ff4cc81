// Stand-in for the host CDI container: boots Weld (the served library) over a web module's bean archive.
package jeus.cdi.weld;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.enterprise.inject.spi.Extension;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.api.Bootstrap;
import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.CDI11Deployment;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.resources.ClassLoaderResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.ModuleDeployer;

/**
 * The module's bean archives form one bean deployment archive, handed to the deployer through
 * its setBeanDeploymentArchive method. No EJB container runs, so the EJB module is not asked for
 * session beans.
 */
public final class WeldContainer {
    private WeldContainer() {
    }

    public static Bootstrap startCDIContainer(String applicationId, CDIArchiveInfo info, ClassLoader loader, ModuleDeployer deployer,
                                              EJBModuleDeployer ejbModuleDeployer, String moduleId) {
        final WeldBootstrap bootstrap = new WeldBootstrap();
        final ServiceRegistry services = new SimpleServiceRegistry();
        services.add(ResourceLoader.class, new ClassLoaderResourceLoader(loader));
        List<java.net.URL> beansXmls = info.getBeansXmls();
        final BeansXml beansXml = beansXmls.isEmpty() ? BeansXml.EMPTY_BEANS_XML : bootstrap.parse(beansXmls);
        final BeanDeploymentArchive archive = new BeanDeploymentArchive() {
            public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
                return Collections.emptyList();
            }

            public Collection<String> getBeanClasses() {
                return info.getBeanClassNames();
            }

            public BeansXml getBeansXml() {
                return beansXml;
            }

            public Collection<EjbDescriptor<?>> getEjbs() {
                return Collections.emptyList();
            }

            public ServiceRegistry getServices() {
                return services;
            }

            public String getId() {
                return moduleId;
            }
        };
        final Iterable<Metadata<Extension>> extensions = bootstrap.loadExtensions(loader);
        CDI11Deployment deployment = new CDI11Deployment() {
            public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
                return Collections.singletonList(archive);
            }

            public BeanDeploymentArchive loadBeanDeploymentArchive(Class<?> beanClass) {
                return archive;
            }

            public BeanDeploymentArchive getBeanDeploymentArchive(Class<?> beanClass) {
                return archive;
            }

            public ServiceRegistry getServices() {
                return services;
            }

            public Iterable<Metadata<Extension>> getExtensions() {
                return extensions;
            }
        };
        bootstrap.startContainer(applicationId + "/" + moduleId, Environments.SERVLET, deployment);
        bootstrap.startInitialization();
        try {
            Method setter = deployer.getClass().getMethod("setBeanDeploymentArchive", BeanDeploymentArchive.class);
            setter.invoke(deployer, archive);
        } catch (ReflectiveOperationException e) {
            bootstrap.shutdown();
            throw new IllegalStateException(e);
        }
        bootstrap.deployBeans();
        bootstrap.validateBeans();
        bootstrap.endInitialization();
        return bootstrap;
    }
}
