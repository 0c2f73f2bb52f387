// A stand-in for a_vcard's VNode, for running here: one parsed vCard.
package a_vcard.android.syncml.pim;

import java.util.ArrayList;

public class VNode {
    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
