/*
 * Lazily created singleton that compiles and caches the GLES 2.0 shader programs used for drawing,
 * records whether vertex buffer objects can be used, and detects which compressed texture format
 * the GPU exposes. The constructor, initPrograms and the texture loaders all call GLES20, so they
 * must run on a thread with a current GL context. initPrograms fills the program map under integer
 * keys, and getProgram reads from that map, returning null until initPrograms has run. The static
 * loaders upload a bitmap resource as a 2D texture, and the path-based loaders pass a file either
 * to native code or to the bitmap decoder and uploader.
 */
package com.baidu.panocam.app.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;

import com.baidu.util.Logger;
import com.baidu.common.util.ParamSigner;
import com.baidu.panocam.app.gl.util.BitmapDecoder;
import com.baidu.panocam.app.gl.util.TextureUploader;
import com.baidu.panocam.middleframe.gles.ShaderCompiler;

import java.util.HashMap;

public class ShaderManager {
	private static ShaderManager instance;

	/**
	 * Keyed by small integers chosen in initPrograms: 1 plain 2D texture, 2 external camera
	 * texture, 3 solid color, 4 dashed line, 5 color-modulated texture, 6 height-faded sky.
	 */
	private HashMap<Integer, ShaderProgram> programs;
	private boolean vboSupported;
	/**
	 * Set in the constructor to densityDpi / 160; for example, 480 dpi gives 3.0.
	 */
	private float density;
	private int compressionFormat;

	private ShaderManager() {
		this.programs = new HashMap<Integer, ShaderManager.ShaderProgram>();

		// The renderer name is compared as an exact string, so only the listed names turn VBOs
		// off.
		String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
		String renderer = GLES20.glGetString(GLES20.GL_RENDERER);

		// Check if VBOs are supported
		if (TextUtils.equals(glVersion, "1.0")
				|| TextUtils.equals(renderer, "Mali-400")
				|| TextUtils.equals(renderer, "FIMG-3DSE")) {
			vboSupported = false;
			Logger.info("GLES NOT SUPPORT VBOs");
		} else {
			vboSupported = true;
		}

		// NOTE:Density(dpi) always equals 160 * Scale
		this.density = ParamSigner.getDensityDpi() / (160.0f);

		// Runs once here; the result is kept in compressionFormat and is refreshed by any later
		// call to detectCompressionFormat.
		detectCompressionFormat();
	}

	public static ShaderManager getInstance() {
		// The first call constructs the instance and runs its GL queries, so it must come from the
		// GL thread; later calls return the same object.
		if (instance == null) {
			instance = new ShaderManager();
		}
		return instance;
	}

	/**
	 * Each block compiles one vertex/fragment pair and throws a RuntimeException if createProgram
	 * returns -1. It then looks up the attribute and uniform locations the shaders declare and
	 * stores the program under its key. A failure stops the method, leaving earlier programs in
	 * the map and later ones missing. Calling it again replaces each entry with a newly compiled
	 * program.
	 */
	public void initPrograms() {
		String vertexShaderSource;
		String fragmentShaderSource;
		ShaderProgram spt;

		// Camera preview (external OES texture)
		vertexShaderSource = "attribute vec4 a_position;                         \nattribute vec2 a_texCoord;                 \nuniform mat4 m_view;\t\t\t\t\t\t\nuniform mat4 m_model;\t\t\t\t\t\t\nuniform mat4 m_proj;\t                    \nvarying vec2 v_texCoord;                   \nvoid main()                                \n{                                          \n   mat4 mvp = m_proj * m_view * m_model;   \n   gl_Position = mvp * a_position;         \n   v_texCoord = a_texCoord;                \n}                                          \n";
		// The external sampler type requires the extension directive on the first line, so camera
		// frames bound as external OES textures cannot use the plain 2D program.
		fragmentShaderSource = "#extension GL_OES_EGL_image_external : require              \nprecision mediump float;                            \nvarying vec2 v_texCoord;                            \nuniform samplerExternalOES s_texture;               \nuniform vec4 v_color;                               \nvoid main()                                         \n{                                                   \n  gl_FragColor = texture2D( s_texture, v_texCoord );\n}                                                   \n";
		spt = new ShaderProgram();
		spt.program = ShaderCompiler.createProgram(vertexShaderSource,
				fragmentShaderSource);
		if (spt.program == -1) {
			throw new RuntimeException(this.getClass().getName()
					+ ": load GLES program error");
		}
		spt.positionLocation = GLES20.glGetAttribLocation(spt.program,
				"a_position");
		spt.texCoordLocation = GLES20.glGetAttribLocation(spt.program,
				"a_texCoord");
		spt.projLocation = GLES20.glGetUniformLocation(spt.program, "m_proj");
		spt.modelLocation = GLES20.glGetUniformLocation(spt.program, "m_model");
		spt.viewLocation = GLES20.glGetUniformLocation(spt.program, "m_view");
		spt.textureLocation = GLES20.glGetUniformLocation(spt.program,
				"s_texture");

		programs.put(2, spt);
		
		// Solid color
		vertexShaderSource = "attribute vec4 a_position;                         \nuniform mat4 m_view;\t\t\t\t\t\t\nuniform mat4 m_model;\t\t\t\t\t\t\nuniform mat4 m_proj;\t                    \nvoid main()                                \n{                                          \n   mat4 mvp = m_proj * m_view * m_model;   \n   gl_Position = mvp * a_position;         \n}                                          \n";
		fragmentShaderSource = "precision mediump float;                                    \nuniform vec4 v_color;                               \nvoid main()                                         \n{                                                   \n  gl_FragColor = v_color;                           \n}                                                   \n";
		spt = new ShaderProgram();
		spt.program = ShaderCompiler.createProgram(vertexShaderSource,
				fragmentShaderSource);
		if (spt.program == -1) {
			throw new RuntimeException(this.getClass().getName()
					+ ": load GLES program error");
		}
		spt.positionLocation = GLES20.glGetAttribLocation(spt.program,
				"a_position");
		// Color comes from one uniform, so the whole draw call gets a single color, and no texture
		// coordinates are read.
		spt.colorLocation = GLES20.glGetUniformLocation(spt.program, "v_color");
		spt.projLocation = GLES20.glGetUniformLocation(spt.program, "m_proj");
		spt.modelLocation = GLES20.glGetUniformLocation(spt.program, "m_model");
		spt.viewLocation = GLES20.glGetUniformLocation(spt.program, "m_view");

		programs.put(3, spt);
		
		// 2D texture
		vertexShaderSource = "attribute vec4 a_position;                         \nattribute vec2 a_texCoord;                 \nuniform mat4 m_view;\t\t\t\t\t\t\nuniform mat4 m_model;\t\t\t\t\t\t\nuniform mat4 m_proj;\t                    \nvarying vec2 v_texCoord;                   \nvoid main()                                \n{                                          \n   mat4 mvp = m_proj * m_view * m_model;   \n   gl_Position = mvp * a_position;         \n   v_texCoord = a_texCoord;                \n}                                          \n";
		fragmentShaderSource = "precision mediump float;                            \nvarying vec2 v_texCoord;                            \nuniform sampler2D s_texture;                        \nvoid main()                                         \n{                                                   \n  gl_FragColor = texture2D( s_texture, v_texCoord );\n}                                                   \n";
		spt = new ShaderProgram();
		spt.program = ShaderCompiler.createProgram(vertexShaderSource,
				fragmentShaderSource);
		if (spt.program == -1) {
			throw new RuntimeException(this.getClass().getName()
					+ ": load GLES program error");
		}
		spt.positionLocation = GLES20.glGetAttribLocation(spt.program,
				"a_position");
		spt.texCoordLocation = GLES20.glGetAttribLocation(spt.program,
				"a_texCoord");
		spt.projLocation = GLES20.glGetUniformLocation(spt.program, "m_proj");
		spt.modelLocation = GLES20.glGetUniformLocation(spt.program, "m_model");
		spt.viewLocation = GLES20.glGetUniformLocation(spt.program, "m_view");
		spt.textureLocation = GLES20.glGetUniformLocation(spt.program,
				"s_texture");

		programs.put(1, spt);

		// 2D texture modulated by a per-vertex color
		vertexShaderSource = "attribute vec4 a_position;                         \nattribute vec2 a_texCoord;                 \nuniform mat4 m_view;\t\t\t\t\t\t\nuniform mat4 m_model;\t\t\t\t\t\t\nuniform mat4 m_proj;\t                    \nvarying vec2 v_texCoord;                   \nattribute vec4 aColor;\nvarying vec4 vColor;\nvoid main()                                \n{                                          \n   mat4 mvp = m_proj * m_view * m_model;   \n   gl_Position = mvp * a_position;         \n   v_texCoord = a_texCoord;                \n   vColor = aColor;\n}                                          \n";
		// The sampled texel is multiplied component-wise by the interpolated vertex color; for
		// example, texel (1, 1, 1, 1) times color (1, 0, 0, 0.5) gives (1, 0, 0, 0.5).
		fragmentShaderSource = "precision mediump float;                            \nvarying vec2 v_texCoord;                            \nuniform sampler2D s_texture;                        \nvarying vec4 vColor;\nvoid main()                                         \n{                                                   \n  gl_FragColor = texture2D( s_texture, v_texCoord ) * vColor;\n}                                                   \n";
		spt = new ShaderProgram();
		spt.program = ShaderCompiler.createProgram(vertexShaderSource,
				fragmentShaderSource);
		if (spt.program == -1) {
			throw new RuntimeException(this.getClass().getName()
					+ ": load GLES program error");
		}
		spt.positionLocation = GLES20.glGetAttribLocation(spt.program,
				"a_position");
		spt.texCoordLocation = GLES20.glGetAttribLocation(spt.program,
				"a_texCoord");
		spt.projLocation = GLES20.glGetUniformLocation(spt.program, "m_proj");
		spt.modelLocation = GLES20.glGetUniformLocation(spt.program, "m_model");
		spt.viewLocation = GLES20.glGetUniformLocation(spt.program, "m_view");
		spt.textureLocation = GLES20.glGetUniformLocation(spt.program,
				"s_texture");
		spt.colorAttribLocation = GLES20.glGetAttribLocation(spt.program,
				"aColor");

		// A missing aColor is only logged; the entry is still stored with colorAttribLocation -1,
		// so callers should check it before enabling that attribute.
		if (spt.colorAttribLocation == -1) {
			Logger.error("Cant get aColor in texture.program.");
		}

		programs.put(5, spt);

		// Dashed line
		vertexShaderSource = "attribute vec4 a_position;                         \nuniform mat4 m_view;\t\t\t\t\t\t\nuniform mat4 m_model;\t\t\t\t\t\t\nuniform mat4 m_proj;\t                    \nuniform vec4 a_start;\t                    \nvarying vec4 v_position;                   \nvarying vec4 v_start;                      \nvarying float dist;                      \nvoid main()                                \n{                                          \n   mat4 mvp = m_proj * m_view * m_model;   \n   v_position = m_model * a_position;      \n   v_start    = m_model * a_start;      \n   gl_Position = mvp * a_position;         \n}                                          \n";
		// Fragments are kept or dropped by their model-space distance from a_start. With a_step 2,
		// a distance of 0.5 gives mod 0.5, which is at most 1 and is drawn, while 1.5 gives 1.5
		// and is discarded, so each step is half dash and half gap.
		fragmentShaderSource = "precision highp float;                                    \nuniform vec4 v_color;                               \nvarying vec4 v_position;                            \nvarying vec4 v_start;                            \nuniform float a_step;\t                    \nvarying float dist;                      \nvoid main()                                         \n{                                                   \n      float dis = distance(v_position.xyz,v_start.xyz);\n      float mod = mod(dis, a_step);\n      if(mod>a_step/2.0){\n          discard;      }\n      gl_FragColor = v_color;\n}                                                   \n";
		spt = new ShaderProgram();
		spt.program = ShaderCompiler.createProgram(vertexShaderSource,
				fragmentShaderSource);
		if (spt.program == -1) {
			throw new RuntimeException(this.getClass().getName()
					+ ": load GLES program error");
		}
		spt.positionLocation = GLES20.glGetAttribLocation(spt.program,
				"a_position");
		spt.projLocation = GLES20.glGetUniformLocation(spt.program, "m_proj");
		spt.modelLocation = GLES20.glGetUniformLocation(spt.program, "m_model");
		spt.viewLocation = GLES20.glGetUniformLocation(spt.program, "m_view");
		spt.startLocation = GLES20.glGetUniformLocation(spt.program, "a_start");
		spt.stepLocation = GLES20.glGetUniformLocation(spt.program, "a_step");
		spt.colorLocation = GLES20.glGetUniformLocation(spt.program, "v_color");
		

		programs.put(4, spt);
		
		// Skybox with height-based alpha fade
		vertexShaderSource = "attribute vec4 a_position;                         \nuniform mat4 m_view;\t\t\t\t\t\t\nuniform mat4 m_model;\t\t\t\t\t\t\nuniform mat4 m_proj;\t                    \nvarying vec4 v_position;                   \nvoid main()                                \n{                                          \n   mat4 mvp = m_proj * m_view * m_model;   \n   v_position = m_model * a_position;          \n   gl_Position = mvp * a_position;               \n}                                          \n";
		// Alpha is (1 - y / 10000) / 1.2, clamped to [0, 1] and then squared. For example, y = 0
		// gives 0.833 and a final alpha of about 0.69, y = 10000 gives 0 (transparent), and y =
		// -2000 gives exactly 1.
		fragmentShaderSource = "precision highp float;                                    \nuniform vec4 v_color;                                \nvarying vec4 v_position;                   \nvoid main()                                         \n{                                                   \n\t\tvec4 color = vec4(v_color);\n     float alpha = (1.0 - v_position.y/10000.0)/1.2;\n\t\tif(alpha>1.0){\n\t\t\talpha = 1.0;\n\t\t}else if(alpha<0.0){\n\t\t\talpha=0.0;\n\t\t}\n\t\tcolor.a = alpha*alpha;\n     gl_FragColor = color;\n}                                                   \n";
		spt = new ShaderProgram();
		spt.program = ShaderCompiler.createProgram(vertexShaderSource,
				fragmentShaderSource);
		ShaderCompiler.releaseCompiler();
		if (spt.program == -1) {
			throw new RuntimeException(this.getClass().getName()
					+ ": load GLES program error");
		}
		spt.positionLocation = GLES20.glGetAttribLocation(spt.program,
				"a_position");
		spt.projLocation = GLES20.glGetUniformLocation(spt.program, "m_proj");
		spt.modelLocation = GLES20.glGetUniformLocation(spt.program, "m_model");
		spt.viewLocation = GLES20.glGetUniformLocation(spt.program, "m_view");
		spt.startLocation = GLES20.glGetUniformLocation(spt.program, "a_start");
		spt.stepLocation = GLES20.glGetUniformLocation(spt.program, "a_step");
		spt.colorLocation = GLES20.glGetUniformLocation(spt.program, "v_color");
		

		programs.put(6, spt);
	}

	public ShaderProgram getProgram(int key) {
		// Returns null for any key initPrograms has not stored, which means every key before
		// initPrograms runs.
		return programs.containsKey(key) ? programs.get(key) : null;
	}

	public boolean isVboSupported() {
		return vboSupported;
	}

	public int detectCompressionFormat() {
		// Matching is by substring of the extension string, and the first branch that matches
		// wins, so a GPU listing both a PVRTC and an S3TC extension gets 1. ETC1 is checked last
		// through ETC1Util, and 0 means none of these was found.
		String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		if (extensions.contains("GL_IMG_texture_compression_pvrtc")) {
			compressionFormat = 1;
		} else if (extensions.contains("GL_AMD_compressed_ATC_texture")
				|| extensions.contains("GL_ATI_texture_compression_atitc")) {
			compressionFormat = 2;
		} else if (extensions.contains("GL_OES_texture_compression_S3TC")
				|| extensions.contains("GL_EXT_texture_compression_s3tc")) {
			compressionFormat = 3;
		} else if (ETC1Util.isETC1Supported()) {
			compressionFormat = 4;
		} else {
			compressionFormat = 0;
		}
		Logger.info("GL ext:" + compressionFormat);
		return compressionFormat;
	}

	public class ShaderProgram {
		public int program, positionLocation, texCoordLocation, modelLocation,
				projLocation, viewLocation, textureLocation, colorLocation,
				stepLocation, startLocation;
		/**
		 * Starts at -1, the value glGetAttribLocation returns for a missing attribute, because
		 * only program 5 looks aColor up. The other locations stay 0 unless their program queries
		 * them, so read only the ones a program sets.
		 */
		public int colorAttribLocation = -1;

	}

	/**
	 * Needs a current GL context. The new texture is left bound to GL_TEXTURE_2D, uses nearest
	 * filtering when minified and linear when magnified, clamps at the edges, and gets only mip
	 * level 0.
	 */
	public static int loadResourceTexture(Context context, int resourceID) {
		int[] textures = new int[1];

		GLES20.glGenTextures(1, textures, 0);
		int texture = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

		// Set filtering
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// Set wrapping mode
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);

		// Load the bitmap into the bound texture.
		Bitmap bitmapTmp = BitmapFactory.decodeResource(
				context.getResources(), resourceID);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmapTmp, 0);
		// texImage2D copies the pixels into GL, so the bitmap can be recycled right after the
		// upload; it must not be used after this line.
		bitmapTmp.recycle();

		return texture;
	}

	/**
	 * Same steps as loadResourceTexture except that both axes use GL_REPEAT, so texture
	 * coordinates outside 0 to 1 tile the image instead of stretching the edge pixels.
	 */
	public static int loadRepeatingResourceTexture(Context context,
			int resourceID) {
		int[] textures = new int[1];

		GLES20.glGenTextures(1, textures, 0);
		int texture = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

		// Set filtering
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// Set wrapping mode
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_REPEAT);

		// Load the bitmap into the bound texture.
		Bitmap bitmapTmp = BitmapFactory.decodeResource(
				context.getResources(), resourceID);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmapTmp, 0);
		bitmapTmp.recycle();

		return texture;
	}

	public int loadTexture(String path) {
		// The texture id comes from the native getTextureId, not from the Java loaders in this
		// class.
		int texture = getTextureId(path);
		return texture;
	}

	public int loadBitmapTexture(String path) {
		// Takes the Java decode path, unlike loadTexture, which gets its id from native code.
		Bitmap bitmap = BitmapDecoder.decodeSampled(path, 4);

		int texture = TextureUploader.createTexture(bitmap);

		return texture;
	}

	/**
	 * Implemented in native code through JNI; the library that provides it must be loaded before
	 * the first call.
	 */
	public static native int getTextureId(String path);
}
