/*
 * Login and connection settings; Channel.connect dials address and port and posts token, channelId
 * and channelData as form fields.
 */
package app.dispatch;

public class ConnectArgs {
    public MediaType resourceType;
    public String address;
    public int port;
    public String user;
    public String password;
    public String epid = "system";
    public String deviceId;
    public boolean fixedAddr = false;
    public TerminalInfo terminal;
    public String channelData;
    public String channelId;
    public String token;

    public ConnectArgs() {
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The terminal is printed under the label post, through its own toString; resourceType
        // prints as the enum constant's name.
        sb.append("LoginInfo [addr=").append(this.address).append(", port=").append(this.port).append(", user=").append(this.user).append(", password=").append(this.password).append(", epid=").append(this.epid).append(", dvcId=").append(this.deviceId).append(", isFixAddr=").append(this.fixedAddr).append(", post=").append(this.terminal).append(", resType=").append(this.resourceType).append("]");
        return sb.toString();
    }
}
