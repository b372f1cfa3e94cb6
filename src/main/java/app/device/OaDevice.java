/*
 * Device of type OA that checks its decoder codec before it starts a stream through Device.run.
 */
package app.device;

public class OaDevice extends Device {
	public CallMode callMode = CallMode.Call;
	private String codec;

	public OaDevice() {
		super();
		type = "OA";
	}

	private int queryCodec(StringBuffer dst) {
		return CrClient.getInstance().queryDecoderValue(this, dst);
	}

	/**
	 * A nonzero query result is returned unchanged; a codec other than ADPCM or AMR returns 28887
	 * without calling Device.run.
	 */
	public int run(CrClient session, TargetInfo config, ResponseCallback respCallback) {
		StringBuffer buf = new StringBuffer();
		int r = queryCodec(buf);
		if (r == 0) {
			codec = buf.toString();
			if (!"ADPCM".equals(codec) && !"AMR".equals(codec)) {
				return 28887;
			}

			r = super.run(session, config, respCallback);
		}

		return r;
	}

	public String getCodec() {
		return codec;
	}
}
