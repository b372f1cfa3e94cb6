/*
 * Device of type ODL whose speed level is written to and read back from the remote side through
 * CrClient. setLevel sends a CTL_ODL_SetStatus request, and loadLevel queries
 * CFG_ODL_ConnectStatus through the parent SelfTarget. Both map High, Low and Pulse to 0, 1 and 2.
 */
package app.device;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import util.XmlDocument;

public class OdlDevice extends Device {
    public SpeedLevel level = SpeedLevel.High;

    public OdlDevice() {
        super();
        type = "ODL";
    }

    /**
     * Sends nothing and returns 0 when the level is unchanged; the cached level changes only after
     * the request returns 0.
     */
    public int setLevel(SpeedLevel newLevel) {
        int r = 0;
        if (newLevel != level) {
            int value = 0;
            switch (newLevel) {
                case High:
                    value = 0;
                    break;
                case Low:
                    value = 1;
                    break;
                case Pulse:
                    value = 2;
                    break;
            }

            XmlDocument doc = new XmlDocument();
            Node node = CrClient.getInstance().buildNode(doc, "CTL_ODL_SetStatus", this);
            doc.addElement(node, "Param", "Status", String.valueOf(value));
            Node[] rsp = new Node[1];
            r = CrClient.getInstance().sendRequestNodes(rsp, doc, (byte) -105, getOwnerName());
            if (r == 0) {
                this.level = newLevel;
            }
        }

        return r;
    }

    public int loadLevel() {
        List<Endpoint> endpoints = new ArrayList<>();
        Endpoint pp = new Endpoint();
        pp.owner = getOwnerName();
        pp.type = "ODL";
        pp.id = number;
        pp.optId = "CFG_ODL_ConnectStatus";
        endpoints.add(pp);
        // parent must be a SelfTarget or the cast throws; the reply node is stored in pp.node.
        int r = CrClient.getInstance().queryPuidStatus(endpoints, (SelfTarget) parent);
        if (r == 0) {
            String str = XmlDocument.getValue(pp.node, "Value");
            // A non-numeric Value throws NumberFormatException; numbers other than 0, 1 and 2
            // leave level as it was.
            int n = Integer.parseInt(str);
            switch (n) {
                case 0:
                    level = SpeedLevel.High;
                    break;
                case 1:
                    level = SpeedLevel.Low;
                    break;
                case 2:
                    level = SpeedLevel.Pulse;
                    break;
            }
        }

        return r;
    }
}
