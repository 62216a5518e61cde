/*
 * Loads ten sound clips when the platform reports audio support, and maps integer IDs to starting
 * or stopping one clip. Both methods do nothing while enabled is false. ID 99 stops every clip,
 * which is what GameCanvas.stopAllSounds sends.
 */
import com.samsung.util.AudioClip;

public final class SoundManager {

	public  AudioClip battleStartClip;
	public  AudioClip funeralClip;
	public  AudioClip menuClip;
	public  AudioClip missClip;
	public  AudioClip pauseClip;
	public  AudioClip thunderClip;
	public  AudioClip drinkClip;
	public  AudioClip hitClip;
	public  AudioClip keyClip;
	public  AudioClip invClip;

	/**
	 * Set to true only when AudioClip.isSupported() returns true; otherwise the clips are never
	 * created and enabled keeps its default false.
	 */
	public  boolean enabled;

	public SoundManager() {

		if (AudioClip.isSupported()) {

			enabled = true;

			try {

				battleStartClip  = new AudioClip(1, "/SFX/battlestart.mmf");
				funeralClip      = new AudioClip(1, "/SFX/funeral.mmf");
				menuClip         = new AudioClip(1, "/SFX/menu.mmf");
				missClip         = new AudioClip(1, "/SFX/miss.mmf");
				pauseClip        = new AudioClip(1, "/SFX/pause.mmf");
				thunderClip      = new AudioClip(1, "/SFX/thunder.mmf");
				drinkClip        = new AudioClip(1, "/SFX/drink.mmf");
				hitClip          = new AudioClip(1, "/SFX/hit.mmf");
				keyClip          = new AudioClip(1, "/SFX/key.mmf");
				invClip          = new AudioClip(1, "/SFX/inv.mmf");

			} catch (Exception e) {
				System.out.println("Audio init Error");
			}
	
		}

	}
	
	/**
	 * IDs run from 1 to 10, one per clip, plus 99 for all; any other value matches no case and
	 * changes nothing.
	 */
	public final void stopSound(int soundID) {
		
		if (enabled) {

			switch (soundID) {
	
				case 5:   menuClip.stop(); break;
				case 1:   battleStartClip.stop(); break;
	
				case 10:  funeralClip.stop(); break;
				case 6:   missClip.stop(); break;
	
				case 9:   thunderClip.stop(); break;
	
				case 2:   drinkClip.stop(); break;
				case 3:   hitClip.stop(); break;
				case 7:   keyClip.stop(); break;
				case 4:   invClip.stop(); break;
	
				case 8:   pauseClip.stop(); break;
	
				case 99: // stop every sound
					battleStartClip.stop();
					funeralClip.stop();
					menuClip.stop();
					missClip.stop();
					pauseClip.stop();
					thunderClip.stop();
					drinkClip.stop();
					hitClip.stop();
					invClip.stop();
					keyClip.stop();
					break;

			}
	
		} 

	}

	/**
	 * Uses the same ID numbers as stopSound; 99 has no case here, so it plays nothing.
	 */
	public final void playSound(int soundID) {
		
		if (enabled) {

			switch (soundID) {
	
				case 1:    battleStartClip.play(1, 5); break;
				case 10:   funeralClip.play(1, 5); break;
				// The menu clip is the only one passed 0 as the first argument; every other clip
				// gets 1, and all get 5 as the second.
				case 5:    menuClip.play(0, 5); break;
				case 6:    missClip.play(1, 5); break;
	
				case 9:    thunderClip.play(1, 5); break;
	
				case 2:    drinkClip.play(1, 5); break;  
				case 3:    hitClip.play(1, 5); break;  
				case 7:    keyClip.play(1, 5); break;  
				case 4:    invClip.play(1, 5); break; 
	
				case 8:    pauseClip.play(1, 5); break;
	
			}
	
		} 

	}
	
}
