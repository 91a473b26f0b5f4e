/*
 * Plays game audio through the Java ME Mobile Media API. It keeps one background-music player and
 * one sound-effect player, and all of its state lives in static fields shared by every instance.
 * The constructor reads the /s.map table, which maps track indices to media ids and media ids to
 * format codes. playSound turns a track into a resource named "/" plus its id, releases or closes
 * the previous player according to soundFlags, then builds, prefetches and starts a new player,
 * either directly or on a SoundThread. The listener callbacks and isPlaying together keep
 * soundPlaying current.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {
    public static Player player;
    /**
     * Indexed by track index; each entry is the media id that names the resource and indexes
     * mediaTypes.
     */
    public static byte[] trackIds;
    /**
     * Indexed by media id; each entry is a format code that selectMimeType turns into a MIME type.
     */
    public static byte[] mediaTypes;
    public static byte trackCount;
    public static byte mediaTypeCount;
    public static String mimeType = "0";
    /**
     * Media id of the player last started by startTrack, or -1 when none is current;
     * closeStalePlayer compares against it.
     */
    public int currentIndex = -1;
    /**
     * Media id last prefetched by startTrack; playSound deallocates when a different id is
     * requested and bit 32 is set.
     */
    public int loadedIndex = -1;
    public static int soundVolume = 100;
    public static Player bgPlayer;
    public static int musicVolume = 100;
    public static boolean bgPlaying = false;
    public static boolean bgWasPlaying = false;
    public static String bgMusicPath = null;
    private static boolean bgMusicLoop;
    public static boolean soundPlaying = false;
    public static long playStartTime = 0;
    /**
     * Set by playSound before start and cleared by the STARTED event, so an END_OF_MEDIA that
     * arrives before STARTED does not clear soundPlaying.
     */
    public static boolean awaitingStarted = false;
    public static int loopCount;
    /**
     * Bit 0x80 closes the old player when a different media id is requested, bit 32 deallocates
     * it, and bit 4 starts playback on a separate thread.
     */
    public static int soundFlags;
    /**
     * True while a SoundThread is starting a track; playSound ignores new requests until
     * startTrack clears it.
     */
    public static boolean startPending = false;
    public static int lastStoppedIndex = -1;
    public static Player[] players;
    long lastTime = 0L;

    // 背景音乐音量控制 (独立于音效音量)
    public static void setMusicVolume(int i) {
        // Clamps the stored level before applying it, so 130 becomes 100 and -5 becomes 0. When
        // bgPlayer is null, the getControl call throws and is swallowed, so only the stored value
        // changes.
        musicVolume = i;
        if (musicVolume > 100) {
            musicVolume = 100;
        } else if (musicVolume < 0) {
            musicVolume = 0;
        }
        try {
            VolumeControl vc;
            if ((vc = (VolumeControl) bgPlayer.getControl("VolumeControl")) != null) {
                vc.setLevel(musicVolume);
            }
        } catch (final Exception e) {
        }
    }

    public static int getMusicVolume() {
        return musicVolume;
    }

    public static void pauseBgMusic() {
        System.err.println("pauseBGMusic");
        try {
            // Releases the player entirely rather than only stopping it, so resuming has to
            // rebuild or restart it.
            SoundPlayer.stopBgMusic(0);
            bgPlaying = false;
        } catch (Exception e) {
            System.err.println("pauseBGMusic ex " + e.toString());
        }
    }

    public static void resumeBgMusic() {
        System.err.println("resumeBGMusic");
        try {
            // Only a looping track is rebuilt from bgMusicPath; otherwise the existing player is
            // restarted. Any exception skips the assignment below and leaves bgPlaying as it was.
            if (bgPlayer == null && bgMusicLoop) {
                SoundPlayer.playBgMusic(bgMusicPath, 0, bgMusicLoop);
            } else {
                bgPlayer.start();
            }
            bgPlaying = true;
        } catch (Exception ex) {
        }
    }

    public static void stopBgMusic(int id) {
        System.err.println("stopBGMusic");
        try {
            // Stops the player before deallocate and close so it leaves STARTED first. bgPlaying
            // is cleared even when one of these calls throws.
            if (bgPlayer != null) {
                bgPlayer.stop();
                Thread.yield();
                bgPlayer.deallocate();
                bgPlayer.close();
                bgPlayer = null;
            }
        } catch (Exception e) {
            System.err.println("stopBGMusic ex " + e.toString());
        }
        bgPlaying = false;
    }

    public static void playBgMusic(String path, int i, boolean loop) {
        bgMusicLoop = loop;

        // Releases any previous music first, so at most one background player exists at a time.
        SoundPlayer.stopBgMusic(0);


        // The path and loop flag are stored before the hidden check, so resumeBgMusic can build
        // the player later even when nothing starts now.
        bgMusicPath = path;
        if (MainCanvas.isHidden) {
            return;
        }
        try {
            // The MIME type comes from the lower-cased extension and defaults to audio/mpeg. For
            // example, "/bgm.MID" yields "mid" and selects audio/midi.
            String mt = "audio/mpeg";
            int lastIdx = path.lastIndexOf('.');
            if (lastIdx != -1) {
                String ext = path.substring(lastIdx + 1).toLowerCase();
                if (ext.compareTo("mp3") == 0) {
                    mt = "audio/mpeg";
                } else if (ext.compareTo("wav") == 0) {
                    mt = "audio/x-wav";
                } else if (ext.compareTo("mid") == 0 || ext.compareTo("midi") == 0) {
                    mt = "audio/midi";
                } else if (ext.compareTo("amr") == 0) {
                    mt = "audio/amr";
                }
            }

            bgPlayer = Manager.createPlayer(GameUtil.openResource(path), mt);
            bgPlayer.realize();
            bgPlayer.prefetch();
            if (loop) {
                // 50000 loops stands in for endless looping.
                bgPlayer.setLoopCount(50000);
            } else {
                bgPlayer.setLoopCount(1);
            }
            // Runs after prefetch so the VolumeControl is available and the stored level is
            // reapplied to the new player.
            SoundPlayer.setMusicVolume(musicVolume);
            bgPlayer.start();
            bgPlaying = true;
        } catch (Exception ex) {
            System.err.println("bg play exception " + ex.toString());
        }
    }

    private void selectMimeType(int i) {
        System.err.println("media int " + mediaTypes[i]);
        // Unlisted codes leave mimeType at its previous value.
        switch (mediaTypes[i]) {
            case 6:
                mimeType = "audio/midi";
                break;
            case 3:
                mimeType = "audio/x-tone";
                break;
            case 7:
                mimeType = "audio/x-wav";
                break;
            case 8:
                mimeType = "audio/mpeg";
                break;
            case 9:
                mimeType = "audio/amr";
                break;
        }
    }

    public SoundPlayer() {
        try {
            int i = 0;
            int value;
            // /s.map layout: a track count byte, that many media-id bytes, a media-type count
            // byte, then that many format-code bytes. A count above 127 turns negative after the
            // byte cast, so the array allocation throws and the constructor returns early with an
            // incomplete table.
            InputStream is = GameUtil.openResource("/s.map");
            trackCount = (byte) is.read();
            trackIds = new byte[trackCount];
            while (i < trackCount) {
                value = is.read();
                trackIds[i++] = (byte) value;
            }
            mediaTypeCount = (byte) is.read();
            mediaTypes = new byte[mediaTypeCount];
            for (i = 0; i < mediaTypeCount; i++) {
                mediaTypes[i] = (byte) is.read();
            }
            is.close();
            is = null;
        } catch (Exception ex) {
            return;
        }

        // If any media is wav, mpeg or amr (codes 7, 8 or 9), bit 0x80 is set and bit 0x8 is
        // cleared.
        for (int i = 0; i < mediaTypeCount; i++) {
            if ((mediaTypes[i] == 7) || (mediaTypes[i] == 8) || (mediaTypes[i] == 9)) {
                SoundPlayer.soundFlags |= 0x80;
                SoundPlayer.soundFlags &= ~0x8;
                break;
            }
        }

        System.err.println("preload one sound");
        // Creates, prefetches and releases a player for media id 0 once at construction, using
        // that id's format.
        selectMimeType(0);
        try {
            Player pl = Manager.createPlayer(GameUtil.openResource("/0"), mimeType);
            pl.realize();
            pl.addPlayerListener(CGame.canvas);
            pl.prefetch();
            pl.deallocate();
            pl.close();
            pl = null;
        } catch (Exception e) {
        }
        loopCount = GameUtil.soundLoops;
    }

    public static boolean isPlaying(int i) {
        Player p = SoundPlayer.player;
        // A valid index selects an entry of players; otherwise the shared sound-effect player is
        // checked.
        if (SoundPlayer.players != null && i >= 0 && i < SoundPlayer.players.length) {
            p = SoundPlayer.players[i];
        }
        if (p == null) {
            return false;
        }
        try {
            if (p != null && p.getState() == Player.STARTED) {
                SoundPlayer.soundPlaying = true;
            }
        } catch (final Exception e) {
        }
        // Within the first 1000 ms after a start request, soundPlaying stays true even if the
        // player has not reached STARTED. After that, a one-shot sound that is no longer STARTED
        // reads as finished: started at t and checked at t+1500 while PREFETCHED, this returns
        // false.
        if (SoundPlayer.soundPlaying && SoundPlayer.loopCount == 1 && System.currentTimeMillis() - SoundPlayer.playStartTime > 1000L) {
            try {
                if (p.getState() != Player.STARTED) {
                    SoundPlayer.soundPlaying = false;
                }
            } catch (final Exception ex) {
                SoundPlayer.soundPlaying = false;
            }
        }
        return SoundPlayer.soundPlaying;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // Compares by reference against the PlayerListener event constants. END_OF_MEDIA ends a
        // one-shot sound only after its STARTED event has been seen.
        if (event == PlayerListener.END_OF_MEDIA) {
            if (!SoundPlayer.awaitingStarted && SoundPlayer.loopCount == 1) {
                SoundPlayer.soundPlaying = false;
            }
        } else if (event == PlayerListener.STARTED) {
            SoundPlayer.awaitingStarted = false;
            SoundPlayer.soundPlaying = true;
            SoundPlayer.playStartTime = System.currentTimeMillis();
        }
    }

    public void playSound(int trackIndex) {
        if (mediaTypeCount == 0) {
            return;
        }
        // Negative indices stop the current sound. Out-of-range indices, unknown media ids and
        // requests while a threaded start is pending are ignored.
        if (trackIndex >= trackCount) {
            return;
        }
        if (SoundPlayer.startPending) {
            return;
        }
        if (trackIndex < 0) {
            if (currentIndex >= 0) {
                stopTrack(-1);
            }
            return;
        }

        // Tracks resolve through trackIds; for example, trackIds[5] = 2 and mediaTypes[2] = 8 play
        // resource "/2" as audio/mpeg.
        byte mediaId = SoundPlayer.trackIds[trackIndex];
        if (mediaId < 0 || mediaId >= mediaTypeCount) {
            return;
        }

        if (SoundPlayer.player != null) {
            stopAndRelease(SoundPlayer.player);
            if ((SoundPlayer.soundFlags & 0x80) != 0) {
                closeStalePlayer(mediaId);
            } else if (SoundPlayer.soundFlags >= 32) {
                if ((SoundPlayer.soundFlags & 64) != 0) {
                }
                stopTrack(-1);
                if ((SoundPlayer.soundFlags & 32) != 0 && loadedIndex != mediaId) {
                    deallocateCurrent();
                }
            }
        }

        // The playing state is set before the player starts so isPlaying reports true during
        // startup.
        SoundPlayer.lastStoppedIndex = -1;
        SoundPlayer.soundPlaying = true;
        SoundPlayer.awaitingStarted = true;
        SoundPlayer.playStartTime = System.currentTimeMillis();
        if ((SoundPlayer.soundFlags & 4) == 0) {
            startTrack(mediaId);
        } else {
            SoundPlayer.startPending = true;
            new SoundThread(mediaId, this).start();
        }
    }

    public void startTrack(int i) {
        try {
            stopAndRelease(SoundPlayer.player);
            try {
                if (SoundPlayer.player != null) {
                    SoundPlayer.player.close();
                    SoundPlayer.player.deallocate();
                    SoundPlayer.player = null;
                }
            } catch (Exception e) {
            }
            selectMimeType(i);
            byte soundId = (byte) i;
            // Builds the resource name from the media id, so id 3 opens "/3".
            String soundPath = new StringBuffer().append("/").append(Integer.toString(soundId)).toString();
            InputStream stream = GameUtil.openResource(soundPath);
            System.err.println(new StringBuffer().append("mediaType ").append(mimeType).toString());
            SoundPlayer.player = Manager.createPlayer(stream, mimeType);
            if (SoundPlayer.player == null) {
                SoundPlayer.soundPlaying = false;
                SoundPlayer.startPending = false;
                return;
            }
            SoundPlayer.player.realize();
            if (SoundPlayer.player == null) {
                SoundPlayer.soundPlaying = false;
                return;
            }
            SoundPlayer.player.addPlayerListener(CGame.canvas);
            SoundPlayer.player.addPlayerListener(this);
            SoundPlayer.player.prefetch();
            // Records the id right after prefetch, so deallocateCurrent can later release only
            // that data.
            loadedIndex = i;
            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl) SoundPlayer.player.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(SoundPlayer.soundVolume);
            }
            SoundPlayer.loopCount = GameUtil.soundLoops;
            // A configured loop count of -1 maps to 50000 loops, which treats the sound as
            // endless.
            if (SoundPlayer.loopCount == -1) {
                SoundPlayer.loopCount = 50000;
            }
            SoundPlayer.player.setLoopCount(SoundPlayer.loopCount);
            try {
                SoundPlayer.player.setMediaTime(0L);
            } catch (Exception e) {
            }
            SoundPlayer.player.start();
            currentIndex = i;
        } catch (Exception e) {
            SoundPlayer.soundPlaying = false;
            e.printStackTrace();
        }
        // Cleared on success and on failure, so playSound accepts requests again after a threaded
        // start.
        SoundPlayer.startPending = false;
    }

    public void stopTrack(int index) {
        try {
            // Keeps the id being stopped before currentIndex is reset.
            SoundPlayer.lastStoppedIndex = currentIndex;
            if (SoundPlayer.player != null) {
                try {
                    SoundPlayer.player.stop();
                    Thread.yield();
                    SoundPlayer.player.deallocate();
                } catch (Exception e) {
                }
            }
            currentIndex = -1;
        } catch (Exception e) {
        }
    }

    public void deallocateCurrent() {
        try {
            if (SoundPlayer.player != null) {
                SoundPlayer.player.deallocate();
            }
            currentIndex = -1;
        } catch (Exception e) {
        }
    }

    public void closeStalePlayer(int i) {
        try {
            // Closes and drops the player only when a different media id is requested; the same id
            // keeps its player for reuse. Callers must ensure player is not null.
            if (i != currentIndex) {
                SoundPlayer.player.close();
                SoundPlayer.player = null;
                currentIndex = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAndRelease(Player p) {
        try {
            if (p != null) {
                // Stops, yields, then deallocates; the player stays open, so it can be prefetched
                // again.
                if (SoundPlayer.player != null) {
                    try {
                        p.stop();
                        Thread.yield();
                        p.deallocate();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public void stopAll() {
        stopAndRelease(SoundPlayer.player);
        if (SoundPlayer.players == null) {
            return;
        }
        // Walks players using the media-type count as the bound.
        for (int i = 0; i < SoundPlayer.mediaTypeCount; i++) {
            stopAndRelease(SoundPlayer.players[i]);
        }
    }

    public static void setSoundVolume(int level) {
        SoundPlayer.soundVolume = level;
        if (SoundPlayer.soundVolume > 100) {
            SoundPlayer.soundVolume = 100;
        } else if (SoundPlayer.soundVolume < 0) {
            SoundPlayer.soundVolume = 0;
        }
        // The shared player and the array entries use separate try blocks, so a null shared player
        // does not stop the array entries from getting the new level.
        try {
            VolumeControl vc;
            if ((vc = (VolumeControl) SoundPlayer.player.getControl("VolumeControl")) != null) {
                vc.setLevel(SoundPlayer.soundVolume);
            }
        } catch (final Exception e) {
        }
        if (SoundPlayer.players == null) {
            return;
        }
        for (int i = 0; i < SoundPlayer.players.length; i++) {
            if (SoundPlayer.players[i] != null) {
                try {
                    VolumeControl vc;
                    if ((vc = (VolumeControl) SoundPlayer.players[i].getControl("VolumeControl")) != null) {
                        vc.setLevel(SoundPlayer.soundVolume);
                    }
                } catch (final Exception e) {
                }
            }
        }
    }

    public int getSoundFlags() {
        return SoundPlayer.soundFlags;
    }

    public static void setSoundFlags(int n) {
        SoundPlayer.soundFlags = n;
    }

    public void closeAllPlayers() {
        try {
            if (SoundPlayer.player != null) {
                SoundPlayer.player.close();
                SoundPlayer.player = null;
            }
        } catch (final Exception e) {
        }
        // A failure closing any array entry ends the game through stopWithError instead of being
        // ignored.
        if (SoundPlayer.players == null) {
            return;
        }
        try {
            for (int i = 0; i < SoundPlayer.players.length; i++) {
                if (SoundPlayer.players[i] != null) {
                    SoundPlayer.players[i].close();
                    SoundPlayer.players[i] = null;
                }
            }
        } catch (Exception e) {
            GameUtil.stopWithError("FAILURE in SoundPlayer.closeSounds()");
        }
    }
}
