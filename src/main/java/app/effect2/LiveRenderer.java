/*
 * Renders an audio-reactive particle effect with OpenGL ES 2.0. Each frame, createOrb turns
 * per-band sound levels into Particle orbs; the levels come from updateBands, or are random values
 * outside scaled mode. fadeoutOrb then drops expired orbs and applies a global fade, and
 * onDrawFrame draws each enabled orb as a quad under a shared camera and background transform.
 * Dock broadcasts and the gyroscope drive an active/inactive state and a rotation slope, which
 * feed orb motion and hold the background animation clock still while active. After drawing, the
 * bottom framebuffer row is read back, and its hue histogram over recent frames picks the palette
 * colour returned by getLiveColor.
 */
package app.effect2;

import app.device.AudioVisualizer;
import app.device.SpeakAudioVisualizer;
import app.util.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LiveRenderer implements GLSurfaceView.Renderer, SensorEventListener 
{

    private FrameTimer m_framerate = new FrameTimer(); // Framerate Timer
    /**
     * Length of the global fade set by startFadeout; fadeoutOrb divides elapsed time by it.
     */
    private float m_fade_duration = 500; // msec
    private float[] m_projection = new float[16]; // 4 x 4 projection Matrix
    private float[] m_view = new float[16]; // 4 x 4 view Matrix
    private final Context m_context;
    private int m_width; // window width
    private int m_program; // shader program
    /**
     * Live orbs: createOrb appends only while fewer than 500 exist, and fadeoutOrb removes those
     * whose updateTime returns false.
     */
    private ArrayList<Particle> m_orbs = new ArrayList<Particle>(); // orbs
    /**
     * Per-band level for the current frame: updateBands keeps the peak since the last frame, and
     * createOrb reads it and then zeroes it.
     */
    private float[] m_bandDb = new float[12];
    /**
     * Thirteen band edges bounding twelve bands; band i spans m_bandFreq[i] to m_bandFreq[i+1].
     */
    private float[] m_bandFreq = new float[13];

    private int m_parameterPercent = 0;

    /**
     * Guards both texture loading and binding; when false, orbs draw without touching texture
     * state.
     */
    private boolean m_textureLoaded = true; // tested texture
    private int[] m_textureUID; // texture uid
    private float m_x = 0.0f;
    private float m_y = 0.0f;
    /**
     * Global multiplier on orb alpha: it starts at 0.55, restartOrbs or resetFade set it to 1.0,
     * and a running fade lowers it toward 0.
     */
    private float m_fade_alpha = 0.55f; // 0.0 - 1.0
    /**
     * Zero means no fade is in progress.
     */
    private long m_fade_start = 0; // fadeout start (msec)
    private boolean m_create_new_orb = true;
    private int m_status = 0; // 0:inactive 1:active

    private final int SENSOR_LOG_MAX = 10; // 10 points
    private int m_sensor_offset = 0;
    /**
     * Ring of the last ten cumulative gyroscope readings: x holds the running sample count, y the
     * running sum, and m_sensor_offset the next slot to write.
     */
    private float[] m_sensor_y = new float[SENSOR_LOG_MAX];
    private int[] m_sensor_x = new int[SENSOR_LOG_MAX];

    /**
     * Least-squares slope of the sensor log, passed to each orb's updateVelocity.
     */
    private float m_sensor_grad = 0;
    /**
     * Total time spent active so far, subtracted from the clock that drives the background layer
     * animation.
     */
    private long m_status_active_time = 0;
    /**
     * Tick at which the current active period began; zero while inactive.
     */
    private long m_current_start_time = 0;
    private float[] m_quad; // Quad vertices buffer
    private ShortBuffer m_indices; // index buffer
    private FloatBuffer m_tex_vertices; // texture coordinates buffer
    private short[] m_index = { 0, 1, 2, 3 };
    private float[] m_tex_vertex = { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f };
    Preset m_param;

    /**
     * Per-band time of the last orb created; zero means none yet.
     */
    private long[] m_last_create_time = new long[12];

    private SensorManager m_sensor;
    private boolean m_sensor_intent = false;
    /**
     * Volatile so that a write from onPause on another thread is seen by the render loop.
     */
    private volatile boolean m_sensor_resume = false;

    private static int SAMPLE_COUNT = 5;

    private static final int BUCKET_COUNT = 12;
    private static final int[] PALETTE =
    {
     0xFFFF0000, // red
     0xFFFF8000, // orange
     0xFFFFFF00, // yellow
     0xFF80FF00, // spring green
     0xFF00FF00, // green
     0xFF00FF80, // turquoise
     0xFF00FFFF, // cyan
     0xFF0080FF, // ocean
     0xFF0000FF, // blue 
     0xFF8000FF, // violet
     0xFFFF00FF, // magenta
     0xFFFF0080  // raspberry
    };

    private int[] m_pixels = null;
    /**
     * Hue counters for the last SAMPLE_COUNT frames, BUCKET_COUNT per frame, reused as a ring;
     * m_sorted_index is the start of the current frame's window.
     */
    private int[] m_sorted = new int[BUCKET_COUNT * SAMPLE_COUNT]; // sample
	// counters
	// used to sample the histogram
    private int m_sorted_index = 0;
    private float[] m_hsv = new float[3];

    private int m_live_color = 0; // ARGB color

    /**
     * Registers for dock broadcasts only when the preset spins, so other presets never receive
     * them.
     */
    public LiveRenderer(Context context, Preset param, int type) 
    {
	m_type = type;
	m_context = context;
	m_param = param;
	DebugLog.debugLog("EmopaLiveRenderer", "effect param "+m_param.getName()+", "+type);
	if (m_param.isSpinning()) {
	    IntentFilter sFilter = new IntentFilter();
	    sFilter.addAction("jp.co.welrirel.android.shrobodockservice.DOCK_ATTACHMENT");
	    sFilter.addAction("jp.co.welrirel.android.shrobodockservice.DOCK_ROTATESTATUS");
	    context.registerReceiver(mDockReceiver, sFilter, 2);
	}
    }

    BroadcastReceiver mDockReceiver = new BroadcastReceiver() 
    {
        
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if(action.equals("jp.co.welrirel.android.shrobodockservice.DOCK_ATTACHMENT"))
            {
                // Any exception from the handler, such as one from an intent without extras, is
                // dropped, so a malformed broadcast is ignored.
                try 
                {
                    onDockAttachment(intent);
                }
                catch (Exception e) 
                {
                }
            }
            if(action.equals("jp.co.welrirel.android.shrobodockservice.DOCK_ROTATESTATUS"))
            {
                try 
                {
                    onDockRotate(intent);
                }
                catch (Exception e) 
                {
                }
            }
        }
        
    };
    private int m_type;

    /**
     * Runs once per frame. For each band, it spawns getRepeats() orbs when the band's interval has
     * passed since its last spawn and its level exceeds the threshold, then clears that level.
     */
    private void createOrb() 
    {
	if (!m_create_new_orb) {
	    // don't create new orb.
	    return;
	}
	if (!m_framerate.isRunning()) {
	    // create new orb only when frameRate is running.
	    return;
	}

	long now = m_framerate.getLastTick();

	float threshold = m_param.getThreshold(m_parameterPercent);
	long[] intervals = m_param.getIntervals();

	for (int i = 0; i < 12; i++) 
	{
	    if (!isScaledMode()) 
	    {
		// create random sample band only in UNSCALED mode.  In SCALE mode the bandDB is based on SpeakAudioVisualizer. 
		if(m_type == 3)
		{
		    // The level exceeds threshold only when random plus tolerance exceeds 1. For a
		    // positive threshold, tolerance 0.3 gives about a 30% chance per band per frame; type
		    // 3 adds 0.03 to that sum.
		    m_bandDb[i] = (float) (Math.random() + m_param.getTolerance() + 0.03f) * threshold;
		}
		else
		{
		    m_bandDb[i] = (float) (Math.random() + m_param.getTolerance()) * threshold;
		}
	    }
	    // If enough time has passed and sound strength is enough, then create orb
	    boolean noPrevious = m_last_create_time[i] == 0;
	    boolean timeElapsed = now - m_last_create_time[i] > intervals[i];
	    boolean already_timeout = noPrevious || timeElapsed;
	    boolean enough_db = m_bandDb[i] > threshold;

	    // The 500 limit is tested once per band, before the repeat loop.
	    if (already_timeout && enough_db && m_orbs.size() < 500) 
	    {
		for (int j = 0; j < m_param.getRepeats(); j++) 
		{
		    // Create multiple orbs
		    float alpha = 0.0f;

		    if (isScaledMode())
		    {	// only in Scale mode
			// Maps the level above threshold onto 0..1; e.g. threshold 20 and level 32.5772 give
			// 12.5772 / 25.1545 = 0.5.
			alpha = (m_bandDb[i] - threshold) / (45.1545f - threshold);
		    }
		    else
		    {
			alpha = (float) Math.random(); // create random alpha
		    }

		    this.log("add orb: Band=" + (i + 1) + " " + m_bandFreq[i] + ", db=" + m_bandDb[i] + " scale=" + alpha);

		    Particle p = new Particle(m_param, i, alpha, m_framerate.getLastTick());
		    if (hasTexture(i)) 
		    {
			// Textured orbs scale linearly from getAlphaMix at alpha 0 to getUpperAlpha at alpha
			// 1; e.g. 0.5 and 1.5 with alpha 0.5 give 1.0.
			p.setScale(m_param.getAlphaMix() + (m_param.getUpperAlpha() - m_param.getAlphaMix()) * alpha);
		    }
		    m_orbs.add(p);
		    // Stamped inside the repeat loop with the same now, so all repeats share one
		    // timestamp.
		    m_last_create_time[i] = now;
		}
	    }
	    m_bandDb[i] = 0.0f; // reset sound strength
	}
    }

    /**
     * Discards its message, so log calls in this class only build strings.
     */
    private void log(String str) 
    {
    }

    /**
     * Needs a current GL context, so it runs from onSurfaceCreated. It maps each of the twelve
     * bands to a texture unit, one unit per distinct label.
     */
    private void loadTextures() 
    {
	if (!m_textureLoaded) 
	{
	    return; // don't load texture if load texture sequence is not passed
	}

	m_textureUID = new int[12];
	ArrayList<String> loaded = new ArrayList<String>();
	int idx = 0;
	for (int i = 0; i < 12; i++) 
	{
	    // -1 marks a band with no texture; hasTexture and bindOrbTexture test for it.
	    m_textureUID[i] = -1;
	    String label = m_param.getLabel(i);
	    if (label == null || label.isEmpty()) 
	    {
		continue;
	    }

	    // Labels are appended in the same order units are assigned, so a label's list position
	    // equals its unit number; e.g. labels A, B, A give units 0, 1, 0.
	    int index = loaded.indexOf(label);
	    if (index != -1) 
	    {
		// texture was loaded
		m_textureUID[i] = index;
	    }
	    else
	    {
		int id = m_context.getResources().getIdentifier(label, "drawable", m_context.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(m_context.getResources(), id);
		if (bitmap == null) 
		{
		    DebugLog.logError("EmopaLiveRenderer", "Cannot load resource : " + label);
		    continue;
		}
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		// Each new texture gets its own unit and stays bound there, so drawing selects a texture
		// by unit number through the sampler uniform instead of rebinding.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + idx);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// The pixels are in GL after texImage2D, so the bitmap can be released.
		bitmap.recycle();

		m_textureUID[i] = idx;
		loaded.add(label);

		DebugLog.debugLog("EmopaLiveRenderer", "load resource name=" + label + " unitID=" + idx + " objID=" + texture[0]);
		idx++;
	    }

	    // Applies to the texture currently bound on the active unit, which after a reused label is
	    // the last one loaded.
	    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
	}
    }

    /**
     * Valid only after loadTextures has filled m_textureUID.
     */
    private boolean hasTexture(int index) 
    {
	return (m_textureUID[index] >= 0);
    }

    private boolean isScaledMode() 
    {
	// Type 2 is scaled mode, where levels come from updateBands instead of random values.
	return (m_type == 2);
    }

    /**
     * Per frame, it advances the clock, re-registers the gyroscope if a pause requested it, spawns
     * and expires orbs, clears the screen and draws each enabled orb. It then samples the hue and
     * sleeps to hold the frame rate.
     */
    @Override
    public void onDrawFrame(GL10 gl) 
    {
	long now = m_framerate.tick();
	log("onDrawFrame() " + now);
	if (m_sensor_resume) 
	{
	    m_sensor_resume = false;
	    registerSensor();
	}

	createOrb(); // create orb depends of sound's strength
	if (m_orbs.size() > 0) 
	{
	    fadeoutOrb(); // fadeout process
	}
	// Clear screen
	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

	if (m_orbs.size() > 0) 
	{
	    // Background layer
	    float layerA, layerB, layerC;
	    float[] plane_model = new float[16]; // world coordinate
	    float[] plane_inverse = new float[16];
	    Transform matrix;

	    // While inactive, the layer animation runs on the clock minus all active time. While
	    // active, it stays at the value reached when activity began, so the background holds
	    // still.
	    if (m_status == 0) 
	    {
		layerA = m_param.getAnimatedA(now - m_status_active_time);
		layerB = m_param.getAnimatedB(now - m_status_active_time);
		matrix = new Transform(layerA, layerB, 0);
		layerC = m_param.getAnimatedC(now - m_status_active_time);
	    } 
	    else 
	    {
		layerA = m_param.getAnimatedA(m_current_start_time - m_status_active_time);
		layerB = m_param.getAnimatedB(m_current_start_time - m_status_active_time);
		matrix = new Transform(layerA, layerB, 0);
		layerC = m_param.getAnimatedC(m_current_start_time - m_status_active_time);
	    }

	    float[] plane_world = matrix.getMatrix();

	    float[] view_world = m_view.clone();
	    float[] view_inverse = new float[16];
	    // Shifts the camera by the stored position and by layer C, in the same 50-units-per-unit
	    // scale used for orbs.
	    Matrix.translateM(view_world, 0, m_x * 50.0f, m_y * 50.0f, (layerC * 0.1f) * 50.0f);
	    Matrix.multiplyMM(plane_model, 0, view_world, 0, plane_world, 0);
	    MatrixMath.invert(view_world, view_inverse, 4, 4);
	    Matrix.multiplyMM(plane_inverse, 0, view_inverse, 0, plane_world, 0);

	    float[] a_projection_model = new float[16];
	    // a_projection_model is the inverse of inverse(view)·plane, applied to every orb after its
	    // own translation.
	    MatrixMath.invert(plane_inverse, a_projection_model, 4, 4);

	    float[] proj = new float[16]; // proj = projection * model
	    Matrix.multiplyMM(proj, 0, m_projection, 0, plane_model, 0);

	    int size = m_orbs.size();
	    for (int i = 0; i < size; i++) 
	    {
		Particle orb = m_orbs.get(i);
		// Disabled orbs are skipped and not drawn.
		float scale = orb.getCurrentScale() * 50.0f;
		if (!orb.isEnabled()) 
		{
		    this.log("### orb.isValidate");
		    continue;
		}

		float[] q = m_quad;
		// Writes x and y of the four strip vertices, leaving z at zero: (-h,h), (-h,-h), (h,h),
		// (h,-h), with h = 1.5·scale. E.g. current scale 0.2 gives scale 10 and a 30-unit square.
		q[9] = q[7] = q[6] = q[1] = scale * 3 / 2;
		q[10] = q[4] = q[3] = q[0] = -scale * 3 / 2;
		FloatBuffer quad_vertices = GlBuffers.toFloatBuffer(q);

		OrbShaders.setOrbSize(m_program, scale);
		float[] orb_world = new float[16];
		Matrix.setIdentityM(orb_world, 0);

		// Orbs move only while the frame timer runs; their motion reads the layer values, the
		// state and the gyroscope slope.
		if (m_framerate.isRunning()) 
		{
		    orb.updateVelocity(layerA, layerB, m_status, m_sensor_grad);
		}

		Matrix.translateM(orb_world, 0, orb.getX() * 50.0f, orb.getY() * 50.0f, orb.getZ() * 50.0f);

		float[] world_model = new float[16]; // w*m = world * model
		Matrix.multiplyMM(world_model, 0, orb_world, 0, a_projection_model, 0);

		float[] mat_proj = new float[16]; // mvp = projection * world * model
		Matrix.multiplyMM(mat_proj, 0, proj, 0, world_model, 0);

		int attribute = GLES20.glGetUniformLocation(m_program, "projectionMatrix");
		GLES20.glUniformMatrix4fv(attribute, 1, false, mat_proj, 0);

		// Final alpha is the orb's alpha times the global fade times 0.55; e.g. 0.8 with fade 0.5
		// gives 0.22.
		OrbShaders.setColorAndAlpha(m_program, orb.getColor(), orb.getAlpha() * m_fade_alpha * 0.55f);
		bindOrbTexture(orb);

		attribute = GLES20.glGetAttribLocation(m_program, "pv");
		GLES20.glEnableVertexAttribArray(attribute);
		GLES20.glVertexAttribPointer(attribute, 3, GLES20.GL_FLOAT, false, 0, quad_vertices);
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, m_indices.capacity(), GLES20.GL_UNSIGNED_SHORT, m_indices);
		GLES20.glDisableVertexAttribArray(attribute);
	    }
	}
	// Runs after drawing, so it reads this frame's pixels, even when no orbs were drawn.
	sampleDominantHue();
	m_framerate.sleepToFrameRate();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
	log("onSurfaceChanged(" + width + ", " + height + ")");
	m_width = width;
	GLES20.glViewport(0, 0, width, height);
	float horizontal = (float) width / height;
	// 30° vertical field of view, near plane 0.1 and far plane 1500; the aspect ratio is width
	// over height.
	Matrix.perspectiveM(m_projection, 0, 30.0f, horizontal, 0.1f, 1500.0f);
	// Drops the readback buffer so sampleDominantHue allocates one sized to the new width.
	m_pixels = null;
    }

    private void initializeOrb() 
    {
	GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.002f);
	GLES20.glEnable(GLES20.GL_BLEND);
	// Additive blending: overlapping orbs add their colour weighted by alpha, so overlaps
	// brighten.
	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

	int vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
	GLES20.glShaderSource(vs, OrbShaders.getVertexShader());
	GLES20.glCompileShader(vs);

	int fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
	GLES20.glShaderSource(fs, OrbShaders.getFragmentShader());
	GLES20.glCompileShader(fs);

	m_program = GLES20.glCreateProgram(); // create empty OpenGL Program
	GLES20.glAttachShader(m_program, vs); // add the vertex shader to program
	GLES20.glAttachShader(m_program, fs);
	GLES20.glLinkProgram(m_program); // creates OpenGL ES program executables
	GLES20.glUseProgram(m_program); // use the program

	OrbShaders.setOrbUniforms(m_context, m_program);

	// Twelve floats hold four vertices of x, y, z, filled per orb in onDrawFrame.
	m_quad = new float[12]; // Vertexデータ

	// create index buffer
	m_indices = GlBuffers.toShortBuffer(m_index);

	m_tex_vertices = GlBuffers.toFloatBuffer(m_tex_vertex);

	float[] offset = m_param.getSizes(); // set offset of camera
	float param_x = offset[0];
	float param_y = offset[1];
	float param_z = offset[2];
	// Position the eye in front of the origin.
	float eyeX = -param_x * 50.0f;
	float eyeY = -param_y * 50.0f;
	// Eye z exceeds look z by exactly 50, so the camera always looks down -z from 50 units in
	// front; sizes (0,0,0) give eye (0,0,50) aimed at the origin.
	float eyeZ = (-param_z * 0.1f + 1) * 50.0f;
	// We are looking toward the distance
	float lookX = -param_x * 50.0f;
	float lookY = -param_y * 50.0f;
	float lookZ = -param_z * 0.1f * 50.0f;
	// Set our up vector. This is where our head would be pointing were we holding the camera.
	float upX = 0.0f;
	float upY = 1.0f;
	float upZ = 0.0f;

	Matrix.setLookAtM(m_view, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
    }

    /**
     * Resets the clock and the orb list and recomputes band edges; each surface creation runs it,
     * after initializeOrb.
     */
    private void initializeParticle() 
    {
	loadTextures();
	m_framerate = new FrameTimer();
	m_orbs = new ArrayList<Particle>();

	// Edge i is layerCount·(frameLimit/layerCount)^(i/12), so edge 0 is getLayerCount() and edge
	// 12 is getFrameLimit(); e.g. 20 and 20000 give edge 4 = 20·1000^(1/3) = 200.
	for (int i = 0; i <= 12; i++) 
	{
	    // logarithmically spaced band edges
	    m_bandFreq[i] = (float) Math.pow(10,
		    Math.log10(m_param.getFrameLimit() / m_param.getLayerCount()) * i / 12.0 + Math.log10(m_param.getLayerCount()));

	    this.log("band" + i + ", " + m_bandFreq[i]);
	}
	m_pixels = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
	// Both run on every surface creation, rebuilding GL objects and discarding existing orbs.
	initializeOrb();
	initializeParticle();
    }

    public void setParameterPage(int index)
    {
	// Selects the threshold that createOrb gets through getThreshold.
	m_parameterPercent = index;
	DebugLog.debugLog("EmopaLiveRenderer", "setEmoPercent:"+index);
    }

    /**
     * Peak-holds each band's level from the capture until createOrb consumes and zeroes it. It
     * reads m_bandFreq[i+1], so band edges must be computed first. Outside scaled mode, createOrb
     * overwrites these values.
     */
    public void updateBands(AudioVisualizer.CaptureData captureData) 
    {
	for (int i = 0; i < BUCKET_COUNT; i++) 
	{
	    float[] expected = new float[1]; // Dummy
	    float db = SpeakAudioVisualizer.calculateDecibels(captureData, m_bandFreq[i], m_bandFreq[i + 1], expected);
	    if (m_bandDb[i] < db) {
		m_bandDb[i] = db;
	    }
	}
    }

    /**
     * Swaps preset and type without reloading textures or band edges; those refresh on the next
     * surface creation.
     */
    public void setSettings(Preset param, int type)
    {
	m_param = param;
	m_type = type;
    }

    public void setPosition(float x, float y)
    {
	// Position changes apply only while the preset reports paused.
	if (m_param.isPaused())
	{
	    DebugLog.debugLog("EmopaLiveRenderer", "setPosition(" + x + ", " + y + ")");
	    m_x = x;
	    m_y = y;
	}
    }

    /**
     * Starts a linear fade from the last tick; e.g. with 500 ms, the fade alpha is 0.5 after 250
     * ms and stays at 0 from 500 ms on.
     */
    public void startFadeout(int duration)
    {
	m_fade_duration = duration;
	m_fade_start = m_framerate.getLastTick();
    }

    public void restartOrbs() 
    {
	DebugLog.debugLog("EmopaLiveRenderer", "restartCreateNewOrb()");
	m_create_new_orb = true;
	m_fade_start = 0;
	m_fade_alpha = 1.0f;
    }

    public void stopCreatingOrbs() 
    {
	DebugLog.debugLog("EmopaLiveRenderer", "stopCreateNewOrb()");
	m_create_new_orb = false;
    }

    public void resetFade()
    {
	m_fade_start = 0;
	m_fade_alpha = 1.0f;
    }

    /**
     * Uses the iterator's remove so orbs can be dropped during the scan.
     */
    private void fadeoutOrb() 
    {
	// Dispose orb
	Iterator<Particle> it = m_orbs.iterator();
	while (it.hasNext()) 
	{
	    Particle p = it.next();
	    if (!p.updateTime(m_framerate.getLastTick())) 
	    {
		it.remove();
	    }
	}
	if (m_fade_start != 0) 
	{
	    m_fade_alpha = 1.0f - (float) (m_framerate.getLastTick() - m_fade_start) / m_fade_duration;
	    if (m_fade_alpha < 0) 
	    {
		// clamp
		m_fade_alpha = 0;
	    }
	    this.log("fade alpha=" + m_fade_alpha);
	}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event) 
    {
	// Only the gyroscope's second axis is logged.
	if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) 
	{
	    addSensorSample(event.values[1]);
	}
    }

    /**
     * Order matters: unregisterSensor clears m_sensor_resume, so the saved registration state is
     * written back afterwards, letting the next frame re-register.
     */
    public void onPause() 
    {
	boolean resume = m_sensor_intent;
	unregisterSensor();
	m_sensor_resume = resume;
    }

    private void unregisterSensor() 
    {
	m_sensor_resume = false;
	if (m_sensor_intent) 
	{
	    if (m_sensor != null) 
	    {
		m_sensor.unregisterListener(this);
	    }
	    m_sensor_intent = false;
	}
    }

    /**
     * m_sensor_intent is set even when no gyroscope exists, so repeated calls do nothing until
     * unregisterSensor clears it.
     */
    private void registerSensor() 
    {
	if (!m_sensor_intent) 
	{
	    m_sensor = (SensorManager) m_context.getSystemService(Context.SENSOR_SERVICE);
	    // Register sensor
	    if (m_sensor != null) 
	    {
		List<Sensor> list = m_sensor.getSensorList(Sensor.TYPE_GYROSCOPE);

		if (list.size() > 0) 
		{
		    Sensor s = list.get(0);
		    m_sensor.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
		}
	    }
	    m_sensor_intent = true;
	}
    }

    /**
     * Appends running totals to the ring; slot 0 continues from slot 9, so x keeps counting and y
     * keeps summing across wraps. The slope of sum against count is the recent average rate; e.g.
     * a constant rate 2 over a full log gives slope 2.
     */
    public void addSensorSample(float rate) 
    {
	// add rate to accumulative sum.
	if (m_sensor_offset == 0) 
	{
	    m_sensor_y[m_sensor_offset] = rate + m_sensor_y[SENSOR_LOG_MAX - 1];
	    m_sensor_x[m_sensor_offset] = 1 + m_sensor_x[SENSOR_LOG_MAX - 1];
	} 
	else {
	    m_sensor_y[m_sensor_offset] = rate + m_sensor_y[m_sensor_offset - 1];
	    m_sensor_x[m_sensor_offset] = 1 + m_sensor_x[m_sensor_offset - 1];
	}

	// calculate slope.
	m_sensor_grad = linearFit(m_sensor_x, m_sensor_y);

	// increment log offset
	m_sensor_offset++;
	if (m_sensor_offset >= SENSOR_LOG_MAX) 
	{
	    m_sensor_offset = 0;
	}
    }

    /**
     * Only changes between zero and non-zero are recorded; a switch between two non-zero states is
     * ignored. Entering the active state clears the sensor log; leaving it adds the active span to
     * m_status_active_time.
     */
    public void setState(int state) 
    {
	if (m_status == 0 && state != 0) 
	{
	    this.m_current_start_time = m_framerate.getLastTick();
	    this.m_status = state;

	    // initialize sensor log.
	    for (int i = 0; i < SENSOR_LOG_MAX; i++) 
	    {
		m_sensor_y[i] = 0;
		m_sensor_x[i] = 0;
	    }
	} 
	else if (m_status != 0 && state == 0) 
	{
	    m_status_active_time += (m_framerate.getLastTick()) - m_current_start_time;
	    m_current_start_time = 0;
	    this.m_status = state;
	}
    }

    /**
     * Least-squares slope k = (nΣxy − ΣxΣy) / (nΣx² − (Σx)²) over all ten slots, including slots
     * still at zero.
     */
    private float linearFit(int[] x, float[] y) 
    {
	// Direct calculate
	float xy = 0;
	float x_sum = 0;
	float x_squ = 0;
	float y_sum = 0;
	float n = SENSOR_LOG_MAX;

	for (int i = 0; i < n; i++) 
	{
	    xy += x[i] * y[i];
	    x_sum += x[i];
	    x_squ += Math.pow(x[i], 2);
	    y_sum += y[i];
	}
	float k = (float) ((n * xy - x_sum * y_sum) / (n * x_squ - Math.pow(x_sum, 2)));

	return k;
    }

    private void onDockAttachment(Intent intent) 
    {
	int extra = intent.getExtras().getInt("ATTACHMENT");
	// Attachment values 0 and -1 stop the gyroscope and return to inactive.
	if (extra == 0 || extra == -1) 
	{
	    unregisterSensor();
	    setState(0);
	}
    }

    private void onDockRotate(Intent intent) 
    {
	int rotateStatus = intent.getExtras().getInt("ROTATESTATUS");
	// Rotate statuses 1 and 2 start the gyroscope and set the active state.
	if (rotateStatus == 1 || rotateStatus == 2) 
	{
	    registerSensor();
	    setState(1);
	} 
	else 
	{
	    // Spinning presets stay active for other rotate statuses.
	    if (!m_param.isSpinning())
	    {
		unregisterSensor();
		setState(0);
	    }
	}
    }

    /**
     * Textured orbs get their unit's sampler, UVs and enableTex = 1; untextured ones only get
     * enableTex = 0.
     */
    private void bindOrbTexture(Particle orb) 
    {
	if (!m_textureLoaded) 
	{
	    return;
	}

	int index = m_textureUID[orb.getIndex()];

	if (index < 0) 
	{
	    GLES20.glUniform1i(GLES20.glGetUniformLocation(m_program, "enableTex"), 0);
	    return;
	}
	// Enable texture mapping
	int aUv = GLES20.glGetAttribLocation(m_program, "aUv");

	// Specify the texture to map onto the faces.
	int handle = GLES20.glGetUniformLocation(m_program, "texture");
	GLES20.glUniform1i(handle, index);

	// Load the texture coordinates
	GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 8, m_tex_vertices);

	// Enable generic vertex attribute array
	GLES20.glEnableVertexAttribArray(aUv);

	// use texture
	GLES20.glUniform1i(GLES20.glGetUniformLocation(m_program, "enableTex"), 1);
    }
    
    private void sampleDominantHue()
    {
	try 
	{
	    if(m_pixels == null)
	    {
		m_pixels = new int[m_width];
	    }
	    // capture dominant color
	    IntBuffer buffer = IntBuffer.wrap(m_pixels);
	    buffer.position(0);
	    // Reads a single row at y = 0, the bottom of the framebuffer.
	    GLES20.glReadPixels(0, 0, m_width, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
	} 
	catch (GLException ex) 
	{
	    DebugLog.debugLog("EmopaLiveRenderer", "glReadPixels fail:" + ex.toString());
	    return;
	}
	// initialize sample counter
	for (int i = m_sorted_index; i < m_sorted_index + BUCKET_COUNT; i++) 
	{
	    m_sorted[i] = 0;
	}

	// sample pixel
	for (int x = 0; x < m_width; x += 4) 
	{
	    int c = m_pixels[x];
	    // Red comes from the low byte and blue from bits 16–23, matching the RGBA bytes as they
	    // lie in the int.
	    int alpha = c >> 24 & 0xFF;
	    int red = c & 0xFF;
	    int green = (c >> 8) & 0xFF;
	    int blue = (c >> 16) & 0xFF;
	    Color.colorToHSV(Color.argb(alpha, red, green, blue), m_hsv);
	    // Only pixels with brightness above 0.05 are counted. Hue is bucketed into twelve 30°
	    // slices; e.g. hue 200° gives 200 / 360 · 12 = 6.67, bucket 6, cyan.
	    if (m_hsv[2] > 0.05f) 
	    {
		// skip near-black pixels and bucket the rest by hue
		int sortedIndex = (int) (m_hsv[0] / 360 * BUCKET_COUNT);
		if (sortedIndex < 0)
		{
		    sortedIndex = 0;
		}
		if (sortedIndex > BUCKET_COUNT) 
		{
		    sortedIndex = BUCKET_COUNT;
		}
		m_sorted[m_sorted_index + sortedIndex]++;
	    }
	}

	// find the max
	int maxIndex = -1, max = 0;
	// Searches all windows, so the winner reflects the last five frames; ties go to the lowest
	// index.
	for (int i = 0; i < m_sorted.length; i++) 
	{
	    if (max < m_sorted[i]) 
	    {
		max = m_sorted[i];
		maxIndex = i;
	    }
	}

	log("max count index=" + maxIndex + " max=" + max);

	// maxIndex % 12 maps a counter in any window back to its hue bucket; no counted pixels yields
	// 0.
	m_live_color = (max != 0) ? PALETTE[maxIndex % 12] : 0;

	m_sorted_index += BUCKET_COUNT;
	if (m_sorted_index >= m_sorted.length) 
	{
	    m_sorted_index = 0;
	}
	log("live color=" + String.format("%08X", m_live_color));
    }
    
    public int getLiveColor()
    {
	return m_live_color;
    }
}
