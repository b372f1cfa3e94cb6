/*
 * Abstract tree node for domains, self targets, channel groups and devices. It holds string
 * attributes, an ordered child list and a parent link. addChild, insertFirst and replaceOrAddChild
 * set the child's parent along with the list. previous and next walk siblings, descend into
 * children and climb to parents. For parentless ChannelGroups they fall back to the root Domain's
 * logic group list. compareWith orders nodes by kind, visibility and name. Subclasses supply
 * getKey, findByPath and reset.
 */
package app.device;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

public abstract class Target implements Serializable, Comparable {
	/**
	 * Progress states stored by Domain for load and register.
	 */
	public static transient byte NONE = 0;
	public static transient byte PENDING = 1;
	public static transient byte COMPLETE = 2;
	protected String title = "";
	protected String type = "";
	protected String name = "";
	protected String fullName;
	protected String number;
	protected String enabled = "1";
	protected String visible = "1";
	protected String hardwareVersion;
	protected String modelType;
	protected String longitude;
	protected String softwareVersion;
	protected String latitude;
	protected String modelName;
	protected String manufacturerId;
	protected String imported;
	protected ArrayList children = new ArrayList();
	protected Target parent;

	/**
	 * A name whose first character is CJK sorts after one whose first character is not. Example:
	 * "abc" against a CJK-led name gives -1. Names of the same class are compared lowercased with
	 * a Chinese-locale collator.
	 */
	public static int compareNames(String s1, String s2) {
		boolean cjk1 = isCjk(s1);
		boolean cjk2 = isCjk(s2);

		if (cjk1 == cjk2)
			return Collator.getInstance(Locale.CHINA).compare(s1.toLowerCase(),
					s2.toLowerCase());
		else
			return cjk1 ? 1 : -1;
	}

	/**
	 * A null parent argument means the target's own parent. The first child has no previous
	 * sibling and gets null.
	 */
	public static Target previousSibling(Target target, Target parent) {
		Target ret = null;
		if (parent == null)
			parent = target.parent;
		if (parent == null) {
			if (target instanceof ChannelGroup) {
				Domain host = Domain.getInstance();
				ret = host.previousLogicGroup(target);
			}
		} else {
			int index = parent.getChildren().indexOf(target);
			if (index != 0) {
				ret = (Target) parent.getChildren().get(index - 1);
			}
		}
		return ret;
	}

	/**
	 * The last child has no next sibling and gets null.
	 */
	public static Target nextSibling(Target target, Target parent) {
		Target ret = null;
		if (parent == null)
			parent = target.parent;
		if (parent == null) {
			if (target instanceof ChannelGroup) {
				Domain host = Domain.getInstance();
				ret = host.nextLogicGroup(target);
			}
		} else {
			int index = parent.getChildren().indexOf(target);
			if (index != parent.getChildren().size() - 1) {
				ret = (Target) parent.getChildren().get(index + 1);
			}
		}
		return ret;
	}

	public static boolean hasNoChildren(Target target) {
		return target.getChildren().isEmpty();
	}

	/**
	 * Only the first character's Unicode block is checked. General punctuation and full-width
	 * forms count as CJK, and null or empty strings do not.
	 */
	private static boolean isCjk(String s) {
		boolean ret = false;
		if (s != null && s.length() != 0) {
			Character.UnicodeBlock ub = Character.UnicodeBlock.of(s.charAt(0));
			if ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
					|| (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
					|| (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
					|| (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)
					|| (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
					|| (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS))
				ret = true;
		}
		return ret;
	}

	/**
	 * In logic mode a VideoChannel steps within its group instead of its tree parent. The result
	 * is the deepest last leaf of the previous sibling, or the parent when there is none.
	 */
	public Target previous(boolean logic) {
		Target parent = this.parent;
		if (logic && (this instanceof VideoChannel))
			parent = ((VideoChannel) this).getGroup();
		Target ret = previousSibling(this, parent);
		return ret != null ? ret.getLastLeaf() : parent;
	}

	public abstract String getKey();

	/**
	 * Keeps only SELF siblings of the given model type, excluding this node. visibleOnly drops
	 * hidden ones. Without a parent it logs and returns an empty list.
	 */
	public ArrayList findPeers(String modelType, boolean visibleOnly) {
		Target father = getParent();
		ArrayList peers = new ArrayList();
		Target peer;
		if (father != null) {
			ArrayList siblings = father.getChildren();
			int i = siblings.size();
			for (int j = 0; j < i; j++) {
				peer = (Target) siblings.get(j);
				if ((peer.type == "SELF")
						&& (peer.modelType.equals(modelType))
						&& (peer != this)
						&& ((!visibleOnly) || (peer.isVisible())))
					peers.add((SelfTarget) peer);
			}
		} else {
			Logger.getLogger("ClientNode").info("no father !");
			return peers;
		}
		return peers;
	}

	public void addChild(Target child) {
		this.children.add(child);
		child.parent = this;
	}

	public void setName(String s) {
		this.name = s;
	}

	public Target next(boolean logic) {
		// isContainer is true when there are no children, so a node with children steps into its
		// first child. Device overrides isContainer to true and never steps in.
		if (!this.isContainer())
			return (Target) this.children.get(0);
		Target parent = this.parent;
		if (logic && (this instanceof VideoChannel))
			parent = ((VideoChannel) this).getGroup();
		if (parent == null)
			return null;
		int index = parent.getChildren().indexOf(this);
		if (index == parent.getChildren().size() - 1) {
			Target next;
			// When this node is its parent's last child, the loop climbs until an ancestor has a
			// next sibling. It returns null at the root, or when the thread is interrupted.
			for (next = Target.nextSibling(parent, null); next == null; next = Target
					.nextSibling(parent, null)) {
				parent = parent.getParent();
				if (parent == null)
					break;
				if (Thread.currentThread().isInterrupted())
					return null;
			}
			return next;
		}
		return (Target) parent.getChildren().get(index + 1);
	}

	public ArrayList getChildrenByType(String type) {
		ArrayList childs = new ArrayList();
		Target child;
		for (Iterator it = this.children.iterator(); it.hasNext();) {
			child = (Target) it.next();
			if (child.getType().equals(type))
				childs.add(child);
		}
		return childs;
	}

	public abstract void reset();

	public void insertFirst(Target child) {
		this.children.add(0, child);
		child.parent = this;
	}

	/**
	 * Domains sort after everything else, then ChannelGroups. Among SelfTargets, visible ones come
	 * first, then wireless encoders, then by name. All other pairs are ordered by compareNames.
	 */
	public int compareWith(Target target) {
		int ret = -1;
		if ((target instanceof Domain) && ((this instanceof Domain))) {
			ret = compareNames(this.name, target.name);
		} else if ((this instanceof Domain)) {
			ret = 1;
		} else if ((target instanceof Domain)) {
			ret = -1;
		} else if ((target instanceof ChannelGroup)
				&& ((this instanceof ChannelGroup))) {
			ret = compareNames(this.name, target.name);
		} else if ((this instanceof ChannelGroup)) {
			ret = 1;
		} else if ((target instanceof ChannelGroup)) {
			ret = -1;
		} else if ((target instanceof SelfTarget)
				&& ((this instanceof SelfTarget))) {
			if (this.isVisible() == target.isVisible()) {
				SelfTarget self = (SelfTarget) this;
				SelfTarget otherSelf = (SelfTarget) target;
				if (self.isWirelessEncoder() == otherSelf.isWirelessEncoder())
					ret = compareNames(this.name, target.name);
				else if ((!self.isWirelessEncoder())
						&& (otherSelf.isWirelessEncoder()))
					ret = 1;
				else if ((self.isWirelessEncoder())
						&& (!otherSelf.isWirelessEncoder()))
					ret = -1;
			} else {
				if ((this.isVisible()) && (!target.isVisible()))
					ret = -1;
				else if ((!this.isVisible()) && (target.isVisible()))
					ret = 1;
			}
		} else {
			ret = compareNames(this.name, target.name);
		}
		return ret;
	}

	public ArrayList getChildren() {
		return this.children;
	}

	/**
	 * Returns null without a parent, as opposed to an empty list when no sibling matches.
	 */
	public ArrayList findSiblingsByType(String type) {
		Target parent = this.getParent();
		if (parent == null) {
			return null;
		}
		ArrayList r = new ArrayList();
		ArrayList list = parent.getChildren();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Target d = (Target) list.get(i);
			if ((d.type.equals(type)) && (d != this))
				r.add(d);
		}
		return r;
	}

	public int compareTo(Object o) {
		return compareWith((Target) o);
	}

	/**
	 * Children are matched by getKey. It returns 0 when appended, 1 when it replaces the match in
	 * place, and -1 for a null child.
	 */
	public int replaceOrAddChild(Target child) {
		int ret = -1;
		Target d;
		if (child != null) {
			int i;
			for (i = 0; i < this.children.size(); i++) {
				d = (Target) this.children.get(i);
				if (d.getKey().equals(child.getKey()))
					break;
			}
			if (i == this.children.size()) {
				this.children.add(child);
				child.parent = this;
				ret = 0;
			} else {
				child.parent = this;
				this.children.set(i, child);
				ret = 1;
			}
		}
		return ret;
	}

	public Target getParent() {
		return this.parent;
	}

	public void removeChildrenOfType(String type) {
		Target d;
		for (Iterator it = this.children.iterator(); it.hasNext();) {
			d = (Target) it.next();
			if (d.type != type)
				continue;
			it.remove();
		}
	}

	public boolean hasChildren() {
		return !this.children.isEmpty();
	}

	public boolean hasChildWithType(String type) {
		boolean ret = false;
		Target d;
		for (Iterator it = getChildren().iterator(); it.hasNext();)
			if ((d = (Target) it.next()).getType() != type)
				continue;
			else {
				ret = true;
			}
		return ret;
	}

	public abstract Target findByPath(String path);

	public String getType() {
		return this.type;
	}

	public void setParent(Target p) {
		this.parent = p;
	}

	/**
	 * -1 when no number is set; a non-numeric number makes parseInt throw.
	 */
	public int getNumber() {
		return this.number == null ? -1 : Integer.parseInt(this.number);
	}

	public String getName() {
		return this.name;
	}

	public boolean isEnabled() {
		return "1".equals(this.enabled);
	}

	public boolean isVisible() {
		return "1".equals(this.visible);
	}

	/**
	 * Recurses up to the nearest Domain, which overrides this. A parentless non-Domain throws.
	 */
	public String getDomain() {
		if (this.parent == null)
			throw new RuntimeException();
		return this.parent.getDomain();
	}

	public Target getRoot() {
		Target target = this;
		while (target.getParent() != null)
			target = target.getParent();
		return target;
	}

	/**
	 * Follows last children down while a node has any, which isContainer reports as false.
	 */
	protected Target getLastLeaf() {
		return !this.isContainer() ? ((Target) this.children.get(this.children
				.size() - 1)).getLastLeaf() : this;
	}

	public boolean isContainer() {
		return Target.hasNoChildren(this);
	}

	public String toString() {
		return this.name;
	}
}
