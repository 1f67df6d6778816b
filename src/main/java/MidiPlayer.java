/*
 * Plays MIDI sounds through one shared Player, with a worker thread started by the constructor of
 * the static INSTANCE. playSound runs on the caller's thread: it opens snd/<id>.mid, builds or
 * reuses the Player, and sets the volatile playPending flag. The worker loop polls that flag,
 * starts the player and clears the flag. Volume is a 0..5 setting in WarOfMoon.volume, mapped onto
 * the VolumeControl of the current player.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements Runnable {

    public static MidiPlayer INSTANCE = new MidiPlayer();

    public static final int SOUND_LOOPING = 0;
    public static final int SOUND_ID_1 = 1;
    public static final int SOUND_ID_2 = 2;
    public static final int SOUND_ID_3 = 3;
    public static final int SOUND_ID_4 = 4;
    public static final int SOUND_ID_5 = 5;
    public static final int SOUND_ID_6 = 6;
    public static final int SOUND_ID_7 = 7;
    public static final int SOUND_ID_8 = 8;
    public static final int SOUND_ID_9 = 9;
    public static final int SOUND_ID_10 = 10;
    public static final int SOUND_ID_11 = 11;
    public static final int SOUND_ID_12 = 12;
    public static final int SOUND_ID_13 = 13;

    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    
	int state = -1;
    /**
     * Compared in playSound to decide whether to reuse the player; the worker resets it to
     * SOUND_ID_13 at the end of every loop pass.
     */
    private int lastSoundId;
    private int pendingSoundId;
    private Thread playerThread;

    public void setState(int i) {
		state = i;
	}
    
    static int sv = 0;
    
    /**
     * The thread starts at once, so polling begins as soon as INSTANCE is created when the class
     * loads.
     */
    public MidiPlayer() {
        lastSoundId = SOUND_ID_13;
        pendingSoundId = SOUND_ID_13;
        playerThread = new Thread(this);
        playerThread.start();
    }
    
    private Player player;
    private VolumeControl volumeControl;
 
    /**
     * Maps the 0..5 setting held in WarOfMoon.volume onto a 0..100 level, e.g. 3 gives 60,
     * then saves the config. Before any player exists only the setting is saved.
     */
    public void applyVolume() {
        if (volumeControl != null) {
            volumeControl.setLevel(WarOfMoon.volume * 20);
        }
        WarOfMoon.saveConfig();
    }

    /**
     * true steps down and false steps up, clamped to 0..5; e.g. 5 with false stays 5, and the
     * level is applied either way.
     */
    public void adjustVolume(boolean toggle) {
        if (toggle) {
            if (WarOfMoon.volume > 0) {
                WarOfMoon.volume--;
            }
        } else if (WarOfMoon.volume < 5) {
            WarOfMoon.volume++;
        }
        applyVolume();
    }

    /**
     * Spins, yielding while nothing is pending; if no player exists yet, the flag stays set and
     * the start is retried on each pass.
     */
    public void run() {
        while (true) {
            try {
            	if (playPending) {
            		
	                this.lastSoundId = this.pendingSoundId;
	                this.pendingSoundId = 13;
                    if (player != null) {
                        player.start();
                        playPending = false;
                    }
            	} else {
            		Thread.yield();
            	}
            } catch (Exception e) {
                // A failing start is printed and the loop keeps running, so the worker thread
                // never dies.
                e.printStackTrace();
            }
            this.lastSoundId = SOUND_ID_13;
        }
    }
    
    /**
     * Stays true until a player is first built; if the resource cannot be opened, the next call
     * tries the first load again.
     */
    boolean firstLoad = true;

    /**
     * Volatile so that the worker thread sees the flag playSound sets on another thread.
     */
    volatile boolean playPending = false;
    
    /**
     * Does nothing while sound is off. Until a player exists each call loads snd/<id>.mid.
     * Later, an id equal to lastSoundId only stops the current player so the worker starts it
     * again. A different id closes the player and builds a new one.
     */
    public void playSound(int soundId, boolean z, boolean z2) {
        
    	if (!WarOfMoon.soundEnabled) {
            return;
        }

        DataInputStream is = null;

        try {
            if (firstLoad) {
                is = ResourceLoader.instance.openResource("snd/" + soundId + ".mid");
                if (is != null) {
                    player = Manager.createPlayer(is, "audio/midi");
                    player.realize();
                    player.prefetch();

                    if (soundId == 0) {
                        // A loop count of -1 makes sound 0 repeat until stopped; every other id
                        // plays once.
                        player.setLoopCount(-1); // loop forever
                    }
                    volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    firstLoad = false;
                }
            } else {
                if (this.lastSoundId == soundId) {
                    player.stop();
                } else {
                    player.close();
                    is = ResourceLoader.instance.openResource("snd/" + soundId + ".mid");
                    if (is != null) {
                        player = Manager.createPlayer(is, "audio/midi");
                        player.realize();
                        player.prefetch();

                        if (soundId == 0) {
                            player.setLoopCount(-1);
                        }
                        volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    }
                }
            }
            // Set even when the resource could not be opened; the worker then starts whichever
            // player is current, or keeps waiting while none exists.
            playPending = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream whether loading succeeded or threw.
            ResourceLoader.instance.closeQuietly(is);
        }
        // Recorded even when loading failed, so the next call with the same id takes the stop-only
        // path.
        this.lastSoundId = soundId;
    }

    /**
     * Does nothing before a player exists and swallows any exception from stopping.
     */
    public void stopSound() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }
}
