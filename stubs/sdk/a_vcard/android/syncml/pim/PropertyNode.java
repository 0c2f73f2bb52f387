// A stand-in for a_vcard's PropertyNode, for running here: one vCard property line, as parsed by
// vcard.VCardParser.
package a_vcard.android.syncml.pim;

import java.util.LinkedHashSet;
import java.util.Set;

public class PropertyNode {
    /** The upper-case property name without its group, e.g. "TEL". */
    public String propName;
    /** The decoded value; structured values (N, ADR, ORG) keep their ';' separators. */
    public String propValue;
    /** The TYPE parameters, upper case, in the order they appear, e.g. [WORK, FAX]. */
    public Set<String> paramMap_TYPE = new LinkedHashSet<String>();
}
