/*
 * SG-type source whose resume blocks while playback is paused by onScale. A scale above 100
 * pauses, a scale below 60 releases a waiting resume, and cancel releases it as well.
 */
package app.device;

public class PlaybackSource extends SgTarget {
	private boolean paused;

	public PlaybackSource() {
		super.type = "SG";
	}

	/**
	 * 瞬时刻度更新播放.
	 * 
	 * @param newScale
	 */
	public void onScale(int newScale) {
		// Scales from 60 to 100 leave the paused flag unchanged.
		if (newScale < 60) {
			synchronized (this) {
				this.paused = false;
				this.notify();
			}
		} else if (newScale > 100) {
			this.paused = true;
		}

	}// end onscale

    @Override
	public int resume() {
    	int r = this.transfer.processEvents();
		synchronized (this) {
			while (this.paused && r == 0) {
				try {
					this.wait();
				} catch (InterruptedException e) {
				}// 死等.
			}
		}
		
		if(r == 0)
			this.state = 3;
		return r;
    }
    
    @Override
    public void cancel() {
    	super.cancel();
    	this.onScale(0);
    }
}// end class
