/*
 * Plays looping MIDI background music through one MMAPI Player held in a static field.
 * requestMusic only records the track and sets reloadPending; the canvas loop then calls
 * playCurrent on its own thread. enabled is both the switch, with 0 meaning off, and the volume
 * step, applied as enabled * 12. startMusic builds a player only when none exists, so a new track
 * takes effect only once releasePlayer has cleared the old one.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
	public static byte musicId = 1;
	
	public static byte enabled = 0;
	
	private static Player player = null;
	
	public static boolean reloadPending = false;
	
	private static PlayerListener listener = new PlayerListener()
	{
		public final void playerUpdate(Player player, String event, Object eventData)
		{
			if(MusicPlayer.enabled == 0) return;
			
			// Events are matched by reference to the MMAPI constant strings: losing the audio
			// device stops playback and regaining it restarts playback.
			if(event == PlayerListener.DEVICE_UNAVAILABLE)
			{
				try
				{
					player.stop();
				}
				catch(Exception exception) { }

				return;
			}
			
			if(event == PlayerListener.DEVICE_AVAILABLE)
			{
				try
				{
					player.start();
				}
				catch(Exception exception) { }

				return;
			}
		}
	};
	
	public static void playCurrent()
	{
		MusicPlayer.startMusic(MusicPlayer.musicId);
	}
	
	public static void requestMusic(byte newMusicId)
	{
		MusicPlayer.reloadPending = true;
		MusicPlayer.musicId = newMusicId;
	}
	
	public static void stopMusic()
	{
		if(MusicPlayer.enabled == 0) return;

		MusicPlayer.releasePlayer();
	}

	private static void startMusic(byte trackId)
	{
		MusicPlayer.musicId = trackId;
		
		if(MusicPlayer.enabled == 0)
		{
			MusicPlayer.releasePlayer();
			return;
		}

		if(MusicPlayer.player == null)
		{
			try
			{
				// Tracks load from "/u/<id>m.mid", and a loop count of -1 repeats without end.
				String resourcePath = new StringBuffer().append("/u/").append(MusicPlayer.musicId).append("m.mid").toString();
				InputStream resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				
				MusicPlayer.player = Manager.createPlayer(resourceStream, "audio/midi");
				MusicPlayer.player.addPlayerListener(MusicPlayer.listener);
				MusicPlayer.player.realize();
				MusicPlayer.player.prefetch();
				
				// An enabled value of 5 gives level 60 on the 0 to 100 VolumeControl scale.
				MusicPlayer.setVolume(MusicPlayer.enabled * 12);
				
				MusicPlayer.player.setLoopCount(-1);
				MusicPlayer.player.start();
				
				resourceStream.close();
			}
			catch(MediaException exception)
			{
				// A media failure drops the player so the next start builds a fresh one; other
				// exceptions leave it as it is.
				MusicPlayer.releasePlayer();
			}
			catch(Exception exception) { }
		}
		else
		{
			MusicPlayer.setVolume(MusicPlayer.enabled * 12);
		}
	}
	
	private static void setVolume(int level)
	{
		try
		{
			VolumeControl volume;

			if(MusicPlayer.player != null && (volume = (VolumeControl) ((Controllable) MusicPlayer.player).getControl("VolumeControl")) != null)
			{
				volume.setLevel(level);
				volume.setMute(false);
			}
		}
		catch(Exception exception) { }
	}
	
	private static void releasePlayer()
	{
		if(MusicPlayer.player == null) return;
	
		try
		{
			if(MusicPlayer.player.getState() == Player.STARTED)
			{
				// A playing player is silenced first, and the listener is removed before close so
				// no late device event restarts it.
				MusicPlayer.setVolume(0);
			}

			MusicPlayer.player.stop();
			MusicPlayer.player.removePlayerListener(MusicPlayer.listener);
			MusicPlayer.player.close();
			
			MusicPlayer.player = null;
		}
		catch(Exception exception) { }
	}
}
