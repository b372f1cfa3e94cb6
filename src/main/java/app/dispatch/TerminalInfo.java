/*
 * Describes a terminal device and renders it as one &-separated key=value string.
 */
package app.dispatch;

public class TerminalInfo {
    public String terminalId;
    private String epidValue;
    private String ip;
    private String subnetMask;
    private String dialIp;
    private String localPort;
    public String producerId;
    public String devId;
    private String devType;
    private String devModel;
    public String hardwareVer;
    public String softwareVer;
    private int keyResNum;
    private String reportConfig;

    public TerminalInfo() {
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Unset string fields print as null and KeyResNum prints 0 by default. TerminalType is
        // always PU, and ServicePort and Challenge always print empty.
        sb.append("TerminalType=PU&PUID=").append(this.terminalId).append("&EPID=").append(this.epidValue).append("&IP=").append(this.ip).append("&SubnetMask=").append(this.subnetMask).append("&DialIP=").append(this.dialIp).append("&LocalPort=").append(this.localPort).append("&ProducerID=").append(this.producerId).append("&ReportConfig=").append(this.reportConfig).append("&KeyResNum=").append(this.keyResNum).append("&DevID=").append(this.devId).append("&DevType=").append(this.devType).append("&DevModel=").append(this.devModel).append("&HardwareVer=").append(this.hardwareVer).append("&SoftwareVer=").append(this.softwareVer).append("&ServicePort=").append("").append("&Challenge=").append("");
        return sb.toString();
    }
}
