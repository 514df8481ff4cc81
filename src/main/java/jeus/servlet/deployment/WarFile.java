/*
 * Loads the JEUS web descriptor of an extracted war directory and converts it once into a cached
 * ContextDescriptor. loadWebDescriptors prefers a descriptor supplied by the deployment plan, then
 * the file located by getJeusDescriptorPath, and otherwise builds an empty ContextType. The path
 * lookup also records WEB-INF/web.xml as a side effect, so getWebXmlPath stays null until a
 * WEB-INF scan has run and found that file.
 */
package jeus.servlet.deployment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.io.runtime.WebRuntimeDDFile;
import jeus.deploy.plan.DeploymentPlanApplier;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.JeusWebDescriptorJaxbHelper;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.ObjectFactory;

import org.xml.sax.SAXException;

/**
 * Represents an extracted war directory and loads its JEUS web deployment descriptor.
 *
 */
public class WarFile {
	private final String alternativeDD;
	
	private final String extratedRootDir;
	private ContextDescriptor ctxDesc;
	
	/**
	 * path of WEB-INF/web.xml, found by getJeusDescriptorPath()
	 */
	private String webXmlPath;
	
	public WarFile(final String extractedDirPath, final String alternativeDD) {
		this.extratedRootDir = extractedDirPath;
		this.alternativeDD = alternativeDD;
	}

	
	/**
	 * Returns the alternative path when one is set. Otherwise it returns the full path of
	 * WEB-INF/jeus-web-dd.xml, or null when WEB-INF is missing, unreadable, empty or lacks that
	 * file.
	 */
	public String getJeusDescriptorPath() {
		if(this.alternativeDD != null) {
			return this.alternativeDD;			
		}
		
		String absPath = this.extratedRootDir + File.separator + "WEB-INF";
		String jeusDDName = null;
		

		File absFile = new File(absPath);
		File[] listFiles = absFile.listFiles();
		int flag = 0;
		
		if(listFiles == null) return null;
		if(listFiles.length == 0) return null;
		
		for(File oneFile : listFiles) {
			String fileName = oneFile.getName();
			
			if(oneFile.isFile() && fileName != null && fileName.equals("jeus-web-dd.xml")) {
				jeusDDName = fileName;
				flag++;
			}
			if (oneFile.isFile() && fileName != null && fileName.equals("web.xml")) {
				// Recorded even when jeus-web-dd.xml is absent and this method returns null.
				webXmlPath = extratedRootDir + File.separator + "WEB-INF" + File.separator + fileName;
				flag++;
			}
			
			// Both names have matched, so the rest of the listing is skipped.
			if(flag == 2)
				break;
		}
		
		if(jeusDDName == null) return null;

		return this.extratedRootDir + File.separator + "WEB-INF" + File.separator + jeusDDName;
	}
	
	
	public ContextDescriptor loadWebDescriptors(VirtualHostDescriptor virtualHostDescriptor, DeploymentPlanApplier deploymentPlanApplier) throws IOException, JAXBException, SAXException {
		FileArchiveFactory.openArchiveStatic(this.extratedRootDir);
		
		// The descriptor is built only on the first call, and later calls return it and ignore
		// their arguments. The archive is still opened on every call.
		if(this.ctxDesc == null) {
			ContextType contextType = null;
			boolean isDDfileExist = false;
			
			// A plan-supplied descriptor takes priority over any file and leaves isDDfileExist
			// false.
			if(deploymentPlanApplier != null && deploymentPlanApplier.getJEUSDDJAXB() != null)
				contextType = (ContextType)deploymentPlanApplier.getJEUSDDJAXB();
			
			if(contextType == null) {
				String jeusDDPath = getJeusDescriptorPath();
				
				if(jeusDDPath == null) {
					ObjectFactory jeusDDObjectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
					contextType = jeusDDObjectFactory.createContextType();
					isDDfileExist = false;
				}else {
					FileInputStream is = null;
					isDDfileExist = true;
					try {
						is = new FileInputStream(new File(jeusDDPath));
						contextType = (ContextType)(new WebRuntimeDDFile(null).getDeploymentDescriptor(is));
					}finally {
						// Close failures are swallowed so that they cannot replace an exception
						// thrown while parsing.
						if(is != null)
							try {is.close();}catch(IOException ioe) {};
					}
				}
			}
			
			this.ctxDesc = JeusWebDescriptorJaxbHelper.getContextDescriptor(contextType, virtualHostDescriptor);
			this.ctxDesc.setDDfileExist(isDDfileExist);
		}
		
		return this.ctxDesc;
	}
	
	/**
	 * @return the webXmlPath
	 */
	public String getWebXmlPath() {
		return webXmlPath;
	}
}
