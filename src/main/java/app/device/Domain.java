/*
 * Domain tree node that groups SelfTargets and sub-domains under one root from getInstance. load
 * and register each query a CrClient only when it is extended, otherwise they return 8707. On
 * success they mark their state COMPLETE, so repeat calls do nothing until reset. mergeNodes and
 * register reconcile freshly fetched SelfTargets with existing children by PUID. findByPath
 * resolves a key string by its type prefix, delegating into sub-domains, SelfTargets and channel
 * groups. Only the root holds a logic group list, which backs the previous/next navigation Target
 * uses for parentless ChannelGroups.
 */
package app.device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Domain extends Target implements Serializable {
	/**
	 * Shared root domain, created lazily by getInstance.
	 */
	private static Domain instance;
	private boolean root = false;
	private byte loadState = Target.NONE;
	private byte registerState = Target.NONE;

	private byte lastState = Target.NONE;
	/**
	 * Only the root gets a list from getInstance. Other domains keep null, so their logic-group
	 * lookups return null and setLogicGroups ignores them.
	 */
	private ArrayList logicGroups;

	private Domain() {
		this.fullName = "";
		this.name = "";
		this.type = "DOMAIN";
		this.root = true;
	}

	/**
	 * name is the text before the first dot and fullName is the whole string. Example: "a.b.c"
	 * gives name "a" and fullName "a.b.c". root stays false.
	 */
	protected Domain(String name) {
		this.type = "DOMAIN";
		this.fullName = name;
		int k = name.indexOf(".");
		if (k == -1) {
			this.name = name;
		} else {
			this.name = name.substring(0, k);
		}
		System.out.println("name : " + this.name + ", desc : "
				+ this.fullName);
	}

	private void addChildren(SelfTarget self, ArrayList children) {
		for (Target d : (ArrayList<Target>) children) {
			self.addChild(d);
		}
	}

	public static Domain getInstance() {
		if (instance == null) {
			instance = new Domain();
			instance.logicGroups = new ArrayList();
		}
		return instance;
	}

	/**
	 * Runs only on a parentless domain that is not yet loaded. Returns 8707 when the client is not
	 * extended. Load state stays unset on failure, so a later call retries.
	 */
	public int load(CrClient client) {
		int ret = 0;
		if ((getParent() == null) && (this.loadState != Target.COMPLETE)) {
			if (client == null)
				client = CrClient.getInstance();
			if (client.isExtended()) {
				ret = client.queryDomainRoads(this);
				if (ret == 0)
					this.loadState = Target.COMPLETE;
			} else {
				ret = 8707;
			}
		}
		return ret;
	}

	/**
	 * Each SelfTarget in nodes is matched by PUID against existing children. A match is reset and
	 * receives the new node's children; otherwise the node is appended, but only on the root.
	 * String entries are skipped.
	 */
	public int mergeNodes(List nodes, CrClient client) {
		CrClient crClient = client;

		if (crClient == null) {
			crClient = CrClient.getInstance();
		}
		// PUID info is fetched for the whole list first; any nonzero result returns before the
		// tree is touched.
		int ret = crClient.queryPuidsInfo(nodes);
		if (ret != 0)
			return ret;

		Iterator nodeIterator = nodes.iterator();
		while (nodeIterator.hasNext()) {
			Object item;
			if ((item = nodeIterator.next()) instanceof String)
				continue;
			SelfTarget node = (SelfTarget) item;
			int found = 0;
			Iterator childIterator = getChildren().iterator();
			while (childIterator.hasNext()) {
				SelfTarget child = (SelfTarget) childIterator.next();
				// Children without a PUID can never match.
				if (child.getPuid() == null)
					continue;
				if (!child.getPuid().equals(node.getPuid()))
					continue;
				found = 1;
				child.reset();
				addChildren(child, node.getChildren());
				break;
			}
			// On a non-root domain an unmatched node is dropped.
			if ((found == 0) && (isRoot())) {
				addChild(node);
			}
		}
		return ret;
	}

	/**
	 * Example: the root gives "DOMAIN()" and a domain with full name "a.b" gives "DOMAIN(a.b)".
	 */
	public String getKey() {
		return String.format("%s(%s)", new Object[] { this.type,
				getDomain() });
	}

	public void setRegisterState(byte state) {
		this.registerState = state;
	}

	/**
	 * The contents are copied into the existing list, so references to that list see the update.
	 */
	public void setLogicGroups(List groups) {
		if (this.logicGroups != null) {
			this.logicGroups.clear();
			this.logicGroups.addAll(groups);
		}
	}

	/**
	 * On the root, SelfTargets are detached before querying. After a successful query, each
	 * returned child with the same PUID is replaced by the earlier object, updated through
	 * copyFrom, so outside references stay valid.
	 */
	public int register(CrClient client) {
		int ret = 0;
		List nodes = null;
		SelfTarget d = null;

		if (this.registerState == Target.COMPLETE)
			return ret;
		if (client == null)
			client = CrClient.getInstance();
		if (!client.isExtended()) {
			ret = 8707;
		} else {
			if (this.root == true) {
				nodes = new ArrayList();
				for (Iterator<?> it = this.children.iterator(); it.hasNext();) {
					Target n = (Target) it.next();
					if ((n instanceof SelfTarget)) {
						it.remove();
						nodes.add((SelfTarget) n);
					}
				}
			}

			ret = client.querySubResources(this, 0, 2000);

			if (ret == 0) {
				this.registerState = Target.COMPLETE;
				if (nodes != null) {
					SelfTarget n;
					for (Iterator<?> iterator = nodes.iterator(); iterator
							.hasNext(); ) {
						n = (SelfTarget) iterator.next();
						// Unmatched earlier nodes stay in nodes and are not put back among the
						// children.
						for (int i = 0; i < this.children.size(); i++)
							if (((this.children.get(i) instanceof SelfTarget))
									&& (((SelfTarget) this.children.get(i))
											.getPuid().equals(n.getPuid()))) {
								d = (SelfTarget) this.children.get(i);
								n.copyFrom(d);
								this.children.set(i, n);
								n.setParent(this);
								iterator.remove();
								break;
							}
					}
				}
			} else if (nodes != null) {
				// A failed query keeps the devices the root had.
				this.children.addAll(nodes);
			}

		}

		return ret;
	}

	public int merge(List nodes) {
		return mergeNodes(nodes, null);
	}

	/**
	 * Clearing both states lets a later load or register query again. The logic group list is
	 * emptied but kept.
	 */
	public void reset() {
		this.loadState = Target.NONE;
		this.registerState = Target.NONE;
		this.children.clear();
		if (this.logicGroups != null)
			this.logicGroups.clear();
	}

	public Target findByPath(String path) {
		// The type is the text before the first '('. A path without '(' makes substring throw.
		String type = path.substring(0, path.indexOf('('));

		if (type.equals("DOMAIN")) {
			// Direct child domains are checked by key first, and only then are they searched
			// recursively.
			List domains = getChildrenByType("DOMAIN");
			Iterator it;
			for (it = domains.iterator(); it.hasNext();) {
				Domain domain = (Domain) it.next();
				Target d = domain;
				if (d.getKey().equals(path))
					return d;
			}
			for (it = domains.iterator(); it.hasNext();) {
				Target d = (Domain) ((Domain) it.next()).findByPath(path);
				if (d != null)
					return d;
			}
		} else if (type.equals("SELF")) {
			Iterator it;
			for (it = getChildrenByType("SELF").iterator(); it.hasNext();) {
				Target d = (SelfTarget) it.next();
				if (d.getKey().equals(path))
					return d;
			}
			for (it = getChildrenByType("DOMAIN").iterator(); it.hasNext();) {
				Target d = (SelfTarget) ((Domain) it.next()).findByPath(path);
				if (d != null)
					return d;
			}
		} else if (type.equals("LOGICGROUP")) {
			// Example: a path holding "12_3" yields v = "12_3" and g = 12. The group with that id
			// is found first, and the lookup is then delegated to it.
			Pattern p2 = Pattern.compile("\\d+_\\d+");
			Matcher m2 = p2.matcher(path);
			if (m2.find()) {
				String v = m2.group();
				Pattern p3 = Pattern.compile("\\d+");
				Matcher m3 = p3.matcher(v);
				if (m3.lookingAt()) {
					String vv = m3.group();
					int g = Integer.valueOf(vv).intValue();
					String formatGroupId = ChannelGroup.formatId(false, g, -1);
					ChannelGroup target2 = (ChannelGroup) findByPath(formatGroupId);
					if (target2 != null)
						return target2.findByPath(path);
				}
			} else {
				// Paths without the digits_digits pattern are matched against the root's flat
				// logic group list.
				if (this.logicGroups == null)
					return null;
				for (Iterator it = this.logicGroups.iterator(); it.hasNext();) {
					Target d = (Target) it.next();
					if (d.getKey().equals(path))
						return d;
				}
			}
		} else {
			// Any other type is a device key. Example: "IA(n1-3)" yields owner "n1", whose
			// SelfTarget key is resolved and then asked for the full path.
			SelfTarget target_Increment = (SelfTarget) findByPath(SelfTarget
					.formatKey(Device.parseOwner(path)));
			if (target_Increment != null)
				return target_Increment.findByPath(path);
		}

		return null;
	}

	/**
	 * Returns null when the target is not in the list or is the last entry.
	 */
	public Target nextLogicGroup(Target target) {
		Target ret = null;
		if (this.logicGroups != null) {
			int pos = this.logicGroups.indexOf(target);
			if ((pos != -1) && (pos != this.logicGroups.size() - 1))
				ret = (Target) this.logicGroups.get(pos + 1);
		}
		return ret;
	}

	/**
	 * For a dotted name, the part after the first dot must already name a domain. The first label
	 * is created under it, then given the whole name. Example: "a.b" finds "b", creates "a" there,
	 * and sets fullName to "a.b". An undotted name replaces any child with the same key.
	 */
	public Domain createDomain(String domainName) {
		Domain d;
		int k = domainName.indexOf(".");
		if (k != -1) {
			Domain parentDomain = findDomain(domainName.substring(k + 1));
			d = parentDomain.createDomain(domainName.substring(0, k));
			d.fullName = domainName;
		} else {
			d = new Domain(domainName);
			replaceOrAddChild(d);
		}

		return d;
	}

	/**
	 * Returns null when the target is not in the list or is the first entry.
	 */
	public Target previousLogicGroup(Target target) {
		Target ret = null;
		if (this.logicGroups != null) {
			int i = this.logicGroups.indexOf(target);
			if ((i != -1) && (i != 0))
				ret = (Target) this.logicGroups.get(i - 1);
		}

		return ret;
	}

	/**
	 * Depth-first match on the full domain name; the root answers to "".
	 */
	public Domain findDomain(String domainName) {
		if (domainName.equals(getDomain()))
			return this;
		List domains = getChildrenByType("DOMAIN");
		for (Iterator it = domains.iterator(); it.hasNext();) {
			Domain dd = ((Domain) it.next()).findDomain(domainName);
			if (dd != null)
				return dd;
		}
		return null;
	}

	public String getDomain() {
		return isRoot() ? "" : this.fullName;
	}

	public boolean isRoot() {
		return this.root;
	}

	/**
	 * Collects direct children whose modelType is "CSU".
	 */
	public ArrayList getCsuNodes() {
		ArrayList list = new ArrayList();
		Target d;
		for (Iterator it = this.children.iterator(); it.hasNext();)
			if ((d = (Target) it.next()).modelType != "CSU")
				continue;
			else {
				list.add((SelfTarget) d);
			}
		return list;
	}

	public int loadNow() {
		return load(null);
	}

	public boolean isLoaded() {
		return this.loadState == Target.COMPLETE;
	}

	public int registerNow() {
		return register(null);
	}

	/**
	 * Both ends return null when the list is missing or empty.
	 */
	public Target firstLogicGroup() {
		return (this.logicGroups != null) && (!this.logicGroups.isEmpty()) ? (Target) this.logicGroups.get(0) : null;
	}

	public Target lastLogicGroup() {
		return (this.logicGroups != null) && (!this.logicGroups.isEmpty()) ? (Target) this.logicGroups
				.get(this.logicGroups.size() - 1) : null;
	}
}
