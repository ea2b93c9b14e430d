package stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the audio output device: Robolectric's track plays what it is given at once, so a
 * stream would race to its end. This one plays at the track's sample rate by the (host's) clock and
 * takes no more than its buffer holds, as a device does.
 */
@Implements(AudioTrack.class)
public class AudioOutputShadow extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long written, playedBefore, playingSince = -1;

    private long played() {
        boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (playing && playingSince < 0) playingSince = SystemClock.uptimeMillis();
        long frames = playedBefore + (playingSince < 0 ? 0 : (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000);
        frames = Math.min(frames, written);
        if (!playing && playingSince >= 0) { playedBefore = frames; playingSince = -1; }
        return frames;
    }

    @Override @Implementation protected int getPlaybackHeadPosition() { return (int) played(); }

    @Override @Implementation protected void flush() {
        super.flush();
        written = playedBefore = 0;
        playingSince = -1;
    }

    private int accept(int bytes) {
        int frame = Math.max(1, track.getChannelCount()) * switch (track.getAudioFormat()) {
            case AudioFormat.ENCODING_PCM_8BIT -> 1;
            case AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3;
            default -> 2;
        };
        long room = Math.max(0, track.getBufferSizeInFrames() - (written - played()));
        int frames = (int) Math.min(room, bytes / frame);
        written += frames;
        return frames * frame;
    }

    @Override @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) { return accept(size); }

    @Override @Implementation
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) { return accept(size); }
}
