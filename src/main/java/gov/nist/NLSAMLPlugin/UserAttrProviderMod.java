/*
 * Provides subject attributes to the policy framework. Each value is looked up first in an
 * in-memory ehcache and is fetched over HTTPS through HTTPSTransmitter only on a miss. init must
 * run before getAttribute, because it creates the cache and the transmitter. The CacheManager is
 * held in a static field so a caller such as App can shut it down. Any failure while answering is
 * logged and turned into a null result.
 */
package gov.nist.NLSAMLPlugin;

import com.bluejungle.framework.expressions.EvalValue;
import com.bluejungle.framework.expressions.IEvalValue;
import com.bluejungle.framework.expressions.ValueType;
import com.bluejungle.pf.domain.destiny.serviceprovider.ISubjectAttributeProvider;
import com.bluejungle.pf.domain.destiny.serviceprovider.ServiceProviderException;
import com.bluejungle.pf.domain.destiny.subject.IDSubject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserAttrProviderMod implements ISubjectAttributeProvider {
	private static final Log LOG = LogFactory.getLog(UserAttrProviderMod.class);
	private HTTPSTransmitter soapTransmitter;
	/**
	 * CacheManager.create returns a process-wide singleton, so every instance shares this manager.
	 */
	static CacheManager manager;
	private Cache nlCache;

	public void init() throws Exception {
		// addCache fails if a cache named "nlCache" already exists in this manager, so init
		// succeeds once per manager.
		manager = CacheManager.create();
		// The transmitter is built here, so configuration or keystore errors surface from init
		// rather than on the first lookup.
		soapTransmitter = new HTTPSTransmitter();
		// up to 10000 entries in memory, overflow to disk, live 60s, idle 30s
		nlCache = new Cache("nlCache", 10000, true, false, 60, 30, false, 0);
		manager.addCache(nlCache);
		
		LOG.info("PDPPlugin UserAttrProviderMod init() called.");
		LOG.error("PDPPlugin UserAttrProviderMod init() called.");
		LOG.fatal("PDPPlugin UserAttrProviderMod init() called.");
	}

	public IEvalValue getAttribute(IDSubject subject, String attribute) throws ServiceProviderException {
		LOG.info("PDPPlugin UserAttrProviderMod getAttribute() function called.");
		LOG.error("PDPPlugin UserAttrProviderMod getAttribute() function called.");
		LOG.fatal("PDPPlugin UserAttrProviderMod getAttribute() function called.");
		// The cache key and the SubjectId sent to the service both come from the subject's
		// toString form.
		String subjectId = subject.toString();
		String attributeName = attribute;
		CacheKey cacheKey = new CacheKey(subjectId, attributeName);
		String attributeValue;
		LOG.info("Trying to check if there exist a prior entry in cache.");
		try {
			// Returns null both for keys never stored and for entries past their live or idle
			// time, so both cases take the fetch path.
			Element cached = nlCache.get(cacheKey);
			boolean isAlreadyStored = cached != null;
			
			if (isAlreadyStored) {
				LOG.info(" Prior entry Exists in cache.");
				attributeValue = (String) cached.getValue();
				return new EvalValue(ValueType.STRING, attributeValue);
			} else {
				LOG.info("Using soapHTTPTransmitter object and calling its transmit() function.");
				Map<String, List<String>> attributes = soapTransmitter.doPost(subjectId, attributeName);
				// If the reply map is empty, the loop never runs, so "" is returned and nothing is
				// cached.
				attributeValue = "";
				// Every pass writes to the same key, so the first element of the last list
				// iterated wins. For example, with values [x] then [y, z], the result and the
				// cached value are both "y". An empty list throws IndexOutOfBoundsException, and
				// getAttribute then returns null.
				for (Iterator<List<String>> attributeIterator = attributes.values().iterator(); attributeIterator.hasNext(); ) {
					attributeValue = attributeIterator.next().get(0);
					nlCache.put(new Element(new CacheKey(subjectId, attributeName), attributeValue));
				}
				return new EvalValue(ValueType.STRING, attributeValue);
		    }
		} catch (IllegalStateException ise) {
			LOG.info("Exception while transmitting or getting response back", ise);
			ise.printStackTrace();
	    } catch (CacheException ce) {
	    	LOG.info("Exception while transmitting or getting response back", ce);
	    	ce.printStackTrace();
	    } catch (Exception e) {
	    	LOG.info("Exception while transmitting or getting response back", e);
	    }
		// Reached only after an exception; nothing is cached in that case, so the next call tries
		// the service again.
		return null;
	}
}
