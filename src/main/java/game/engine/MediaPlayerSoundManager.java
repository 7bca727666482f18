package game.engine;

import android.media.MediaPlayer;

import game.mythdefdf.Game;

/**
 * Sound manager chosen instead of SoundManager when BillingUtils.getAudioMode() is 1 or 2. It
 * keeps no SoundPool: every sound plays on its own MediaPlayer from a ring of 8, and the stream id
 * handed back is the ring slot. Music plays on one looping player and changes without a fade.
 */
public class MediaPlayerSoundManager implements Updatable {
    /**
     * players[i] and paused[i] describe the same slot. The ring size caps overlapping effects at
     * 8.
     */
    private MediaPlayer[] players = new MediaPlayer[8];
    private boolean[] paused = new boolean[8];
    private int nextPlayer = 0;
    private MediaPlayer music = null;
    private float volume = 1F;

    /**
     * Stopping or releasing a player in a bad state may throw. The error is swallowed so callers
     * can go on clearing other slots.
     */
    private void releasePlayer(MediaPlayer player) {
        try {
            player.stop();
            player.release();
        } catch(Throwable e) {
        }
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

        // A master volume of zero, or effects switched off in the profile, skips playback, and the
        // caller then gets -1.
        if(this.volume <= 0F || (Game.saveManager != null && !Game.saveManager.getProfile().sfxOn)) {
            return -1;
        }

        // The oldest slot of the ring is reused, stopping whatever still plays there.
        int slot = this.nextPlayer;
        // With 8 slots, the ninth sound reuses slot 0 and cuts off whatever still plays there.
        this.nextPlayer = (this.nextPlayer + 1) % this.players.length;
        if(this.players[slot] != null) {
            this.releasePlayer(this.players[slot]);
            this.players[slot] = null;
        }

        // Balance scales one channel as in SoundManager: negative lowers the right, positive the left.
        float left = this.volume * volume * (balance > 0F ? 1F - balance : 1F);
        float right = this.volume * volume * (balance < 0F ? balance + 1F : 1F);
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared. The call on
            // null then throws into the catch, and the caller gets -1.
            final MediaPlayer player = MediaPlayer.create(Game.activity, resId);
            player.setVolume(left, right);
            player.setLooping(loop != 0);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only a slot still holding this player is cleared, because the ring may
                    // already have given the slot to a newer sound.
                    for(int i = 0; i < MediaPlayerSoundManager.this.players.length; ++i) {
                        if(MediaPlayerSoundManager.this.players[i] == mp) {
                            MediaPlayerSoundManager.this.players[i] = null;
                        }
                    }
                    mp.release();
                }
            });
            player.start();
            // The slot is filled only after start succeeds. On a failure it stays null.
            this.players[slot] = player;
            this.paused[slot] = false;
        } catch(Throwable e) {
            return -1;
        }

        return slot;
    }

    @Override
    public void playSound(int resId) {
        this.playSound(resId, 1F, 0F, 0);
    }

    @Override
    public void playMusic(int resId, boolean loop) {
        if(this.music != null) {
            this.releasePlayer(this.music);
            this.music = null;
        }

        // With music switched off in the profile no track starts.
        if(Game.saveManager != null && !Game.saveManager.getProfile().musicOn) {
            return;
        }

        try {
            this.music = MediaPlayer.create(Game.activity, resId);
            this.music.setLooping(true);
            this.music.setVolume(this.volume, this.volume);
            this.music.start();
        } catch(Throwable e) {
            this.music = null;
        }
    }

    /**
     * Both values stop the music; there is no fade to run.
     */
    @Override
    public void stopMusic(boolean fade) {
        if(this.music != null) {
            this.releasePlayer(this.music);
            this.music = null;
        }
    }

    /**
     * Nothing fades here, so the frame time is not needed.
     */
    @Override
    public void tick(float delta) {
    }

    @Override
    public void pauseAll() {
        for(int i = 0; i < this.players.length; ++i) {
            // Only players that were really playing are marked, so resumeAll does not restart a
            // sound that had already finished.
            this.paused[i] = false;
            if(this.players[i] != null) {
                try {
                    if(this.players[i].isPlaying()) {
                        this.players[i].pause();
                        this.paused[i] = true;
                    }
                } catch(Throwable e) {
                }
            }
        }

        if(this.music != null) {
            try {
                this.music.pause();
            } catch(Throwable e) {
            }
        }
    }

    @Override
    public void resumeAll() {
        for(int i = 0; i < this.players.length; ++i) {
            if(this.players[i] != null && this.paused[i]) {
                try {
                    this.players[i].start();
                } catch(Throwable e) {
                }
            }
            this.paused[i] = false;
        }

        if(this.music != null) {
            try {
                // The master volume is reapplied before the music resumes.
                this.music.setVolume(this.volume, this.volume);
                this.music.start();
            } catch(Throwable e) {
            }
        }
    }

    @Override
    public void stopAll() {
        for(int i = 0; i < this.players.length; ++i) {
            if(this.players[i] != null) {
                this.releasePlayer(this.players[i]);
                this.players[i] = null;
            }
            this.paused[i] = false;
        }

        // The fade flag has no effect in stopMusic.
        this.stopMusic(true);
    }
}
