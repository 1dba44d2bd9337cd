/*
 * Lets page JavaScript create and drive MediaPlayer instances through integer ids. create resolves
 * the URL against a base and sets the data source. With no callback it then prepares
 * synchronously; with a callback function name it prepares asynchronously and reports PREPARED,
 * ERROR and COMPLETED by calling that function with the id through runJs. Each id maps in players
 * to a Player holding the MediaPlayer and a Status, which play, pause and stop read and update to
 * decide whether a prepare is needed before start. Unknown ids are logged, getters return -1 for
 * them, and shutdown releases every player still registered.
 */
package it.ap.webview.j2j;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import it.ap.webview.ILogFacility;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class AudioInterface extends JSInterface {
	
	/**
	 * Tracked state of each player: INITIALIZED needs a prepare before start, PREPARED can start
	 * at once, and play stops and re-prepares a PLAYING one.
	 */
	private enum Status {
		INITIALIZED,
		PREPARED,
		PLAYING;
	}

	
	private Context ctx;
	private ILogFacility logFacility;
	/**
	 * Maps the ids handed to JavaScript to their players; release and shutdown remove entries.
	 */
	private SparseArray<Player> players = null;
	/**
	 * Next id to hand out; ids start at 0, only grow, and are not reused after release.
	 */
	private int maxId = 0;
	/**
	 * Default base URL for the create and acreate overloads that take no base.
	 */
	private String base = null;
	
	public AudioInterface(ILogFacility logFacility, Context ctx, String base) {
		this.ctx = ctx;
		this.logFacility = logFacility;
		players = new SparseArray<>();
		maxId = 0;
		this.base = base;
	}
	
	private int create(String base, String url, final String callback) {
		Uri target = null;
		if (url.indexOf("://") > 0) {
			target = Uri.parse(url);
		} else {
			try {
				target = Uri.parse(new URL(new URL(base), url).toURI().toString());
			} catch (MalformedURLException e1) {
				logFacility.log("AudioInterface.create(): MalformedURLException base: "+base+" url: "+url);
				return -1;
			} catch (URISyntaxException e1) {
				logFacility.log("AudioInterface.create(): URISyntaxException base: "+base+" url: "+url);
				return -1;
			}
		}
		MediaPlayer mp = new MediaPlayer();
		// setting stream type to music
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);  
		try {
			// Each setDataSource failure releases the native player before returning -1, so a
			// failed create leaves no player behind.
			mp.setDataSource(ctx, target);
		} catch (IllegalArgumentException e1) {
			logFacility.log("AudioInterface.create(): setDataSource IllegalArgumentException: "+e1.getMessage());
			mp.release();
			return -1;
		} catch (SecurityException e1) {
			logFacility.log("AudioInterface.create(): setDataSource SecurityException: "+e1.getMessage());
			mp.release();
			return -1;
		} catch (IllegalStateException e1) {
			logFacility.log("AudioInterface.create(): setDataSource IllegalStateException: "+e1.getMessage());
			mp.release();
			return -1;
		} catch (IOException e1) {
			logFacility.log("AudioInterface.create(): setDataSource IOException: "+e1.getMessage());
			mp.release();
			return -1;
		}
		// The id is taken only after the data source is set, but a later synchronous prepare
		// failure still uses one up, so ids can have gaps.
		final int id = maxId ++;
		
		// Returning false makes MediaPlayer go on to call the completion listener, so an error
		// also resets the status to INITIALIZED and, with a callback, reports COMPLETED after
		// ERROR.
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String w = null;
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN : w = "MEDIA_ERROR_UNKNOWN"; break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED : w = "MEDIA_ERROR_SERVER_DIED"; break;
				default : w = "UNKNOWN:"+what ; break;
				}
				String e = null;
				switch (extra) {
				case MediaPlayer.MEDIA_ERROR_IO : e = "MEDIA_ERROR_IO"; break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED : e = "MEDIA_ERROR_MALFORMED"; break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT : e = "MEDIA_ERROR_TIMED_OUT"; break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:  e = "MEDIA_ERROR_UNSUPPORTED"; break;
				default : e = "UNKNOWN:"+extra; break;
				}
				logFacility.log("AudioInterface: MediaPlayer error what:"+w+" extra:"+e+" url:"+url);
				if (callback != null) {
					// Builds script text such as cb(3, 'ERROR'), with the callback name inserted
					// as given.
					runJs(callback+"("+id+", 'ERROR')");
				}
				return false;
			}
		});
		final Player player = new Player(mp);
		// Without a callback there is nothing to notify, so prepare() blocks here and the status
		// is PREPARED before the id is returned; with a callback, prepareAsync() returns at once
		// and the prepared listener sets PREPARED later.
		if (callback == null) {
			try {
				mp.prepare();
				player.setStatus(Status.PREPARED);
			} catch (IllegalStateException e1) {
				logFacility.log("AudioInterface.create(): prepare IOException: "+e1.getMessage());
				mp.release();
				return -1;
			} catch (IOException e1) {
				logFacility.log("AudioInterface.create(): prepare IOException: "+e1.getMessage());
				mp.release();
				return -1;
			}
		} else {
			mp.prepareAsync();
		}
	
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				player.setStatus(Status.PREPARED);
				if (callback != null) {
					runJs(callback+"("+id+", 'PREPARED')");
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A completed player must be prepared again before it starts, and INITIALIZED
				// makes play() do that.
				player.setStatus(Status.INITIALIZED);
				if (callback != null) {
					runJs(callback+"("+id+", 'COMPLETED')");
				}
			}
		});
		players.put(id, player);
		return id;
	}
	
	@JavascriptInterface
	public int acreate(String base, String url, String callback) {
		return create(base, url, callback);
	}
	
	@JavascriptInterface
	public int acreate(String url, String callback) {
		return create(base, url, callback);
	}

	@JavascriptInterface
	public int create(String base, String url) {
		return create(base, url, null);
	}

	@JavascriptInterface
	public int create(String url) {
		return create(base, url, null);
	}
	
	@JavascriptInterface
	public void aprepare(int id) {
		Player mp = players.get(id);
		if (mp == null) {
			logFacility.log("AudioInterface.aprepare(): Invalid ID: "+id);
		} else {
			mp.getPlayer().prepareAsync();
		}
	}

	@JavascriptInterface
	public void play(int id) {
		Player mp = players.get(id);
		if (mp == null) {
			logFacility.log("AudioInterface.play(): Invalid ID: "+id);
		} else {
			// Example: after stop() the status is INITIALIZED, so play() prepares synchronously
			// and then starts; on a prepare error it logs and returns without starting.
			switch (mp.getStatus()) {
			case PLAYING:
				// Stopping and re-preparing restarts a playing player instead of calling start()
				// on it again.
				mp.getPlayer().stop();
				// fall through
			case INITIALIZED:
				try {
					mp.getPlayer().prepare();
				} catch (IllegalStateException e) {
					logFacility.log("AudioInterface.play(): IllegalStateException "+e.getMessage());
					return;
				} catch (IOException e) {
					logFacility.log("AudioInterface.play(): IOException "+e.getMessage());
					return;
				}
				break;
			case PREPARED:
				break;
			}
			
			mp.getPlayer().start();
			mp.setStatus(Status.PLAYING);
		}
	}
	
	@JavascriptInterface
	public void pause(int id) {
		Player mp = players.get(id);
		if (mp == null) {
			logFacility.log("AudioInterface.pause(): Invalid ID: "+id);
		} else {
			mp.getPlayer().pause();
			// A paused player resumes with start(), with no new prepare.
			if (mp.getStatus() == Status.PLAYING) {
				mp.setStatus(Status.PREPARED);
			}
		}
	}
	
	@JavascriptInterface
	public void seekTo(int id, int msec) {
		Player mp = players.get(id);
		if (mp == null) {
			logFacility.log("AudioInterface.seekTo(): Invalid ID: "+id);
		} else {
			mp.getPlayer().seekTo(msec);
		}
	}

	@JavascriptInterface
	public void stop(int id) {
		Player mp = players.get(id);
		if (mp == null) {
			logFacility.log("AudioInterface.stop(): Invalid ID: "+id);
		} else {
			mp.getPlayer().stop();
			// A stopped MediaPlayer needs a prepare before it can start again, which INITIALIZED
			// makes play() perform.
			mp.setStatus(Status.INITIALIZED);
		}
	}
	
	@JavascriptInterface
	public void release(int id) {
		Player mp = players.get(id);
		if (mp == null) {
			logFacility.log("AudioInterface.release(): Invalid ID: "+id);
		} else {
			// The entry is removed before the native player is released, so later calls with this
			// id are logged as invalid.
			players.delete(id);
			mp.getPlayer().stop();
			mp.getPlayer().release();
		}
	}

	@JavascriptInterface
	public int getpos(int id) {
		Player mp = players.get(id);
		if (mp == null) {
			logFacility.log("AudioInterface.getpos(): Invalid ID: "+id);
			return -1;
		} else {
			return mp.getPlayer().getCurrentPosition();
		}
	}

	
	@JavascriptInterface
	public int getlen(int id) {
		Player mp = players.get(id);
		if (mp == null) {
			logFacility.log("AudioInterface.getlen(): Invalid ID: "+id);
			return -1;
		} else {
			// Duration in milliseconds; MediaPlayer returns -1 when no duration is available.
			return mp.getPlayer().getDuration();
		}
	}
	
	@JavascriptInterface
	public void setLooping(int id, boolean value) {
		Player mp = players.get(id);
		if (mp == null) {
			logFacility.log("AudioInterface.setLooping(): Invalid ID: "+id);
		} else {
			mp.getPlayer().setLooping(value);
		}
	}

	@Override
	protected void shutdown() {
		super.shutdown();
		// release removes the entry, so walk backwards
		for (int i = players.size() - 1; i >= 0; i--) {
			int k = players.keyAt(i);
			release(k);
		}
	}
	
	/**
	 * Writes the JavaScript-facing signatures and the callback protocol to the given facility, one
	 * line each.
	 */
	public static void fillHelp(ILogFacility helpFacility) {
		helpFacility.log("** SYNC creation");
		helpFacility.log("int create(String url)");
		helpFacility.log("int create(String base, String url)");
		helpFacility.log("");
		helpFacility.log("** ASYNC creation");
		helpFacility.log("int acreate(String url, String callback)");
		helpFacility.log("int acreate(String base, String url, String callback)");
		helpFacility.log(" - callback is invoked as: callback(id, kind)");
		helpFacility.log("   id is the player id");
		helpFacility.log("   kind can be:");
		helpFacility.log("     PREPARED - media ready");
		helpFacility.log("     ERROR - playback error");
		helpFacility.log("     COMPLETED - playback complete");
		helpFacility.log("");
		helpFacility.log("void aprepare(int id) - async prepare");
		helpFacility.log("void play(int id)");
		helpFacility.log("void pause(int id)");
		helpFacility.log("void seekTo(int id)");
		helpFacility.log("void stop(int id)");
		helpFacility.log("int getpos(int id) (in msec.)");
		helpFacility.log("int getlen(int id) (in msec.)");
		helpFacility.log("void setLooping(int id, boolean value)");
	}
	
	
	/**
	 * Pairs a MediaPlayer with the state this class last set for it; new players start as
	 * INITIALIZED.
	 */
	private static class Player {
		private MediaPlayer player;
		private Status status;
		
		public Player(MediaPlayer pl) {
			player = pl;
			status = Status.INITIALIZED;
		}
		
		public void setStatus(Status status) {
			this.status = status;
		}
		
		public Status getStatus() {
			return status;
		}
		
		public MediaPlayer getPlayer() {
			return player;
		}
	}
}
