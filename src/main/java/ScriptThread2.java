/**
 * Starts a track on a separate thread and sets GameUtil.loadLocked until startTrack returns or
 * throws; any exception is ignored.
 */
class ScriptThread2 extends Thread {
	public ScriptThread2(int action,SoundPlayer player) {
		actionID=action;
		this.player=player;
	}
	private int actionID;
	private SoundPlayer player;

	@Override
	public void run() {
		GameUtil.loadLocked=true;
		try {
			player.startTrack(actionID);
		} catch (Exception ex) {
			// ignore
		}
		GameUtil.loadLocked=false;
	}
}
