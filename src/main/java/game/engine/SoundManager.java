/*
 * Plays sound effects through a SoundPool and music through a pair of MediaPlayers. The
 * constructor loads every listed raw resource into the pool, and playSound finds a resource's
 * loaded sample by its position in that list. Looping effect streams are recorded in a list of up
 * to 100 ids, so pauseAll, resumeAll and stopAll can reach them. Music changes alternate between
 * the two players, and tick, called with elapsed time, crossfades them over 2 units of time. The
 * profile's music and sound switches are checked at each play call.
 */
package game.engine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import game.mythdefdf.Game;
import game.mythdefdf.R;
import app.core.FileHandles;

public class SoundManager implements Updatable {
   private SoundPool soundPool = null;
   private int[] resourceIds = null;
   private int[] soundIds = null;
   /**
    * Ids of looping effect streams in start order; only the first activeStreams entries are in
    * use, and -1 marks an empty entry.
    */
   private int[] streamIds = null;
   /**
    * Master volume that scales every effect and music volume.
    */
   private float volume = 1F;
   private boolean muted = false;
   private int activeStreams = 0;
   private MediaPlayer[] players = new MediaPlayer[] { null, null };
   /**
    * Index of the player holding the newest track; the other index holds the one fading out.
    */
   private int currentPlayer = 1;
   /**
    * Time left in the crossfade; 0 means no fade is running and tick does nothing.
    */
   private float fadeTime = 0F;
   /**
    * Effect resources loaded at construction; playSound plays only these ids.
    */
   private int[] rawIds = new int[] { R.raw.btn_press, R.raw.btn_press_small, R.raw.s100, R.raw.s101, R.raw.s102, R.raw.s103, R.raw.s104, R.raw.s105, R.raw.s106, R.raw.s107, R.raw.s108, R.raw.s110, R.raw.s111, R.raw.s112, R.raw.s113, R.raw.s116, R.raw.s117, R.raw.s119, R.raw.s120, R.raw.s121, R.raw.s122, R.raw.s123, R.raw.s126, R.raw.s127, R.raw.s128, R.raw.s205, R.raw.s208, R.raw.s209, R.raw.s216, R.raw.s222, R.raw.s400, R.raw.s401, R.raw.s402, R.raw.s403, R.raw.s404, R.raw.s405, R.raw.s406, R.raw.s407, R.raw.s408, R.raw.s410, R.raw.s412, R.raw.s414, R.raw.seff_award, R.raw.seff_base, R.raw.seff_build, R.raw.seff_loss, R.raw.seff_win };

    /**
     * Devices in class 1 or 2 get 4 simultaneous pool streams, all others 8. Samples load into the
     * pool asynchronously, and resourceIds[i] stays paired with soundIds[i] by index for the
     * lookup in playSound.
     */
    public SoundManager() {
        int deviceClass = ByteUtils.getDeviceClass();
        int nStreams = 8;
        if(deviceClass == 1 || deviceClass == 2) {
            nStreams = 4;
        }

        this.soundPool = new SoundPool(nStreams, AudioManager.STREAM_MUSIC, 0);
        this.streamIds = new int[100];

        for(int i = 0; i < this.streamIds.length; ++i) {
            this.streamIds[i] = -1;
        }

        this.resourceIds = new int[this.rawIds.length];
        this.soundIds = new int[this.rawIds.length];

        for(int i = 0; i < this.rawIds.length; ++i) {
            this.resourceIds[i] = this.rawIds[i];
            this.soundIds[i] = this.soundPool.load(Game.activity, this.resourceIds[i], 1);
        }
    }

    @Override
    public void playMusic(int resId, boolean loop) {
        // Two players alternate so the previous track can fade out while the new one fades in; the
        // new one starts silent and tick raises its volume over the 2-unit fade.
        this.currentPlayer = this.currentPlayer == 0 ? 1 : 0;
        // The slot being reused may still hold the track from two changes ago, so it is stopped
        // and released before a new player goes in.
        if(this.players[this.currentPlayer] != null) {
            try {
                this.players[this.currentPlayer].stop();
                this.players[this.currentPlayer].release();
            } catch(Throwable e) {
            }

            this.players[this.currentPlayer] = null;
        }

        // With music switched off in the profile the old track still fades out, and none starts.
        if(Game.saveManager != null && !Game.saveManager.getProfile().musicOn) {
            this.fadeTime = 2F;
            return;
        }

        try {
            this.players[this.currentPlayer] = MediaPlayer.create(Game.activity, resId);
            this.players[this.currentPlayer].setLooping(true);
            this.players[this.currentPlayer].setVolume(this.volume * 0F, this.volume * 0F);
            this.players[this.currentPlayer].start();
        } catch(Throwable e) {
        }

        // The fade starts even if create failed, and tick then works only with whichever
        // player is non-null.
        this.fadeTime = 2F;
    }

    @Override
    public void pauseAll() {
        for(int i = 0; i < this.activeStreams; ++i) {
            if(this.streamIds[i] != -1) {
                this.soundPool.pause(this.streamIds[i]);
            }
        }

        this.pauseMusic();
    }

    @Override
    public void resumeAll() {
        for(int i = 0; i < this.activeStreams; ++i) {
            if(this.streamIds[i] != -1) {
                this.soundPool.resume(this.streamIds[i]);
            }
        }

        this.resumeMusic();
    }

    /**
     * Pauses the newest track if it is playing and releases the older one at once, cutting short
     * any crossfade.
     */
    public void pauseMusic() {
        boolean playing = false;
        if(this.players[this.currentPlayer] != null) {
            try {
                playing = this.players[this.currentPlayer].isPlaying();
            } catch(Throwable e) {
            }
        }

        if(this.players[this.currentPlayer] != null && playing) {
            try {
                this.players[this.currentPlayer].pause();
            } catch(Throwable e) {
            }
        }

        int other = this.currentPlayer == 0 ? 1 : 0;
        if(this.players[other] != null) {
            try {
                this.players[other].stop();
                this.players[other].release();
            } catch(Throwable e) {
            }

            this.players[other] = null;
        }

    }

    /**
     * Restarts the newest track at full master volume if it is not playing; a fade still running
     * sets its volume again on the next tick.
     */
    public void resumeMusic() {
        boolean playing = false;
        if(this.players[this.currentPlayer] != null) {
            try {
                playing = this.players[this.currentPlayer].isPlaying();
            } catch(Throwable e) {
            }
        }

        if(this.players[this.currentPlayer] != null && !playing) {
            try {
                this.players[this.currentPlayer].setVolume(this.volume * 1F, this.volume * 1F);
                this.players[this.currentPlayer].start();
            } catch(Throwable e) {
            }
        }

    }

    public void stopSound(int streamId) {
        if(this.soundPool != null) {
            this.soundPool.stop(streamId);
        }

    }

    @Override
    public void tick(float delta) {
        if(this.fadeTime == 0F) {
            return;
        }

        if(this.players[0] == null && this.players[1] == null) {
            return;
        }

        // crossfade from the previous player to the current one
        int idx = this.currentPlayer == 0 ? 1 : 0;
        this.fadeTime -= delta;
        if(this.fadeTime <= 0F) {
            if(this.players[idx] != null) {
                try {
                    this.players[idx].stop();
                    this.players[idx].release();
                } catch(Throwable e) {
                }

                this.players[idx] = null;
            }

            if(this.players[this.currentPlayer] != null) {
                try {
                    this.players[this.currentPlayer].setVolume(this.volume * 1F, this.volume * 1F);
                } catch(Throwable e) {
                }
            }

            this.fadeTime = 0F;
        } else {
            float ratio = this.fadeTime / 2F;
            if(this.players[this.currentPlayer] != null) {
                try {
                    this.players[this.currentPlayer].setVolume(this.volume * (1F - ratio), (1F - ratio) * this.volume);
                } catch(Throwable e) {
                }
            }

            if(this.players[idx] != null) {
                try {
                    this.players[idx].setVolume(this.volume * ratio, ratio * this.volume);
                } catch(Throwable e) {
                }
            }

        }
    }

    @Override
    public void stopMusic(boolean fade) {
        int i;
        if(fade) {
            this.currentPlayer = this.currentPlayer == 0 ? 1 : 0;
            if(this.players[this.currentPlayer] != null) {
                try {
                    this.players[this.currentPlayer].stop();
                    this.players[this.currentPlayer].release();
                } catch(Throwable e) {
                }
            }

            this.players[this.currentPlayer] = null;
            this.fadeTime = 2F;
        } else {
            for(i = 0; i < 2; ++i) {
                if(this.players[i] != null) {
                    try {
                        this.players[i].stop();
                        this.players[i].release();
                    } catch(Throwable e) {
                    }

                    this.players[i] = null;
                }
            }
        }

    }

    @Override
    public void stopAll() {
        for(int i = 0; i < this.activeStreams; ++i) {
            if(this.streamIds[i] != -1) {
                this.soundPool.stop(this.streamIds[i]);
                this.streamIds[i] = -1;
            }
        }

        this.activeStreams = 0;
        this.stopMusic(true);
    }

    @Override
    public void playSound(int resId) {
        this.playSound(resId, 1F, 0F, 0);
    }

    @Override
    public int playSound(int resId, float volume, float balance, int loop) {
        if(volume > 1F) {
            volume = 1F;
        }

        if(volume < 0F) {
            volume = 0F;
        }

        if(balance > 1F) {
            balance = 1F;
        }

        if(balance < -1F) {
            balance = -1F;
        }

        int streamId = -1;
        // The profile's sound switch mutes the effects.
        this.muted = Game.saveManager != null && !Game.saveManager.getProfile().sfxOn;
        if(this.soundPool != null && !this.muted && this.volume > 0F) {
            // find the loaded sound for the resource id
            int idx;
            for(idx = 0; idx < this.resourceIds.length && this.resourceIds[idx] != resId; ++idx) {
                ;
            }

            if(idx == this.resourceIds.length) {
                idx = -1;
            }

            if(idx != -1) {
                int priority = loop != 0 ? 2 : 1;
                if(balance == 0F) {
                    streamId = this.soundPool.play(this.soundIds[idx], this.volume * volume, this.volume * volume, priority, loop, 1F);
                } else if(balance < 0F) {
                    streamId = this.soundPool.play(this.soundIds[idx], this.volume * volume, (balance + 1F) * (this.volume * volume), priority, loop, 1F);
                } else {
                    streamId = this.soundPool.play(this.soundIds[idx], this.volume * volume * (1F - balance), this.volume * volume, priority, loop, 1F);
                }
            }
        }

        // SoundPool.play reports a sound that did not start as stream 0.
        if(streamId == 0) {
            streamId = -1;
        }

        // Only looping streams are recorded. The 101st stops the oldest stream, the list is copied
        // down from index 1 and the count is held at 100, so the new id goes into index 99.
        if(streamId != -1 && loop != 0) {
            ++this.activeStreams;
            if(this.activeStreams > 100) {
                this.stopSound(this.streamIds[0]);
                FileHandles.copyArray(this.streamIds, 1, this.streamIds, 0, 99);
                this.activeStreams = 100;
            }

            this.streamIds[this.activeStreams - 1] = streamId;
        }

        return streamId;
    }
}
