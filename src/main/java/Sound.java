/*
 * Plays one sound resource at a time through a MIDP Player. getState exposes a status code. play
 * releases any earlier player, loads the named resource, sets the volume and loop count, then
 * starts it. A failure at any step is swallowed and leaves status at 200. vibrate needs setDisplay
 * to have been called first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {

	// 400 while a sound is started, 200 when stopped or failed
	private static int              status       = 200;
    private static Object           lock         = new Object();
	private static boolean	        enabled      = true;
	private static int		        volume       = 100;
	private static Player           player;
    private static boolean          vibrationEnabled = true;
    private static Display          display = null;

	public static void play (int index, boolean loop) {
        
		// index picks a file name from Limits.soundFiles; an index out of range throws before play
		// runs.
		play(Limits.soundFiles[index], loop);
	}

	public static void play (String resourceName, boolean loop) {
		try {
			if (!enabled) {
				return;
			}
			// Set before loading so that the check after loading can spot a failure by finding
			// 200.
			status = 400;

			InputStream is;
			String mime="audio/midi";
			// Any other name is treated as MIDI, for example "/theme.mid".
			if (resourceName.endsWith(".amr"))
				mime = "audio/amr";

			try {
				if (player != null) {
					player.stop();
					player.deallocate();
					player.close();
					player = null;
				}
			}
			catch (Exception e) {
			}
		
			
			try {
                is = lock.getClass().getResourceAsStream(resourceName);
                player = Manager.createPlayer(is, mime);
                player.realize();
			}
			catch (Exception e) {
				status = 200;
                e.printStackTrace();
			}
			if (player == null) {
				status = 200;
			}

			if (status == 200) {
				return;
			}
            
			try {
				((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
			}
			catch (Exception e) {
			}
			try {
				if (loop) {
                    // A count of -1 repeats until stop is called; 1 plays once.
                    player.setLoopCount(-1);
				}
				else {
                    player.setLoopCount(1);
				}
                player.start();
			}
			catch (Exception e) {
				status = 200;
                e.printStackTrace();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stop() {
		if (!enabled) {
			return;
		}
		try {
			status = 200;
			// Calling stop before any play hits a null player; that exception is caught here, so
			// stop still returns normally.
			try {
                player.stop();
                player.deallocate();
			}
			catch (Exception e) {
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		status = 200;
	}

	public static int getState () {
		return status;
	}
    
    public static void vibrate(int duration) {
    
        // Both optionFlags[4] and vibrationEnabled must be true; duration goes to Display.vibrate
        // in milliseconds.
        if (!Game.optionFlags[4])
            return;
            
        if (!vibrationEnabled) {
            return;
        }
        
        if (display == null) {
            System.out.println("ERROR! Display must be set");
            return;
        }
        
		display.vibrate( duration );
    }
    
    public static void setDisplay(Display display) {
        Sound.display = display;
    }
}
