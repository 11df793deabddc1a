/*
 * Plays audio files from a path and reports each finished one, by that path, to
 * AppActivity.finishPlay. Each playAudio call creates a new MediaPlayer and records it in a map
 * shared by all instances, so the completion listener can recover the path.
 */
package org.cocos2dx.javascript;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;

public class AudioPlayer {
	private static final String TAG  = "com.caomao.ddz";
	
	private static HashMap<MediaPlayer, String> pMap = new HashMap<MediaPlayer, String>();
	
	private MediaPlayer player;
	
	public AudioPlayer() {
		super();
	}
	public void playAudio(String writablePath) {
		player = new MediaPlayer();
        try {
			player.setDataSource(writablePath);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);  
	        // prepare() blocks the calling thread until the file is ready to play.
	        player.prepare();
	        player.start();
	         
	        pMap.put(player, writablePath);
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
		}
        
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				 // The player is released before the lookup, but the map key is the player object
				 // itself, so the path is still found; the entry is removed afterwards.
				 mp.release();
				 String key = pMap.get(mp);
				 AppActivity.finishPlay(key);
				 pMap.remove(mp);
			}
		});
	}
}
