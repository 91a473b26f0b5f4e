/**
 * Starts a track on a separate thread and sets GameUtil.trackStarting until startTrack returns or
 * throws; any exception is ignored.
 */
class SoundThread extends Thread {
	public SoundThread(int mediaId,SoundPlayer player) {
		this.mediaId=mediaId;
		this.player=player;
	}
	private int mediaId;
	private SoundPlayer player;

	@Override
	public void run() {
		GameUtil.trackStarting=true;
		try {
			player.startTrack(mediaId);
		} catch (Exception ex) {
			// ignore
		}
		GameUtil.trackStarting=false;
	}
}
