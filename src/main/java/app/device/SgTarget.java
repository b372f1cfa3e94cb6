/*
 * Storage-side device that obtains connection details (host, port and token path) and uses them to
 * query, download and pull media. A token query or a pull-mode request stores the connection and
 * sets state. queryInto and the download query then use the stored host, port and path, so one of
 * those must run first. target is the default media item for queryInto and request.
 */
package app.device;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import util.XmlDocument;

public class SgTarget extends Device {
	private List entries = new ArrayList();
	MediaTarget target;



	public List getEntries() {
	  return this.entries; 
	}

 

	public void setTarget(MediaTarget mt){
		this.target = mt;
	}
	
	public int query(CrClient session) {
		this.lastAccess = System.currentTimeMillis();
		if (session == null) {
			session = CrClient.getInstance();
		}

		// Asks for one token, held in a three-slot row read as host, port and path.
		String[][] tokens = new String[][] { new String[3] };
		int r = session.requestTokens(this.getDomain(), 1, tokens);
		if (r != 0)
			return r;

		try {
			String[] token = tokens[0];
			int port = Integer.parseInt(token[1]);
			this.setConnection(token[0], port, token[2]);
			this.state = 2;
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 16388;
		}
	}

	public int query() {
		return query((CrClient) null);
	}
	
	public int query(MediaTarget target){
		return queryInto(target, null);
	}

	public int query(MediaTarget target, int offset, int length) {
		return query(target, offset, length, null);
	}

	public int query(MediaTarget target, int offset, int length, CrClient session) {
		if (session == null) {
			session = CrClient.getInstance();
		}

		// Uses the host, port and path stored by an earlier query or request.
		return session.downloadFile(this, target, this.host, this.port,
				this.path, offset, length);
	}
	
	/**
	 * A null target falls back to this.target. Up to three returned values fill length, videoFlag
	 * and audioFlag; the rest are dropped.
	 */
	public int queryInto(MediaTarget target, CrClient session) {
		if (target == null) {
			target = this.target;
		}

		ArrayList outFiles = new ArrayList();
		if (session == null) {
			session = CrClient.getInstance();
		}

		// The values 0 and 1 and target.startOffset go to requestVod as given; either target or
		// this.target must be set.
		int r = session.requestVod(this, target, this.host, this.port, 
				this.path, 0, 1, target.startOffset, outFiles);
		if (r == 0) {
			int count = outFiles.size();
			if (count > 0)
				target.length = (String) outFiles.get(0);
			if (count > 1)
				target.videoFlag = (String) outFiles.get(1);
			if (count > 2)
				target.audioFlag = (String) outFiles.get(2);

			this.state = 8;
		}

		return r;
	}// end queryInto

	 public int query(Device dev,boolean ctrl, long beginTime, long endTime, int type, int clock){
		 return query(dev,ctrl, beginTime, endTime, type, clock, null);
	 }

	 public int query(Device dev,boolean ctrl, long beginTime, long endTime, int type, int clock, CrClient session){
			if(session==null)
			{
				session = CrClient.getInstance();
			}
			return session.queryFrames(dev,this, ctrl, beginTime, endTime, type, clock);
	 }

	 public int request(String cmd){
		 return request(cmd, null);
	 }
	 
	 public int request(String cmd, CrClient session) {
		this.lastAccess = System.currentTimeMillis();
		if (session == null) {
			session = CrClient.getInstance();
		}
		XmlDocument doc = new XmlDocument();
		// Only the exact pull-mode command builds a playback request; any other text builds a
		// snapshot request at beginTime.
		if (cmd.equals("CTL_SG_CEFSVODFile_PullMode")) {
			Node node = session.buildNode(doc,
					"CTL_SG_CEFSVODFile_PullMode", this);
			// Reads target, so setTarget must have run; ResIdx is this device's number.
			doc.addElement(node, "Param", "BeginTime", ""+target.beginTime,
					"EndTime", ""+target.endTime, "ResIdx", "" + this.number,
					"Speed", "0", "Direction", "1");
		} else {
			Node node = session.buildNode(doc,
					"CTL_SG_CEFSDownLoadSnapshot_PullMode", this);
			doc.addElement(node, "Param", "Time", ""+target.beginTime,
					"NoInSecond", ""+target.noInSecond, "ResIdx", "" + this.number);
		}
		Node[] rsp = new Node[1];

		int r = session.sendRequestNodes(rsp, doc, (byte) -105, this.getOwnerName());
		if (r == 0) {
			this.host = XmlDocument.getValue(rsp[0], "IP");
			// A non-numeric Port in the reply throws NumberFormatException.
			this.port = Integer.parseInt(XmlDocument.getValue(rsp[0], "Port"));
			this.path = XmlDocument.getValue(rsp[0], "Token");
			this.setConnection(this.host, this.port, this.path);
			// Only the pull-mode command sets state 8, as queryInto does.
			if (cmd.equals("CTL_SG_CEFSVODFile_PullMode")) {
				this.state = 8;
			}
		}

		return r;
	}

}
