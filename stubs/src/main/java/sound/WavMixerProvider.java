// Stand-in for the sound devices (this machine has no sound card): a javax.sound MixerProvider offering
// microphones that read WAV files and a speaker that writes one.
package sound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Mixers from system properties: mic.wav (and mic2.wav) give "WAV Microphone" (and "WAV Microphone 2"),
 * whose line plays the file in a loop, paced in real time, in 16-bit little-endian PCM at the rate and
 * channels asked for; speaker.wav gives "WAV Speaker", whose line writes what is played to that file.
 */
public class WavMixerProvider extends MixerProvider {
    private static final List<WavMixer> MIXERS = new ArrayList<>();

    static {
        if (System.getProperty("mic.wav") != null) MIXERS.add(new WavMixer("WAV Microphone", System.getProperty("mic.wav"), true));
        if (System.getProperty("mic2.wav") != null) MIXERS.add(new WavMixer("WAV Microphone 2", System.getProperty("mic2.wav"), true));
        if (System.getProperty("speaker.wav") != null) MIXERS.add(new WavMixer("WAV Speaker", System.getProperty("speaker.wav"), false));
    }

    @Override
    public Mixer.Info[] getMixerInfo() { return MIXERS.stream().map(m -> m.info).toArray(Mixer.Info[]::new); }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        for (WavMixer m : MIXERS) if (m.info == info) return m;
        throw new IllegalArgumentException("no mixer " + info);
    }

    private static final class WavMixer implements Mixer {
        final Mixer.Info info;
        final String file;
        final boolean capture;

        WavMixer(String name, String file, boolean capture) {
            this.info = new Mixer.Info(name, "stand-in", name + " (" + file + ")", "1") {};
            this.file = file;
            this.capture = capture;
        }

        private Class<?> lineClass() { return capture ? TargetDataLine.class : SourceDataLine.class; }

        @Override public Mixer.Info getMixerInfo() { return info; }
        @Override public Line.Info[] getSourceLineInfo() { return capture ? new Line.Info[0] : new Line.Info[]{new Line.Info(SourceDataLine.class)}; }
        @Override public Line.Info[] getTargetLineInfo() { return capture ? new Line.Info[]{new Line.Info(TargetDataLine.class)} : new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info i) { return isLineSupported(i) && !capture ? new Line.Info[]{i} : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info i) { return isLineSupported(i) && capture ? new Line.Info[]{i} : new Line.Info[0]; }

        @Override
        public boolean isLineSupported(Line.Info i) {
            if (!i.getLineClass().isAssignableFrom(lineClass())) return false;
            if (!(i instanceof DataLine.Info d)) return true;
            for (AudioFormat f : d.getFormats()) {
                if (f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || f.getSampleSizeInBits() != 16 || f.isBigEndian()) return false;
            }
            return true;
        }

        @Override
        public Line getLine(Line.Info i) throws LineUnavailableException {
            if (!isLineSupported(i)) throw new IllegalArgumentException("unsupported line " + i);
            AudioFormat fmt = i instanceof DataLine.Info d && d.getFormats().length > 0 ? d.getFormats()[0] : new AudioFormat(16000, 16, 1, true, false);
            return capture ? new WavMicLine(this, fmt) : new WavSpeakerLine(this, fmt);
        }

        @Override public int getMaxLines(Line.Info i) { return AudioSystem.NOT_SPECIFIED; }
        /**
         * No lines are ever listed here, even while some are open, whereas a javax.sound mixer
         * returns the source or target lines currently open on it.
         */
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) {}
        @Override public void unsynchronize(Line[] lines) {}
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Opening and closing do nothing here and isOpen always gives true, unlike a javax.sound
         * mixer, which reports false until it has been opened.
         */
        @Override public void open() {}
        @Override public void close() {}
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        @Override public void addLineListener(LineListener listener) {}
        @Override public void removeLineListener(LineListener listener) {}
    }

    /** What both lines share: format, buffer size, open/running state and a frame count. */
    private abstract static class WavLine implements DataLine {
        final WavMixer mixer;
        AudioFormat format;
        int bufferSize;
        boolean open, running;
        long frames;

        WavLine(WavMixer mixer, AudioFormat format) {
            this.mixer = mixer;
            this.format = format;
        }

        public void open(AudioFormat fmt, int size) throws LineUnavailableException {
            format = fmt;
            bufferSize = size > 0 ? size : (int) fmt.getSampleRate() * fmt.getFrameSize() / 2;
            open = true;
        }

        public void open(AudioFormat fmt) throws LineUnavailableException { open(fmt, -1); }

        @Override public void open() throws LineUnavailableException { open(format, -1); }
        @Override public void close() { open = false; running = false; }
        @Override public boolean isOpen() { return open; }
        @Override public void start() { running = true; }
        @Override public void stop() { running = false; }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        /**
         * drain returns at once instead of blocking until queued data has played, as
         * DataLine.drain does, and flush discards nothing, so a mic line still owes the same bytes
         * and a speaker line keeps its playedUntil.
         */
        @Override public void drain() {}
        @Override public void flush() {}
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public int getFramePosition() { return (int) frames; }
        @Override public long getLongFramePosition() { return frames; }
        @Override public long getMicrosecondPosition() { return (long) (frames * 1_000_000L / format.getSampleRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return new DataLine.Info(this instanceof TargetDataLine ? TargetDataLine.class : SourceDataLine.class, format); }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped in this stub, so no OPEN, START, STOP or CLOSE LineEvent is ever
         * sent, unlike javax.sound lines.
         */
        @Override public void addLineListener(LineListener listener) {}
        @Override public void removeLineListener(LineListener listener) {}
    }

    /** Loops the WAV file, giving out only as many bytes as real time has produced since start. */
    private static final class WavMicLine extends WavLine implements TargetDataLine {
        private byte[] data;
        private long startedAt, given;

        WavMicLine(WavMixer mixer, AudioFormat format) { super(mixer, format); }

        @Override
        public void open(AudioFormat fmt, int size) throws LineUnavailableException {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(fmt, AudioSystem.getAudioInputStream(new File(mixer.file)))) {
                data = in.readAllBytes();
            } catch (Exception e) {
                throw new LineUnavailableException("cannot read " + mixer.file + ": " + e.getMessage());
            }
            if (data.length < fmt.getFrameSize()) throw new LineUnavailableException(mixer.file + " is empty");
            super.open(fmt, size);
        }

        @Override
        public void start() {
            if (!running) {
                startedAt = System.nanoTime();
                given = 0;
            }
            super.start();
        }

        private long due() {
            long bytes = (long) ((System.nanoTime() - startedAt) / 1e9 * format.getSampleRate()) * format.getFrameSize();
            int size = bufferSize - bufferSize % format.getFrameSize();
            if (bytes - given > size) given = bytes - size;
            return bytes - given;
        }

        @Override
        public int available() { return running ? (int) Math.max(0, due()) : 0; }

        @Override
        public int read(byte[] b, int off, int len) {
            // A length that is not a whole number of frames is silently rounded down here, where
            // TargetDataLine.read throws IllegalArgumentException.
            len -= len % format.getFrameSize();
            int done = 0;
            while (done < len && open && running) {
                long ready = due();
                if (ready <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }
                int n = (int) Math.min(ready - ready % format.getFrameSize(), len - done);
                for (int i = 0; i < n; i++) b[off + done + i] = data[(int) ((given + i) % data.length)];
                given += n;
                done += n;
            }
            frames += done / format.getFrameSize();
            return done;
        }
    }

    /** Appends what is written to the WAV file, keeping its header's sizes up to date; the buffer drains in real time. */
    private static final class WavSpeakerLine extends WavLine implements SourceDataLine {
        private RandomAccessFile out;
        private long dataBytes, playedUntil;

        WavSpeakerLine(WavMixer mixer, AudioFormat format) { super(mixer, format); }

        @Override
        public void open(AudioFormat fmt, int size) throws LineUnavailableException {
            super.open(fmt, size);
            try {
                out = new RandomAccessFile(mixer.file, "rw");
                out.setLength(0);
                header();
            } catch (IOException e) {
                throw new LineUnavailableException("cannot write " + mixer.file + ": " + e.getMessage());
            }
        }

        private void header() throws IOException {
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            h.writeBytes("RIFF".getBytes());
            le(h, 36 + dataBytes, 4);
            h.writeBytes("WAVEfmt ".getBytes());
            le(h, 16, 4);
            le(h, 1, 2);
            le(h, format.getChannels(), 2);
            le(h, (long) format.getSampleRate(), 4);
            le(h, (long) format.getSampleRate() * format.getFrameSize(), 4);
            le(h, format.getFrameSize(), 2);
            le(h, 16, 2);
            h.writeBytes("data".getBytes());
            le(h, dataBytes, 4);
            out.seek(0);
            out.write(h.toByteArray());
        }

        private static void le(ByteArrayOutputStream h, long v, int bytes) {
            for (int i = 0; i < bytes; i++) h.write((int) (v >> (8 * i)));
        }

        @Override
        public synchronized int available() {
            long pending = (long) (Math.max(0, playedUntil - System.nanoTime()) / 1e9 * format.getSampleRate()) * format.getFrameSize();
            return (int) Math.max(0, bufferSize - pending);
        }

        @Override
        public synchronized int write(byte[] b, int off, int len) {
            // This write never blocks and accepts all len bytes at once, only pushing playedUntil
            // forward, whereas SourceDataLine.write blocks until the line's buffer has taken the
            // data; it also accepts a length that is not a whole number of frames, which
            // SourceDataLine.write rejects with IllegalArgumentException.
            playedUntil = Math.max(playedUntil, System.nanoTime()) + (long) (len / format.getFrameSize() / format.getSampleRate() * 1e9);
            try {
                out.seek(44 + dataBytes);
                out.write(b, off, len);
                dataBytes += len;
                header();
            } catch (IOException e) {
                return 0;
            }
            frames += len / format.getFrameSize();
            return len;
        }

        @Override
        public synchronized void close() {
            super.close();
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
