/*
 * Tree node wrapping one structure record with an ordered list of child nodes. The list is created
 * on the first addChildren, so getChildren returns null for a leaf.
 */
package psdi.iface.app.intobject;

import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboRemote;

public class StructTree {

	private MboRemote structMbo;
	private List<StructTree> childMboList = null;

	public StructTree(MboRemote structMbo) {
		this.structMbo = structMbo;
	}

	public MboRemote getStructMbo() {
		return structMbo;
	}

	public void addChildren(StructTree child) {
		if (childMboList == null) {
			childMboList = new ArrayList<StructTree>();
		}
		childMboList.add(child);
	}

	public List<StructTree> getChildren() {
		// Returns the node's own list, so changes to it alter the tree.
		return childMboList;
	}

	public String toString() {
		return structMbo.toString();
	}
}
