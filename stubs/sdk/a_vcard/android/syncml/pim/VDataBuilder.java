// A stand-in for a_vcard's VDataBuilder, for running here: collects the vCards that
// vcard.VCardParser parses.
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();
}
