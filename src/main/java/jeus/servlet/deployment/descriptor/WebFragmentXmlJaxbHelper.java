/*
 * Turns a JAXB-bound web fragment into a WebAppDescriptor flagged as a fragment. It first sets the
 * version and the metadata-complete flag. WebXmlJaxbHelper then fills the common elements from the
 * fragment's mixed element list, and this class scans that same list for ordering and name
 * entries. Last, the common web descriptor, the servlet context name and validation are all
 * derived from that list. Every step writes into the one descriptor object created at the start.
 */
package jeus.servlet.deployment.descriptor;

import java.util.List;

import javax.xml.bind.JAXBElement;

import jeus.servlet.deployment.ConfigConstants;
import jeus.xml.binding.j2ee.JavaIdentifierType;
import jeus.xml.binding.j2ee.OrderingOrderingType;
import jeus.xml.binding.j2ee.OrderingOthersType;
import jeus.xml.binding.j2ee.OrderingType;
import jeus.xml.binding.j2ee.WebFragmentType;

public class WebFragmentXmlJaxbHelper implements ConfigConstants {

	public static WebAppDescriptor convertFromJaxb(WebFragmentType webFragmentType) throws DescriptorException {
		WebAppDescriptor webAppDescriptor = new WebAppDescriptor();
		webAppDescriptor.setFragment(true);

		// The flag is true only when the attribute is present and true; an absent attribute counts
		// as false.
		boolean isMetadaComplete = false;
		if (webFragmentType.isSetMetadataComplete()) {
			if (webFragmentType.isMetadataComplete()) {
				isMetadaComplete = true;
			}
		}
		WebXmlJaxbHelper.setVersionAndMetadaComplete(webAppDescriptor, webFragmentType.getVersion(), isMetadaComplete);
		List listFromJaxb = webFragmentType.getNameOrDescriptionAndDisplayName();
		WebXmlJaxbHelper.configureCommonElements(listFromJaxb, webAppDescriptor);

		// Each list entry must be a JAXBElement or the cast throws. If the fragment has several
		// ordering or name entries, each call overwrites the previous one, so the last one wins.
		for (int i = 0; i < listFromJaxb.size(); i++) {
			JAXBElement jaxbElement = (JAXBElement) listFromJaxb.get(i);
			Object o = jaxbElement.getValue();
			if (o instanceof OrderingType) {
				processOrderings((OrderingType) o, webAppDescriptor);
			} else if (o instanceof JavaIdentifierType) {
				processNames((JavaIdentifierType) o, webAppDescriptor);
			}
		}

		WebCommonDescriptor webCommonDesc = WebCommonJaxbHelper.configWebCommon(webFragmentType.getNameOrDescriptionAndDisplayName(), webAppDescriptor);
		webAppDescriptor.setWebCommonDescriptor(webCommonDesc);

		WebXmlJaxbHelper.setServletContextName24(webFragmentType.getNameOrDescriptionAndDisplayName(), webAppDescriptor);
		// Validation runs last, after every setter above has filled the descriptor.
		WebXmlJaxbHelper.validate(webFragmentType.getNameOrDescriptionAndDisplayName(), webAppDescriptor);


		return webAppDescriptor;
	}

	/**
	 * Builds a fresh OrderingDescriptor each time, so an earlier ordering is replaced rather than
	 * merged. The presence of an others element alone sets the matching flag. For example, an
	 * after element holding only others sets afterOthers to true, and the names list from the same
	 * element is passed on as returned.
	 */
	private static void processOrderings(OrderingType config, WebAppDescriptor webAppDesc) {
		OrderingDescriptor orderingDesc = new OrderingDescriptor();

		OrderingOrderingType afters = config.getAfter();
		if (afters != null) {
			List<JavaIdentifierType> names = afters.getName();
			if (names != null) {
				orderingDesc.setAfterNames(names);
			}

			OrderingOthersType others = afters.getOthers();
			if (others != null) {
				orderingDesc.setAfterOthers(true);
			}
		}

		OrderingOrderingType befores = config.getBefore();
		if (befores != null) {
			List<JavaIdentifierType> names = befores.getName();
			if (names != null) {
				orderingDesc.setBeforeNames(names);
			}

			OrderingOthersType others = befores.getOthers();
			if (others != null) {
				orderingDesc.setBeforeOthers(true);
			}
		}
		webAppDesc.setOrderingDescriptor(orderingDesc);
	}

	/**
	 * Stores the identifier's string value as the descriptor name.
	 */
	private static void processNames(JavaIdentifierType name, WebAppDescriptor webAppDesc) {
		webAppDesc.setName(name.getValue());
	}

}
