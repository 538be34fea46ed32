/*
 * Stands in, through Robolectric shadows, for the phone media the recorder tests need: the camera,
 * GLES20, H.264 and AAC encoders, MediaMuxer, MediaRecorder and the face detector. Every GL call
 * the app makes is appended as text to one shared list. The helpers below split that list into
 * frames at each "read" entry and pull shaders and numbers back out of it. The muxer and
 * microphone shadows gather samples into RecordedTrack objects, and writeMp4 turns those into a
 * real MP4 file through mp4parser. State lives in static fields, so a test calls installEncoders
 * and GlShadow.reset before the app opens any codec or draws anything.
 */
package com.mibevo.camandchat.effects;

import android.graphics.PointF;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.SparseArray;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a phone gives the app and this host does not, played by Robolectric shadows: the camera (frames the test
 * hands in), the GPU (calls recorded, nothing drawn), H.264/AAC encoders, an MP4 muxer, the microphone recorder and
 * Google's face model (it reports the face the test puts in front of the camera).
 */
public final class HostMedia {
    private HostMedia() {
    }

    /**
     * Sets the encoder format size, the nv21 frame size and the video encoder's input buffer,
     * which holds one I420 frame of 640 * 480 * 3 / 2 = 460800 bytes.
     */
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    /** Registers an H.264 encoder (I420 or Surface input) and an AAC encoder; each "encodes" an input to 8 bytes: its size and sum. */
    static void installEncoders() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        // The AVC entry lists both YUV420Planar and Surface colour formats, so an app that
        // searches the codec list for either input kind finds this encoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        // The AAC entry is given an empty profile-level array rather than none, so code that reads
        // the capabilities' profile levels gets an empty list.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        ShadowMediaCodec.CodecConfig.Codec summary = (in, out) -> {
            int size = in.remaining();
            // An empty input, such as an end-of-stream buffer, writes nothing, so no 8-byte record
            // appears for it.
            if (size == 0) return;
            int sum = 0;
            while (in.hasRemaining()) sum += in.get() & 0xff;
            out.order(java.nio.ByteOrder.BIG_ENDIAN).putInt(size).putInt(sum);
        };
        // Looked up by type (createEncoderByType) or by name (createByCodecName).
        ShadowMediaCodec.CodecConfig video = new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 3 / 2, 8, summary);
        // Audio input buffers hold 4096 bytes and every output is 8 bytes. Both names for each
        // codec map to the same config object.
        ShadowMediaCodec.CodecConfig audio = new ShadowMediaCodec.CodecConfig(4096, 8, summary);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, video);
        ShadowMediaCodec.addEncoder("host.avc.encoder", video);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, audio);
        ShadowMediaCodec.addEncoder("host.aac.encoder", audio);
    }

    /** An NV21 camera frame: luma y everywhere, chroma pairs (v, u). */
    public static byte[] nv21(int y, int v, int u) {
        // The first WIDTH*HEIGHT = 307200 bytes are luma. The remaining 153600 bytes are 76800
        // interleaved V,U pairs.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        java.util.Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) y);
        // The chroma part has an even length, so i + 1 always stays inside the array.
        for (int i = WIDTH * HEIGHT; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    /** The camera: remembers the one the app opened, so the test can hand it preview frames. */
    @Implements(Camera.class)
    public static class CameraShadow extends ShadowCamera {
        /**
         * This field is volatile so the test's polling in waitUntil sees a camera opened from
         * another thread. The test resets it to null before each run.
         */
        public static volatile Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera.open for the usual shadow camera, so the test can later
            // take its shadow and call invokePreviewCallback.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    /** The GPU: nothing is drawn; shaders, uniforms, attribute data and draws are recorded in order. */
    @Implements(GLES20.class)
    public static class GlShadow {
        /**
         * Appended to from whichever thread issues GL calls and read by the test, so the list is
         * synchronized. frames and lastFrame also lock it while they iterate.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Holds every shader source by shader id, vertex shaders included. glAttachShader picks
         * out the fragment one by looking for gl_FragColor.
         */
        static final Map<Integer, String> fragmentShaders = new HashMap<>();
        static final Map<Integer, String> programs = new HashMap<>();
        static final Map<Integer, String> uniforms = new HashMap<>();
        private static final Map<Integer, Integer> attached = new HashMap<>();
        /**
         * One counter hands out texture, framebuffer, shader, program and uniform ids alike, so no
         * two ids collide. The first id is 1. reset does not clear this counter, so ids keep
         * growing from test to test.
         */
        private static int names;

        /**
         * Clears the recorded calls and the shader, program and uniform maps. It leaves the id
         * counter and the attached map untouched.
         */
        public static synchronized void reset() {
            calls.clear();
            fragmentShaders.clear();
            programs.clear();
            uniforms.clear();
        }

        @Implementation
        protected static synchronized void glGenTextures(int n, int[] textures, int offset) {
            for (int i = 0; i < n; i++) textures[offset + i] = ++names;
        }

        @Implementation
        protected static synchronized void glGenFramebuffers(int n, int[] framebuffers, int offset) {
            for (int i = 0; i < n; i++) framebuffers[offset + i] = ++names;
        }

        @Implementation
        protected static synchronized int glCreateShader(int type) {
            return ++names;
        }

        @Implementation
        protected static synchronized void glShaderSource(int shader, String source) {
            fragmentShaders.put(shader, source);
        }

        @Implementation
        protected static synchronized int glCreateProgram() {
            return ++names;
        }

        @Implementation
        protected static synchronized void glAttachShader(int program, int shader) {
            String source = fragmentShaders.get(shader);
            // A program is registered under its fragment shader's source, which lets shaders()
            // name the filter a "use" call belongs to.
            if (source != null && source.contains("gl_FragColor")) programs.put(program, source);
            attached.put(shader, program);
        }

        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            // Compile, link and framebuffer checks always report success, so the app never takes
            // its GL error paths here.
            params[offset] = GLES20.GL_TRUE;
        }

        @Implementation
        protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
            params[offset] = GLES20.GL_TRUE;
        }

        @Implementation
        protected static int glCheckFramebufferStatus(int target) {
            return GLES20.GL_FRAMEBUFFER_COMPLETE;
        }

        @Implementation
        protected static synchronized int glGetUniformLocation(int program, String name) {
            // Each lookup returns a fresh location, even for a name already looked up. Mapping
            // location to name lets the uniform calls below be logged by name, for example
            // "uniform singleStepOffset 0.0015625 0.0020833334".
            int location = ++names;
            uniforms.put(location, name);
            return location;
        }

        @Implementation
        protected static void glUseProgram(int program) {
            calls.add("use " + program);
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            // A location that never came from glGetUniformLocation is logged with the name "null".
            calls.add("uniform " + uniforms.get(location) + " " + x);
        }

        @Implementation
        protected static void glUniform2fv(int location, int count, float[] value, int offset) {
            calls.add("uniform " + uniforms.get(location) + " " + value[offset] + " " + value[offset + 1]);
        }

        @Implementation
        protected static void glUniform2fv(int location, int count, FloatBuffer value) {
            calls.add("uniform " + uniforms.get(location) + " " + value.get(0) + " " + value.get(1));
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // Logs all 16 floats in the order given. With GL's column-major layout the translation
            // sits at indices 12 and 13, which the sticker test reads.
            StringBuilder matrix = new StringBuilder("matrix " + uniforms.get(location));
            for (int i = 0; i < 16; i++) matrix.append(' ').append(value[offset + i]);
            calls.add(matrix.toString());
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, java.nio.Buffer ptr) {
            // Only three-component float buffers are logged, which is how sticker quads appear as
            // "quad x y z ...". All other attribute data is ignored.
            if (size != 3 || !(ptr instanceof FloatBuffer)) return;
            // Works on a duplicate rewound to 0, so the app's buffer position is not moved and the
            // whole buffer up to its limit is logged.
            FloatBuffer vertices = ((FloatBuffer) ptr).duplicate();
            vertices.position(0);
            StringBuilder quad = new StringBuilder("quad");
            while (vertices.hasRemaining()) quad.append(' ').append(vertices.get());
            calls.add(quad.toString());
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            calls.add("draw");
        }

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, java.nio.Buffer pixels) {
            // Each read-back closes a frame. The dumper's read, such as "read 160x720", is what
            // frames and lastFrame count and split on.
            calls.add("read " + width + "x" + height);
        }

        public static int frames() {
            synchronized (calls) {
                int frames = 0;
                for (String call : calls) if (call.startsWith("read ")) frames++;
                return frames;
            }
        }

        /** The calls of the last frame the pipeline finished (after the read-back of the frame before, up to its own). */
        public static List<String> lastFrame() {
            synchronized (calls) {
                // Steps back to the newest "read", then to the one before it, and returns
                // everything in between, ending with the newest read. Example: [use 5, draw, read,
                // use 7, quad, draw, read, use 7] gives indices 3 to 6. At least one read must
                // exist, or the search reaches index -1 and throws.
                int end = calls.size() - 1;
                while (!calls.get(end).startsWith("read ")) end--;
                int start = end - 1;
                while (start >= 0 && !calls.get(start).startsWith("read ")) start--;
                return new ArrayList<>(calls.subList(start + 1, end + 1));
            }
        }

        /** The fragment shaders a frame was drawn with, in order, leaving out the YUV reader's and dumper's. */
        public static List<String> shaders(List<String> frame) {
            List<String> shaders = new ArrayList<>();
            for (String call : frame) {
                if (!call.startsWith("use ")) continue;
                // Each used program must have a recorded fragment shader, because a null source
                // would throw on contains.
                String source = programs.get(Integer.parseInt(call.substring(4)));
                if (!source.contains("textureY") && !source.contains("xScale")) shaders.add(source);
            }
            return shaders;
        }

        /** The numbers a recorded call carries (a uniform's values, a quad's vertices), in order. */
        public static float[] numbers(String call) {
            String[] parts = call.split(" ");
            int words = 0;
            while (!parts[words].matches("-?[0-9.E-]+")) words++;
            float[] values = new float[parts.length - words];
            for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(parts[words + i]);
            return values;
        }

        /** The calls of a frame that start with the prefix. */
        public static List<String> only(List<String> frame, String prefix) {
            List<String> found = new ArrayList<>();
            for (String call : frame) if (call.startsWith(prefix)) found.add(call);
            return found;
        }
    }

    /** Google's face model: it reports the face set here and keeps the last frame it was shown. */
    @Implements(FaceDetector.class)
    public static class FaceModelShadow {
        /**
         * Volatile, set by the test thread and read in detect. Null means detect reports no faces.
         */
        public static volatile Face face;
        static volatile Frame lastFrame;

        /** A face centred at (centerX, centerY) of the rotated frame the model sees. */
        public static Face face(float centerX, float centerY, float width, float height, float rotZ, PointF leftEye, PointF rightEye, PointF noseBase) {
            Landmark[] landmarks = {new Landmark(leftEye, Landmark.LEFT_EYE), new Landmark(rightEye, Landmark.RIGHT_EYE),
                    new Landmark(noseBase, Landmark.NOSE_BASE)};
            // Builds a face with id 1 and no contours. rotZ is the only non-zero angle, and the
            // three landmarks are the eyes and the nose base.
            return new Face(1, new PointF(centerX, centerY), width, height, 0f, rotZ, 0f, landmarks, new com.google.android.gms.vision.face.Contour[0], -1f, -1f, -1f, -1f);
        }

        @Implementation
        protected SparseArray<Face> detect(Frame frame) {
            // Keeps the frame so the test can check its size, rotation and the bytes the app
            // passed in.
            lastFrame = frame;
            SparseArray<Face> faces = new SparseArray<>();
            if (face != null) faces.put(0, face);
            return faces;
        }

        @Implementation
        protected boolean isOperational() {
            // Always reports the model as ready, so the app runs detection instead of waiting for
            // a download.
            return true;
        }

        @Implementation
        protected void release() {
        }
    }

    /** One track a muxer or recorder collected: its format and samples with their times. */
    static final class RecordedTrack extends AbstractTrack {
        final MediaFormat format;
        /**
         * samples and times are parallel lists: entry i of one belongs to entry i of the other.
         */
        final List<Sample> samples = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        private final TrackMetaData metaData = new TrackMetaData();

        RecordedTrack(MediaFormat format) {
            super(format.getString(MediaFormat.KEY_MIME));
            this.format = format;
            // A timescale of 1000000 lets microsecond presentation times serve directly as track
            // time units.
            metaData.setTimescale(1000000);
            metaData.setCreationTime(new Date());
            metaData.setModificationTime(new Date());
            metaData.setLanguage("eng");
            // Video formats must carry width and height, and audio formats channel count and
            // sample rate, since getInteger on a missing key throws.
            if (isVideo()) {
                metaData.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                metaData.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
            } else {
                metaData.setVolume(1f);
            }
        }

        boolean isVideo() {
            return format.getString(MediaFormat.KEY_MIME).startsWith("video/");
        }

        void add(ByteBuffer data, long timeUs) {
            // Copies only the remaining bytes, so later reuse of the caller's buffer cannot change
            // a recorded sample. The put advances the source's position.
            ByteBuffer copy = ByteBuffer.allocate(data.remaining());
            copy.put(data).flip();
            samples.add(new SampleImpl(copy));
            times.add(timeUs);
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            SampleDescriptionBox stsd = new SampleDescriptionBox();
            if (isVideo()) {
                VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
                entry.setDataReferenceIndex(1);
                entry.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                entry.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
                entry.setHorizresolution(72);
                entry.setVertresolution(72);
                entry.setFrameCount(1);
                entry.setDepth(24);
                stsd.addBox(entry);
            } else {
                AudioSampleEntry entry = new AudioSampleEntry(AudioSampleEntry.TYPE3);
                entry.setDataReferenceIndex(1);
                entry.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                entry.setSampleRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                entry.setSampleSize(16);
                stsd.addBox(entry);
            }
            return stsd;
        }

        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[times.size()];
            for (int i = 0; i < durations.length; i++) {
                // Each duration is the gap to the next sample's time. The last sample repeats the
                // previous duration, or uses 1 if it is the only sample. Example: times [0, 23219,
                // 46439] give 23219, 23220, 23220. Math.max keeps equal or backward times from
                // giving zero or negative durations.
                long next = i + 1 < durations.length ? times.get(i + 1) : times.get(i) + (i > 0 ? durations[i - 1] : 1);
                durations[i] = Math.max(1, next - times.get(i));
            }
            return durations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            // RecordingTest finds the picture and sound tracks by these handler names.
            return isVideo() ? "vide" : "soun";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }

    static void writeMp4(String path, List<RecordedTrack> tracks) throws IOException {
        Movie movie = new Movie();
        for (RecordedTrack track : tracks) {
            // Tracks with no samples are left out. If every track is empty the method returns
            // without touching the file.
            if (!track.samples.isEmpty()) movie.addTrack(track);
        }
        if (movie.getTracks().isEmpty()) return;
        try (FileChannel channel = new FileOutputStream(path).getChannel()) {
            new DefaultMp4Builder().build(movie).writeContainer(channel);
        }
    }

    /** The MP4 muxer: the samples it is given, written as an MP4 file on stop(). */
    @Implements(MediaMuxer.class)
    public static class MuxerShadow {
        /**
         * These static fields describe the most recently constructed muxer. Each constructor
         * replaces them, so tests see only the latest one.
         */
        static volatile String lastPath;
        static volatile boolean running;
        static volatile List<MediaFormat> lastFormats = new ArrayList<>();
        private String path;
        private boolean started;
        private final List<RecordedTrack> tracks = new ArrayList<>();

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            this.path = path;
            lastPath = path;
            running = false;
            lastFormats = Collections.synchronizedList(new ArrayList<>());
            // Creates or truncates the output file at construction, so the path exists before any
            // stop.
            new FileOutputStream(path).close();
        }

        @Implementation
        protected synchronized int addTrack(MediaFormat format) {
            // Tracks may only be added before start. The returned index is the track's position in
            // the list, which writeSampleData uses to find it.
            if (started) throw new IllegalStateException("Muxer is not initialized.");
            tracks.add(new RecordedTrack(format));
            lastFormats.add(format);
            return tracks.size() - 1;
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
        }

        @Implementation
        protected synchronized void start() {
            started = true;
            running = true;
        }

        @Implementation
        protected synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
            if (!started) throw new IllegalStateException("Can't write, muxer is not started");
            ByteBuffer data = byteBuf.duplicate();
            data.position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
            tracks.get(trackIndex).add(data, bufferInfo.presentationTimeUs);
        }

        @Implementation
        protected synchronized void stop() throws IOException {
            // Stopping before start throws. Clearing started makes a second stop throw as well.
            if (!started) throw new IllegalStateException("Can't stop due to wrong state.");
            started = false;
            writeMp4(path, tracks);
        }

        @Implementation
        protected void release() {
        }
    }

    /** The microphone recorder: writes an AAC (MPEG-4) file holding one frame per 1024 samples of the time it ran. */
    @Implements(MediaRecorder.class)
    public static class MicShadow extends ShadowMediaRecorder {
        private long startedAt;
        private File file;

        @Implementation
        protected void setOutputFile(File file) {
            this.file = file;
        }

        @Override
        @Implementation
        protected void start() {
            super.start();
            // Under Robolectric this clock moves when the test idles the main looper, so the
            // recording's length follows the test's simulated time.
            startedAt = SystemClock.uptimeMillis();
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            // Prefers a File given through setOutputFile and otherwise uses the path
            // ShadowMediaRecorder kept from the String overload.
            String path = file != null ? file.getPath() : getOutputPath();
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
            RecordedTrack track = new RecordedTrack(format);
            // Counts whole 1024-sample frames at 44.1 kHz using integer division. Example: 10000
            // ms gives 441000000 / 1024 = 430664, then / 1000 = 430 frames, about 9.985 s once
            // durations are added.
            long frames = (SystemClock.uptimeMillis() - startedAt) * 44100 / 1024 / 1000;
            for (long i = 0; i < frames; i++) {
                // Every frame carries the same fixed 6-byte payload. Frame i is stamped at i *
                // 1024 * 1000000 / 44100 microseconds, computed in long, so frame 1 is at 23219.
                track.add(ByteBuffer.wrap(new byte[] {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c}), i * 1024 * 1000000L / 44100);
            }
            try {
                writeMp4(path, Collections.singletonList(track));
            } catch (IOException e) {
                // stop() cannot declare IOException, so a failed write is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Reads a named field, private ones included, through Robolectric's ReflectionHelpers.
     */
    static Object field(Object target, String name) {
        return ReflectionHelpers.getField(target, name);
    }
}
