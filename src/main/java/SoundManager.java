/*
 * Plays background MIDI music and short WAV effects through static players shared by every caller.
 * loadSfx must run before playSfx: it builds, realizes and prefetches one player per effect, while
 * playMusic builds a fresh music player on each call and stopMusic tears it down. The volume set
 * through setVolume gates both paths: zero or less makes every play call return at once, and any
 * other value becomes a player level of 50 plus ten per step.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
	protected static Player musicPlayer = null;
	protected static InputStream musicStream = null;
	protected static String midiType = "audio/midi";
	
	protected static int sfxCount = 4;
	protected static Player[] sfxPlayers = null;
	protected static InputStream[] sfxStreams = null;
	protected static String wavType = "audio/x-wav";

	public static int currentSfx = -1;
	protected static int volume = 0;

	public final static void loadSfx()
	{
		sfxPlayers = new Player[sfxCount];
		sfxStreams = new InputStream[sfxCount];

		// A failure for one effect is printed and the loop goes on to the next, so the other
		// effects still load.
		for (int i = 0; i < sfxCount; i++)
		{
			try
			{
				switch (i)
				{
				case 0:
					sfxStreams[i] = "".getClass().getResourceAsStream("/sound/collide.wav");
					break;
				case 1:
					sfxStreams[i] = "".getClass().getResourceAsStream("/sound/e12.wav");
					break;
				case 2:
					sfxStreams[i] = "".getClass().getResourceAsStream("/sound/e34.wav");
					break;
				case 3:
					sfxStreams[i] = "".getClass().getResourceAsStream("/sound/menu.wav");
					break;
				}

				sfxPlayers[i] = Manager.createPlayer(sfxStreams[i], wavType);
				sfxPlayers[i].realize();
				sfxPlayers[i].prefetch();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public final static void setVolume(int v)
	{
		volume = v;
	}

	public final synchronized static void playMusic(int n)
	{
		if (volume <= 0)
			return;

		// Closing the previous player and stream first keeps only one music player alive at a
		// time.
		stopMusic();

		try
		{
			switch (n)
			{
			case 0:
				musicStream = "".getClass().getResourceAsStream("/sound/bg.mid");
				break;
			case 1:
				musicStream = "".getClass().getResourceAsStream("/sound/lose.mid");
				break;
			case 2:
				musicStream = "".getClass().getResourceAsStream("/sound/title.mid");
				break;
			}

			musicPlayer = Manager.createPlayer(musicStream, midiType);
			musicPlayer.realize();
			musicPlayer.prefetch();

			// Index 1 plays once; every other track loops without end, since -1 asks for endless
			// repeats.
			if (n != 1)
				musicPlayer.setLoopCount(-1);

			VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(50 + volume * 10);

			WordGameCanvas.sleep(100);
			musicPlayer.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final static void stopMusic()
	{
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}

			if (musicStream != null)
			{
				musicStream.close();
				musicStream = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This runs after every stop, even when nothing was playing.
		System.gc();
		Thread.yield();
	}

	public final synchronized static void playSfx(int n)
	{
		if (volume <= 0)
			return;

		try
		{
			// Only the effect started last is stopped, so a new effect cuts the previous one
			// short.
			if (currentSfx >= 0 && currentSfx < sfxCount)
				sfxPlayers[currentSfx].stop();

			if (n >= 0 && n < sfxCount)
			{
				VolumeControl vc = (VolumeControl) sfxPlayers[n].getControl("VolumeControl");
				if (vc != null)
					vc.setLevel(50 + volume * 10);
				sfxPlayers[n].start();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This is recorded even for an out-of-range n, in which case the next call stops nothing.
		currentSfx = n;
	}
}
