/*
 * Serves as the ehcache key pairing a subject id with an attribute name. equals and hashCode both
 * use these two fields and accept nulls, so a freshly built key with the same two strings finds an
 * entry stored under an earlier instance. It is Serializable because the cache may write entries
 * to disk.
 */
package gov.nist.NLSAMLPlugin;

import java.io.Serializable;
import java.util.Objects;

public class CacheKey implements Serializable {
    private static final long serialVersionUID = -7787067117705213412L;

    private String subjectId;
    private String attributeName;
    
    public CacheKey(String subject, String attribute) {
           this.subjectId = subject;
           this.attributeName = attribute;
    }

    public String getSubjectId() {
           return subjectId;
    }

    /**
     * A key's hash depends on both fields, so changing one after the key is stored in the cache
     * leaves that entry unreachable by lookup.
     */
    public void setSubjectId(String subjectId) {
           this.subjectId = subjectId;
    }

    public String getAttributeName() {
           return attributeName;
    }

    public void setAttributeName(String attributeName) {
           this.attributeName = attributeName;
    }

    @Override
    public boolean equals(Object other) {
           // instanceof is false for null, so equals(null) returns false without a
           // NullPointerException.
           if (!(other instanceof CacheKey)) {
                  return false;
           }
           CacheKey key = (CacheKey) other;
           return Objects.equals(subjectId, key.subjectId) && Objects.equals(attributeName, key.attributeName);
    }

    @Override
    public int hashCode() {
           return Objects.hash(subjectId, attributeName);
    }
 
}
