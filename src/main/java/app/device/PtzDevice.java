/*
 * Device of type PTZ that moves to presets and sends preset commands through the CrClient
 * singleton.
 */
package app.device;

public class PtzDevice extends Device {
    protected PtzDevice() {
        super();
        this.type = "PTZ";
    }

    public int move(int prep) {
        return CrClient.getInstance().moveToPreset(this, prep);
    }

    public int command(String action, int prep) {
        return CrClient.getInstance().setPresetPos(this, action, prep, false);
    }
}
