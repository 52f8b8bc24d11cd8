import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 音乐播放：一个循环播放的音乐资源，音量 0 到 4 级，按 level 缩放
public final class MidiPlayer {
	Player player;

	// full scale of the volume steps, 127 meaning the loudest
	int level = 127;

	// when the music last started playing; 0 while it has not
	long startTime = 0;

	// 构造函数：从资源创建播放器，循环播放
	public MidiPlayer(final String name, final String type) {
		try {
			this.player = Manager.createPlayer(getClass().getResourceAsStream(name), type);
			this.player.setLoopCount(-1);
			this.player.realize();
		} catch (Exception e) {
		}
	}

	final void setLevel(final int level) {
		this.level = level;
	}

	// Volume 0 is silence; any other step plays, at once at the new volume.
	final void setVolume(final int volume) {
		try {
			VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * 25 * this.level / 127);
			}
			if (volume <= 0) {
				this.stop();
			} else if (this.player.getState() != Player.STARTED) {
				this.player.start();
				this.startTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
		}
	}

	// 从头重新播放
	final void replay() {
		try {
			this.player.stop();
			this.player.setMediaTime(0);
			this.player.start();
			this.startTime = System.currentTimeMillis();
		} catch (Exception e) {
		}
	}

	final void stop() {
		try {
			this.player.stop();
		} catch (Exception e) {
		}
		this.startTime = 0;
	}

	final void close() {
		try {
			this.player.close();
		} catch (Exception e) {
		}
	}
}
