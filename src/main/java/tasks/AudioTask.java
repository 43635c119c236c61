/*
 * Writes one PCM chunk to the track of whichever owner target is, chosen by mode, and starts that
 * track once enough bytes have gone in. It runs on an audio executor and reads the track field
 * once per run. If stopAudio clears the field or releases the track meanwhile, at worst this chunk
 * is dropped.
 */
package tasks;

import android.media.AudioTrack;

import com.example.fmo_show.MainActivity;
import com.example.fmo_show.OverlayService;

/**
 * Writes one PCM chunk on an audio executor. Mode 1 plays on the MainActivity track, mode 2 on the
 * OverlayService track. Playback starts only once a prebuffer has been written, so the first
 * chunks do not underrun.
 */
public final class AudioTask implements Runnable {
    public final int mode;
    public final Object target;
    public final byte[] bytes;

    public AudioTask(int mode, Object target, byte[] bytes) {
        this.mode = mode;
        this.target = target;
        this.bytes = bytes;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 1: {
                    MainActivity activity = (MainActivity) target;
                    // Read once: stopAudio may clear the field from another thread.
                    AudioTrack track = activity.audioTrack;
                    if (track == null) {
                        return;
                    }
                    // The write comes before the count, so the chunk that crosses the threshold is
                    // already queued when play starts. E.g. with prebufferBytes 640, two 320-byte
                    // chunks count 320 then 640, and play runs after the second.
                    track.write(bytes, 0, bytes.length);
                    if (!activity.playbackStarted) {
                        // An empty chunk adds nothing and can never start playback.
                        activity.bufferedBytes += bytes.length;
                        if (activity.bufferedBytes >= activity.prebufferBytes) {
                            track.play();
                            activity.playbackStarted = true;
                        }
                    }
                    return;
                }
                case 2: {
                    OverlayService service = (OverlayService) target;
                    // Same steps as mode 1 on the overlay's own track, with audioFrameBytes as the
                    // threshold and audioPrimed as the flag.
                    AudioTrack track = service.audioTrack;
                    if (track == null) {
                        return;
                    }
                    track.write(bytes, 0, bytes.length);
                    if (!service.audioPrimed) {
                        service.pendingAudioBytes += bytes.length;
                        if (service.pendingAudioBytes >= service.audioFrameBytes) {
                            track.play();
                            service.audioPrimed = true;
                        }
                    }
                    return;
                }
                // Any other mode writes nothing.
                default:
                    return;
            }
        } catch (Throwable ignored) {
            // A track released meanwhile throws here; the chunk is dropped.
        }
    }
}
